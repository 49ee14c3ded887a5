/*
 * Lets the designer choose the validation area of a ValidationResult from the work screen's
 * fields, and switch three of its flags. initModel builds the in-memory book "allColumns" with
 * NAME and FIELD, plus a detached bindingRow whose NAME column uses a linked cell editor over that
 * same book, so picking an entry copies NAME and FIELD into bindingRow. updateCustomizer detaches
 * its listeners, refills the book from the current work screen source, preselects the current area
 * and attaches the listeners again. User edits then reach the component through doSetComponent or
 * the check box callbacks, and restoreComponent puts back the values taken on the initial update.
 */
package com.obnodor.visionx.designer.customizer;

import com.obnodor.apps.components.IValidator;
import com.obnodor.apps.components.ValidationResult;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.visionx.designer.SimpleJavaSource;
import com.obnodor.visionx.designer.UIDesigner;
import com.obnodor.visionx.wizard.WizardManager;

import jvx.rad.application.IWorkScreen;
import jvx.rad.genui.UIColor;
import jvx.rad.genui.UIFont;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.celleditor.UILinkedCellEditor;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UICheckBox;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.ColumnView;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.SortDefinition;
import jvx.rad.model.datatype.ObjectDataType;
import jvx.rad.model.reference.ReferenceDefinition;
import jvx.rad.ui.IAlignmentConstants;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.menu.IPopupMenu;

/**
 * Customizer for extended UIValidationResult.
 */
public class ValidationResultCustomizer extends AbstractCustomizer
{
	/**
	 * Values taken on the initial update and written back by restoreComponent.
	 */
	private IComponent validationArea = null;
	/**
	 * List of the selectable fields and also the lookup source of the NAME editor; it is rebuilt
	 * on every update.
	 */
	private MemDataBook columnsDataBook = new MemDataBook();
	/**
	 * Detached row that holds the current choice; a change of its values calls doSetComponent
	 * while the listener is attached.
	 */
	private IDataRow bindingRow;
	private UIFormLayout layout = new UIFormLayout();
	private UIEditor editor = new UIEditor();
	private UIButton resetButton = new UIButton();
	private UICheckBox ignoreInvisibleCheckBox = new UICheckBox();
	private UICheckBox autoValidateCheckBox = new UICheckBox();
	private UICheckBox showAsPopupCheckBox = new UICheckBox();
	private boolean ignoreInvisibleComponents;
	private boolean autoValidate;
	private boolean showMessagesAsPopup;
	
	/**
	 * Constructor.
	 * @param pWizardManager wizard manager.
	 */
	public ValidationResultCustomizer(WizardManager pWizardManager)
	{
		super(pWizardManager);
		
		try
		{
			// Must run first, because it creates bindingRow, which the editor is bound to below;
			// if it throws, the rest of the setup is skipped and the error is reported.
			initModel();
			
			// A 1x1 gray panel stretched over row 0 serves as the line behind the centered "
			// Binding " header label.
			UIPanel panel = new UIPanel();
			panel.setBackground(UIColor.gray);
			panel.setPreferredSize(1, 1);
			
			UILabel bindingLabel = new UILabel();
			bindingLabel.setText(" Binding ");
			// bold
			bindingLabel.setFont(UIFont.getDefaultFont().deriveFont(UIFont.BOLD));
			// centered
			bindingLabel.setHorizontalAlignment(IAlignmentConstants.ALIGN_CENTER);
			bindingLabel.setBackground(CustomizerFrame.CONTENT_BACKGROUND);
			
			resetButton.setMargins(2, 2, 1, 1);
			resetButton.setToolTipText("Reset");
			resetButton.setImage(UIImage.getImage("/com/obnodor/visionx/designer/images/reset.png"));
			resetButton.setFocusable(false);
			resetButton.setBackground(null);
			resetButton.setBorderOnMouseEntered(true);
			resetButton.eventAction().addListener(this, "doClearBinding");
			
			editor.setDataRow(bindingRow);
			editor.setColumnName("NAME");
			
			ignoreInvisibleCheckBox.setText("Ignore Invisible Components");
			autoValidateCheckBox.setText("Automatic validate");
			showAsPopupCheckBox.setText("Show as Popup");
			
			layout.setMargins(-2, 0, 0, 0);
			layout.setAnchorConfiguration("l0=0,r0=0");
			
			setLayout(layout);
			setBackground(null);
			
			add(bindingLabel, layout.getConstraints(1, 0));
			add(panel, layout.getVCenterConstraints(0, 0, -1, 0));
			// The editor ends one column before the last, which leaves the last column to the
			// reset button.
			add(editor, layout.getConstraints(0, 1, -2, 1));
			add(resetButton, layout.getVCenterConstraints(-1, 1));
			add(ignoreInvisibleCheckBox, layout.getConstraints(0, 2, -1, 2));
			add(autoValidateCheckBox, layout.getConstraints(0, 3, -1, 3));
			add(showAsPopupCheckBox, layout.getConstraints(0, 4, -1, 4));
		}
		catch (ModelException e)
		{
			error(e);
		}
	}
	
	@Override
	protected void restoreComponent()
	{
		try
		{
			// The cast assumes that the customized component is a ValidationResult; any failure is
			// reported through error rather than thrown.
			ValidationResult result = (ValidationResult)getComponent();
			result.setValidationArea(validationArea);
			result.setIgnoreInvisibleComponents(ignoreInvisibleComponents);
			result.setAutoValidate(autoValidate);
			result.setShowMessagesAsPopup(showMessagesAsPopup);
		}
		catch (Exception e)
		{
			error(e);
		}
	}
	
	@Override
	protected void updateCustomizer(boolean pInitial)
	{
		try
		{
			ValidationResult result = (ValidationResult)getComponent();
			
			// Listeners are removed before the row and check boxes are set from code, so these
			// updates do not call back into the component; adding them again at the end keeps one
			// registration per update.
			bindingRow.eventValuesChanged().removeListener(this);
			ignoreInvisibleCheckBox.eventAction().removeListener(this);
			autoValidateCheckBox.eventAction().removeListener(this);
			showAsPopupCheckBox.eventAction().removeListener(this);
			// Clearing the row first leaves the editor empty when the current validation area is
			// not found in the list.
			bindingRow.setValues(null, (Object[])null);
			
			// These restore values are captured only on the initial update.
			if (pInitial)
			{
				// The values kept for restoreComponent.
				validationArea = result.getValidationArea();
				ignoreInvisibleComponents = result.isIgnoreInvisibleComponents();
				autoValidate = result.isAutoValidate();
				showMessagesAsPopup = result.isShowMessagesAsPopup();
			}
			
			ignoreInvisibleCheckBox.setSelected(result.isIgnoreInvisibleComponents());
			ignoreInvisibleCheckBox.eventAction().addListener(this, "doIgnoreInvisibleComponents");
			autoValidateCheckBox.setSelected(result.isAutoValidate());
			autoValidateCheckBox.eventAction().addListener(this, "doAutoValidate");
			showAsPopupCheckBox.setSelected(result.isShowMessagesAsPopup());
			showAsPopupCheckBox.eventAction().addListener(this, "doShowAsPopup");
			
			UIDesigner designer = getWizardManager().getDesigner();
			// The fields are read from the object held in the INSTANCES column of the
			// "workScreens" book.
			SimpleJavaSource source = (SimpleJavaSource)getWizardManager().getDataBook("workScreens").getValue("INSTANCES");
			
			// The filter is cleared and read-only is lifted so that deleteAllRows can remove every
			// row from the previous update.
			columnsDataBook.setFilter(null);
			columnsDataBook.setReadOnly(false);
			columnsDataBook.deleteAllRows();
			
			String[] fieldNames = source.getFieldNames();
			
			for (int i = 0; i < fieldNames.length; i++)
			{
				String fieldName = fieldNames[i];
				Object field = source.getFieldValue(fieldName);
				
				// Containers are offered except work screens and popup menus, and every validator
				// is offered; for example, a panel field is listed but a popup menu field is not.
				if (((field instanceof IContainer) && (!(field instanceof IWorkScreen
						|| field instanceof IPopupMenu))) || (field instanceof IValidator))
				{
					String fullDisplayLabel = designer.getFullDisplayLabelForField(fieldName);
					
					columnsDataBook.insert(false);
					columnsDataBook.setValue("NAME", fullDisplayLabel);
					columnsDataBook.setValue("FIELD", field);
					
					// An identity match preselects the row just inserted by copying all of its
					// values into bindingRow.
					if (field == result.getValidationArea())
					{
						bindingRow.setValues(null, columnsDataBook.getValues(null));
					}
				}
			}
			
			// The last inserted row is stored, the list is sorted by NAME for the drop-down, and
			// it is made read-only so it cannot be edited through the editor.
			columnsDataBook.saveSelectedRow();
			columnsDataBook.setSort(new SortDefinition(new String[] {"NAME"}));
			columnsDataBook.setReadOnly(true);
			
			// Attached last, so only user changes reach doSetComponent.
			bindingRow.eventValuesChanged().addListener(this, "doSetComponent");
		}
		catch (ModelException e)
		{
			error(e);
		}
		
	}
	
	/**
	 * Initializes the model.
	 * @throws ModelException if an error occurs
	 */
	private void initModel() throws ModelException
	{
		RowDefinition rowDef = new RowDefinition();
		rowDef.addColumnDefinition(new ColumnDefinition("NAME"));
		rowDef.addColumnDefinition(new ColumnDefinition("FIELD", new ObjectDataType()));
		
		// The drop-down shows only the NAME column.
		rowDef.setColumnView(null, new ColumnView(new String[] {"NAME"}));
		
		UILinkedCellEditor cellEditor = new UILinkedCellEditor();
		// Choosing a row copies its NAME and FIELD into the same columns of the edited row.
		cellEditor.setLinkReference(new ReferenceDefinition(
				new String[] {"NAME", "FIELD"}, columnsDataBook,
				new String[] {"NAME", "FIELD"}));
		rowDef.getColumnDefinition("NAME").getDataType().setCellEditor(cellEditor);
		
		columnsDataBook.setName("allColumns");
		columnsDataBook.setRowDefinition(rowDef);
		columnsDataBook.open();
		
		// bindingRow shares this row definition, so its NAME column gets the linked cell editor
		// set above.
		bindingRow = columnsDataBook.createEmptyDataRow(null);
	}
	
	/**
	 * Callback when setting a component.
	 * @throws ModelException if an error occurs
	 */
	public void doSetComponent() throws ModelException
	{
		ValidationResult result = (ValidationResult)getComponent();
		// After a reset, FIELD is null, so the validation area becomes null.
		result.setValidationArea((IComponent)bindingRow.getValue("FIELD"));
		
		notifyComponentChanged();
	}
	
	/**
	 * Callback for ignoring invisible components.
	 */
	public void doIgnoreInvisibleComponents()
	{
		((ValidationResult)getComponent()).setIgnoreInvisibleComponents(ignoreInvisibleCheckBox.isSelected());
		
		notifyComponentChanged();
	}
	
	/**
	 * Callback for enabling automatic validation.
	 */
	public void doAutoValidate()
	{
		((ValidationResult)getComponent()).setAutoValidate(autoValidateCheckBox.isSelected());
		
		notifyComponentChanged();
	}
	
	/**
	 * Callback for switching selection of showing messages as popup.
	 */
	public void doShowAsPopup()
	{
		((ValidationResult)getComponent()).setShowMessagesAsPopup(showAsPopupCheckBox.isSelected());
		
		notifyComponentChanged();
	}
	
	/**
	 * Callback for deleting binding information.
	 * @throws ModelException if an error occurs
	 */
	public void doClearBinding() throws ModelException
	{
		// Nulling NAME and FIELD empties the editor; doSetComponent then passes the null FIELD to
		// the component as its validation area.
		bindingRow.setValues(new String[] {"NAME", "FIELD"}, (Object[])null);
		doSetComponent();
	}
}
