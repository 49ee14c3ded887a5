/*
 * Edits the rows of the "dataTypes" remote book: a navigation table on the left lists each row by
 * icon and name, and a details form on the right edits the selected one. Three client-only
 * columns, IMAGECHOOSER, CELLEDITORCHOOSER and FORMAT, are filled by doCalculateRow from the
 * stored IMAGE and CELLEDITOR strings. Value-change listeners write choices back: a chooser change
 * is copied into its target column, and a FORMAT change rewrites the argument inside CELLEDITOR.
 * doConfigureDataType runs on row selection and on changes to DATATYPE or the cell editor; it
 * shows only the size fields that fit the data type and clears the hidden ones. The icon formats
 * used by the image chooser are built in onLoad.
 */
package com.obnodor.visionx.screens;

import com.obnodor.apps.components.NavigationTable;
import com.obnodor.apps.components.layout.AdvancedFormLayout;
import com.obnodor.apps.projx.ProjXUtil;
import com.obnodor.apps.projx.screens.IStyledWorkScreen.ButtonMode;
import com.obnodor.rad.genui.celleditor.UIEnumCellEditor;
import com.obnodor.rad.model.remote.RemoteDataBook;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.visionx.ProductFeature;
import com.obnodor.visionx.VisionXUtil;
import com.obnodor.visionx.components.VisionXWorkScreen;

import java.util.HashMap;
import java.util.Map;

import jvx.rad.application.IWorkScreenApplication;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.celleditor.UIImageViewer;
import jvx.rad.genui.component.UIToggleButton;
import jvx.rad.genui.container.UIGroupPanel;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.container.UISplitPanel;
import jvx.rad.genui.control.UICellFormat;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.ColumnView;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataPage;
import jvx.rad.model.IDataRow;
import jvx.rad.model.event.DataRowEvent;
import jvx.rad.model.ui.ITableControl;
import jvx.rad.remote.AbstractConnection;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.control.ICellFormat;
import jvx.rad.ui.layout.IFormLayout.IConstraints;

public class DataTypesWorkScreen extends VisionXWorkScreen
{

	/**
	 * Icon resource paths offered by the image chooser; they pair index for index with
	 * chooserLabels and are also the keys of imageFormats.
	 */
	private static final String[] imagePaths = {
		"/com/obnodor/visionx/images/wizards/workscreen/text.png",
		"/com/obnodor/visionx/images/wizards/workscreen/text_long.png",
		"/com/obnodor/visionx/images/wizards/workscreen/textarea.png",
		"/com/obnodor/visionx/images/wizards/workscreen/textarea_big.png",
		"/com/obnodor/visionx/images/wizards/workscreen/texthtml.png",
		"/com/obnodor/visionx/images/wizards/workscreen/number.png",
		"/com/obnodor/visionx/images/wizards/workscreen/date_time.png",
		"/com/obnodor/visionx/images/wizards/workscreen/date.png",
		"/com/obnodor/visionx/images/wizards/workscreen/time.png",
		"/com/obnodor/visionx/images/wizards/workscreen/checkbox.png",
		"/com/obnodor/visionx/images/wizards/workscreen/password.png",
		"/com/obnodor/visionx/images/wizards/workscreen/binary.png",
		"/com/obnodor/visionx/images/wizards/workscreen/image.png"
	};

	/**
	 * Labels shown in the image chooser, one per entry of imagePaths at the same index.
	 */
	private static final String[] chooserLabels = {
		"Text",
		"Text long",
		"Textarea",
		"Textarea big",
		"Html",
		"Number",
		"Date & Time",
		"Date",
		"Time",
		"Yes/No",
		"Password",
		"Binary",
		"Image"
	};

	/**
	 * Stored CELLEDITOR expressions offered by the cell editor chooser, paired by index with
	 * formatNames; the leading null is the "<Standard>" choice, meaning no explicit editor. The
	 * two call entries carry a sample argument: doCalculateRow matches them with the argument
	 * stripped, and FORMAT edits the quoted part.
	 */
	private static final String[] cellEditorNames = {
		null,
		"com.obnodor.apps.projx.ProjXUtil.DATETIME_EDITOR",
		"com.obnodor.apps.projx.ProjXUtil.DATETIME_SHORT_EDITOR",
		"com.obnodor.apps.projx.ProjXUtil.DATE_EDITOR",
		"com.obnodor.apps.projx.ProjXUtil.DATE_SHORT_EDITOR",
		"com.obnodor.apps.projx.ProjXUtil.TIME_EDITOR",
		"com.obnodor.apps.projx.ProjXUtil.getDateCellEditor(\"dd.MM.yyyy\")",
		"com.obnodor.apps.projx.ProjXUtil.CURRENCY",
		"com.obnodor.apps.projx.ProjXUtil.getNumberCellEditor(\"#,##0.00\")",
		"com.obnodor.apps.projx.ProjXUtil.IMAGE_VIEWER",
		"com.obnodor.apps.projx.ProjXUtil.YESNO_EDITOR",
		"com.obnodor.apps.projx.ProjXUtil.PASSWORD_EDITOR",
		"com.obnodor.apps.projx.ProjXUtil.MULTILINE_EDITOR",
		"com.obnodor.apps.projx.ProjXUtil.HTML_EDITOR",
	};

	private static final String[] formatNames = {
		"<Standard>",
		"Date & Time",
		"Date & Time short",
		"Date",
		"Date short",
		"Time",
		"Formatted Date",
		"Currency",
		"Formatted Number",
		"Image",
		"Yes/No",
		"Password",
		"Textarea",
		"Html"
	};

	private static final UIImageViewer imageViewer = new UIImageViewer();
	
	/**
	 * Maps stored DATATYPE class names to short labels; these are the same strings
	 * doConfigureDataType compares against.
	 */
	private static final UIEnumCellEditor dataTypeCellEditor = new UIEnumCellEditor(
		new String[] {
			"StringDataType",
			"BigDecimalDataType",
			"TimestampDataType",
			"BooleanDataType",
			"BinaryDataType"
		},
		new String[] {
			"Text",
			"Number",
			"Date/Time",
			"Boolean",
			"Binary"
		});

	/**
	 * Chooser editors built from the parallel arrays above, stored values first and shown labels
	 * second.
	 */
	private static final UIEnumCellEditor imageChooserCellEditor = new UIEnumCellEditor(imagePaths, chooserLabels);
	private static final UIEnumCellEditor cellEditorChooserCellEditor = new UIEnumCellEditor(cellEditorNames, formatNames);

	private UIEditor nameEditor = new UIEditor();
	private UIEditor visionXEditor = new UIEditor();
	private UIEditor dataTypeEditor = new UIEditor();
	private UIEditor imageEditor = new UIEditor();
	private UIEditor imageChooserEditor = new UIEditor();
	private UIEditor imageUrlEditor = new UIEditor();
	private UIEditor cellEditorChooserEditor = new UIEditor();
	private UIEditor cellEditorEditor = new UIEditor();
	private UIEditor formatEditor = new UIEditor();
	private UIEditor lengthEditor = new UIEditor();
	private UIEditor precisionEditor = new UIEditor();
	private UIEditor scaleEditor = new UIEditor();
	private UIEditor signedEditor = new UIEditor();
	private UIEditor defaultValueEditor = new UIEditor();
	private UIToggleButton editImageButton = new UIToggleButton();
	private UIToggleButton editCellEditorButton = new UIToggleButton();
	private NavigationTable navigationTable = new NavigationTable();

    private UIBorderLayout mainLayout = new UIBorderLayout();
    private UIBorderLayout listLayout = new UIBorderLayout();
    private UIBorderLayout detailsBorderLayout = new UIBorderLayout();
    private AdvancedFormLayout detailsFormLayout = new AdvancedFormLayout();
    private UIFormLayout imageFormLayout = new UIFormLayout();
    private UISplitPanel splitPanel = new UISplitPanel();
    private UIPanel tablePanel = new UIPanel();
    private UIPanel imagePanel = new UIPanel();
    private UIPanel rightPanel = new UIPanel();
    private UIGroupPanel detailsGroupPanel = new UIGroupPanel();
    
	/**
	 * Icon cell format per path in imagePaths, filled in onLoad and read by doFormatImage; it
	 * stays empty until onLoad runs.
	 */
	private HashMap<String, ICellFormat> imageFormats = new HashMap<String, ICellFormat>();
	
	/**
	 * The one book that the table, every editor and all listeners share.
	 */
	private RemoteDataBook dataBook = new RemoteDataBook();
	
	public DataTypesWorkScreen(IWorkScreenApplication pApp, AbstractConnection pConnection,
			Map<String, Object> pParams) throws Throwable {
		super(pApp, pConnection, pParams);
		
		// The book must be defined and opened before buildUI binds editors to its columns,
		// including the client-only ones added there.
		initDebugControls();
		
		buildUI();
	}
	
	/**
	 * Adds the three client-only columns before opening the book, then installs the row calculator
	 * and the listeners that tie those columns back to IMAGE and CELLEDITOR.
	 */
	private void initDebugControls() throws Throwable {
        dataBook.setDataSource(getDataSource());
        dataBook.setName("dataTypes");
        dataBook.getRowDefinition().addColumnDefinition(new ColumnDefinition("CELLEDITORCHOOSER"));
        dataBook.getRowDefinition().addColumnDefinition(new ColumnDefinition("IMAGECHOOSER"));
        dataBook.getRowDefinition().addColumnDefinition(new ColumnDefinition("FORMAT"));
        dataBook.open();
        dataBook.setRowCalculator(this, "doCalculateRow");

        // Registered ahead of the doConfigureDataType listener on the same column, so CELLEDITOR
        // already holds the new value when that listener reads it.
        dataBook.eventValuesChanged("CELLEDITORCHOOSER").addListener(this, "doSetColumnFromChooser");
        dataBook.eventValuesChanged("IMAGECHOOSER").addListener(this, "doSetColumnFromChooser");
        // CELLEDITOR, set by doSetColumnFromChooser while the chooser's event runs, fires no event of its
        // own, so the chooser's event shows or hides the format too.
        dataBook.eventValuesChanged("CELLEDITORCHOOSER").addListener(this, "doConfigureDataType");
        dataBook.eventValuesChanged("FORMAT").addListener(this, "doSetFormat");
        // Changing the data type reshows the size fields and clears those that no longer apply.
        dataBook.eventValuesChanged("DATATYPE").addListener(this, "doConfigureDataType");
        dataBook.eventValuesChanged("CELLEDITOR").addListener(this, "doConfigureDataType");
        dataBook.eventAfterRowSelected().addListener(this, "doConfigureDataType");
        dataBook.eventAfterColumnSelected().addListener(this, "doSelectColumn");
        
        // The list table shows only the icon and the name.
        dataBook.getRowDefinition().setColumnView(ITableControl.class, new ColumnView(new String[] {"IMAGE", "NAME"}));
        dataBook.getRowDefinition().getColumnDefinition("SIGNED").getDataType().setCellEditor(ProjXUtil.YESNONULL_EDITOR);
        // VISIONX can only be viewed here, as a yes/no box that the form labels "Standard".
        dataBook.getRowDefinition().getColumnDefinition("VISIONX").setReadOnly(true);
        dataBook.getRowDefinition().getColumnDefinition("VISIONX").getDataType().setCellEditor(ProjXUtil.YESNO_EDITOR);
        dataBook.getRowDefinition().getColumnDefinition("DATATYPE").getDataType().setCellEditor(dataTypeCellEditor);
        // No header text for the icon column, which shows as a picture.
        dataBook.getRowDefinition().getColumnDefinition("IMAGE").setLabel("");
        dataBook.getRowDefinition().getColumnDefinition("IMAGE").getDataType().setCellEditor(imageViewer);
        dataBook.getRowDefinition().getColumnDefinition("IMAGECHOOSER").setLabel("Image");
        dataBook.getRowDefinition().getColumnDefinition("IMAGECHOOSER").getDataType().setCellEditor(imageChooserCellEditor);
        // The raw CELLEDITOR field sits right of its chooser in the same form row, so only the
        // chooser carries a label.
        dataBook.getRowDefinition().getColumnDefinition("CELLEDITOR").setLabel("");
        dataBook.getRowDefinition().getColumnDefinition("CELLEDITORCHOOSER").setLabel("Celleditor");
        dataBook.getRowDefinition().getColumnDefinition("CELLEDITORCHOOSER").getDataType().setCellEditor(cellEditorChooserCellEditor);
	}

	private void buildUI() throws Throwable {

		navigationTable.setDataBook(dataBook);
		navigationTable.setSortOrderColumnName("SORT");
        listLayout.setMargins(7, 2, 5, 5);
        tablePanel.setLayout(listLayout);
        tablePanel.setBackground(null);
        tablePanel.add(navigationTable, UIBorderLayout.CENTER);
		nameEditor.setDataRow(dataBook);
		nameEditor.setColumnName("NAME");

		dataTypeEditor.setDataRow(dataBook);
		dataTypeEditor.setColumnName("DATATYPE");
		
		imageEditor.setDataRow(dataBook);
		imageEditor.setColumnName("IMAGE");
		imageEditor.setPreferredSize(20, 16);
		imageChooserEditor.setDataRow(dataBook);
		imageChooserEditor.setColumnName("IMAGECHOOSER");
		// Renders each chooser entry with its icon through doFormatImage.
		imageChooserEditor.setCellFormatter(this, "doFormatImage");
		imageUrlEditor.setDataRow(dataBook);
		imageUrlEditor.setColumnName("IMAGE");
		// Shows the raw IMAGE path as text; it commits each change at once and stays disabled
		// until editImageButton is toggled on.
		imageUrlEditor.setCellEditor(ProjXUtil.TEXT_EDITOR);
		imageUrlEditor.setSavingImmediate(true);
		imageUrlEditor.setEnabled(false);
		cellEditorChooserEditor.setDataRow(dataBook);
		cellEditorChooserEditor.setColumnName("CELLEDITORCHOOSER");
		cellEditorEditor.setDataRow(dataBook);
		cellEditorEditor.setColumnName("CELLEDITOR");
		// Same pattern as the path field: commits at once and stays disabled until
		// doEditCellEditor enables it.
		cellEditorEditor.setSavingImmediate(true);
		cellEditorEditor.setEnabled(false);
		formatEditor.setDataRow(dataBook);
		formatEditor.setColumnName("FORMAT");
		// Commits edits at once; each commit reaches doSetFormat through the FORMAT listener.
		formatEditor.setSavingImmediate(true);
		lengthEditor.setDataRow(dataBook);
		lengthEditor.setColumnName("LENGTH");
		precisionEditor.setDataRow(dataBook);
		precisionEditor.setColumnName("PRECISION_");
		scaleEditor.setDataRow(dataBook);
		scaleEditor.setColumnName("SCALE");
		signedEditor.setDataRow(dataBook);
		signedEditor.setColumnName("SIGNED");
		defaultValueEditor.setDataRow(dataBook);
		defaultValueEditor.setColumnName("DEFAULT_VALUE");
		visionXEditor.setDataRow(dataBook);
		visionXEditor.setColumnName("VISIONX");
		editImageButton.setFocusable(false);
		editImageButton.setImage(UIImage.getImage("EDIT_SMALL"));
		editImageButton.setMargins(1, 1, 1, 1);
		editImageButton.setBorderOnMouseEntered(true);
		editImageButton.eventAction().addListener(this, "doEditImage");
		editCellEditorButton.setFocusable(false);
		editCellEditorButton.setImage(UIImage.getImage("EDIT_SMALL"));
		editCellEditorButton.setMargins(1, 1, 1, 1);
		editCellEditorButton.setBorderOnMouseEntered(true);
		editCellEditorButton.eventAction().addListener(this, "doEditCellEditor");

		// Without the Development feature the raw text fields and their toggles are hidden, so
		// values can be picked only from the choosers.
		if (!getWizardManager().getVisionX().getLicenseInformation().hasFeature(ProductFeature.Development))
		{
			imageUrlEditor.setVisible(false);
			editImageButton.setVisible(false);
			cellEditorEditor.setVisible(false);
			editCellEditorButton.setVisible(false);
		}

		imageFormLayout.setMargins(0, 0, 0, 0);
		imagePanel.setLayout(imageFormLayout);
		imagePanel.add(imageEditor, imageFormLayout.getConstraints(0, 0));
		imagePanel.add(imageChooserEditor, imageFormLayout.getConstraints(1, 0, -1, 0));


		// Gives the VISIONX box its form label.
		detailsFormLayout.setLabelText(visionXEditor, "Standard");
        detailsFormLayout.setVerticalGap(20);
        detailsFormLayout.setAnchorConfiguration("r0=150,t3=7,t5=7,t6=7,r-3=-5");

		detailsGroupPanel.setText("Details");
        detailsGroupPanel.setBackground(null);
        detailsGroupPanel.setLayout(detailsFormLayout);
		detailsGroupPanel.add(nameEditor, detailsFormLayout.getConstraints(0, 0, -2, 0));
		detailsGroupPanel.add(visionXEditor, detailsFormLayout.getConstraints(-1, 0));
		// Row 1 holds image chooser, raw path and edit toggle; row 2 repeats that pattern for the
		// cell editor.
		detailsGroupPanel.add(imageChooserEditor, detailsFormLayout.getConstraints(0, 1));
		detailsGroupPanel.add(imageUrlEditor, detailsFormLayout.getConstraints(1, 1, -3, 1));
		detailsGroupPanel.add(editImageButton, detailsFormLayout.getVCenterConstraints(-2, 1));
		detailsGroupPanel.add(cellEditorChooserEditor, detailsFormLayout.getConstraints(0, 2));
		detailsGroupPanel.add(cellEditorEditor, detailsFormLayout.getConstraints(1, 2, -3, 2));
		detailsGroupPanel.add(editCellEditorButton, detailsFormLayout.getVCenterConstraints(-2, 2));
		detailsGroupPanel.add(formatEditor, detailsFormLayout.getConstraints(0, 3));
		detailsGroupPanel.add(dataTypeEditor, detailsFormLayout.getConstraints(0, 4));
		detailsGroupPanel.add(lengthEditor, detailsFormLayout.getConstraints(0, 5));
		// Shares cell (0,5) with lengthEditor; doConfigureDataType never shows both, since length
		// is for StringDataType and precision for BigDecimalDataType.
		detailsGroupPanel.add(precisionEditor, detailsFormLayout.getConstraints(0, 5));
		detailsGroupPanel.add(scaleEditor, detailsFormLayout.getConstraints(2, 5));
		detailsGroupPanel.add(signedEditor, detailsFormLayout.getConstraints(3, 5));
		detailsGroupPanel.add(defaultValueEditor, detailsFormLayout.getConstraints(0, 6));
		
		// place the image preview directly on the underlying resources, without a left anchor
		IConstraints formLayout = detailsFormLayout.getUIResource().getConstraints(0, 3);
		// These constraints use the same cell coordinates as formatEditor, so the preview is
		// placed in that cell.
		formLayout.setLeftAnchor(null);
		detailsGroupPanel.getUIResource().add((IComponent)imageEditor.getUIResource(), formLayout);
		
		detailsBorderLayout.setMargins(5, 5, 5, 5);
        rightPanel.setBackground(null);
        rightPanel.setLayout(detailsBorderLayout);        
		rightPanel.add(detailsGroupPanel, UIBorderLayout.CENTER);

        splitPanel.setBackground(null);
        splitPanel.setDividerPosition(200);
        splitPanel.add(tablePanel, UISplitPanel.FIRST_COMPONENT);
        splitPanel.add(rightPanel, UISplitPanel.SECOND_COMPONENT);

        setBackground(VisionXUtil.COLOR_PANELGRAY);
        // Only an OK button; onClose saves unless the screen was cancelled.
        setButtonMode(ButtonMode.OK);
        // fits the program's window: the table alone asks for the 450 px of a Swing table
        setPreferredSize(860, 500);
        setLayout(mainLayout);
        add(splitPanel, UIBorderLayout.CENTER);

        ProjXUtil.addAskDeleteDialog(dataBook);
	}
	
    @Override
	public void onLoad() throws Throwable {
    	
    	// Builds one icon format per path before the first configure call; until this runs
    	// doFormatImage finds nothing and returns null.
    	for (int i=0; i<imagePaths.length; i++) {
    		imageFormats.put(imagePaths[i], new UICellFormat(UIImage.getImage(imagePaths[i])));
    	}
    	
    	// the row selected when the book opened
    	doConfigureDataType();
    }
    
    @Override
	public void onClose() throws Throwable {
    	// The forced save runs only when the screen was not cancelled.
    	if (isCancel() == false) {
            saveForced();
        }
	}

	/**
	 * Cell formatter for the image chooser: looks up the icon format under the row's VALUE column,
	 * so an entry whose value is a path from imagePaths shows its icon. A value with no entry in
	 * imageFormats, or any exception while reading, yields null.
	 */
	public ICellFormat doFormatImage(IDataBook pDataBook, 
							   		 IDataPage pDataPage,
							   		 IDataRow  pDataRow, 
							   		 String    pColumnName,
							   		 int       pRow, 
							   		 int       pColumn) throws Throwable {
		try
		{
			return imageFormats.get(pDataRow.getValue("VALUE"));
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Cuts an expression at its first '(' so calls compare by name alone; for example
	 * ...getNumberCellEditor("0.0") becomes ...getNumberCellEditor. Values without '(' and null
	 * come back unchanged.
	 */
	private String stripArguments(String pValue)
	{
		if (pValue != null)
		{
			int idx = pValue.indexOf("(");
			
			if (idx >= 0)
			{
				return pValue.substring(0, idx);
			}
		}
		
		return pValue;
	}
	
	/**
	 * Linear search for the entry whose name matches pValue once both lose their arguments;
	 * returns the first such index or -1. Neither searched array holds two entries with the same
	 * stripped name, so the first hit is the only one.
	 */
	private int indexOfName(String[] pNames, String pValue)
	{
		for (int i=0; i<pNames.length; i++)
		{
			if (CommonUtil.equals(stripArguments(pNames[i]), stripArguments(pValue)))
			{
				return i;
			}
		}
		
		return -1;
	}
	
	/**
	 * Row calculator run by the book: derives the three client-only columns from IMAGE and
	 * CELLEDITOR. A value matching no entry shows as "<Custom>", which is not among the chooser's
	 * stored values.
	 */
	public void doCalculateRow(IDataBook pDataBook, 
		   					   IDataPage pDataPage,
		   					   IDataRow  pDataRow) throws Throwable 
	{
		int idx;

		idx = indexOfName(imagePaths, (String)pDataRow.getValue("IMAGE"));
		if (idx >= 0)
		{
			pDataRow.setValue("IMAGECHOOSER", imagePaths[idx]);
		}
		else
		{
			pDataRow.setValue("IMAGECHOOSER", "<Custom>");
		}

		// A stored ...getDateCellEditor("yyyy-MM-dd") matches index 6 by name, so the chooser
		// shows "Formatted Date" while FORMAT below takes the actual pattern.
		idx = indexOfName(cellEditorNames, (String)pDataRow.getValue("CELLEDITOR"));
		if (idx >= 0)
		{
			pDataRow.setValue("CELLEDITORCHOOSER", cellEditorNames[idx]);
		}
		else
		{
			pDataRow.setValue("CELLEDITORCHOOSER", "<Custom>");
		}

		String cellEditorStr = (String)pDataRow.getValue("CELLEDITOR");
		
		// Takes the text between the first two double quotes as the format, so
		// getNumberCellEditor("#,##0.00") gives #,##0.00; without a closing quote this call leaves
		// FORMAT untouched.
		if (cellEditorStr != null && cellEditorStr.contains("CellEditor("))
		{
			idx = cellEditorStr.indexOf('\"');
			if (idx >= 0)
			{
				int idx2 = cellEditorStr.indexOf('\"', idx+1);
				if (idx2 >= 0)
				{
					pDataRow.setValue("FORMAT", cellEditorStr.substring(idx+1, idx2));
				}
			}
		}
	}

	/**
	 * Puts the edited FORMAT back into CELLEDITOR as its single quoted argument, replacing
	 * everything from the first '('. Example: ...getDateCellEditor("dd.MM.yyyy") with FORMAT
	 * yyyy-MM-dd becomes ...getDateCellEditor("yyyy-MM-dd"), and a null FORMAT gives empty quotes.
	 * Expects CELLEDITOR to be non-null and to contain '('.
	 */
	public void doSetFormat() throws Throwable
	{
		String cellEditorStr = (String)dataBook.getValue("CELLEDITOR");
		String format = (String)dataBook.getValue("FORMAT");
		if (format == null)
		{
			format = "";
		}

		int idx = cellEditorStr.indexOf('(');
		cellEditorStr = cellEditorStr.substring(0, idx) + "(\"" + format + "\")";
		
		dataBook.setValue("CELLEDITOR", cellEditorStr);
	}

	/**
	 * Copies a chooser's value into its stored column, reading only the first changed column name
	 * of the event.
	 */
	public void doSetColumnFromChooser(DataRowEvent pEvent) throws Throwable
	{
		String column = pEvent.getChangedColumnNames()[0];
		
		// strip the "CHOOSER" suffix to get the target column
		String columnName = column.substring(0, column.length()-7);
		// IMAGECHOOSER (12 characters) gives IMAGE and CELLEDITORCHOOSER gives CELLEDITOR; picking
		// "<Standard>" writes null into CELLEDITOR.
		dataBook.setValue(columnName, dataBook.getValue(column));
	}

	/**
	 * Shows the size fields that fit the row's DATATYPE: LENGTH for text, PRECISION_, SCALE and
	 * SIGNED for numbers, and DEFAULT_VALUE for all but binary; a null type hides all but the
	 * default value field.
	 */
	public void doConfigureDataType() throws Throwable
	{
		String dataType = (String)dataBook.getValue("DATATYPE");
		
		lengthEditor      .setVisible("StringDataType"    .equals(dataType));
		precisionEditor   .setVisible("BigDecimalDataType".equals(dataType));
		scaleEditor       .setVisible("BigDecimalDataType".equals(dataType));
		signedEditor      .setVisible("BigDecimalDataType".equals(dataType));
		defaultValueEditor.setVisible(!"BinaryDataType"   .equals(dataType));
		
		// With a row selected, each hidden field's column is set to null, so switching from
		// BigDecimalDataType to StringDataType empties PRECISION_, SCALE and SIGNED. This also
		// runs on row selection, so a row holding values in fields its type hides has them
		// cleared.
		if (dataBook.getSelectedRow() >= 0)
		{
			for (UIEditor editor : new UIEditor[] {lengthEditor, precisionEditor, scaleEditor, signedEditor, defaultValueEditor})
			{
				if (editor.isVisible() == false)
				{
					dataBook.setValue(editor.getColumnName(), null);
				}
			}
		}
		
		String cellEditor = (String)dataBook.getValue("CELLEDITOR");
		
		// Of the chooser entries, only getDateCellEditor and getNumberCellEditor contain
		// "CellEditor(", so only they, or a custom value containing it, show the format field.
		formatEditor.setVisible(cellEditor != null && cellEditor.contains("CellEditor("));
	}

	/**
	 * The toggle's state decides whether the raw path can be typed.
	 */
	public void doEditImage() throws Throwable
	{
		imageUrlEditor.setEnabled(editImageButton.isSelected());
	}
	
	public void doEditCellEditor() throws Throwable
	{
		cellEditorEditor.setEnabled(editCellEditorButton.isSelected());
	}

	/**
	 * Keeps the selection off the icon column by moving it to NAME whenever IMAGE gets selected.
	 */
	public void doSelectColumn() throws Throwable {
		if ("IMAGE".equals(dataBook.getSelectedColumn())) {
			dataBook.setSelectedColumn("NAME");
		}
	}

}
