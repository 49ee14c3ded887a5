package com.obnodor.visionx.designer.customizer;

import com.obnodor.apps.components.layout.AdvancedFormLayout;
import com.obnodor.apps.components.layout.AdvancedFormLayout.LabelPosition;
import com.obnodor.rad.model.mem.DataRow;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.visionx.designer.customizer.component.ISpinnerListener;
import com.obnodor.visionx.designer.customizer.component.Spinner;
import com.obnodor.visionx.wizard.WizardManager;

import java.math.BigDecimal;

import jvx.rad.genui.celleditor.UILinkedCellEditor;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.ColumnView;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.datatype.BigDecimalDataType;
import jvx.rad.model.datatype.ObjectDataType;
import jvx.rad.model.reference.ReferenceDefinition;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.event.UIActionEvent;

/**
 * Customizer for customizing the {@link AdvancedFormLayout} specific properties 
 * like horizontal and vertical gap and the alignment of the labels.
 * 
 */
public class AdvancedFormLayoutCustomizer extends AbstractCustomizer implements ISpinnerListener
{
	/** stores the available label positions. */
	private MemDataBook labelPositions;
	
	/** the data row to bind the current label alignment to. */
	private IDataRow positionRow;
	
	/** the data row used for the x and y gap. */
	private DataRow gapRow;
	
	/** the form layout for aligning the components. */
	private UIFormLayout formLayout;
	
	/** the label for the label position ComboBox. */
	private UILabel positionLabel;
	
	/** the label for the horizontal gap spinner. */
	private UILabel horizontalGapLabel;

	/** the label for the horizontal label gap spinner. */
	private UILabel horizontalLabelGapLabel;

	/** the label for the vertical gap spinner. */
	private UILabel verticalGapLabel;

	/** the label for the vertical label gap spinner. */
	private UILabel verticalLabelGapLabel;

	/** the editor to set the label alignment. */
	private UIEditor positionEditor;
	
	/** the spinner for the horizontal gap. */
	private IComponent horizontalGapSpinner;

	/** the spinner for the horizontal label gap. */
	private IComponent horizontalLabelGapSpinner;

	/** the spinner for the vertical gap. */
	private IComponent verticalGapSpinner;

	/** the spinner for the vertical label gap. */
	private IComponent verticalLabelGapSpinner;
	
	/** the original values of the layout. */
	private LabelPosition savedLabelPosition;
	
	/** the original values of the layout. */
	private int savedHorizontalGap;
	
	/** the original values of the layout. */
	private int savedHorizontalLabelGap;
	
	/** the original values of the layout. */
	private int savedVerticalGap;
	
	/** the original values of the layout. */
	private int savedVerticalLabelGap;
	
	/** Flag indicating that we are updating the customizer and ignoring events. */
	private boolean updating = false;

	
// constructors ###################################################################################
	
	/**
	 * Creates a new {@link AdvancedFormLayoutCustomizer}.
	 * @param pWizardManager The Wizard Manager used.
	 */
	public AdvancedFormLayoutCustomizer(WizardManager pWizardManager)
	{
		super(pWizardManager);
		labelPositions = new MemDataBook();
		gapRow = new DataRow();
		formLayout = new UIFormLayout();
		positionLabel = new UILabel();
		horizontalGapLabel = new UILabel();
		horizontalLabelGapLabel = new UILabel();
		verticalGapLabel = new UILabel();
		verticalLabelGapLabel = new UILabel();
		positionEditor = new UIEditor();

		try
		{
			// initModel must run before the editor and spinners are built, because it creates
			// positionRow and defines the gap columns they bind to. A ModelException here leaves
			// the rest of the panel unbuilt and is only reported through error.
			initModel();
			
			positionLabel.setText("Label position");
			horizontalGapLabel.setText("Horizontal gap");
			horizontalLabelGapLabel.setText("Label gap");
			verticalGapLabel.setText("Vertical gap");
			verticalLabelGapLabel.setText("Label gap");
			
			positionEditor.setDataRow(positionRow);
			positionEditor.setColumnName("LABELPOSITION");
			// The 95 pixel cap keeps the label position combo box narrow; the height is left
			// unbounded.
			positionEditor.setMaximumSize(95, Integer.MAX_VALUE);
			
			horizontalGapSpinner = new Spinner(gapRow, "HORIZONTAL_GAP", this);
			horizontalLabelGapSpinner = new Spinner(gapRow, "HORIZONTAL_LABEL_GAP", this);
			verticalGapSpinner = new Spinner(gapRow, "VERTICAL_GAP", this);
			verticalLabelGapSpinner = new Spinner(gapRow, "VERTICAL_LABEL_GAP", this);
			
			formLayout.setMargins(0, 0, 0, 0);
			setLayout(formLayout);
			setBackground(null);
			add(positionLabel, formLayout.getConstraints(0, 0));
			// The editor spans columns 1 to 3 of row 0, so it lines up with both spinner columns
			// of the two gap rows below.
			add(positionEditor, formLayout.getConstraints(1, 0, 3, 0));
			add(horizontalGapLabel, formLayout.getConstraints(0, 1));
			add(horizontalGapSpinner, formLayout.getConstraints(1, 1));
			add(horizontalLabelGapLabel, formLayout.getConstraints(2, 1));
			add(horizontalLabelGapSpinner, formLayout.getConstraints(3, 1));
			add(verticalGapLabel, formLayout.getConstraints(0, 2));
			add(verticalGapSpinner, formLayout.getConstraints(1, 2));
			add(verticalLabelGapLabel, formLayout.getConstraints(2, 2));
			add(verticalLabelGapSpinner, formLayout.getConstraints(3, 2));
		}
		catch (ModelException me)
		{
			error(me);
		}
	}
	
	
// implementation #################################################################################
	
	/** {@inheritDoc} */
	@Override
	protected void restoreComponent() 
	{
		IContainer container = (IContainer) getComponent();
		// Restoring is skipped when the container's layout is no longer an AdvancedFormLayout,
		// because the saved values only apply to that layout.
		if (container.getLayout() instanceof AdvancedFormLayout) 
		{
			AdvancedFormLayout layout = (AdvancedFormLayout) container.getLayout();
			layout.setLabelPosition(savedLabelPosition);
			layout.setHorizontalGap(savedHorizontalGap);
			layout.setHorizontalLabelGap(savedHorizontalLabelGap);
			layout.setVerticalGap(savedVerticalGap);
			layout.setVerticalLabelGap(savedVerticalLabelGap);
		}
	}
	
	/**
	 * Apply the changes from the container.
	 */
	@Override
	protected void updateCustomizer(boolean componentChanged) 
	{
		try 
		{
			// Assumes the container's layout is an AdvancedFormLayout; any other layout throws
			// ClassCastException before updating is set.
			AdvancedFormLayout layout = (AdvancedFormLayout) ((IContainer) getComponent()).getLayout();
			
			// While updating is true the value change listeners ignore the writes below, so
			// refreshing the fields does not push values back into the layout or fire
			// notifyComponentChanged.
			updating = true;
			
			LabelPosition labelPosition = layout.getLabelPosition();
			int hGap = layout.getHorizontalGap();
			int hlGap = layout.getHorizontalLabelGap();
			int vGap = layout.getVerticalGap();
			int vlGap = layout.getVerticalLabelGap();
			
			// Saved values are taken only when a different component is selected, so
			// restoreComponent returns to the state at the start of customizing, not the last
			// refresh.
			if (componentChanged) 
			{
				this.savedLabelPosition = labelPosition;
				this.savedHorizontalGap = hGap;
				this.savedHorizontalLabelGap = hlGap;
				this.savedVerticalGap = vGap;
				this.savedVerticalLabelGap = vlGap;
			}
			
			// LABELPOSITION holds the translated display text and INSTANCE the enum itself; the
			// listener reads only INSTANCE, so both must be set together.
			positionRow.setValue("LABELPOSITION", translate(labelPosition.name()));
			positionRow.setValue("INSTANCE", labelPosition);
			gapRow.setValue("HORIZONTAL_GAP", BigDecimal.valueOf(hGap));
			gapRow.setValue("HORIZONTAL_LABEL_GAP", BigDecimal.valueOf(hlGap));
			gapRow.setValue("VERTICAL_GAP", BigDecimal.valueOf(vGap));
			gapRow.setValue("VERTICAL_LABEL_GAP", BigDecimal.valueOf(vlGap));
			
			// If setValue throws, updating stays true and the change listeners remain muted until
			// the next successful refresh.
			updating = false;
		}
		catch (ModelException me) 
		{
			error(me);
		}
	}
	
// events #########################################################################################
	
	/** {@inheritDoc} */
	@Override
	public void doIncrease(UIActionEvent uiActionEvent) throws Exception 
	{
		String value = uiActionEvent.getActionCommand();
		// The action command carries the gap column name, so one handler serves all four spinners.
		// Values go through int, so 3 becomes 4; the two digit precision of the column bounds the
		// range the row accepts.
		gapRow.setValue(value, BigDecimal.valueOf(((BigDecimal) gapRow.getValue(value)).intValue() + 1));
	}

	/** {@inheritDoc} */
	@Override
	public void doDecrease(UIActionEvent uiActionEvent) throws Exception 
	{
		String value = uiActionEvent.getActionCommand();
		// Same as increase; the column is signed, so decreasing 0 gives -1 instead of stopping at
		// zero.
		gapRow.setValue(value, BigDecimal.valueOf(((BigDecimal) gapRow.getValue(value)).intValue() - 1));
	}

	/** {@inheritDoc} */
	@Override
	public void finishCustomizing() 
	{
		try 
		{
			// Pending edits in bound controls are written to the rows first, so a value still
			// being typed reaches the layout before the base class ends customizing.
			positionRow.saveEditingControls();
			gapRow.saveEditingControls();
		}
		catch (ModelException me) 
		{
			error(me);
		}
		super.finishCustomizing();		
	}
	
// helper methods #################################################################################
	
	/**
	 * Creates the data book with the available label positions and the data rows
	 * for the label position and the gaps.
	 * 
	 * @throws ModelException if the model couldn't be created.
	 */
	private void initModel() throws ModelException 
	{
		LabelPosition[] labels;
		RowDefinition rowDefinition;
		BigDecimalDataType dataType;
		UILinkedCellEditor linkedCellEditor;

		rowDefinition = new RowDefinition();
		rowDefinition.addColumnDefinition(new ColumnDefinition("LABELPOSITION"));
		rowDefinition.addColumnDefinition(new ColumnDefinition("INSTANCE", new ObjectDataType()));
		// The column view shows only the display text; INSTANCE stays hidden but travels with the
		// row.
		rowDefinition.setColumnView(null, new ColumnView("LABELPOSITION"));

		linkedCellEditor = new UILinkedCellEditor();
		// The linked cell editor copies both LABELPOSITION and INSTANCE from the chosen row of
		// labelPositions, which keeps the enum in step with the shown text.
		linkedCellEditor.setLinkReference(new ReferenceDefinition(
				new String[] { "LABELPOSITION", "INSTANCE" }, labelPositions,
				new String[] { "LABELPOSITION", "INSTANCE" }));
		rowDefinition.getColumnDefinition("LABELPOSITION").getDataType().setCellEditor(
				linkedCellEditor);

		labelPositions.setName("availableDisplayModes");
		labelPositions.setRowDefinition(rowDefinition);
		labelPositions.open();
		labels = LabelPosition.values();

		// One row per LabelPosition constant, in enum order, each with its translated name and the
		// constant itself.
		for (int i = 0; i < labels.length; i++)
		{
			labelPositions.insert(false);
			labelPositions.setValue("LABELPOSITION", translate(labels[i].name()));
			labelPositions.setValue("INSTANCE", labels[i]);
		}
		labelPositions.saveAllRows();
		// positionRow shares the book's row definition, so it has the same columns and cell editor
		// but is not a row of the book.
		positionRow = labelPositions.createEmptyDataRow(null);
		positionRow.eventValuesChanged().addListener(this, "doLabelPositionChanged");
		
		dataType = new BigDecimalDataType();
		// Precision 2 with scale 0 allows whole numbers of up to two digits; signed permits
		// negative gaps.
		dataType.setPrecision(2);
		dataType.setScale(0);
		dataType.setSigned(true);

		// All four columns share one data type instance and therefore the same limits.
		gapRow.getRowDefinition().addColumnDefinition(new ColumnDefinition("HORIZONTAL_GAP", dataType));
		gapRow.getRowDefinition().addColumnDefinition(new ColumnDefinition("HORIZONTAL_LABEL_GAP", dataType));
		gapRow.getRowDefinition().addColumnDefinition(new ColumnDefinition("VERTICAL_GAP", dataType));
		gapRow.getRowDefinition().addColumnDefinition(new ColumnDefinition("VERTICAL_LABEL_GAP", dataType));
		
		// Each gap column has its own listener, so a change to one gap updates only the matching
		// layout property.
		gapRow.eventValuesChanged("HORIZONTAL_GAP").addListener(this, "doHorizontalGapChanged");
		gapRow.eventValuesChanged("HORIZONTAL_LABEL_GAP").addListener(this, "doHorizontalLabelGapChanged");
		gapRow.eventValuesChanged("VERTICAL_GAP").addListener(this, "doVerticalGapChanged");
		gapRow.eventValuesChanged("VERTICAL_LABEL_GAP").addListener(this, "doVerticalLabelGapChanged");
	}
	
	/**
	 * The position of the labels changed.
	 * 
	 * @throws ModelException if the position couldn't be got from the data row.
	 */
	public void doLabelPositionChanged() throws ModelException 
	{
		// Skipped while updateCustomizer fills the row, so only user edits reach the layout.
		if (!updating) 
		{
			((AdvancedFormLayout) ((IContainer) getComponent()).getLayout()).
				setLabelPosition((LabelPosition) positionRow.getValue("INSTANCE"));
			notifyComponentChanged();
		}
	}
	
	/**
	 * The horizontal gap of the form layout changed.
	 * 
	 * @throws ModelException if the horizontal gap couldn't be got from the data row.
	 */
	public void doHorizontalGapChanged() throws ModelException 
	{
		if (!updating) 
		{
			((AdvancedFormLayout) ((IContainer) getComponent()).getLayout()).
				setHorizontalGap(((BigDecimal) gapRow.getValue("HORIZONTAL_GAP")).intValue());
			notifyComponentChanged();
		}
	}

	/**
	 * The horizontal label gap of the form layout changed.
	 * 
	 * @throws ModelException if the horizontalLabelGap couldn't be got from the data row.
	 */
	public void doHorizontalLabelGapChanged() throws ModelException 
	{
		if (!updating) 
		{
			((AdvancedFormLayout) ((IContainer) getComponent()).getLayout()).
				setHorizontalLabelGap(((BigDecimal) gapRow.getValue("HORIZONTAL_LABEL_GAP")).intValue());
			notifyComponentChanged();
		}
	}

	/**
	 * The vertical gap of the form layout changed.
	 * 
	 * @throws ModelException if the vertical gap couldn't be got from the data row.
	 */
	public void doVerticalGapChanged() throws ModelException 
	{
		if (!updating) 
		{
			((AdvancedFormLayout) ((IContainer) getComponent()).getLayout()).
				setVerticalGap(((BigDecimal) gapRow.getValue("VERTICAL_GAP")).intValue());
			notifyComponentChanged();
		}
	}

	/**
	 * The vertical label gap of the form layout changed.
	 * 
	 * @throws ModelException if the vertical label gap couldn't be got from the data row.
	 */
	public void doVerticalLabelGapChanged() throws ModelException 
	{
		if (!updating) 
		{
			((AdvancedFormLayout) ((IContainer) getComponent()).getLayout()).
				setVerticalLabelGap(((BigDecimal) gapRow.getValue("VERTICAL_LABEL_GAP")).intValue());
			notifyComponentChanged();
		}
	}
}
