package jvx.rad.util;

/**
 * The <code>ITranslator</code> translates texts.
 */
public interface ITranslator
{
	/**
	 * Translates a text.
	 * 
	 * @param pText the text
	 * @return the translated text, or the text itself if there is no translation
	 */
	public String translate(String pText);
	
}	// ITranslator
