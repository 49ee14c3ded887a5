package com.obnodor.visionx.wizards.spreadsheet;

import com.obnodor.rad.model.mem.DataRow;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.util.type.FileUtil;
import com.obnodor.visionx.VisionXUtil;
import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardPage;

import jvx.rad.genui.UIImage;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.io.IFileHandle;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.event.DataRowEvent;

/**
 * The <code>SpreadsheetDataPage</code> is the page where the user can collect or load the data.
 * 
 */
public class SpreadsheetDataPage extends WizardPage
{

	/** the layout */
	private UIFormLayout layout = new UIFormLayout();

	/** the information label */
	private UILabel infoLabel = new UILabel();

	/** the data */
	private DataRow dataRow;

	/** the data editor */
	private UIEditor dataEditor = new UIEditor();

	/**
	 * Creates a new instance of <code>SpreadsheetDataPage</code>.
	 * 
	 * @param pWizard the parent wizard
	 * @throws Exception if construction fails
	 */
	public SpreadsheetDataPage(Wizard pWizard) throws Exception
	{
		super(pWizard);

		setName("Data definition");

		infoLabel.setText("Copy the desired data from your spreadsheet and paste it into the text area.");

		dataRow = new DataRow();
		dataRow.getRowDefinition().addColumnDefinition(new ColumnDefinition("DATA"));
		dataRow.eventValuesChanged().addListener(this, "doDataChanged");
		dataRow.addControl(this);

		dataEditor.setDataRow(dataRow);
		dataEditor.setColumnName("DATA");
		dataEditor.setCellEditor(VisionXUtil.MULTILINE_EDITOR);
		// Saving immediately makes every edit reach the row and thus the wizard data without an
		// explicit save.
		dataEditor.setSavingImmediate(true);

		UIButton loadFileButton = new UIButton("Load file");
		loadFileButton.setHorizontalAlignment(UIButton.ALIGN_LEFT);
		loadFileButton.setImageTextGap(10);
		loadFileButton.setImage(UIImage.getImage("/com/obnodor/visionx/images/loadfile.png"));
		loadFileButton.eventAction().addListener(this, "doLoad");

		setLayout(layout);
		add(infoLabel, layout.getConstraints(0, 0));
		add(dataEditor, layout.getConstraints(0, 2, -1, -3));
		layout.setVerticalGap(5);
		add(loadFileButton, layout.getLeftAlignedConstraints(0, -1));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isForwardAllowed() throws Exception
	{
		// Forward is allowed once data was entered or loaded, or when earlier data is still stored
		// under the old key; an empty page with neither blocks forward.
		return getWizardData("SPREADSHEET_DATA") != null ||
						getWizardData("SPREADSHEET_DATA_OLD") != null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isFinishAllowed() throws Throwable
	{
		// Finish needs both the wizard's own rule and the same data rule as forward, so finishing
		// without data is never possible.
		return super.isFinishAllowed() && isForwardAllowed();
	}

	/**
	 * Initializes the page and clears the data.
	 * 
	 * @throws Throwable if the initialization fails
	 */
	public void init() throws Throwable
	{
		// Setting null fires doDataChanged, so the stored wizard data becomes null too and forward
		// is blocked until new data arrives.
		dataRow.setValue("DATA", null);
	}


	/**
	 * Checks for modifications in the data.
	 * 
	 * @param pDataRowEvent the data row event
	 * @throws Throwable if the check fails
	 */
	public void doDataChanged(DataRowEvent pDataRowEvent) throws Throwable
	{
		// Only a real change of DATA is copied to the wizard data; events that leave the text
		// equal store nothing.
		if (!CommonUtil.equals(pDataRowEvent.getChangedDataRow().getValue("DATA"), pDataRowEvent.getOriginalDataRow().getValue("DATA")))
		{
			//the spreadsheet data have been changed!
			setWizardData("SPREADSHEET_DATA", dataRow.getValue("DATA"));
		}

	}

	/**
	 * Triggers the load data procedure.
	 * 
	 * @throws Throwable if the load fails
	 */
	public void doLoad() throws Throwable
	{
		// The launcher opens a file chooser and calls doLoadFile with the picked handle.
		getWizardManager().getVisionX().getLauncher().getFileHandle(this, "doLoadFile");
	}

	/**
	 * Loads the data from the specified file handle.
	 * 
	 * @param pFileHandle the file handle
	 * @throws Throwable if the data could not be loaded 
	 */
	public void doLoadFile(IFileHandle pFileHandle) throws Throwable
	{		
		// The extension is lower-cased so "CSV" and "Xlsx" match the same branches; a name without
		// an extension gives null and falls to the error branch.
		String sExtension = FileUtil.getExtension(pFileHandle.getFileName());
		if (sExtension != null)
		{
			sExtension = sExtension.toLowerCase();
		}
		
		if ("csv".equals(sExtension))
		{
			// CSV text is put into the editor as read, using the platform default charset.
			dataRow.setValue("DATA", new String(FileUtil.getContent(pFileHandle.getInputStream())));
		}
		else if ("xls".equals(sExtension) || "xlsx".equals(sExtension))
		{
			// Excel files are parsed remotely by the "spreadsheet" object's "parse" call, which is
			// expected to return the text form of the sheet.
			String sValues = (String)getWizardManager().getVisionX().
					getConnection().call("spreadsheet", "parse", new Object[] {pFileHandle});
			
			// Writing the row value triggers doDataChanged, which stores the text as wizard data.
			dataRow.setValue("DATA", sValues);
		}
		else
		{
			getWizardManager().getVisionX().showError(getWizardManager().getCurrentWizardFrame(),
					"Only files with the extensions 'csv', 'xls' and 'xlsx' are supported!");
		}
		
	}


} // SpreadsheetDataPage
