package com.obnodor.visionx.wizards.workscreen;

import com.obnodor.rad.model.mem.DataRow;
import com.obnodor.visionx.VisionXUtil;
import com.obnodor.visionx.uigenerator.AbstractUIGeneratorWizardPage;
import com.obnodor.visionx.wizard.DecisionWizardPage;
import com.obnodor.visionx.wizard.DecisionWizardPage.DecisionEntry;
import com.obnodor.visionx.wizard.Wizard;

import java.math.BigDecimal;

import jvx.rad.genui.UIImage;
import jvx.rad.genui.UIInsets;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.datatype.BigDecimalDataType;
import jvx.rad.ui.ILayout;

/**
 * Configuration data for work screen wizard.
 */
public class WorkScreenLayoutOptionPage extends AbstractUIGeneratorWizardPage
{

  /** Constant for tables enclosed in a group. */
  public final static int TABLE_IN_GROUP = 0;
  
  /** Constant for tables enclosed in a tabset. */
  public final static int TABLE_IN_TABSET = 1;

  /** Constant for horizontal layout. */
  public final static int HORIZONTAL_SPLIT = 0;

  /** Constant for vertical layout. */
  public final static int VERTICAL_SPLIT = 1;
  
  //~ Instance fields ************************************************************
  
  /** Image for the group panel entry. */
  private static final UIImage groupImage = UIImage.getImage("/com/obnodor/visionx/designer/images/group.png");

  /** Image for the tabset entry. */
  private static final UIImage tabsetImage = UIImage.getImage("/com/obnodor/visionx/designer/images/tabset.png");

  /** Image for the horizontal split entry. */
  private static final UIImage horizontalSplitImage = UIImage.getImage("/com/obnodor/visionx/designer/images/hsplit.png");

  /** Image for the vertical split entry. */
  private static final UIImage verticalSplitImage = UIImage.getImage("/com/obnodor/visionx/designer/images/vsplit.png");
  
  /** Layout of this page. */
  private UIFormLayout formLayout = new UIFormLayout();

  /** Label for column count. */
  private UILabel columnCountLabel = new UILabel();
  
  /** Editor for column count */
  private UIEditor columnCountEditor = new UIEditor();

  /** Label for group tables option. */
  private UILabel groupTablesLabel = new UILabel();
  
  /** Editor for group tables option */
  private UIEditor groupTablesEditor = new UIEditor();

  /** Panel for detail tables surround */
  private UIPanel detailTablesPanel = new UIPanel();

  /** Panel for split orientation */
  private UIPanel splitOrientationPanel = new UIPanel();

  /** Page for detail tables surround */
  private DecisionWizardPage detailTablesPage;

  /** Page for split orientation */
  private DecisionWizardPage splitOrientationPage;

  /** DataRow for fetching settings */
  private DataRow dataRow;
  
  //~ Constructors ***************************************************************
  
  /**
   * Initialize the wizard page. 
   * 
   * @param control the wizard that contains this page
   * @param showDetailTables if <code>true</code> show selection of how to surround detail tables
   * @param showSplitOrientation if <code>true</code> show selection of orientation of tableview and detail screen
   * @param showColumnCount show selection of column count in form
   * @param showGroupTables show selection to group multiple detail tables
   */
  public WorkScreenLayoutOptionPage(Wizard control, boolean showDetailTables, boolean showSplitOrientation, boolean showColumnCount, boolean showGroupTables)
    throws Exception
  {
    super(control);
    
    // The row holds COLUMN_COUNT as a BigDecimal and GROUP_TABLES as a Y/N value;
    // getFormColumnCount and isGroupTables depend on these types.
    RowDefinition rowDef = new RowDefinition();
    rowDef.addColumnDefinition(new ColumnDefinition("COLUMN_COUNT", new BigDecimalDataType()));
    
    ColumnDefinition colDef = new ColumnDefinition("GROUP_TABLES");
    colDef.getDataType().setCellEditor(VisionXUtil.YESNO_EDITOR);
    rowDef.addColumnDefinition(colDef);
    
    dataRow = new DataRow(rowDef);
    // Registers this page as a control of the row, so the row can notify it of changes to its
    // values.
    dataRow.addControl(this);
    
    setName("Layout options");

    columnCountLabel.setText("Number of columns in form");
    columnCountEditor.setDataRow(dataRow);
    columnCountEditor.setColumnName("COLUMN_COUNT");
    // Writes each edit to the row at once, so getErrorMessage and getSettingsAsString see the
    // current value without an explicit save.
    columnCountEditor.setSavingImmediate(true);
    
    groupTablesLabel.setText("Group tables");
    groupTablesEditor.setDataRow(dataRow);
    groupTablesEditor.setColumnName("GROUP_TABLES");
    groupTablesEditor.setSavingImmediate(true);
    // Passes the alignment as the raw value 0 instead of a named constant.
    groupTablesEditor.setHorizontalAlignment(UIEditor.ALIGN_LEFT);
    
    detailTablesPage = new DecisionWizardPage(control);
    detailTablesPage.setBackground(null);
    detailTablesPage.addDecisionEntry(new DecisionEntry(groupImage, "Group Panel"));
    detailTablesPage.addDecisionEntry(new DecisionEntry(tabsetImage, "Tabset"));
    // Clearing the minimum size and the margins lets the decision page fit inside the bordered
    // panel rather than keep its stand-alone page size.
    detailTablesPage.setMinimumSize(null);
    detailTablesPage.getLayout().setMargins(new UIInsets());
    
    detailTablesPanel.setLayout(new UIBorderLayout());
    detailTablesPanel.setBackground(null);
    detailTablesPanel.add(new UILabel("Detail tables surrounded with"), "North");
    detailTablesPanel.add(detailTablesPage, "Center");

    splitOrientationPage = new DecisionWizardPage(control);
    splitOrientationPage.setBackground(null);
    splitOrientationPage.addDecisionEntry(new DecisionEntry(horizontalSplitImage, "Horizontal"));
    splitOrientationPage.addDecisionEntry(new DecisionEntry(verticalSplitImage, "Vertical"));
    splitOrientationPage.setMinimumSize(null);
    splitOrientationPage.getLayout().setMargins(new UIInsets());

    splitOrientationPanel.setLayout(new UIBorderLayout());
    splitOrientationPanel.setBackground(null);
    splitOrientationPanel.add(new UILabel("Split orientation"), "North");
    splitOrientationPanel.add(splitOrientationPage, "Center");
    
    formLayout.setVerticalGap(8);
    // The cast picks the ILayout overload of setLayout.
    setLayout((ILayout)formLayout);
    
    // Rows 0 to 3 are fixed per option, so a hidden option leaves an empty row and the rows below
    // keep their positions.
    if (showColumnCount)
    {
      add(columnCountLabel, formLayout.getConstraints(0, 0, 0, 0));
      add(columnCountEditor, formLayout.getConstraints(1, 0, 1, 0));
    }
    
    if (showGroupTables)
    {
      add(groupTablesLabel, formLayout.getConstraints(0, 1, 0, 1));
      add(groupTablesEditor, formLayout.getLeftAlignedConstraints(1, 1, 1, 1));
    }
    
    if (showDetailTables)
    {
      // An end column of -1 makes the panel span both the label column and the editor column.
      add(detailTablesPanel, formLayout.getConstraints(0, 2, -1, 2));
    }
    
    if (showSplitOrientation)
    {
      add(splitOrientationPanel, formLayout.getConstraints(0, 3, -1, 3));
    }
  }
  
  //~ Methods ********************************************************************

  /**
   * {@inheritDoc}
   */
  @Override
  public String getSettingsAsString()
  {
    try
    {
      StringBuilder output = new StringBuilder();
      
      // A component is only added when its option is shown, so a non-null parent means "option
      // visible"; hidden options add nothing to the string.
      if (columnCountEditor.getParent() != null)
      {
        String columnCount = dataRow.getValueAsString("COLUMN_COUNT");
      
        if (columnCount == null)
        {
          // An empty count is written as Cols0, so with the default of 2 the string starts with
          // Cols2.
          output.append("Cols0");
        }
        else
        {
          output.append("Cols");
          output.append(columnCount);
        }
      }
      
      if (groupTablesEditor.getParent() != null)
      {
        // Anything other than N, including null, counts as grouping.
        if ("N".equals(dataRow.getValueAsString("GROUP_TABLES")))
        {
          output.append("DontGroupTables");
        }
        else
        {
          output.append("GroupTables");
        }
      }
      
      if (detailTablesPanel.getParent() != null)
      {
        // Index 0 is the first entry added, Group Panel, which equals TABLE_IN_GROUP; any other
        // index is written as Tabset.
        if (detailTablesPage.getSelectedIndex() == 0)        
        {
          output.append("Group");
        }
        else
        {
          output.append("Tabset");
        }
      }
      
      if (splitOrientationPanel.getParent() != null)
      {
        // Index 0 is Horizontal, which matches HORIZONTAL_SPLIT.
        if (splitOrientationPage.getSelectedIndex() == 0)        
        {
          output.append("Horizontal");
        }
        else
        {
          output.append("Vertical");
        }
      }
      
      return output.toString();
    }
    catch (ModelException e)
    {
      throw new RuntimeException("Can't get settings as string!", e);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getErrorMessage() throws Throwable
  {
    // The column count is checked even when its editor is not shown; init always sets 2, so the
    // check only fails after the user clears the field.
    if (dataRow.getValue("COLUMN_COUNT") == null)
    {
      return "\"" + columnCountLabel.getText() + "\" may not be empty!";
    }
    else
    {
      return null;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void init() throws ModelException
  {
    // Defaults: two form columns, no grouping, and the first entry of each decision page.
    dataRow.setValue("COLUMN_COUNT", new BigDecimal(2));
    dataRow.setValue("GROUP_TABLES", "N");
    detailTablesPage.setSelectedIndex(0);    
    splitOrientationPage.setSelectedIndex(0);    
  }
  
  /**
   * Gets the form column count.
   * 
   * @return the form column count
   * @throws ModelException if databook cannot get values
   */
  public int getFormColumnCount() throws ModelException
  {
    // Throws NullPointerException if the field was cleared; a fractional value is truncated, so
    // 2.7 gives 2.
    return ((BigDecimal)dataRow.getValue("COLUMN_COUNT")).intValue();
  }

  /**
   * Gets the detail tables enclosed with.
   * 
   * @return one of {@link WorkScreenLayoutOptionPage#TABLE_IN_GROUP}, {@link WorkScreenLayoutOptionPage#TABLE_IN_TABSET}
   */
  public int getDetailTablesEnclosed()
  {
    // The selection index is returned directly, which relies on the entries being added in the
    // same order as the TABLE_IN_* constants.
    return detailTablesPage.getSelectedIndex();
  }

  /**
   * Gets the split orientation.
   * 
   * @return one of {@link WorkScreenLayoutOptionPage#HORIZONTAL_SPLIT}, {@link WorkScreenLayoutOptionPage#VERTICAL_SPLIT}
   */
  public int getSplitOrientation()
  {
    return splitOrientationPage.getSelectedIndex();
  }
  
  /**
   * Gets whether multiple detail tables should be grouped.
   * 
   * @return <code>true</code> if detail tables should be grouped
   * @throws ModelException if databook cannot get value
   */
  public boolean isGroupTables() throws ModelException
  {
    // Only the exact value Y gives true; null gives false.
    return "Y".equals(dataRow.getValue("GROUP_TABLES"));
  }
}
