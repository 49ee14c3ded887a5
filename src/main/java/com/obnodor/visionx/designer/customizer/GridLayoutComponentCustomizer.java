package com.obnodor.visionx.designer.customizer;

import com.obnodor.rad.model.mem.DataRow;
import com.obnodor.visionx.designer.customizer.component.ISpinnerListener;
import com.obnodor.visionx.designer.customizer.component.Spinner;
import com.obnodor.visionx.wizard.WizardManager;

import java.math.BigDecimal;

import jvx.rad.genui.UIInsets;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.ModelException;
import jvx.rad.model.datatype.BigDecimalDataType;
import jvx.rad.model.event.DataRowEvent;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IInsets;
import jvx.rad.ui.event.UIActionEvent;
import jvx.rad.ui.layout.IGridLayout;

/**
 * UIGridLayout component cell customizer that can be used to adjust the top, left, bottom and right insets of a component.
 * 
 */
public class GridLayoutComponentCustomizer extends AbstractCustomizer
                                           implements ISpinnerListener
{
  /** empty dataRow for value display */
  private DataRow dataRow = new DataRow();

  /** layout to automatically place the components. */
  private UIFormLayout layout = new UIFormLayout();

  /** spinner for 'left' inset */
  private IComponent leftSpinner;
  /** spinner for 'right' inset */
  private IComponent rightSpinner;
  /** spinner for 'top' inset */
  private IComponent topSpinner;
  /** spinner for 'bottom' inset */
  private IComponent bottomSpinner;

  /** GridLayout the component is in */
  private IGridLayout gridLayout;

  /** saved component insets */
  private IInsets insets = null;


  /**
   * Creates a new instance of <code>GridLayoutComponentCustomizer</code>.
   * @param pManager the wizard manager
   */
  public GridLayoutComponentCustomizer(WizardManager pManager)
  {
    super(pManager);
    try
    {
      // create dataRow for spinner
      BigDecimalDataType dataType = new BigDecimalDataType();
      // Precision 2, scale 0 and unsigned limit each inset to a whole number from 0 to 99; all
      // four columns share this one data type.
      dataType.setPrecision(2);
      dataType.setScale(0);
      dataType.setSigned(false);

      dataRow.getRowDefinition().addColumnDefinition(new ColumnDefinition("TOP", dataType));
      dataRow.getRowDefinition().addColumnDefinition(new ColumnDefinition("LEFT", dataType));
      dataRow.getRowDefinition().addColumnDefinition(new ColumnDefinition("BOTTOM", dataType));
      dataRow.getRowDefinition().addColumnDefinition(new ColumnDefinition("RIGHT", dataType));

      // create spinner components
      topSpinner = new Spinner(dataRow, "TOP", this);
      leftSpinner = new Spinner(dataRow, "LEFT", this);
      bottomSpinner = new Spinner(dataRow, "BOTTOM", this);
      rightSpinner = new Spinner(dataRow, "RIGHT", this);
    }
    catch (Exception ex)
    {
      // won't happen
    }


    // layout contributor panel
    layout.setMargins(0, 0, 5, 0);
    layout.setHorizontalGap(9);
    layout.setVerticalGap(3);
    layout.setAnchorConfiguration("r0=30");
    setLayout(layout);
    setBackground(null);

    add(new UILabel("Component Insets"), layout.getConstraints(0, 0, -1, 0));
    // The left and right spinners span rows 1 and 2 and are centered vertically, so top and bottom
    // sit between them like a compass.
    add(leftSpinner, layout.getVCenterConstraints(1, 1, 1, 2));
    add(topSpinner, layout.getConstraints(2, 1));
    add(rightSpinner, layout.getVCenterConstraints(3, 1, 3, 2));
    add(bottomSpinner, layout.getConstraints(2, 2));
  }


  /**
   * Restores the saved insets of the GridLayout cell taken from <code>updateCustomizer</code>.
   * @see com.obnodor.visionx.designer.customizer.AbstractCustomizer#restoreComponent()
   */
  @Override
  protected void restoreComponent()
  {
     gridLayout.getConstraints(getComponent()).setInsets(insets);
  }


  /**
   * Updates the customizers layout components with the GridLayout cell config of
   * the part the contribute is assigned to.
   * @see com.obnodor.visionx.designer.customizer.AbstractCustomizer#updateCustomizer(boolean)
   */
  @Override
  protected void updateCustomizer(boolean pUpdateAll)
  {
    try
    {
      gridLayout = (IGridLayout)getComponent().getParent().getLayout();

      // Throws if the parent layout is not an IGridLayout; the catch below turns that into
      // IllegalArgumentException.
      IInsets actualInsets = gridLayout.getConstraints(getComponent()).getInsets();

      if (pUpdateAll)
      {
        insets = actualInsets;
      }

      // update spinner values
      dataRow.eventValuesChanged().removeListener(this);

      dataRow.setValue("TOP", BigDecimal.valueOf(actualInsets.getTop()));
      dataRow.setValue("LEFT", BigDecimal.valueOf(actualInsets.getLeft()));
      dataRow.setValue("BOTTOM", BigDecimal.valueOf(actualInsets.getBottom()));
      dataRow.setValue("RIGHT", BigDecimal.valueOf(actualInsets.getRight()));
    }
    catch (Exception ex)
    {
      throw new IllegalArgumentException("Component is not alignable!");
    }
    finally
    {
      // Runs in finally so the listener is always attached again, even when the layout lookup
      // fails.
      dataRow.eventValuesChanged().addListener(this, "doValuesChanged");
    }
  }


  /**
   * Increases the value of the spinner's inset by one.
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
      // A value outside 0 to 99 is rejected by the data type; setting the old value again still
      // updates the spinner display.
      dataRow.setValue(columnName, BigDecimal.valueOf(value.intValue() + 1));
    }
    catch (Exception ex)
    {
      // so that the spinner cursor moves ^
      dataRow.setValue(columnName, value);
    }
  }


  /**
   * Decreases the value of the spinner's inset by one.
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
      // so that the spinner cursor moves ^
      dataRow.setValue(columnName, value);
    }
  }


  /**
   * Saves the pending spinner values before finishing customization.
   * @see com.obnodor.visionx.designer.customizer.AbstractCustomizer#finishCustomizing()
   */
  @Override
  public void finishCustomizing()
  {
    try
    {
      // Commits a value typed into a spinner but not yet confirmed, so it is applied before the
      // base class finishes.
      dataRow.saveEditingControls();
    }
    catch (ModelException e)
    {
      error(e);
    }

    super.finishCustomizing();
  }


  /**
   * Sets the new grid cell insets if spinner values changed.
   */
  public void doValuesChanged(DataRowEvent pDataRowEvent) throws Exception
  {
    IGridLayout.IGridConstraints actualConstraints = gridLayout.getConstraints(getComponent());

    // UIInsets takes top, left, bottom, right; the argument order must follow that order, not the
    // order of the spinners on screen.
    actualConstraints.setInsets(new UIInsets(((BigDecimal)dataRow.getValue("TOP")).intValue(),
        ((BigDecimal)dataRow.getValue("LEFT")).intValue(),
        ((BigDecimal)dataRow.getValue("BOTTOM")).intValue(),
        ((BigDecimal)dataRow.getValue("RIGHT")).intValue()));

    gridLayout.setConstraints(getComponent(), actualConstraints);

    notifyComponentChanged();
  }

}
