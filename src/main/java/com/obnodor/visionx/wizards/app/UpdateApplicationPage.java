package com.obnodor.visionx.wizards.app;

import com.obnodor.apps.components.NavigationTable;
import com.obnodor.apps.projx.ProjXUtil;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.util.FileViewer;
import com.obnodor.util.type.FileUtil;
import com.obnodor.visionx.AbstractVisionX;
import com.obnodor.visionx.ProductFeature;
import com.obnodor.visionx.VisionXUtil;
import com.obnodor.visionx.beans.LicenseInfo;
import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardPage;

import java.io.File;

import jvx.rad.genui.UIColor;
import jvx.rad.genui.UIComponent;
import jvx.rad.genui.UIDimension;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UICheckBox;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.component.UIToggleButton;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.control.UICellFormat;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.genui.layout.UIFlowLayout;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.io.IFileHandle;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.ColumnView;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataBook.SelectionMode;
import jvx.rad.model.IDataPage;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.condition.ICondition;
import jvx.rad.ui.ILayout;
import jvx.rad.ui.container.IToolBar;
import jvx.rad.ui.control.ICellFormat;

/**
 * The <code>UpdateApplicationPage</code> shows the messages of the application and invokes the recompilation.
 */
public class UpdateApplicationPage extends WizardPage
{

	/** the cell format for files that are not accessible. */
	public static final UICellFormat CF_FILEACCESS = new UICellFormat(new UIColor(250, 156, 159));
	
	/** the cell format for compiler messages*/
	public static final UICellFormat CF_COMPILER = new UICellFormat(new UIColor(250, 249, 232));
	
	/** the cell format for compiler errors*/
	public static final UICellFormat CF_COMPILER_ERROR = new UICellFormat(VisionXUtil.COLOR_ERROR);

	/** the cell format for the "Manifest was not found!" message */
	public static final UICellFormat CF_MANIFEST = new UICellFormat(new UIColor(250, 242, 232));

	/** The button that forces the recompilation of an application (hard update). */
	private UIButton updateButton;

	/** Let the application start. */
	private UIButton startButton;

	/** the button to show a compiler log file */
	private UIButton compilerLogButton;

	/** An error checkbox enables the error filter. */
	private UICheckBox errorCheckBox;

	/** An warning checkbox enables the warning filter. */
	private UICheckBox warningCheckBox;

	/** An all checkbox disables the other filters. */
	private UICheckBox allCheckBox;

	/** A toggle button to switch between the columns view "simple" and "advanced" */
	private UIToggleButton columnToggleButton;

	/** The table to display the messages */
	private NavigationTable messageTable;

	/** The editor to display the currently selected message */
	private UIEditor messageEditor;

	/** The handle of the log file */
	private IFileHandle recompileFile;

	/**
	 * Creates a new instance with the given wizard manager.
	 * 
	 * @param pWizard The wizard
	 * @throws Exception If an exception occurs.
	 */
	public UpdateApplicationPage(Wizard pWizard) throws Exception
	{
        // The four cell formats are checked in a fixed order by doFormatErrors. A "File Access"
        // category wins over the manifest message, and both win over the compiler colours.
        super(pWizard);

        setName("Options");
        errorCheckBox = new UICheckBox("Error");
        warningCheckBox = new UICheckBox("Warning");
        allCheckBox = new UICheckBox("All");
        
        UILabel labelInfo = new UILabel("The application has following messages.");
       
        // All three checkboxes share one handler, so any click rebuilds the whole filter from the
        // current state of all three.
        errorCheckBox.eventAction().addListener(this, "doApplyFilter");
        warningCheckBox.eventAction().addListener(this, "doApplyFilter");
        allCheckBox.eventAction().addListener(this, "doApplyFilter");
        
        messageTable = new NavigationTable();
        messageTable.setInsertVisible(false);
        messageTable.setDeleteVisible(false);
        messageTable.setEditVisible(false);
        messageTable.setToolBarMovable(false);
        // The toolbar buttons are hidden because the message book is made read-only in
        // loadMessages.
        messageTable.setAutoResize(false);

        // The toolbar for the table
        messageTable.setToolBarArea(0);
        
        // The table's cell format
        messageTable.setCellFormatter(this, "doFormatErrors");
        
        // Add a toggle button to reduce and to enlarge the number of columns
        columnToggleButton = new UIToggleButton();
        columnToggleButton.eventAction().addListener(this, "doToggleVisibleColumns");
        NavigationTable.configureToolBarButton(columnToggleButton, "Toggle columns", UIImage.getImage("/com/obnodor/visionx/images/wizards/workscreen/list.png"));

        // Add all other controls to the toolbar
        IToolBar toolBar = messageTable.getToolBar(2);

        // The toggle button and the filter checkboxes sit together in one panel, so the toolbar
        // shows them as a single group.
        UIFlowLayout lFlowLayout = new UIFlowLayout();
        lFlowLayout.setMargins(0, 6, 0, 10);
        lFlowLayout.setHorizontalGap(8);
        
        UIPanel panel = new UIPanel(lFlowLayout);
        panel.add(columnToggleButton);

        // Add filter checkboxes
        panel.add(new UILabel("  Show:"));
        panel.add(allCheckBox);
        panel.add(errorCheckBox);
        panel.add(warningCheckBox);

        toolBar.add(panel);

        messageEditor = new UIEditor();
        messageEditor.setCellEditor(ProjXUtil.MULTILINE_EDITOR);
        messageEditor.setColumnName("MESSAGE");

        startButton = new UIButton("Start");
        startButton.setImageTextGap(7);
        startButton.setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/start_app.png"));
        startButton.setBackground(null);
        startButton.eventAction().addListener(this, "doStartApplication");

        updateButton = new UIButton("Update");
        updateButton.setImage(UIImage.getImage("RELOAD_SMALL"));
        updateButton.setBackground(null);
        updateButton.setImageTextGap(7);
        updateButton.eventAction().addListener(this, "doForceUpdate");

        compilerLogButton = new UIButton("Compiler Log");
        compilerLogButton.setImage(UIImage.getImage("COPY_SMALL"));
        compilerLogButton.setBackground(null);
        compilerLogButton.setImageTextGap(7);
        compilerLogButton.eventAction().addListener(this, "doShowRecompileFile");
        
        UIFormLayout fl = new UIFormLayout();
        // The anchors split the page into three rows: the info label, the message table, which
        // takes all the free space, and the editor for the selected message at the bottom.
        fl.setAnchorConfiguration("t1=10,t-2=10");
        setLayout((ILayout)fl);
        
        add(labelInfo, fl.getConstraints(0, 0, -1, 0));
        
        add(messageTable, fl.getConstraints(0, 1, -1, -2));
        add(messageEditor, fl.getConstraints(0, -2, -1, -1));
        
        setPreferredSize(new UIDimension(720, 450));
	}

	/**
	 * Reads the error messages off the table cached_set and fill them to the columns.
	 * Invoked when the page becomes visible.
	 * 
	 * @throws Throwable If an exception occurs.
	 */
	public void init() throws Throwable
	{
		// Messages are loaded without filtering here, because the checkbox states are only set
		// further down. Filtering now would use the old selection.
		loadMessages(false);
		
		AbstractVisionX visionx = getWizardManager().getVisionX();
		LicenseInfo licenseInfo = visionx.getLicenseInformation();
		
		// A trial build or trial license counts as "dev". It switches off both debug start and
		// run, so the extra buttons are added only for full licenses.
		boolean bDevEnabled = visionx.isTrialBuild() || licenseInfo.isTrial();
		boolean bDebugEnabled = !bDevEnabled && VisionXUtil.isRuntimeDebugEnabled(getWizardManager());
		boolean bRunEnabled = !bDevEnabled && licenseInfo.hasFeature(ProductFeature.Development);
		
		if (bDebugEnabled || bRunEnabled)
		{
			// The buttons are removed first, because init runs each time the page is shown.
			// Without this, the buttons would be added twice.
			UIPanel btnPanel = getWizardFrame().getButtonPanel();
			btnPanel.remove(startButton);
			btnPanel.remove(updateButton);
			btnPanel.remove(compilerLogButton);
			
			UIFormLayout formLayout = (UIFormLayout)btnPanel.getLayout();
			int index = 0;
			
			// Start is placed only when debug is enabled. Update and Compiler Log then take the
			// next column indices, so there is never a gap in the button row.
			if (bDebugEnabled)
			{
				btnPanel.add(startButton, formLayout.getConstraints(index++, 0));
			}

			btnPanel.add(updateButton, formLayout.getConstraints(index++, 0));
			btnPanel.add(compilerLogButton, formLayout.getConstraints(index++, 0));
		}

		// loadMessages sets recompileFile, so this must run after it to reflect the current
		// application.
		compilerLogButton.setEnabled(recompileFile != null);

		// Show only the necessary columns
		columnToggleButton.setSelected(false);
		doToggleVisibleColumns();

		// With debug or run enabled, "All" starts checked and the error/warning boxes are only
		// preset for later. Otherwise only errors, and file access rows, are shown.
		if (bDebugEnabled || bRunEnabled)
		{
			allCheckBox.setSelected(true);
		    errorCheckBox.setSelected(true);
		    warningCheckBox.setSelected(false);
		}
		else
		{
		    allCheckBox.setSelected(false);
		    errorCheckBox.setSelected(true);
		    warningCheckBox.setSelected(false);
		}
		
		// Update the filter
		doApplyFilter();
	}

	/**
	 * Reads the error messages off the table cached_set and fill them to the columns. Invoked when the page becomes visible.
	 *
	 * @param bApplyFilter true, if the current filter shall be applied immediately
	 * @throws Throwable If an exception occurs.
	 */
	private void loadMessages(boolean bApplyFilter) throws Throwable
    {
		// The remote book is reloaded and then copied into memory. This way, the translated
		// display values can be written without touching the server data.
		IDataBook errorBook = getDataBook("errors");
		errorBook.reload();
		
        // The *_ORIG columns keep the untranslated values. Filtering and cell formatting compare
        // against these, so they keep working whatever the display language.
        MemDataBook memErrorBook = copyDataBook(errorBook, new ColumnDefinition("TYPE_ORIG"), new ColumnDefinition("CATEGORY_ORIG"), new ColumnDefinition("MESSAGE_ORIG"));
		// CURRENT_ROW keeps the selection on the row that was edited last, so setSelectedRow
		// inside the loop does not jump back.
		memErrorBook.setSelectionMode(SelectionMode.CURRENT_ROW);
		
		for (int row = 0, rowCount = memErrorBook.getRowCount(); row < rowCount; row++)
		{
			memErrorBook.setSelectedRow(row);
			// Each row gets its originals copied first, and then TYPE, CATEGORY and MESSAGE are
			// replaced by their translations. Both arrays must stay in the same column order.
			memErrorBook.setValues(
				new String[] {"MESSAGE_ORIG", "MESSAGE", "TYPE_ORIG", "TYPE", "CATEGORY_ORIG", "CATEGORY"
			    }, new Object[] {
			    	memErrorBook.getValue("MESSAGE"), translate(memErrorBook.getValueAsString("MESSAGE")), 
			    	memErrorBook.getValue("TYPE"), translate(memErrorBook.getValueAsString("TYPE")), 
			    	memErrorBook.getValue("CATEGORY"), translate(memErrorBook.getValueAsString("CATEGORY"))
			    }
			  );
		}

		// The rows are saved so the translated values count as stored before the book is made
		// read-only.
		memErrorBook.saveAllRows();
		memErrorBook.setSelectedRow(0);

		memErrorBook.setInsertEnabled(false);
		memErrorBook.setUpdateEnabled(false);
		memErrorBook.setDeleteEnabled(false);
		
		// Set the error book in the error table and the error editor
		messageTable.setDataBook(memErrorBook);
		messageEditor.setDataRow(memErrorBook);

		// The server returns a handle to the recompile log of the selected application. It can be
		// null, and then the Compiler Log button is disabled.
		recompileFile = (IFileHandle)getWizardManager().getVisionX().getConnection().call("resourceAccess", "getRecompileFile", new Object[] {(String)getDataBook("applications").getValue("ID")});

		if (bApplyFilter)
		{
			doApplyFilter();
		}
	}
	
	/**
	 * Starts the application.
	 *
	 * @throws Throwable If an exception occurs.
	 */
	public void doStartApplication() throws Throwable
	{
		// The wizard is closed first, and the launch is queued with invokeLater. This way, the
		// start runs after the wizard frame has gone.
		getWizardFrame().finishWizard();

		ApplicationLauncher launcher = new ApplicationLauncher(this);

		UIComponent.invokeLater(launcher);
	}

	/**
	 * Performs a hard update (force a recompilation).
	 * 
	 * @throws Throwable If an exception occurs.
	 */
	public void doForceUpdate() throws Throwable
	{
		AbstractVisionX visionx = getWizardManager().getVisionX();

		// The result is a Boolean that may be null. Only an explicit true reloads the application
		// and maybe finishes the wizard.
		Boolean bOk = (Boolean)visionx.getConnection().call("resourceAccess", "forceStrictUpdate", new Object[] {(String)getDataBook("applications").getValue("ID")});

		// The messages are always reloaded, even when the update failed, so the table shows the
		// compiler output of this run.
		loadMessages(true);

		if (bOk != null && bOk.booleanValue())
		{
			IDataBook applicationBook = getDataBook("applications");
			applicationBook.reload();

			// The wizard closes by itself only if the refreshed application row allows a start.
			if ("Y".equals(applicationBook.getValueAsString("ALLOW_START")))
			{
				getWizardFrame().finishWizard();
			}
		}
	}

	/**
	 * Creates a temporary file from the recompile file and opens it in the system's default application associated with its file type.
	 * 
	 * @throws Exception If an exception occurs
	 */
	public void doShowRecompileFile() throws Exception
	{
		if (recompileFile != null)
		{
			// The ID is used as the temp file prefix. deleteOnExit removes the copy when the JVM
			// ends.
			File logFile = File.createTempFile((String)getDataBook("applications").getValue("ID") + "_recompile_", ".txt");
			logFile.deleteOnExit();

			FileUtil.save(logFile, recompileFile.getInputStream());

			FileViewer.open(logFile);
		}
	}

	/**
	 * Toggle the visible columns when the user presses the toggle button.
	 */
	public void doToggleVisibleColumns()
	{
		// The advanced view adds TYPE and CATEGORY. The simple view, which init always restores,
		// shows only the message, the line and the path.
		if (columnToggleButton.isSelected())
		{
			messageTable.setColumnView(new ColumnView(new String[] {"TYPE", "MESSAGE", "LINE", "CATEGORY", "PATH"}));
		}
		else
		{
			messageTable.setColumnView(new ColumnView(new String[] {"MESSAGE", "LINE", "PATH"}));
		}
	}

	/**
	 * Filters the table depending on the selection of the "Error" and the "Warning" UICheckBoxes. If the "ALL" UICheckBox is checked, all Objects will be listed.
	 * 
	 * @throws Exception If an exception occurs
	 * @see #allCheckBox
	 * @see #errorCheckBox
	 * @see #warningCheckBox
	 */
	public void doApplyFilter() throws Exception
	{
		if (allCheckBox.isSelected())
		{
			messageTable.getDataBook().setFilter(null);
			errorCheckBox.setEnabled(false);
			warningCheckBox.setEnabled(false);
		}
		else
		{
			errorCheckBox.setEnabled(true);
			warningCheckBox.setEnabled(true);

			// File access rows are always part of the filter, even with both boxes unchecked. In
			// that case only those rows remain visible.
			ICondition condCond = new Equals("CATEGORY_ORIG", "File Access");

			if (errorCheckBox.isSelected())
			{
				condCond = condCond.or(new Equals("TYPE_ORIG", "Error"));
			}
			if (warningCheckBox.isSelected())
			{
				condCond = condCond.or(new Equals("TYPE_ORIG", "Warning"));
			}
			
			messageTable.getDataBook().setFilter(condCond);
		}
	}

	/**
	 * Format the table rows (error messages).
	 * 
	 * @param pDataBook The databook
	 * @param pPageKey the page key 
	 * @param pRow The current row
	 * @param pColumnName The column name
	 * @param pRowIndex The row index
	 * @param pColumnIndex The column index
	 * @return the cell format
	 * @throws ModelException If an exception occurs
	 */
	public ICellFormat doFormatErrors(IDataBook pDataBook, IDataPage pPageKey, IDataRow pRow, String pColumnName, int pRowIndex, int pColumnIndex) throws ModelException
	{
		// The *_ORIG columns are compared here, because the visible columns hold translated text.
		if ("File Access".equals(pRow.getValue("CATEGORY_ORIG")))
		{
			return CF_FILEACCESS;
		}
		else if ("Manifest was not found!".equals(pRow.getValue("MESSAGE_ORIG")))
		{
			return CF_MANIFEST;
		}	
		else
		{
			String sCategory = pRow.getValueAsString("CATEGORY_ORIG");
			
			// A category containing "Compiler" is coloured by its original type. The type is
			// expected to be non-null here.
			if (sCategory != null && sCategory.indexOf("Compiler") >= 0)
			{
				if (pRow.getValueAsString("TYPE_ORIG").equals("Error"))
				{
					return CF_COMPILER_ERROR;
				}
				else
				{
					return CF_COMPILER;
				}
			}
		}

		// A null result leaves the cell in its default format.
		return null;
	}

}   // UpdateApplicationPage
