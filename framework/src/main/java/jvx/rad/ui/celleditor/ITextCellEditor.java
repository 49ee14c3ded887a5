package jvx.rad.ui.celleditor;

import jvx.rad.model.ui.ICellEditor;
import jvx.rad.ui.IAlignmentConstants;

/**
 * The <code>ITextCellEditor</code> edits a text. The content type decides between a single line field, a multi line area, a password field and an html editor.
 */
public interface ITextCellEditor extends ICellEditor, IAlignmentConstants
{
	/** A single line text. */
	public static final String TEXT_PLAIN_SINGLELINE = "text/plain;singleline";

	/** A multi line text. */
	public static final String TEXT_PLAIN_MULTILINE = "text/plain;multiline";

	/** A multi line text that wraps long lines. */
	public static final String TEXT_PLAIN_WRAPPEDMULTILINE = "text/plain;wrappedmultiline";

	/** A password (the characters are hidden). */
	public static final String TEXT_PLAIN_PASSWORD = "text/plain;password";

	/** An html text. */
	public static final String TEXT_HTML = "text/html";

	/**
	 * Gets the content type: one of the TEXT_* constants.
	 * 
	 * @return the content type: one of the TEXT_* constants
	 */
	public String getContentType();

	/**
	 * Sets the content type: one of the TEXT_* constants.
	 * 
	 * @param pContentType the content type
	 */
	public void setContentType(String pContentType);
}
