package com.obnodor.visionx.wizards.workscreen;

import com.obnodor.apps.projx.ProjX;
import com.obnodor.apps.projx.screens.DataSourceWorkScreen;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.EmbeddedApplication;
import com.obnodor.visionx.VisionXUtil;
import com.obnodor.visionx.designer.SimpleJavaSource;
import com.obnodor.visionx.designer.UIDesigner;
import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardPage;
import com.obnodor.visionx.wizards.WizardUtil;

import java.math.BigDecimal;
import java.util.ArrayList;

import jvx.rad.genui.UIFont;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UICheckBox;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.component.UIToggleButton;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.control.UITable;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.IDataSource;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.condition.LikeIgnoreCase;
import jvx.rad.model.datatype.BigDecimalDataType;
import jvx.rad.model.event.DataRowEvent;
import jvx.rad.model.ui.ICellEditor;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IFont;
import jvx.rad.ui.celleditor.ILinkedCellEditor;

/**
 * This page allows to choose whether the work screen and which database tables
 * should be deleted.
 */
public class DeleteWorkScreenPage extends WizardPage
{

    private static final IFont boldFont = UIFont.getDefaultFont().deriveFont(UIFont.BOLD);

    private UILabel infoLabel = new UILabel("Select the objects you want to delete.");
    private MemDataBook tableBook = new MemDataBook();
    private UICheckBox deleteWorkScreenCheckBox = new UICheckBox();
    private UITable tableControl = new UITable();
    private UILabel tablesLabel = new UILabel("Choose Database Tables");
    private UIButton selectAllButton = new UIButton("All");
    private UIButton selectNoneButton = new UIButton("None");
    private UIToggleButton databaseChangesToggle = new UIToggleButton();

    private boolean databaseChangesLocked = false;
    private boolean databaseChangesVisible = true;

    public DeleteWorkScreenPage(Wizard pWizard) throws Exception
    {
        super(pWizard);

        setName("Options");

        // Construct the data book for the table.
        initTableBook();

        // Configure the checkbox which allows to choose the deletion of the work screen.

        deleteWorkScreenCheckBox.setSelected(true);
        deleteWorkScreenCheckBox.eventAction().addListener(this, "doCheckDeleteWorkScreen");

        UIFormLayout formLayout = new UIFormLayout();

        // Configure the table which allows to choose the deletion of database tables.

        tableControl.setShowSelection(false);
        tableControl.setSortOnHeaderEnabled(false);
        tableControl.setDataBook(tableBook);
        tableControl.setPreferredSize(200, 150);

        // Configure the toggle button which allows to lock / unlock all controls for
        // showing / deleting database tables.

        databaseChangesToggle.setText("Database changes");
        databaseChangesToggle.setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/workscreen/lock.png"));
        databaseChangesToggle.setBackground(null);
        databaseChangesToggle.eventAction().addListener(this, "doAllowDatabaseChanges");
        databaseChangesToggle.setMargins(2, 5, 2, 5);
        databaseChangesToggle.setImageTextGap(9);
        databaseChangesToggle.setFocusable(false);
        databaseChangesToggle.setForeground(VisionXUtil.COLOR_INFOBLUE);

        // Configure the button which allows to select all tables.

        selectAllButton.setText("All");
        selectAllButton.setBackground(null);
        selectAllButton.setMargins(3, 8, 3, 8);
        selectAllButton.setImage(UIImage.getImage("CHECK_YES_SMALL"));
        selectAllButton.eventAction().addListener(this, "doSelectAll");

        // Configure the button which allows to deselect all tables.

        selectNoneButton.setText("None");
        selectNoneButton.setBackground(null);
        selectNoneButton.setMargins(3, 8, 3, 8);
        selectNoneButton.setImage(UIImage.getImage("CHECK_SMALL"));
        selectNoneButton.eventAction().addListener(this, "doSelectNone");

        // Add all controls to this page.

        formLayout.setVerticalGap(8);
        // The first anchor gap is 12 and the second-to-last is 8, separating the header from the
        // table and the buttons.
        formLayout.setAnchorConfiguration("t1=12,t-2=8");
        setLayout(formLayout);

        add(infoLabel,
            formLayout.getConstraints(0, 0, -1, 0));
        add(deleteWorkScreenCheckBox,
            formLayout.getConstraints(0, 1, -1, 1));
        add(tablesLabel,
            formLayout.getConstraints(0, 2, -1, 2));
        // The smaller gap applies to the rows added after this point: the table and the buttons.
        formLayout.setVerticalGap(2);
        add(tableControl,
            formLayout.getConstraints(0, 3, -1, -2));
        add(selectAllButton,
            formLayout.getConstraints(0, -1));
        add(selectNoneButton,
            formLayout.getConstraints(1, -1));
    }

    /** {@inheritDoc} */
    @Override
    public boolean isFinishAllowed() throws Exception
    {
        // Finishing is always allowed, with or without any table selected.
        return true;
    }

    /**
     * Sets up the data book for the table.
     */
    private void initTableBook() throws ModelException
    {
        RowDefinition rowDefinition = new RowDefinition();
        rowDefinition.addColumnDefinition(new ColumnDefinition("SELECT"));
        rowDefinition.addColumnDefinition(new ColumnDefinition("TABLE"));
        rowDefinition.addColumnDefinition(new ColumnDefinition("DATASOURCE"));
        rowDefinition.addColumnDefinition(new ColumnDefinition("SCHEMANAME"));
        rowDefinition.addColumnDefinition(new ColumnDefinition("TABLENAME"));
        rowDefinition.addColumnDefinition(new ColumnDefinition("LEVEL", new BigDecimalDataType()));
        // Only SELECT and TABLE are shown. The other columns carry the keys used for deletion.
        rowDefinition.getColumnView(null).setColumnNames(new String[]{"SELECT", "TABLE"});

        rowDefinition.getColumnDefinition("SELECT").getDataType().setCellEditor(VisionXUtil.YESSPECIALNO_EDITOR);

        rowDefinition.getColumnDefinition("TABLE").setLabel("Table name");
        rowDefinition.getColumnDefinition("TABLE").setWidth(300);
        rowDefinition.getColumnDefinition("TABLE").setReadOnly(true);

        tableBook.setRowDefinition(rowDefinition);
        tableBook.setName("tables");
        tableBook.open();
    }

    /**
     * Inits this page.
     */
    public void init() throws Throwable
    {
        // Initialize the panel for the table which allows to lock / unlock the table.

        UIPanel optionPanel = getOptionPanel();
        UIFormLayout formLayout = (UIFormLayout) optionPanel.getLayout();
        // The toggle is placed in the option panel every time init runs.
        optionPanel.add(databaseChangesToggle,
                        formLayout.getConstraints(0, 0, -1, -1));
        databaseChangesToggle.setSelected(false);
        // Starts locked, which disables the table controls and clears any selection.
        doAllowDatabaseChanges();

        // Allow deleting and inserting entries in the table book.

        tableBook.setInsertEnabled(true);
        tableBook.setDeleteEnabled(true);

        // Reset the values of the table, so we can insert the table objects. To prevent
        // the values of the rows from getting cleared, remove the doCheckSelection
        // listener.

        tableBook.eventValuesChanged().removeListener(this);
        tableBook.deleteAllRows();

        // Fill the table with the table objects relevant to the selection.

        IDataSource dataSource = (IDataSource) getWizardData("DATASOURCE");
        if (dataSource != null)
        {
            // add all root books of the data source together with their details
            IDataBook[] dataBooks = dataSource.getDataBooks();
            for (int i = 0; i < dataBooks.length; i++)
            {
                IDataBook masterDataBook = dataBooks[i];
                // Only root books start a subtree: books without a master, or self-joined books at
                // their root. Their details are added recursively, so each detail appears indented
                // under its master.
                if (masterDataBook.getMasterReference() == null ||
                    (masterDataBook.isSelfJoined() && masterDataBook.getRootReference() == null))
                {
                    addBookWithDetails(masterDataBook, 0);
                }
            }
            deleteWorkScreenCheckBox.setText("Delete application screen");
        }
        else
        {
            IDataBook dataBook = (IDataBook) getWizardData("DATABOOK");
            if (dataBook == null)
            {
                // no DataBook, take information from the work screen
                SimpleJavaSource javaSource = (SimpleJavaSource) getDataBook("workScreens").getValue("INSTANCES");
                DataSourceWorkScreen workScreen = (DataSourceWorkScreen) javaSource.getFieldValue("this");
                IDataBook[] dataBooks = workScreen.getDataSource().getDataBooks();
                if (dataBooks != null)
                {
                    // order the books, so that referenced books come before the books
                    // that link to them
                    ArrayList<String> names = new ArrayList<String>();
                    ArrayList<IDataBook> books = new ArrayList<IDataBook>();

                    String[] fieldNames = javaSource.getFieldNames();
                    for (int i = 0; i < fieldNames.length; i++)
                    {
                        Object value = javaSource.getFieldValue(fieldNames[i]);
                        // Data books that are fields of the source but not part of the data source
                        // are appended too. Each is appended only once, compared by reference.
                        if (value instanceof IDataBook &&
                            ArrayUtil.indexOfReference(dataBooks, value) < 0)
                        {
                            dataBooks = ArrayUtil.add(dataBooks, (IDataBook)value);
                        }
                    }

                    for (int i = 0; i < dataBooks.length; i++)
                    {
                        IDataBook book = dataBooks[i];
                        // Skips duplicate names and books that are not a field of the work screen
                        // source.
                        if (!names.contains(book.getName()) && javaSource.getFieldName(book) != null)
                        {
                            // Insertion index so that a book lands after every already listed book
                            // its linked cell editors reference. For example, with names [A, B, C]
                            // and a reference to B, index becomes 2 and the book goes before C.
                            int index = 0;
                            String[] columnNames = book.getRowDefinition().getColumnNames();
                            for (String column : columnNames)
                            {
                                ICellEditor editor = book.getRowDefinition().getColumnDefinition(column).getDataType().getCellEditor();
                                if (editor instanceof ILinkedCellEditor)
                                {
                                    String referencedBookName = ((ILinkedCellEditor)editor).getLinkReference().getReferencedDataBook().getName();
                                    // Referenced books named like "x.subStorages.NAME" are reduced
                                    // to NAME so they match the book names in the list. 13 is the
                                    // length of ".subStorages.".
                                    int idx = referencedBookName.indexOf(".subStorages.");
                                    if (idx >= 0)
                                    {
                                        referencedBookName = referencedBookName.substring(idx + 13);
                                    }
                                    int lastIndex = names.lastIndexOf(referencedBookName);
                                    // Only moves the index forward, so the highest referenced
                                    // position wins across all linked columns.
                                    if (lastIndex >= index)
                                    {
                                        index = lastIndex + 1;
                                    }
                                }
                            }
                            names.add(index, book.getName());
                            books.add(index, book);
                        }
                    }

                    for (IDataBook masterDataBook : books)
                    {
                        if (masterDataBook.getMasterReference() == null ||
                            (masterDataBook.isSelfJoined() && masterDataBook.getRootReference() == null))
                        {
                            addBookWithDetails(masterDataBook, 0);
                        }
                    }
                    deleteWorkScreenCheckBox.setText("Delete application screen");
                }
            }
            else
            {
                // a single DataBook is given
                addBookWithDetails(dataBook, 0);
                deleteWorkScreenCheckBox.setText("Remove all elements with references to the table");
            }
        }

        // Deselect the last inserted row so the table starts with no current row.
        tableBook.setSelectedRow(-1);
        // The listener is added again only after filling and after clearing the selection, so from
        // here on only user edits trigger the cascading logic.
        tableBook.eventValuesChanged().addListener(this, "doCheckSelection");

        // Now do not allow inserting and deleting additional rows

        tableBook.setInsertEnabled(false);
        tableBook.setDeleteEnabled(false);

        // initially the table should be locked

        databaseChangesToggle.setSelected(false);
        // don't show lock button, if there are no tables
        databaseChangesToggle.setVisible(databaseChangesVisible && tableBook.getRowCount() > 0);
    }

    /**
     * Sets whether or not toggle button and table to select the tables to delete should be visible.
     *
     * @param pDatabaseChangesVisible <code>true</code> to show delete tables option, <code>false</code> otherwise.
     */
    public void setDatabaseChangesVisible(boolean pDatabaseChangesVisible)
    {
        // Only toggles visibility. Values already selected in the table are kept.
        databaseChangesVisible = pDatabaseChangesVisible;

        tablesLabel.setVisible(databaseChangesVisible);
        databaseChangesToggle.setVisible(databaseChangesVisible);
        tableControl.setVisible(databaseChangesVisible);
        selectAllButton.setVisible(databaseChangesVisible);
        selectNoneButton.setVisible(databaseChangesVisible);
    }

    /**
     * Gets whether or not toggle button and table to select the tables to delete should be visible.
     *
     * @return <code>true</code> if delete tables option should be shown, <code>false</code> otherwise.
     */
    public boolean isDatabaseChangesVisible()
    {
        return databaseChangesVisible;
    }

    /**
     * Sets the info text to display.
     *
     * @param pText The text to display.
     */
    public void setInfoText(String pText)
    {
        infoLabel.setText(pText);
    }

    /**
     * Gets the info text which is displayed.
     *
     * @return The text which is displayed.
     */
    public String getInfoText()
    {
        return infoLabel.getText();
    }

    /**
     * Adds a row for the passed data book and, recursively, for all its detail
     * data books to the book for the table.
     *
     * @param pMasterDataBook The data book to add.
     * @param pLevel The level of the current data book.
     */
    private void addBookWithDetails(final IDataBook pMasterDataBook, final int pLevel) throws ModelException
    {
        addTableRow(pMasterDataBook, pLevel);

        IDataBook[] detailBooks = pMasterDataBook.getDetailDataBooks();
        for (int i = 0; i < detailBooks.length; i++)
        {
            addBookWithDetails(detailBooks[i], pLevel + 1);
        }
    }

    /**
     * Adds a row to the table.
     *
     * @param pDataBook The data book for which the row is added.
     * @param pLevel The level of the row value (master = 0).
     */
    private void addTableRow(final IDataBook pDataBook, final int pLevel) throws ModelException
    {
        IDataBook serverObjectsBook = getDataBook("serverObjects");
        IDataBook serverObjectPropertiesBook = getDataBook("serverObjectProperties");
        IDataBook dataSourcesBook = getDataBook("dataSources");
        IDataBook tablesBook = getDataBook("tables");

        UIDesigner designer = getWizardManager().getVisionX().getCurrentApplication().getDesigner();
        // Synchronizing selects the matching rows in serverObjects and serverObjectProperties. The
        // lookups below read those current rows.
        designer.doSynchronizeServerModel(pDataBook);

        // Check for the type of the server object and only add entries if the
        // server object is a database object.

        String type = null;
        // If no server object row is current, type stays null and the book is treated as a table.
        try
        {
            type = serverObjectsBook.getValueAsString("TYPE");
        }
        catch (Exception e)
        {
            // ignore
        }

        boolean showTable = true;
        if (!StringUtil.isEmpty(type))
        {
            try
            {
                showTable = designer.isServerClassInstanceOfDBStorage(type);
            }
            catch (Throwable e)
            {
                error(e);
            }
        }

        if (showTable)
        {

            String dataSourceName;
            try
            {
                dataSourceName = VisionXUtil.getDataSource(getWizardManager(),
                                                           serverObjectPropertiesBook.getDataRow(
                                                                   serverObjectPropertiesBook.searchNext(new Equals("PROPERTY_NAME", "dBAccess")))
                                                             .getValueAsString("PROPERTY_VALUE1"));
            }
            catch (Exception ex)
            {
                dataSourceName = null;
            }

            String tableName;
            try
            {
                tableName = serverObjectPropertiesBook.getDataRow(serverObjectPropertiesBook.searchNext(new Equals("PROPERTY_NAME", "writebackTable")))
                                                      .getValueAsString("PROPERTY_VALUE1");
            }
            catch (Exception ex)
            {
                tableName = null;
            }

            // An unknown data source is kept as a visible marker string. Because it is non-null,
            // the row becomes non-deletable as an external table.
            if (dataSourceName == null)
                // dataSourceName unknown, just display
            {
                dataSourceName = "datasource unknown";
            }
            else if ("".equals(dataSourceName))
                // empty dataSourceName means the default data source
            {
                dataSourceName = null;
            }

            String schemaName;
            if (tableName != null)
            {
                tableName = unquote(tableName);
                // Splits "SCHEMA.TABLE" at the first dot after the quotes are removed. For
                // example, "APP.ORDERS" becomes schema APP, table ORDERS. A name without a dot
                // keeps schema null, meaning the default schema.
                int idx = tableName.indexOf(".");
                if (idx < 0)
                {
                    schemaName = null;
                }
                else
                {
                    schemaName = tableName.substring(0, idx);
                    tableName = tableName.substring(idx + 1);
                }
            }
            else
            {
                schemaName = null;

            }

            if (tableName != null)
                // add table to DataBook
            {

                // Selects the data source row first, so the tables book lists the tables of that
                // data source.
                if (dataSourceName == null)
                {
                    dataSourcesBook.setSelectedRow(dataSourcesBook.searchNext(new Equals("SECURITYMANAGER", "Y")));
                }
                else
                {
                    dataSourcesBook.setSelectedRow(dataSourcesBook.searchNext(new Equals("NAME", dataSourceName)));
                }

                int row;
                if (schemaName == null)
                {
                    row = tablesBook.searchNext(new Equals("NAME", tableName).and(new Equals("ISDEFAULTSCHEMA", "Y")));
                }
                else
                {
                    row = tablesBook.searchNext(new Equals("NAME", tableName).and(new Equals("SCHEMA", schemaName)));
                }
                // Falls back to a case-insensitive match when the exact name does not exist, for
                // example when the database stores the name in a different case.
                if (row < 0)
                {
                    if (schemaName == null)
                    {
                        row = tablesBook.searchNext(new LikeIgnoreCase("NAME", tableName).and(new Equals("ISDEFAULTSCHEMA", "Y")));
                    }
                    else
                    {
                        row = tablesBook.searchNext(new LikeIgnoreCase("NAME", tableName).and(new LikeIgnoreCase("SCHEMA", schemaName)));
                    }

                }
                tablesBook.setSelectedRow(row);

                // A null selectValue makes the row permanently non-selectable through
                // doCheckSelection. Only "N" rows can be chosen.
                String selectValue;
                String displayLabel;
                if (dataSourceName != null)
                {
                    selectValue = null;
                    displayLabel = " <span style=\"color:gray;\">(" + translate("External table may not be deleted") + ")</style>";
                }
                else if (row < 0)
                {
                    selectValue = null;
                    displayLabel = " <span style=\"color:gray;\">(" + translate("Table does not exist") + ")</style>";
                }
                else if ("Y".equals(tablesBook.getValue("PROJX")))
                {
                    selectValue = null;
                    displayLabel = " <span style=\"color:gray;\">(" + translate("System table may not be deleted") + ")</style>";
                }
                else
                {
                    if (WizardUtil.isServerObjectUsed(pDataBook, (SimpleJavaSource) getDataBook("workScreens").getValue("INSTANCES")))
                    {
                        selectValue = null;
                        displayLabel = " <span style=\"color:gray;\">(" + translate("Table is used by another object") + ")</style>";
                    }
                    else
                    {
                        selectValue = "N";
                        displayLabel = "";
                    }
                }

                // A table reached through several books is listed once, keyed by data source,
                // schema and table name.
                if (tableBook.searchNext(new Equals("DATASOURCE", dataSourceName).and(new Equals("SCHEMANAME", schemaName).and(new Equals("TABLENAME", tableName)))) < 0)
                {

                    tableBook.insert(false);
                    tableBook.setValue("SELECT", selectValue);
                    // The indent is 10 pixels per level, so level 2 gets margin-left 20px.
                    tableBook.setValue("TABLE", "<html><div style=\"margin-left:" + pLevel*10 + "px;\">" + designer.getDisplayLabelForObject(pDataBook) + displayLabel + "</span></html>");
                    tableBook.setValue("DATASOURCE", dataSourceName);
                    tableBook.setValue("SCHEMANAME", schemaName);
                    tableBook.setValue("TABLENAME", tableName);
                    tableBook.setValue("LEVEL", BigDecimal.valueOf(pLevel));
                }
            }
        }
    }

    /**
     * Called when the finish button was pressed, this method processes all
     * settings and acts on them.
     *
     * @throws ModelException Any exception that occurred during processing of the setting.
     */
    public void processDeleteWorkScreen() throws ModelException
    {
        IDataBook workScreensBook = getDataBook("workScreens");
        IDataBook workScreenMembersBook = getDataBook("workScreenMembers");
        IDataBook workScreenMemberPropertiesBook = getDataBook("workScreenMemberProperties");
        IDataBook lifecycleObjectsBook = getDataBook("lifeCycleObjects");
        IDataBook dataSourcesBook = getDataBook("dataSources");
        IDataBook dbWorkScreensBook = getDataBook("dBWorkScreens");
        IDataBook dbRoleWorkScreensBook = getDataBook("dBRoleWorkScreens");

        // mark security manager
        dataSourcesBook.setSelectedRow(dataSourcesBook.searchNext(new Equals("SECURITYMANAGER", "Y")));
        // delete dbWorkScreens
        int row = dbWorkScreensBook.searchNext(new Equals(workScreensBook, "CLASSNAME"));
        // If no LIFECYCLENAME is available, the name is derived from the work screen class name
        // without its suffix.
        String lifeCycleName = row >= 0 ? dbWorkScreensBook.getDataRow(row).getValueAsString("LIFECYCLENAME") : null;
        while (row >= 0)
        {
            dbWorkScreensBook.setSelectedRow(row);
            // delete DBRoleWorkscreens
            int subrow = dbRoleWorkScreensBook.searchNext(new Equals("WOSC_ID", dbWorkScreensBook.getValue("ID")));
            while (subrow >= 0)
            {
                dbRoleWorkScreensBook.setSelectedRow(subrow);
                dbRoleWorkScreensBook.delete();
                dbRoleWorkScreensBook.saveSelectedRow();
                subrow = dbRoleWorkScreensBook.searchNext(new Equals("WOSC_ID", dbWorkScreensBook.getValue("ID")));
            }

            // delete DBWorkscreens
            dbWorkScreensBook.delete();
            dbWorkScreensBook.saveSelectedRow();
            row = dbWorkScreensBook.searchNext(new Equals(workScreensBook, "CLASSNAME"));
        }

        if (lifeCycleName == null)
        {
            lifeCycleName = VisionXUtil.removeWorkScreenSuffix(workScreensBook.getValueAsString("CLASSNAME"));
        }

        // delete life cycle object
        row = lifecycleObjectsBook.searchNext(new Equals("CLASSNAME", lifeCycleName));
        if (row >= 0)
        {
            lifecycleObjectsBook.setSelectedRow(row);
            lifecycleObjectsBook.delete();
            lifecycleObjectsBook.saveSelectedRow();
        }

        // close the work screen in the application
        EmbeddedApplication embeddedApp = getWizardManager().getVisionX().getCurrentApplication();
        if (embeddedApp != null)
        {
            ((ProjX) embeddedApp.getApplication()).close(workScreensBook.getValueAsString("CLASSNAME"));
        }

        // delete workscreen
        workScreensBook.delete();
        workScreensBook.saveSelectedRow();

        // reload the members and their properties
        workScreenMembersBook.reload();
        workScreenMemberPropertiesBook.reload();
    }

    /**
     * Removes enclosing quotes from value if present.
     *
     * @param pValue the value with possible quotes.
     * @return the unquoted value.
     */
    private String unquote(String pValue)
    {
        if (pValue != null)
        {
            pValue = pValue.trim();
            // Only a pair of surrounding double quotes is removed. Whitespace is trimmed on both
            // sides of the quotes, so ' "T" ' becomes T.
            if (pValue.startsWith("\"") && pValue.endsWith("\""))
            {
                pValue = pValue.substring(1, pValue.length() - 1).trim();
            }

        }
        return pValue;
    }

    /**
     * Called when the finish button was pressed, this method processes all
     * settings and acts on them.
     *
     * @throws Exception Any exception that occurred during processing of the setting.
     */
    public void processDeleteDatabaseObjects() throws Exception
    {
        IDataBook dataBook = (IDataBook) getWizardData("DATABOOK");
        if (dataBook != null)
        {
            EmbeddedApplication embeddedApp = getWizardManager().getVisionX().getCurrentApplication();
            if (embeddedApp != null)
            {
                UIDesigner designer = embeddedApp.getDesigner();
                SimpleJavaSource widget = (SimpleJavaSource)getDataBook("workScreens").getValue("INSTANCES");

                // delete DBWorkscreen elements for detail Databooks
                IDataBook[] detailBooks = dataBook.getDetailDataBooks();
                // Elements of the detail books are removed before those of the master book.
                for (int i = 0; i < detailBooks.length; i++)
                {
                    WizardUtil.deleteWorkScreenElements(getWizardManager(), detailBooks[i], designer, widget);
                }
                // and for master Databook
                WizardUtil.deleteWorkScreenElements(getWizardManager(), dataBook, designer, widget);

                // After the elements are removed, the work screen itself is selected in the
                // designer and the designer is brought to the front.
                designer.doSelectComponent((IComponent)widget.getFieldValue("this"));
                designer.checkToFront();
            }
        }

        IDataBook dataSourcesBook = getDataBook("dataSources");
        IDataBook tablesBook = getDataBook("tables");

        // delete all selected tables
        for (int i = tableBook.getRowCount() - 1; i >= 0; i--)
        {
            IDataRow row = tableBook.getDataRow(i);
            String delete = row.getValueAsString("SELECT");
            // "Y!" rows are details marked through their master and are deleted as well.
            if ("Y".equals(delete) || "Y!".equals(delete))
            {
                String dataSourceName = row.getValueAsString("DATASOURCE");
                String schemaName = row.getValueAsString("SCHEMANAME");
                String tableName = row.getValueAsString("TABLENAME");

                // The data source and table lookup mirrors addTableRow, so the same tables row is
                // found for deletion.
                if (dataSourceName == null)
                {
                    dataSourcesBook.setSelectedRow(dataSourcesBook.searchNext(new Equals("SECURITYMANAGER", "Y")));
                }
                else
                {
                    dataSourcesBook.setSelectedRow(dataSourcesBook.searchNext(new Equals("NAME", dataSourceName)));
                }

                int tableRow;
                if (schemaName == null)
                {
                    tableRow = tablesBook.searchNext(new Equals("NAME", tableName).and(new Equals("ISDEFAULTSCHEMA", "Y")));
                }
                else
                {
                    tableRow = tablesBook.searchNext(new Equals("NAME", tableName).and(new Equals("SCHEMA", schemaName)));
                }
                if (tableRow < 0)
                {
                    if (schemaName == null)
                    {
                        tableRow = tablesBook.searchNext(new LikeIgnoreCase("NAME", tableName).and(new Equals("ISDEFAULTSCHEMA", "Y")));
                    }
                    else
                    {
                        tableRow = tablesBook.searchNext(new LikeIgnoreCase("NAME", tableName).and(new LikeIgnoreCase("SCHEMA", schemaName)));
                    }

                }

                // A table that can no longer be found is skipped silently.
                if (tableRow >= 0)
                {
                    tablesBook.setSelectedRow(tableRow);
                    tablesBook.delete();
                    tablesBook.saveSelectedRow();
                }
            }
        }
    }

    /**
     * Gets whether or not the workscreen is to be deleted.
     *
     * @return <code>true</code> if the workscreen is to be deleted, <code>false</code> otherwise.
     */
    public boolean isDeleteWorkScreen()
    {
        // default: delete workscreen, but not for DataBook
        return getWizardData("DATABOOK") == null;
    }

    /**
     * Gets whether or not the Database Objects are to be deleted.
     *
     * @return <code>true</code> if the database objects are to be deleted, <code>false</code> otherwise.
     */
    public boolean isDeleteDatabaseObjects()
    {
        // always for a DataBook
        if (!isDeleteWorkScreen())
        {
            return true;
        }
        else
        {
            // check whether any table is to be deleted
            try
            {
                int rowCount = tableBook.getRowCount();
                for (int row = 0; row < rowCount; row++)
                {
                    // Only "Y" is checked. "Y!" rows exist only under a "Y" master at a lower row
                    // index, so the master is found first.
                    if ("Y".equals(tableBook.getDataRow(row).getValue("SELECT")))
                    {
                        return true;// don't need to deal with children, when parent is marked
                    }
                }
            }
            catch (ModelException ex)
            {
                // ignore
            }
            return false;
        }
    }

    /**
     * Called when the user clicks on the check box for deleting the workscreen. The check box
     * always stays selected.
     */
    public void doCheckDeleteWorkScreen()
    {
        // The check box cannot be cleared. It acts as an information line whose text depends on
        // the case.
        deleteWorkScreenCheckBox.setSelected(true);
    }

    /**
     * Called when the user clicks the select-all-tables button.
     */
    public void doSelectAll() throws ModelException
    {
        try
        {
            int rowCount = tableBook.getRowCount();
            for (int row = 0; row < rowCount; row++)
            {
                // Each row is made current because setValue and getLevel act on the selected row.
                // Only level 0 rows are set. The listener cascades "Y" to their details.
                tableBook.setSelectedRow(row);
                // only top level rows, details follow their master
                if (getLevel(tableBook) == 0)
                {
                    tableBook.setValue("SELECT", "Y");
                }
            }
            // Stores the pending change of the last selected row before the selection is cleared.
            tableBook.saveSelectedRow();
        }
        finally
        {
            // No row stays selected, even after an exception.
            tableBook.setSelectedRow(-1);
        }
    }

    /**
     * Called when the user clicks the select-none-tables button.
     */
    public void doSelectNone() throws ModelException
    {
        try
        {
            int rowCount = tableBook.getRowCount();
            for (int row = 0; row < rowCount; row++)
            {
                tableBook.setSelectedRow(row);
                // only top level rows, details follow their master
                if (getLevel(tableBook) == 0)
                {
                    tableBook.setValue("SELECT", "N");
                }
            }
        }
        finally
        {
            tableBook.setSelectedRow(-1);
        }
    }

    /**
     * Gets the level of given row
     * @param row the row
     * @return the level of given row
     * @throws ModelException if any exception occurs while reading value
     */
    private int getLevel(IDataRow row) throws ModelException
    {
        // LEVEL is always set by addTableRow, so the cast and unboxing assume a non-null
        // BigDecimal.
        return ((BigDecimal) row.getValue("LEVEL")).intValue();
    }

    /**
     * Called when the user clicks on the checkbox for a table. If the checkbox is selected, all
     * its details are marked for deletion too, if not, the deletion of its details is
     * deselected.
     *
     * @param event The data row event.
     */
    public void doCheckSelection(DataRowEvent event) throws ModelException
    {
        // The original data row holds the value from before the user's edit. It is the only way to
        // tell a locked row (null), a master-marked row ("Y!") and a free row ("Y"/"N") apart.
        String oldValue = event.getOriginalDataRow().getValueAsString("SELECT");

        // rows that may not be deleted stay unchanged
        if (oldValue == null)
        {
            // A null SELECT marks a row that may not be deleted. The listener writes the old value
            // back, so the user's edit is undone.
            tableBook.setValue("SELECT", null);
            tableBook.setSelectedRow(-1);
        }
        else if ("Y!".equals(oldValue))
        {
            // marked by its master
            tableBook.setValue("SELECT", "Y!");
            tableBook.setSelectedRow(-1);
        }
        else
            // value is Y or N
            {

            String newValue = tableBook.getValueAsString("SELECT");
            int level = getLevel(tableBook);

            if ("Y".equals(newValue))
            {
                // Cascades "Y" to the following rows while their LEVEL is deeper than the clicked
                // row. This relies on addBookWithDetails placing every detail directly after its
                // master. Detail rows get "Y!" so they show as marked by the master, and later
                // clicks on them are reverted. Rows that may not be deleted (null) stay unchanged.
                tableBook.setSelectedRow(tableBook.getSelectedRow() + 1);
                while (tableBook.getSelectedRow() >= 0)
                {
                    if (getLevel(tableBook) > level)
                    {
                        if (tableBook.getValue("SELECT") != null)
                        {
                            tableBook.setValue("SELECT", "Y!");
                        }
                        tableBook.setSelectedRow(tableBook.getSelectedRow() + 1);
                    }
                    else
                    {
                        // A row at the same or a higher level ends the subtree. Setting selected
                        // row -1 both stops the loop and leaves no row selected.
                        tableBook.setSelectedRow(-1);
                    }

                }
                tableBook.setSelectedRow(-1);
            }
            else
            {
                // clear "all" marker (no checking the set value)
                tableBook.setValue("SELECT", "N");

                // Clearing a master also clears every deeper row that follows it, including ones
                // its earlier "Y" had set to "Y!". Rows that may not be deleted (null) stay
                // unchanged, so they can't be chosen afterwards.
                tableBook.setSelectedRow(tableBook.getSelectedRow() + 1);
                while (tableBook.getSelectedRow() >= 0)
                {
                    if (getLevel(tableBook) > level)
                    {
                        if (tableBook.getValue("SELECT") != null)
                        {
                            tableBook.setValue("SELECT", "N");
                        }
                        tableBook.setSelectedRow(tableBook.getSelectedRow() + 1);
                    }
                    else
                    {
                        tableBook.setSelectedRow(-1);
                    }

                }
                tableBook.setSelectedRow(-1);
            }
        }
    }

    /**
     * Called when the toggle button for database changes is selected or deselected by the
     * user. Locks / unlocks the table.
     */
    public void doAllowDatabaseChanges() throws Throwable
    {

        // The toggle shows "unlocked" when it is selected. Locking also deselects every table, so
        // nothing picked while unlocked is deleted.
        databaseChangesLocked = !databaseChangesToggle.isSelected();

        selectAllButton.setEnabled(!databaseChangesLocked);
        selectNoneButton.setEnabled(!databaseChangesLocked);
        tableControl.setEnabled(!databaseChangesLocked);

        if (databaseChangesLocked)
        {
            databaseChangesToggle.setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/workscreen/lock.png"));
            databaseChangesToggle.setFont(UIFont.getDefaultFont());
            doSelectNone();
        }
        else
        {
            databaseChangesToggle.setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/workscreen/unlock.png"));
            databaseChangesToggle.setFont(boldFont);
        }

        notifyRepaint();
    }

}
