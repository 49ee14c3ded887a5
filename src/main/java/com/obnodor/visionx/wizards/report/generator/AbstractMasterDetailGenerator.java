/*
 * Generates a master/detail report over two server databooks by adding a work-screen action and a
 * life-cycle object action to designer databooks, using two nested storage nodes. The client call
 * passes the filter and sort of both databooks, plus key values when the master is restricted, and
 * the server parameters mirror that order. The generated server code loops the master node under a
 * group ListNode and, inside each master row, loops the detail node, whose filter links back to
 * the master row through DynamicValue. pParameter holds four Booleans in this order: restrict by
 * the master's own master, restrict to the current master row, insert a page-break loop per master
 * row, and produce PDF output.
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
 * The <code>AbstractMasterDetailGenerator</code> creates the actions for a master/detail report.
 * 
 */
public abstract class AbstractMasterDetailGenerator
extends AbstractReportGenerator
{

  /**
   * Creates an new instance of <code>AbstractMasterDetailGenerator</code>.
   * 
   * @param pWizardManager the WizardManager
   * @param pApplicationName the application name
   * @param pWorkScreenName the work screen name
   */
  public AbstractMasterDetailGenerator(WizardManager pWizardManager, String pApplicationName, String pWorkScreenName)
  {
    super(pWizardManager, pApplicationName, pWorkScreenName);
  }

  @Override
  public void createAction(IFileHandle pFileHandle, IDataBook[] pDataBooks, Object... pParameter) throws Throwable
  {
    UIDesigner            designer = getWizardManager().getDesigner();
    // The designer is synchronized with the server before the databooks are fetched and searched
    // for existing names and imports.
    designer.doSynchronizeServer();
    IDataBook             workScreens = getDataBook("workScreens");
    IDataBook             workScreenImports = getDataBook("workScreenImports");
    IDataBook             workScreenActions = getDataBook("workScreenActions");
    IDataBook             lifeCycleObjectActions = getDataBook("lifeCycleObjectActions");
    IDataBook             lifeCycleObjectImports = getDataBook("lifeCycleObjectImports"); 
   
    // The work-screen row's INSTANCES value is used as the screen's Java source model, which maps
    // client databooks to field names.
    SimpleJavaSource      sourceGenerator = (SimpleJavaSource)workScreens.getValue("INSTANCES");
    
    IDataBook             masterDataBook = pDataBooks[0];
    // pDataBooks must hold the master at index 0 and the detail at index 1; the detail is later
    // linked to the master through the detail's own master reference.
    IDataBook             detailDataBook = pDataBooks[1];
   
    String                masterDataBookName = masterDataBook.getName();
    String                detailDataBookName = detailDataBook.getName();
    
    // The method suffix combines both databook names, so reports over the same detail under
    // different masters get different names.
    String                detailSuffix = StringUtil.formatMethodName(masterDataBookName, detailDataBookName);    
    
    // If the name already exists in NAME, getUniqueMethodName replaces every "Report" with
    // "Report2", "Report3" and so on until no row matches; the life-cycle name is checked against
    // its own databook.
    String                serverMethodName = getUniqueMethodName(StringUtil.formatMethodName("getMasterDetailReport", detailSuffix), workScreenActions);

    String                lifeCycleMethodName = getUniqueMethodName(StringUtil.formatMethodName("createMasterDetailReport", detailSuffix), lifeCycleObjectActions);
    
    String                masterGetter = StringUtil.formatMethodName("get", masterDataBookName);
    String                detailGetter = StringUtil.formatMethodName("get", detailDataBookName);
    
    StringBuilder         callMethodLine = new StringBuilder();
    
    StringBuilder         lifeCycleParameter = new StringBuilder();
    
    StringBuilder         storageNodeSetup = new StringBuilder();
        
    //
    // Screen Action
    //

    String masterFieldName = sourceGenerator.getFieldName(masterDataBook);
    String detailFieldName = sourceGenerator.getFieldName(detailDataBook);
    
    //the call detail method
    callMethodLine.append(", ");
    // The client arguments follow a fixed order: master filter, master sort, detail filter, detail
    // sort. This must match lifeCycleParameter below, since callAction passes them positionally.
    callMethodLine.append(masterFieldName);
    callMethodLine.append(".getFilter(), ");
    callMethodLine.append(masterFieldName);
    callMethodLine.append(".getSort(), ");
    callMethodLine.append(detailFieldName);
    callMethodLine.append(".getFilter(), ");
    callMethodLine.append(detailFieldName);
    callMethodLine.append(".getSort()");
    
    //the life cycle method parameter
    lifeCycleParameter.append("ICondition pMasterFilter");
    lifeCycleParameter.append(", SortDefinition pMasterSort");
    lifeCycleParameter.append(", ICondition pDetailFilter");
    lifeCycleParameter.append(", SortDefinition pDetailSort");
    
    // The two master restrictions exclude each other: when pParameter[0] is true, pParameter[1] is
    // never read. Each flag must be a non-null Boolean, or unboxing throws NullPointerException.
    if ((Boolean)pParameter[0])
    {
      // detailMasterReference here is the master databook's own reference, pointing one level up;
      // topField is the client field of that upper databook.
      ReferenceDefinition     detailMasterReference = masterDataBook.getMasterReference();
      
      String[]                columns = detailMasterReference.getColumnNames();
      String[]                referencedColumns = detailMasterReference.getReferencedColumnNames();
      String                  topField = sourceGenerator.getFieldName(detailMasterReference.getReferencedDataBook());
      String                  parameterName;
      Class                   type;
      
      addImport(Equals.class.getName(), lifeCycleObjectImports);
      
      storageNodeSetup.append("ICondition condMasterFilter;\n");
      storageNodeSetup.append("condMasterFilter = ");

      // For each link column the loop adds a client argument read from topField's current row, a
      // typed server parameter and one Equals term, so the three lists stay aligned.
      for (int i = 0; i < columns.length; i++)
      {
        //the master value in the client command
        callMethodLine.append(", ");
        callMethodLine.append(topField);
        callMethodLine.append(".getValue(\"");
        callMethodLine.append(referencedColumns[i]);
        callMethodLine.append("\")");
        
        //the parameter name
        parameterName = StringUtil.convertToMethodName("p", columns[i]);
        
        //the parameter type
        type = detailMasterReference.getReferencedDataBook().getRowDefinition().getColumnDefinition(referencedColumns[i]).getDataType().getTypeClass();
        
        addImport(type.getName(), lifeCycleObjectImports);
        
        //the parameter part of life cycle command
        lifeCycleParameter.append(", ");
        lifeCycleParameter.append(type.getSimpleName());
        lifeCycleParameter.append(" ");
        lifeCycleParameter.append(parameterName);
        
        // Terms after the first are wrapped in .and(...); with columns A and B the result is new
        // Equals("A", …).and(new Equals("B", …)).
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

      // The client's master filter is ANDed on only when it is non-null, and the result becomes
      // snMaster's filter.
      storageNodeSetup.append(";\n");
      storageNodeSetup.append("if (pMasterFilter != null)\n{\n\t");
      storageNodeSetup.append("condMasterFilter = condMasterFilter.and(pMasterFilter);\n");
      storageNodeSetup.append("}\n");
      storageNodeSetup.append("snMaster.setFilter(condMasterFilter);\n");
    }
    else if ((Boolean)pParameter[1])
    {
      // This branch restricts the master node to the master's current row by its primary key
      // columns; values come from masterFieldName's current row and types from the master's own
      // column definitions.
      String[]                columns = masterDataBook.getRowDefinition().getPrimaryKeyColumnNames();
      
      String                  parameterName;
      Class                   type;
      
      addImport(Equals.class.getName(), lifeCycleObjectImports);
      
      storageNodeSetup.append("ICondition condMasterFilter;\n");
      storageNodeSetup.append("condMasterFilter = ");

      for (int i = 0; i < columns.length; i++)
      {
        //the master value in the client command
        callMethodLine.append(", ");
        callMethodLine.append(masterFieldName);
        callMethodLine.append(".getValue(\"");
        callMethodLine.append(columns[i]);
        callMethodLine.append("\")");
        
        //the parameter name
        parameterName = StringUtil.convertToMethodName("p", columns[i]);
        
        //the parameter type
        type = masterDataBook.getRowDefinition().getColumnDefinition(columns[i]).getDataType().getTypeClass();
        
        addImport(type.getName(), lifeCycleObjectImports);
        
        //the parameter part of life cycle command
        lifeCycleParameter.append(", ");
        lifeCycleParameter.append(type.getSimpleName());
        lifeCycleParameter.append(" ");
        lifeCycleParameter.append(parameterName);
        
        if (i > 0)
        {
          storageNodeSetup.append(".and(");
        }
        
        //storage node setup part of life cycle command
        storageNodeSetup.append("new Equals(\"");
        storageNodeSetup.append(columns[i]);
        storageNodeSetup.append("\", ");
        // This emits the same term shape as above: new Equals("COL", pCol) for the first key
        // column and .and(new Equals(...)) for each further one.
        storageNodeSetup.append(parameterName + ")");
        
        if (i > 0)
        {
          storageNodeSetup.append(")");
        }
      }

      storageNodeSetup.append(";\n");
      storageNodeSetup.append("if (pMasterFilter != null)\n{\n\t");
      storageNodeSetup.append("condMasterFilter = condMasterFilter.and(pMasterFilter);\n");
      storageNodeSetup.append("}\n");
      storageNodeSetup.append("snMaster.setFilter(condMasterFilter);\n");
    }
    else
    {
      // With neither restriction, the client's master filter goes to the master node unchanged.
      storageNodeSetup.append("snMaster.setFilter(pMasterFilter);\n");
    }

    //page break
    String            pageBreakLine = "";
    
    // pParameter[2] adds a NEWPAGE loop with one EmptyNode and LoopCondition.ExceptLast to
    // snMaster; in the generated source it follows the detail loop definition.
    if ((Boolean)pParameter[2])
    {
      pageBreakLine = "snMaster.setLoopDefinition(\"NEWPAGE\", new EmptyNode(1), LoopCondition.ExceptLast);\n";
    }

    // snDetail is declared inside storageNodeSetup, after the master filter code, because the
    // detail filter lines below and the loop definition in SOURCE use it.
    storageNodeSetup.append("StorageNode snDetail = new StorageNode(" + detailGetter + "());\n" +
                            "snDetail.setNullValue(\"\");\n" +
                            "snDetail.setSort(pDetailSort);\n");

    //detail filter
    ReferenceDefinition     detailMasterReference = detailDataBook.getMasterReference();
    
    // columns holds the detail's link columns and referencedColumns the master columns at the same
    // index.
    String[]                columns = detailMasterReference.getColumnNames();
    String[]                referencedColumns = detailMasterReference.getReferencedColumnNames();
    
    addImport(Equals.class.getName(), lifeCycleObjectImports);
    // When a master restriction has already added Equals, addImport finds the existing row and
    // inserts no duplicate.
    addImport("com.obnodor.report.persist.DynamicValue", lifeCycleObjectImports);
    
    storageNodeSetup.append("ICondition condDetailFilter;\n");
    storageNodeSetup.append("condDetailFilter = ");

    // Each detail term compares a detail column with a DynamicValue that names the master column,
    // so this loop adds no client argument and no server parameter. For link column M_ID to ID the
    // term is new Equals("M_ID", new DynamicValue("ID")).
    for (int i = 0; i < columns.length; i++)
    {
      if (i > 0)
      {
        storageNodeSetup.append(".and(");
      }
      
      //storage node setup part of life cycle command
      storageNodeSetup.append("new Equals(\"");
      storageNodeSetup.append(columns[i]);
      storageNodeSetup.append("\", new DynamicValue(\"");
      storageNodeSetup.append(referencedColumns[i]);
      storageNodeSetup.append("\"))");
      
      if (i > 0)
      {
        storageNodeSetup.append(")");
      }
    }

    storageNodeSetup.append(";\n");
    storageNodeSetup.append("if (pDetailFilter != null)\n{\n\t");
    storageNodeSetup.append("condDetailFilter = condDetailFilter.and(pDetailFilter);\n");
    storageNodeSetup.append("}\n");
    // The client's detail filter is ANDed on only when it is non-null, and the combined condition
    // becomes snDetail's filter.
    storageNodeSetup.append("snDetail.setFilter(condDetailFilter);\n");
    
    // IFileHandle is the return type of the screen method, so it goes into both the screen source
    // model and the work-screen import rows.
    sourceGenerator.addImport(IFileHandle.class.getName());
    addImport(IFileHandle.class.getName(), workScreenImports);

    workScreenActions.insert(false);
      
    workScreenActions.setValue("NAME", serverMethodName);
    workScreenActions.setValue("DESCRIPTION", getWizardFrame().translate("Creates the " + StringUtil.convertMethodNameToText(serverMethodName) + "."));
    workScreenActions.setValue("EXCEPTION", Throwable.class.getSimpleName());
    workScreenActions.setValue("RETURN", IFileHandle.class.getSimpleName());
      
    // The generated screen method calls save(), then invokes the life-cycle action by name with
    // the argument list built above and casts the result.
    workScreenActions.setValue("SOURCE", "save();\nreturn (IFileHandle)getConnection().callAction(\"" + lifeCycleMethodName + "\"" + callMethodLine + ");\n");
    
    //
    // LifeCycleObject Action
    //

    addImport("com.obnodor.report.bean.ListNode", lifeCycleObjectImports);
    addImport("com.obnodor.report.persist.StorageNode", lifeCycleObjectImports);
    addImport("com.obnodor.report.AbstractWorker", lifeCycleObjectImports);
    addImport("com.obnodor.rad.server.config.Configuration", lifeCycleObjectImports);
    addImport("jvx.rad.server.SessionContext", lifeCycleObjectImports);
    // EmptyNode and LoopCondition are imported whether or not a page break is generated.
    addImport("com.obnodor.report.bean.EmptyNode", lifeCycleObjectImports);
    addImport("com.obnodor.report.AbstractDataNode.LoopCondition", lifeCycleObjectImports);
    addImport(RemoteFileHandle.class.getName(), lifeCycleObjectImports);
    addImport(FileInputStream.class.getName(), lifeCycleObjectImports);
    addImport(File.class.getName(), lifeCycleObjectImports);
    addImport(IFileHandle.class.getName(), lifeCycleObjectImports);
    addImport(ICondition.class.getName(), lifeCycleObjectImports);
    addImport(SortDefinition.class.getName(), lifeCycleObjectImports);
    addImport(CommonUtil.class.getName(), lifeCycleObjectImports);
      
    // The handle's name drops everything up to '$' and the first [...] segment; for example
    // "a$Report[1].odt" becomes "Report.odt".
    String                filename = getShortFilename(pFileHandle.getFileName());
    String                saveDocumentLine = null;
    
    // pParameter[3] selects PDF output. The PdfConverter's URL and auth key are read from the
    // session configuration when the generated method runs, and the handle name gets a .pdf
    // extension after removeExtension.
    if ((Boolean)pParameter[3])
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
    
    // In the generated server method, snMaster is declared before storageNodeSetup, which sets its
    // filter and declares snDetail. The master loop is registered on lsnGroup under the master
    // databook's name, and the detail loop on snMaster under the detail databook's name, which
    // nests detail rows inside each master row. The template is loaded by its full file name, and
    // the stream is closed in finally.
    lifeCycleObjectActions.setValue("SOURCE", "ListNode lsnGroup = new ListNode();\n" + 
                                              "StorageNode snMaster = new StorageNode(" + masterGetter + "());\n" + 
                                              "snMaster.setNullValue(\"\");\n" + 
                                              "snMaster.setSort(pMasterSort);\n" + 
                                              storageNodeSetup + 
                                              "lsnGroup.setLoopDefinition(\"" + masterDataBook.getName() + "\", snMaster);\n" + 
                                              "snMaster.setLoopDefinition(\"" + detailDataBook.getName() + "\", snDetail);\n" + 
                                              pageBreakLine +
                                              "AbstractWorker worker = AbstractWorker.getWorker(\"" + pFileHandle.getFileName() + "\");\n" +
                                              "FileInputStream fis = null;\n" +
                                              "try\n" +
                                              "{\n" +
                                              "\tfis = new FileInputStream(new File(\n" + 
                                              "\t\tConfiguration.getApplicationZone(SessionContext.getCurrentSession().getApplicationName()).getDirectory(),\n" + 
                                              "\t\t                                \"/reports/screens/" + pFileHandle.getFileName() + "\"));\n" + 
                                              "\tworker.loadDocument(fis);\n" +
                                              "\tworker.fillInData(lsnGroup);\n" +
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

}   // AbstractMasterDetailGenerator
