package com.obnodor.visionx.uigenerator;

import com.obnodor.apps.components.ComboBoxEditor;
import com.obnodor.apps.components.ImageEditor;
import com.obnodor.apps.components.NavigationTable;
import com.obnodor.apps.components.PasswordEditor;
import com.obnodor.apps.projx.ProjX;
import com.obnodor.apps.projx.screens.DataSourceWorkScreen;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.rad.model.remote.RemoteDataBook;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.AbstractVisionX;
import com.obnodor.visionx.VisionXUtil;
import com.obnodor.visionx.designer.SimpleJavaSource;
import com.obnodor.visionx.designer.UIDesigner;
import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardManager;

import java.beans.Beans;
import java.math.BigDecimal;
import java.util.Map;

import jvx.rad.genui.UIColor;
import jvx.rad.genui.celleditor.UIChoiceCellEditor;
import jvx.rad.genui.celleditor.UIImageViewer;
import jvx.rad.genui.celleditor.UITextCellEditor;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.container.UIGroupPanel;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.container.UITabsetPanel;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.ColumnView;
import jvx.rad.model.IChangeableDataRow;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IRowDefinition;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.reference.ReferenceDefinition;
import jvx.rad.model.ui.ICellEditor;
import jvx.rad.model.ui.ITableControl;
import jvx.rad.remote.SubConnection;
import jvx.rad.ui.IAlignmentConstants;
import jvx.rad.ui.celleditor.IImageViewer;
import jvx.rad.ui.celleditor.ILinkedCellEditor;
import jvx.rad.ui.celleditor.ITextCellEditor;

/**
 * The <code>AbstractUIGenerator</code> is the abstract super class of all UIGenerators,
 * which create default UI and create and initialize the WorkScreen.
 * This class offers some protected methods and fields for the generation of forms,
 * database access methods and getter for UIDesigner and SubConnection.
 */
public abstract class AbstractUIGenerator implements IUIGenerator
{
    /*
     * Fields
     */

    /** The workScreens DataBook of the wizard. */
    private IDataBook workScreens;

    /** The lifeCycleObjects DataBook of the wizard. */
    private IDataBook lifeCycleObjects;

    /** The tables DataBook of the database. */
    private IDataBook tables;

    /** The keys DataBook of the database. */
    private IDataBook keys;

    /** The WizardManager that contains all available DataBooks. */
    private WizardManager wizardManager;

    /*
     * Methods
     */

    /**
     * Creates a new VisionX UI generator.
     * 
     * @param wizard the wizard that provides the wizard manager
     * @throws Exception if something fails
     */
    public AbstractUIGenerator(Wizard wizard) throws Exception
    {
        super();

        wizardManager = wizard.getWizardManager();

        workScreens = wizardManager.getDataBook("workScreens");
        lifeCycleObjects = wizardManager.getDataBook("lifeCycleObjects");

        tables = wizardManager.getDataBook("tables");
        keys = wizardManager.getDataBook("keys");
    }

    /**
     * Translates the given text if the designer is not null.
     * 
     * @param text the text to translate
     * @return the translated text
     */
    public String translate(String text)
    {
        if (getWizardManager().getDesigner() != null)
        {
            return getWizardManager().getDesigner().translate(text);
        }
        return text;
    }

    /**
     * Creates a UIPanel with the layout specified in the given <code>layoutBook</code> along
     * with tables of detail DataBooks. The <code>dataBook</code> is decorate with the specified
     * data columns to display.
     * <p>
     * The column name has to be a column name of the specified dataBook.
     * 
     * @param layoutBook the layout definition
     * @param dataBook the <code>DataBook</code> whose columns should be shown
     * @param schemaName name of the database schema for the table
     * @param tableName name of the master database table
     * @param groupTitle the group title
     * @param title the title (not used)
     * @param rowsPerColumn how many rows until a new columns begins
     * @param tablesOnly if <code>true</code> only table forms will be generated, no single rows
     * @param useGroupPanel if <code>true</code> uses a group panel
     * @param layoutType the layout type
     * @param tableGroupsInline if <code>true</code> tables are placed in the main panel below the group panel, otherwise within the field grid
     * @return the generated UI
     * @throws Exception if something fails
     */
    public UIPanel generateForm(MemDataBook layoutBook, RemoteDataBook dataBook, String schemaName, String tableName, String groupTitle, String title, int rowsPerColumn, boolean tablesOnly, boolean useGroupPanel, int layoutType, boolean tableGroupsInline) throws Exception
    {
        SimpleJavaSource instances = (SimpleJavaSource) workScreens.getValue("INSTANCES");

        UIFormLayout layout = new UIFormLayout();
        UIPanel panel = new UIPanel();
        panel.setLayout(layout);

        UIGroupPanel groupPanel = null;
        UIFormLayout groupLayout = null;

        UITabsetPanel tabset = null;
        if (1 == layoutType)
        {
            tabset = new UITabsetPanel();
            panel.setLayout(new UIBorderLayout());
            panel.add(tabset, UIBorderLayout.CENTER);
        }

        if (useGroupPanel)
        {
            groupLayout = new UIFormLayout();

            groupPanel = new UIGroupPanel(groupTitle);
            groupPanel.setLayout(groupLayout);

            if (tabset == null)
            {
                // searchNext is called only to learn whether any layout row is shown as a table.
                // Without one, the inline form layout would leave the group panel alone in row 0,
                // so the border layout is used instead.
                int searchNext = layoutBook.searchNext(new Equals("VIEW_AS", "Table"));

                if (tableGroupsInline && searchNext >= 0)
                {
                    // Row 0 spans to the right edge (-1) but only down to row 0. Inline table
                    // groups are then stacked below it from tableRow 1 on.
                    panel.add(groupPanel, layout.getConstraints(0, 0, -1, 0));
                }
                else
                {
                    panel.setLayout(new UIBorderLayout());
                    panel.add(groupPanel, UIBorderLayout.CENTER);
                }
            }
            else
            {
                UIPanel tabPanel = new UIPanel();
                tabPanel.setLayout(new UIBorderLayout());
                tabPanel.add(groupPanel, UIBorderLayout.CENTER);
                tabset.add(tabPanel, groupTitle);
            }
        }

        // tableRow counts rows of the outer panel used for inline table groups. It starts below
        // the group panel when one occupies row 0.
        int tableRow = 0;

        if (useGroupPanel)
            tableRow += 1;

        int columnRows = 0;
        int fieldsInColumn = 0;
        int heightUsed = 0;
        int tableWidth = 600;
        int tableCount = 0;
        // Cell editors are indexed by layout row. The second pass reuses the editors created in
        // the first pass, so both passes must walk the same rows in the same order.
        ICellEditor[] editors = new ICellEditor[layoutBook.getRowCount()];
        for (int i = 0; i < layoutBook.getRowCount(); i++)
        {
            // Selecting the row is what makes the following getValue calls read this row. The
            // second loop depends on the same side effect.
            layoutBook.setSelectedRow(i);

            String label = layoutBook.getValueAsString("LABEL");
            String viewAs = layoutBook.getValueAsString("VIEW_AS");
            // INDENT must be a non-null BigDecimal for every row. 0 marks a master field, 1 marks
            // a detail column that belongs to the preceding table row.
            int indent = ((BigDecimal) layoutBook.getValue("INDENT")).intValue();

            if (label != null)
            {
                if ("Table".equals(viewAs))
                {
                    tableCount++;
                }
                else
                if (!tablesOnly)
                {
                    if (indent == 0)
                    {
                        // The first pass only estimates pixel height for sizing tables. Each new
                        // column of fields adds 20 and each wide editor adds 60; nothing is placed
                        // yet.
                        if (fieldsInColumn >= rowsPerColumn)
                        {
                            columnRows++;
                            fieldsInColumn = 0;
                            heightUsed += 20;
                        }

                        boolean wide = false;

                        if ("Input field".equals(viewAs))
                        {
                            String cellEditorName = layoutBook.getValueAsString("CELLEDITOR");

                            if (cellEditorName != null)
                            {
                                // The cell editor is built by running the named expression in the
                                // work screen's instance script. Results that are not ICellEditor
                                // are ignored.
                                Object editorObject = instances.execute(cellEditorName);

                                if (editorObject instanceof ICellEditor)
                                {
                                    editors[i] = (ICellEditor) editorObject;

                                    String columnName = layoutBook.getValueAsString("COLUMN");
                                    if (columnName != null)
                                    {
                                        columnName = columnName.toUpperCase();
                                    }

                                    // This toUpperCase is applied to columnName even when COLUMN
                                    // was null, so a null column here throws a
                                    // NullPointerException.
                                    dataBook.getRowDefinition().getColumnDefinition(columnName.toUpperCase()).getDataType().setCellEditor(editors[i]);

                                    if (editorObject instanceof UITextCellEditor)
                                    {
                                        // The content type is compared by reference (==), so it
                                        // only matches when the editor holds this exact constant
                                        // string instance.
                                        if (((UITextCellEditor) editorObject).getContentType() == "text/plain;wrappedmultiline")
                                        {
                                            wide = true;
                                        }
                                    }
                                    else
                                    if (editorObject instanceof IImageViewer)
                                    {
                                        wide = true;
                                    }

                                    if (wide)
                                    {
                                        heightUsed += 60;

                                        // A wide editor takes a row of its own. The counters are
                                        // reset so the next field starts a fresh column.
                                        columnRows++;
                                        fieldsInColumn = 0;
                                    }
                                }
                            }
                        }

                        if (wide)
                        {
                            columnRows++;
                        }
                        else
                        {
                            fieldsInColumn++;
                        }
                    }
                }
            }
        }

        // calculate table size
        int tableHeight = 0;

        if (tableCount > 0)
        {
            // Table height splits the pixel budget left after the fields (500 minus heightUsed)
            // evenly over all detail tables, then is clamped to 100..300. Example: heightUsed 140
            // and 2 tables gives (500-140)/2 = 180. With no tables it stays 0 and is raised to
            // 100, which is harmless because no table is built.
            tableHeight = (500 - heightUsed) / tableCount;
        }

        if (tableHeight < 100)
        {
            tableHeight = 100;
        }

        if (tableHeight > 300)
        {
            tableHeight = 300;
        }

        // The second pass places at most 30 master fields. Later fields with indent 0 are skipped
        // silently, while tables and detail fields are still processed.
        int remainingFields = 30; // maximum number of generated fields
        int gridRow = 0;
        int fieldsInRow = 0;
        int tablesSeen = 0;

        RemoteDataBook detailBook = null;

        for (int i = 0; i < layoutBook.getRowCount(); i++)
        {
            layoutBook.setSelectedRow(i);

            String label = layoutBook.getValueAsString("LABEL");
            String viewAs = layoutBook.getValueAsString("VIEW_AS");
            String columnName = layoutBook.getValueAsString("COLUMN");
            int indent = ((BigDecimal) layoutBook.getValue("INDENT")).intValue();

            if (label != null)
            {
                if (columnName != null)
                {
                    columnName = columnName.toUpperCase();
                }

                if ("Table".equals(viewAs)) // create tables
                {
                    tablesSeen++;

                    String tableNameValue = layoutBook.getValueAsString("TABLE_NAME");
                    String serverObjectName = layoutBook.getValueAsString("SERVER_OBJECT_NAME");

                    // getFKColumns returns the detail's FK columns at index 0 and the master's
                    // referenced columns at index 1. Here they are used as master and detail
                    // columns respectively, so the reference pairing depends on that order.
                    String[] fkColumns = getFKColumns(schemaName, tableName, tableNameValue);

                    String[] masterColumns = VisionXUtil.convertStringToColumnList(fkColumns[0].toUpperCase());
                    String[] detailColumns = VisionXUtil.convertStringToColumnList(fkColumns[1].toUpperCase());

                    detailBook = new RemoteDataBook();
                    detailBook.setDataSource(dataBook.getDataSource());
                    detailBook.setName(serverObjectName);
                    detailBook.setMasterReference(new ReferenceDefinition(masterColumns, dataBook, detailColumns));
                    // The detail book is opened before the table is configured, because the column
                    // view count used below comes from its opened row definition.
                    detailBook.open();

                    NavigationTable table = new NavigationTable();
                    table.setDataBook(detailBook);
                    table.setMaximumSize(tableWidth, tableHeight);
                    // When the table has more than 3 visible columns, auto-resize is switched off
                    // so the columns keep their widths within the 600 px maximum.
                    if (detailBook.getRowDefinition().getColumnView(ITableControl.class).getColumnCount() > 3)
                        table.setAutoResize(false);

                    // A table always starts on a fresh grid row, so any partly filled row of
                    // fields is closed first.
                    if (fieldsInRow > 0)
                    {
                        gridRow++;
                        fieldsInRow = 0;
                    }

                    if (0 == layoutType)
                    {
                        UIGroupPanel tableGroup = new UIGroupPanel(label);
                        UIFormLayout tableLayout = new UIFormLayout();
                        tableGroup.setLayout(tableLayout);
                        tableGroup.add(table, tableLayout.getConstraints(0, 0, -1, -1));

                        if (tableGroupsInline)
                        {
                            int rowSpan = tableRow;

                            // Only the last table, with no master fields after it, spans to the
                            // bottom (-1) and takes up the remaining vertical space. The other
                            // tables span exactly their own row.
                            if (tablesSeen == tableCount && areEditorsBehind(i + 1, layoutBook) == false)
                            {
                                rowSpan = -1;
                            }

                            panel.add(tableGroup, layout.getConstraints(0, tableRow, -1, rowSpan));

                            tableRow++;
                        }
                        else
                        {
                            int rowSpan = gridRow;

                            if (tablesSeen == tableCount && areEditorsBehind(i + 1, layoutBook) == false)
                            {
                                rowSpan = -1;
                            }

                            if (useGroupPanel)
                            {
                                groupPanel.add(tableGroup, groupLayout.getConstraints(0, gridRow, -1, rowSpan));
                            }
                            else
                            {
                                panel.add(tableGroup, layout.getConstraints(0, gridRow, -1, rowSpan));
                            }

                            gridRow++;
                        }
                    }
                    else
                    {
                        // With layout type 1, every table gets its own tab. This relies on tabset
                        // having been created for that layout type.
                        UIPanel tableHolder = new UIPanel();
                        UIFormLayout tableLayout = new UIFormLayout();
                        tableHolder.setLayout(tableLayout);
                        tableHolder.add(table, tableLayout.getConstraints(0, 0, -1, -1));

                        UIPanel tabPanel = new UIPanel();
                        tabPanel.setLayout(new UIBorderLayout());
                        tabPanel.add(tableHolder, UIBorderLayout.CENTER);
                        tabset.add(tabPanel, label);
                    }
                }
                else
                // detail fields
                if (indent == 1)
                {
                    // Detail field rows only apply to the most recently opened detail book. Rows
                    // that appear before any table are ignored.
                    if (detailBook != null)
                    {
                        if (!RowDefinition.isColumnIgnored(columnName))
                        {
                            detailBook.getRowDefinition().getColumnDefinition(columnName).setLabel(StringUtil.formatInitCap(label));
                        }
                        
                        if ("Input field".equals(viewAs))
                        {
                            String cellEditorName = layoutBook.getValueAsString("CELLEDITOR");

                            if (cellEditorName != null)
                            {
                                Object editorObject = instances.execute(cellEditorName);

                                if (editorObject instanceof ICellEditor)
                                {
                                    editors[i] = (ICellEditor) editorObject;

                                    detailBook.getRowDefinition().getColumnDefinition(columnName.toUpperCase()).getDataType().setCellEditor(editors[i]);
                                }
                            }
                        }
                    }
                }
                else
                if (!tablesOnly && indent == 0) // fields
                {
                    if (remainingFields > 0)
                    {
                        remainingFields--;

                        // fieldsInRow counts label/editor pairs per grid row. Each pair takes grid
                        // columns fieldsInRow*2 and fieldsInRow*2+1; for example, the third pair
                        // uses columns 4 and 5.
                        if (fieldsInRow >= rowsPerColumn)
                        {
                            gridRow++;
                            fieldsInRow = 0;
                        }

                        UILabel labelComponent = new UILabel(label);

                        UIEditor editor = createEditor(dataBook, columnName);

                        boolean wide = false;

                        editor.setDataRow(dataBook);

                        ICellEditor cellEditor = null;

                        if ("Input field".equals(viewAs))
                        {
                            editor.setColumnName(columnName.toUpperCase());
                            // editors[i] was filled in the first pass. It stays null if no cell
                            // editor resolved, and then the field is treated as normal width.
                            cellEditor = editors[i];

                            if (cellEditor instanceof UITextCellEditor)
                            {
                                if (((UITextCellEditor) cellEditor).getContentType() == "text/plain;wrappedmultiline")
                                {
                                    wide = true;
                                }
                            }
                            else
                            if (cellEditor instanceof UIImageViewer)
                            {
                                wide = true;

                                editor.setBackground(UIColor.lightGray);
                            }

                            if (wide)
                            {
                                // align the label at the top
                                labelComponent.setVerticalAlignment(IAlignmentConstants.ALIGN_TOP);

                                // A wide editor closes the current row and then spans from its
                                // column to the right edge. Afterwards gridRow is advanced instead
                                // of fieldsInRow.
                                if (fieldsInRow > 0)
                                {
                                    gridRow++;
                                    fieldsInRow = 0;
                                }
                            }
                        }
                        else
                        {
                            // For a field that is not an input field, the editor is bound to the
                            // first non-ignored column of the link reference, when there is one.
                            // Otherwise it is bound to the column itself.
                            String linkColumnName = getLinkColumnName(dataBook, columnName);
                            if (linkColumnName != null)
                            {
                                editor.setColumnName(linkColumnName);
                            }
                            else
                            {
                                editor.setColumnName(columnName.toUpperCase());
                            }
                        }

                        if (!RowDefinition.isColumnIgnored(editor.getColumnName()))
                        {
                            // The label is written back into the column definition so that other
                            // controls on the same data book show the same caption.
                            dataBook.getRowDefinition().getColumnDefinition(editor.getColumnName()).setLabel(labelComponent.getText());
                        }
                        
                        if (useGroupPanel)
                        {
                            groupPanel.add(labelComponent, groupLayout.getConstraints(fieldsInRow * 2, gridRow));

                            if (wide)
                            {
                                groupPanel.add(editor, groupLayout.getConstraints(fieldsInRow * 2 + 1, gridRow, -1, gridRow));
                            }
                            else
                            if (cellEditor instanceof UIChoiceCellEditor) 
                            {
                            	// Don't grow ChoiceCellEditors to match the available space...
                            	groupPanel.add(editor, groupLayout.getLeftAlignedConstraints(fieldsInRow * 2 + 1, gridRow));
                            }
                            else
                            {
                                groupPanel.add(editor, groupLayout.getConstraints(fieldsInRow * 2 + 1, gridRow));
                            }
                        }
                        else
                        {
                            panel.add(labelComponent, layout.getConstraints(fieldsInRow * 2, gridRow));

                            if (wide)
                            {
                                panel.add(editor, layout.getConstraints(fieldsInRow * 2 + 1, gridRow, -1, gridRow));
                            }
                            else
                            if (cellEditor instanceof UIChoiceCellEditor)
                            {
                                // Don't grow ChoiceCellEditors to match the available space...
                                panel.add(editor, layout.getLeftAlignedConstraints(fieldsInRow * 2 + 1, gridRow));
                            }
                            else
                            {
                                panel.add(editor, layout.getConstraints(fieldsInRow * 2 + 1, gridRow));
                            }
                        }

                        if (wide)
                        {
                            gridRow++;
                        }
                        else
                        {
                            fieldsInRow++;
                        }
                    }
                }
            }
        }

        // A panel still using its form layout is wrapped in a border-layout panel so that it fills
        // the available space. Panels already switched to border layout are returned as they are.
        if (panel.getLayout() == layout && panel.getComponentCount() > 0)
        {
            UIPanel wrapper = new UIPanel(new UIBorderLayout());
            wrapper.add(panel, UIBorderLayout.CENTER);
            panel = wrapper;
        }

        return panel;
    }

    /**
     * Initializes the visible columns of the given DataBook from the properties.
     * 
     * @param dataBook DataBook to analyze
     * @param properties the property Map
     * @throws Exception if something fails
     */
    protected void initVisibleColums(IDataBook dataBook, Map<String, Object> properties) throws Exception
    {
        if (properties != null)
        {
            // The key is the data book name followed by ".visible". A value that is not a
            // String[], or an empty array, leaves the column view unchanged.
            Object o = properties.get(dataBook.getName() + ".visible");

            if (o instanceof String[])
            {
                String[] columns = (String[]) o;
                if (columns.length > 0)
                    dataBook.getRowDefinition().setColumnView(ITableControl.class, new ColumnView(columns));
            }
        }
    }

    /**
     * Create a UIPanel with a UIFormLayout that is filled with UILabels and UIEditors for each
     * column of the given <code>dataBook</code>. If the table has detail tables, tables are
     * created with the calculated title.
     * 
     * @param title the frame title
     * @param dataBook the <code>DataBook</code> whose columns should be shown
     * @param fieldsPerColumn how many rows until a new columns begins
     * @param tablesOnly if <code>true</code> only table forms will be generated, no single rows
     * @param useGroupPanel if <code>true</code> creates a group frame as parent component
     * @param layoutType the layout type
     * @param tableGroupsInline if <code>true</code> tables are placed in the main panel below the group panel, otherwise within the field grid
     * @param properties the properties from preferences
     * @return the generated UI
     * @throws Exception if something fails
     */
    public UIPanel generateForm(String title, IDataBook dataBook, int fieldsPerColumn, boolean tablesOnly, boolean useGroupPanel, int layoutType, boolean tableGroupsInline, Map<String, Object> properties) throws Exception
    {
        initVisibleColums(dataBook, properties);

        String[] editorColumns = null;

        if (properties != null)
        {
            Object o = properties.get(dataBook.getName() + ".editors");

            if (o instanceof String[])
                editorColumns = (String[]) o;
        }

        // Editor columns from the properties take precedence. Otherwise the designer supplies them
        // from the row definition.
        if (editorColumns == null)
            editorColumns = getDesigner().getEditorColumnNames(dataBook.getRowDefinition());

        // don't create too many fields
        if (editorColumns.length > 30)
        {
            // At most 30 editor columns are used; the rest are dropped.
            editorColumns = ArrayUtil.truncate(editorColumns, 30);
        }

        IDataBook[] detailDataBooks = dataBook.getDetailDataBooks();
        boolean hasDetails = detailDataBooks.length > 0;

        for (IDataBook book : detailDataBooks)
        {        
            initVisibleColums(book, properties);
        }

        // Create layout and render UI
        UIFormLayout layout = new UIFormLayout();
        UIPanel panel = new UIPanel();
        panel.setLayout(layout);

        UIGroupPanel groupPanel = null;
        UIFormLayout groupLayout = null;

        UITabsetPanel tabset = null;
        if (1 == layoutType)
        {
            tabset = new UITabsetPanel();
            panel.setLayout(new UIBorderLayout());
            panel.add(tabset, UIBorderLayout.CENTER);
        }

        if (useGroupPanel)
        {
            groupLayout = new UIFormLayout();

            groupPanel = new UIGroupPanel(title);
            groupPanel.setLayout(groupLayout);

            if (tabset == null)
            {
                if (tableGroupsInline && hasDetails)
                {
                    panel.add(groupPanel, layout.getConstraints(0, 0, -1, 0));
                }
                else
                {
                    panel.setLayout(new UIBorderLayout());
                    panel.add(groupPanel, UIBorderLayout.CENTER);
                }
            }
            else
            {
                UIPanel tabPanel = new UIPanel();
                tabPanel.setLayout(new UIBorderLayout());
                tabPanel.add(groupPanel, UIBorderLayout.CENTER);
                tabset.add(tabPanel, title);
            }
        }

        int tableRow = 0;

        if (useGroupPanel)
            tableRow += 1;

        // Estimated height of the editors: 20 px per field divided by fields per column. For
        // example, 12 fields with 3 per column gives 80. fieldsPerColumn must not be 0, or this
        // division throws.
        int rowsNeeded = editorColumns.length * 20 / fieldsPerColumn; // height in pixels used by the editors

        int tableWidth = 600;

        int tableHeight = 0;
        if (hasDetails)
            tableHeight = (500 - rowsNeeded) / detailDataBooks.length;

        if (tableHeight < 100)
        {
            tableHeight = 100;
        }

        if (tableHeight > 300)
        {
            tableHeight = 300;
        }

        int gridRow = 0;
        int fieldsInRow = 0;
        if (!tablesOnly)
        {
            for (int i = 0, length = editorColumns.length; i < length; i++)
            {
                if (fieldsInRow >= fieldsPerColumn)
                {
                    gridRow++;
                    fieldsInRow = 0;
                }

                String columnName = editorColumns[i];

                String labelText = dataBook.getRowDefinition().getColumnDefinition(columnName).getLabel();

                UILabel label = new UILabel(labelText);

                UIEditor editor = createEditor(dataBook, columnName);

                editor.setDataRow(dataBook);
                editor.setColumnName(columnName);
                
                boolean wide = false;
                ICellEditor cellEditor = dataBook.getRowDefinition().getColumnDefinition(columnName).getDataType().getCellEditor();
                if (cellEditor instanceof UITextCellEditor)
                {
                    UITextCellEditor textCellEditor = (UITextCellEditor) cellEditor;

                    // Every text editor except single-line and password counts as wide. The checks
                    // are reference comparisons against these constant strings.
                    if (textCellEditor.getContentType() != "text/plain;singleline" && textCellEditor.getContentType() != "text/plain;password")
                    {
                        wide = true;
                    }
                }
                else
                if (cellEditor instanceof UIImageViewer)
                {
                    wide = true;
                }

                if (wide)
                {
                    // align the label at the top
                    label.setVerticalAlignment(IAlignmentConstants.ALIGN_TOP);

                    if (fieldsInRow > 0)
                    {
                        gridRow++;
                        fieldsInRow = 0;
                    }
                }

                if (useGroupPanel)
                {
                    groupPanel.add(label, groupLayout.getConstraints(fieldsInRow * 2, gridRow));

                    if (wide)
                    {
                        groupPanel.add(editor, groupLayout.getConstraints(fieldsInRow * 2 + 1, gridRow, -1, gridRow));
                    }
                    else
                    {
                        if (cellEditor instanceof UIChoiceCellEditor) 
                        {
                        	// Don't grow ChoiceCellEditors to match the available space...
                        	groupPanel.add(editor, groupLayout.getLeftAlignedConstraints(fieldsInRow * 2 + 1, gridRow));
                        }
                        else
                        {
                            groupPanel.add(editor, groupLayout.getConstraints(fieldsInRow * 2 + 1, gridRow));
                        }
                    }
                }
                else
                {
                    panel.add(label, layout.getConstraints(fieldsInRow * 2, gridRow));

                    if (wide)
                    {
                        panel.add(editor, layout.getConstraints(fieldsInRow * 2 + 1, gridRow, -1, gridRow));
                    }
                    else
                    {
                        if (cellEditor instanceof UIChoiceCellEditor) 
                        {
                        	// Don't grow ChoiceCellEditors to match the available space...
                        	panel.add(editor, layout.getLeftAlignedConstraints(fieldsInRow * 2 + 1, gridRow));
                        }
                        else
                        {
                            panel.add(editor, layout.getConstraints(fieldsInRow * 2 + 1, gridRow));
                        }
                    }
                }

                if (wide)
                {
                    gridRow++;
                }
                else
                {
                    fieldsInRow++;
                }
            }
        }

        for (int i = 0, length = detailDataBooks.length; i < length; i++)
        {
            IDataBook detailBook = detailDataBooks[i];

            String detailTitle = StringUtil.formatInitCap(detailBook.getName());

            NavigationTable table = new NavigationTable();
            table.setDataBook(detailBook);
            table.setMaximumSize(tableWidth, tableHeight);
            if (detailBook.getRowDefinition().getColumnView(ITableControl.class).getColumnCount() > 3)
                table.setAutoResize(false);

            if (fieldsInRow > 0)
            {
                gridRow++;
                fieldsInRow = 0;
            }

            if (0 == layoutType)
            {
                UIGroupPanel tableGroup = new UIGroupPanel(detailTitle);
                UIFormLayout tableLayout = new UIFormLayout();
                tableGroup.setLayout(tableLayout);
                tableGroup.add(table, tableLayout.getConstraints(0, 0, -1, -1));

                if (tableGroupsInline)
                {
                    int rowSpan = tableRow;

                    // In this variant the last detail book always spans to the bottom, because no
                    // fields follow the tables.
                    if (i == length - 1)
                    {
                        rowSpan = -1;
                    }

                    panel.add(tableGroup, layout.getConstraints(0, tableRow, -1, rowSpan));

                    tableRow++;
                }
                else
                {
                    int rowSpan = gridRow;
                    if (i == length - 1)
                    {
                        rowSpan = -1;
                    }

                    if (useGroupPanel)
                    {
                        groupPanel.add(tableGroup, groupLayout.getConstraints(0, gridRow, -1, rowSpan));
                    }
                    else
                    {
                        panel.add(tableGroup, layout.getConstraints(0, gridRow, -1, rowSpan));
                    }

                    gridRow++;
                }
            }
            else
            {
                UIPanel tableHolder = new UIPanel();
                UIFormLayout tableLayout = new UIFormLayout();
                tableHolder.setLayout(tableLayout);
                tableHolder.add(table, tableLayout.getConstraints(0, 0, -1, -1));

                UIPanel tabPanel = new UIPanel();
                tabPanel.setLayout(new UIBorderLayout());
                tabPanel.add(tableHolder, UIBorderLayout.CENTER);
                tabset.add(tabPanel, detailTitle);
            }
        }

        if (panel.getLayout() == layout && panel.getComponentCount() > 0)
        {
            UIPanel wrapper = new UIPanel(new UIBorderLayout());
            wrapper.add(panel, UIBorderLayout.CENTER);
            panel = wrapper;
        }

        return panel;
    }

    /**
     * Returns true if editors follows in the layoutDefinition after the specified row.
     *
     * @param startRow row to start the check
     * @param layoutBook the layoutDefinition MemDataBook
     * @return true if editors follow
     * @throws ModelException if missing value
     */
    public boolean areEditorsBehind(int startRow, MemDataBook layoutBook) throws ModelException
    {
        // Only rows after startRow are checked. A labelled row with indent 0 that is not a table
        // counts as an editor.
        for (int i = startRow; i < layoutBook.getRowCount(); i++)
        {
            IChangeableDataRow dataRow = layoutBook.getDataRow(i);

            String label = dataRow.getValueAsString("LABEL");

            String viewAs = dataRow.getValueAsString("VIEW_AS");

            int indent = ((BigDecimal) dataRow.getValue("INDENT")).intValue();

            if (label != null)
            {
                if (indent == 0 && !"Table".equals(viewAs))
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * @see com.obnodor.visionx.uigenerator.IUIGenerator#createSubConnection(java.lang.String)
     */
    public SubConnection createSubConnection(String name) throws Throwable
    {
        AbstractVisionX visionX = wizardManager.getVisionX();

        // The current application is assumed to be a ProjX; any other application type fails the
        // cast.
        ProjX projX = (ProjX) visionX.getCurrentApplication().getApplication();
        SubConnection subConnection = projX.getConnection().createSubConnection(name);
        visionX.setAdditionalDefaultConnectionProperties(subConnection);
        // The default connection properties are applied before open, so they take effect on the
        // opened sub-connection.
        subConnection.open();

        return subConnection;
    }

    /**
     * Retuns the first primary or unique key columns of the specified table.
     *
     * @param schema the database schema
     * @param tableName name of the table
     * @return the first PK or UK columns
     * @throws Exception if unknown table or primary key is missing
     */
    public String getPKColumns(String schema, String tableName) throws Exception
    {
        // The table is selected first because keys is read from the selected table; the key search
        // below depends on this selection.
        int searchFirst = tables.searchNext(new Equals("NAME", tableName).and(new Equals("SCHEMA", schema)));
        if (searchFirst < 0)
        {
            throw new Exception("The database table '" + tableName + "' doesn't exists in database.");
        }
        tables.setSelectedRow(searchFirst);

        // A primary key is preferred. If none exists, the first unique key is returned.
        searchFirst = keys.searchNext(new Equals("TYPE", "PK"));
        if (searchFirst < 0)
        {
            searchFirst = keys.searchNext(new Equals("TYPE", "UK"));
        }
        if (searchFirst < 0)
        {
            throw new Exception("The database table '" + tableName + "' has no primary or unique key! Please choose a different database table.");
        }
        keys.setSelectedRow(searchFirst);

        return keys.getValueAsString("COLUMNS");
    }

    /**
     * Retuns the first foreign key columns between the master and detail table.
     * Position 0 has the FK columns of the detail, position 1 the referenced columns of the master.
     *
     * @param schemaName name of the database schema name
     * @param masterTableName name of the master table
     * @param detailTableName name of the detail table
     * @return the first FK columns between master and detail joined by a comma
     * @throws Exception if the FK is missing or the table is unknown
     */
    public String[] getFKColumns(String schemaName, String masterTableName, String detailTableName) throws Exception
    {
        // The detail table is looked up by name only, without its schema. Only the referenced
        // master is restricted to schemaName.
        int searchFirst = tables.searchNext(new Equals("NAME", detailTableName));

        if (searchFirst >= 0)
        {
            tables.setSelectedRow(searchFirst);
            searchFirst = keys.searchNext(new Equals("TYPE", "FK").and(new Equals("REF_TABLE_SCHEMA", schemaName)).and(new Equals("REF_TABLE_NAME", masterTableName)).and(new Equals("TABLE_NAME", detailTableName)));
            if (searchFirst >= 0)
            {
                keys.setSelectedRow(searchFirst);

                return new String[] { keys.getValueAsString("COLUMNS"), keys.getValueAsString("REF_COLUMNS") };
            }
            else
            {
                throw new Exception("The database table '" + detailTableName + "' has no foreign key to '" + masterTableName + "'! Please choose a different database table.");
            }
        }
        else
        {
            throw new Exception("The database table '" + detailTableName + "' doesn't exists in database.");
        }
    }

    /**
     * Returns for the specified column name the first linked column name which is not ingored.
     * 
     * @param dataBook the DataBook to analyze for the link
     * @param columnName the column name to check
     * @return the linked column name which is not ignored or <code>null</code> if none is found
     */
    public String getLinkColumnName(RemoteDataBook dataBook, String columnName)
    {
        columnName = columnName.toUpperCase();
        
        IRowDefinition rowDefinition = dataBook.getRowDefinition();
        if (rowDefinition instanceof RowDefinition)
        {
            // If the column has no link reference, getColumnNames is called on null.
            String[] columnNames = ((RowDefinition)rowDefinition).getLinkReference(columnName).getColumnNames();
            
            for (int i = 0; i < columnNames.length; i++)
            {
                if (!RowDefinition.isColumnIgnored(columnNames[i]))
                {
                    return columnNames[i];
                }
            }
        }
        
        return null;
    }
    
    /**
     * If an entry exists in the given <code>layoutDataBook</code>, the master <code>dataBook</code>
     * is decorated with the Labels of the master table.
     *
     * @param layoutBook the layout definition
     * @param dataBook the master RemoteDataBook
     * @throws ModelException if missing value
     */
    public void setLabelOnMasterDataBook(MemDataBook layoutBook, RemoteDataBook dataBook) throws ModelException
    {
        for (int i = 0; i < layoutBook.getRowCount(); i++)
        {
            layoutBook.setSelectedRow(i);

            String label = layoutBook.getValueAsString("LABEL");
            String viewAs = layoutBook.getValueAsString("VIEW_AS");
            
            String columnName = layoutBook.getValueAsString("COLUMN");
            if (columnName != null)
            {
                columnName = columnName.toUpperCase();
            }
            
            // Ignored columns and columns with a link table keep their labels. Only master fields
            // with indent 0 that are not tables are relabelled.
            if (RowDefinition.isColumnIgnored(columnName))
            {
                continue;
            }
            
            if (layoutBook.getValueAsString("LINK_TABLE_NAME") != null)
            {
                continue;
            }

            int indent = ((BigDecimal) layoutBook.getValue("INDENT")).intValue();

            if (label != null)
            {
                if (!"Table".equals(viewAs))
                {
                    if (indent == 0)
                    {
                        dataBook.getRowDefinition().getColumnDefinition(columnName).setLabel(StringUtil.formatInitCap(label));
                    }
                }
            }
        }
    }

    /**
     * @see com.obnodor.visionx.uigenerator.IUIGenerator#getWorkScreenClassName()
     */
    public String getWorkScreenClassName() throws ModelException
    {
        return workScreens.getValueAsString("CLASSNAME");
    }

    /**
     * @see com.obnodor.visionx.uigenerator.IUIGenerator#getLifeCycleObjectClassName()
     */
    public String getLifeCycleObjectClassName() throws ModelException
    {
        return lifeCycleObjects.getValueAsString("CLASSNAME");
    }

    /**
     * Returns the UIDesigner used by the current application.
     *
     * @return the UIDesigner
     */
    public UIDesigner getDesigner()
    {
        AbstractVisionX visionX = wizardManager.getVisionX();

        return visionX.getCurrentApplication().getDesigner();
    }

    /**
     * Retrieves the DataSourceWorkScreen from the WorkScreen databook. If it has already been
     * initialized, the InstanceScripter (field WORKSCREENS[SELECTEDROW].INSTANCES) stores a
     * reference to the WorkScreen. Otherwise it is loaded by the designer from the class
     * CLASSNAME (of the same Databook).
     *
     * @return the WorkScreen - if it doesn't exist it's created and initialized
     * @throws Throwable if something fails
     */
    public DataSourceWorkScreen getDataSourceWorkScreen() throws Throwable
    {
        SimpleJavaSource instances = (SimpleJavaSource) workScreens.getValue("INSTANCES");

        DataSourceWorkScreen screen;
        // INSTANCES is empty until the work screen has been loaded by the designer. Loading it in
        // design mode fills INSTANCES as a side effect, and it is read again afterwards.
        if (instances == null)
        {
            // is null in runtime - so force creation of "instances" during designtime

            boolean designTime = Beans.isDesignTime();

            try
            {
                Beans.setDesignTime(true);

                SubConnection connection = createSubConnection(lifeCycleObjects.getValueAsString("CLASSNAME"));
                screen = (DataSourceWorkScreen) (Object) getDesigner().loadWorkScreen(null, workScreens.getValueAsString("CLASSNAME"), connection, null);
                instances = (SimpleJavaSource) workScreens.getValue("INSTANCES");
            }
            finally
            {
                // The previous design-time flag is always restored, even if loading fails.
                Beans.setDesignTime(designTime);
            }
        }
        else
        {
            screen = (DataSourceWorkScreen) instances.getFieldValue("this");
        }

        return screen;
    }

    /**
     * Returns the Master DataBook, which belongs to the DataSource of the WorkScreen.
     *
     * @return the Master DataBook
     * @throws ModelException if no master DataBook found
     */
    public IDataBook getMasterDataBook() throws ModelException
    {
        SimpleJavaSource instances = (SimpleJavaSource) workScreens.getValue("INSTANCES");
        IDataBook[] books = ((DataSourceWorkScreen) instances.getFieldValue("this")).getDataSource().getDataBooks();

        for (int i = 0; i < books.length; i++)
        {        
            // The master data book is the first data book that the work screen's script holds in a
            // field. If no data book has a field name, a ModelException is thrown.
            if (instances.getFieldName(books[i]) != null)
            {
                return books[i];
            }
        }
        
        throw new ModelException("No Master DataBook found!");
    }

    /**
     * Returns the DataBook with the specified name.
     * 
     * @param name the name of the DataBook
     * @return the DataBook with the specified name.
     */
    protected IDataBook getDataBook(String name)
    {
        return wizardManager.getDataBook(name);
    }

    /**
     * Returns the wizard manager.
     * 
     * @return the wizard manager.
     */
    public WizardManager getWizardManager()
    {
        return wizardManager;
    }

    /**
     * Returns the workScreens DataBook.
     * 
     * @return the workScreens DataBook.
     */
    public IDataBook getWorkScreens()
    {
        return workScreens;
    }

    /**
     * Returns the translated overview text for the DataBook.
     * 
     * @param dataBook the DataBook
     * @return the translated overview text for the DataBook
     */
    public String getOverviewText(IDataBook dataBook)
    {
        return translate("Overview");
    }
    
    /**
     * Returns the translated detail text for the DataBook.
     * 
     * @param dataBook the DataBook
     * @return the translated detail text for the DataBook
     */
    public String getDetailText(IDataBook dataBook)
    {
        return translate("Details");
    }

    /**
     * Returns if the column has a linked cell editor.
     * 
     * @param dataBook the DataBook to check
     * @param columnName the column name to check
     * @return true if it has a linked cell editor
     * @throws Exception if something fails
     */
    public boolean isLinkedCellEditor(IDataBook dataBook, String columnName) throws Exception
    {
        if (dataBook.getRowDefinition().getColumnDefinition(columnName).getDataType().getCellEditor() instanceof ILinkedCellEditor)
        {
            return true;
        }
        return false;
    }
    
    /**
     * Returns if the column has a image viewer.
     * 
     * @param dataBook the DataBook to check
     * @param columnName the column name to check
     * @return true if it has a image viewer
     * @throws Exception if something fails
     */
    public boolean isImageViewer(IDataBook dataBook, String columnName) throws Exception
    {
        if (dataBook.getRowDefinition().getColumnDefinition(columnName).getDataType().getCellEditor() instanceof IImageViewer)
        {
            return true;
        }
        return false;
    }
    
    /**
     * Returns if the column has a password editor.
     * 
     * @param dataBook the DataBook to check
     * @param columnName the column name to check
     * @return true if it has a password editor
     * @throws Exception if something fails
     */
    public boolean isPasswordEditor(IDataBook dataBook, String columnName) throws Exception
    {
        ICellEditor cellEditor = dataBook.getRowDefinition().getColumnDefinition(columnName).getDataType().getCellEditor();
        if ((cellEditor instanceof ITextCellEditor) && (((ITextCellEditor)cellEditor).getContentType() == "text/plain;password"))
        {
            return true;
        }
        return false;
    }
    
    /**
     * Creates a editor component for the given column. 
     * 
     * @param dataBook the dataBook to get the cell editor.
     * @param columnName the columnName to get the cell editor.
     * @return the created editor
     * @throws Exception if something fails
     */
    protected UIEditor createEditor(IDataBook dataBook, String columnName) throws Exception
    {
        // The order of checks decides the editor type: a linked cell editor wins over password,
        // and password wins over image viewer.
        if (isLinkedCellEditor(dataBook, columnName) == true)
        {
            return new ComboBoxEditor();
        }
        if (isPasswordEditor(dataBook, columnName) == true)
        {
            return new PasswordEditor();
        }
        if (isImageViewer(dataBook, columnName) == true)
        {
            return new ImageEditor();
        }
        
        return new UIEditor();
    }
}
