package com.obnodor.visionx.designer.customizer;

import com.obnodor.apps.util.Calc;
import com.obnodor.apps.util.Var;
import com.obnodor.rad.genui.celleditor.UIEnumCellEditor;
import com.obnodor.rad.model.mem.DataRow;
import com.obnodor.visionx.wizard.WizardManager;

import java.math.BigDecimal;
import java.util.HashMap;

import jvx.rad.genui.UIColor;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.control.UICellFormat;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.datatype.BigDecimalDataType;
import jvx.rad.ui.control.IGauge;

/**
 * UIGauge properties customizer.
 * 
 */
public class GaugeCustomizer extends AbstractCustomizer
{
    /** the format for invalid cells. */
  public  final static UICellFormat INVALID_EDITOR_CELL = new UICellFormat(UIColor.invalidEditorBackground);

  /** empty dataRow for value display */
  private DataRow dataRow = new DataRow();

  /** layout automatically places the components. */
  private UIFormLayout layout = new UIFormLayout();

  /** gauge editor. */
  private UIEditor styleEditor = new UIEditor();

  /** gauge editor. */
  private UIEditor titleEditor = new UIEditor();

  /** gauge editor. */
  private UIEditor minValueEditor = new UIEditor();

  /** gauge editor. */
  private UIEditor maxValueEditor = new UIEditor();

  /** gauge editor. */
  private UIEditor minWarningEditor = new UIEditor();

  /** gauge editor. */
  private UIEditor maxWarningEditor = new UIEditor();

  /** gauge editor. */
  private UIEditor minErrorEditor = new UIEditor();

  /** gauge editor. */
  private UIEditor maxErrorEditor = new UIEditor();

  /** stored gaugeStyle value. */
  private int gaugeStyle;

  /** stored gauge title. */
  private String title;

  /** stored min value. */
  private double minValue;

  /** stored max value. */
  private double maxValue;

  /** stored minWarningValue value. */
  private double minWarningValue;

  /** stored minErrorValue value. */
  private double minErrorValue;

  /** stored maxWarningValue value. */
  private double maxWarningValue;

  /** stored maxErrorValue value. */
  private double maxErrorValue;

  /** collection of column labels. */
  private HashMap<String, String> columnLabels = new HashMap<String, String>();

  /**
   * Creates a new instance of <code>GaugeCustomizer</code>.
   * @param pManager the wizard manager
   */
  public GaugeCustomizer(WizardManager pManager)
  {
    super(pManager);

    try
    {
      defineColumns();

      // initialize the style editor
      styleEditor.setDataRow(dataRow);
      styleEditor.setColumnName("GAUGESTYLE");
      // Left-column editors are capped at width 73 and right-column editors at 60; the height cap
      // stays at Integer.MAX_VALUE.
      styleEditor.setMaximumSize(73, Integer.MAX_VALUE);

      // initialize the title editor
      titleEditor.setDataRow(dataRow);
      titleEditor.setColumnName("TITLE");

      minValueEditor.setDataRow(dataRow);
      minValueEditor.setColumnName("MINVALUE");
      minValueEditor.setMaximumSize(73, Integer.MAX_VALUE);

      maxValueEditor.setDataRow(dataRow);
      maxValueEditor.setColumnName("MAXVALUE");
      maxValueEditor.setMaximumSize(60, Integer.MAX_VALUE);

      minWarningEditor.setDataRow(dataRow);
      minWarningEditor.setColumnName("MINWARNINGVALUE");
      minWarningEditor.setMaximumSize(73, Integer.MAX_VALUE);

      maxWarningEditor.setDataRow(dataRow);
      maxWarningEditor.setColumnName("MAXWARNINGVALUE");
      maxWarningEditor.setMaximumSize(60, Integer.MAX_VALUE);

      minErrorEditor.setDataRow(dataRow);
      minErrorEditor.setColumnName("MINERRORVALUE");
      minErrorEditor.setMaximumSize(73, Integer.MAX_VALUE);

      maxErrorEditor.setDataRow(dataRow);
      maxErrorEditor.setColumnName("MAXERRORVALUE");
      maxErrorEditor.setMaximumSize(60, Integer.MAX_VALUE);

      // layout contributor panel
      layout.setMargins(0, 0, 0, 0);
      setLayout(layout);
      // A null background lets the enclosing panel show through.
      setBackground(null);

      add(new UILabel("Style"), layout.getConstraints(0, 0));
      // The -1 end column makes the style and title editors span to the last column, across the
      // min and max columns below.
      add(styleEditor, layout.getConstraints(1, 0, -1, 0));
      add(new UILabel("Title"), layout.getConstraints(0, 1));
      add(titleEditor, layout.getConstraints(1, 1, -1, 1));

      add(new UILabel("Min Value"), layout.getConstraints(0, 2));
      add(minValueEditor, layout.getConstraints(1, 2));
      add(new UILabel("Max Value"), layout.getConstraints(2, 2));
      add(maxValueEditor, layout.getConstraints(3, 2, -1, 2));
      add(new UILabel("Warning <="), layout.getConstraints(0, 3));
      add(minWarningEditor, layout.getConstraints(1, 3));
      add(new UILabel("Warning >="), layout.getConstraints(2, 3));
      add(maxWarningEditor, layout.getConstraints(3, 3, -1, 3));
      add(new UILabel("Error <="), layout.getConstraints(0, 4));
      add(minErrorEditor, layout.getConstraints(1, 4));
      add(new UILabel("Error >="), layout.getConstraints(2, 4));
      add(maxErrorEditor, layout.getConstraints(3, 4, -1, 4));
    }
    catch (ModelException ex)
    {
      error(ex);
    }
  }

  /**
   * Sets the column definitions of dataRow.
   * @throws ModelException when columns could not be added
   */
  private void defineColumns() throws ModelException
  {
    dataRow.getRowDefinition().addColumnDefinition(new ColumnDefinition("GAUGESTYLE", new BigDecimalDataType()));
    dataRow.getRowDefinition().addColumnDefinition(new ColumnDefinition("TITLE"));
    dataRow.getRowDefinition().addColumnDefinition(new ColumnDefinition("MINVALUE", new BigDecimalDataType()));
    dataRow.getRowDefinition().addColumnDefinition(new ColumnDefinition("MAXVALUE", new BigDecimalDataType()));
    dataRow.getRowDefinition().addColumnDefinition(new ColumnDefinition("MINWARNINGVALUE", new BigDecimalDataType()));
    dataRow.getRowDefinition().addColumnDefinition(new ColumnDefinition("MAXWARNINGVALUE", new BigDecimalDataType()));
    dataRow.getRowDefinition().addColumnDefinition(new ColumnDefinition("MINERRORVALUE", new BigDecimalDataType()));
    dataRow.getRowDefinition().addColumnDefinition(new ColumnDefinition("MAXERRORVALUE", new BigDecimalDataType()));

    UIEnumCellEditor gaugeStyleEditor = new UIEnumCellEditor();
    // The allowed values are BigDecimal to match the GAUGESTYLE column type, so they index the
    // display names in the same order, for example 2 shows as "Ring".
    gaugeStyleEditor.setAllowedValues(new Object[] {BigDecimal.valueOf(0L),
                                                    BigDecimal.valueOf(1L),
                                                    BigDecimal.valueOf(2L),
                                                    BigDecimal.valueOf(3L)});
    gaugeStyleEditor.setDisplayValues(new String[] {"Speedometer",
                                                    "Meter",
                                                    "Ring",
                                                    "Flat"});
    dataRow.getRowDefinition().getColumnDefinition("GAUGESTYLE").getDataType().setCellEditor(gaugeStyleEditor);
    // Every value change in the row writes all columns back to the gauge, so all columns must be
    // defined before this listener is attached.
    dataRow.eventValuesChanged().addListener(this, "doSetGaugeProperties");
  }

  /**
   * Restores all property values of the gauge to its saved state.
   * If the user cancels the <code>Design Editor</code>, these property values will
   * be restored and all changes made through the <code>GaugeCustomizer</code> lost.
   */
  @Override
  protected void restoreComponent()
  {
    IGauge gauge = (IGauge)getComponent();

    // Writes back the snapshot taken by updateCustomizer(true); if no full update has happened
    // yet, these are the field defaults.
    gauge.setGaugeStyle(gaugeStyle);
    gauge.setTitle(title);
    gauge.setMinValue(minValue);
    gauge.setMaxValue(maxValue);
    gauge.setMinWarningValue(minWarningValue);
    gauge.setMaxWarningValue(maxWarningValue);
    gauge.setMinErrorValue(minErrorValue);
    gauge.setMaxErrorValue(maxErrorValue);

    try
    {
      // Labels are restored only for columns of the gauge's current data row; a name with no saved
      // entry gets the label returned by the map for a missing key.
      IDataRow dataRow = gauge.getDataRow();

      if (dataRow != null)
      {
        RowDefinition rowDef = (RowDefinition)dataRow.getRowDefinition();

        for (String name : rowDef.getColumnNames())
        {
          rowDef.getColumnDefinition(name).setLabel(columnLabels.get(name));
        }
      }
    }
    catch (ModelException ex)
    {
      // do nothing
    }
  }

  /**
   * Copies all property values of the gauge component to the dataRow. If
   * <code>pUpdateAll</code> is <code>true</code> the actual property values and
   * column labels of the gauge's dataRow are saved to the internal state.
   * <br>If you add new displays to the customizer you have to initialize the
   * displays with all UIGauge property values. (es. text, font, margin...)
   * @param pUpdateAll if true all components will be updated else only the conditional needed parts
   */
  @Override
  protected void updateCustomizer(boolean pUpdateAll)
  {
    IGauge gauge = (IGauge)getComponent();

    try
    {
      // Dispatch is turned off while the row is filled from the gauge; otherwise every setValue
      // would fire doSetGaugeProperties and write half-updated values back to the gauge.
      dataRow.eventValuesChanged().setDispatchEventsEnabled(false);

      // The snapshot is taken only on a full update, so restoreComponent returns to the state from
      // when customizing began and not to a later edit.
      if (pUpdateAll)
      {
        // save actual gauge properties
        gaugeStyle = gauge.getGaugeStyle();
        title = gauge.getTitle();
        minValue = gauge.getMinValue();
        maxValue = gauge.getMaxValue();
        minWarningValue = gauge.getMinWarningValue();
        maxWarningValue = gauge.getMaxWarningValue();
        minErrorValue = gauge.getMinErrorValue();
        maxErrorValue = gauge.getMaxErrorValue();
        // save all labels from the columns of the dataRow of the gauge
        columnLabels.clear();
        // This local dataRow hides the field; it is the gauge's own data row, whose column labels
        // are saved here and put back by restoreComponent.
        IDataRow dataRow = gauge.getDataRow();

        if (dataRow != null)
        {
          RowDefinition rowDef = (RowDefinition)dataRow.getRowDefinition();

          for (String name : rowDef.getColumnNames())
          {
            columnLabels.put(name, rowDef.getColumnDefinition(name).getLabel());
          }
        }
      }

      // update all components with the actual UIGauge property values
      dataRow.setValue("GAUGESTYLE", BigDecimal.valueOf(gauge.getGaugeStyle()));
      dataRow.setValue("TITLE", gauge.getTitle());
      // Calc.set is used for the double properties so they land in the BigDecimal columns; the
      // style is stored directly as a BigDecimal.
      Calc.set(new Var(dataRow, "MINVALUE"), gauge.getMinValue());
      Calc.set(new Var(dataRow, "MAXVALUE"), gauge.getMaxValue());
      Calc.set(new Var(dataRow, "MINWARNINGVALUE"), gauge.getMinWarningValue());
      Calc.set(new Var(dataRow, "MAXWARNINGVALUE"), gauge.getMaxWarningValue());
      Calc.set(new Var(dataRow, "MINERRORVALUE"), gauge.getMinErrorValue());
      Calc.set(new Var(dataRow, "MAXERRORVALUE"), gauge.getMaxErrorValue());
      // If a ModelException is thrown earlier, this line is skipped and dispatch stays disabled
      // until the next update that succeeds.
      dataRow.eventValuesChanged().setDispatchEventsEnabled(true);
    }
    catch (ModelException ex)
    {
      error(ex);
    }
  }

  /**
   * Calls the normal <code>finishCustomizing</code> of <code>AbstractCustomizer</code>.
   */
  @Override
  public void finishCustomizing()
  {
    super.finishCustomizing();
  }

  /**
   * Sets the changed properties to the gauge.
   * @throws ModelException if a value could not be read or set
   */
  public void doSetGaugeProperties() throws ModelException
  {
    IGauge gauge = (IGauge)getComponent();
    BigDecimal bd = (BigDecimal)dataRow.getValue("GAUGESTYLE");
    // An empty style cell falls back to 0 and is written back so the editor shows the value that
    // was applied to the gauge.
    if (bd == null)
    {
      bd = BigDecimal.valueOf(0L);
      dataRow.setValue("GAUGESTYLE", bd);
    }
    gauge.setGaugeStyle(bd.intValue());
    gauge.setTitle(dataRow.getValueAsString("TITLE"));
    // Calc.valNull is used for each numeric column so that an empty cell can still be passed to
    // the double setters.
    gauge.setMinValue(Calc.valNull(dataRow.getValue("MINVALUE")));
    gauge.setMaxValue(Calc.valNull(dataRow.getValue("MAXVALUE")));
    gauge.setMinWarningValue(Calc.valNull(dataRow.getValue("MINWARNINGVALUE")));
    gauge.setMaxWarningValue(Calc.valNull(dataRow.getValue("MAXWARNINGVALUE")));
    gauge.setMinErrorValue(Calc.valNull(dataRow.getValue("MINERRORVALUE")));
    gauge.setMaxErrorValue(Calc.valNull(dataRow.getValue("MAXERRORVALUE")));
    notifyComponentChanged();
  }
}   // GaugeCustomizer
