/*
 * Wraps the text cell editor that the factory creates and forwards the content type and both
 * alignments to it, keeping no state here. There are two one-argument constructors, so the
 * argument's type picks the setting: an int sets the horizontal alignment and a String sets the
 * content type.
 */
package jvx.rad.genui.celleditor;

import jvx.rad.genui.UIFactoryManager;
import jvx.rad.ui.celleditor.ITextCellEditor;

/**
 * The <code>UITextCellEditor</code> edits a text; the content type selects single line, multi line, password or html editing.
 */
public class UITextCellEditor extends UICellEditor<ITextCellEditor> implements ITextCellEditor
{
	/**
	 * Creates a new <code>UITextCellEditor</code>.
	 */
	public UITextCellEditor()
	{
		super(UIFactoryManager.getFactory().createTextCellEditor());
	}

	/**
	 * Creates a new <code>UITextCellEditor</code> with a horizontal alignment.
	 *
	 * @param pHorizontalAlignment the horizontal alignment
	 */
	public UITextCellEditor(int pHorizontalAlignment)
	{
		this();

		// Runs after this(), so the alignment lands on the platform editor the factory just made.
		setHorizontalAlignment(pHorizontalAlignment);
	}

	/**
	 * Creates a new <code>UITextCellEditor</code> with a content type.
	 *
	 * @param pContentType the content type, e.g. {@link #TEXT_HTML}
	 */
	public UITextCellEditor(String pContentType)
	{
		this();

		// The content type string, e.g. TEXT_HTML, is forwarded as given; nothing here checks it
		// against the known types.
		setContentType(pContentType);
	}

	/**
	 * {@inheritDoc}
	 */
	public String getContentType()
	{
		return uiResource.getContentType();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setContentType(String pContentType)
	{
		uiResource.setContentType(pContentType);
	}

	/**
	 * {@inheritDoc}
	 */
	public int getHorizontalAlignment()
	{
		return uiResource.getHorizontalAlignment();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setHorizontalAlignment(int pHorizontalAlignment)
	{
		uiResource.setHorizontalAlignment(pHorizontalAlignment);
	}

	/**
	 * {@inheritDoc}
	 */
	public int getVerticalAlignment()
	{
		return uiResource.getVerticalAlignment();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setVerticalAlignment(int pVerticalAlignment)
	{
		uiResource.setVerticalAlignment(pVerticalAlignment);
	}
}
