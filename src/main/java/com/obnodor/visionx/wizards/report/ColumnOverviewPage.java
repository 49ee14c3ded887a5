/*
 * Shows the user, each time this wizard page opens, which report placeholders the data books
 * chosen earlier in the wizard offer. activatePage reads the STORAGES name list and the EXTENSION
 * from the REPORT_DATA wizard row and matches each name against the designer's data books. For
 * each match it builds a read-only in-memory book with buildColumnBook and wraps it in a table
 * with createTablePanel. One storage is shown directly, several go into tabs, and calculated
 * fields get a further tab from buildCalculatedFieldBook. The intro label stays as component 0,
 * and whatever sits at index 1 is replaced on every activation.
 */
package com.obnodor.visionx.wizards.report;

import com.obnodor.apps.components.calculate.CalculatedField;
import com.obnodor.apps.projx.ProjXUtil;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.action.FormulaParameter;
import com.obnodor.visionx.designer.UIDesigner;
import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardPage;

import java.sql.Types;
import java.util.List;

import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.container.UITabsetPanel;
import jvx.rad.genui.control.UITable;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.IRowDefinition;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.ui.ICellEditor;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.ILayout;
import jvx.rad.ui.celleditor.IChoiceCellEditor;
import jvx.rad.ui.celleditor.IDateCellEditor;
import jvx.rad.ui.celleditor.INumberCellEditor;

/**
 * The <code>ColumnOverviewPage</code> shows which placeholders are available for the selected data sources.
 * 
 */
public class ColumnOverviewPage extends WizardPage
{
  /** UI form layout. */
  private UIFormLayout formLayout = new UIFormLayout();

  /** Tabs for the data books. */
  private UITabsetPanel tabsetPanel = new UITabsetPanel();

  /**
   * Constructs a new <code>ColumnOverviewPage</code> for the given wizard.
   * 
   * @param pWizard The Wizard
   * @throws Exception If the page couldn't be initialized
   */
  public ColumnOverviewPage(Wizard pWizard) throws Exception
  {
    super(pWizard);

    // iCounter is post-incremented inside the constraints call, so the label takes row 0;
    // activatePage places the table at row 1 by a fixed value, not by this counter.
    int iCounter = 0;

    setName("Column overview");
    
    setLayout((ILayout)formLayout);
    
    // An end column of -1 lets the label span the full width of row 0.
    add(new UILabel("An overview of all available columns."), formLayout.getConstraints(0, iCounter, -1, iCounter++));

    formLayout.setVerticalGap(10);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void activatePage() throws Throwable
  {
    super.activatePage();
    
    IDataRow data = (IDataRow)getWizardData("REPORT_DATA");

    // Component 0 is the intro label, so anything at index 1 is the table or tabset added by an
    // earlier activation; removing it keeps tables from stacking when the user returns to this
    // page.
    if (getComponentCount() > 1)
    {
      remove(1);
    }

    // tabsetPanel is a field reused on every activation, so its old tabs must be cleared before
    // new ones are added.
    tabsetPanel.removeAll();

    if (data != null)
    {
      // Names are matched by exact equality with each book's name, so tabs follow the order of
      // STORAGES, and a name listed twice yields two tabs.
      List<String> lstStorages = StringUtil.separateList(data.getValueAsString("STORAGES"), ",", true);
      UIDesigner designer = getWizardManager().getVisionX().getCurrentApplication().getDesigner();
      IDataBook[] books = designer.getAllDataBooks();
      String sExtension = data.getValueAsString("EXTENSION");
      IComponent table = null;
      
      int iStorageCount = lstStorages.size();
      for (int i = 0; i < iStorageCount; i++)
      {
        for (int j = 0; j < books.length; j++)
        {
          if (books[j].getName().equals(lstStorages.get(i)))
          {
            // With exactly one storage the table panel is shown without tabs; if that name matches
            // no book, table stays null.
            if (iStorageCount == 1)
            {
              table = createTablePanel(buildColumnBook(books[j], sExtension));
            }
            else
            {
              table = tabsetPanel;
              tabsetPanel.add(createTablePanel(buildColumnBook(books[j], sExtension)), designer.getDisplayLabelForObject(books[j]));
            }
            
            // Setting j to books.length ends the inner loop at the first match, so only the first
            // book with a given name is used.
            j = books.length;
          }
        }
      }
      
      // Calculated fields are searched in all designer books, not only in the selected storages.
      List<CalculatedField> fields = ColumnSelectionPage.findCalculatedFields(books);
      if (!fields.isEmpty())
      {
        // A lone table panel, or nothing, is wrapped in a new tabset so the calculated fields tab
        // can sit beside it. With translation off, tab titles appear as given, which is why the
        // calculated fields title is translated explicitly.
        if (!(table instanceof UITabsetPanel))
        {
          UITabsetPanel pnlTabs = new UITabsetPanel();
          pnlTabs.setTranslationEnabled(false);
          if (table != null)
          {
            pnlTabs.add(table, designer.getDisplayLabelForObject(books[0]));
          }
          table = pnlTabs;
        }
        ((UITabsetPanel)table).add(createTablePanel(buildCalculatedFieldBook(fields)), translate("Calculated fields"));
      }
      
      if (table != null)
      {
        // A bare panel from createTablePanel has a UIBorderLayout with a top margin of 2; it is
        // cleared when the panel is shown directly.
        if (table instanceof UIPanel)
        {
          ((UIBorderLayout)((UIPanel)table).getLayout()).setMargins(0, 0, 0, 0);
        }
        
        // Constraints from column 0, row 1 to -1, -1 stretch the table to the last column and row,
        // filling the rest of the page.
        add(table, formLayout.getConstraints(0, 1, -1, -1));
      }
    }
  }

  /**
   * Initalizes the page.
   * @throws ModelException If initalizing fails
   */
  public void init() throws ModelException
  {
    // not used
  }

  /**
   * Builds a MemDataBook that shows which placehodlers are available.
   * 
   * @param pDataBook the DataBook
   * @param pExtension the file extension of the report
   * @return the MemDataBook that contains the available columns
   * @throws ModelException if the DataBook cannot be built
   */
  private MemDataBook buildColumnBook(IDataBook pDataBook, String pExtension) throws ModelException
  {
    // The check is case-sensitive: "xlsx" counts as Excel, "XLSX" does not.
    boolean bExcel = pExtension != null && (pExtension.equals("xls") || pExtension.equals("xlsx"));
    
    RowDefinition rowDefinition = new RowDefinition();
    rowDefinition.addColumnDefinition(new ColumnDefinition("LABEL"));
    rowDefinition.addColumnDefinition(new ColumnDefinition("PLACEHOLDER"));
    rowDefinition.addColumnDefinition(new ColumnDefinition("TYPE"));

    if (bExcel)
    {
      // Only Excel shows the TYPE column, with a narrower placeholder column of 180 to make room;
      // otherwise TYPE stays in the row definition but is hidden, and the placeholder column gets
      // 250.
      rowDefinition.getColumnView(null).setColumnNames(new String[]{"LABEL", "PLACEHOLDER", "TYPE"});
      
      rowDefinition.getColumnDefinition("PLACEHOLDER").setWidth(180);
    }
    else
    {
      rowDefinition.getColumnDefinition("PLACEHOLDER").setWidth(250);
      rowDefinition.getColumnView(null).setColumnNames(new String[]{"LABEL", "PLACEHOLDER"});
    }

    MemDataBook columns = new MemDataBook(rowDefinition);
    columns.setName(pDataBook.getName());
    columns.open();

    IRowDefinition rd = pDataBook.getRowDefinition();
    // Columns that RowDefinition.isColumnIgnored reports are skipped, so they get no row.
    String[] names = pDataBook.getRowDefinition().getColumnNames();
    for (int i = 0; i < names.length; i++)
    {
      //skip columns that should be ignored
      if (RowDefinition.isColumnIgnored(names[i]))
      {
        continue;
      }
      
      ColumnDefinition cd = rd.getColumnDefinition(names[i]);
      ICellEditor editor = cd.getDataType().getCellEditor();
      String sPlaceholder = null;
      String sType = null;
      
      // A date format yields a formatted placeholder, for example column BIRTHDAY with format
      // dd.MM.yyyy gives [BIRTHDAY(DATE=dd.MM.yyyy)]. Types are chosen by identity against the
      // shared ProjXUtil editors, so any other date editor reads as "Date".
      if (editor instanceof IDateCellEditor)
      {
        //formatted placeholder if the editor has a date format
        String sFormat = ((IDateCellEditor)editor).getDateFormat();
        if (sFormat != null)
        {
          sPlaceholder = "[" + cd.getName() + "(DATE=" + sFormat + ")]";
        }

        if (editor == ProjXUtil.DATE_SHORT_EDITOR)
        {
          sType = "Date short";
        }
        else if (editor == ProjXUtil.DATETIME_EDITOR)
        {
          sType = "Date & Time";
        }
        else if (editor == ProjXUtil.DATETIME_SHORT_EDITOR)
        {
          sType = "Date & Time short";
        }
        else if (editor == ProjXUtil.TIME_EDITOR)
        {
          sType = "Time";
        }
        else
        {
          sType = "Date";
        }
      }
      else if (editor instanceof IChoiceCellEditor)
      {
        //special placeholder for boolean values.
        if (editor == ProjXUtil.JANEIN_EDITOR || editor == ProjXUtil.YESNO_EDITOR || editor == ProjXUtil.TRUEFALSE_EDITOR)
        {
          sPlaceholder = "[" + cd.getName() + "(CHECKBOX)]";
          sType = "Yes/No";
        }
      }
      else if (editor instanceof INumberCellEditor)
      {
        //formatted placeholder if the editor has a number format
        String sFormat = ((INumberCellEditor)editor).getNumberFormat();
        if (sFormat != null)
        {
          sPlaceholder = "[" + cd.getName() + "(NUMBER=" + sFormat + ")]";
        }
        
        if (editor == ProjXUtil.CURRENCY)
        {
          sType = "Currency";
        }
        else
        {
          sType = "Number";
        }
      }
      
      // For Excel the plain [NAME] form replaces even a formatted placeholder built above, while
      // the type found from the editor is kept.
      if (bExcel || sPlaceholder == null)
      {
        //Excel reports and columns without a special placeholder use the plain placeholder
        sPlaceholder = "[" + cd.getName() + "]";
      }
      
      if (sType == null)
      {
        // Fallback by java.sql.Types identifier; any type not listed here, such as integer types,
        // is shown as "Text".
        switch (cd.getDataType().getTypeIdentifier())
        {
          case Types.VARCHAR:
            sType = "Text";
            break;
            
          case Types.TIMESTAMP:
            sType = "Date";
            break;
            
          case Types.DECIMAL:
            sType = "Number";
            break;
            
          case Types.BOOLEAN:
            sType = "Yes/No";
            break;
            
          default:
            sType = "Text";
            break;
        }
      }
      
      // Each column becomes one new row; saveAllRows below stores them all before the book is made
      // read-only.
      columns.insert(false);
      columns.setValues(new String[]{"LABEL", "PLACEHOLDER", "TYPE"},
                        new Object[]{UIDesigner.getColumnLabel(cd), sPlaceholder, translate(sType)});
    }
    columns.saveAllRows();

    columns.setSelectedRow(0);

    // With insert, update and delete disabled after filling, the user can browse the list but not
    // change it.
    columns.setInsertEnabled(false);
    columns.setUpdateEnabled(false);
    columns.setDeleteEnabled(false);

    return columns;
  }
  
  /**
   * Builds a MemDataBook that shows which calculated fields are available as placeholders.
   * 
   * @param pFields the available calculated fields
   * @return the MemDataBook that contains the available calculated fields
   * @throws ModelException if the DataBook cannot be built
   */
  private MemDataBook buildCalculatedFieldBook(List<CalculatedField> pFields) throws ModelException
  {
    UIDesigner designer = getWizardManager().getDesigner();
    
    RowDefinition rowDefinition = new RowDefinition();
    
    rowDefinition.addColumnDefinition(new ColumnDefinition("LABEL"));
    rowDefinition.addColumnDefinition(new ColumnDefinition("PLACEHOLDER"));

    rowDefinition.getColumnDefinition("LABEL").setLabel("Field");
    rowDefinition.getColumnDefinition("PLACEHOLDER").setWidth(320);
    rowDefinition.getColumnView(null).setColumnNames(new String[]{"LABEL", "PLACEHOLDER"});

    MemDataBook calcfields = new MemDataBook(rowDefinition);
    calcfields.setName("$calcFields");
    calcfields.open();

    String sLabel;
    IDataRow dataRow;
    String sColumn;

    for (CalculatedField field : pFields)
    {
      dataRow = field.getDataRow();
      sColumn = field.getColumnName();
      
      // With both a data row and a column, the label reads "<row label>.<column label>
      // (<translated formula label>)"; otherwise only the field name is shown.
      if (dataRow != null && sColumn != null)
      {
        sLabel = designer.getDisplayLabelForObject(dataRow);
        RowDefinition rd = (RowDefinition)dataRow.getRowDefinition();
        sLabel += "." + UIDesigner.getColumnLabel(rd.getColumnDefinition(sColumn)) + " (" + designer.translate(FormulaParameter.getLabel(field.getFormula())) + ")";
      }
      else
      {
        sLabel = field.getName();
      }
      
      calcfields.insert(false);
      // The placeholder is just the field name in brackets, for example field TOTAL gives [TOTAL],
      // with no format suffix.
      calcfields.setValues(new String[]{"LABEL", "PLACEHOLDER"}, new Object[]{sLabel, "[" + field.getName() + "]"});
    }
    
    calcfields.saveAllRows();

    calcfields.setSelectedRow(0);

    // As with the column book, locking after saveAllRows keeps the list read-only.
    calcfields.setInsertEnabled(false);
    calcfields.setUpdateEnabled(false);
    calcfields.setDeleteEnabled(false);

    return calcfields;
  }
  
  /**
   * Creates a table panel that displays the content of the given DataBook.
   * 
   * @param pDataBook the DataBook
   * @return the created panel
   */
  private IComponent createTablePanel(IDataBook pDataBook)
  {
    UIBorderLayout layout = new UIBorderLayout();
    // The top margin of 2 sets the table off from a tab header; activatePage clears it when the
    // panel is shown without tabs.
    layout.setMargins(2, 0, 0, 0);
    UIPanel table = new UIPanel(layout);
    UITable ttable = new UITable();
    ttable.setDataBook(pDataBook);
    // "Center" in a border layout lets the table take all the panel's space.
    table.add(ttable, "Center");
    
    return table;
  }
}
