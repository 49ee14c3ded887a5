package com.obnodor.visionx.designer.customizer;

import com.obnodor.rad.model.mem.DataRow;
import com.obnodor.visionx.designer.customizer.component.ISpinnerListener;
import com.obnodor.visionx.designer.customizer.component.Spinner;
import com.obnodor.visionx.wizard.WizardManager;

import java.awt.Component;
import java.awt.Container;
import java.math.BigDecimal;

import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.ModelException;
import jvx.rad.model.datatype.BigDecimalDataType;
import jvx.rad.model.event.DataRowEvent;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.event.UIActionEvent;
import jvx.rad.ui.layout.IGridLayout;

/**
 * UIGridLayout customizer that can be used to adjust the number of columns and rows.
 * 
 */
public class GridLayoutCustomizer extends AbstractCustomizer
                                  implements ISpinnerListener
{
  /** empty dataRow for value display */
  private DataRow dataRow = new DataRow();

  /** layout to automatically place the components. */
  private UIFormLayout layout = new UIFormLayout();

  /** spinner for number of columns */
  private IComponent columnsSpinner;
  /** spinner for number of rows */
  private IComponent rowsSpinner;

  /** the grid layout of the customized container */
  private IGridLayout gridLayout;

  /** saved number of columns */
  private int savedColumns;

  /** saved number of rows */
  private int savedRows;


  /**
   * Creates a new instance of <code>GridLayoutCustomizer</code>.
   * @param pManager the wizard manager
   */
  public GridLayoutCustomizer(WizardManager pManager)
  {
    super(pManager);

    try
    {
      // create dataRow for spinner
      BigDecimalDataType dataType = new BigDecimalDataType();
      // Columns and rows use the same 0 to 99 unsigned integer type as the inset spinners.
      dataType.setPrecision(2);
      dataType.setScale(0);
      dataType.setSigned(false);

      dataRow.getRowDefinition().addColumnDefinition(new ColumnDefinition("COLUMNS", dataType));
      dataRow.getRowDefinition().addColumnDefinition(new ColumnDefinition("ROWS", dataType));

      // create spinner components
      columnsSpinner = new Spinner(dataRow, "COLUMNS", this);
      rowsSpinner = new Spinner(dataRow, "ROWS", this);
    }
    catch (Exception ex)
    {
      // won't happen
    }


    // layout contributor panel
    layout.setMargins(0, 0, 5, 0);
    // r0=15 and l3=10 set the first row height and the gap before the Rows label.
    layout.setAnchorConfiguration("r0=15,l3=10");
    setLayout(layout);
    setBackground(null);
    add(new UILabel("Grid Layout"), layout.getConstraints(0, 0, -1, 0));

    add(new UILabel("Columns"), layout.getConstraints(1, 1));
    add(columnsSpinner, layout.getConstraints(2, 1));
    add(new UILabel("Rows"), layout.getConstraints(3, 1));
    add(rowsSpinner, layout.getConstraints(4, 1));
  }


  /**
   * Restores the saved values of the actual GridLayout taken from <code>updateCustomizer</code>.
   * @see com.obnodor.visionx.designer.customizer.AbstractCustomizer#restoreComponent()
   */
  @Override
  protected void restoreComponent()
  {
    // Restores the size saved by the last full updateCustomizer call.
    gridLayout.setColumns(savedColumns);
    gridLayout.setRows(savedRows);
  }


  /**
   * Updates the customizers layout components with the GridLayout config of the part the contribute is assigned to.
   * @see com.obnodor.visionx.designer.customizer.AbstractCustomizer#updateCustomizer(boolean)
   */
  @Override
  protected void updateCustomizer(boolean pUpdateAll)
  {
    try
    {
      // Throws if the component is not a container with an IGridLayout; the catch reports that as
      // IllegalArgumentException.
      gridLayout = (IGridLayout)((IContainer)getComponent()).getLayout();

      int columns = gridLayout.getColumns();
      int rows = gridLayout.getRows();

      if (pUpdateAll)
      {
        savedColumns = columns;
        savedRows = rows;
      }

      // update spinner values
      dataRow.eventValuesChanged().removeListener(this);

      dataRow.setValue("COLUMNS", BigDecimal.valueOf(columns));
      dataRow.setValue("ROWS", BigDecimal.valueOf(rows));
    }
    catch (Exception ex)
    {
      throw new IllegalArgumentException("Component is not alignable!");
    }
    finally
    {
      dataRow.eventValuesChanged().addListener(this, "doValuesChanged");
    }
  }


  /**
   * Increases the value of the spinner's column by one.
   * @throws Exception
   * @see com.obnodor.visionx.designer.customizer.component.ISpinnerListener#doIncrease(jvx.rad.ui.event.UIActionEvent)
   */
  @Override
  public void doIncrease(UIActionEvent pEvent) throws Exception
  {
    String columnName = pEvent.getActionCommand();

    BigDecimal value = (BigDecimal)dataRow.getValue(columnName);

    try
    {
      // If the step goes past 99 or below 0, the data type rejects it and the old value is set
      // again so the spinner still refreshes.
      dataRow.setValue(columnName, BigDecimal.valueOf(value.intValue() + 1));
    }
    catch (Exception ex)
    {
      // so that the spinner curser moves
      dataRow.setValue(columnName, value);
    }
  }


  /**
   * Decreases the value of the spinner's column by one.
   * @throws Exception
   * @see com.obnodor.visionx.designer.customizer.component.ISpinnerListener#doDecrease(jvx.rad.ui.event.UIActionEvent)
   */
  @Override
  public void doDecrease(UIActionEvent pEvent) throws Exception
  {
    String columnName = pEvent.getActionCommand();

    BigDecimal value = (BigDecimal)dataRow.getValue(columnName);

    try
    {
      dataRow.setValue(columnName, BigDecimal.valueOf(value.intValue() - 1));
    }
    catch (Exception ex)
    {
      // so that the spinner curser moves
      dataRow.setValue(columnName, value);
    }
  }


  /**
   * Update grid layout with actual values before finishing customization.
   * @see com.obnodor.visionx.designer.customizer.AbstractCustomizer#finishCustomizing()
   */
  @Override
  public void finishCustomizing()
  {
    try
    {
      dataRow.saveEditingControls();
    }
    catch (ModelException e)
    {
      error(e);
    }

    super.finishCustomizing();
  }


  /**
   * Notifies new grid layout configuration if spinner values changed.
   */
  public void doValuesChanged(DataRowEvent pDataRowEvent) throws Exception
  {
    gridLayout.setColumns(((BigDecimal)dataRow.getValue("COLUMNS")).intValue());
    gridLayout.setRows(((BigDecimal)dataRow.getValue("ROWS")).intValue());

    // Children are invalidated so the AWT container lays them out again for the new column and row
    // count.
    Component[] children = ((Container)getComponent().getResource()).getComponents();
    for (Component childComponent : children)
    {
      childComponent.invalidate();
    }

    notifyComponentChanged();
  }
}
