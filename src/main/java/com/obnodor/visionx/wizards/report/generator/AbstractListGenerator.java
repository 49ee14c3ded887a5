/*
 * Generates a list report over one server databook by adding two methods to designer databooks.
 * The first is a work-screen action that calls the server with the client databook's filter and
 * sort, plus master key values when requested. The second is a life-cycle object action that puts
 * the detail getter's rows into a StorageNode, fills a report template and returns a
 * RemoteFileHandle. createAction builds three text buffers side by side: the client call
 * arguments, the server method parameters and the filter setup code, and their order must stay
 * aligned. It then inserts one row into each action databook, adds import rows and saves all four
 * databooks. pParameter[0] switches on the master-key restriction and pParameter[1] switches on
 * PDF output.
 */
package com.obnodor.visionx.wizards.report.generator;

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
import jvx.rad.model.IDataBook;
import jvx.rad.model.SortDefinition;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.condition.ICondition;
import jvx.rad.model.reference.ReferenceDefinition;

/**
 * The <code>AbstractListGenerator</code> creates the actions for a list report.
 * 
 */
public abstract class AbstractListGenerator
extends AbstractReportGenerator
{

  /**
   * Creates an new instance of <code>AbstractListGenerator</code>.
   * 
   * @param pWizardManager the WizardManager
   * @param pApplicationName the application name
   * @param pWorkScreenName the work screen name
   */
  public AbstractListGenerator(WizardManager pWizardManager, String pApplicationName, String pWorkScreenName)
  {
    super(pWizardManager, pApplicationName, pWorkScreenName);
  }

  @Override
  public void createAction(IFileHandle pFileHandle, IDataBook[] pDataBooks, Object... pParameter) throws Throwable
  {
    UIDesigner            designer = getWizardManager().getDesigner();
    // The designer is synchronized with the server before any of the databooks below is fetched or
    // searched for existing names and imports.
    designer.doSynchronizeServer();
    IDataBook             workScreens = getDataBook("workScreens");
    IDataBook             workScreenImports = getDataBook("workScreenImports");
    IDataBook             workScreenActions = getDataBook("workScreenActions");
    IDataBook             lifeCycleObjectActions = getDataBook("lifeCycleObjectActions");
    IDataBook             lifeCycleObjectImports = getDataBook("lifeCycleObjectImports"); 
   
    // The work-screen row's INSTANCES value serves as the screen's Java source model; it maps
    // client databooks to field names and also receives the IFileHandle import directly.
    SimpleJavaSource      sourceGenerator = (SimpleJavaSource)workScreens.getValue("INSTANCES");
    
    IDataBook             detailDataBook = pDataBooks[0];
   
    String                detailDataBookName = detailDataBook.getName();
        
    // If the formatted name already exists in NAME, getUniqueMethodName replaces every "Report" in
    // it with "Report2", then "Report3", and so on until no row matches.
    String                serverMethodName = getUniqueMethodName(StringUtil.formatMethodName("getListReport", detailDataBookName), workScreenActions);

    // This name is checked against lifeCycleObjectActions separately, so the screen and server
    // names can end up with different numeric suffixes.
    String                lifeCycleMethodName = getUniqueMethodName(StringUtil.formatMethodName("createListReport", detailDataBookName), lifeCycleObjectActions);
    
    String                detailGetter = StringUtil.formatMethodName("get", detailDataBookName);
    
    StringBuilder         callMethodLine = new StringBuilder();
    
    StringBuilder         lifeCycleParameter = new StringBuilder();
    
    StringBuilder         storageNodeSetup = new StringBuilder();
        
    //
    // Screen Action
    //

    String detailFieldName = sourceGenerator.getFieldName(detailDataBook);
    // The generated client call refers to the databook through its field in the screen source, so
    // generation stops when no field is found.
    if (detailFieldName == null)
    {
      throw new RuntimeException("Can't detect field name for databook with name '" + (detailDataBook != null ? detailDataBook.getName() : "null") + "'");
    }
    
    //the call detail method
    callMethodLine.append(", ");
    // Each argument starts with ", " because the action name is emitted first in the generated
    // callAction.
    callMethodLine.append(detailFieldName);
    callMethodLine.append(".getFilter(), ");
    callMethodLine.append(detailFieldName);
    callMethodLine.append(".getSort()");
    
    //the life cycle method parameter
    lifeCycleParameter.append("ICondition pFilter");
    // The server parameters must list the same values in the same order as callMethodLine, since
    // callAction hands them over positionally.
    lifeCycleParameter.append(", SortDefinition pSort");
    
    // pParameter[0] must be a non-null Boolean, because unboxing null throws NullPointerException.
    // When it is true, the report is limited to rows matching the current master row's key values.
    if ((Boolean)pParameter[0])
    {
      ReferenceDefinition     detailMasterReference = detailDataBook.getMasterReference();
      
      // columns holds the detail's link columns and referencedColumns the matching master columns
      // at the same index.
      String[]                columns = detailMasterReference.getColumnNames();
      String[]                referencedColumns = detailMasterReference.getReferencedColumnNames();
      String                  masterField = sourceGenerator.getFieldName(detailMasterReference.getReferencedDataBook());
      String                  parameterName;
      Class                   type;
      
      addImport(Equals.class.getName(), lifeCycleObjectImports);
      
      storageNodeSetup.append("ICondition condFilter;\n");
      storageNodeSetup.append("condFilter = ");

      // For each link column the loop adds one client argument (the master field's current value),
      // one typed server parameter and one Equals term, which keeps all three lists aligned.
      for (int i = 0; i < columns.length; i++)
      {
        //the master value in the client command
        callMethodLine.append(", ");
        callMethodLine.append(masterField);
        callMethodLine.append(".getValue(\"");
        callMethodLine.append(referencedColumns[i]);
        callMethodLine.append("\")");
        
        //the parameter name
        parameterName = StringUtil.convertToMethodName("p", columns[i]);
        
        //the parameter type
        type = detailMasterReference.getReferencedDataBook().getRowDefinition().getColumnDefinition(referencedColumns[i]).getDataType().getTypeClass();
        
        // The parameter type is the master column's data type class; it is imported so that its
        // simple name compiles in the generated signature.
        addImport(type.getName(), lifeCycleObjectImports);
        
        //the parameter part of life cycle command
        lifeCycleParameter.append(", ");
        lifeCycleParameter.append(type.getSimpleName());
        lifeCycleParameter.append(" ");
        lifeCycleParameter.append(parameterName);
        
        // Terms after the first are chained as .and(...), and the closing parenthesis is added
        // below; for columns A and B the result is new Equals("A", …).and(new Equals("B", …)).
        if (i > 0)
        {
          storageNodeSetup.append(".and(");
        }
        
        //storage node setup part of life cycle command
        storageNodeSetup.append("new Equals(\"");
        storageNodeSetup.append(columns[i]);
        storageNodeSetup.append("\", ");
        storageNodeSetup.append(parameterName);
        storageNodeSetup.append(")");
        
        if (i > 0)
        {
          storageNodeSetup.append(")");
        }
      }

      // The caller's filter is ANDed onto the key condition only when it is non-null, and the
      // combined condition becomes snList's filter.
      storageNodeSetup.append(";\n");
      storageNodeSetup.append("if (pFilter != null)\n{\n\t");
      storageNodeSetup.append("condFilter = condFilter.and(pFilter);\n");
      storageNodeSetup.append("}\n");
      storageNodeSetup.append("snList.setFilter(condFilter);\n");
    }
    else
    {
      // Without a master restriction, the client's filter is passed straight to the storage node.
      storageNodeSetup.append("snList.setFilter(pFilter);\n");
    }
    
    // IFileHandle is the return type of the screen method, so it is imported both into the screen
    // source model and into the work-screen import rows.
    sourceGenerator.addImport(IFileHandle.class.getName());
    addImport(IFileHandle.class.getName(), workScreenImports);

    // A new row is inserted, and the setValue calls below fill it before the saves at the end.
    workScreenActions.insert(false);
      
    workScreenActions.setValue("NAME", serverMethodName);
    workScreenActions.setValue("DESCRIPTION", getWizardFrame().translate("Creates the " + StringUtil.convertMethodNameToText(serverMethodName) + "."));
    workScreenActions.setValue("EXCEPTION", Throwable.class.getSimpleName());
    workScreenActions.setValue("RETURN", IFileHandle.class.getSimpleName());
      
    // The generated screen method calls save(), invokes the life-cycle action by name with the
    // arguments built above and casts the result.
    workScreenActions.setValue("SOURCE", "save();\nreturn (IFileHandle)getConnection().callAction(\"" + lifeCycleMethodName + "\"" + callMethodLine + ");\n");
    
    //
    // LifeCycleObject Action
    //

    addImport("com.obnodor.report.bean.ListNode", lifeCycleObjectImports);
    // These imports cover the types named in the generated server source; addImport skips names
    // already present, so repeated runs add no duplicate rows.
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
    addImport(CommonUtil.class.getName(), lifeCycleObjectImports);
    
    // The returned handle's name drops everything up to '$' and the first [...] segment; for
    // example "a$Report[1].odt" becomes "Report.odt".
    String                filename = getShortFilename(pFileHandle.getFileName());
    String                saveDocumentLine = null;
    
    // pParameter[1] selects PDF output. The filled document is converted by a PdfConverter whose
    // URL and auth key are read from the session configuration at run time, and the handle name
    // gets a .pdf extension after removeExtension.
    if ((Boolean)pParameter[1])
    {
      addImport("com.obnodor.report.pdf.PdfConverter", lifeCycleObjectImports);
      
      saveDocumentLine = "PdfConverter conv = new PdfConverter();\n" + 
                         "conv.setConverterURL(SessionContext.getCurrentSessionConfig().getProperty(\"/application/topdf/url\"));\n" + 
                         "conv.setConverterAuthKey(SessionContext.getCurrentSessionConfig().getProperty(\"/application/topdf/authkey\"));\n" +
                         "conv.convert(worker, rfh.getOutputStream());";
      
      filename = FileUtil.removeExtension(filename) + ".pdf";
    }
    else
    {
      // Otherwise the worker writes the filled document itself to the handle's output stream.
      saveDocumentLine = "worker.saveDocument(rfh.getOutputStream());";
    }

    lifeCycleObjectActions.insert(false);
      
    lifeCycleObjectActions.setValue("NAME", lifeCycleMethodName);
    // The description is built from serverMethodName, so both action rows carry the same text.
    lifeCycleObjectActions.setValue("DESCRIPTION", getWizardFrame().translate("Creates the " + StringUtil.convertMethodNameToText(serverMethodName) + "."));
    lifeCycleObjectActions.setValue("EXCEPTION", Exception.class.getSimpleName());
    lifeCycleObjectActions.setValue("PARAMETERS", lifeCycleParameter);
    lifeCycleObjectActions.setValue("RETURN", IFileHandle.class.getSimpleName());
    
    // The generated server method declares snList before storageNodeSetup, because that code calls
    // snList.setFilter. The loop is named after the detail databook, and the template is loaded by
    // its full file name from the application zone's reports/screens directory. The stream is
    // closed in finally, even if loading or filling fails.
    lifeCycleObjectActions.setValue("SOURCE", "ListNode lsnMaster = new ListNode();\n" + 
                                              "lsnMaster.setNullValue(\"\");\n" + 
                                              "StorageNode snList = new StorageNode(" + detailGetter + "());\n" + 
                                              "snList.setNullValue(\"\");\n" + 
                                              "snList.setSort(pSort);\n" + 
                                              storageNodeSetup + "\n" + 
                                              "lsnMaster.setLoopDefinition(\"" + detailDataBook.getName() + "\", snList);\n" + 
                                              "AbstractWorker worker = AbstractWorker.getWorker(\"" + pFileHandle.getFileName() + "\");\n" +
                                              "FileInputStream fis = null;\n" +
                                              "try\n" +
                                              "{\n" +
                                              "\tfis = new FileInputStream(new File(\n" + 
                                              "\t\tConfiguration.getApplicationZone(SessionContext.getCurrentSession().getApplicationName()).getDirectory(),\n" + 
                                              "\t\t                                \"/reports/screens/" + pFileHandle.getFileName() + "\"));\n" + 
                                              "\tworker.loadDocument(fis);\n" +
                                              "\tworker.fillInData(lsnMaster);\n" +
                                              "}\n" + 
                                              "finally\n" +
                                              "{\n" + 
                                              "\tCommonUtil.close(fis);\n" +
                                              "}\n" +
                                              "RemoteFileHandle rfh = new RemoteFileHandle(\"" + filename + "\");\n" +
                                              saveDocumentLine + "\n" +
                                              "return rfh;\n");
    
   
    try
    {
      // Import rows are saved before action rows, and the undo backup runs only when all four
      // saves succeed; any failure is passed to the undo/redo manager's restore.
      workScreenImports.saveAllRows();
      workScreenActions.saveAllRows();
      lifeCycleObjectImports.saveAllRows();
      lifeCycleObjectActions.saveAllRows();
      
      designer.getUndoRedoManager().backup(designer.getSelectedComponent());
    }
    catch (Throwable th)
    {
      designer.getUndoRedoManager().restore(th);
    }      
  }

}   // AbstractListGenerator
