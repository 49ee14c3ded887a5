/*
 * Binds a label or button component to one column of a data row and shows the column value as its
 * text. Setting the row, the column or the cell formatter, and every notification from the row,
 * goes through notifyRepaint, which reads the value, asks the formatter for a format and hands it
 * to applyCellFormat. Colors and font given through the overridden setters are remembered, so
 * applyCellFormat can show a format's values and fall back to the user's afterwards. A read
 * failure clears the text and switches the tooltip to an error message until a later read
 * succeeds, and the logical enabled flag is kept apart from the look the component shows.
 */
package com.obnodor.apps.components;

import jvx.rad.genui.UIComponent;
import jvx.rad.genui.UIResource;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.ui.ICellEditor;
import jvx.rad.ui.IAlignmentConstants;
import jvx.rad.ui.IColor;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IFont;
import jvx.rad.ui.component.IActionComponent;
import jvx.rad.ui.component.ILabel;
import jvx.rad.ui.control.ICellFormat;
import jvx.rad.ui.control.IEditor;
import jvx.rad.ui.control.ICellFormatter;

/**
 * An <code>AbstractLabelControl</code> shows the value of a column of a data row as the text of a
 * label-like component (a label or a button). A cell formatter may change colors, font and image
 * per value.
 *
 * @param <C> the type of the shown component
 */
public abstract class AbstractLabelControl<C extends IComponent> extends UIComponent<C> implements IEditor
{
	//****************************************************************
	// Members
	//****************************************************************

	/** The data row. */
	private transient IDataRow dataRow;

	/** The column. */
	private String columnName;

	/** The cell formatter. */
	private transient ICellFormatter cellFormatter;

	/** The background set by the user. */
	private transient IColor background;

	/** The foreground set by the user. */
	private transient IColor foreground;

	/** The font set by the user. */
	private transient IFont font;

	/** Whether the background was set by the user. */
	private boolean backgroundSet = false;

	/** Whether the foreground was set by the user. */
	private boolean foregroundSet = false;

	/** Whether the font was set by the user. */
	private boolean fontSet = false;

	/** Whether the control is enabled. */
	private boolean enabled = true;

	/** Whether a disabled control shows its text with the normal look. */
	private boolean showDisabledText = false;

	/** The cell editor. */
	private transient ICellEditor cellEditor;

	/** Whether the border is visible. */
	private boolean borderVisible = false;

	/** Whether values are saved immediately. */
	private boolean savingImmediate = false;

	/** Whether the control is invalid. */
	private transient boolean invalid = false;

	/** Whether a cell format was applied the last time. */
	private transient boolean formatApplied = false;

	//****************************************************************
	// Initialization
	//****************************************************************

	/**
	 * Creates a new instance of <code>AbstractLabelControl</code>.
	 *
	 * @param pComponent the shown component
	 */
	protected AbstractLabelControl(C pComponent)
	{
		super(pComponent);
	}

	//****************************************************************
	// Interface implementation
	//****************************************************************

	/**
	 * {@inheritDoc}
	 */
	public IDataRow getDataRow()
	{
		return dataRow;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setDataRow(IDataRow pDataRow) throws ModelException
	{
		if (dataRow != null)
		{
			// Detaching from the old row stops its notifications; notifyRepaint below then shows
			// the new row's value at once.
			dataRow.removeControl(this);
		}

		dataRow = pDataRow;

		if (dataRow != null)
		{
			dataRow.addControl(this);
		}

		notifyRepaint();
	}

	/**
	 * {@inheritDoc}
	 */
	public String getColumnName()
	{
		return columnName;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setColumnName(String pColumnName) throws ModelException
	{
		columnName = pColumnName;

		notifyRepaint();
	}

	/**
	 * Shows the current value of the column and applies the cell format.
	 */
	public void notifyRepaint()
	{
		// Without a row or a column there is nothing to read: the text is cleared, the user's
		// colors and font are restored and any error tooltip is removed.
		if (dataRow == null || columnName == null)
		{
			setTextIntern(null);
			applyCellFormat(null);

			// markValid runs only on the change from invalid to valid, so the tooltip is not reset
			// on every repaint.
			if (invalid)
			{
				invalid = false;
				markValid();
			}

			return;
		}

		try
		{
			// An exception here, for example for a column the row does not have, ends in the catch
			// block below.
			String sText = dataRow.getValueAsString(columnName);

			ICellFormat format = null;

			if (cellFormatter != null)
			{
				// For a data book the formatter gets the selected row with its page and index, and
				// with no selection (index -1) no format is used; a plain data row has no book,
				// page or index, so null and -1 are passed; the column index is always -1.
				if (dataRow instanceof IDataBook)
				{
					IDataBook book = (IDataBook)dataRow;
					int iRow = book.getSelectedRow();

					if (iRow >= 0)
					{
						format = cellFormatter.getCellFormat(book, book.getDataPage(), book.getDataRow(iRow), columnName, iRow, -1);
					}
				}
				else
				{
					format = cellFormatter.getCellFormat(null, null, dataRow, columnName, -1, -1);
				}
			}

			// Text and format are applied together, only after both the value read and the
			// formatter call succeeded.
			setTextIntern(sText);
			applyCellFormat(format);

			if (invalid)
			{
				invalid = false;
				markValid();
			}
		}
		catch (Throwable th)
		{
			// On failure the text is cleared but the format from the last successful repaint
			// stays; the error is only logged through debug.
			setTextIntern(null);

			// markInvalid runs once per run of failures, on the change from valid to invalid.
			if (!invalid)
			{
				invalid = true;
				markInvalid();
			}

			debug(th);
		}
	}

	/**
	 * A label holds no edited value, so there is nothing to save.
	 *
	 * @throws ModelException never
	 */
	public void saveEditing() throws ModelException
	{
		// a label shows the value only
	}

	/**
	 * A label holds no edited value, so there is nothing to cancel.
	 */
	public void cancelEditing()
	{
		// a label shows the value only
	}

	/**
	 * {@inheritDoc}
	 */
	public ICellFormatter getCellFormatter()
	{
		return cellFormatter;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setCellFormatter(ICellFormatter pCellFormatter)
	{
		cellFormatter = pCellFormatter;

		notifyRepaint();
	}

	/**
	 * {@inheritDoc}
	 */
	public int getHorizontalAlignment()
	{
		// Alignment is only kept by a resource that implements IAlignmentConstants; any other
		// resource reports left and center here and ignores the setters.
		if (uiResource instanceof IAlignmentConstants)
		{
			return ((IAlignmentConstants)uiResource).getHorizontalAlignment();
		}

		return ALIGN_LEFT;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setHorizontalAlignment(int pHorizontalAlignment)
	{
		if (uiResource instanceof IAlignmentConstants)
		{
			((IAlignmentConstants)uiResource).setHorizontalAlignment(pHorizontalAlignment);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public int getVerticalAlignment()
	{
		if (uiResource instanceof IAlignmentConstants)
		{
			return ((IAlignmentConstants)uiResource).getVerticalAlignment();
		}

		return ALIGN_CENTER;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setVerticalAlignment(int pVerticalAlignment)
	{
		if (uiResource instanceof IAlignmentConstants)
		{
			((IAlignmentConstants)uiResource).setVerticalAlignment(pVerticalAlignment);
		}
	}

	/**
	 * Gets the cell editor. A label shows the value as text and does not edit it.
	 *
	 * @return the cell editor
	 */
	public ICellEditor getCellEditor()
	{
		return cellEditor;
	}

	/**
	 * Sets the cell editor. A label shows the value as text and does not edit it.
	 *
	 * @param pCellEditor the cell editor
	 */
	public void setCellEditor(ICellEditor pCellEditor)
	{
		cellEditor = pCellEditor;
	}

	/**
	 * Gets whether values are saved immediately. A label has no input to save.
	 *
	 * @return <code>true</code> if saved immediately
	 */
	public boolean isSavingImmediate()
	{
		return savingImmediate;
	}

	/**
	 * Sets whether values are saved immediately. A label has no input to save.
	 *
	 * @param pSavingImmediate <code>true</code> to save immediately
	 */
	public void setSavingImmediate(boolean pSavingImmediate)
	{
		savingImmediate = pSavingImmediate;
	}

	/**
	 * Gets whether the border is visible.
	 *
	 * @return <code>true</code> if visible
	 */
	public boolean isBorderVisible()
	{
		return borderVisible;
	}

	/**
	 * Sets whether the border is visible.
	 *
	 * @param pVisible <code>true</code> if visible
	 */
	public void setBorderVisible(boolean pVisible)
	{
		borderVisible = pVisible;
	}

	//****************************************************************
	// Overwritten methods
	//****************************************************************

	/**
	 * Sets the background that is shown without cell format.
	 *
	 * @param pBackground the background
	 */
	@Override
	public void setBackground(IColor pBackground)
	{
		// The value is remembered for applyCellFormat, and the flag is set even for null so that
		// an explicit null is pushed back after a format ends.
		background = pBackground;
		backgroundSet = true;

		super.setBackground(pBackground);
	}

	/**
	 * Sets the foreground that is shown without cell format.
	 *
	 * @param pForeground the foreground
	 */
	@Override
	public void setForeground(IColor pForeground)
	{
		foreground = pForeground;
		foregroundSet = true;

		super.setForeground(pForeground);
	}

	/**
	 * Sets the font that is shown without cell format.
	 *
	 * @param pFont the font
	 */
	@Override
	public void setFont(IFont pFont)
	{
		font = pFont;
		fontSet = true;

		super.setFont(pFont);
	}

	/**
	 * Gets whether the control is enabled.
	 *
	 * @return <code>true</code> if enabled
	 */
	@Override
	public boolean isEnabled()
	{
		// Returns the logical state, which differs from the component's own state when disabled
		// text keeps the normal look.
		return enabled;
	}

	/**
	 * Enables or disables the control. A disabled control shows its text with the disabled look,
	 * unless disabled text is shown with the normal look.
	 *
	 * @param pEnabled <code>true</code> to enable
	 */
	@Override
	public void setEnabled(boolean pEnabled)
	{
		enabled = pEnabled;

		// The component is enabled when the control is enabled or when disabled text keeps the
		// normal look; e.g. enabled false with showDisabledText true leaves the component enabled
		// while isEnabled reports false.
		super.setEnabled(enabled || showDisabledText);
	}

	//****************************************************************
	// User-defined methods
	//****************************************************************

	/**
	 * Sets whether a disabled control shows its text with the normal look.
	 *
	 * @param pShow <code>true</code> for the normal look
	 */
	public void setShowDisabledText(boolean pShow)
	{
		showDisabledText = pShow;

		// Applies the same combination as setEnabled so the change shows at once.
		super.setEnabled(enabled || showDisabledText);
	}

	/**
	 * Gets whether a disabled control shows its text with the normal look.
	 *
	 * @return <code>true</code> for the normal look
	 */
	public boolean isShowDisabledText()
	{
		return showDisabledText;
	}

	/**
	 * Sets the shown text on the component.
	 *
	 * @param pText the text
	 */
	protected void setTextIntern(String pText)
	{
		// Only labels and action components carry text; for any other resource the value is not
		// shown.
		if (uiResource instanceof ILabel)
		{
			((ILabel)uiResource).setText(pText);
		}
		else if (uiResource instanceof IActionComponent)
		{
			((IActionComponent)uiResource).setText(pText);
		}
	}

	/**
	 * Applies the cell format: its colors and font, or the values set by the user.
	 *
	 * @param pFormat the cell format or <code>null</code>
	 */
	protected void applyCellFormat(ICellFormat pFormat)
	{
		// Each attribute takes the format's value when it has one, else the user's value, which
		// may be null.
		IColor colBack = pFormat != null && pFormat.getBackground() != null ? pFormat.getBackground() : background;
		IColor colFore = pFormat != null && pFormat.getForeground() != null ? pFormat.getForeground() : foreground;
		IFont fntShown = pFormat != null && pFormat.getFont() != null ? pFormat.getFont() : font;

		// An attribute is written only if the user set it, there is a value, or the previous call
		// applied a format. Example: no user background and a red format, so red is set and
		// formatApplied becomes true; the next repaint without format yields null, written because
		// formatApplied is true, which clears the red; the repaint after that writes nothing and
		// leaves the component's own default.
		if (backgroundSet || colBack != null || formatApplied)
		{
			// The value goes to uiResource directly, unwrapped by getPlatformResource, so the
			// overridden setters of this class are bypassed and a format never counts as a user
			// setting.
			uiResource.setBackground((IColor)UIResource.getPlatformResource(colBack));
		}

		if (foregroundSet || colFore != null || formatApplied)
		{
			uiResource.setForeground((IColor)UIResource.getPlatformResource(colFore));
		}

		if (fontSet || fntShown != null || formatApplied)
		{
			uiResource.setFont((IFont)UIResource.getPlatformResource(fntShown));
		}

		// Updated last because the checks above need the value from the previous call.
		formatApplied = pFormat != null;
	}

	/**
	 * Makes the control invalid, e.g. if the column can't be read.
	 */
	protected void markInvalid()
	{
		// The tooltip names the column whose value could not be read.
		uiResource.setToolTipText("The column '" + columnName + "' can't be read!");
	}

	/**
	 * Makes the control valid again.
	 */
	protected void markValid()
	{
		// Restores the tooltip text kept by this control, replacing the error message.
		uiResource.setToolTipText(getToolTipText());
	}
}
