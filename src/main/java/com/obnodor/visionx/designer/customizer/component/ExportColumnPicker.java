package com.obnodor.visionx.designer.customizer.component;

import java.awt.BorderLayout;

import com.obnodor.apps.components.ActionGroup;
import com.obnodor.apps.components.MorphPanel;
import com.obnodor.apps.components.MorphPanel.DisplayMode;
import com.obnodor.apps.components.MorphPanel.NavigationMode;
import com.obnodor.apps.components.NavigationTable;
import com.obnodor.apps.projx.ProjXUtil;
import com.obnodor.rad.application.Dialog;
import com.obnodor.rad.application.Dialog.ButtonMode;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.util.ArrayUtil;
import com.obnodor.visionx.designer.customizer.TableCustomizer;

import com.obnodor.rad.application.ApplicationUtil;
import jvx.rad.genui.UIColor;
import jvx.rad.genui.UIContainer;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UICheckBox;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.component.UIRadioButton;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.control.UITable;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.ColumnView;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.datatype.StringDataType;

/**
 * Dialog that edits the export column properties of a NavigationTable. Each column of the table's
 * data book becomes one row of columnBook, and the choices are written back to the table only when
 * OK is pressed.
 */
public class ExportColumnPicker extends Dialog
{

	/** the ButtonModel to select all column */
	private transient UIRadioButton allColumnsButton;

	/** the toggleButton to select all visible Columns on the screen */
	private transient UIRadioButton visibleScreenColumnsButton;

	/** the ButtonModel to select all visible columns in table */
	private transient UIRadioButton visibleTableColumnsButton;

	/** the ButtonModel to use manual column selection custom selection */
	private transient UIRadioButton customSelectionButton;

	/** the Button group for the buttons */
	private transient ActionGroup radioGroup;

	/** the 'Export' panel with all content components */
	private transient UIPanel contentPanel;

	/** The layout for the form */
	private transient UIFormLayout contentLayout;

	/** the 'radioPanel' container */
	private transient UIPanel radioPanel;

	/** The layout for the form */
	private transient UIFormLayout radioLayout;

	/** the 'footerPanel' container */
	private transient UIPanel footerPanel;

	/** The layout for the form */
	private transient UIFormLayout footerLayout;

	/** the table with all columns */
	private transient UITable columnTable;

	/** the label at the top */
	private transient UILabel infoLabel;

	/** the 'all' checkBox at the right bottom of dialog */
	private transient UICheckBox allCheckBox;

	/** check box to indicate to use labels instand of column names for export */
	private transient UICheckBox useLabelsCheckBox;

	/** the button to select the standard column  */
	private transient UIButton standardButton;

	/** the MorphPanel for ok, cancel to accept or cancel the changes */
	private transient MorphPanel morphPanel;

	/** the border layout for the customizer */
	private transient UIBorderLayout borderLayout;

	/** the navigation table to be configured */
	private transient NavigationTable navigationTable;

	/** the table customizer */
	private transient TableCustomizer tableCustomizer;

	/**
	 * The {@link MemDataBook} containing the columns of the {@link NavigationTable} to export.<br/>
	 * The export settings will be set based on this {@link MemDataBook}.
	 */
	private transient MemDataBook columnBook;

	/** the number of rows */
	private transient int totalRowCount = 0;

	/** the number of selected rows */
	private transient int selectedCount = 0;

	/**
	 * Creates a new <code>ExportColumnPicker</code>, which allows to change the 'exportColumnNames' property of the {@link NavigationTable}
	 *
	 * @param pTableCustomizer the customizer this dialog is used for
	 * @throws ModelException if something is wrong wit the {@link NavigationTable} and it`s {@link MemDataBook}
	 */
	public ExportColumnPicker(TableCustomizer pTableCustomizer) throws ModelException
	{
		// The private constructor has to run first so that the content panel becomes both the
		// dialog content and the UI resource container before any component exists.
		this(new UIPanel());

		tableCustomizer = pTableCustomizer;

		// The component is cast without a check, so this dialog only works with a customizer whose
		// component is a NavigationTable.
		navigationTable = (NavigationTable)tableCustomizer.getComponent();
		// initData must run before initComponents, because the table is built on columnBook and
		// totalRowCount must be known before updateState runs.
		initData();
		initComponents();

		// An existing custom column list is loaded into the EXPORT flags.
		if (radioGroup.getSelectedButton() == customSelectionButton)
		{
			selectColumns(navigationTable.getExportColumnNames());
		}

		// The EXPORT flags are first set from the selected radio button, and then the 'All' check
		// box and the OK button are made to match the resulting selectedCount.
		doChangeColumnView();
		doColumnSettingChanged();
		updateState();

	}

	/**
	 * Creates a new <code>ExportColumnPicker</code> with the given UI panel.
	 *
	 * @param pContentPanel the UI panel
	 */
	private ExportColumnPicker(UIPanel pContentPanel)
	{
		super(pContentPanel);

		setPreferredSize(550, 500);

		setUIResourceContainer((UIContainer)pContentPanel);
	}

	/**
	 * Creates the internal datastructure for this customizer
	 *
	 * @throws ModelException
	 */
	private void initData() throws ModelException
	{
		RowDefinition rowDefinition = new RowDefinition();

		ColumnDefinition columnColumnDefinition = new ColumnDefinition("COLUMN");
		columnColumnDefinition.setLabel(translate("Column"));

		ColumnDefinition labelColumnDefinition = new ColumnDefinition("LABEL");
		labelColumnDefinition.setLabel(translate("Label"));
		((StringDataType)labelColumnDefinition.getDataType()).setTranslator(this);

		// EXPORT and FORBIDDEN hold "Y" or "N" and are edited as yes/no check boxes. Other code
		// compares them with "Y" only, so any other value counts as not selected.
		ColumnDefinition colDefValue = new ColumnDefinition("EXPORT", new StringDataType(1));
		colDefValue.setLabel(translate("Export"));
		colDefValue.getDataType().setCellEditor(ProjXUtil.YESNO_CHECKBOX);

		ColumnDefinition forbiddenColumnDefinition = new ColumnDefinition("FORBIDDEN", new StringDataType(1));
		forbiddenColumnDefinition.setLabel(translate("Forbidden"));
		forbiddenColumnDefinition.getDataType().setCellEditor(ProjXUtil.YESNO_CHECKBOX);

		rowDefinition.addColumnDefinition(columnColumnDefinition);
		rowDefinition.addColumnDefinition(labelColumnDefinition);
		rowDefinition.addColumnDefinition(colDefValue);
		rowDefinition.addColumnDefinition(forbiddenColumnDefinition);

		columnBook = new MemDataBook(rowDefinition);
		columnBook.setName("export_selected_columns");
		columnBook.open();

		//fill the databook out of the columns of the navigation table
		for (ColumnDefinition columnDefinition : navigationTable.getDataBook().getRowDefinition().getColumnDefinitions())
		{
			// One row is added per source column, in the source column order. The row count
			// therefore equals the number of columns in the source data book.
			columnBook.insert(false);
			columnBook.setValue("COLUMN", columnDefinition.getName());
			columnBook.setValue("LABEL", navigationTable.translate(columnDefinition.getLabel()));

			//set the column as forbidden if it is in the exportForbiddenColumnNames by default
			String[] forbiddenColumnNames = navigationTable.getForbiddenExportColumnNames();
			// A null list of forbidden names means no column starts as forbidden.
			if (forbiddenColumnNames != null && ArrayUtil.contains(forbiddenColumnNames, columnDefinition.getName()))
			{
				columnBook.setValue("FORBIDDEN", "Y");
			}
			else
			{
				columnBook.setValue("FORBIDDEN", "N");
			}
		}

		//set the 'COLUMN' and 'LABEL' column to readOnly
		columnBook.getRowDefinition().getColumnDefinition("COLUMN").setReadOnly(true);
		// COLUMN and LABEL are read-only here, after the insert loop. Only EXPORT and FORBIDDEN
		// stay editable in the table.
		columnBook.getRowDefinition().getColumnDefinition("LABEL").setReadOnly(true);

		//add listener for 'custom selection' changed
		columnBook.eventValuesChanged("EXPORT").addListener(this, "doSelected");

		//set the number of rows
		totalRowCount = columnBook.getRowCount();

	}

	/**
	 * Builds the dialog layout. The OK button gets doSetExportSettings before doOk, so the
	 * settings are stored on the table before the dialog closes.
	 */
	private void initComponents() throws ModelException
	{
		setTitle("CSV Export");
		setModal(true);

		this.borderLayout = new UIBorderLayout();
		this.setLayout(borderLayout);

		this.setButtonMode(ButtonMode.Custom);

		// == create MorphPanel
		this.morphPanel = new MorphPanel();
		this.morphPanel.setTabHeaderVisible(false);
		this.morphPanel.setButtonPanelVisible(true);
		this.morphPanel.setDisplayMode(DisplayMode.Inline);
		this.morphPanel.setInlineAndPopupNavigationMode(NavigationMode.None);
		this.morphPanel.setManualButtonVisibility(true);
		this.morphPanel.getButtonPanel().setBackground(UIColor.white);
		this.morphPanel.setButtonPanelMargins(5, 5, 5, 5);
		//remove all previous listeners
		this.morphPanel.getCancelButton().eventAction().removeAllListeners();
		this.morphPanel.getCancelButton().eventAction().addListener(this, "doCancel");
		this.morphPanel.getOkButton().eventAction().removeAllListeners();
		this.morphPanel.getOkButton().eventAction().addListener(this, "doSetExportSettings");
		// This listener is added after doSetExportSettings, so the settings are written before
		// doOk runs.
		this.morphPanel.getOkButton().eventAction().addListener(this, "doOk");
		this.morphPanel.getOkButton().setImageTextGap(5);
		this.morphPanel.getOkButton().setText("OK");
		this.morphPanel.getOkButton().setImage(UIImage.getImage("IMAGE_OK_SMALL"));
		//enable cancel und ok button
		this.morphPanel.getCancelButton().setVisible(true);
		this.morphPanel.getOkButton().setVisible(true);
		this.morphPanel.getNextButton().setVisible(false);
		this.morphPanel.getPreviousButton().setVisible(false);

		//set the grey line on top of the bottom panel
		UIPanel topLineInButtonPanel = new UIPanel();
		topLineInButtonPanel.setBackground(UIColor.darkGray);
		// A panel 1 pixel high, stretched between the left and right anchors, draws a separator
		// line across the top of the button panel.
		topLineInButtonPanel.setPreferredSize(0, 1);
		UIFormLayout formLayout = (UIFormLayout)morphPanel.getButtonPanel().getLayout();
		morphPanel.getButtonPanel().add(topLineInButtonPanel,
				formLayout.getConstraints(formLayout.getTopAnchor(), formLayout.getLeftAnchor(), null, formLayout.getRightAnchor()));

		this.add(morphPanel, BorderLayout.CENTER);

		// == contentPanel
		contentLayout = new UIFormLayout();
		contentLayout.setMargins(10, 10, 5, 10);
		contentLayout.setAnchorConfiguration("t1=10");
		contentPanel = new UIPanel(contentLayout);

		// == radioPanel
		radioLayout = new UIFormLayout();
		radioLayout.setMargins(0, 0, 0, 0);
		radioPanel = new UIPanel(radioLayout);

		// == infoLabel
		infoLabel = new UILabel("Please select the columns to export.");

		// == columnTable
		columnTable = new UITable(columnBook);
		columnTable.setPreferredSize(300, 150);
		columnTable.setShowSelection(false);
		columnTable.setShowFocusRect(false);

		// == Footer Section
		standardButton = new UIButton("Standard");
		standardButton.setMargins(2, 2, 2, 2);
		standardButton.setBackground(null);
		standardButton.setFocusable(false);
		standardButton.setBorderOnMouseEntered(true);
		standardButton.eventAction().addListener(this, "doResetColumn");

		allCheckBox = new UICheckBox("All");
		allCheckBox.eventAction().addListener(this, "doAll");
		allCheckBox.setFocusable(false);
		allCheckBox.setSelected(false);

		// create the useLabelsCheckBox
		useLabelsCheckBox = new UICheckBox("Use column names as labels");
		// The check box is the inverse of the exportLabels property. When it is checked, column
		// names are exported instead of labels. doSetExportSettings inverts it back.
		useLabelsCheckBox.setSelected(!navigationTable.isExportLabels());

		// Called once here so the column view matches the initial state of the check box before
		// its listener is attached.
		doChangeColumnView();

		useLabelsCheckBox.eventAction().addListener(this, "doChangeColumnView");

		//create radio buttons
		allColumnsButton = new UIRadioButton("All columns");
		visibleScreenColumnsButton = new UIRadioButton("All visible columns in the screen");
		visibleTableColumnsButton = new UIRadioButton("Visible columns of this table");
		customSelectionButton = new UIRadioButton("Custom selection");

		//add the four buttons to radio group
		//the group ensures that only one of the four buttons is selected
		radioGroup = new ActionGroup(allColumnsButton, visibleScreenColumnsButton, visibleTableColumnsButton, customSelectionButton);
		//select one of the four radio buttons to be the default:
		//either all columns, all visible screen columns, custom selection or all visible table columns
		if (navigationTable.isExportAllColumnNames())
		{ // exportAllColumns property is set to true, select all columns radio button
			// The selection follows this order: all columns wins over all visible columns, which
			// wins over an explicit custom list. Visible table columns is the fallback when none
			// of them is set.
			radioGroup.setSelectedButton(allColumnsButton);
		}
		else if (navigationTable.isExportAllVisibleColumnNames())
		{
			radioGroup.setSelectedButton(visibleScreenColumnsButton);
		}
		else if (navigationTable.getExportColumnNames() != null)
		{
			radioGroup.setSelectedButton(customSelectionButton);
		}
		else
		{ // default
			radioGroup.setSelectedButton(visibleTableColumnsButton);
		}
		// The listener is added only after the initial selection, so setting that selection does
		// not call doColumnSettingChanged while components are still missing.
		radioGroup.eventAction().addListener(this, "doColumnSettingChanged");

		radioPanel.add(allColumnsButton, radioLayout.getConstraints(0, 0, -1, 0));
		radioPanel.add(visibleScreenColumnsButton, radioLayout.getConstraints(0, 1, -1, 1));
		radioPanel.add(visibleTableColumnsButton, radioLayout.getConstraints(0, 2, -1, 2));
		radioPanel.add(customSelectionButton, radioLayout.getConstraints(0, 3, -1, 3));
		radioLayout.setHorizontalGap(10);

		// add useLabelsCheckBox to the panel
		radioPanel.add(useLabelsCheckBox, radioLayout.getConstraints(0, 4, -1, 4));

		// == footerPanel
		footerLayout = new UIFormLayout();
		footerLayout.setMargins(0, 0, 0, 0);
		footerLayout.setHorizontalGap(10);
		footerPanel = new UIPanel(footerLayout);
		footerPanel.add(allCheckBox, footerLayout.getConstraints(0, 0));
		//add the standard button to go back to the standard
		footerPanel.add(standardButton, footerLayout.getConstraints(1, 0));

		// add all panel to content
		contentPanel.add(infoLabel, contentLayout.getConstraints(0, 0));
		contentPanel.add(radioPanel, contentLayout.getConstraints(0, 1, -1, 1));
		// The table spans from row 2 to the second-to-last row, so it takes the free height
		// between the radio options and the footer.
		contentPanel.add(columnTable, contentLayout.getConstraints(0, 2, -1, -2));
		contentPanel.add(footerPanel, contentLayout.getConstraints(0, -1, -1, -1));

		this.morphPanel.add(contentPanel, "Export");
	}

	/**
	 * Will be called when an option, between all-, and visible screen columns or custom selection has been selected.
	 *
	 * @throws ModelException if the value can not be set
	 */
	public void doColumnSettingChanged() throws ModelException
	{
		//enable the 'EXPORT' check boxes for all the columns
		//so we can set all check boxes to the right value by calling selectColumns
		columnBook.getRowDefinition().getColumnDefinition("EXPORT").setReadOnly(false);

		//the check boxes are only set here when custom selection is not chosen
		if (radioGroup.getSelectedButton() != customSelectionButton)
		{
			// For the three preset options, the check boxes are recomputed from the option and
			// then locked again. With custom selection, the user's flags are left as they are.
			if (radioGroup.getSelectedButton() == allColumnsButton)
			{
				// A null array means every column is selected (see selectColumns).
				selectColumns((String[])null);
			}
			else if (radioGroup.getSelectedButton() == visibleScreenColumnsButton)
			{
				selectColumns(ApplicationUtil.getAllVisibleColumns(navigationTable.getDataBook()));
			}
			else if (radioGroup.getSelectedButton() == visibleTableColumnsButton)
			{
				selectColumns(navigationTable.getColumnView().getColumnNames());
			}

			//disable the check boxes again 
			//they may only be changed with custom selection		
			columnBook.getRowDefinition().getColumnDefinition("EXPORT").setReadOnly(true);
		}

		// updateState runs for every option, so the OK button and the 'All' check box also follow
		// a switch to custom selection.
		updateState();
	}

	/**
	 * Selects just the columns which are included in the given String array. <br/>
	 * If the String array is null, all columns will be selected
	 *
	 * @param pColumnNames the array with all columns to select
	 */
	private void selectColumns(String... pColumnNames) throws ModelException
	{
		//set the superior selection count to 0 because of the now unselected columns
		selectedCount = 0;

		try
		{
			//suppress the value change events of the EXPORT column while all rows are set
			columnBook.eventValuesChanged("EXPORT").setDispatchEventsEnabled(false);

			//loop over all columns in the book to set the right EXPORT value
			for (int row = 0; row < columnBook.getRowCount(); row++)
			{
				// The row is selected because setValue acts on the selected row. Events are
				// switched off, so selectedCount is changed only by the explicit count below.
				columnBook.setSelectedRow(row);

				// With a null list, every column is exported. Otherwise only columns whose name
				// appears in the list are exported, and duplicate names in the list have no extra
				// effect.
				if (pColumnNames == null || ArrayUtil.contains(pColumnNames, columnBook.getValueAsString("COLUMN")))
				{ //the column is included, so the EXPORT value is 'Y'
					columnBook.setValue("EXPORT", "Y");
					selectedCount++;
				}
				else
				{ //the column is not included, so the EXPORT value is 'N'
					columnBook.setValue("EXPORT", "N");
				}
			}
		}
		finally
		{
			//restore old state for event dispatching
			columnBook.eventValuesChanged("EXPORT").setDispatchEventsEnabled(true);
		}
	}

	/**
	 * Resets the column picker to the fixed default values.
	 *
	 * @throws ModelException if the values can not be set
	 */
	public void doResetColumn() throws ModelException
	{
		// The defaults are: visible table columns, and export with labels. The order matters,
		// because doColumnSettingChanged recomputes the flags for the newly selected option.
		radioGroup.setSelectedButton(visibleTableColumnsButton);
		useLabelsCheckBox.setSelected(false);
		doColumnSettingChanged();
		doChangeColumnView();
		updateState();

	}

	/**
	 * Saves the current values to the navigation table.
	 */
	public void doSetExportSettings() throws Throwable
	{

		navigationTable.setExportAllColumnNames(radioGroup.getSelectedButton() == allColumnsButton);

		navigationTable.setExportAllVisibleColumnNames(radioGroup.getSelectedButton() == visibleScreenColumnsButton);

		// An explicit column list is stored only for custom selection. For the preset options it
		// is null, which the constructor reads as "not custom" the next time the dialog opens.
		navigationTable.setExportColumnNames((radioGroup.getSelectedButton() == customSelectionButton) ? getSelectedColumnNames()
				: (String[])null);

		// null is stored when nothing is forbidden (see getForbiddenColumnNames).
		navigationTable.setForbiddenExportColumnNames(getForbiddenColumnNames());

		// The value is inverted because the check box means "use names", while the property means
		// "export labels".
		navigationTable.setExportLabels(!useLabelsCheckBox.isSelected());
	}

	/**
	 * All check boxes are checked / unchecked depending on this check box's
	 * selection.
	 */
	public void doAll() throws ModelException
	{

		// Events are switched off so that doSelected does not change selectedCount row by row. The
		// count is set directly below instead.
		try
		{
			//suppress the value change events of the EXPORT column while all rows are set
			columnBook.eventValuesChanged("EXPORT").setDispatchEventsEnabled(false);

			for (int row = 0; row < columnBook.getRowCount(); row++)
			{
				columnBook.setSelectedRow(row);
				columnBook.setValue("EXPORT", allCheckBox.isSelected() ? "Y" : "N");
			}
		}
		finally
		{
			//restore old state for event dispatching
			columnBook.eventValuesChanged("EXPORT").setDispatchEventsEnabled(true);
		}

		//reset selected row in the data book and set the number for selected rows / checkboxes
		columnBook.setSelectedRow(-1);
		if (allCheckBox.isSelected())
		{
			selectedCount = totalRowCount;
		}
		else
		{
			selectedCount = 0;
		}

		updateState();
	}

	/**
	 * Changes the <code>ColumnView</code> of the <code>TableModel</code>
	 * whether the label, the column name or both are shown.
	 */
	public void doChangeColumnView() throws ModelException
	{
		if (useLabelsCheckBox.isSelected())
		{
			// With names shown, the COLUMN column is shown next to LABEL. Otherwise only the label
			// is shown.
			columnBook.getRowDefinition().setColumnView(null,
					new ColumnView(new String[] { "LABEL", "COLUMN", "EXPORT", "FORBIDDEN" }));
		}
		else
		{
			columnBook.getRowDefinition().setColumnView(null, new ColumnView(new String[] { "LABEL", "EXPORT", "FORBIDDEN" }));
		}
	}

	/**
	 * Triggers when one of the check boxes is pressed.<br/>
	 * Updates the 'all' check box and the enabled / disabled state of the OK-button.
	 */
	public void doSelected() throws ModelException
	{
		//update the 'selectedCount' number
		if ("Y".equals(columnBook.getValueAsString("EXPORT")))
		{
			selectedCount++;
		}
		else
		{
			selectedCount--;
		}

		updateState();
	}

	/**
	 * Convenient method to set all the enabled / disabled and 'selected' states of components.<br/>
	 * Depends on the state of the column selection and the 'selectedCount' number.<br/>
	 * <b>Components are: the 'all' CheckBox, and the <code>morphPanel.okButton</code></b>
	 * 
	 * @throws ModelException in case the model could not be accessed
	 */
	private void updateState() throws ModelException
	{
		allCheckBox.setEnabled(radioGroup.getSelectedButton() == customSelectionButton);
		// When the count reaches the row count, 'All' is shown as checked. With zero columns, 0 >=
		// 0, so it is checked even though the table is empty.
		allCheckBox.setSelected(selectedCount >= totalRowCount);

		// With a preset option, OK stays enabled even when no column matches. With custom
		// selection, at least one column must be checked.
		morphPanel.getOkButton().setEnabled(
				(selectedCount > 0) || (radioGroup.getSelectedButton() != customSelectionButton));
		//the OK button should not be enabled if no columns are selected, unless the `custom selection` option is not selected
	}

	/**
	 * Returns a list of currently selected columns. <br/>
	 * i.e. all columns with value 'Y' in the 'EXPORT' column of the <code>columnBook</code>
	 * 
	 * @return all column names with value 'Y' in the 'EXPORT' column of the {@link MemDataBook}
	 * @throws ModelException in case the columnBook could not be accesesed
	 */
	private String[] getSelectedColumnNames() throws ModelException
	{

		// The array is sized by selectedCount, so it relies on the count equaling the number of
		// "Y" rows. A higher count leaves null entries at the end, and a lower count causes an
		// out-of-bounds access.
		String[] result = new String[selectedCount];

		int newRow = 0;

		for (int row = 0; row < columnBook.getRowCount(); row++)
		{
			IDataRow dataRow = columnBook.getDataRow(row);
			if ("Y".equals(dataRow.getValueAsString("EXPORT")))
			{
				result[newRow] = dataRow.getValueAsString("COLUMN");
				newRow++;
			}
		}

		return result;
	}

	/**
	 * Returns the forbidden column names out of the {@link MemDataBook} columnBook.<br/>
	 * Returns null if no columns are forbidden.
	 *
	 * @return the forbidden column names out of the {@link MemDataBook} columnBook,
	 * null if no columns are forbidden
	 * @throws ModelException in case the source could not be accessed
	 */
	private String[] getForbiddenColumnNames() throws ModelException
	{
		ArrayUtil forbiddenColumnNames = new ArrayUtil();

		for (int row = 0; row < columnBook.getRowCount(); row++)
		{
			IDataRow dataRow = columnBook.getDataRow(row);
			if ("Y".equals(dataRow.getValueAsString("FORBIDDEN")))
			{
				forbiddenColumnNames.add(dataRow.getValueAsString("COLUMN"));
			}
		}

		// An empty result becomes null rather than an empty array.
		if (forbiddenColumnNames.isEmpty())
		{
			return null;
		}
		else
		{
			return (String[])forbiddenColumnNames.toArray(new String[0]);
		}
	}

}
