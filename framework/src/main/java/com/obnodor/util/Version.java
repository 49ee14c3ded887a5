/*
 * Holds a version of up to three numbers, and records how many were given, with 0 meaning
 * undefined. Versions come from the public constructors or from parse, which takes the first three
 * digit groups out of free text. compareTo checks major, minor and build up to a chosen Level, and
 * the isSmaller style methods and equals are built on it. Missing parts are stored as 0, so 17 and
 * 17.0.0 compare as equal, while an undefined version compares like 0.0.0 but is not equal to a
 * defined one.
 */
package com.obnodor.util;

import java.util.ArrayList;
import java.util.List;

/**
 * A version number with major, minor and build part, e.g. <code>5.6.4002</code>. A version parsed from
 * <code>null</code> or from text without digits is undefined.
 */
public class Version implements Comparable<Version>
{
	/**
	 * The parts that are compared.
	 */
	public enum Level
	{
		/** the major number only. */
		Major,
		/** major and minor number. */
		Minor,
		/** major, minor and build number. */
		Build
	}
	
	/** the major number. */
	private int major;
	
	/** the minor number. */
	private int minor;
	
	/** the build number. */
	private int build;
	
	/** the number of defined parts, 0 for an undefined version. */
	private int parts;
	
	/**
	 * Creates a version with a major number.
	 * 
	 * @param pMajor the major number
	 */
	public Version(int pMajor)
	{
		// parts counts the numbers given, so isUndefined stays false even for new Version(0).
		this(pMajor, 0, 0, 1);
	}
	
	/**
	 * Creates a version with major and minor number.
	 * 
	 * @param pMajor the major number
	 * @param pMinor the minor number
	 */
	public Version(int pMajor, int pMinor)
	{
		this(pMajor, pMinor, 0, 2);
	}
	
	/**
	 * Creates a version with major, minor and build number.
	 * 
	 * @param pMajor the major number
	 * @param pMinor the minor number
	 * @param pBuild the build number
	 */
	public Version(int pMajor, int pMinor, int pBuild)
	{
		this(pMajor, pMinor, pBuild, 3);
	}
	
	/**
	 * Creates a version.
	 * 
	 * @param pMajor the major number
	 * @param pMinor the minor number
	 * @param pBuild the build number
	 * @param pParts the number of defined parts
	 */
	private Version(int pMajor, int pMinor, int pBuild, int pParts)
	{
		major = pMajor;
		minor = pMinor;
		build = pBuild;
		parts = pParts;
	}
	
	/**
	 * Parses a version text such as <code>3.1.1</code>, <code>1.8.0_292</code> or <code>17</code>. The first three
	 * digit groups are used.
	 * 
	 * @param pVersion the text, or <code>null</code>
	 * @return the version, undefined if the text has no digits
	 */
	public static Version parse(String pVersion)
	{
		List<Integer> numbers = new ArrayList<Integer>();
		
		if (pVersion != null)
		{
			StringBuilder sb = new StringBuilder();
			
			for (int i = 0, len = pVersion.length(); i <= len && numbers.size() < 3; i++)
			{
				char ch = i < len ? pVersion.charAt(i) : ' ';
				
				if (Character.isDigit(ch))
				{
					sb.append(ch);
				}
				else
				{
					if (sb.length() > 0)
					{
						try
						{
							numbers.add(Integer.valueOf(sb.toString()));
						}
						catch (NumberFormatException nfe)
						{
							// A digit group too long for an int is stored as Integer.MAX_VALUE
							// instead of failing the parse.
							numbers.add(Integer.valueOf(Integer.MAX_VALUE));
						}
						
						sb.setLength(0);
					}
					
					// only dots, underscores and dashes separate the parts of the number
					if (ch != '.' && ch != '_' && ch != '-' && !numbers.isEmpty())
					{
						// Before the first number, any character is skipped, so v2.1 gives 2.1.
						// After it, text such as a space ends the parse, so 17 LTS 3 gives 17.
						break;
					}
				}
			}
		}
		
		int iSize = numbers.size();
		
		// Missing parts become 0, and the count of numbers found becomes parts, which is 0 for
		// text without digits.
		return new Version(iSize > 0 ? numbers.get(0).intValue() : 0, 
				           iSize > 1 ? numbers.get(1).intValue() : 0, 
				           iSize > 2 ? numbers.get(2).intValue() : 0, 
				           iSize);
	}
	
	/**
	 * Gets the major number.
	 * 
	 * @return the major number
	 */
	public int getMajor()
	{
		return major;
	}
	
	/**
	 * Gets the minor number.
	 * 
	 * @return the minor number
	 */
	public int getMinor()
	{
		return minor;
	}
	
	/**
	 * Gets whether the version is undefined.
	 * 
	 * @return <code>true</code> if it was parsed from text without a number
	 */
	public boolean isUndefined()
	{
		return parts == 0;
	}
	
	/**
	 * Gets whether the version is defined and not negative.
	 * 
	 * @return <code>true</code> if valid
	 */
	public boolean isValid()
	{
		// A version built with negative numbers is defined but not valid.
		return parts > 0 && major >= 0 && minor >= 0 && build >= 0;
	}
	
	/**
	 * Compares all parts.
	 * 
	 * @param pVersion the other version
	 * @return a negative number, 0 or a positive number if this version is smaller, equal or greater
	 */
	public int compareTo(Version pVersion)
	{
		return compareTo(pVersion, Level.Build);
	}
	
	/**
	 * Compares the parts up to a level.
	 * 
	 * @param pVersion the other version
	 * @param pLevel the last compared part
	 * @return a negative number, 0 or a positive number if this version is smaller, equal or greater
	 */
	public int compareTo(Version pVersion, Level pLevel)
	{
		// parts is not compared, so undefined compares like 0.0.0. Comparing 5.6.4002 with 5.7.1
		// gives a negative result at Minor or Build and 0 at Major.
		int iResult = Integer.compare(major, pVersion.major);
		
		if (iResult == 0 && pLevel != Level.Major)
		{
			iResult = Integer.compare(minor, pVersion.minor);
			
			if (iResult == 0 && pLevel == Level.Build)
			{
				iResult = Integer.compare(build, pVersion.build);
			}
		}
		
		return iResult;
	}
	
	/**
	 * Gets whether this version is smaller.
	 * 
	 * @param pVersion the other version
	 * @return <code>true</code> if smaller
	 */
	public boolean isSmaller(Version pVersion)
	{
		return compareTo(pVersion) < 0;
	}
	
	/**
	 * Gets whether this version is smaller or equal.
	 * 
	 * @param pVersion the other version
	 * @return <code>true</code> if smaller or equal
	 */
	public boolean isSmallerOrEqual(Version pVersion)
	{
		return compareTo(pVersion) <= 0;
	}
	
	/**
	 * Gets whether this version is greater or equal.
	 * 
	 * @param pVersion the other version
	 * @return <code>true</code> if greater or equal
	 */
	public boolean isGreaterOrEqual(Version pVersion)
	{
		return compareTo(pVersion) >= 0;
	}
	
	/**
	 * Compares all parts.
	 * 
	 * @param pObject the other object
	 * @return <code>true</code> if it is a version with the same numbers and definition state
	 */
	@Override
	public boolean equals(Object pObject)
	{
		if (!(pObject instanceof Version))
		{
			return false;
		}
		
		Version other = (Version)pObject;
		
		// The undefined check keeps an undefined version apart from new Version(0), even though
		// compareTo gives 0 for the two. new Version(0) still equals new Version(0, 0, 0).
		return isUndefined() == other.isUndefined() && compareTo(other) == 0;
	}
	
	/**
	 * Gets the hash code.
	 * 
	 * @return the hash code
	 */
	@Override
	public int hashCode()
	{
		// Versions that are equal have equal numbers, so they also get equal hashes. For 5.6.4002
		// the hash is (5*31+6)*31+4002 = 8993.
		return (major * 31 + minor) * 31 + build;
	}
	
	/**
	 * Gets the version text without a zero build number, e.g. <code>3.1</code>.
	 * 
	 * @return the text
	 */
	@Override
	public String toString()
	{
		return toString(false);
	}
	
	/**
	 * Gets the version text.
	 * 
	 * @param pFull <code>true</code> for all three parts, <code>false</code> to leave out a zero build number
	 * @return the text
	 */
	public String toString(boolean pFull)
	{
		// A zero build is left out unless pFull is true, so 3.1.0 prints as 3.1, Version(17) as
		// 17.0, and an undefined version as 0.0.
		if (pFull || build != 0)
		{
			return major + "." + minor + "." + build;
		}
		
		return major + "." + minor;
	}
	
}	// Version
