/*
 * Provides the wildcard matching behind the Like conditions. One static method walks text and
 * pattern together. After a mismatch that follows a star, it backtracks so that the star absorbs
 * one more character of text.
 */
package jvx.rad.model.condition;

/**
 * Matches texts against like patterns: <code>*</code> stands for any text, <code>?</code> for one character.
 */
final class LikeMatcher
{
	/**
	 * No instances.
	 */
	private LikeMatcher()
	{
	}

	/**
	 * Gets whether a text matches a pattern.
	 * 
	 * @param pText the text
	 * @param pPattern the pattern
	 * @param pIgnoreCase <code>true</code> to ignore case
	 * @return <code>true</code> if the text matches
	 */
	static boolean matches(String pText, String pPattern, boolean pIgnoreCase)
	{
		String sText = pIgnoreCase ? pText.toLowerCase() : pText;
		String sPattern = pIgnoreCase ? pPattern.toLowerCase() : pPattern;
		
		int t = 0;
		int p = 0;
		int iStar = -1;
		int iMark = 0;
		
		while (t < sText.length())
		{
			if (p < sPattern.length() && (sPattern.charAt(p) == '?' || sPattern.charAt(p) == sText.charAt(t)))
			{
				t++;
				p++;
			}
			else if (p < sPattern.length() && sPattern.charAt(p) == '*')
			{
				iStar = p++;
				iMark = t;
			}
			else if (iStar >= 0)
			{
				// Example: text abc, pattern a*c. After a matches, the star is recorded at 1 with
				// mark 1. c then fails against b, so the star takes b, t becomes 2, c matches, and
				// p ends at 3, the pattern length.
				p = iStar + 1;
				t = ++iMark;
			}
			else
			{
				return false;
			}
		}
		
		// Trailing stars can match empty text, so abc matches abc* and an empty text matches *.
		while (p < sPattern.length() && sPattern.charAt(p) == '*')
		{
			p++;
		}
		
		return p == sPattern.length();
	}

}	// LikeMatcher
