/*
 * Static text helpers that accept null: most of them return null, the input itself or an empty
 * result instead of throwing. Splitting returns ArrayUtil lists, and concat first flattens nested
 * arrays and collections into one list before joining them. The name conversions share one
 * pipeline. splitWords breaks a text at non-alphanumerics and camel case boundaries, and
 * isUpperCase decides whether a word is lowered first. joinWords or convertMemberNameToText then
 * reassemble the words with firstCharUpper and firstCharLower. No state is kept between calls;
 * only replacePlaceholder reads outside data, namely system properties and environment variables.
 */
package com.obnodor.util.type;

import java.lang.reflect.Array;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import com.obnodor.util.ArrayUtil;

/**
 * String helpers: empty checks, wildcard matching, splitting, padding, and conversion between texts,
 * member names and method names.
 */
public final class StringUtil
{
	/**
	 * The kinds of characters a text consists of.
	 */
	public enum CharacterType
	{
		/** the text is empty or <code>null</code>. */
		None,
		/** only letters. */
		OnlyLetters,
		/** only digits. */
		OnlyDigits,
		/** only letters and digits, both present. */
		OnlyLettersDigits,
		/** only whitespace. */
		OnlyWhitespace,
		/** only special characters (no letter, digit or whitespace). */
		OnlySpecial,
		/** mixed kinds. */
		Mixed
	}
	
	/**
	 * The parts of a text that {@link StringUtil#getText(String, TextType)} keeps.
	 */
	public enum TextType
	{
		/** only letters and digits. */
		LettersDigits,
		/** letters and digits, starting with the first letter. */
		FromFirstLetter,
		/** the text without leading digits. */
		WithoutLeadingDigits
	}
	
	/**
	 * Invisible constructor, because it's a utility class.
	 */
	private StringUtil()
	{
	}
	
	/**
	 * Gets whether a text is <code>null</code>, empty or only whitespace. Other objects are checked with
	 * their text.
	 * 
	 * @param pText the text
	 * @return <code>true</code> if empty
	 */
	public static boolean isEmpty(Object pText)
	{
		if (pText == null)
		{
			return true;
		}
		
		// Objects that are not a CharSequence are tested through toString, so an object whose text
		// is blank counts as empty; a CharSequence is scanned directly.
		CharSequence text = pText instanceof CharSequence ? (CharSequence)pText : pText.toString();
		
		for (int i = 0, len = text.length(); i < len; i++)
		{
			if (!Character.isWhitespace(text.charAt(i)))
			{
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Matches a text against a wildcard pattern: <code>*</code> stands for any characters,
	 * <code>?</code> for one character. The match is case sensitive.
	 * 
	 * @param pText the text
	 * @param pPattern the pattern
	 * @return <code>true</code> if the text matches; <code>false</code> if one of both is <code>null</code>
	 */
	public static boolean like(String pText, String pPattern)
	{
		if (pText == null || pPattern == null)
		{
			return false;
		}
		
		int iText = 0;
		int iPattern = 0;
		// iStar holds the pattern index of the last star seen and iMatch the text index where that
		// star's match began; while iStar is -1 there is nothing to backtrack to, so a mismatch
		// fails at once.
		int iStar = -1;
		int iMatch = 0;
		
		int lenText = pText.length();
		int lenPattern = pPattern.length();
		
		while (iText < lenText)
		{
			// A question mark or an equal character consumes one character of both text and
			// pattern; this branch is tried before the star branch.
			if (iPattern < lenPattern && (pPattern.charAt(iPattern) == '?' || pPattern.charAt(iPattern) == pText.charAt(iText)))
			{
				iText++;
				iPattern++;
			}
			else if (iPattern < lenPattern && pPattern.charAt(iPattern) == '*')
			{
				// A star first matches nothing: the pattern moves past it and the current text
				// index is saved so the star can grow later.
				iStar = iPattern++;
				iMatch = iText;
			}
			else if (iStar >= 0)
			{
				// On a mismatch after a star, the star swallows one more text character and
				// matching restarts right after the star. Example: text abcbd with pattern a*bd
				// matches a, then b, fails at c, retries from c and then from the second b, and
				// ends with bd matching, so the result is true.
				iPattern = iStar + 1;
				iText = ++iMatch;
			}
			else
			{
				return false;
			}
		}
		
		// Trailing stars can match an empty rest and are skipped. Any other pattern character left
		// over means the text ran out first, so text ab with pattern ab? gives false.
		while (iPattern < lenPattern && pPattern.charAt(iPattern) == '*')
		{
			iPattern++;
		}
		
		return iPattern == lenPattern;
	}
	
	/**
	 * Replaces all occurrences of a text.
	 * 
	 * @param pText the text
	 * @param pOld the text to replace
	 * @param pNew the replacement, <code>null</code> for removing
	 * @return the new text, or <code>null</code> if pText is <code>null</code>
	 */
	public static String replace(String pText, String pOld, String pNew)
	{
		// An empty search text would make String.replace insert the replacement between every pair
		// of characters, so the input is returned unchanged instead.
		if (pText == null || pOld == null || pOld.isEmpty())
		{
			return pText;
		}
		
		return pText.replace(pOld, pNew == null ? "" : pNew);
	}
	
	/**
	 * Splits a text at a delimiter.
	 * 
	 * @param pText the text
	 * @param pDelimiter the delimiter
	 * @param pTrim <code>true</code> to trim the parts
	 * @return the parts (empty for <code>null</code>)
	 */
	public static ArrayUtil<String> separateList(String pText, String pDelimiter, boolean pTrim)
	{
		// Delegates with no quote, so every delimiter splits.
		return separateList(pText, pDelimiter, null, pTrim);
	}
	
	/**
	 * Splits a text at a delimiter, ignoring delimiters within quotes. The quotes stay in the parts.
	 * 
	 * @param pText the text
	 * @param pDelimiter the delimiter
	 * @param pQuote the quote, or <code>null</code>
	 * @param pTrim <code>true</code> to trim the parts
	 * @return the parts (empty for <code>null</code>)
	 */
	public static ArrayUtil<String> separateList(String pText, String pDelimiter, String pQuote, boolean pTrim)
	{
		ArrayUtil<String> result = new ArrayUtil<String>();
		
		if (pText == null)
		{
			return result;
		}
		
		// Without a delimiter the whole text, trimmed if requested, is the only part.
		if (pDelimiter == null || pDelimiter.isEmpty())
		{
			result.add(pTrim ? pText.trim() : pText);
			
			return result;
		}
		
		boolean bQuoted = false;
		int iStart = 0;
		int i = 0;
		
		while (i < pText.length())
		{
			// The quote check comes before the delimiter check. A quote toggles the quoted state
			// and stays in the part, and delimiters are ignored while quoted. Example: a,'b,c',d
			// with quote ' and delimiter , gives a, 'b,c' and d.
			if (pQuote != null && !pQuote.isEmpty() && pText.startsWith(pQuote, i))
			{
				bQuoted = !bQuoted;
				i += pQuote.length();
			}
			else if (!bQuoted && pText.startsWith(pDelimiter, i))
			{
				String sPart = pText.substring(iStart, i);
				result.add(pTrim ? sPart.trim() : sPart);
				
				// Skipping the full delimiter length supports delimiters of several characters;
				// the next part starts right after it.
				i += pDelimiter.length();
				iStart = i;
			}
			else
			{
				i++;
			}
		}
		
		// The rest after the last delimiter is always added, so n delimiters give n+1 parts. A
		// trailing delimiter gives a final empty part: a,b, gives a, b and an empty text.
		String sPart = pText.substring(iStart);
		result.add(pTrim ? sPart.trim() : sPart);
		
		return result;
	}
	
	/**
	 * Gets the parts of a text that are enclosed by start and end text, e.g. the keys of
	 * <code>[A].[B]</code>.
	 * 
	 * @param pText the text
	 * @param pStart the start text
	 * @param pEnd the end text
	 * @param pIncludeBoundaries <code>true</code> to keep start and end text in the parts
	 * @return the parts
	 */
	public static ArrayUtil<String> separate(String pText, String pStart, String pEnd, boolean pIncludeBoundaries)
	{
		ArrayUtil<String> result = new ArrayUtil<String>();
		
		if (pText == null)
		{
			return result;
		}
		
		int iPos = 0;
		int iStart;
		
		while ((iStart = pText.indexOf(pStart, iPos)) >= 0)
		{
			// The end is searched only after the start text, so a start and end that are the same
			// string cannot match at the same position. Example: [A].[B] with [ and ] gives A and
			// B, or [A] and [B] with boundaries.
			int iEnd = pText.indexOf(pEnd, iStart + pStart.length());
			
			if (iEnd < 0)
			{
				// A start without a following end ends the scan, and that open part is not
				// returned.
				break;
			}
			
			if (pIncludeBoundaries)
			{
				result.add(pText.substring(iStart, iEnd + pEnd.length()));
			}
			else
			{
				result.add(pText.substring(iStart + pStart.length(), iEnd));
			}
			
			// Scanning resumes after the end text, so parts never overlap or nest: [a[b]c] with [
			// and ] yields only a[b.
			iPos = iEnd + pEnd.length();
		}
		
		return result;
	}
	
	/**
	 * Joins values with a delimiter. Arrays and collections among the values are joined element by element,
	 * <code>null</code> values are left out.
	 * 
	 * @param pDelimiter the delimiter
	 * @param pValues the values
	 * @return the joined text
	 */
	public static String concat(String pDelimiter, Object... pValues)
	{
		List<Object> list = new ArrayList<Object>();
		
		// Flattening first lets nested arrays and collections contribute each element; nulls stay
		// in the list and are dropped by the loop below.
		flatten(list, pValues);
		
		StringBuilder sb = new StringBuilder();
		
		for (Object value : list)
		{
			if (value != null)
			{
				// The delimiter goes only between appended values, so skipped nulls leave no
				// doubled delimiters; a null delimiter joins the values with nothing between them.
				if (sb.length() > 0 && pDelimiter != null)
				{
					sb.append(pDelimiter);
				}
				
				sb.append(value);
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Gets the text of an object. Arrays and collections are shown with their elements,
	 * e.g. <code>[A, B]</code>.
	 * 
	 * @param pObject the object
	 * @return the text, <code>null</code> for <code>null</code>
	 */
	public static String toString(Object pObject)
	{
		if (pObject == null)
		{
			return null;
		}
		
		// Arrays, primitive ones included, are read through java.lang.reflect.Array and rendered
		// recursively, so a nested int array shows as [[1, 2], [3]]. Null elements print as null,
		// because the recursive call returns null and StringBuilder appends it as that word.
		if (pObject.getClass().isArray())
		{
			StringBuilder sb = new StringBuilder("[");
			
			for (int i = 0, len = Array.getLength(pObject); i < len; i++)
			{
				if (i > 0)
				{
					sb.append(", ");
				}
				
				sb.append(toString(Array.get(pObject, i)));
			}
			
			sb.append(']');
			
			return sb.toString();
		}
		
		return pObject.toString();
	}
	
	/**
	 * Converts a text to lower case.
	 * 
	 * @param pText the text
	 * @return the lower case text or <code>null</code>
	 */
	public static String lowerCase(String pText)
	{
		return pText == null ? null : pText.toLowerCase();
	}
	
	/**
	 * Converts a text to upper case.
	 * 
	 * @param pText the text
	 * @return the upper case text or <code>null</code>
	 */
	public static String upperCase(String pText)
	{
		return pText == null ? null : pText.toUpperCase();
	}
	
	/**
	 * Removes leading whitespace.
	 * 
	 * @param pText the text
	 * @return the trimmed text or <code>null</code>
	 */
	public static String ltrim(String pText)
	{
		if (pText == null)
		{
			return null;
		}
		
		int i = 0;
		
		// Character.isWhitespace decides here, unlike String.trim, which removes every character
		// up to the space character, control characters included.
		while (i < pText.length() && Character.isWhitespace(pText.charAt(i)))
		{
			i++;
		}
		
		return pText.substring(i);
	}
	
	/**
	 * Removes trailing whitespace.
	 * 
	 * @param pText the text
	 * @return the trimmed text or <code>null</code>
	 */
	public static String rtrim(String pText)
	{
		if (pText == null)
		{
			return null;
		}
		
		int i = pText.length();
		
		// The scan runs backwards from the end, with the same whitespace rule as ltrim.
		while (i > 0 && Character.isWhitespace(pText.charAt(i - 1)))
		{
			i--;
		}
		
		return pText.substring(0, i);
	}
	
	/**
	 * Pads a text with spaces at the left.
	 * 
	 * @param pText the text
	 * @param pLength the minimum length
	 * @return the padded text
	 */
	public static String lpad(String pText, int pLength)
	{
		return lpad(pText, pLength, ' ');
	}
	
	/**
	 * Pads a text at the left.
	 * 
	 * @param pText the text
	 * @param pLength the minimum length
	 * @param pChar the pad character
	 * @return the padded text
	 */
	public static String lpad(String pText, int pLength, char pChar)
	{
		String sText = pText == null ? "" : pText;
		
		// The capacity is the final length. A text that is already long enough is returned
		// unchanged and never cut. Example: 42 with length 5 and 0 gets three zeros in front,
		// giving 00042; a null text becomes five zeros.
		StringBuilder sb = new StringBuilder(Math.max(pLength, sText.length()));
		
		for (int i = sText.length(); i < pLength; i++)
		{
			sb.append(pChar);
		}
		
		sb.append(sText);
		
		return sb.toString();
	}
	
	/**
	 * Pads a text with spaces at the right.
	 * 
	 * @param pText the text
	 * @param pLength the minimum length
	 * @return the padded text
	 */
	public static String rpad(String pText, int pLength)
	{
		return rpad(pText, pLength, ' ');
	}
	
	/**
	 * Pads a text at the right.
	 * 
	 * @param pText the text
	 * @param pLength the minimum length
	 * @param pChar the pad character
	 * @return the padded text
	 */
	public static String rpad(String pText, int pLength, char pChar)
	{
		String sText = pText == null ? "" : pText;
		
		StringBuilder sb = new StringBuilder(Math.max(pLength, sText.length()));
		sb.append(sText);
		
		// The text comes first and the padding follows; the loop does nothing when the text
		// already has pLength characters or more.
		for (int i = sText.length(); i < pLength; i++)
		{
			sb.append(pChar);
		}
		
		return sb.toString();
	}
	
	/**
	 * Counts a character.
	 * 
	 * @param pText the text
	 * @param pChar the character
	 * @return the count
	 */
	public static int countCharacter(String pText, char pChar)
	{
		int iCount = 0;
		
		// A null text counts zero occurrences.
		if (pText != null)
		{
			for (int i = 0, len = pText.length(); i < len; i++)
			{
				if (pText.charAt(i) == pChar)
				{
					iCount++;
				}
			}
		}
		
		return iCount;
	}
	
	/**
	 * Removes characters.
	 * 
	 * @param pText the text
	 * @param pChars the characters to remove
	 * @return the text without the characters, or <code>null</code>
	 */
	public static String removeCharacters(String pText, char[] pChars)
	{
		if (pText == null || pChars == null)
		{
			return pText;
		}
		
		StringBuilder sb = new StringBuilder(pText.length());
		
		for (int i = 0, len = pText.length(); i < len; i++)
		{
			char ch = pText.charAt(i);
			
			boolean bRemove = false;
			
			// Each character is searched linearly in pChars and the search stops at the first hit;
			// an empty array keeps every character.
			for (int j = 0; j < pChars.length && !bRemove; j++)
			{
				bRemove = pChars[j] == ch;
			}
			
			if (!bRemove)
			{
				sb.append(ch);
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Removes all whitespace.
	 * 
	 * @param pText the text
	 * @return the text without whitespace, or <code>null</code>
	 */
	public static String removeWhitespaces(String pText)
	{
		if (pText == null)
		{
			return null;
		}
		
		StringBuilder sb = new StringBuilder(pText.length());
		
		for (int i = 0, len = pText.length(); i < len; i++)
		{
			if (!Character.isWhitespace(pText.charAt(i)))
			{
				sb.append(pText.charAt(i));
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Removes the quotes around a text, if the text starts and ends with the quote.
	 * 
	 * @param pText the text
	 * @param pQuote the quote
	 * @return the text without quotes, or <code>null</code>
	 */
	public static String removeQuotes(String pText, String pQuote)
	{
		if (pText == null || pQuote == null || pQuote.isEmpty())
		{
			return pText;
		}
		
		// The length check requires room for both quotes. A text that is a single quote character,
		// which starts and ends with the quote, is therefore kept; two quotes in a row become an
		// empty text.
		if (pText.length() >= 2 * pQuote.length() && pText.startsWith(pQuote) && pText.endsWith(pQuote))
		{
			return pText.substring(pQuote.length(), pText.length() - pQuote.length());
		}
		
		return pText;
	}
	
	/**
	 * Encloses a text in quotes; quotes within the text are doubled.
	 * 
	 * @param pText the text
	 * @param pQuote the quote character
	 * @return the quoted text; <code>null</code> gives an empty quoted text
	 */
	public static String quote(String pText, char pQuote)
	{
		String sQuote = String.valueOf(pQuote);
		
		// Embedded quotes are doubled: it's with ' gives 'it''s'.
		return sQuote + (pText == null ? "" : pText.replace(sQuote, sQuote + sQuote)) + sQuote;
	}
	
	/**
	 * Gets the start and end positions of the quoted parts (single or double quotes) of a text. The
	 * array holds pairs: the index of the opening quote and the index after the closing quote.
	 * 
	 * @param pText the text
	 * @return the boundaries
	 */
	public static int[] getQuotedBoundaries(String pText)
	{
		if (pText == null)
		{
			return new int[0];
		}
		
		List<Integer> list = new ArrayList<Integer>();
		
		// chQuote holds the open quote character, or 0 outside quotes. Only the same character
		// closes it, so a double quote inside single quotes is plain text.
		char chQuote = 0;
		
		for (int i = 0, len = pText.length(); i < len; i++)
		{
			char ch = pText.charAt(i);
			
			if (chQuote == 0)
			{
				if (ch == '"' || ch == '\'')
				{
					chQuote = ch;
					list.add(Integer.valueOf(i));
				}
			}
			else if (ch == '\\' && i + 1 < len)
			{
				// Inside quotes a backslash skips the next character, so an escaped quote does not
				// close the part; outside quotes backslashes have no effect.
				i++;
			}
			else if (ch == chQuote)
			{
				chQuote = 0;
				// The stored end is one past the closing quote, so substring(start, end) returns
				// the part with its quotes. Example: a 'b' c gives 2 and 5.
				list.add(Integer.valueOf(i + 1));
			}
		}
		
		// An unclosed quote runs to the end of the text, so the array always holds complete pairs
		// and has an even length.
		if (chQuote != 0)
		{
			list.add(Integer.valueOf(pText.length()));
		}
		
		int[] result = new int[list.size()];
		
		for (int i = 0; i < result.length; i++)
		{
			result[i] = list.get(i).intValue();
		}
		
		return result;
	}
	
	/**
	 * Removes HTML/XML tags.
	 * 
	 * @param pText the text
	 * @return the text without tags, or <code>null</code>
	 */
	public static String stripTags(String pText)
	{
		if (pText == null)
		{
			return null;
		}
		
		// [^>]* stops at the first closing bracket, so each tag is removed on its own and the text
		// between tags stays; a lone < without a later > is kept.
		return pText.replaceAll("<[^>]*>", "");
	}
	
	/**
	 * Parses a color definition with 3 or 4 numeric components (rgb or rgba), separated by commas, semicolons
	 * or spaces, e.g. <code>255,0,0</code>. A text starting with <code>#</code> is read as hex (RRGGBB or
	 * RRGGBBAA).
	 * 
	 * @param pText the color definition
	 * @return the components
	 */
	public static int[] parseColor(String pText)
	{
		if (pText == null)
		{
			return new int[0];
		}
		
		String sText = pText.trim();
		
		// In hex form each pair of hex digits becomes one component: #FF0000 gives 255, 0, 0 and
		// eight digits give four components.
		if (sText.startsWith("#"))
		{
			String sHex = sText.substring(1);
			
			int[] result = new int[sHex.length() / 2];
			
			for (int i = 0; i < result.length; i++)
			{
				result[i] = Integer.parseInt(sHex.substring(i * 2, i * 2 + 2), 16);
			}
			
			return result;
		}
		
		List<Integer> list = new ArrayList<Integer>();
		
		// Any run of commas, semicolons or whitespace separates components, so 255, 0; 0 gives the
		// same as 255,0,0. The empty check drops the empty first element that a leading separator
		// produces; a non-numeric part makes Integer.valueOf throw NumberFormatException.
		for (String sPart : sText.split("[,;\\s]+"))
		{
			if (!sPart.isEmpty())
			{
				list.add(Integer.valueOf(sPart.trim()));
			}
		}
		
		int[] result = new int[list.size()];
		
		for (int i = 0; i < result.length; i++)
		{
			result[i] = list.get(i).intValue();
		}
		
		return result;
	}
	
	/**
	 * Replaces placeholders <code>${name}</code> with the system property, or the environment variable,
	 * of the same name. Unknown placeholders stay.
	 * 
	 * @param pText the text
	 * @return the text with replaced placeholders, or <code>null</code>
	 */
	public static String replacePlaceholder(String pText)
	{
		// Without any ${ the input is returned as it is.
		if (pText == null || pText.indexOf("${") < 0)
		{
			return pText;
		}
		
		StringBuilder sb = new StringBuilder();
		
		int iPos = 0;
		int iStart;
		
		// The environment map is fetched once and reused for every placeholder.
		Map<String, String> env = System.getenv();
		
		while ((iStart = pText.indexOf("${", iPos)) >= 0)
		{
			// The name ends at the first } after ${, so names cannot contain }. An unclosed ${
			// stops the scan, and the rest is appended unchanged below.
			int iEnd = pText.indexOf('}', iStart + 2);
			
			if (iEnd < 0)
			{
				break;
			}
			
			sb.append(pText, iPos, iStart);
			
			String sName = pText.substring(iStart + 2, iEnd);
			// A system property wins over an environment variable of the same name.
			String sValue = System.getProperty(sName);
			
			if (sValue == null)
			{
				sValue = env.get(sName);
			}
			
			// An unresolved placeholder is copied back with its braces. Example: with property
			// app.dir set to data, ${app.dir}/log becomes data/log while ${missing}/log stays as
			// it is.
			sb.append(sValue != null ? sValue : pText.substring(iStart, iEnd + 1));
			
			iPos = iEnd + 1;
		}
		
		// Appends the text after the last placeholder, or after the unclosed ${ that stopped the
		// scan.
		sb.append(pText.substring(iPos));
		
		return sb.toString();
	}
	
	/**
	 * Gets the kind of characters of a text.
	 * 
	 * @param pText the text
	 * @return the character type
	 */
	public static CharacterType getCharacterType(String pText)
	{
		if (pText == null || pText.isEmpty())
		{
			return CharacterType.None;
		}
		
		boolean bLetter = false;
		boolean bDigit = false;
		boolean bWhitespace = false;
		boolean bSpecial = false;
		
		for (int i = 0, len = pText.length(); i < len; i++)
		{
			char ch = pText.charAt(i);
			
			if (Character.isLetter(ch))
			{
				bLetter = true;
			}
			else if (Character.isDigit(ch))
			{
				bDigit = true;
			}
			else if (Character.isWhitespace(ch))
			{
				bWhitespace = true;
			}
			else
			{
				bSpecial = true;
			}
		}
		
		// Whitespace is checked first and special characters next, so whitespace together with
		// anything else is Mixed, as are letters with punctuation. Example: ab1 gives
		// OnlyLettersDigits, a b gives Mixed, and three spaces give OnlyWhitespace.
		if (bWhitespace)
		{
			return bLetter || bDigit || bSpecial ? CharacterType.Mixed : CharacterType.OnlyWhitespace;
		}
		
		if (bSpecial)
		{
			return bLetter || bDigit ? CharacterType.Mixed : CharacterType.OnlySpecial;
		}
		
		if (bLetter && bDigit)
		{
			return CharacterType.OnlyLettersDigits;
		}
		
		// Here the text is non-empty and held only letters or only digits, so exactly one of the
		// two flags is set.
		return bLetter ? CharacterType.OnlyLetters : CharacterType.OnlyDigits;
	}
	
	/**
	 * Gets a part of a text.
	 * 
	 * @param pText the text
	 * @param pType which characters to keep
	 * @return the text part, or <code>null</code>
	 */
	public static String getText(String pText, TextType pType)
	{
		if (pText == null)
		{
			return null;
		}
		
		StringBuilder sb = new StringBuilder(pText.length());
		
		// The default branch covers LettersDigits, which keeps every letter and digit.
		switch (pType)
		{
			// Only leading digits go and all other characters stay: 123abc4 gives abc4.
			case WithoutLeadingDigits:
				int i = 0;
				
				while (i < pText.length() && Character.isDigit(pText.charAt(i)))
				{
					i++;
				}
				
				return pText.substring(i);
				
			case FromFirstLetter:
				boolean bLetter = false;
				
				for (int j = 0, len = pText.length(); j < len; j++)
				{
					char ch = pText.charAt(j);
					
					// Once a letter has been seen bLetter stays true. Digits before the first
					// letter are dropped, later digits are kept, and non-alphanumerics are always
					// dropped: 12-ab3 gives ab3.
					bLetter |= Character.isLetter(ch);
					
					if (bLetter && Character.isLetterOrDigit(ch))
					{
						sb.append(ch);
					}
				}
				break;
				
			default:
				for (int j = 0, len = pText.length(); j < len; j++)
				{
					if (Character.isLetterOrDigit(pText.charAt(j)))
					{
						sb.append(pText.charAt(j));
					}
				}
		}
		
		return sb.toString();
	}
	
	/**
	 * Gets the characters of a text that are allowed, in their order; all others are left out.
	 * 
	 * @param pText the text
	 * @param pAllowed the allowed characters
	 * @return the text with only the allowed characters, or <code>null</code>
	 */
	public static String getText(String pText, char... pAllowed)
	{
		if (pText == null)
		{
			return null;
		}
		
		// A null allowed list allows nothing, so the result is empty. Order and repeats of the
		// input are kept.
		String sAllowed = pAllowed == null ? "" : new String(pAllowed);
		
		StringBuilder sb = new StringBuilder(pText.length());
		
		for (int i = 0, len = pText.length(); i < len; i++)
		{
			char ch = pText.charAt(i);
			
			if (sAllowed.indexOf(ch) >= 0)
			{
				sb.append(ch);
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Gets the first characters of each word, e.g. <code>TabsetPanel</code> with 1 gives <code>TP</code>.
	 * Words are separated by whitespace, special characters and upper case letters.
	 * 
	 * @param pText the text
	 * @param pLength the number of characters per word
	 * @return the shortened text, or <code>null</code>
	 */
	public static String getShortenedWords(String pText, int pLength)
	{
		if (pText == null)
		{
			return null;
		}
		
		StringBuilder sb = new StringBuilder();
		
		for (String sWord : splitWords(pText))
		{
			// A word shorter than pLength is taken whole. Example: TabsetPanel splits into Tabset
			// and Panel, and with 2 gives TaPa.
			sb.append(sWord, 0, Math.min(pLength, sWord.length()));
		}
		
		return sb.toString();
	}
	
	/**
	 * Gets a text with the first letter of each word in upper case and the rest in lower case. Underscores
	 * become spaces, e.g. <code>CUSTOMER_NAME</code> gives <code>Customer Name</code>.
	 * 
	 * @param pText the text
	 * @return the formatted text, or <code>null</code>
	 */
	public static String formatInitCap(String pText)
	{
		if (pText == null)
		{
			return null;
		}
		
		StringBuilder sb = new StringBuilder(pText.length());
		
		boolean bStart = true;
		
		for (int i = 0, len = pText.length(); i < len; i++)
		{
			char ch = pText.charAt(i);
			
			// Underscores become spaces before the check, so they end a word like any other
			// separator.
			if (ch == '_')
			{
				ch = ' ';
			}
			
			if (Character.isLetterOrDigit(ch))
			{
				// Digits also clear bStart, so a letter after a digit is lowered: 2ND_ROW gives
				// 2nd Row.
				sb.append(bStart ? Character.toUpperCase(ch) : Character.toLowerCase(ch));
				bStart = false;
			}
			else
			{
				sb.append(ch);
				bStart = true;
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Sets the first character to upper case.
	 * 
	 * @param pText the text
	 * @return the text, or <code>null</code>
	 */
	public static String firstCharUpper(String pText)
	{
		if (pText == null || pText.isEmpty())
		{
			return pText;
		}
		
		// Only the first character changes: firstName gives FirstName.
		return Character.toUpperCase(pText.charAt(0)) + pText.substring(1);
	}
	
	/**
	 * Sets the first character to lower case.
	 * 
	 * @param pText the text
	 * @return the text, or <code>null</code>
	 */
	public static String firstCharLower(String pText)
	{
		if (pText == null || pText.isEmpty())
		{
			return pText;
		}
		
		// Only the first character changes: FirstName gives firstName.
		return Character.toLowerCase(pText.charAt(0)) + pText.substring(1);
	}
	
	/**
	 * Converts a member name to a text, e.g. <code>firstName</code> or <code>FIRST_NAME</code> to
	 * <code>First Name</code>.
	 * 
	 * @param pName the member name
	 * @return the text, or <code>null</code>
	 */
	public static String convertMemberNameToText(String pName)
	{
		if (pName == null)
		{
			return null;
		}
		
		StringBuilder sb = new StringBuilder();
		
		for (String sWord : splitWords(pName))
		{
			if (sb.length() > 0)
			{
				sb.append(' ');
			}
			
			// Words of two or more characters with no lower case letter are lowered before
			// capitalizing, so FIRST_NAME gives First Name. A one-letter word stays upper case, so
			// getA gives Get A, and mixed case words keep their inner capitals.
			sb.append(firstCharUpper(isUpperCase(sWord) && sWord.length() > 1 ? sWord.toLowerCase() : sWord));
		}
		
		return sb.toString();
	}
	
	/**
	 * Converts a method name to a text, e.g. <code>doSaveData</code> to <code>Do Save Data</code>.
	 * 
	 * @param pName the method name
	 * @return the text, or <code>null</code>
	 */
	public static String convertMethodNameToText(String pName)
	{
		// Method names use exactly the same word splitting and capitalizing as member names.
		return convertMemberNameToText(pName);
	}
	
	/**
	 * Converts a text to a member name, e.g. <code>CUSTOMER_NAME</code> or <code>customer name</code> to
	 * <code>customerName</code>.
	 * 
	 * @param pText the text
	 * @return the member name, or <code>null</code>
	 */
	public static String convertToMemberName(String pText)
	{
		if (pText == null)
		{
			return null;
		}
		
		// Example: customer name splits into customer and name, joinWords makes CustomerName, and
		// lowering the first character gives customerName.
		return firstCharLower(joinWords(pText));
	}
	
	/**
	 * Converts a text to a method name with a prefix, e.g. <code>do</code> and <code>save data</code> to
	 * <code>doSaveData</code>.
	 * 
	 * @param pPrefix the prefix, e.g. get, set or do
	 * @param pText the text
	 * @return the method name
	 */
	public static String convertToMethodName(String pPrefix, String pText)
	{
		String sName = pText == null ? "" : joinWords(pText);
		
		// Without a prefix the joined words form the whole name and start lower case. With one,
		// the capitalized words follow the prefix directly: get with first name gives
		// getFirstName.
		if (pPrefix == null || pPrefix.isEmpty())
		{
			return firstCharLower(sName);
		}
		
		return pPrefix + sName;
	}
	
	/**
	 * Formats a name as member name: the first character in lower case.
	 * 
	 * @param pName the name
	 * @return the member name, or <code>null</code>
	 */
	public static String formatMemberName(String pName)
	{
		if (pName == null)
		{
			return null;
		}
		
		// An all upper case name such as ID is lowered completely to id instead of becoming iD;
		// otherwise only the first character is lowered, so FirstName gives firstName.
		if (isUpperCase(pName))
		{
			return pName.toLowerCase();
		}
		
		return firstCharLower(pName);
	}
	
	/**
	 * Formats a method name from a prefix and a name: the name with the first character in upper case is
	 * appended to the prefix.
	 * 
	 * @param pPrefix the prefix
	 * @param pName the name
	 * @return the method name
	 */
	public static String formatMethodName(String pPrefix, String pName)
	{
		// Unlike convertToMethodName, the name is not split into words and only its first
		// character is raised: set with firstName gives setFirstName. Null parts count as empty.
		return (pPrefix == null ? "" : pPrefix) + firstCharUpper(pName == null ? "" : pName);
	}
	
	/**
	 * Converts a text to a name that consists of letters, digits and underscores only.
	 * 
	 * @param pText the text
	 * @return the name, or <code>null</code>
	 */
	public static String convertToName(String pText)
	{
		return convertToName(pText, null, null);
	}
	
	/**
	 * Converts a text to a name that consists of letters, digits, underscores and the allowed characters.
	 * Umlauts are replaced (ä with ae ...), accents are removed and other characters are replaced.
	 * 
	 * @param pText the text
	 * @param pReplacement the replacement for not allowed characters, <code>null</code> to remove them
	 * @param pAllowedCharacters additional allowed characters, or <code>null</code>
	 * @return the name, or <code>null</code>
	 */
	public static String convertToName(String pText, String pReplacement, String pAllowedCharacters)
	{
		if (pText == null)
		{
			return null;
		}
		
		// Umlauts and ß are spelled out before normalizing; otherwise NFD would split ä into a and
		// a combining mark, and removing the mark would leave only a.
		String sText = pText.replace("ä", "ae").replace("ö", "oe").replace("ü", "ue")
				            .replace("Ä", "Ae").replace("Ö", "Oe").replace("Ü", "Ue").replace("ß", "ss");
		
		// NFD separates accented letters into a base letter and combining marks, and \p{M} removes
		// those marks, so é becomes e.
		sText = Normalizer.normalize(sText, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
		
		StringBuilder sb = new StringBuilder(sText.length());
		
		for (int i = 0, len = sText.length(); i < len; i++)
		{
			char ch = sText.charAt(i);
			
			// The ch < 128 test lets only ASCII letters and digits through, so letters of other
			// scripts count as not allowed; the underscore is always allowed. Example: Größe (m²)
			// with replacement _ gives Groesse__m__.
			if ((ch < 128 && Character.isLetterOrDigit(ch)) 
				|| ch == '_' 
				|| (pAllowedCharacters != null && pAllowedCharacters.indexOf(ch) >= 0))
			{
				sb.append(ch);
			}
			else if (pReplacement != null)
			{
				// The replacement is appended once per rejected character, so a run of them gives
				// repeated replacements; a null replacement drops them.
				sb.append(pReplacement);
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Gets whether a text has no lower case letter.
	 * 
	 * @param pText the text
	 * @return <code>true</code> if there is no lower case letter
	 */
	private static boolean isUpperCase(String pText)
	{
		for (int i = 0, len = pText.length(); i < len; i++)
		{
			// Only lower case letters fail the check, so digits, separators and the empty text all
			// count as upper case.
			if (Character.isLowerCase(pText.charAt(i)))
			{
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Joins the words of a text, each starting with upper case, e.g. <code>CUSTOMER_NAME</code> to
	 * <code>CustomerName</code>.
	 * 
	 * @param pText the text
	 * @return the joined words
	 */
	private static String joinWords(String pText)
	{
		StringBuilder sb = new StringBuilder();
		
		for (String sWord : splitWords(pText))
		{
			// All upper case words are lowered first, so CUSTOMER becomes Customer rather than
			// staying CUSTOMER; mixed case words keep their inner capitals.
			if (isUpperCase(sWord))
			{
				sWord = sWord.toLowerCase();
			}
			
			sb.append(firstCharUpper(sWord));
		}
		
		return sb.toString();
	}
	
	/**
	 * Splits a text into words at whitespace, special characters and camel case boundaries.
	 * 
	 * @param pText the text
	 * @return the words
	 */
	private static List<String> splitWords(String pText)
	{
		List<String> words = new ArrayList<String>();
		
		StringBuilder sb = new StringBuilder();
		
		for (int i = 0, len = pText.length(); i < len; i++)
		{
			char ch = pText.charAt(i);
			
			// A non-alphanumeric character ends the current word and is dropped; runs of
			// separators produce no empty words.
			if (!Character.isLetterOrDigit(ch))
			{
				if (sb.length() > 0)
				{
					words.add(sb.toString());
					sb.setLength(0);
				}
			}
			else
			{
				// A split is only considered at an upper case letter inside a word. Examples:
				// firstName gives first and Name, URLPath gives URL and Path, and item2Name gives
				// item2 and Name.
				if (sb.length() > 0 && Character.isUpperCase(ch))
				{
					char chPrev = pText.charAt(i - 1);
					boolean bNextLower = i + 1 < len && Character.isLowerCase(pText.charAt(i + 1));
					
					// a new word starts at an upper case letter after a lower case letter or digit, and at the
					// last upper case letter of an upper case sequence that is followed by lower case (URLPath)
					if (Character.isLowerCase(chPrev) || Character.isDigit(chPrev) || (Character.isUpperCase(chPrev) && bNextLower))
					{
						words.add(sb.toString());
						sb.setLength(0);
					}
				}
				
				sb.append(ch);
			}
		}
		
		// Flushes the last word, which no separator followed.
		if (sb.length() > 0)
		{
			words.add(sb.toString());
		}
		
		return words;
	}
	
	/**
	 * Adds values to a list, arrays and collections element by element.
	 * 
	 * @param pList the target list
	 * @param pValue the value
	 */
	private static void flatten(List<Object> pList, Object pValue)
	{
		if (pValue == null)
		{
			// Nulls are kept as entries here; concat skips them while joining.
			pList.add(null);
		}
		else if (pValue.getClass().isArray() && !pValue.getClass().getComponentType().isPrimitive())
		{
			for (int i = 0, len = Array.getLength(pValue); i < len; i++)
			{
				flatten(pList, Array.get(pValue, i));
			}
		}
		else if (pValue instanceof Collection<?>)
		{
			for (Object value : (Collection<?>)pValue)
			{
				flatten(pList, value);
			}
		}
		else
		{
			pList.add(pValue);
		}
	}
	
}	// StringUtil
