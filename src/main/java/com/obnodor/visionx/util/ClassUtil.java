package com.obnodor.visionx.util;

import com.obnodor.util.type.CommonUtil;
import com.obnodor.util.type.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Helpers for class names, source file paths and jar manifests.
 */
public final class ClassUtil 
{

	/**
	 * Private constructor.
	 */
	private ClassUtil()
	{
	}
	
	/**
	 * Splits a full qualified classname into package- and classname. The result
	 * is either [package-name, class-name] or [null, class-name] if there is
	 * no package.
	 *
	 * @param pClassname The full qualified classname. E.g "com.obnodor.util.ClassUtil"
	 * @return The package- and classname. E.g [com.obnodor.util, ClassUtil]
	 */
	public static String[] splitName(String pClassname)
	{
		String className = pClassname;
		
		if (className == null)
		{
			return null;
		}
		
		if (className.endsWith(".class"))
		{
			// Path-style names such as "/a/b/C.class" lose the leading slash and the ".class"
			// suffix.
			int i = className.indexOf("/");
			
			if (i >= 0)
			{
				className = className.substring(i == 0 ? 1 : 0, className.length() - 6);
				// Slashes become dots so the package can be split off.
				className = className.replace("/", ".");
			}
		}

		int i = className.lastIndexOf('.');

		String packageName;

		// A dot at position 0 also counts as no package.
		if (i > 0)
		{
			packageName = className.substring(0, i);

			// A package given literally as "null" is treated as no package.
			if ("null".equals(packageName))
			{
				packageName = null;
			}

			return new String[] {packageName, className.substring(i + 1)};
		}
		else
		{
			return new String[] {null, className};
		}
	}

	/**
	 * Gets the sourcefile for a given classname from the given root directory. This method extracts the package and classname and combines them with the root to an absolute path for the source file.
	 * 
	 * @param pSrcRoot The root directory of the sources.
	 * @param pClassname The full qualified classname.
	 * @return The sourcefile.
	 */
	public static File getSourceFileForClass(File pSrcRoot, String pClassname)
	{
		return getSourceFileForClass(pSrcRoot, splitName(pClassname));
	}
	
	/**
	 * Gets the sourcefile for a given classname from the given root directory. This method combines the package and classname with the root to an absolute path for the source file.
	 * 
	 * @param pSrcRoot The root directory of the sources.
	 * @param pClassname The package- and classname in the form of an array.
	 * @return The sourcefile.
	 */
	public static File getSourceFileForClass(File pSrcRoot, String[] pClassname)
	{
		File dirFile;
		
		if (pClassname[0] != null)
		{
			dirFile = new File(pSrcRoot, pClassname[0].replace('.', '/'));
		}
		else
		{
			dirFile = pSrcRoot;
		}
		
		if (!dirFile.exists())
		{
			// Creates the package directory as a side effect, even though the source file itself
			// is not created.
			dirFile.mkdirs();
		}
		
		return new File(dirFile, pClassname[1] + ".java");
	}
	
	/**
	 * Gets the manifest info of the given file.
	 * 
	 * @param pFile the file
	 * @return the new manifest info
	 */
	public static ManifestInfo getManifestInfo(File pFile)
	{
		FileInputStream fis = null;
	    ZipInputStream jis = null;
	    Manifest mf = null;
	    
	    try
	    {
	    	fis = new FileInputStream(pFile);
	    	jis = new ZipInputStream(fis);
	        // iterate through the zip entries
	    	ZipEntry entry = jis.getNextEntry();

	    	while (entry != null && mf == null)
	    	{
	    		// The entry name is upper-cased before the compare, so any case of the manifest
	    		// path matches.
	    		if ("META-INF/MANIFEST.MF".equals(entry.getName().toUpperCase()))
	    		{
	    			mf = new Manifest();
	    			mf.read(jis);
	    		}
	    		
	    		entry = jis.getNextEntry();
	    	}
	    	
	    	ManifestInfo mi = new ManifestInfo();
	    	
	    	if (mf != null)
	    	{
	    		Attributes attrib = mf.getMainAttributes();

	    		if (attrib != null)
	    		{
	    			// Check if the attributes are here
	    			String version = attrib.getValue(Attributes.Name.IMPLEMENTATION_TITLE);
	    			String build = attrib.getValue(Attributes.Name.IMPLEMENTATION_VERSION);

	    			if (!StringUtil.isEmpty(version) && !StringUtil.isEmpty(build))
	    			{
	    				mi.setName(pFile.getName());
	    				mi.setVersion(version);
	    				mi.setBuildNumber(build);
	    				
	    				return mi;
	    			}
	    		}
	    	}
	    }
	    catch (IOException ioe)
	    {
	    	// ignore exception
	    }
	    finally
	    {
	    	CommonUtil.close(fis, jis);
	    }
	    
	    // Returns null when the file is not readable, has no manifest, or lacks either attribute.
	    return null;
	}
}
