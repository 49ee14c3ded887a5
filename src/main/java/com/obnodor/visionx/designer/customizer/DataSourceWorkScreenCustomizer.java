/*
 * Edits a data source work screen's save-question-before-close setting in the designer, using a
 * check box for the flag and an editor bound to an in-memory row for the message text.
 * updateCustomizer finds the live work screen through the wizard manager's "workScreens" data book
 * and loads its flag and message. finishCustomizing writes the flag back, and writes the message
 * only while the box is checked. Whenever the box is unchecked, the message column is made
 * read-only.
 */
package com.obnodor.visionx.designer.customizer;

import com.obnodor.apps.projx.screens.DataSourceWorkScreen;
import com.obnodor.rad.model.mem.DataRow;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.visionx.designer.SimpleJavaSource;
import com.obnodor.visionx.wizard.WizardManager;

import jvx.rad.genui.UIImage;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UICheckBox;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.ModelException;
import jvx.rad.ui.container.IFrame;

/**
 * DataSourceWorkScreenCustomizer is a view for a work screen of a data source.
 * 
 */
public class DataSourceWorkScreenCustomizer extends AbstractCustomizer
{
	/**
	 * The formLayout.
	 */
	private UIFormLayout formLayout;
	
	/**
	 * The askBeforeCloseBox.
	 */
	private UICheckBox askBeforeCloseBox;
	
	/**
	 * The workScreen.
	 */
	private DataSourceWorkScreen workScreen;
	
	/**
	 * The messageRow.
	 */
	private DataRow messageRow;
	
	/**
	 * Creates a new instance of {@link DataSourceWorkScreenCustomizer}.
	 * 
	 * @param pWizardManager the wizard manager
	 */
	public DataSourceWorkScreenCustomizer(WizardManager pWizardManager)
	{
		super(pWizardManager);
		
		formLayout = new UIFormLayout();
		formLayout.setMargins(0, 0, 0, 0);
		setLayout(formLayout);
		setBackground(null);

		try
		{
			messageRow = new DataRow();
			// ASKBEFORECLOSE holds the edited message, while ASKBEFORECLOSE_ORIG keeps the value
			// last loaded by updateCustomizer so that doResetMessage can return to it.
			messageRow.getRowDefinition().addColumnDefinition(new ColumnDefinition("ASKBEFORECLOSE"));
			messageRow.getRowDefinition().addColumnDefinition(new ColumnDefinition("ASKBEFORECLOSE_ORIG"));
			
			askBeforeCloseBox = new UICheckBox("Save question before close");
			// Toggling the box only changes whether the message can be edited; the work screen
			// itself is changed in finishCustomizing.
			askBeforeCloseBox.eventAction().addListener(this, "doAskBeforeClose");
			
			UIEditor editor = new UIEditor(messageRow, "ASKBEFORECLOSE");
			
			UIButton btnReset = new UIButton();
			btnReset.setMargins(2, 2, 1, 1);
			btnReset.setToolTipText("Reset");
			btnReset.setImage(UIImage.getImage("/com/obnodor/visionx/designer/images/reset.png"));
			btnReset.setFocusable(false);
			btnReset.setBackground(null);
			btnReset.setBorderOnMouseEntered(true);
			btnReset.eventAction().addListener(this, "doResetMessage");
			
			this.add(askBeforeCloseBox, formLayout.getConstraints(0, 0, -1, 0));
			// The right index -2 leaves the last column free for the reset button added on the
			// next line.
			this.add(editor, formLayout.getVCenterConstraints(0, 1, -2, 1));
			this.add(btnReset, formLayout.getConstraints(-1, 1, -1, 1));
			
			formLayout.setVerticalGap(10);
		}
		catch (Exception e)
		{
			// The error is reported and construction goes on, so the customizer still gets its
			// layout even if building the row failed.
			error(new Object[] {e});
		}
		
		// This runs after the try block whether or not it failed, so the final vertical gap is 5.
		formLayout.setVerticalGap(5);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void restoreComponent()
	{
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void updateCustomizer(boolean pIsInitial)
	{
		if (!(getComponent() instanceof IFrame))
		{
			throw new IllegalArgumentException("Only IFrame is supported!");
		}

		try
		{
			// The INSTANCES value of the current work screen row is a SimpleJavaSource, and its
			// "this" field holds the work screen object being designed.
			SimpleJavaSource instance = (SimpleJavaSource)getWizardManager().getDataBook("workScreens").getValue("INSTANCES");

			workScreen = (DataSourceWorkScreen)instance.getFieldValue("this");
		}
		catch (ModelException me)
		{
			// The checked ModelException is wrapped so that it leaves updateCustomizer as an
			// unchecked exception.
			throw new RuntimeException(me);
		}
		
		try
		{
			String conditions = workScreen.getAskBeforeCloseMessage();
			// Both columns get the same value, so the reset button has the loaded message to fall
			// back to.
			messageRow.setValues(new String[] {"ASKBEFORECLOSE", "ASKBEFORECLOSE_ORIG"}, new String[] {conditions, conditions});
			
			askBeforeCloseBox.setSelected(workScreen.isAskBeforeClose());
		}
		catch (Exception e)
		{
			error(new Object[] {e});
		}
		
		// This runs even if loading failed, keeping the editor's read-only state in line with
		// whatever the box now shows.
		updateEditorReadOnly();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void finishCustomizing()
	{
		try
		{
			// Pending text in the editor is pushed into the row first; otherwise an unfinished
			// edit would be lost.
			messageRow.saveEditingControls();
			
			workScreen.setAskBeforeClose(askBeforeCloseBox.isSelected());
			// While the box is unchecked, the work screen keeps its previous message unchanged.
			if (askBeforeCloseBox.isSelected())
			{
				workScreen.setAskBeforeCloseMessage(messageRow.getValueAsString("ASKBEFORECLOSE"));
			}
			
			notifyComponentChanged();
		}
		catch (Exception e)
		{
			error(new Object[] {e});
		}
		
		// The base class is finished even when writing back failed.
		super.finishCustomizing();
	}
	
	/**
	 * Do manual save.
	 */
	public void doManualSave()
	{
		// doManualSave only refreshes the read-only state; nothing in this class registers it as a
		// listener.
		updateEditorReadOnly();
	}
	
	/**
	 * Do ask before close.
	 */
	public void doAskBeforeClose()
	{
		updateEditorReadOnly();
	}
	
	/**
	 * Do reset.
	 * 
	 * @throws Exception if reset failed
	 */
	public void doResetMessage() throws Exception
	{
		// Reset alternates between two values: if the message was edited from "A" to "B", the
		// first reset gives "A"; once it equals the loaded value, the next reset puts in the
		// built-in default text.
		messageRow.saveEditingControls();
		if (!CommonUtil.equals(messageRow.getValue("ASKBEFORECLOSE_ORIG"), messageRow.getValue("ASKBEFORECLOSE")))
		{
			messageRow.setValue("ASKBEFORECLOSE", messageRow.getValue("ASKBEFORECLOSE_ORIG"));
		}
		else
		{
			messageRow.setValue("ASKBEFORECLOSE", "Your work-screen has changes. Do you want to save your changes?");
		}
	}
	
	/**
	 * Sets the editor to not editable if the check box is not selected.
	 */
	private void updateEditorReadOnly()
	{
		try
		{
			// Read-only is set on the column definition, so the editor bound to ASKBEFORECLOSE
			// follows it.
			messageRow.getRowDefinition().getColumnDefinition("ASKBEFORECLOSE").setReadOnly(!askBeforeCloseBox.isSelected());
		}
		catch (Exception e)
		{
			error(new Object[] {e});
		}
	}
}
