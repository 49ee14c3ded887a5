/*
 * Toggles whether an editor control shows its border, and supports only editors whose effective
 * cell editor is a text or number editor. updateCustomizer rejects every other component and works
 * out the effective cell editor in this order: the editor's own, then its column data type's, then
 * the factory default for the data type's class. On the initial update it keeps the border state,
 * which restoreComponent puts back. Check box changes apply to the component at once and notify
 * listeners.
 */
package com.obnodor.visionx.designer.customizer;

import com.obnodor.apps.components.LabelControl;
import com.obnodor.apps.components.Validator;
import com.obnodor.visionx.wizard.WizardManager;

import jvx.rad.genui.component.UICheckBox;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.ModelException;
import jvx.rad.model.datatype.IDataType;
import jvx.rad.model.ui.ICellEditor;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.celleditor.INumberCellEditor;
import jvx.rad.ui.celleditor.ITextCellEditor;
import jvx.rad.ui.control.IEditor;

/**
 * The <code>EditorBorderCustomizer</code> allows to set the <code>borderVisible</code>
 * property of an <code>IEditor</code>.
 * 
 */
public class EditorBorderCustomizer extends AbstractCustomizer
{
	/**
	 * The formLayout.
	 */
	private UIFormLayout formLayout;
	
	/**
	 * The borderBox to show or hide the border.
	 */
	private UICheckBox borderBox;
	
	/** 
	 * Saved border visible property
	 */
	private boolean savedBorderVisible;
	
	/**
	 * Creates a new instance of <code>EditorBorderCustomizer</code>
	 * 
	 * @param pWizardManager the wizard manager
	 */
	public EditorBorderCustomizer(WizardManager pWizardManager)
	{
		super(pWizardManager);
		
		formLayout = new UIFormLayout();
		
		borderBox = new UICheckBox();
		
		borderBox.setText("Show Border");
		borderBox.eventAction().addListener(this, "doChangeBorder");
		
		formLayout.setMargins(0, 0, 0, 0);
		
		setLayout(formLayout);
		setBackground(null);
		
		add(borderBox, formLayout.getConstraints(0, 0, -1, 0));
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void restoreComponent()
	{
		((IEditor)getComponent()).setBorderVisible(savedBorderVisible);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void updateCustomizer(boolean pIsInitial)
	{
		IComponent component = getComponent();

		// LabelControl and Validator are rejected even when they implement IEditor.
		if (!(component instanceof IEditor) || (component instanceof LabelControl) || (component instanceof Validator))
		{
			throw new IllegalArgumentException("Component '" + (component != null ? component.getClass().getName() : "null") +"' is not an instance of IEditor");
		}

		ICellEditor cellEditor = ((IEditor)component).getCellEditor();
		
		if (cellEditor == null)
		{
			try
			{
				IEditor editor = (IEditor)component;
				
				// The column is looked up through the editor's bound row and column name; a
				// ModelException here is rethrown unchecked.
				IDataType dType = editor.getDataRow().getRowDefinition()
					.getColumnDefinition(editor.getColumnName()).getDataType();
				cellEditor = dType.getCellEditor();

				if (cellEditor == null)
				{
					cellEditor = component.getFactory().getDefaultCellEditor(dType.getTypeClass());
				}
			}
			catch (ModelException ex)
			{
				throw new RuntimeException(ex);
			}
		}

		// Null here means none of the three sources supplied a cell editor.
		if (cellEditor == null)
		{
			throw new IllegalArgumentException("CellEditor is undefined: " + cellEditor);
		}
		
		if ((cellEditor instanceof ITextCellEditor) || (cellEditor instanceof INumberCellEditor))
		{
			borderBox.setSelected(((IEditor) component).isBorderVisible());
			
			if (pIsInitial)
			{
				// The baseline is saved only on the initial update, so later refreshes don't
				// overwrite the state restoreComponent goes back to.
				savedBorderVisible = borderBox.isSelected();
			}
		}
		else
		{
			throw new IllegalArgumentException("Only text and number cell editors are supported!");
		}
	}
	
	/**
	 * Listener method for the border
	 */
	public void doChangeBorder()
	{
		((IEditor)getComponent()).setBorderVisible(borderBox.isSelected());
		
		// Listeners are notified after each toggle, because the border change is applied directly
		// to the component.
		notifyComponentChanged();
	}
}
