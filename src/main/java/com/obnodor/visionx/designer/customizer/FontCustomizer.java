package com.obnodor.visionx.designer.customizer;

import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.util.ArrayUtil;
import com.obnodor.visionx.wizard.WizardManager;

import java.awt.Font;
import java.math.BigDecimal;

import jvx.rad.genui.UIFont;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.celleditor.UILinkedCellEditor;
import jvx.rad.genui.component.UIIcon;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.component.UIToggleButton;
import jvx.rad.genui.control.UICellFormat;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.ColumnView;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataPage;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.datatype.BigDecimalDataType;
import jvx.rad.model.datatype.ObjectDataType;
import jvx.rad.model.reference.ReferenceDefinition;
import jvx.rad.model.ui.IEditorControl;
import jvx.rad.ui.IAlignmentConstants;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IFont;
import jvx.rad.ui.ILayout;
import jvx.rad.ui.container.IFrame;

/**
 * The <code>FontCustomizer</code> is used to select a different font for a component.
 */
public class FontCustomizer extends AbstractCustomizer
{

	//-----------------------------------------------------------------
	// Constants
	//-----------------------------------------------------------------

	/** the font names that are listed first. */
	private final static String[] fontNames = new String[] {"Default", "Dialog", "DialogInput", "SansSerif", "Serif", "Monospaced"};

	//-----------------------------------------------------------------
	// Members
	//-----------------------------------------------------------------

	/** the book with all available fonts. */
	private MemDataBook fontBook = new MemDataBook();

	/** the row with the selected font values. */
	private IDataRow dataRow;

	/** the layout. */
	private UIFormLayout layout = new UIFormLayout();

	/** the editor for the font name. */
	private UIEditor fontEditor = new UIEditor();

	/** the editor for the font size. */
	private UIEditor sizeEditor = new UIEditor();

	/** the bold toggle button. */
	private UIToggleButton boldButton = new UIToggleButton();

	/** the italic toggle button. */
	private UIToggleButton italicButton = new UIToggleButton();

	/** the font of the component before customizing. */
	private IFont originalFont;

	//-----------------------------------------------------------------
	// Initialization
	//-----------------------------------------------------------------

	/**
	 * Creates a <code>FontCustomizer</code>.
	 * 
	 * @param pWizardManager the <code>WizardManager</code> this customizer belongs to
	 */
	public FontCustomizer(WizardManager pWizardManager)
	{
		super(pWizardManager);

		try
		{
			// The font book must be built first because it creates dataRow, which both editors are
			// bound to.
			initFontBook();
			fontEditor.setDataRow(dataRow);
			fontEditor.setColumnName("FONT");
			fontEditor.setCellFormatter(this, "formatFont");
			fontEditor.setMinimumSize(140, 0);
			fontEditor.setMaximumSize(140, Integer.MAX_VALUE);

			sizeEditor.setDataRow(dataRow);
			sizeEditor.setColumnName("SIZE");
			sizeEditor.setMaximumSize(30, Integer.MAX_VALUE);

			boldButton.setMargins(2, 2, 0, 0);
			boldButton.setToolTipText("Bold");
			boldButton.setImage(UIImage.getImage("/com/obnodor/visionx/designer/images/text_bold.png"));
			boldButton.setFocusable(false);
			boldButton.setBorderOnMouseEntered(true);
			italicButton.setMargins(2, 2, 0, 0);
			italicButton.setToolTipText("Italic");
			italicButton.setImage(UIImage.getImage("/com/obnodor/visionx/designer/images/text_italics.png"));
			italicButton.setFocusable(false);
			italicButton.setBorderOnMouseEntered(true);

			layout.setMargins(1, 0, 1, 0);
			layout.setHorizontalGap(2);
			// The anchor settings fit the name editor, size editor and the two buttons into the -4
			// to -1 columns used below.
			layout.setAnchorConfiguration("r-2=1,r-3=-1");
			setLayout((ILayout)layout);
			setBackground(null);

			add(fontEditor, layout.getConstraints(0, 0, -4, 0));
			add(sizeEditor, layout.getConstraints(-3, 0));
			add(boldButton, layout.getVCenterConstraints(-2, 0));
			add(italicButton, layout.getVCenterConstraints(-1, 0));
		}
		catch (ModelException e)
		{
			error(e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void finishCustomizing()
	{
		try
		{
			// Pending editor input is stored before the base class ends customizing, so a typed
			// size is not lost.
			dataRow.saveEditingControls();
		}
		catch (ModelException e)
		{
			error(e);
		}

		super.finishCustomizing();
	}

	//-----------------------------------------------------------------
	// Internal 
	//-----------------------------------------------------------------

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void updateCustomizer(boolean pInitCustomizer)
	{
		try
		{
			IComponent componentToEdit = getComponent();

			// Icons and frames are rejected before any listener or value is touched.
			if (componentToEdit instanceof UIIcon)
			{
				throw new IllegalArgumentException("UIIcon should not have a font customizer!");
			}
			else if (componentToEdit instanceof IFrame)
			{
				throw new IllegalArgumentException("Cannot set font of frames!");
			}

			// Listeners are removed before the row and buttons are refilled, so that loading
			// values does not call doSetFontComponent and write back to the component.
			dataRow.eventValuesChanged().removeListener(this);
			boldButton.eventAction().removeListener(this);
			italicButton.eventAction().removeListener(this);

			if (componentToEdit == null)
			{
				dataRow.setValues(null, null);
			}
			else
			{
				IFont selectedFont = componentToEdit.getFont();

				// The original font is captured only on the first update; later updates from
				// doSetFontComponent must not overwrite what restoreComponent puts back.
				if (pInitCustomizer == true)
				{
					// A font that was never set explicitly is remembered as null, so restoring
					// clears the font instead of fixing the inherited one.
					if (componentToEdit.isFontSet())
					{
						originalFont = selectedFont;
					}
					else
					{
						originalFont = null;
					}
				}

				// a missing font or the standard label font is shown as the default font
				if (selectedFont == null || selectedFont.equals(new UILabel().getFont()))
				{
					selectedFont = UIFont.getDefaultFont();
				}

				setSelectedFont(selectedFont);
			}
		}
		catch (ModelException e)
		{
			error(e);
		}
	}

	/**
	 * @see com.obnodor.visionx.designer.customizer.AbstractCustomizer#restoreComponent()
	 */
	@Override
	protected void restoreComponent()
	{
		IComponent component = getComponent();

		component.setFont(originalFont);

		if (component instanceof IEditorControl)
		{
			((IEditorControl)component).cancelEditing();
		}
	}

	/**
	 * Gets the font selected in the customizer.
	 *  
	 * @return the selected font.
	 * @throws ModelException if an error occurs
	 */
	public IFont getSelectedFont() throws ModelException
	{
		String fontName = (String)dataRow.getValue("FONT");
		UICellFormat format = (UICellFormat)dataRow.getValue("INSTANCE");
		BigDecimal sizeValue = (BigDecimal)dataRow.getValue("SIZE");
		// Style starts plain and adds the bold and italic flags, so both buttons selected gives a
		// style equal to Font.BOLD | Font.ITALIC.
		int style = Font.PLAIN;

		if (boldButton.isSelected())
		{
			style += Font.BOLD;
		}

		if (italicButton.isSelected())
		{
			style += Font.ITALIC;
		}

		// With no cell format or no font in it, null is returned before any size is derived, and
		// the component then gets a null font.
		if (format == null || format.getFont() == null)
		{
			return null;
		}

		if (sizeValue == null)
		{
			// An empty size falls back to 12 for the logical font names listed first and to 11 for
			// any other family.
			if (ArrayUtil.contains(fontNames, fontName))
			{
				sizeValue = BigDecimal.valueOf(12);
			}
			else
			{
				sizeValue = BigDecimal.valueOf(11);
			}
		}

		IFont newFont = (IFont)new UIFont(fontName, style, sizeValue.intValue());

		// the default font is replaced by the standard label font
		if (newFont.equals(UIFont.getDefaultFont()))
		{
			newFont = new UILabel().getFont();
		}

		return newFont;
	}

	/**
	 * Sets the selected font to show in the customizer.
	 *  
	 * @param pNewFont the selected Font
	 * @throws ModelException if an error occurs
	 */
	public void setSelectedFont(IFont pNewFont) throws ModelException
	{
		dataRow.eventValuesChanged().removeListener(this);
		boldButton.eventAction().removeListener(this);
		italicButton.eventAction().removeListener(this);

		// could be null
		if (pNewFont == null)
		{
			pNewFont = UIFont.getDefaultFont();
		}

		//find corresponding row in fontBook and retrieve the UICellFormat
		UICellFormat fontBookFormat = null;

		// A font name missing from fontBook still gets a plain 12 point preview format, so the
		// editor can render it.
		int ind = fontBook.searchNext(new Equals("FONT", pNewFont.getName()));
		if (ind < 0)
		{
			fontBookFormat = new UICellFormat(null, null, new UIFont(pNewFont.getName(), UIFont.PLAIN, 12));
		}
		else
		{
			fontBookFormat = (UICellFormat)fontBook.getDataRow(ind).getValue("INSTANCE");
		}

		dataRow.setValue("FONT", pNewFont.getName());
		dataRow.setValue("INSTANCE", fontBookFormat);
		dataRow.setValue("SIZE", BigDecimal.valueOf(pNewFont.getSize()));

		boldButton.setSelected((pNewFont.getStyle() & Font.BOLD) != 0);
		italicButton.setSelected((pNewFont.getStyle() & Font.ITALIC) != 0);

		// Listeners are attached only after all values and button states are set; attaching
		// earlier would fire one update per setValue call.
		dataRow.eventValuesChanged().addListener(this, "doSetFontComponent");
		boldButton.eventAction().addListener(this, "doSetFontComponent");
		italicButton.eventAction().addListener(this, "doSetFontComponent");
	}

	/**
	 * Initialize the <code>fontBook</code>, which contains all available fonts.
	 * 
	 * @throws ModelException if an error occurs
	 */
	private void initFontBook() throws ModelException
	{
		RowDefinition rowDef = new RowDefinition();

		rowDef.addColumnDefinition(new ColumnDefinition("FONT"));
		rowDef.addColumnDefinition(new ColumnDefinition("INSTANCE", new ObjectDataType()));
		rowDef.addColumnDefinition(new ColumnDefinition("SIZE", new BigDecimalDataType()));

		// Only the font name column is shown in the drop-down list.
		rowDef.setColumnView(null, new ColumnView(new String[] {"FONT"}));

		UILinkedCellEditor linkedCellEditor = new UILinkedCellEditor();
		linkedCellEditor.setVerticalAlignment(IAlignmentConstants.ALIGN_CENTER);
		// Choosing a font from the list copies both FONT and INSTANCE into the edited row, which
		// keeps the preview format in step with the name.
		linkedCellEditor.setLinkReference(new ReferenceDefinition(new String[]{"FONT", "INSTANCE"}, fontBook, new String[]{"FONT", "INSTANCE"}));
		rowDef.getColumnDefinition("FONT").getDataType().setCellEditor(linkedCellEditor);

		fontBook.setName("availableFonts");
		fontBook.setRowDefinition(rowDef);
		fontBook.open();

		//fill fontBook
		String [] availName = ArrayUtil.addAll(fontNames, ArrayUtil.removeAll(UIFont.getAvailableFontFamilyNames(), fontNames));
		IFont tempFont;
		for (int i = 0; i < availName.length; i++)
		{
			// Each entry keeps a plain 12 point font, used only to preview the family name in the
			// list.
			tempFont = new UIFont(availName[i], UIFont.PLAIN, 12);
			fontBook.insert(false);
			fontBook.setValue("FONT", availName[i]);
			fontBook.setValue("INSTANCE", new UICellFormat(null, null, tempFont));
		}
		// Saving the last inserted row leaves the book with no pending insert.
		fontBook.saveSelectedRow();

		// The editors are bound to a detached empty row with the book's columns, not to a row of
		// fontBook, so choosing a font never edits the font list.
		dataRow = fontBook.createEmptyDataRow(null);
	}

	/**
	 * Sets the selected font to the edited component.
	 * 
	 * @throws ModelException if an error occurs
	 */
	public void doSetFontComponent() throws ModelException
	{
		IComponent component = getComponent();
		component.setFont(getSelectedFont());

		if (component instanceof IEditorControl)
		{
			((IEditorControl)component).cancelEditing();
		}

		// Refreshing the customizer makes the row show the font the component really holds, e.g.
		// the default font after the label font was set.
		updateCustomizer(false);

		notifyComponentChanged();
	}

	/**
	 * Formatter for <code>UIEditor</code> fontEditor.
	 *  
	 * @param pDataBook the <code>IDataBook</code> to display
	 * @param pDataPage the <code>IDataPage</code> to display
	 * @param pDataRow the <code>IDataRow</code> to display
	 * @param pColumnName the column name to display
	 * @param pRow the row index to display
	 * @param pColumn the column index to display
	 * @return a <code>UICellFormat</code>
	 * @throws ModelException if an error occurs
	 */
	public UICellFormat formatFont(IDataBook pDataBook, IDataPage pDataPage, IDataRow pDataRow, String pColumnName, int pRow, int pColumn) throws ModelException
	{
		// The preview format stored per row lets each list entry be drawn in its own font.
		return (UICellFormat)pDataRow.getValue("INSTANCE");
	}

}   // FontCustomizer
