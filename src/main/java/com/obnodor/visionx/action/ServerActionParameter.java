/*
 * Builds the wizard editor for a parameter that names either a server action of a life-cycle
 * object or a stored database procedure, and generates Java source for a method that calls a
 * chosen procedure. createParameterEditor lists both kinds in an in-memory data book. Each row has
 * a first column slot for the target and one slot per argument. A procedure whose member name and
 * input count equal an action's is merged into that action's row. The book is linked to the
 * returned NotificationEditor. That editor tracks the procedure row picked in the popup and, after
 * work screen actions are inserted or updated, writes or updates the generated method and its
 * imports. The outer notificationEditor field links the two parts: it holds the running editor
 * only while doNotifyEditorsChanged re-sets the LABEL value, and createParameterEditor returns
 * that editor while it is set.
 */
package com.obnodor.visionx.action;

import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.Reflective;
import com.obnodor.visionx.designer.SimpleJavaSource;
import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.designer.UIDesigner;
import com.obnodor.visionx.wizard.WizardManager;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jvx.rad.genui.UIDimension;
import jvx.rad.genui.celleditor.UIChoiceCellEditor;
import jvx.rad.genui.celleditor.UILinkedCellEditor;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.ColumnView;
import jvx.rad.model.IChangeableDataRow;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.SortDefinition;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.condition.Like;
import jvx.rad.model.datatype.BigDecimalDataType;
import jvx.rad.model.datatype.ObjectDataType;
import jvx.rad.model.event.DataBookEvent;
import jvx.rad.model.event.DataRowEvent;
import jvx.rad.model.event.IDataBookListener;
import jvx.rad.model.event.IDataRowListener;
import jvx.rad.model.reference.ReferenceDefinition;
import jvx.rad.type.bean.IBean;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.celleditor.ILinkedCellEditor;

/**
 * Parameter that selects a server action or a database procedure.
 */
public class ServerActionParameter implements IParameter
{
    /** type editor. */
    private static final UIChoiceCellEditor actionTypeEditor = new UIChoiceCellEditor(new Object[] {"SA", "SAPR", "PR"}, 
                                                                                      new String[] {"/com/obnodor/visionx/action/images/param/action/server.png", 
                                                                                                    "/com/obnodor/visionx/action/images/param/action/serveractionprocedure.png", 
                                                                                                    "/com/obnodor/visionx/action/images/param/action/procedure.png"});
    
    /** the notification editor. */
    NotificationEditor notificationEditor = null;
    
    /**
     * Gets the class name for a database parameter type.
     * @param pType the database type.
     * @return the class name.
     */
    public static String getClassNameForParameterType(String pType)
    {
        // A null type yields null. getSourceClassName passes this on, and dataBookChanged reads a
        // null return type as a procedure without a result, so it calls executeProcedure rather
        // than executeFunction.
        if (pType == null)
        {
            return null;
        }
        else if ("VARCHAR".equals(pType))
        {
            return String.class.getName();
        }
        else if ("DECIMAL".equals(pType))
        {
            return BigDecimal.class.getName();
        }
        else if ("TIMESTAMP".equals(pType))
        {
            return Timestamp.class.getName();
        }
        else if ("BINARY".equals(pType))
        {
            // Class.getName on an array class gives the JVM descriptor form, for example "[B" here
            // and "[Ljava.lang.Object;" for ARRAY. These names are kept as argument classes;
            // source generation uses getSourceClassName instead.
            return byte[].class.getName();
        }
        else if ("STRUCT".equals(pType))
        {
            return IBean.class.getName();
        }
        else if ("ARRAY".equals(pType))
        {
            return Object[].class.getName();
        }
        else
        {
            // Any type name not listed above, for example "INTEGER" or "CLOB", falls back to
            // java.lang.Object.
            return Object.class.getName();
        }
    }

    /**
     * Returns the text after the last dot, so "java.math.BigDecimal" gives "BigDecimal" and
     * "java.lang.Object[]" gives "Object[]". A name without a dot, such as "byte[]", comes back
     * unchanged. pName must not be null.
     */
    public static String getSimpleClassName(String pName)
    {
        int idx = pName.lastIndexOf('.');
        
        if (idx < 0)
        {
            return pName;
        }
        
        return pName.substring(idx + 1);
    }

    /**
     * Gets the class name, as written in source code, for a database parameter type.
     * @param pType the database type.
     * @return the source class name.
     */
    private static String getSourceClassName(String pType)
    {
        // BINARY and ARRAY are rewritten here because the runtime names from
        // getClassNameForParameterType are not valid Java source. Every other type, including
        // null, gets the same result as that method.
        if ("BINARY".equals(pType))
        {
            return "byte[]";
        }
        else if ("ARRAY".equals(pType))
        {
            return "java.lang.Object[]";
        }
        return getClassNameForParameterType(pType);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public IComponent createParameterEditor(WizardManager pManager, IDataRow pDataRow, int pStartIndex) throws Exception
    {
        // While doNotifyEditorsChanged is re-setting LABEL, this field holds the running editor.
        // Any call made during that window gets the same editor back, with its selected procedure,
        // instead of a rebuilt list.
        if (notificationEditor != null)
        {
            return notificationEditor;
        }
        
        MemDataBook serverActions;
        
        IDataBook screenBook = pManager.getDataBook("workScreens");
        IDataBook screenActionBook = pManager.getDataBook("workScreenActions");

        // Only actionsBook, importBook and screenActionBook are passed on to the
        // NotificationEditor. The other books are read only while the popup list is being built.
        IDataBook actionBook = pManager.getDataBook("lifeCycleObjects");
        IDataBook actionsBook = pManager.getDataBook("lifeCycleObjectActions");
        IDataBook importBook = pManager.getDataBook("lifeCycleObjectImports");
        IDataBook dataSourceBook = pManager.getDataBook("dataSources");
        IDataBook procedureBook = pManager.getDataBook("procedures");
        
        UIDesigner designer = pManager.getDesigner();
 
        // The INSTANCES value of the current screen row resolves parameter type names to classes
        // for the server action rows below.
        SimpleJavaSource source = (SimpleJavaSource)screenBook.getValue("INSTANCES");

        // count starts at -1 and is raised for each filled PARAMSOURCE_ column from pStartIndex
        // on. When the first slot holds the stored choice, count ends equal to the number of
        // filled argument slots. It is compared with each candidate's argument count to find the
        // earlier choice.
        int count = -1;
        
        // Each call builds a new in-memory book. It exists only as the link source of the returned
        // editor.
        serverActions = new MemDataBook();
        serverActions.setName("serverActions");
        serverActions.getRowDefinition().addColumnDefinition(new ColumnDefinition("SERVERACTION_TYPE"));
        serverActions.getRowDefinition().getColumnDefinition("SERVERACTION_TYPE").setLabel("");
        serverActions.getRowDefinition().getColumnDefinition("SERVERACTION_TYPE").getDataType().setCellEditor(actionTypeEditor);
        serverActions.getRowDefinition().addColumnDefinition(new ColumnDefinition("PARAMCOUNT", new BigDecimalDataType()));
        serverActions.getRowDefinition().addColumnDefinition(new ColumnDefinition("PROCEDUREINFO", new ObjectDataType()));
        serverActions.getRowDefinition().addColumnDefinition(new ColumnDefinition("DATASOURCE"));
        
        // Five columns are added for every slot from pStartIndex up to 99. The first slot
        // describes the action or procedure itself, and slot pStartIndex+1+k holds argument k.
        // Targets are therefore limited to the slots left below 100.
        for (int i = pStartIndex; i < 100; i++)
        {
            serverActions.getRowDefinition().addColumnDefinition(new ColumnDefinition("PARAMTITLE_" + i));
            serverActions.getRowDefinition().addColumnDefinition(new ColumnDefinition("PARAMTYPE_" + i));
            serverActions.getRowDefinition().addColumnDefinition(new ColumnDefinition("PARAMCLASS_" + i));
            serverActions.getRowDefinition().addColumnDefinition(new ColumnDefinition("PARAMLABEL_" + i));
            serverActions.getRowDefinition().addColumnDefinition(new ColumnDefinition("PARAMSOURCE_" + i));
            
            if (pDataRow.getValue("PARAMSOURCE_" + i) != null)
            {
                count++;
            }
        }

        // The book is opened only after all columns are defined, because its row layout is built
        // from the definition.
        serverActions.open();
        
        // The popup table shows only the type icon and the target name.
        serverActions.getRowDefinition().setColumnView(null, new ColumnView(new String[] {
            "SERVERACTION_TYPE", "PARAMLABEL_" + pStartIndex}));
        
        // valueColumns is every column except these. Picking a row therefore copies into pDataRow
        // the first slot's label and source and all five columns of every argument slot. The first
        // slot's title, type and class, the count, the procedure info and the data source are not
        // copied.
        String[] linkedColumns = new String[] {
            "SERVERACTION_TYPE", "PARAMCOUNT", "PROCEDUREINFO", "DATASOURCE", 
            "PARAMTITLE_" + pStartIndex, "PARAMTYPE_" + pStartIndex, "PARAMCLASS_" + pStartIndex};

        String[] valueColumns = ArrayUtil.removeAll(
            serverActions.getRowDefinition().getColumnNames(), linkedColumns);
        
        String oldParamTitle, oldParamType, oldParamClass, oldParamLabel;

        // oldParamLabel comes from PARAMSOURCE_, so it holds the quoted form, for example
        // "\"load\"". That form is matched against methodFieldName below.
        oldParamTitle = pDataRow.getValueAsString("PARAMTITLE_" + pStartIndex);
        oldParamType = pDataRow.getValueAsString("PARAMTYPE_" + pStartIndex);
        oldParamClass = pDataRow.getValueAsString("PARAMCLASS_" + pStartIndex);
        oldParamLabel = pDataRow.getValueAsString("PARAMSOURCE_" + pStartIndex);
        String label = null;
        
        // Selects the first life-cycle object row whose TYPE is "S" before its actions are read.
        actionBook.setSelectedRow(actionBook.searchNext(new Equals("TYPE", "S")));
        
        int i, j;

        // The action list is read in two passes, and designer.doSynchronizeServer runs after each
        // pass. Both passes insert rows.
        for (j = 0; j < 2; j++)
        {
            // fetchAll comes before getRowCount so that the count covers every row, not only the
            // rows fetched so far.
            actionsBook.fetchAll();
            
            for (i = 0; i < actionsBook.getRowCount(); i++)
            {
                IDataRow actionRow = actionsBook.getDataRow(i);
                String methodName = actionRow.getValueAsString("NAME");
                // This quoted name is the value stored in PARAMSOURCE_ of the first slot. For
                // example, action load becomes "\"load\"".
                String methodFieldName = "\"" + methodName + "\"";
                
                try
                {
                    // Each entry is split at a space into a type token and a name, for example
                    // "String name". An entry without a name makes values[1] throw. The catch
                    // below then skips the whole action.
                    List<String> params = VarArgParameter.splitParameter(actionRow.getValueAsString("PARAMETERS"));
                    List<String> classes = new ArrayList<String>();
                    List<String> labels = new ArrayList<String>();
                    
                    for (int k = 0, size = params.size(); k < size; k++)
                    {
                        String[] values = params.get(k).split(" ");
                        String param = values[0];
                        
                        // The type token is qualified through the imports. An exact match is tried
                        // first, then any import ending in "." plus the token, so "BigDecimal"
                        // matches "java.math.BigDecimal". A token that is not imported is passed
                        // on as it stands.
                        int idx = importBook.searchNext(new Equals("IMPORT", param));
                        if (idx < 0)
                        {
                            idx = importBook.searchNext(new Like("IMPORT", "*." + param));
                        }
                        if (idx >= 0)
                        {
                            param = importBook.getDataRow(idx).getValueAsString("IMPORT");
                        }
                        
                        // Primitive types are swapped for their wrappers, for example int becomes
                        // java.lang.Integer. The PARAMCLASS_ columns therefore always name
                        // reference types.
                        Class cls = source.getClassByName(param, true);
                        if (cls.isPrimitive())
                        {
                            cls = Reflective.getAutoboxClass(cls);
                        }
                        
                        classes.add(cls.getName());
                        labels.add(values[1]);
                    }
                    
                    // A row is inserted only after every parameter class has resolved. An
                    // exception above therefore leaves no partial row in the list.
                    serverActions.insert(false);
                    serverActions.setValue("SERVERACTION_TYPE", "SA");
                    serverActions.setValue("PARAMCOUNT", BigDecimal.valueOf(params.size()));
                    serverActions.setValue("PARAMTITLE_" + pStartIndex, oldParamTitle);
                    serverActions.setValue("PARAMTYPE_" + pStartIndex, oldParamType);
                    serverActions.setValue("PARAMCLASS_" + pStartIndex, oldParamClass);
                    serverActions.setValue("PARAMLABEL_" + pStartIndex, methodName);
                    serverActions.setValue("PARAMSOURCE_" + pStartIndex, methodFieldName);
                    
                    // An earlier choice is recognised only when both the quoted name and the
                    // argument count match. Overloads with different counts are therefore told
                    // apart.
                    boolean selectIt = methodFieldName.equals(oldParamLabel) && count == params.size();
                    if (selectIt)
                    {
                        label = methodName;
                    }
                    
                    for (int k = 0, size = params.size(); k < size; k++)
                    {
                        String className = classes.get(k);
                        String labelName = labels.get(k);
                        // Argument k goes to slot pStartIndex+1+k. With pStartIndex 2, for
                        // example, the first argument fills PARAMTITLE_3.
                        int idx = pStartIndex + 1 + k;
                        
                        serverActions.setValue("PARAMTITLE_" + idx, labelName);
                        serverActions.setValue("PARAMTYPE_" + idx, "VALUE");
                        serverActions.setValue("PARAMCLASS_" + idx, className);
                        serverActions.setValue("PARAMLABEL_" + idx, null);
                        serverActions.setValue("PARAMSOURCE_" + idx, null);
                        
                        // For the earlier choice, pDataRow's argument titles, types and classes
                        // are refreshed from the current action. Their PARAMSOURCE_ values are
                        // left as the user set them.
                        if (selectIt)
                        {
                            pDataRow.setValue("PARAMTITLE_" + idx, labelName);
                            pDataRow.setValue("PARAMTYPE_" + idx, "VALUE");
                            pDataRow.setValue("PARAMCLASS_" + idx, className);
                        }
                    }
                }
                catch (Exception e)
                {
                    // skip actions whose parameters can't be resolved
                }
            }
            
            designer.doSynchronizeServer();
        }
        
        IChangeableDataRow procedureInfoRow = null;
        
        String selectedDataSourceName = null;
        // Procedures are read once per data source. procedureBook is fetched again after each data
        // source row is selected.
        dataSourceBook.fetchAll();
        
        int dataSourceCount = dataSourceBook.getRowCount();
        int dataSourceIndex;
        
        for (dataSourceIndex = 0; dataSourceIndex < dataSourceCount; dataSourceIndex++)
        {
            dataSourceBook.setSelectedRow(dataSourceIndex);

            String dataSourceName = dataSourceBook.getValueAsString("NAME");
            // The "default" data source maps to an empty name. As a result, no prefix is added to
            // member names, and the generated code calls getDBAccess() without a suffix.
            if ("default".equals(dataSourceName))
            {
                dataSourceName = "";
            }
            
            procedureBook.fetchAll();
            
            int procedureCount = procedureBook.getRowCount();
            
            for (i = 0; i < procedureCount; i++)
            {
                IDataRow actionRow = procedureBook.getDataRow(i);

                String name = actionRow.getValueAsString("PROCEDURE");
                // For example, procedure "pkg.getData" with data source "hr" becomes
                // "hr_pkg_get_Data" before StringUtil.convertToMemberName is applied.
                String methodName = toProcedureMemberName(name, dataSourceName);
                String methodFieldName = "\"" + methodName + "\"";
                
                // These three arrays are read by the same index k, so they must be parallel.
                // inouts is read whenever parameters is non-null.
                String[] parameters = (String[])actionRow.getValue("PARAMETER_NAMES");
                String[] inouts = (String[])actionRow.getValue("PARAMETER_IN_OUT");
                String[] types = (String[])actionRow.getValue("PARAMETER_TYPES");
                
                // Only parameters whose mode contains "IN" count as arguments, which covers IN and
                // INOUT. OUT-only parameters come back as results and take no argument slot.
                int paramCount = 0;
                if (inouts != null)
                {
                    for (int k = 0; k < inouts.length; k++)
                    {
                        if (inouts[k].contains("IN"))
                        {
                            paramCount++;
                        }
                    }
                }

                // A procedure whose member name and input count equal an existing row's is merged
                // into that row rather than listed twice.
                int idx = serverActions.searchNext(new Equals("PARAMSOURCE_" + pStartIndex, methodFieldName).and(new Equals("PARAMCOUNT", BigDecimal.valueOf(paramCount))));

                if (idx >= 0)
                {
                    serverActions.setSelectedRow(idx);
                    // An "SA" row becomes "SAPR". A row that is already "SAPR" or "PR", from an
                    // earlier data source, keeps its type.
                    if ("SA".equals(serverActions.getValue("SERVERACTION_TYPE")))
                    {
                        serverActions.setValue("SERVERACTION_TYPE", "SAPR");
                    }

                    if (parameters != null)
                    {
                        int param = pStartIndex + 1;
                        
                        for (int k = 0; k < parameters.length; k++)
                        {
                            if (inouts[k].contains("IN"))
                            {
                                // When conversion yields an empty name, a name built from the
                                // prefix "p" and the parameter name is used instead.
                                String fieldName = StringUtil.convertToMemberName(parameters[k]);
                                if (StringUtil.isEmpty(fieldName))
                                {
                                    fieldName = StringUtil.convertToMethodName("p", parameters[k]);
                                }
                                
                                String curFieldName = serverActions.getValueAsString("PARAMTITLE_" + param);
                                // The longer name wins as the title. For example, an action title
                                // "id" is replaced by a procedure name "customerId". An equal or
                                // shorter procedure name leaves the action's title in place.
                                if (curFieldName == null || curFieldName.length() < fieldName.length())
                                {
                                    serverActions.setValue("PARAMTITLE_" + param, fieldName);
                                }
                                param++;
                            }
                        }
                    }
                    // After the merge, the selection is set to the last row of the book.
                    serverActions.setSelectedRow(serverActions.getRowCount() - 1);
                }
                else if (parameters == null || parameters.length <= 100)
                {
                    serverActions.insert(false);
                    
                    serverActions.setValue("SERVERACTION_TYPE", "PR");
                    serverActions.setValue("PARAMCOUNT", BigDecimal.valueOf(paramCount));
                    // The whole procedure row is stored so that the editor can generate the call
                    // after the user picks this entry. "SA" and "SAPR" rows keep PROCEDUREINFO
                    // null.
                    serverActions.setValue("PROCEDUREINFO", actionRow);
                    serverActions.setValue("DATASOURCE", dataSourceName);
                    serverActions.setValue("PARAMTITLE_" + pStartIndex, oldParamTitle);
                    serverActions.setValue("PARAMTYPE_" + pStartIndex, oldParamType);
                    serverActions.setValue("PARAMCLASS_" + pStartIndex, oldParamClass);
                    serverActions.setValue("PARAMLABEL_" + pStartIndex, methodName);
                    serverActions.setValue("PARAMSOURCE_" + pStartIndex, methodFieldName);
                    // This uses the same match rule as for actions. On a match, the procedure row
                    // and its data source are also kept so the new editor starts with that
                    // procedure selected.
                    boolean selectIt = methodFieldName.equals(oldParamLabel) && count == paramCount;
                    if (selectIt)
                    {
                        label = methodName;
                        // let the notification editor select this record!
                        procedureInfoRow = (IChangeableDataRow)actionRow;
                        selectedDataSourceName = dataSourceName;
                    }

                    if (parameters != null)
                    {
                        int param = pStartIndex + 1;
                        
                        for (int k = 0; k < parameters.length; k++)
                        {
                            if (inouts[k].contains("IN"))
                            {
                                // Argument classes use the runtime names, so a BINARY parameter
                                // stores "[B" rather than "byte[]".
                                String className = getClassNameForParameterType(types[k]);
                                String fieldName = StringUtil.convertToMemberName(parameters[k]);
                                
                                if (StringUtil.isEmpty(fieldName))
                                {
                                    fieldName = StringUtil.convertToMethodName("p", parameters[k]);
                                }

                                serverActions.setValue("PARAMTITLE_" + param, fieldName);
                                serverActions.setValue("PARAMTYPE_" + param, "VALUE");
                                serverActions.setValue("PARAMCLASS_" + param, className);
                                serverActions.setValue("PARAMLABEL_" + param, null);
                                serverActions.setValue("PARAMSOURCE_" + param, null);
                                
                                if (selectIt)
                                {
                                    pDataRow.setValue("PARAMTITLE_" + param, fieldName);
                                    pDataRow.setValue("PARAMTYPE_" + param, "VALUE");
                                    pDataRow.setValue("PARAMCLASS_" + param, className);
                                }
                                param++;
                            }
                        }
                    }
                }
            }
        }
        
        // The text "null" counts as no choice. Any other stored source that matched neither an
        // action nor a procedure stops editor creation with an exception.
        if (oldParamLabel != null && !"null".equals(oldParamLabel) && label == null)
        {
            throw new Exception("The field is unknown in class!");
        }
        
        // The pending inserted or edited row is stored before the book is sorted.
        serverActions.saveSelectedRow();
        // Rows sort by data source, then by name. Action-only rows have no DATASOURCE value.
        serverActions.setSort(new SortDefinition(new String[] {"DATASOURCE", "PARAMLABEL_" + pStartIndex}));
        
        // The first slot's label becomes the matched name, or null when nothing was stored.
        pDataRow.setValue("PARAMLABEL_" + pStartIndex, label);
        
        UILinkedCellEditor cellEditor = new UILinkedCellEditor();
        
        cellEditor.setPopupSize(new UIDimension(500, 220));
        // The same valueColumns are named on both sides, so a choice copies those columns from
        // serverActions into pDataRow by name.
        cellEditor.setLinkReference(new ReferenceDefinition(valueColumns, serverActions, valueColumns));

        // procedureInfoRow is non-null only when the stored choice matched a "PR" row. Otherwise
        // the editor generates nothing until a procedure is picked.
        NotificationEditor notEditor = new NotificationEditor(actionsBook, importBook, screenActionBook, procedureInfoRow, selectedDataSourceName);
        notEditor.setCellEditor(cellEditor);
        notEditor.setDataRow(pDataRow);
        notEditor.setColumnName("PARAMLABEL_" + pStartIndex);
        notEditor.setMinimumSize(220, 0);
        
        return notEditor;
    }
    
    static String toProcedureMemberName(String pName, String pDataSourceName)
    {
        String name = pName;
        
        if (!name.toLowerCase().contains(pDataSourceName.toLowerCase()))
        {
            name = pDataSourceName + "." + name;
        }
                
        for (String suffix : new String[] {".get", ".set", ".do"})
        {
            int i = name.toLowerCase().lastIndexOf(suffix);
            
            if (i >= 0)
            {
                name = name.substring(0, i + suffix.length()) + "_" + name.substring(i + suffix.length());
                break;
            }
        }
        
        return StringUtil.convertToMemberName(name.replace('.', '_'));
    }

    /**
     * The <code>NotificationEditor</code> generates a server action for the selected procedure
     * and notifies dependent editors about changes.
     */
    public class NotificationEditor extends UIEditor implements IDataBookListener, IDataRowListener
    {
        /** contains all actions */
        private IDataBook actionBook;
        /** contains all imports */
        private IDataBook importBook;
        /** the work screen actions */
        private IDataBook workScreenActionBook;        
        /** the procedure info row. */
        private IDataRow procedureRow = null;        
        /** the data source name. */
        private String dataSourceName = null;
        
        /**
         * Creates a <code>NotificationEditor</code>.
         */
        public NotificationEditor(IDataBook pAllActions, IDataBook pImports, IDataBook pWorkScreenActionBook, 
                                  IDataRow pProcedureRow, String pDataSourceName)
        {
            // These books are shared with the outer method, not copied. Edits made in
            // dataBookChanged go into the wizard's own action and import books.
            actionBook = pAllActions;
            importBook = pImports;
            workScreenActionBook = pWorkScreenActionBook;
            procedureRow = pProcedureRow;
            dataSourceName = pDataSourceName;
            if (dataSourceName == null)
            {
                // A missing data source name is treated like "default": no suffix on getDBAccess
                // and no prefix on the member name.
                dataSourceName = "";
            }
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public void addNotify()
        {
            // Three listeners are attached while the editor is shown: value changes of its own
            // column, and inserts and updates of work screen actions. removeNotify must detach the
            // same three, otherwise a hidden editor would keep generating code.
            super.addNotify();
            
            if (getDataRow() != null)
            {
                getDataRow().eventValuesChanged(getColumnName()).addListener(this);
                workScreenActionBook.eventAfterInserted().addListener(this);
                workScreenActionBook.eventAfterUpdated().addListener(this);
            }
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public void removeNotify()
        {
            // Detaches exactly what addNotify attached. getDataRow must still return the same row
            // here for the removal to match.
            super.removeNotify();
            
            if (getDataRow() != null)
            {
                getDataRow().eventValuesChanged(getColumnName()).removeListener(this);
                workScreenActionBook.eventAfterInserted().removeListener(this);
                workScreenActionBook.eventAfterUpdated().removeListener(this);
            }
        }

        /**
         * {@inheritDoc}
         */
        public void valuesChanged(DataRowEvent pEvent) throws ModelException
        {
            // The cell editor is the linked one installed in createParameterEditor. The selected
            // row of its referenced book is the entry the user just picked.
            ILinkedCellEditor cellEditor = (ILinkedCellEditor)getCellEditor();
            
            // For "SA" and "SAPR" rows, PROCEDUREINFO is null. That clears procedureRow and turns
            // code generation off.
            procedureRow = (IDataRow)cellEditor.getLinkReference().getReferencedDataBook().getValue("PROCEDUREINFO");            
            dataSourceName = (String)cellEditor.getLinkReference().getReferencedDataBook().getValue("DATASOURCE");
            if (dataSourceName == null)
            {
                dataSourceName = "";
            }
            
            // Dependent editors are refreshed only after procedureRow and dataSourceName have been
            // updated, so they see the new choice.
            doNotifyEditorsChanged();
        }

        /**
         * {@inheritDoc}
         */
        public void dataBookChanged(DataBookEvent pEvent) throws Throwable
        {
            // generate a server action that calls the selected procedure
            if (procedureRow != null)
            {
                // This runs after each insert or update of a work screen action, and only if a
                // procedure is selected. Each run adds or updates the action row of the method.
                String procedureName = procedureRow.getValueAsString("PROCEDURE");
                // The method name is derived as in the popup list, so it matches the quoted name
                // stored in PARAMSOURCE_. The call itself uses the raw procedure name.
                String methodName = toProcedureMemberName(procedureRow.getValueAsString("PROCEDURE"), dataSourceName);
                String[] parameterNames = (String[])procedureRow.getValue("PARAMETER_NAMES");
                String[] inOutTypes = (String[])procedureRow.getValue("PARAMETER_IN_OUT");
                String[] sqlTypes = (String[])procedureRow.getValue("PARAMETER_TYPES");
                String[] typeNames = (String[])procedureRow.getValue("PARAMETER_TYPE_NAMES");
                String returnSqlType = (String)procedureRow.getValue("RETURN_TYPE");
                String returnTypeName = (String)procedureRow.getValue("RETURN_TYPE_NAME"); 
                
                Set<String> allImports = new LinkedHashSet<String>();
                StringBuilder paramList = new StringBuilder();      // the list of the parameters: int a, int b, e.t.c.
                
                StringBuilder result = new StringBuilder();         // The result of all parameter analysis

                StringBuilder call = new StringBuilder();           // The server call of the procedure with all initializing parameters
                List<String> resultVariablesNames = new ArrayList<String>();    // the outname
                List<String> resultVariables = new ArrayList<String>();         // the out vars...
                List<String> resultSimpleClasses = new ArrayList<String>();     // List of all name classes
                
                // A null result here means RETURN_TYPE was null, so the procedure returns nothing
                // and no return holder is declared.
                String retClassName = getSourceClassName(returnSqlType);
                
                if (retClassName == null)
                {
                    // The data source name is appended as it stands. For example, "hr" gives
                    // "getDBAccesshr().executeProcedure(", and an empty name gives
                    // "getDBAccess().executeProcedure(".
                    call.append("getDBAccess").append(dataSourceName).append("().executeProcedure(");
                }
                else
                {
                    allImports.add("com.obnodor.rad.persist.jdbc.param.OutParam");
                    // STRUCT and ARRAY return holders are built from the database type name. Any
                    // other type uses the java.sql.Types constant named by RETURN_TYPE, for
                    // example Types.DECIMAL.
                    if ("STRUCT".equals(returnSqlType))
                    {
                        result.append("OutParam paramReturn = OutParam.newStructParam(\"").append(returnTypeName).append("\");\n");
                    }
                    else if ("ARRAY".equals(returnSqlType))
                    {
                        result.append("OutParam paramReturn = OutParam.newArrayParam(\"").append(returnTypeName).append("\");\n");
                    }
                    else
                    {
                        allImports.add("java.sql.Types");
                        result.append("OutParam paramReturn = new OutParam(Types.").append(returnSqlType).append(");\n");
                    }
                    
                    allImports.add(retClassName);
                    retClassName = getSimpleClassName(retClassName);
                    
                    // The return value is stored under the key "RETURN" when several results are
                    // packed into a Bean.
                    resultVariablesNames.add("RETURN");
                    resultVariables.add("paramReturn");
                    resultSimpleClasses.add(retClassName);
                    
                    call.append("getDBAccess").append(dataSourceName).append("().executeFunction(");
                }
                // The argument order is fixed: the procedure name, then the return holder if there
                // is one, then every parameter in declaration order.
                call.append("\"").append(procedureName).append("\"");
                
                if (retClassName != null)
                {
                    call.append(", paramReturn");
                }
                
                if (parameterNames != null)
                {
                    for (int i = 0; i < parameterNames.length; i++)
                    {
                        // Arrays are read by the same index k, so PARAMETER_NAMES, PARAMETER_IN_OUT,
                        // PARAMETER_TYPES and PARAMETER_TYPE_NAMES must have equal length.
                        String paramName = StringUtil.convertToMemberName(parameterNames[i]); 
                        String sqlType = sqlTypes[i];
                        String typeName = typeNames[i];
                        String className = getSourceClassName(sqlType);
                        String inout = inOutTypes[i];
                        
                        allImports.add(className);
                        className = getSimpleClassName(className);
                        
                        // Only input parameters appear in the generated method's signature, for
                        // example "BigDecimal id, String name".
                        if (inout.contains("IN"))
                        {
                            if (paramList.length() > 0)
                            {
                                paramList.append(", ");
                            }
                            paramList.append(className).append(" ").append(paramName);
                        }
                        
                        // A plain IN parameter is passed as its own variable. An OUT or INOUT
                        // parameter is passed as a holder whose name comes from
                        // StringUtil.formatMethodName with the prefix "param".
                        String outParameter = paramName;
                        
                        if (inout.contains("OUT"))
                        {
                            outParameter = StringUtil.formatMethodName("param", paramName);
                            
                            // The result key is the upper-cased member name. For example,
                            // parameter "total" is returned under "TOTAL".
                            resultVariablesNames.add(paramName.toUpperCase());
                            resultVariables.add(outParameter);
                            resultSimpleClasses.add(className);
                            
                            // An INOUT holder is built with the input variable as its starting
                            // value. An OUT-only holder starts empty.
                            if (inout.contains("IN"))
                            {
                                allImports.add("com.obnodor.rad.persist.jdbc.param.InOutParam");
                                if ("STRUCT".equals(sqlType))
                                {
                                    result.append("InOutParam ").append(outParameter).append(" = InOutParam.newStructParam(\"").append(typeName).append("\"");
                                    result.append(", ").append(paramName).append(");\n");
                                }
                                else if ("ARRAY".equals(sqlType))
                                {
                                    result.append("InOutParam ").append(outParameter).append(" = InOutParam.newArrayParam(\"").append(typeName).append("\"");
                                    result.append(", ").append(paramName).append(");\n");
                                }
                                else
                                {
                                    allImports.add("java.sql.Types");
                                    result.append("InOutParam ").append(outParameter).append(" = new InOutParam(").append("Types.").append(sqlType).append(", ").append(paramName).append(");\n");
                                }
                            }
                            else
                            {
                                allImports.add("com.obnodor.rad.persist.jdbc.param.OutParam");
                                if ("STRUCT".equals(sqlType))
                                {
                                    result.append("OutParam ").append(outParameter).append(" = OutParam.newStructParam(\"").append(typeName).append("\");\n");
                                }
                                else if ("ARRAY".equals(sqlType))
                                {
                                    result.append("OutParam ").append(outParameter).append(" = OutParam.newArrayParam(\"").append(typeName).append("\");\n");
                                }
                                else
                                {
                                    allImports.add("java.sql.Types");
                                    result.append("OutParam ").append(outParameter).append(" = new OutParam(").append("Types.").append(sqlType).append(");\n");
                                }
                            }
                        }
                        // Each parameter adds exactly one argument to the call, in declaration
                        // order.
                        call.append(", ").append(outParameter);
                    }
                }   
                call.append(");\n");
                
                result.append(call.toString());
                
                // With one result, its value is returned directly, with a cast unless the class is
                // Object. With several results, they go into a Bean. With none, retClassName stays
                // null, so RETURN is stored as null and no return line is written. For example, a
                // DECIMAL function with one OUT parameter has two results and returns a Bean.
                if (resultVariablesNames.size() == 1)
                {
                    retClassName = resultSimpleClasses.get(0);
                    
                    result.append("return ");
                    if (!"Object".equals(retClassName))
                    {
                        result.append("(").append(retClassName).append(")");
                    }
                    result.append(resultVariables.get(0)).append(".getValue();\n");
                }
                else if (resultVariablesNames.size() > 1)
                {
                    allImports.add("jvx.rad.type.bean.Bean");
                    retClassName = "Bean";

                    result.append("Bean result = new Bean();\n");
                    for (int i = 0; i < resultVariablesNames.size(); i++)
                    {
                        result.append("result.put(\"").append(resultVariablesNames.get(i)).append("\", ").append(resultVariables.get(i)).append(".getValue());\n");
                    }
                    result.append("return result;\n");
                }
                
                String importName;
                
                for (Iterator<String> it = allImports.iterator(); it.hasNext(); )
                {
                    importName = it.next();
                    // Only names that contain a dot, lie outside java.lang and are not yet listed
                    // are added. "byte[]" and "java.lang.Object[]" are therefore never imported.
                    if (importName.indexOf('.') >= 0 && !importName.startsWith("java.lang") && importBook.searchNext(new Equals("IMPORT", importName)) < 0)
                    {
                        importBook.insert(false);
                        importBook.setValue("IMPORT", importName);
                    }
                }
                
                // A method with the same name is overwritten; otherwise a new row is inserted.
                // Repeated events therefore update the same action row.
                int actionIndex = actionBook.searchNext(new Equals("NAME", methodName));
                if (actionIndex >= 0)
                {
                    actionBook.setSelectedRow(actionIndex);
                }
                else
                {
                    actionBook.insert(false);
                }
                // Every column is rewritten on each run, so manual edits to a generated method are
                // replaced the next time a work screen action is saved.
                actionBook.setValue("NAME", methodName);
                actionBook.setValue("PARAMETERS", paramList.toString());
                actionBook.setValue("RETURN", retClassName);
                actionBook.setValue("EXCEPTION", "Exception");
                actionBook.setValue("DESCRIPTION", "Automatic generated procedure call.");
                actionBook.setValue("TAGS", null);
                actionBook.setValue("SOURCE", result.toString());
            }
        }
        

        /**
         * Notifies dependent editors by re-setting the label value of the data row.
         */
        public void doNotifyEditorsChanged() throws ModelException
        {
            // Re-setting LABEL to its own value fires change events for dependent editors. While
            // that happens, the outer field points to this editor, and the finally block clears
            // the field even when setValue throws.
            IDataRow dataRow = getDataRow();
            if (dataRow != null)
            {
                notificationEditor = this;
                try
                {
                    dataRow.setValue("LABEL", dataRow.getValue("LABEL"));
                }
                finally
                {
                    notificationEditor = null;
                }
            }
        }
    }
}
