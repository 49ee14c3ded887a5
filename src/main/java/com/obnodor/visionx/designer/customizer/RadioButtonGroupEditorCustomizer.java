package com.obnodor.visionx.designer.customizer;

import com.obnodor.apps.components.ActionGroup;
import com.obnodor.apps.components.RadioButtonGroupEditor;
import com.obnodor.apps.components.layout.AdvancedFormLayout;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.visionx.designer.SimpleJavaSource;
import com.obnodor.visionx.designer.UIDesigner;
import com.obnodor.visionx.designer.customizer.component.ISpinnerListener;
import com.obnodor.visionx.designer.customizer.component.Spinner;
import com.obnodor.visionx.wizard.WizardManager;

import java.math.BigDecimal;

import jvx.rad.genui.UIColor;
import jvx.rad.genui.UIFont;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.celleditor.UICellEditor;
import jvx.rad.genui.celleditor.UILinkedCellEditor;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UICheckBox;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.component.UIRadioButton;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.ColumnView;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.datatype.BigDecimalDataType;
import jvx.rad.model.datatype.IDataType;
import jvx.rad.model.datatype.ObjectDataType;
import jvx.rad.model.event.DataRowEvent;
import jvx.rad.model.reference.ReferenceDefinition;
import jvx.rad.ui.IAlignmentConstants;
import jvx.rad.ui.celleditor.ILinkedCellEditor;
import jvx.rad.ui.component.IToggleActionComponent;
import jvx.rad.ui.event.UIActionEvent;

/**
 * Customizer of the {@link RadioButtonGroupEditor} component.
 *
 */
public class RadioButtonGroupEditorCustomizer extends AbstractCustomizer implements ISpinnerListener
{
	
	/** Memory Book to display all binding possibilities. */
	private MemDataBook columnBook = new MemDataBook();
	/** holds the currently active selected binding. */
	private IDataRow bindingRow;
		
	/** The panels form layout manager. */
	private UIFormLayout formLayout = new UIFormLayout();
	
	/** Column selection editor used to edit the RadioButtonEditors databinding bindpoint. */
	private UIEditor columnEditor = new UIEditor();
	
	/** Wrap Checkbox. */
	private UICheckBox wrapCheckBox = new UICheckBox();
	/** Horizontal orientation radio button. */
	private UIRadioButton horizontalButton = new UIRadioButton();
	/** Vertical orientation radio button. */
	private UIRadioButton verticalButton = new UIRadioButton();
	
	/** ActionGroup to organise radio button action dependencys. */
	private ActionGroup orientationGroup = new ActionGroup();
	
	/** Reset Button to reset the binding. */
	private UIButton resetButton = new UIButton();
	
	/** Saved copy of the old databook used to bind the RadioButtonEditor. */
	private IDataRow savedDataRow = null;
	/** Saved copy of the old columnName used to bind the RadioButtonEditor. */
	private String savedColumnName = null;
	/** Saved copy of the old Orientation. */
	private boolean savedHorizontal;
	/** Saved copy of the old wrapping configuration. */
	private boolean savedAutoWrap;
	/** Saved copy of the old gap. */
	private int savedGap;
	
	/**
	 * Creates a new {@link RadioButtonGroupEditorCustomizer}.
	 *
	 * @param pcmWizard reference to the active wizard.
	 */
	public RadioButtonGroupEditorCustomizer(WizardManager pcmWizard)
	{
		super(pcmWizard);
		
		try
		{
			// The binding model must exist before the spinner and column editor are created, since
			// both are bound to bindingRow.
			createBindingModel();
			
			// The spinner edits the GAP column of bindingRow and calls back doIncrease/doDecrease
			// with "GAP" as the action command.
			Spinner gapSpinner = new Spinner(bindingRow, "GAP", this);
							
			UIPanel lineTop = new UIPanel();
			lineTop.setBackground(UIColor.gray);
			lineTop.setPreferredSize(1, 1);
			
			UILabel bindingLabel = new UILabel();
			bindingLabel.setText(" Binding ");
			bindingLabel.setFont(UIFont.getDefaultFont().deriveFont(UIFont.BOLD));
			bindingLabel.setHorizontalAlignment(IAlignmentConstants.ALIGN_CENTER);
			bindingLabel.setBackground(CustomizerFrame.CONTENT_BACKGROUND);
			
			UIPanel lineDown = new UIPanel();
			lineDown.setBackground(UIColor.gray);
			lineDown.setPreferredSize(1, 1);
			
			UILabel layoutLabel = new UILabel();
			layoutLabel.setText(" Layout ");
			layoutLabel.setFont(UIFont.getDefaultFont().deriveFont(UIFont.BOLD));
			layoutLabel.setHorizontalAlignment(IAlignmentConstants.ALIGN_CENTER);
			layoutLabel.setBackground(CustomizerFrame.CONTENT_BACKGROUND);
			
			resetButton.setMargins(2, 2, 1, 1);
			resetButton.setToolTipText("Reset");
			UIImage resetIcon = UIImage.getImage("/com/obnodor/visionx/designer/images/reset.png");
			resetButton.setImage(resetIcon);
			resetButton.setFocusable(false);
			resetButton.setBackground(null);
			resetButton.setBorderOnMouseEntered(true);
			// Clearing the binding empties NAME, DATAROW and COLUMNNAME together, so the
			// COLUMNNAME change triggers applyBinding with no data row.
			resetButton.eventAction().addListener(this, "doClearBinding");
			
			columnEditor.setDataRow(bindingRow);
			// NAME uses the linked cell editor defined in createBindingModel, so picking an entry
			// copies DATAROW and COLUMNNAME from columnBook as well.
			columnEditor.setColumnName("NAME");
			
			wrapCheckBox.setText("Wrap");
			wrapCheckBox.setHorizontalTextPosition(IAlignmentConstants.ALIGN_LEFT);
			wrapCheckBox.eventAction().addListener(this, "doSetAutoWrap");
			
			horizontalButton.setText("Horizontal");
			verticalButton.setText("Vertical");
			
			orientationGroup.addButtons(new IToggleActionComponent[]{horizontalButton, verticalButton});
			orientationGroup.eventAction().addListener(this, "doSetOrientation");
			
			UIFormLayout alignmentLayout = new UIFormLayout();
			alignmentLayout.setMargins(0, 0, 0, 0);
			UIPanel alignmentPanel = new UIPanel();
			alignmentPanel.setLayout(alignmentLayout);
			alignmentPanel.setBackground(null);
			alignmentPanel.add(horizontalButton, alignmentLayout.getConstraints(0, 0));
			alignmentPanel.add(verticalButton, alignmentLayout.getConstraints(1, 0));
			// Column -1 anchors the wrap check box to the right edge, after the two orientation
			// buttons.
			alignmentPanel.add(wrapCheckBox, alignmentLayout.getConstraints(-1, 0));
			
			UILabel gapLabel = new UILabel("Gap");
			
			formLayout.setMargins(-2, 0, 0, 0);
			formLayout.setAnchorConfiguration("l0=0,r0=0");
			
			/***** PANEL CONFIGURATION *****/
			
			setLayout(formLayout);
			setBackground(null);
			add(layoutLabel,	formLayout.getLeftAlignedConstraints(1, 0));
			add(lineTop,		formLayout.getVCenterConstraints(0, 0, -1, 0));
			add(alignmentPanel,	formLayout.getConstraints(0, 1, -1, 1));
			add(gapLabel,		formLayout.getLeftAlignedConstraints(0, 2));
			add(gapSpinner,		formLayout.getLeftAlignedConstraints(1, 2));
			
			add(bindingLabel,	formLayout.getLeftAlignedConstraints(1, 3));
			add(lineDown,		formLayout.getVCenterConstraints(0, 3, -1, 3));
			// The editor spans up to the second last column so the reset button fits in the last
			// one.
			add(columnEditor,	formLayout.getConstraints(0, 4, -2, 4));
			add(resetButton,	formLayout.getVCenterConstraints(-1, 4));
			
			/***** MANUAL LAYOUT CORRECTION *****/
			formLayout.getConstraints(gapSpinner).setLeftAnchor(formLayout.createAnchor(formLayout.getConstraints(gapLabel).getRightAnchor(), formLayout.getHorizontalGap()));
			formLayout.getConstraints(gapSpinner).setRightAnchor(null);
		}
		catch (Exception ex)
		{
			error(ex);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void restoreComponent()
	{
		try
		{
			RadioButtonGroupEditor radioButtonEditor = (RadioButtonGroupEditor)getComponent();
			
			radioButtonEditor.setDataRow(savedDataRow);
			radioButtonEditor.setColumnName(savedColumnName);
			radioButtonEditor.setHorizontal(savedHorizontal);
			radioButtonEditor.setAutoWrap(savedAutoWrap);
			radioButtonEditor.setGap(savedGap);
		}
		catch (Exception ex)
		{
			error(ex);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void updateCustomizer(boolean isNewComponent)
	{
		try
		{
			// get the radioButtonEditor of the designer.
			RadioButtonGroupEditor radioButtonEditor = (RadioButtonGroupEditor)getComponent();
			
			// Listeners are removed while the view is filled from the component, so the setValues
			// and selection calls below are not written back to it as user edits.
			bindingRow.eventValuesChanged().removeListener(this);
			orientationGroup.eventAction().removeListener(this);
			
			IDataRow originalDataRow = radioButtonEditor.getDataRow();
			
			String originalColumnName = radioButtonEditor.getColumnName();
			boolean originalOrientation = radioButtonEditor.isHorizontal();
			boolean originalWrapping = radioButtonEditor.isAutoWrap();
			
			// save original values of the radioButtonEditor
			if (isNewComponent)
			{
				// Only the state seen when the component is first customized is kept, so
				// restoreComponent reverts to it and not to an intermediate edit.
				savedDataRow = originalDataRow;
				savedColumnName = originalColumnName;
				
				savedHorizontal = originalOrientation;
				savedAutoWrap = originalWrapping;
				savedGap = radioButtonEditor.getGap();
			}
			
			// set view
			if (originalOrientation)
			{
				orientationGroup.setSelectedButton(horizontalButton);
			}
			else
			{
				orientationGroup.setSelectedButton(verticalButton);
			}
			wrapCheckBox.setSelected(originalWrapping);
			
			// 1. get all data books of the work screens
			UIDesigner designer = getWizardManager().getDesigner();
			IDataBook aggregateBook = getWizardManager().getDataBook("workScreens");
			IDataBook[] scrList = designer.getAllDataBooks((SimpleJavaSource) aggregateBook.getValue("INSTANCES"));
			
			// 2. get all datasource fields from the screens.
			// 2.1 clear the cbBook
			columnBook.setFilter(null); // for readOnly
			columnBook.setReadOnly(false);
			columnBook.deleteAllRows();

			// Clears the current selection first; if no listed column matches the component's
			// binding, the row stays empty.
			bindingRow.setValues(null, null); //for readOnly  binding change

			for (int nScreen = 0; nScreen < scrList.length; nScreen++)
			{
				IDataBook scrBook = scrList[nScreen];
				String scrName = designer.getDisplayLabelForObject(scrBook);

				// for each column:
				String[] columns = scrBook.getRowDefinition().getColumnNames();
				for (int i = 0; i < columns.length; i++)
				{
					ColumnDefinition column = scrBook.getRowDefinition().getColumnDefinition(columns[i]);
					IDataType dataType = column.getDataType();
					
					// Only columns whose cell editor, directly or as the UI resource of a
					// UICellEditor, is a linked cell editor are offered, checking both the
					// explicit and the default cell editor.
					if (	dataType.getCellEditor() instanceof ILinkedCellEditor ||
							((dataType.getCellEditor() instanceof UICellEditor) && ( ((UICellEditor)dataType.getCellEditor()).getUIResource() instanceof ILinkedCellEditor)) ||
							dataType.getDefaultCellEditor() instanceof ILinkedCellEditor ||
							((dataType.getDefaultCellEditor() instanceof UICellEditor) && ( ((UICellEditor)dataType.getDefaultCellEditor()).getUIResource() instanceof ILinkedCellEditor )))
					{ //if the cellEditor is non-linked, we are not interessted in that column binding...
						
						String comboBoxName = "["+ scrName + "." + UIDesigner.getColumnLabel(column) + "]";
						columnBook.insert(false);
						columnBook.setValue("NAME", comboBoxName);
						columnBook.setValue("DATAROW"  , scrBook);
						columnBook.setValue("COLUMNNAME", columns[i]);
						
						// Identity comparison on the data book: the binding is preselected only
						// when the component is bound to this very book and column.
						if ( ((originalDataRow == scrBook && columns[i].equals(originalColumnName)))){
							
							bindingRow.setValues(null, columnBook.getValues(null));

						}
					}
				}
			}

			// set model
			bindingRow.setValue("GAP", BigDecimal.valueOf(radioButtonEditor.getGap()));

			// Read-only stops the list of bindings from being edited through the combo box; it is
			// reopened at the start of the next update.
			columnBook.setReadOnly(true);

			// set Listener
			bindingRow.eventValuesChanged().addListener(this, "doConfigurationChanged");
			orientationGroup.eventAction().addListener(this, "doSetOrientation");
		}
		catch (ModelException ex)
		{
			error(ex);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void doIncrease(UIActionEvent pcmActionEvent) throws Exception
	{
		// The action command names the column to step, "GAP" for the gap spinner.
		String columnName = pcmActionEvent.getActionCommand();
		BigDecimal value = (BigDecimal)bindingRow.getValue(columnName);
		// Works on the integer part, so a value of 3 becomes 4 here; a null GAP would throw, as
		// intValue is called unchecked.
		int valueExact = value.intValue();
		valueExact++;
		bindingRow.setValue(columnName, BigDecimal.valueOf(valueExact));
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void doDecrease(UIActionEvent pcmActionEvent) throws Exception
	{
		String columnName = pcmActionEvent.getActionCommand();
		BigDecimal value = (BigDecimal)bindingRow.getValue(columnName);
		int valueExact = value.intValue();
		// No lower bound is applied; the precision 2 signed type allows values down to -99.
		valueExact--;
		bindingRow.setValue(columnName, BigDecimal.valueOf(valueExact));
	}
	
	/**
	 * This method should commit the models content.
	 */
	@Override
	public void finishCustomizing()
	{
		
		try
		{
			// Commits a value still being typed in an editor bound to bindingRow before the
			// customizer closes.
			bindingRow.saveEditingControls();
		}
		catch (ModelException ex)
		{
			error(ex);
		}
		
		super.finishCustomizing();
	}
	
	// Model Creation
	
	/**
	 * creates the model for this Customizer.
	 * the model consists of two databooks: a memory book for holding all possible databooks and their columns, used for binding.
	 * a row beloning to that binding to save and change the current binding infomation.
	 *
	 * @throws ModelException if any error on modelstuff.
	 */
	private void createBindingModel() throws ModelException
	{
		// create the selection Book
		BigDecimalDataType bigDecimal = new BigDecimalDataType();
		// Precision 2, scale 0, signed: whole numbers from -99 to 99.
		bigDecimal.setPrecision(2);
		bigDecimal.setScale(0);
		bigDecimal.setSigned(true);
		
		RowDefinition cbBookDef = new RowDefinition();
		cbBookDef.addColumnDefinition(new ColumnDefinition("NAME"));
		cbBookDef.addColumnDefinition(new ColumnDefinition("DATAROW", new ObjectDataType()));
		cbBookDef.addColumnDefinition(new ColumnDefinition("COLUMNNAME"));
		cbBookDef.addColumnDefinition(new ColumnDefinition("GAP", bigDecimal));
		
		// Only NAME is shown in the combo box popup.
		cbBookDef.setColumnView(null, new ColumnView(new String[] {"NAME"}));
		
		/** define it as linked cell editor */
		UILinkedCellEditor linkedCellEditor = new UILinkedCellEditor();
		// The link references columnBook itself, so bindingRow picks its binding from the rows
		// built in updateCustomizer.
		linkedCellEditor.setLinkReference(new ReferenceDefinition(new String[] {"NAME", "DATAROW", "COLUMNNAME"}, columnBook, new String[] {"NAME", "DATAROW", "COLUMNNAME"}));
		cbBookDef.getColumnDefinition("NAME").getDataType().setCellEditor(linkedCellEditor);
		
		columnBook.setName("allColumns");
		columnBook.setRowDefinition(cbBookDef);
		columnBook.open();
		
		// create data for the CCD
		bindingRow = columnBook.createEmptyDataRow(null); //data behind the customizers Property Editor
	}
	
	// Event Listener
	/**
	 * Do some consistency checks if the values of the customized radioButtonEditor changed.
	 * @param pcmEvent the change event of the data row.
	 * @throws ModelException if any error on modelstuff.
	 */
	public void doConfigurationChanged(DataRowEvent pcmEvent) throws ModelException
	{
		// COLUMNNAME is tested first; a change to the binding columns applies the binding even if
		// GAP changed in the same event.
		if (pcmEvent.isChangedColumnName("COLUMNNAME") || pcmEvent.isChangedColumnName("DATAROW"))
		{
			applyBinding();
		}
		else if (pcmEvent.isChangedColumnName("GAP"))
		{
			RadioButtonGroupEditor radioButtonEditor = (RadioButtonGroupEditor)getComponent();
			
			
			BigDecimal customizerValue = (BigDecimal)bindingRow.getValue("GAP");
			// An emptied gap field is replaced by the default gap of a fresh editor with the same
			// orientation, so setGap never receives null.
			if (customizerValue == null)
			{
				// fall back to the default gap for the current orientation
				RadioButtonGroupEditor defaultEditor = new RadioButtonGroupEditor();
				defaultEditor.setHorizontal(radioButtonEditor.isHorizontal());
				customizerValue = BigDecimal.valueOf(defaultEditor.getGap());
				// Writing GAP back raises another change event, which then takes the non-null
				// path.
				bindingRow.setValue("GAP", customizerValue);
			}
			
			radioButtonEditor.setGap(customizerValue.intValue());
			notifyComponentChanged();
		}
	}
	
	/**
	 * Applies the selected binding.
	 * @throws ModelException if any error on modelstuff.
	 */
	private void applyBinding() throws ModelException
	{
		RadioButtonGroupEditor radioButtonEditor = (RadioButtonGroupEditor)getComponent();
		
		IDataRow newBindingDataRow = (IDataRow)bindingRow.getValue("DATAROW");
		String newBindingColumnName = (String)bindingRow.getValue("COLUMNNAME");
		
		// True only when the editor moves between bound and unbound, not when switching from one
		// binding to another.
		boolean viewStructureChanged = ((radioButtonEditor.getDataRow() == null && newBindingDataRow != null) || (radioButtonEditor.getDataRow() != null && newBindingDataRow == null));
		
		// new binding is realized in the designer
		radioButtonEditor.setDataRow(newBindingDataRow);
		radioButtonEditor.setColumnName(newBindingColumnName);
		
		// Gives the editor a fixed size after rebinding, before its parent layout is updated.
		radioButtonEditor.setSize(400, 800);
		
		// has the component a parent?
		if (radioButtonEditor.getParent() != null)
		{
			// has the parent an advanced form layout?
			if (radioButtonEditor.getParent().getLayout() instanceof AdvancedFormLayout)
			{
				// get the advanced form layout
				AdvancedFormLayout afl = (AdvancedFormLayout)radioButtonEditor.getParent().getLayout();
				
				// update the label of the component
				afl.setLabelText(radioButtonEditor, afl.getLabelText(radioButtonEditor));
			}
		}
		
		// Switching between bound and unbound changes what the editor shows, so the customizer is
		// closed and reopened to rebuild its view.
		if (viewStructureChanged)
		{
			// reopen the customizer when switching between no binding and a binding
			getWizardManager().getDesigner().customizeCanceled();
			getWizardManager().getDesigner().openCustomizer();
		}
		
		// tell designer about the changes.
		notifyComponentChanged();
	}
	
	/**
	 * Sets the RadioButtonEditors orientation.
	 *
	 * @throws ModelException if any error on modelstuff.
	 */
	public void doSetOrientation() throws ModelException
	{
		RadioButtonGroupEditor radioButtonEditor = (RadioButtonGroupEditor)getComponent();
		
		// Setting the orientation may change the gap, so GAP is read back from the component
		// afterwards; this triggers doConfigurationChanged, which sets the same value again.
		radioButtonEditor.setHorizontal((orientationGroup.getSelectedButton() == horizontalButton));
		bindingRow.setValue("GAP", BigDecimal.valueOf(radioButtonEditor.getGap()));
		
		notifyComponentChanged();
	}
	
	/**
	 * Sets the RadioButtonEditors wrapping behavior.
	 *
	 * @throws ModelException if any error on modelstuff.
	 */
	public void doSetAutoWrap() throws ModelException
	{
		RadioButtonGroupEditor radioButtonEditor = (RadioButtonGroupEditor)getComponent();
		radioButtonEditor.setAutoWrap(wrapCheckBox.isSelected());
		
		notifyComponentChanged();
	}
	
	/**
	 * Clears a complete RadioButtonEditor binding.
	 * @throws ModelException if any error on modelstuff.
	 */
	public void doClearBinding() throws ModelException
	{
		// Only the binding columns are cleared; GAP keeps its value.
		bindingRow.setValues(new String[] {"NAME", "DATAROW", "COLUMNNAME"}, null);
		
		notifyComponentChanged();
	}	
	
}
