package com.obnodor.visionx.wizards.report.generator;

import com.obnodor.util.ArrayUtil;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.util.type.FileUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.designer.SimpleJavaSource;
import com.obnodor.visionx.designer.UIDesigner;
import com.obnodor.visionx.wizard.WizardManager;

import java.io.File;
import java.io.FileInputStream;

import jvx.rad.io.IFileHandle;
import jvx.rad.io.RemoteFileHandle;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.IDataBook;
import jvx.rad.model.SortDefinition;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.condition.ICondition;
import jvx.rad.model.reference.ReferenceDefinition;

/**
 * Generates the report code.
 */
public abstract class AbstractFormGenerator extends AbstractReportGenerator
{

	// ---------------------------------------------------------
	// Initialization
	// ---------------------------------------------------------

	/**
	 * Creates a new instance of {@link AbstractFormGenerator}.
	 * 
	 * @param pWizardManager the parent wizard manager
	 * @param pProjectName the name of the project, where the report should be created
	 * @param pApplicationName the applicationname, which define where the report file should be stored
	 */
	public AbstractFormGenerator(WizardManager pWizardManager, String pProjectName, String pApplicationName)
	{
		super(pWizardManager, pProjectName, pApplicationName);
	}


	// ---------------------------------------------------------
	// Implementation
	// ---------------------------------------------------------
	
	/**
	 * Creates the workscreen action, which calls the report, and the lifecycle object action,
	 * which fills the report and returns the file.
	 * 
	 * @param pReport the saved file
	 * @param pDataBooks the list of all databooks involved
	 * @param pParam the param array, the first element tells whether the report is converted to PDF
	 * @throws Throwable if action could not be created
	 */
	@Override
	public void createAction(IFileHandle pReport, IDataBook[] pDataBooks, Object... pParam) throws Throwable
	{
		//Gets the designer
		UIDesigner designer = getWizardManager().getDesigner();
		
		//Synchronize the server
		designer.doSynchronizeServer();
		
		//Gets the workScreens dataBook 
		IDataBook workScreens = getDataBook("workScreens");

		//Gets the workScreenImports dataBook
		IDataBook workScreenImports = getDataBook("workScreenImports");

		//Gets the workScreenActions dataBook
		IDataBook workScreenActions = getDataBook("workScreenActions");

		//Gets the lifeCycleObjectActions dataBook
		IDataBook lifeCycleObjectActions = getDataBook("lifeCycleObjectActions");

		//Gets the lifeCycleObjectImports dataBook
		IDataBook lifeCycleObjectImports = getDataBook("lifeCycleObjectImports");

		//Gets the class for the workscreen
		SimpleJavaSource src = (SimpleJavaSource)workScreens.getValue("INSTANCES");

		//Gets the first databook
		IDataBook dataBookMaster = pDataBooks[0];
		
		// The master book name is used to build the names of both generated methods and of the
		// master fetch action.
		String dataBookName = dataBookMaster.getName();
		
		//Create a name for the new report-action
		String reportActionName = getUniqueMethodName(StringUtil.formatMethodName("getFormReport", dataBookName),
				workScreenActions);
		
		//Create a name for the corresponding lifecycle object
		String lifeCycleReportActionName  = getUniqueMethodName(StringUtil.formatMethodName("createFormReport", dataBookName),
				lifeCycleObjectActions);

		//Gets the action-name for the master databook of the report
		String masterActionName = StringUtil.formatMethodName("get", dataBookName);
		
		//The builder for the filter values
		StringBuilder filterValues = new StringBuilder();
		
		//The builder for the parameters
		StringBuilder params = new StringBuilder();
		
		//This builder stores the filter source code
		StringBuilder filter = new StringBuilder();
		
		//This builder stores the source for all storage nodes
		StringBuilder storageNodes = new StringBuilder();
		
		//Gets the primary key column names from the first data-book
		String[] keys = dataBookMaster.getRowDefinition().getPrimaryKeyColumnNames();
		
		// A master without primary key has no key values to filter by.
		if (keys == null)
		{
			keys = new String[0];
		}
		
		// The name of the master field in the workscreen source is used in the generated code to
		// read the key values on the client.
		String masterDBName = src.getFieldName(dataBookMaster);
		
		//first build the filter for all key-columns
		filter.append("snMaster.setFilter(");
		
		// Without key columns the master is not filtered.
		if (keys.length == 0)
		{
			filter.append("null");
		}
		
		//add all key columns to the filter
		for (int i = 0; i < keys.length; i++)
		{
			// Each key value is prefixed with a comma, so the list can be added right after the
			// action name in callAction.
			filterValues.append(", ");
			filterValues.append(masterDBName);
			filterValues.append(".getValue(\"");
			filterValues.append(keys[i]);
			filterValues.append("\")");
			
			// Each key column becomes one parameter of the server action, for example ID gives a
			// parameter named from "p" and ID.
			String paramName = StringUtil.convertToMethodName("p", keys[i]);
			
			//Get the column-definition from the key column
			ColumnDefinition columnDef = dataBookMaster.getRowDefinition().getColumnDefinition(keys[i]);
			
			//Gets java class for the definition
			Class<?> clazz = columnDef.getDataType().getTypeClass();
			
			//Adds the import
			addImport(clazz.getName(), lifeCycleObjectImports);
			
			// Parameters are joined by commas, with none before the first one.
			if (i > 0)
			{
				params.append(", ");
			}

			//Add the parameter
			params.append(clazz.getSimpleName());
			params.append(" ");
			params.append(paramName);
			
			if (i > 0)
			{
				// The conditions are chained: with two keys A and B this gives new Equals("A",
				// pA).and(new Equals("B", pB)).
				filter.append(".and(");
			}

			//Build filter
			filter.append("new Equals(\"");
			filter.append(keys[i]);
			filter.append("\", ");
			filter.append(paramName);
			filter.append(")");
			
			if (i > 0)
			{
				// The bracket opened by .and( is closed once the extra condition has been added.
				filter.append(")");
			}
		}
			
		filter.append(");\n\n");

		StringBuilder assignFilterSort = new StringBuilder();
		assignFilterSort.append("ArrayUtil<ICondition> liFilter = new ArrayUtil<ICondition>();\n");
		assignFilterSort.append("ArrayUtil<SortDefinition> liSort = new ArrayUtil<SortDefinition>();\n\n");
		
		// Every book after the first is a detail of the master and gets its own storage node and
		// loop definition.
		if (pDataBooks.length > 1)
		{
			addImport(Equals.class.getName(), lifeCycleObjectImports);
			addImport("com.obnodor.report.persist.DynamicValue", lifeCycleObjectImports);
			
			StringBuilder loopDefinition = new StringBuilder();
			
			//Add all details
			for (int i = 1, paramIdx = 0; 
					i < pDataBooks.length; i++, paramIdx++)
			{
				//Gets the master reference
				ReferenceDefinition masterRef = pDataBooks[i].getMasterReference();
				
				String[] detailColumns = masterRef.getColumnNames();
				// The detail and referenced column arrays are read pairwise by index, so both must
				// have the same length.
				String[] masterColumns = masterRef.getReferencedColumnNames();
				
				String detailName = getUniqueFieldName(StringUtil.firstCharUpper(pDataBooks[i].getName()));
				String loopName = getUniqueLoopName(pDataBooks[i].getName());
				
				String setAction  = StringUtil.formatMethodName("get", pDataBooks[i].getName());
				
				String conditionName = "cond" + detailName + "DetailFilter";
				
				storageNodes.append("StorageNode sn");
				storageNodes.append(detailName);
				storageNodes.append(" = new StorageNode(");
				storageNodes.append(setAction);
				storageNodes.append("());\n");
				storageNodes.append("sn");
				storageNodes.append(detailName);
				storageNodes.append(".setNullValue(\"\");\n");
				
				storageNodes.append("ICondition ");
				storageNodes.append(conditionName);
				storageNodes.append(";\n");
				
				storageNodes.append(conditionName);
				storageNodes.append(" = ");
				
				for (int j = 0; j < detailColumns.length; j++)
				{
					if (j > 0)
					{
						storageNodes.append(".and(");
					}

					storageNodes.append("new Equals(\"");
					storageNodes.append(detailColumns[j]);
					// DynamicValue takes the master column value for each master row while the
					// report is filled, so each detail node only gets the rows of that master.
					storageNodes.append("\", new DynamicValue(\"");
					storageNodes.append(masterColumns[j]);
					storageNodes.append("\"))");
					
					if (j > 0)
					{
						storageNodes.append(")");
					}						
				}
				
				storageNodes.append(";\n");
				
				// A filter set on the client is added to the master-detail link condition instead
				// of replacing it.
				storageNodes.append("if (pClientFilter.get(");
				storageNodes.append(paramIdx);				
				storageNodes.append(") != null)\n");
				storageNodes.append("{\n"); 
				storageNodes.append("\t");
				storageNodes.append(conditionName);
				storageNodes.append(" = ");
				storageNodes.append(conditionName);
				storageNodes.append(".and(pClientFilter.get(");
				storageNodes.append(paramIdx);
				storageNodes.append("));\n");
				storageNodes.append("}\n");
				
				storageNodes.append("sn");
				storageNodes.append(detailName);
				storageNodes.append(".setFilter(");
				storageNodes.append(conditionName);
				storageNodes.append(");\n");

				storageNodes.append("if (pClientSort.get(");
				storageNodes.append(paramIdx);				
				storageNodes.append(") != null)\n");
				storageNodes.append("{\n"); 
				storageNodes.append("\t");
				storageNodes.append("sn");			
				storageNodes.append(detailName);
				storageNodes.append(".setSort(");
				storageNodes.append("pClientSort.get(");
				storageNodes.append(paramIdx);
				storageNodes.append("));\n");
				storageNodes.append("}\n");
				
				String detailField = src.getFieldName(pDataBooks[i]);
				
				// On the client side the filter and sort of each detail are added in the same
				// order as the paramIdx on the server.
				assignFilterSort.append("liFilter.add(");
				assignFilterSort.append(detailField);
				assignFilterSort.append(".getFilter());\n");

				assignFilterSort.append("liSort.add(");
				assignFilterSort.append(detailField);
				assignFilterSort.append(".getSort());\n");
				
				loopDefinition.append("snMaster.setLoopDefinition(\"");				
				loopDefinition.append(loopName);
				loopDefinition.append("\", sn");
				loopDefinition.append(detailName);
				loopDefinition.append(");\n");				
			}
			
			storageNodes.append(loopDefinition);
		}
		
		src.addImport(IFileHandle.class.getName());
		src.addImport(ICondition.class.getName());
		src.addImport(SortDefinition.class.getName());
		src.addImport(ArrayUtil.class.getName());

		addImport(IFileHandle.class.getName(), workScreenImports);
		addImport(ICondition.class.getName(), workScreenImports);
		addImport(SortDefinition.class.getName(), workScreenImports);
		addImport(ArrayUtil.class.getName(), workScreenImports);

		// Each key value brings its own leading comma, so the lists always need one after the
		// action name or the last key value.
		filterValues.append(", liFilter, liSort");
		
		//Create the action for the workscreen
		workScreenActions.insert(false);
		workScreenActions.setValue("NAME", reportActionName);
		workScreenActions.setValue("DESCRIPTION", getWizardFrame().translate("Creates the " + 
				StringUtil.convertMethodNameToText(reportActionName) + "."));
		workScreenActions.setValue("EXCEPTION", "Throwable");
		workScreenActions.setValue("RETURN", IFileHandle.class.getSimpleName());
		// The screen is saved first, so the server fills the report from the stored data.
		workScreenActions.setValue("SOURCE", "save();\n" + 
		                                     assignFilterSort + 
		                                     "return (IFileHandle)getConnection().callAction(\"" + 
		                                     lifeCycleReportActionName + "\"" + filterValues + ");\n");

		addImport(Equals.class.getName(), lifeCycleObjectImports);
		addImport("com.obnodor.report.persist.StorageNode", lifeCycleObjectImports);
		addImport("com.obnodor.report.AbstractWorker", lifeCycleObjectImports);
		addImport("com.obnodor.rad.server.config.Configuration", lifeCycleObjectImports);
		addImport("jvx.rad.server.SessionContext", lifeCycleObjectImports);
		addImport(RemoteFileHandle.class.getName(), lifeCycleObjectImports);
		addImport(FileInputStream.class.getName(), lifeCycleObjectImports);
		addImport(File.class.getName(), lifeCycleObjectImports);
		addImport(IFileHandle.class.getName(), lifeCycleObjectImports);
		addImport(ICondition.class.getName(), lifeCycleObjectImports);
		addImport(SortDefinition.class.getName(), lifeCycleObjectImports);
		addImport(ArrayUtil.class.getName(), lifeCycleObjectImports);
		addImport(CommonUtil.class.getName(), lifeCycleObjectImports);

		String reportFileName = getShortFilename(pReport.getFileName());
		String saveCode = null;
		
		// The first param tells whether a PDF is made; it must be a Boolean, or the cast fails.
		boolean isPDF = (Boolean)pParam[0];
		
		if (isPDF)
		{
			addImport("com.obnodor.report.pdf.PdfConverter", lifeCycleObjectImports);

			//Convert the report to a PDF file
			saveCode = "PdfConverter conv = new PdfConverter();\n" + 
			           "conv.setConverterURL(SessionContext.getCurrentSessionConfig().getProperty(\"/application/topdf/url\"));\n" +
			           "conv.setConverterAuthKey(SessionContext.getCurrentSessionConfig().getProperty(\"/application/topdf/authkey\"));\n" +
			           "conv.convert(worker, rfh.getOutputStream());";
			
			//Set the new reportFileName
			reportFileName = FileUtil.removeExtension(reportFileName) + ".pdf";
		}
		else
		{
			saveCode = "worker.saveDocument(rfh.getOutputStream());";
		}
		
		// A comma only separates the filter and sort parameters from key parameters that come
		// before them.
		if (params.length() > 0)
		{
			params.append(", ");
		}
		
		params.append("ArrayUtil<ICondition> pClientFilter, ArrayUtil<SortDefinition> pClientSort");
		
		lifeCycleObjectActions.insert(false);
		lifeCycleObjectActions.setValue("NAME", lifeCycleReportActionName);
		lifeCycleObjectActions.setValue("DESCRIPTION", getWizardFrame().translate("Creates the " + 
				StringUtil.convertMethodNameToText(reportActionName) + "."));
		lifeCycleObjectActions.setValue("EXCEPTION", "Exception");
		lifeCycleObjectActions.setValue("PARAMETERS", params);
		lifeCycleObjectActions.setValue("RETURN", IFileHandle.class.getSimpleName());
		// The generated server action fills the template from the stored reports/screens folder
		// with the master node and writes the result into a RemoteFileHandle.
		lifeCycleObjectActions.setValue("SOURCE", 
				"StorageNode snMaster = new StorageNode(" + masterActionName + "());\n" +
				"snMaster.setNullValue(\"\");\n" +
				filter + storageNodes +				
				"AbstractWorker worker = AbstractWorker.getWorker(\"" + pReport.getFileName() + "\");\n" +
				"FileInputStream fis = null;\n" +
				"try\n{\n" +
				"\tfis = new FileInputStream(new File(\n" +
				"\t\tConfiguration.getApplicationZone(SessionContext.getCurrentSession().getApplicationName()).getDirectory(),\n" +
				"\t\t                                \"/reports/screens/" + pReport.getFileName() + "\"));\n" +
				"\tworker.loadDocument(fis);\n" +
				"\tworker.fillInData(snMaster);\n" +
				"}\nfinally\n{\n\tCommonUtil.close(fis);\n}\n" +
				"RemoteFileHandle rfh = new RemoteFileHandle(\"" + reportFileName + "\");\n" +
				saveCode + "\n" +
				"return rfh;\n");

		
		// Imports are saved before actions for both the workscreen and the lifecycle object; the
		// undo manager then backs up the designer state, or rolls it back if saving fails.
		try
		{
			workScreenImports.saveAllRows();
			workScreenActions.saveAllRows();

			lifeCycleObjectImports.saveAllRows();
			lifeCycleObjectActions.saveAllRows();
			
			designer.getUndoRedoManager().backup(designer.getSelectedComponent());
		}
		catch (Throwable t)
		{
			designer.getUndoRedoManager().restore(t);
		}
	}


}
