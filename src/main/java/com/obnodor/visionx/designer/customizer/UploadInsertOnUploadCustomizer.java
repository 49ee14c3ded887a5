/*
 * Presents one check box that edits the insert-on-upload flag of the upload editor being
 * customized, and can undo the edit. updateCustomizer copies the component's current flag into the
 * box and, on the initial call only, keeps it in insertOnUpload. The check box callback writes the
 * box state back to the component and notifies listeners of the change, and restoreComponent
 * writes the kept value back.
 */
package com.obnodor.visionx.designer.customizer;

import com.obnodor.apps.components.IUploadEditorControl;
import com.obnodor.visionx.wizard.WizardManager;

import jvx.rad.genui.component.UICheckBox;
import jvx.rad.genui.layout.UIFormLayout;

/**
 *
 * <p>Customizer for the insert on upload option of an {@link IUploadEditorControl}.</p>
 *
 */
public class UploadInsertOnUploadCustomizer extends AbstractCustomizer
{
	/** the layout. */
	private UIFormLayout layout = new UIFormLayout();
	/** insertOnUpload checkBox. */
	private UICheckBox insertOnUploadCheckBox = new UICheckBox();
	/** save values - insertOnUpload. */
	private boolean insertOnUpload;
	
	/**
	 * Constructs a <code>UploadInsertOnUploadCustomizer</code>.
	 */
	public UploadInsertOnUploadCustomizer(WizardManager pWizardManager)
	{
		super(pWizardManager);
		
		insertOnUploadCheckBox.setText("Insert row on upload");
		// The listener is bound by method name, so the public callback must keep exactly this
		// name.
		insertOnUploadCheckBox.eventAction().addListener(this, "doChangeInsertOnUpdate");
		
		layout.setMargins(0, 0, 0, 0);
		
		setLayout(layout);
		setBackground(null);

		// The end column of -1 stretches the check box across the whole width of the form.
		add(insertOnUploadCheckBox, layout.getConstraints(0, 0, -1, 0));
	}
	
	@Override
	protected void restoreComponent()
	{
		((IUploadEditorControl)getComponent()).setInsertOnUpload(insertOnUpload);
	}
	
	@Override
	protected void updateCustomizer(boolean pInitial)
	{
		IUploadEditorControl uploadEditor = (IUploadEditorControl)getComponent();
		
		insertOnUploadCheckBox.setSelected(uploadEditor.isInsertOnUpload());
		
		// The restore value is taken only on the initial update, so later refreshes made after
		// user edits cannot overwrite what restoreComponent puts back.
		if(pInitial)
		{
			insertOnUpload = uploadEditor.isInsertOnUpload();
		}
	}
	
	/**
	 * Callback called by the insertOnUpdate checkBox.
	 */
	public void doChangeInsertOnUpdate()
	{
		((IUploadEditorControl)getComponent()).setInsertOnUpload(insertOnUploadCheckBox.isSelected());
		// Tells the designer that the component was changed through this customizer.
		notifyComponentChanged();
	}
}
