/*
 * Wizard page that previews spreadsheet text as a table and turns it into column definitions and
 * then into server rows. The option controls push their settings into a Spreadsheet analyzer
 * through doChangeOption. That method moves the stored text back under SPREADSHEET_DATA and calls
 * activatePage, which analyzes the text again and shows the result. finishPage rebuilds the
 * column-definition book found under SCREENDATA_DATABOOK_SPS from the preview, picking a content
 * type, nullability and length for each sheet column. processFillInData later copies every sheet
 * row into a server book, filling referenced lookup books first. Two flags are shared across these
 * calls: reinitRequired (set by init and cancelPage) makes the next analysis detect the delimiter
 * and header again, and dataChanged makes the next finishPage rebuild.
 */
package com.obnodor.visionx.wizards.spreadsheet;

import com.obnodor.apps.components.ActionGroup;
import com.obnodor.rad.model.mem.DataRow;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.rad.model.remote.RemoteDataBook;
import com.obnodor.rad.model.remote.RemoteDataSource;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.AbstractVisionX;
import com.obnodor.visionx.EmbeddedApplication;
import com.obnodor.visionx.util.Spreadsheet;
import com.obnodor.visionx.util.Spreadsheet.HeaderDetection;
import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardPage;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import jvx.rad.application.IApplication;
import jvx.rad.application.IConnectable;
import jvx.rad.genui.component.UICheckBox;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.component.UIRadioButton;
import jvx.rad.genui.container.UIGroupPanel;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.genui.control.UITable;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.IChangeableDataRow;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.IRowDefinition;
import jvx.rad.model.ModelException;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.datatype.BigDecimalDataType;
import jvx.rad.model.datatype.StringDataType;
import jvx.rad.model.event.DataRowEvent;
import jvx.rad.model.reference.ReferenceDefinition;
import jvx.rad.model.ui.ICellEditor;
import jvx.rad.remote.MasterConnection;
import jvx.rad.remote.SubConnection;
import jvx.rad.ui.celleditor.IChoiceCellEditor;
import jvx.rad.ui.celleditor.ILinkedCellEditor;
import jvx.rad.ui.component.IToggleActionComponent;
import jvx.rad.ui.layout.IFormLayout.IAnchor;
import jvx.rad.ui.layout.IFormLayout.IConstraints;
import jvx.rad.util.TranslationMap;

/**
 * The <code>SpreadsheetPreviewPage</code> preview a row set of a CSV.
 * 
 */
public class SpreadsheetPreviewPage extends WizardPage
{

	/** the values of the delimiter and threshold editors */
	private DataRow optionValues = new DataRow();

	/** to show the deta rows of the spreadsheet */
	private UITable previewTable = new UITable();
    
    /** analyzer for Microsoft Excel, Generic CSV */
    private Spreadsheet spreadsheet;

	/** the first row contains the column labels */
	private UICheckBox firstRowLabelsCheck = new UICheckBox();

	/** automatic detection of the yes/no columns */
	private UICheckBox yesNoDetectionCheck = new UICheckBox();

	/** automatic detection of the dropdown columns */
	private UICheckBox dropdownDetectionCheck = new UICheckBox();

	/** 
	 * the grouping in the automatic detection of dropdowns can be combined 
	 * with the grouping of link cell editors if the links refer to the same 
	 * column
	 */
	private UICheckBox dropdownGroupingCheck = new UICheckBox();

	/** the preview ignores empty rows */
	private UICheckBox ignoreEmptyRowsCheck = new UICheckBox();

	/** the preview ignores empty columns */
	private UICheckBox ignoreEmptyColumnsCheck = new UICheckBox();

	/** to define the delimiter */
	private UIRadioButton delimiterRadio = new UIRadioButton();

	/** to use the tabulator as delimiter */
	private UIRadioButton tabulatorRadio = new UIRadioButton();

	/** to name the editor for the threshold */
	private UILabel thresholdLabel;

	/** to define the delimiter */
	private UIEditor delimiterEditor;

	/** to define the dropdown value threshold */
	private UIEditor thresholdEditor;

	/** grouping the toggle actions of the radio buttons */
	private ActionGroup delimiterGroup;

	/** the last preview data book */
	private MemDataBook spsDataBook;

	/** the spreadsheet requires a initialization */
	private boolean reinitRequired = false;

	/** the data changed since the last activatePage */
	private boolean dataChanged = false;

	// ====================================================

	/**
	 * Creates initialized wizard step.
	 * @param p_wizard the wizard with all his data
	 */
	public SpreadsheetPreviewPage(Wizard p_wizard) throws Exception
	{
		// The page name is set right after the wizard is attached, before any controls are built.
		super(p_wizard);
		setName("Preview");
		
		// detail
		StringDataType string = new StringDataType();
		// The delimiter column holds a single character, so a multi-character delimiter cannot be
		// typed.
		string.setSize(1);
		
		// With precision 2 and scale 0, the threshold holds whole numbers of at most two digits,
		// so 99 is the largest value.
		BigDecimalDataType number = new BigDecimalDataType();
		number.setPrecision(2);
		number.setScale(0);

		// This in-memory row has only DELIMITER and THRESHOLD; both editors below are bound to it
		// and both are read again in doChangeOption.
		optionValues.getRowDefinition().addColumnDefinition(new ColumnDefinition("DELIMITER", string));
		optionValues.getRowDefinition().addColumnDefinition(new ColumnDefinition("THRESHOLD", number));

		optionValues.addControl(this);
		
		// the delimiter can be changed at the editor instead of the radio button
		delimiterEditor = new UIEditor(optionValues, "DELIMITER");
        // The delimiter editor writes its value into the row at once, so the values-changed
        // listener added in activatePage can reanalyze as the user types.
        delimiterEditor.setSavingImmediate(true);
		// The threshold editor keeps the default saving mode, unlike the delimiter editor.
		thresholdEditor = new UIEditor(optionValues, "THRESHOLD");

		// the layout manager to place the group containing checkboxes and 
		// radio buttons at the east side
		UIBorderLayout borderLayout = new UIBorderLayout();
		// A 10 pixel margin is kept on every side; the horizontal gap set further down separates
		// the table from the options panel.
		borderLayout.setMargins(10, 10, 10, 10);

		// The preview table gets its own translation map with an empty parent.
		TranslationMap translation = new TranslationMap();
		translation.setParent(new TranslationMap());
		
		// the table showing a preview of the data to import
		previewTable.setAutoResize(false);
		// The table gets this map, which is separate from the launcher translation that init gives
		// to the analyzer.
		previewTable.setTranslation(translation);
		
		// label
		thresholdLabel = new UILabel("Dropdown value threshold");

		// checkboxes toggling automatic detection features
		firstRowLabelsCheck.setText("First row contains labels");
		// Every option checkbox routes to doChangeOption, which hands all current settings to the
		// analyzer and reanalyzes; each click therefore rebuilds the preview.
		firstRowLabelsCheck.eventAction().addListener(this, "doChangeOption");
		
		yesNoDetectionCheck.setText("Yes/No detection");
		yesNoDetectionCheck.eventAction().addListener(this, "doChangeOption");
		
		dropdownDetectionCheck.setText("Dropdown detection");
		// doChangeLinkDetection is registered before doChangeOption on this checkbox, so the
		// threshold and grouping controls are enabled or disabled first.
		dropdownDetectionCheck.eventAction().addListener(this, "doChangeLinkDetection");
		dropdownDetectionCheck.eventAction().addListener(this, "doChangeOption");
		
		dropdownGroupingCheck.setText("Dropdown grouping");
		dropdownGroupingCheck.eventAction().addListener(this, "doChangeOption");

		// checkboxes toggling preview features
		ignoreEmptyRowsCheck.setText("Ignore empty lines");
		ignoreEmptyRowsCheck.eventAction().addListener(this, "doChangeOption");

		ignoreEmptyColumnsCheck.setText("Ignore empty columns");
		ignoreEmptyColumnsCheck.eventAction().addListener(this, "doChangeOption");

		// label for the radio buttons to define the delimiter
		delimiterRadio.setText("Delimiter");
		tabulatorRadio.setText("Tabulator as Delimiter");
		
		// toggle the radio buttons
		delimiterGroup = new ActionGroup(new IToggleActionComponent[] {delimiterRadio, tabulatorRadio});
		// The two radio buttons are exclusive inside the group, and a typed delimiter is the
		// default choice.
		delimiterGroup.setSelectedButton(delimiterRadio);
		// Switching between a typed delimiter and the tab character reanalyzes through
		// doChangeOption.
		delimiterGroup.eventAction().addListener(this, "doChangeOption");
		
	    UIFormLayout formLayout = new UIFormLayout();
		
		// the group of checkboxes and radio buttons
		UIGroupPanel optionsPanel = new UIGroupPanel("Options");
		// A null background leaves the panel's background to the default.
		optionsPanel.setBackground(null);
		optionsPanel.setLayout(formLayout);
		
		borderLayout.setHorizontalGap(5);
		
		setLayout(borderLayout);

		// Options are stacked in form rows 0 to 8, one control per row, in the order they are read
		// by the user.
		optionsPanel.add(firstRowLabelsCheck, formLayout.getConstraints(0, 0, -1, 0));
		optionsPanel.add(yesNoDetectionCheck, formLayout.getConstraints(0, 1, -1, 1));
		optionsPanel.add(dropdownDetectionCheck, formLayout.getConstraints(0, 2, -1, 2));
		optionsPanel.add(thresholdLabel, formLayout.getConstraints(0, 3));
		optionsPanel.add(dropdownGroupingCheck, formLayout.getConstraints(0, 4, -1, 4));
		optionsPanel.add(ignoreEmptyRowsCheck, formLayout.getConstraints(0, 5, -1, 5));
		optionsPanel.add(ignoreEmptyColumnsCheck, formLayout.getConstraints(0, 6, -1, 6));
		// The delimiter radio uses left-aligned constraints so the delimiter editor can be placed
		// at its right edge.
		optionsPanel.add(delimiterRadio, formLayout.getLeftAlignedConstraints(0, 7));
		optionsPanel.add(tabulatorRadio, formLayout.getConstraints(0, 8, -1, 8));
		
		// The constraints of the delimiter radio are read back so the editor can be anchored to
		// the same row.
		IConstraints constraints = formLayout.getConstraints(delimiterRadio);

		// Left edge is radio right plus gap and right edge is radio right plus gap plus 30, so the
		// editor is 30 pixels wide and shares the radio's top and bottom.
		optionsPanel.add(delimiterEditor, formLayout.getConstraints(
			formLayout.createAnchor(constraints.getTopAnchor()),
			formLayout.createAnchor(constraints.getRightAnchor(), formLayout.getHorizontalGap()), 
			formLayout.createAnchor(constraints.getBottomAnchor()), 
			formLayout.createAnchor(constraints.getRightAnchor(), formLayout.getHorizontalGap() + 30)));
		
		
		// Indent of 15 pixels from the left margin, shared by the threshold label and the grouping
		// checkbox so they read as sub-options of dropdown detection.
		IAnchor leftAnchor = formLayout.createAnchor(formLayout.getLeftMarginAnchor(), 15);
		
		constraints = formLayout.getConstraints(thresholdLabel);
		constraints.setLeftAnchor(leftAnchor);
		// With its right anchor cleared the label keeps its natural width, and the threshold
		// editor is then attached to that right edge.
		constraints.setRightAnchor(null);

		// Same scheme as the delimiter editor: a 30 pixel wide field placed one gap to the right
		// of the threshold label.
		optionsPanel.add(thresholdEditor, formLayout.getConstraints(
			formLayout.createAnchor(constraints.getTopAnchor()),
			formLayout.createAnchor(constraints.getRightAnchor(), formLayout.getHorizontalGap()), 
			formLayout.createAnchor(constraints.getBottomAnchor()), 
			formLayout.createAnchor(constraints.getRightAnchor(), formLayout.getHorizontalGap() + 30)));
		
		// The grouping checkbox gets the same 15 pixel indent as the threshold label.
		constraints = formLayout.getConstraints(dropdownGroupingCheck);
		constraints.setLeftAnchor(leftAnchor);

		// The table fills the center and the options panel sits on the east side.
		add(previewTable, "Center");
		add(optionsPanel, "East");

		// the fixed dimension for the wizard dialog
		setPreferredSize(600, 240);
	}

	
    
    // Overrided methods
    
    /**
     * {@inheritDoc}
     */
	@Override
    public boolean isFinishAllowed() throws Throwable
	{
		// Finishing is possible only while a preview exists; activatePage clears the table's data
		// book when analysis fails, which blocks finishing.
		return previewTable.getDataBook() != null;
	}
	
	/**
     * {@inheritDoc}
     */
    @Override
	public void activatePage() throws Exception
	{
		// A null value means no new text and no option change is pending, and then the page does
		// nothing, not even validation.
		String spreadsheetData = (String) getWizardData("SPREADSHEET_DATA");
		
		if (spreadsheetData != null)
		{
			// doChangeOption copies the old text back and clears SPREADSHEET_DATA_OLD, so after an
			// option change this comparison is true and analysis runs again with the new settings.
			boolean textChanged = !CommonUtil.equals(spreadsheetData, getWizardData("SPREADSHEET_DATA_OLD"));
			// dataChanged only accumulates here; finishPage resets it after rebuilding the column
			// definitions.
			dataChanged |= textChanged;
						
			if (textChanged)
			{
				try
				{
					// When a re-detection is pending, the delimiter and header settings are
					// cleared before analysis, so the analyzer detects both itself.
					if (reinitRequired)
					{
						spreadsheet.setDelimiter(null);

						// reinit the logic to detect a delimiter
						spreadsheet.setHeaderDetection(HeaderDetection.Automatic);
					}

					// The text is read again from the same key, which still holds the value
					// checked above.
					MemDataBook mdb = spreadsheet.analyze((String) getWizardData("SPREADSHEET_DATA"));
					
					// after first initialization
					if (reinitRequired)
					{
						// The header checkbox is updated to match what the analyzer detected.
						reinitRequired = false;
						firstRowLabelsCheck.setSelected(spreadsheet.hasFirstRowColumnNames());
						
						// Listeners are removed before DELIMITER is written, so this write does
						// not call doRowChanged, which would call doChangeOption and reenter
						// activatePage; the listener comes back at the end of the block.
						optionValues.eventValuesChanged().removeAllListeners();
	
						String delimiter = spreadsheet.getLastDelimiter();
						
						// A detected tab leaves the delimiter field empty and selects the tab
						// radio (index 1); any other delimiter is shown in the field with the
						// delimiter radio (index 0).
						if ("\t".equals(delimiter))
						{
							optionValues.setValue("DELIMITER", null);
							delimiterGroup.setSelectedIndex(1);
						}
						else
						{
							optionValues.setValue("DELIMITER", delimiter);
							delimiterGroup.setSelectedIndex(0);
						}
						
						optionValues.eventValuesChanged().addListener(this, "doRowChanged");
					}
					
					// The new analysis result replaces the preview; this book is the one
					// finishPage and processFillInData read.
					previewTable.setDataBook(mdb);
					
					// The text moves from SPREADSHEET_DATA to SPREADSHEET_DATA_OLD, so returning
					// to the page without new text skips analysis, and doChangeOption can put it
					// back.
					setWizardData("SPREADSHEET_DATA_OLD", spreadsheetData);
					setWizardData("SPREADSHEET_DATA", null);
				}
				catch (Exception ex)
				{
					// Dont't display old table!!!!
					previewTable.setDataBook(null);
					
					// Because the table was cleared first, isFinishAllowed returns false while the
					// exception goes to the caller.
					throw ex;
				}
			}
			
			try
			{
				// Validation problems are only logged here, so a content error never stops the
				// page from showing.
				validateContent();
			}
			catch (Throwable th)
			{
				debug(th);
			}
		}
	}
	
	/**
     * {@inheritDoc}
     */
	@Override
    public void cancelPage() throws Throwable {
    	// After a cancel, the next analysis detects the delimiter and header again instead of
    	// using the manual settings.
    	super.cancelPage();
    	
        reinitRequired = true;
    }

	/**
     * {@inheritDoc}
     */
    @Override
    public void finishPage() throws Exception
	{
		// The values-changed listener is taken off the previous book before the reference is
		// replaced, so the rebuild below does not trigger doValueChanged.
		if (spsDataBook != null)
		{
			spsDataBook.eventValuesChanged().removeListener(this);
		}
		
		// The book is fetched from wizard data on every finish, because earlier pages may have
		// replaced it.
		spsDataBook = (MemDataBook) getWizardData("SCREENDATA_DATABOOK_SPS");
		
		// The column rows are rebuilt only when the text or options changed since the last
		// rebuild; otherwise manual edits stay.
		if (dataChanged && spsDataBook != null)
		{
			spsDataBook.eventValuesChanged().removeListener(this);
			
			// The SPS_ columns are added only once per book. The book is closed while its
			// definition changes and reopened afterwards. They hold the sheet column position, the
			// detected nullability, the detected content and the longest value in bytes.
			if (spsDataBook.getRowDefinition().getColumnDefinitionIndex("SPS_COLUMN_INDEX") < 0)
			{
				spsDataBook.close();
				
				IRowDefinition rowDefinition = spsDataBook.getRowDefinition();
				rowDefinition.addColumnDefinition(new ColumnDefinition("SPS_COLUMN_INDEX", new BigDecimalDataType()));
				rowDefinition.addColumnDefinition(new ColumnDefinition("SPS_NULLABLE", new StringDataType()));
				rowDefinition.addColumnDefinition(new ColumnDefinition("SPS_CONTENT", new StringDataType()));
				rowDefinition.addColumnDefinition(new ColumnDefinition("SPS_MAX_LENGTH", new BigDecimalDataType()));
				
				spsDataBook.open();
			}
			
			// All rows are rebuilt from the current preview: one per importable sheet column, plus
			// one trailing row. The data page's handling of a deleted row (which adds an empty row)
			// is left out while the old rows go.
			spsDataBook.eventAfterDeleted().setDispatchEventsEnabled(false);
			
			try
			{
				// Every existing column row is removed, including rows the user edited earlier.
				spsDataBook.deleteAllRows();
			}
			finally
			{
				// Event dispatch is turned back on even when deleting fails.
				spsDataBook.eventAfterDeleted().setDispatchEventsEnabled(true);
			}

			
            
            IDataBook spreadsheetBook = previewTable.getDataBook();
            IRowDefinition sheetRowDefinition = spreadsheetBook.getRowDefinition();
			
			// The VIEW_AS_LANG link editor leads to the view types; the "Combobox" entry is
			// selected and its referenced values are copied into FK_TEXT columns below.
			ILinkedCellEditor viewEditor = (ILinkedCellEditor) spsDataBook.getRowDefinition().getColumnDefinition(
				"VIEW_AS_LANG").getDataType().getCellEditor();

            IDataBook viewBook = viewEditor.getLinkReference().getReferencedDataBook();

			viewBook.setSelectedRow(viewBook.searchNext(new Equals("NAME", "Combobox")));
			Object[] combobox = viewBook.getValues(viewEditor.getLinkReference().getReferencedColumnNames());
			String[] viewColumns = viewEditor.getLinkReference().getColumnNames();

			// The CONTENT_LANG link editor leads to the content types; each entry needed below is
			// selected by NAME and its referenced values are kept for copying.
			ILinkedCellEditor cellEditor = (ILinkedCellEditor) spsDataBook.getRowDefinition().getColumnDefinition(
				"CONTENT_LANG").getDataType().getCellEditor();
            
            IDataBook cellEditorBook = cellEditor.getLinkReference().getReferencedDataBook();

			String[] cellEditorColumns = cellEditor.getLinkReference().getColumnNames();
			
			cellEditorBook.setSelectedRow(cellEditorBook.searchNext(new Equals("NAME", "Text short")));
			Object[] text = cellEditorBook.getValues(cellEditor.getLinkReference().getReferencedColumnNames());
			BigDecimal lengthValue = (BigDecimal) cellEditorBook.getValue("LENGTH");
			// A missing LENGTH falls back to 50 for short text, 255 for long text and 2000 for a
			// text area; these thresholds drive the type choice below.
			int lengthText = (lengthValue != null ? lengthValue.intValue() : 50);
			
			cellEditorBook.setSelectedRow(cellEditorBook.searchNext(new Equals("NAME", "Text long")));
			Object[] textLong = cellEditorBook.getValues(cellEditor.getLinkReference().getReferencedColumnNames());
			BigDecimal lengthValue2 = (BigDecimal) cellEditorBook.getValue("LENGTH");
			int lengthLongText = (lengthValue2 != null ? lengthValue2.intValue() : 255);
			
			cellEditorBook.setSelectedRow(cellEditorBook.searchNext(new Equals("NAME", "Textarea")));
			Object[] textare = cellEditorBook.getValues(cellEditor.getLinkReference().getReferencedColumnNames());
			BigDecimal lengthValue3 = (BigDecimal) cellEditorBook.getValue("LENGTH");
			int lengthTextare = (lengthValue3 != null ? lengthValue3.intValue() : 2000);
			
			cellEditorBook.setSelectedRow(cellEditorBook.searchNext(new Equals("NAME", "Textarea big")));
			Object[] textareaBig = cellEditorBook.getValues(cellEditor.getLinkReference().getReferencedColumnNames());
			
			cellEditorBook.setSelectedRow(cellEditorBook.searchNext(new Equals("NAME", "Number")));
			Object[] number = cellEditorBook.getValues(cellEditor.getLinkReference().getReferencedColumnNames());
			
			cellEditorBook.setSelectedRow(cellEditorBook.searchNext(new Equals("NAME", "Date & Time")));
			Object[] datetime = cellEditorBook.getValues(cellEditor.getLinkReference().getReferencedColumnNames());
			
			cellEditorBook.setSelectedRow(cellEditorBook.searchNext(new Equals("NAME", "Yes/No")));
			Object[] yesno = cellEditorBook.getValues(cellEditor.getLinkReference().getReferencedColumnNames());
			
			// The scans below read every preview row once and collect, per column, whether it
			// always has a value, its longest value in bytes, and whether it contains line breaks.
			int columnCount = sheetRowDefinition.getColumnCount();

			// true as soon as no column has a value in every row read so far
			boolean allNullable = false;
			
			// true while no column of the current row has a value in every row read so far
			boolean rowAllNullable = true;

			// true while a column has a value in every row read so far
			boolean[] emptyCheckMode = new boolean[columnCount];
			
			// the preferred type per column
			int[] typeId = new int[columnCount];

			// the maximal length per column
			int[] maxOfLength = new int[columnCount];

			for (int i = 0; i < columnCount; i++)
			{
				// -1 is the starting maximum, and a null value counts as length -1, so a column
				// with no value in any row keeps -1 as SPS_MAX_LENGTH.
				maxOfLength[i] = -1;
				// The type from the preview definition decides both whether line breaks are
				// checked and which numeric or date content is chosen.
				typeId[i] = sheetRowDefinition.getColumnDefinition(i).getDataType().getTypeIdentifier();
			}
			
			// the columns with line breaks
			boolean[] lineBreak = new boolean[columnCount];
			
			String[] columnNames = sheetRowDefinition.getColumnNames();
			
			int rowCount = spreadsheetBook.getRowCount();

			// Example with two columns, rows ["a","b"] then ["c",null]: after row 0 both flags are
			// true; in row 1 column 1 turns false and stays false, because a flag is only
			// rechecked while true. Once no column is still full, allNullable freezes the flags.
			for (int row = 0; row < rowCount; row++)
			{
				// Values are read as strings, so lengths of numbers and dates are measured on
				// their string form.
				Object[] values = spreadsheetBook.getDataRow(row).getValuesAsString(columnNames);

				if (!allNullable)
				{
					rowAllNullable = true;
				}

				for (int i = 0; i < columnCount; i++)
				{
					if (!allNullable)
					{
						// first line to detect an empty line
						if (row == 0 || emptyCheckMode[i])
						{
							emptyCheckMode[i] = values[i] != null;
						}
						
						rowAllNullable &= !emptyCheckMode[i];
					}
					
					int strLen;

					if (values[i] == null)
					{
						strLen = -1;
					}
					else
					{
						try
						{
							// Length is counted in UTF-8 bytes, so a value such as "é" counts 2,
							// not 1.
							strLen = ((String) values[i]).getBytes("UTF-8").length;
						}
						catch (UnsupportedEncodingException e)
						{
							strLen = ((String) values[i]).getBytes().length;
						}
						
						// Line breaks are only looked for in VARCHAR columns, and once one is
						// found the column is not searched again.
						if (typeId[i] == Types.VARCHAR && !lineBreak[i])
						{
							lineBreak[i] = ((String) values[i]).indexOf('\n') >= 0;
						}
					}

					maxOfLength[i] = Math.max(maxOfLength[i], strLen);
				}
				
				// Once a row leaves no column flagged as full, allNullable stays true, because
				// rowAllNullable is no longer reset.
				allNullable = rowAllNullable;
			}

			for (int i = 0; i < columnCount; i++)
			{
				ColumnDefinition colDefSrc = sheetRowDefinition.getColumnDefinition(i);
				String comment = colDefSrc.getComment();
				
				// Columns marked PK or FK_ID by the analyzer get no definition row, but the index
				// i still counts them, so SPS_COLUMN_INDEX stays the real sheet position.
				if (!"PK".equals(comment) && !"FK_ID".equals(comment))
				{
					spsDataBook.insert(false);
					
					// NULLABLE is "N" for a column that had a value in every scanned row.
					// Otherwise it is "Y!" when the sheet has rows and "Y" when it has none.
					// SPS_NULLABLE keeps the plain Y/N result for doValueChanged, and SORT follows
					// the sheet order.
					spsDataBook.setValues(
						new String[] {"SPS_COLUMN_INDEX", "LABEL", "COLUMN", "NULLABLE", "SPS_NULLABLE", "MANUAL", "SORT"}, 
						new Object[] {BigDecimal.valueOf(i), colDefSrc.getLabel(), colDefSrc.getName(), emptyCheckMode[i] ? "N" : rowCount > 0 ? "Y!" : "Y", emptyCheckMode[i] ? "N" : "Y", "N", BigDecimal.valueOf(i)});
					
					ICellEditor editor = colDefSrc.getDataType().getCellEditor();
					
					// FK_TEXT columns are shown as comboboxes. The link table label comes from the
					// comment on the first column of the referenced book. Without a comment, the
					// current LINK_TABLE_NAME is written there, so later columns that use the same
					// referenced book get the same name.
					if ("FK_TEXT".equals(comment))
					{
						spsDataBook.setValues(viewColumns, combobox);

						if (editor instanceof ILinkedCellEditor)
						{
							ILinkedCellEditor linkedEditor = (ILinkedCellEditor)editor;
							String customLabel = linkedEditor.getLinkReference().getReferencedDataBook().getRowDefinition().getColumnDefinition(0).getComment();
							
							if (customLabel != null)
							{
								spsDataBook.setValues(new String[] {"LINK_TABLE_LABEL", "LINK_TABLE_NAME"},
										              new String[] {customLabel, customLabel});
							}
							else
							{
								linkedEditor.getLinkReference().getReferencedDataBook().getRowDefinition().getColumnDefinition(0).setComment(spsDataBook.getValueAsString("LINK_TABLE_NAME"));
							}
						}
					}
					
					// Columns with a choice editor become Yes/No. If "J" is one of the allowed
					// values, a specific CELLEDITOR string is also set.
					if (editor instanceof IChoiceCellEditor)
					{
						spsDataBook.setValues(cellEditorColumns, yesno);
						
						if (ArrayUtil.indexOf(((IChoiceCellEditor)editor).getAllowedValues(), "J") >= 0)
						{
							spsDataBook.setValue("CELLEDITOR", "com.obnodor.apps.projx.ProjXUtil.JANEIN_EDITOR");
						}
					}
					else
					{
						// Example with the default limits 50, 255 and 2000: a single-line text of
						// up to 300 bytes gives "Text long" with LENGTH (int)(300*1.1f) = 330. Up
						// to 100 bytes gives "Text long" with its lookup length, and up to 40
						// bytes gives "Text short". A column with line breaks and up to 2500 bytes
						// gives "Textarea big" with LENGTH 2750.
						if (typeId[i] == Types.DECIMAL)
						{
							spsDataBook.setValues(cellEditorColumns, number);
						}
						else if (typeId[i] == Types.TIMESTAMP)
						{
							spsDataBook.setValues(cellEditorColumns, datetime);
						}
						else if (lineBreak[i])
						{
							if (maxOfLength[i] > lengthTextare)
							{
								spsDataBook.setValues(cellEditorColumns, textareaBig);
								spsDataBook.setValue("LENGTH", new BigDecimal((int)(maxOfLength[i] * 1.1f)));
							}
							else
							{
								spsDataBook.setValues(cellEditorColumns, textare);
							}
						}
						else if (maxOfLength[i] > lengthLongText)
						{
							spsDataBook.setValues(cellEditorColumns, textLong);
							spsDataBook.setValue("LENGTH", new BigDecimal((int)(maxOfLength[i] * 1.1f)));
						}
						else if (maxOfLength[i] > lengthText)
						{
							spsDataBook.setValues(cellEditorColumns, textLong);
						}
						else
						{
							spsDataBook.setValues(cellEditorColumns, text);
						}
					}

						// The content chosen above is copied to SPS_CONTENT as the detected
						// baseline, which validateContent and doValueChanged compare later edits
						// against.
						spsDataBook.setValues(
								new String[] {"SPS_MAX_LENGTH", "SPS_CONTENT"}, 
								new Object[] {BigDecimal.valueOf(maxOfLength[i]), spsDataBook.getValue("CONTENT")});					
				}
			}
			
			// One extra row without SPS_COLUMN_INDEX is appended with NULLABLE "Y!". Its SORT
			// value equals the column count, which places it after every sheet column;
			// validateContent skips it.
			spsDataBook.insert(false);
			spsDataBook.setValue("NULLABLE", "Y!");
			spsDataBook.setValue("SORT", BigDecimal.valueOf(columnCount));
			
			// The listener is attached only after all rows are saved, so none of the writes above
			// run doValueChanged; dataChanged is reset so the next finish skips the rebuild unless
			// something changes again.
			spsDataBook.saveAllRows();
			spsDataBook.eventValuesChanged().addListener(this, "doValueChanged");
			dataChanged = false;
		}
	}

	// ====================================================

	/**
	 * Initializes this wizard step.
	 * @throws Exception - if an error occurs
	 */
	public void init() throws Exception
	{
		// Like finishPage, the column-definition listener is detached before anything is reset.
		if (spsDataBook != null)
		{
			spsDataBook.eventValuesChanged().removeListener(this);
		}

		previewTable.setDataBook(null);
        
        // A new analyzer is created, so no delimiter, header or threshold setting remains from an
        // earlier run.
        spreadsheet = new Spreadsheet();
        spreadsheet.setTranslation(getWizardManager().getVisionX().getLauncher().getTranslation());
		
		// Defaults: no header row assumed, yes/no and dropdown detection with grouping on, empty
		// rows ignored, empty columns kept.
		firstRowLabelsCheck.setSelected(false);
		yesNoDetectionCheck.setSelected(true);
		dropdownDetectionCheck.setSelected(true);
		dropdownGroupingCheck.setSelected(true);
		ignoreEmptyRowsCheck.setSelected(true);
		ignoreEmptyColumnsCheck.setSelected(false);
		
		spreadsheet.setDelimiter(null);
		spreadsheet.setDelimiter(null);

		// Listeners are removed before the option row is filled, so these writes do not trigger
		// doRowChanged; activatePage adds doRowChanged back after the first successful analysis.
		optionValues.eventValuesChanged().removeAllListeners();
		optionValues.setValues(new String[] {"THRESHOLD", "DELIMITER"},
                               new Object[] {BigDecimal.valueOf(spreadsheet.getLinkCellEditorThreshold()), spreadsheet.getDelimiter()});
		
		// reinitRequired makes doChangeOption leave header detection alone and makes activatePage
		// let the analyzer detect the delimiter and header.
		reinitRequired = true;
		dataChanged = false;
		
		doChangeLinkDetection();
		// Applies all defaults to the analyzer and reanalyzes through activatePage, using the text
		// kept under SPREADSHEET_DATA_OLD.
		doChangeOption();
	}

    /**
	 * Transfer all data from the spreadsheet to the server DataBook.
     * @throws Throwable 
	 */
    public void processFillInData() throws Throwable
	{
		if (spsDataBook != null)
		{
			spsDataBook.eventValuesChanged().removeListener(this);
		}
		
		// Nothing is sent when no preview exists, for example after a failed analysis.
		IDataBook book = previewTable.getDataBook();

		if (book != null)
		{
		    AbstractVisionX visionX = getWizardManager().getVisionX();
		    
		    IApplication application = visionX.getCurrentApplication().getApplication();
	    	
		    // Only an application with a connection can receive data. A sub connection is created,
		    // named by the CLASSNAME of the selected lifeCycleObjects row.
		    if (application instanceof IConnectable)
		    {
			    SubConnection connection = ((MasterConnection) ((IConnectable) application).getConnection()).createSubConnection(
			    	getDataBook("lifeCycleObjects").getValueAsString("CLASSNAME"));

			    visionX.setAdditionalDefaultConnectionProperties(connection);
			    connection.open();
			    
			    // The metadata cache option is turned off for this connection only.
			    EmbeddedApplication.setMetaDataCacheOptionEnabled(connection, false);

			    RemoteDataSource dataSource = null;
				RemoteDataBook serverDataBook = null;
				
				try
				{
					dataSource = new RemoteDataSource(connection);
					dataSource.open();

					serverDataBook = new RemoteDataBook();
					serverDataBook.setDataSource(dataSource);
					// The target server object name comes from wizard data set on an earlier page.
					serverDataBook.setName((String) getWizardData("SCREENDATA_MASTER_SERVER_OBJECT_NAME"));
					serverDataBook.open();

					// The sheet rows are mapped through the column-definition book and inserted
					// into the server book; they are sent when saveAllRows runs.
					copySpreadsheetToServer((MemDataBook) book, (MemDataBook) getWizardData("SCREENDATA_DATABOOK_SPS"), serverDataBook);

					serverDataBook.saveAllRows();
				}
				finally
				{
					// Resources are closed in reverse order of opening. Each close has its own try
					// so that one failure does not keep the others open.
					if (serverDataBook != null)
					{
						try
						{
							serverDataBook.close();
						}
						catch (Exception ex)
						{
						}
					}

					if (dataSource != null)
					{
						try
						{
							dataSource.close();
						}
						catch (Exception ex)
						{
						}
					}

					if (connection != null)
					{
						try
						{
							connection.close();
						}
						catch (Exception ex)
						{
						}
					}
				}
		    }
		}
	}

    /**
     * Move the data to the correct columns and rows.
     * @param sheet the data book the spreadsheet
     * @param mdb the data book with the definition of the columns
     * @param serverDataBook the server DataBook
     * @throws ModelException
     */
    private void copySpreadsheetToServer(MemDataBook sheet, MemDataBook mdb, RemoteDataBook serverDataBook) throws ModelException
	{
        // true if a not nullable column exists, then no rows are inserted for a spreadsheet without mapped columns
        boolean linkedColumnsNotExist = false;
        
        // the RowDefinition of the target
        IRowDefinition srvRowDef = serverDataBook.getRowDefinition();

		// Parallel lists: position k of containArray is a target column and position k of
		// containFormatArray is the sheet column its value comes from.
		ArrayUtil containFormatArray = new ArrayUtil();
		ArrayUtil containArray = new ArrayUtil();
		
		// [{target column from server, source column from csv, databook of the column, source column of the databook of the column}]
		ArrayUtil linkedColumns = new ArrayUtil();
        
		// scan the sps
		int rowCount = mdb.getRowCount();
		int colCount = srvRowDef.getColumnCount();

		// scan the sps to find out mapped and required columns
		for (int row = 0; row < rowCount; row++)
		{
			// Index map: 0 view type, 2 target column, 3 link columns, 6 sheet column index, 7
			// nullable; the table name and link-exists values are read but not used below.
			Object[] values = mdb.getDataRow(row).getValues(new String[] {"VIEW_AS", "CONTENT", "COLUMN", "LINK_COLUMNS", "LINK_TABLE_NAME", "LINK_TABLE_EXISTS", "SPS_COLUMN_INDEX", "NULLABLE"});

            String mdbColumnName = (String) values[2];
            
            if (mdbColumnName != null)
            {
                // Target names are compared in upper case against the server definition and the
                // reference columns.
                mdbColumnName = mdbColumnName.toUpperCase();
            }
            
            int columnIndex;
            
            // Rows built by finishPage carry the sheet position. Other rows, such as the trailing
            // row, are looked up by name, and a result of -1 skips the mapping.
            if (values[6] != null)
            {
                columnIndex = ((BigDecimal) values[6]).intValue();
            }
            else
            {
                columnIndex = sheet.getRowDefinition().getColumnDefinitionIndex(mdbColumnName);
            }
            
			if (columnIndex >= 0)
			{
				// An "Input field" row copies the sheet value into the target column as it is.
				if ("Input field".equals(values[0]))
				{
					containArray.add(mdbColumnName);
					containFormatArray.add(sheet.getRowDefinition().getColumnDefinition(columnIndex).getName());
				}
				else if ("Combobox".equals(values[0]))
				{
				    // For a "Combobox" row, every server column with a linked editor is tried, as
				    // long as the row lists its link columns in LINK_COLUMNS as comma-separated
				    // names.
				    for (int i = 0; i < colCount; i++)
				    {
				        ColumnDefinition colDefSrc = srvRowDef.getColumnDefinition(i);
				        ICellEditor editor = colDefSrc.getDataType().getCellEditor();
				            
				        if (editor instanceof ILinkedCellEditor && values[3] != null)
				        {
			                ReferenceDefinition ref = ((ILinkedCellEditor) editor).getLinkReference();
			                String[] linkColumns = ref.getColumnNames();
			                String[] refColumns = ref.getReferencedColumnNames();
			                
			                ArrayUtil linkedColumnList = StringUtil.separateList((String) values[3], ",", true);
			                String[] mdbLinkColumns = (String[]) linkedColumnList.toArray(new String[linkedColumnList.size()]);

			                for (int j = 0; j < mdbLinkColumns.length; j++)
			                {
			                    mdbLinkColumns[j] = mdbLinkColumns[j].toUpperCase();
			                }

							// a column is linked with a single reference column found in the sps data book
			                int index = ArrayUtil.indexOf(linkColumns, mdbColumnName);
			                
			                // The target must be one of the reference's local columns, and every
			                // listed link column must be a referenced column. Example: local
			                // columns [A_ID, A_NAME] with target A_ID leave diff [A_NAME]; only
			                // one remaining column is supported.
			                if (index >= 0 && ArrayUtil.containsAll(refColumns, mdbLinkColumns))
			                {
			                    String[] diff = ArrayUtil.remove(ref.getColumnNames(), index); 
			                    
			                    if (diff.length == 1)
			                    {
			                        // refColumn is the lookup column in the referenced book; sheet
			                        // values are matched against it, and the found row's first
			                        // primary key goes into the target.
			                        String refColumn = ref.getReferencedColumnName(diff[0]);
			                        
			                        IDataBook refBook = ref.getReferencedDataBook();
			                        
			                        if (refBook instanceof RemoteDataBook)
                                    {
			                            ((RemoteDataBook) refBook).setMemSort(true);
                                    }
			                        
			                        ColumnDefinition colDefInt = sheet.getRowDefinition().getColumnDefinition(columnIndex);
			                        String sheetColumnName;
			                        
			                        // Linking only goes ahead when the lookup column is VARCHAR or
			                        // has the same type as the sheet column.
			                        int referenceColumnForType = refBook.getRowDefinition().getColumnDefinition(refColumn).getDataType().getTypeIdentifier();
			                        
			                        if (referenceColumnForType == Types.VARCHAR
			                                || referenceColumnForType == colDefInt.getDataType().getTypeIdentifier())
			                        {
			                            ICellEditor combobox = colDefInt.getDataType().getCellEditor();
			                            sheetColumnName = colDefInt.getName().toUpperCase();
                                        
				                        ReferenceDefinition intRef;
			                            
				                        // If the analyzer gave the sheet column its own dropdown,
				                        // the values in column index 1 of that dropdown's book are
				                        // used. Otherwise every sheet value is used. A value is
				                        // inserted into the referenced book only when searchNext
				                        // finds no row holding it.
				                        if (combobox instanceof ILinkedCellEditor)
				                        {
				                            intRef = ((ILinkedCellEditor) combobox).getLinkReference();
                                            
				                            IDataBook intBook = intRef.getReferencedDataBook();

				                            if (refBook instanceof RemoteDataBook)
				                            {
				                                ((RemoteDataBook) refBook).setMemFilter(true);
				                            }
				                            
                                            int intRowCount = intBook.getRowCount();
				                            
				                            for (int row2 = 0; row2 < intRowCount; row2++)
                                            {
                                                Object value = intBook.getDataRow(row2).getValue(1);
                                                
                                                int refRow = refBook.searchNext(new Equals(refColumn, value));
                                                
                                                if (refRow < 0)
                                                {
                                                    refBook.insert(false);
                                                    refBook.setValue(refColumn, value);
                                                }
                                            }
				                        }
				                        else
				                        {
                                            int sheetRowCount = sheet.getRowCount();
				                            // fill the external DataBook (CSV)
				                            for (int rowSheet = 0; rowSheet < sheetRowCount; rowSheet++)
				                            {
				                                Object value = sheet.getDataRow(rowSheet).getValue(sheetColumnName);

				                                int refRow = refBook.searchNext(new Equals(refColumn, value));
				                                
				                                if (refRow < 0)
				                                {
				                                    refBook.insert(false);
				                                    refBook.setValue(refColumn, value);
				                                }
				                            }
				                        }
				    
				                        // The new lookup values are saved before any server row
				                        // refers to them, and the link is recorded as {target,
				                        // sheet column, referenced book, lookup column}.
				                        refBook.saveAllRows();
				                        
			                            linkedColumns.add(new Object[] {mdbColumnName, sheetColumnName, refBook, refColumn});
			                        }
			                    }
			                }
				        }
				    }
				}
			}

			// A single row with NULLABLE "N" is enough to stop blank rows from being inserted when
			// nothing is mapped.
			if (!linkedColumnsNotExist && "N".equals(values[7]))
            {
                linkedColumnsNotExist = true;
            }
		}

		// the column names of the new data book row
        String[] containColumns = (String[]) containArray.toArray(new String[containArray.size()]);
		String[] containColumnFormat = (String[]) containFormatArray.toArray(new String[containFormatArray.size()]);
		
		// data view of the new data book
		rowCount = sheet.getRowCount();

		// colCount now holds the number of recorded links, no longer the server column count.
		colCount = linkedColumns.size();

		// read the CSV
		for (int i = 0; i < rowCount; i++)
		{
			// insert only if mapped or linked columns exist
			if (containColumns.length > 0 || colCount > 0)
			{
                serverDataBook.insert(false);

                // set the values of the mapped columns
                IDataRow dataRow = sheet.getDataRow(i);
			
                if (containColumns.length > 0)
                {
                    serverDataBook.setValues(containColumns, dataRow.getValues(containColumnFormat));
                }
			
                for (int j = 0; j < colCount; j++)
                {
                    Object[] linkedArray = (Object[]) linkedColumns.get(j);

                    Object searchObject = dataRow.getValue((String) linkedArray[1]);
                    
                    // The sheet value is looked up in the referenced book. When a match is found,
                    // the target gets the first primary key value of that row; when none is found,
                    // the target is left unset.
                    int index = ((IDataBook) linkedArray[2]).searchNext(new Equals((String) linkedArray[3], searchObject));
                    
                    if (index >= 0)
                    {
                        serverDataBook.setValue((String) linkedArray[0],
                                                ((IDataBook) linkedArray[2]).getDataRow(index).getValue(((IDataBook) linkedArray[2]).getRowDefinition().getPrimaryKeyColumnNames()[0]));
                    }
                }
			}
            // the CSV has no column
            else
            {
                // With nothing mapped, blank rows are inserted only when no column is marked "N".
                if (!linkedColumnsNotExist)
                {
                    serverDataBook.insert(false);
                }
            }
        }
	}

    /**
     * Checks not convertible type-changes. 
     * @throws Throwable if an error occurs
     */
    private void validateContent() throws Throwable
	{
		// The check runs only while the current page shows no error; doValueChanged clears the
		// message before calling this.
		WizardPage wName = getWizard().getWizardFrame().getCurrentWizardPage();
		
		if (wName.getErrorMessage() == null)
		{
			// A content change is accepted when the chosen type is one of these text types, or
			// when the detected type is the one mapped from the chosen type. Example: detected
			// "Number" with chosen "Currency" passes, but detected "Text short" with chosen
			// "Number" fails.
			String[] textDatatypes = {"Text short", "Text long", "Textarea", "Textarea big"}; 
			Map<String, String> mapping = new HashMap<String, String>(); 
			
			mapping.put("Currency", "Number");
			mapping.put("Date", "Date & Time");
		
			int rows = spsDataBook.getRowCount();

			for (int i = 0; i < rows; i++)
			{	
				IChangeableDataRow dr = spsDataBook.getDataRow(i);
				// Only rows built from sheet columns are checked; the trailing row has no index.
				if (dr.getValue("SPS_COLUMN_INDEX") != null)
				{
					Object currentType = dr.getValueAsString("CONTENT");
					Object ftype = dr.getValueAsString("SPS_CONTENT");

					if (!currentType.equals(ftype))
					{
						if (!ftype.equals(mapping.get(currentType)))
						{
							if (ArrayUtil.indexOf(textDatatypes, currentType) < 0)
							{
								wName.setErrorMessage("It is not possible to convert the Content!");
								return;
							}
						}
					}
				}
			}
			
			// No conflict was found, so any earlier error message is cleared.
			wName.setErrorMessage(null);
		}
	}

	
	//   GUI events
	
	// ====================================================
	
	/**
	 * Enables the threshold and grouping options if the dropdown detection is selected.
	 */
	public void doChangeLinkDetection()
	{
		// The threshold and grouping settings only matter when dropdown detection is on, so their
		// controls follow that checkbox.
		boolean enabled = dropdownDetectionCheck.isSelected();
		
		thresholdLabel.setEnabled(enabled);
		thresholdEditor.setEnabled(enabled);

		dropdownGroupingCheck.setEnabled(enabled);
	}
	
	/**
	 * Handles the checkboxes and delimiter settings.
	 * 
	 * @throws Exception - if an error occurs
	 */
	public void doChangeOption() throws Exception
	{
		// While a re-detection is pending, header detection is left on Automatic so the default
		// checkbox state does not override it.
		if (!reinitRequired)
		{
			spreadsheet.setHeaderDetection(firstRowLabelsCheck.isSelected() ? HeaderDetection.FirstRow : HeaderDetection.None);
		}
		
		spreadsheet.setIgnoreEmptyRows(ignoreEmptyRowsCheck.isSelected());
		spreadsheet.setIgnoreEmptyColumns(ignoreEmptyColumnsCheck.isSelected());
		
		spreadsheet.setAutomaticChoiceEditorDetection(yesNoDetectionCheck.isSelected());
		spreadsheet.setAutomaticLinkEditorDetection(dropdownDetectionCheck.isSelected());
		Object value = optionValues.getValue("THRESHOLD");
		
		// An empty threshold field is passed to the analyzer as 0.
		if (value == null)
		{
			spreadsheet.setLinkCellEditorThreshold(0);
		}
		else
		{
			spreadsheet.setLinkCellEditorThreshold(((BigDecimal) value).intValue());
		}
		
		spreadsheet.setGroupLinkCellEditor(dropdownGroupingCheck.isSelected());
		
		// With the delimiter radio selected, the typed character is used, and an empty field
		// passes null; otherwise the tab character is used.
		if (delimiterRadio.isSelected())
		{
			spreadsheet.setDelimiter(optionValues.getValueAsString("DELIMITER"));
		}
		else
		{
			spreadsheet.setDelimiter("\t");
		}
		
		// Moving the old text back under SPREADSHEET_DATA and clearing SPREADSHEET_DATA_OLD makes
		// activatePage see a change and analyze again.
		setWizardData("SPREADSHEET_DATA", getWizardData("SPREADSHEET_DATA_OLD"));
		
		setWizardData("SPREADSHEET_DATA_OLD", null);
		
		activatePage();
	}
		
	/**
	 * Handles the delimiter settings.
	 * @param       event event data
	 * @throws Exception - if an error occurs
	 */
	public void doRowChanged(DataRowEvent event) throws Exception
	{
		// Typing a delimiter switches the radio to the typed delimiter, so the typed value takes
		// effect without an extra click.
		if (event.isChangedColumnName("DELIMITER"))
		{
			delimiterGroup.setSelectedButton(delimiterRadio);
		}
		
		// Threshold edits reach the analyzer through this same path.
		doChangeOption();
	}

	/**
	 * Handles changes of the column definitions.
	 * @param p_event event data
	 * @throws Throwable - if an error occurs
	 */
	public void doValueChanged(DataRowEvent p_event) throws Throwable
	{
		// Once the wizard no longer holds the column-definition book, the listener removes itself
		// and skips validation.
		if (spsDataBook != null && getWizardData("SCREENDATA_DATABOOK_SPS") == null)
		{
			spsDataBook.eventValuesChanged().removeListener(this);
			
			return;
		}
		else
		{
			// Nullability changes are checked only when the preview has rows.
			if (p_event.isChangedColumnName("NULLABLE"))
			{
				if (previewTable.getDataBook().getRowCount() > 0)
				{
					// If the detected value SPS_NULLABLE is missing or "Y", NULLABLE is set back
					// to "Y!". If the column was detected as "N", a choice of "Y!" becomes "N", so
					// "Y!" is kept only for columns that had empty values.
					String spsNullable = p_event.getOriginalDataRow().getValueAsString("SPS_NULLABLE");
	
					if (spsNullable == null)
					{
						p_event.getChangedDataRow().setValue("NULLABLE", "Y!");
					}
					else if ("Y".equals(spsNullable))
					{
						p_event.getChangedDataRow().setValue("NULLABLE", "Y!");
					}
					else if ("Y!".equals(p_event.getChangedDataRow().getValueAsString("NULLABLE")))
					{
						p_event.getChangedDataRow().setValue("NULLABLE", "N");
					}
				}
			}
			else if (p_event.isChangedColumnName("CONTENT") || 
                     p_event.isChangedColumnName("CONTENT_AS_IMAGE"))
			{
				// Only a change of content or content-as-image is handled, and only for rows that
				// came from a sheet column.
				IDataRow dr = p_event.getChangedDataRow();
				
                if (dr.getValueAsString("SPS_COLUMN_INDEX") != null)
				{
					String newType = dr.getValueAsString("CONTENT");
					String oldType = dr.getValueAsString("SPS_CONTENT");
					
					// The error is cleared first so validateContent, which only runs without an
					// error, checks the new choice.
					getWizard().getWizardFrame().getCurrentWizardPage().setErrorMessage(null);
					String[] textDatatypes = {"Text short", "Text long", "Textarea", "Textarea big"}; 
	
					if (!newType.equals(oldType))
					{
	                    // Switching between two text types, or from any other type to text, raises
	                    // LENGTH to the detected maximum when LENGTH is empty or smaller. Example:
	                    // maximum 300 with LENGTH 255 gives 300.
	                    if (ArrayUtil.indexOf(textDatatypes, oldType) >= 0)
	                    {
	                        if (ArrayUtil.indexOf(textDatatypes, newType) >= 0)
	                        {
	    					    // string -> ... -> string
	    					    Object max = dr.getValue("SPS_MAX_LENGTH");
	
	    					    Object mapMax = dr.getValue("LENGTH");
	                                
	    					    if (mapMax == null || ((BigDecimal) max).intValue() > ((BigDecimal) mapMax).intValue())
	                            {
	                                dr.setValue("LENGTH", max);
	                            }
	                        }
	                    }
					    else if (ArrayUtil.indexOf(textDatatypes, newType) >= 0)
                        {
						    // ... -> string
						    Object max = dr.getValue("SPS_MAX_LENGTH");
						    Object mapMax = dr.getValue("LENGTH");
	                        
						    // In the switch from a non-text type, a missing detected maximum
						    // leaves LENGTH as it is when LENGTH is already set.
						    if (mapMax == null || (max != null && ((BigDecimal) max).intValue() > ((BigDecimal) mapMax).intValue()))
	                        {
	                            dr.setValue("LENGTH", max);
	                        }
                        }
					}
				}
			}
		}
		
		// Every handled change ends with validation, so the error message always reflects the
		// latest edit.
		validateContent();
	}
}
