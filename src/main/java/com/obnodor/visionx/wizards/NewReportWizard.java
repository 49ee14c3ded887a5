package com.obnodor.visionx.wizards;

import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.util.ArrayUtil;
import com.obnodor.visionx.AbstractVisionX;
import com.obnodor.visionx.ProductFeature;
import com.obnodor.visionx.VisionXUtil;
import com.obnodor.visionx.beans.LicenseInfo;
import com.obnodor.visionx.components.task.Task;
import com.obnodor.visionx.wizard.DecisionWizardPage;
import com.obnodor.visionx.wizard.DecisionWizardPage.DecisionEntry;
import com.obnodor.visionx.wizard.RedirectPage;
import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardManager;
import com.obnodor.visionx.wizards.report.ColumnSelectionPage;
import com.obnodor.visionx.wizards.report.FormDetailTablesPage;
import com.obnodor.visionx.wizards.report.FormReportPage;
import com.obnodor.visionx.wizards.report.FormXlsOptionsPage;
import com.obnodor.visionx.wizards.report.ListReportPage;
import com.obnodor.visionx.wizards.report.MasterDetailReportPage;
import com.obnodor.visionx.wizards.report.MasterDetailTemplateOptionsPage;
import com.obnodor.visionx.wizards.report.generator.AbstractReportGenerator;

import java.lang.reflect.Constructor;
import java.util.HashMap;

import jvx.rad.genui.UIImage;
import jvx.rad.genui.UIInsets;
import jvx.rad.genui.celleditor.UILinkedCellEditor;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.io.IFileHandle;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.ColumnView;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.reference.ReferenceDefinition;
import jvx.rad.model.ui.ITableControl;

/**
 * The {@link NewReportWizard} creates a new report in an existing application.
 * No restrictions like special form elements are enforced by this wizard.
 */
public class NewReportWizard extends Wizard
{
	/** the page for choosing the report layout */
	private DecisionWizardPage layoutPage;
	
	/** the page information about list reports */
	private ListReportPage listPage;
	/** the page for information about master/detail reports */
	private MasterDetailReportPage masterDetailPage;
	/** options regarding the template creation (e.g. add new page) */
	private MasterDetailTemplateOptionsPage masterDetailOptionsPage;
	/** page that selects details being added */
	private FormDetailTablesPage formDetailTablesPage;
	/** page that selects master columns */
	private ColumnSelectionPage columnSelectionPage;
	/** page for information about form reports */
	private FormReportPage formPage;
	
	/** the generator used to create the necessary report files */
	private AbstractReportGenerator generator;

	/** the options for Xls export */
	private FormXlsOptionsPage xlsOptionsPage;
	
	/** RedirectPage to finish the pdf settings */
	private RedirectPage redirectPage;
	
	/** the data book that holds all available formats */
	private MemDataBook formatDataBook;
	/** the row holding the selected format */
	private IDataRow formatRow;
	/** the editor holding the dropdown for the format selection */
	private UIEditor formatEditor;
	/** Flag whether PDF has been configured */
	private boolean pdfConfigured;

	/**
	 * Creates a new instance of {@link NewReportWizard}.
	 * 
	 * @param wizardManager the wizard manager
	 * @throws Exception if the wizard could not be initialized
	 */
	public NewReportWizard(WizardManager wizardManager) throws Exception
	{
		super(wizardManager);
		
		setTitle("Create Report");
		setDescription("This wizard helps you to create a report.");
		setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/report.png"));
		
		layoutPage = new DecisionWizardPage(this);
		layoutPage.setName("Choose layout");
		layoutPage.eventWizardPagesUpdated().addListener(this, "doSelectionChanged");
		
		listPage = new ListReportPage(this);

		masterDetailPage = new MasterDetailReportPage(this);
		masterDetailOptionsPage = new MasterDetailTemplateOptionsPage(this);
		
		formPage = new FormReportPage(this);
		formDetailTablesPage = new FormDetailTablesPage(this);
		
		columnSelectionPage = new ColumnSelectionPage(this);

		xlsOptionsPage = new FormXlsOptionsPage(this);
		
		DecisionEntry entryList    = new DecisionEntry(UIImage.getImage("/com/obnodor/visionx/images/wizards/report/list.png"), "<html>A simple <b>list</b></html>", null, listPage, columnSelectionPage);
		DecisionEntry entryDetails = new DecisionEntry(UIImage.getImage("/com/obnodor/visionx/images/wizards/report/masterdetail.png"), "<html>A <b>list with detail</b> information</html>", null, masterDetailPage, columnSelectionPage, masterDetailOptionsPage);
		DecisionEntry entryForm    = new DecisionEntry(UIImage.getImage("/com/obnodor/visionx/images/wizards/report/form.png"), "<html>A detailed <b>form</b></html>", null, formPage, formDetailTablesPage, columnSelectionPage);
		
		layoutPage.addDecisionEntry(entryList);
		layoutPage.addDecisionEntry(entryDetails);
		layoutPage.addDecisionEntry(entryForm);
		
		layoutPage.setDescription("Select the layout for your report.");
		
		addWizardPage(layoutPage);
		
		// Init format data book and editor
		formatDataBook = new MemDataBook();
		formatDataBook.setName("format");
		formatDataBook.getRowDefinition().addColumnDefinition(new ColumnDefinition("FORMAT"));
		formatDataBook.getRowDefinition().addColumnDefinition(new ColumnDefinition("EXTENSION"));
		formatDataBook.open();
		
		// build format list
		formatDataBook.insert(false);
		// The plain document format is always available, so the data book has at least one row.
		formatDataBook.setValues(new String[] {"FORMAT", "EXTENSION"}, new Object[] {translate("Document"), "rtf"});
		
        LicenseInfo licenseInfo = getWizardManager().getVisionX().getLicenseInformation();
        
		if (licenseInfo.hasFeature(ProductFeature.PdfReporting))
		{
			formatDataBook.insert(false);
			formatDataBook.setValues(new String[] {"FORMAT", "EXTENSION"}, new Object[] {translate("Document as PDF"), "rtfpdf"});	
		}
		
		if (licenseInfo.hasFeature(ProductFeature.XlsReporting))
		{
			formatDataBook.insert(false);
			formatDataBook.setValues(new String[] {"FORMAT", "EXTENSION"}, new Object[] {translate("Spreadsheet"), "xls"});	
		}
	
		// This PDF entry is added after the spreadsheet entry so the list reads document, document
		// PDF, spreadsheet, spreadsheet PDF, XML.
		if (licenseInfo.hasFeature(ProductFeature.PdfReporting))
		{
			formatDataBook.insert(false);
			formatDataBook.setValues(new String[] {"FORMAT", "EXTENSION"}, new Object[] {translate("Spreadsheet as PDF"), "xlspdf"});	
		}
		
		if (licenseInfo.hasFeature(ProductFeature.XmlReporting))
		{
			formatDataBook.insert(false);
			formatDataBook.setValues(new String[] {"FORMAT", "EXTENSION"}, new Object[] {translate("XML"), "xml"});	
		}
		
		formatDataBook.saveAllRows();
		
		// When spreadsheet or XML formats are present, the extension column is shown alongside the
		// name.
		if (licenseInfo.hasFeature(ProductFeature.XlsReporting) || licenseInfo.hasFeature(ProductFeature.XmlReporting))
		{
			// displaying the extension avoids any ambiguity in format..
			formatDataBook.getRowDefinition().setColumnView(ITableControl.class, new ColumnView("EXTENSION", "FORMAT"));
		}
		else
		{
			// only document formats - the name is enough
			formatDataBook.getRowDefinition().setColumnView(ITableControl.class, new ColumnView("FORMAT"));
		}
		
		UILinkedCellEditor cellEditor = new UILinkedCellEditor();
		cellEditor.setLinkReference(new ReferenceDefinition(new String[] {"FORMAT", "EXTENSION"}, formatDataBook, new String[] {"FORMAT", "EXTENSION"}));
		cellEditor.setTableHeaderVisible(false);
		
		formatDataBook.getRowDefinition().getColumnDefinition("FORMAT").getDataType().setCellEditor(cellEditor);
		formatDataBook.getRowDefinition().getColumnDefinition("EXTENSION").getDataType().setCellEditor(VisionXUtil.REPORT_EDITOR);
		
		// This detached row holds the chosen format; its value changes drive page visibility.
		formatRow = formatDataBook.createEmptyDataRow(null);

		// change wizard pages based on the selection
		formatRow.addControl(layoutPage);
		formatRow.eventValuesChanged().addListener(this, "doUpdateWizardPageVisibility");
		
		UILabel labelFormat = new UILabel("Choose format");

		formatEditor = new UIEditor();
		formatEditor.setDataRow(formatRow);
		formatEditor.setColumnName("FORMAT");
		if (licenseInfo.hasFeature(ProductFeature.PdfReporting))
		{
			// Integer.MIN_VALUE leaves the height unconstrained; the wider size fits the longer
			// PDF format labels.
			formatEditor.setMinimumSize(160, Integer.MIN_VALUE);
		}
		else
		{
			formatEditor.setMinimumSize(130, Integer.MIN_VALUE);
		}
		// The format chooser is only shown when there is more than one format to pick from.
		if (formatDataBook.getRowCount() > 1)
		{
			UIPanel topPanel = layoutPage.getTopPanel();

			topPanel.getLayout().setMargins(new UIInsets(0, 0, 8, 0));

			topPanel.add(labelFormat);
			topPanel.add(formatEditor);	
		}
	}

	@Override
	public void startWizard() throws Throwable
	{
		super.startWizard();
		
		// reset generator
		generator = null;
		
		// initialize pages if not done already
		masterDetailOptionsPage.init();
		columnSelectionPage.init();
		formDetailTablesPage.init();
		xlsOptionsPage.init();
		
		// reset selection
		layoutPage.setSelectedIndex(0);

		// add watchers to make sure the pages are properly updated
		getWizardManager().eventWizardData("REPORT_DATABOOKS").addListener(this, "doDataBooksChanged");
		getWizardManager().eventWizardData("REPORT_DETAILDATABOOKS").addListener(this, "doDetailDataBooksChanged");
		
		// set values according to the first item - although that should be auto-filled...
		formatRow.setValues(new String[] {"FORMAT", "EXTENSION"}, formatDataBook.getDataRow(0).getValues(new String[] {"FORMAT", "EXTENSION"}));

		AbstractVisionX visionX = getWizardManager().getVisionX();
        if (visionX.getLicenseInformation().hasFeature(ProductFeature.PdfReporting))
        {
		    setWizardData("SETTINGS_PDF", Boolean.TRUE);
		    
		    // The server reports whether PDF conversion is configured; if not, a redirect to the
		    // settings wizard is prepared.
		    pdfConfigured = (Boolean)visionX.getConnection().call("settings", "isToPDFConfigured");
		    
		    if (!pdfConfigured)
		    {
		        SettingsWizard pdfSettingsWizard = new SettingsWizard(getWizardManager());
		        
		        redirectPage = new RedirectPage(this, pdfSettingsWizard);
		        redirectPage.setPreferredSize(20, 20);
		    }
		}
		else
		{
            setWizardData("SETTINGS_PDF", null);
            // Without the PDF feature PDF counts as configured, so doUpdateWizardPageVisibility
            // never touches the null redirectPage.
            pdfConfigured = true;
		}
	}
	
	@Override
	public void finishWizard() throws Throwable
	{
		super.finishWizard();
		
		String sExpectedTemplate = formatRow.getValueAsString("EXTENSION").toLowerCase();
		
		// A trailing "pdf" is stripped to find the generator package, e.g. "rtfpdf" becomes "rtf"
		// and "xlspdf" becomes "xls"; PDF output is passed to the actions separately.
		if (sExpectedTemplate.indexOf("pdf") > 0)
		{
			sExpectedTemplate = sExpectedTemplate.substring(0, sExpectedTemplate.length() - 3);
		}
		
		// The generator class is found by name in a subpackage named after the format, e.g.
		// "<generator package>.rtf.ListGenerator".
		String sPackage = AbstractReportGenerator.class.getPackage().getName() + "." + sExpectedTemplate + ".";
		
		String sClassName;
		
		switch (layoutPage.getSelectedIndex())
		{
			case 0: sClassName = sPackage + "ListGenerator";
				break;
			case 1: sClassName = sPackage + "MasterDetailGenerator";
				break;
			case 2: sClassName = sPackage + "FormGenerator";
				break;
			default:
				throw new IllegalArgumentException("Unsupported layout: " + layoutPage.getSelectedIndex());
		}
		
		try
		{
			// Every generator must offer a public constructor taking (WizardManager, String,
			// String): the application name and the work screen name.
			Constructor<?> sConstructor = Class.forName(sClassName).getConstructor(WizardManager.class, String.class, String.class);
			
			generator = (AbstractReportGenerator)sConstructor.newInstance(getWizardManager(), getDataBook("applications").getValue("NAME"), getDataBook("workScreens").getValue("NAME"));
		}
		catch (Exception e)
		{
			throw new Exception("Report generator was not found!", e);
		}
		
		if (redirectPage != null && !pdfConfigured && isPdfFormat())
		{
		    // finish PDF settings wizard
		    redirectPage.getNextWizard().finishWizard();
		}
		
		addTask(new Task("Create template", this, "processCreateTemplate"));
		addTask(new Task("Create actions", this, "processCreateAction"));
		
		// The final true marks this task differently from the two before it; it opens the action
		// wizard for the new template.
		Task task = new Task("Assign report action", this, "processStartAssignReportAction", true);
		addTask(task);
	}
	
	/**
	 * Uses the report-generator to create the template
	 * 
	 * @throws Throwable if the template cannot be created or the communication fails
	 */
	public void processCreateTemplate() throws Throwable
	{
		IFileHandle fileHandle = null;
		
		switch (layoutPage.getSelectedIndex())
		{
			case 0:
				fileHandle = generator.createTemplate(
						columnSelectionPage.getTableInfo(listPage.getSelectedDataBook()),
						columnSelectionPage.getCalculatedFields());
				break;
				
			case 1:
				if (isDocumentFormat())
				{
					fileHandle = generator.createTemplate(
							columnSelectionPage.getTableInfo(masterDetailPage.getSelectedMasterDataBook()),
							columnSelectionPage.getTableInfo(masterDetailPage.getSelectedDetailDataBook()),
							masterDetailOptionsPage.isNewPage(), 
							columnSelectionPage.getCalculatedFields());						
				}
				else
				{
					fileHandle = generator.createTemplate(
							columnSelectionPage.getTableInfo(masterDetailPage.getSelectedMasterDataBook()),
							columnSelectionPage.getTableInfo(masterDetailPage.getSelectedDetailDataBook()),
							columnSelectionPage.getCalculatedFields());						
				}
				
				break;

			case 2: 
				if (isSpreadsheetFormat())
				{
					fileHandle = generator.createTemplate(columnSelectionPage.getTableInfos(),
					                                      xlsOptionsPage.isNewSheet() && indexOfPage(xlsOptionsPage) >= 0,
					                                      columnSelectionPage.getCalculatedFields());					
				}
				else
				{
					fileHandle = generator.createTemplate(columnSelectionPage.getTableInfos(), 
					                                      columnSelectionPage.getCalculatedFields());	
				}
				
				break;
				
			// An unknown layout leaves the template null; processCreateAction then reads it
			// without a check.
			default:
		}
		
		setWizardData("REPORT_TEMPLATE", fileHandle);
	}
	
	/**
	 * Uses the report-generator to create any necessary actions
	 * 
	 * @throws Throwable if the actions cannot be created or the communication fails
	 */
	public void processCreateAction() throws Throwable
	{
		switch (layoutPage.getSelectedIndex())
		{
			case 0:
				generator.createAction(
						(IFileHandle)getWizardData("REPORT_TEMPLATE"), 
						(IDataBook[])getWizardData("REPORT_DATABOOKS"),
						listPage.isFilterMaster(),
						isPdfFormat());
				break;
			case 1:
				if (isDocumentFormat())
				{
					generator.createAction(
							(IFileHandle)getWizardData("REPORT_TEMPLATE"), 
							(IDataBook[])getWizardData("REPORT_DATABOOKS"),
							masterDetailPage.isFilterMasterMaster(),
							masterDetailPage.isFilterMaster(),
							masterDetailOptionsPage.isNewPage(),
							isPdfFormat());
				}
				else
				{
					generator.createAction(
							(IFileHandle)getWizardData("REPORT_TEMPLATE"), 
							(IDataBook[])getWizardData("REPORT_DATABOOKS"),
							masterDetailPage.isFilterMasterMaster(),
							masterDetailPage.isFilterMaster(),
							Boolean.FALSE,
							isPdfFormat());
				}
				break;
			case 2: 
				// Form reports use the master and detail data books together in one array.
				IDataBook[] sDataBooks = ArrayUtil.addAll((IDataBook[])getWizardData("REPORT_DATABOOKS"), (IDataBook[])getWizardData("REPORT_DETAILDATABOOKS"));

				generator.createAction(
						(IFileHandle)getWizardData("REPORT_TEMPLATE"),
						sDataBooks,
						isPdfFormat());
				break;
		}
		
		// The template is backed up under /reports/screens/, the same path
		// processStartAssignReportAction searches for.
		getWizardManager().getDesigner().getUndoRedoManager().backupReportTemplate("/reports/screens/" + ((IFileHandle)getWizardData("REPORT_TEMPLATE")).getFileName(), false, true);
	}
	
	/**
	 * Executed at the end of the wizard, this process starts the {@link ReportActionWizard}
	 * in order to allow the developer to configure the new report
	 * @throws Throwable if the wizard cannot be shown
	 */
	public void processStartAssignReportAction() throws Throwable 
	{
        MemDataBook sAvailableReports = getWizardManager().getDesigner().getAvailableReports();
        
        IFileHandle fileHandle = (IFileHandle)getWizardData("REPORT_TEMPLATE");
    
        if (fileHandle != null)
        {
            // The action wizard is only opened if the new template appears among the designer's
            // available reports.
            int nRow = sAvailableReports.searchNext(new Equals("FILENAME", "/reports/screens/" + fileHandle.getFileName()));
            
            if (nRow >= 0)
            {
                HashMap<String, Object> data = new HashMap<String, Object>();
                data.put("REPORT_DATA", sAvailableReports.getDataRow(nRow));
                getWizardManager().showWizard(ReportActionWizard.class, data);
            }
        }
	}
	
	/**
	 * @return <code>true</code> if a document was selected
	 * @throws ModelException if the format cannot be read
	 */
	private boolean isDocumentFormat() throws ModelException
	{
		return "rtf".equals(formatRow.getValue("EXTENSION")) || "rtfpdf".equals(formatRow.getValue("EXTENSION"));
	}
	
	/**
	 * @return <code>true</code> if a spreadsheet was selected
	 * @throws ModelException if the format cannot be read
	 */
	private boolean isSpreadsheetFormat() throws ModelException
	{
		// "xlsx" and "xlsxpdf" are accepted too, though the format list only offers "xls" and
		// "xlspdf".
		return "xls".equals(formatRow.getValue("EXTENSION")) || "xlsx".equals(formatRow.getValue("EXTENSION")) || "xlspdf".equals(formatRow.getValue("EXTENSION")) || "xlsxpdf".equals(formatRow.getValue("EXTENSION"));
	}
	
	/**
	 * @return <code>true</code> if a pdf was selected
	 * @throws ModelException if the format cannot be read
	 */
	private boolean isPdfFormat() throws ModelException
	{
		return "rtfpdf".equals(formatRow.getValue("EXTENSION")) || "xlspdf".equals(formatRow.getValue("EXTENSION")) || "xlsxpdf".equals(formatRow.getValue("EXTENSION"));
	}
	
	/**
	 * Called when the user changed the selected layout.
	 * Triggers the page builder for the appropriate layout. 
	 * 
	 * @throws Exception if the pages cannot be built.
	 */
	public void doSelectionChanged() throws Exception
	{
		switch (layoutPage.getSelectedIndex())
		{
			case 0:
				listPage.init();
				break;
			case 1:
				masterDetailPage.init();
				break;
			case 2:
				formPage.init();
				break;
			default:
				throw new IllegalArgumentException("Invalid selection!");
		}
		
		// Layout changes also update format-dependent pages, because the options page depends on
		// both layout and format.
		doUpdateWizardPageVisibility();
	}
	
	/**
	 * Updates the visibility of certain pages based on the current format selection
	 * @throws ModelException if the format cannot be read
	 */
	public void doUpdateWizardPageVisibility() throws ModelException
	{
		boolean sDocument = isDocumentFormat();
		
		int nSelectedIndex = layoutPage.getSelectedIndex();
		
		// Template options (such as a new page per master) only apply to master/detail documents.
		if (sDocument && (nSelectedIndex == 1))
		{
			addWizardPage(masterDetailOptionsPage);
		}
		else
		{
			removeWizardPage(masterDetailOptionsPage);
		}
		
		if (!pdfConfigured)
		{
			if (isPdfFormat())
			{
				// The PDF settings redirect is placed right after the layout page, so it comes
				// before the layout-specific pages.
				addWizardPage(indexOfPage(layoutPage) + 1, redirectPage);
			}
			else
			{
				removeWizardPage(redirectPage);
			}
		}
	}

	/**
	 * Updates the page availability after datasource selection has changed
	 *  
	 * @throws ModelException if the pages cannot hide
	 */
	public void doDataBooksChanged() throws ModelException
	{
		// Detail tables only matter for form layouts; they come directly after the form page when
		// any details exist.
		if (layoutPage.getSelectedIndex() == 2)
		{
			if (formDetailTablesPage.isEmpty())
			{
				removeWizardPage(formDetailTablesPage);
			}
			else
			{
				addWizardPage(indexOfPage(formPage) + 1, formDetailTablesPage);
			}
		}
		else
		{
			removeWizardPage(formDetailTablesPage);
		}
	}
	
	/**
	 * Called whenever the detail datasources change.
	 * Shows the xls options page only for form reports in spreadsheet format
	 * with selected details.
	 * @param sKey the key
	 * @param pValue the old value
	 * @param pNewValue the new value
	 *  
	 * @throws ModelException if the format cannot be read
	 */
	public void doDetailDataBooksChanged(String sKey, Object pValue, Object pNewValue) throws ModelException
	{
		if (isSpreadsheetFormat() && layoutPage.getSelectedIndex() == 2)
		{
			// A null new value means no details are selected, so there is no sheet option to
			// offer.
			if (pNewValue != null)
			{
				addWizardPage(xlsOptionsPage);
			}
			else
			{
				removeWizardPage(xlsOptionsPage);
			}
		}
		else
		{
			removeWizardPage(xlsOptionsPage);
		}
	}
}
