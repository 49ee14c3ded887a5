/*
 * Builds the editor for an action parameter whose source is a "new Parameter(*,*)" expression with
 * a name argument and a value argument. Each panel keeps its own detached row holding the two
 * arguments in PARAMSOURCE_0 and PARAMSOURCE_1. The panel seeds that row from the outer action
 * row's PARAMSOURCE_<index> and edits it with two nested editors. Every change to the private row
 * is rebuilt into a command string and written back to the outer row. Its delete button removes
 * this parameter by shifting all later parameter slots of the outer row down by one.
 */
package com.obnodor.visionx.action;

import com.obnodor.visionx.wizard.WizardManager;
import com.obnodor.visionx.wizards.customizer.EditActionsPage;

import java.util.List;

import jvx.rad.genui.UIColor;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.ui.IComponent;

public class ParameterParameter implements IParameter
{

	/**
	 * Static, so every ParameterParameter shares the same two helpers that build the name editor
	 * and the value editor.
	 */
	final static ValueParameter nameParameter  = new ValueParameter(false);
	final static ValueParameter valueParameter = new ValueParameter();
	
	private NotificationPanel notificationPanel = null;
	
	@Override
	public IComponent createParameterEditor(WizardManager wizardManager, IDataRow actionRow, int index) throws Exception
	{
		if(notificationPanel != null)
		{
			return notificationPanel;
		}
		
		// Each call binds a panel to the given action row and parameter index.
		return new NotificationPanel(wizardManager, actionRow, index);
	}

	
	public class NotificationPanel extends UIPanel
	{
		private String sourceColumn;
		/**
		 * The constructor's actionRow argument is stored here; the actionRow field below holds the
		 * panel's private row instead.
		 */
		private IDataRow dataRow;
		private int index;

		private IDataRow actionRow;
		private UIEditor nameEditor;
		private UIEditor valueEditor;

		public NotificationPanel(WizardManager wizardManager, IDataRow actionRow, int index) throws ModelException
		{
			super();
			
			this.dataRow = actionRow;
			this.index = index;
			
			// For index 2 this is "PARAMSOURCE_2", the outer column that receives the rebuilt
			// expression.
			sourceColumn = "PARAMSOURCE_"+index;
			
			// The data book is used only to obtain an empty row with the actions' PARAMCLASS_n and
			// PARAMSOURCE_n columns.
			IDataBook parameterValueDataBook = EditActionsPage.createActionsDataBook();
			
			this.actionRow = parameterValueDataBook.createEmptyDataRow(null);
			// The template and the two argument classes are what buildCommand turns back into a
			// source string.
			this.actionRow.setValue("COMMANDDEFINITION", "new Parameter(*,*)");
			this.actionRow.setValue("PARAMCLASS_0", "java.lang.String");
			this.actionRow.setValue("PARAMCLASS_1", "java.lang.Object");
			// The listener is registered before the seeding below, so seeding also fires a
			// write-back of the rebuilt expression to the outer row.
			this.actionRow.eventValuesChanged().addListener(this, "doParameterActionValuesChanged");
			
			// This reads the outer row, not the field; null means a new parameter, and the private
			// row then keeps empty sources.
			String keyDefinition = actionRow.getValueAsString(sourceColumn);
			if(keyDefinition != null)
			{
				// Only the first two results are used, and both must exist.
				List<String> parameters = EditActionsPage.getParameter(keyDefinition, "new Parameter(*,*)");
				this.actionRow.setValue("PARAMSOURCE_0", parameters.get(0));
				this.actionRow.setValue("PARAMSOURCE_1", parameters.get(1));
			}

			UILabel nameLabel = new UILabel();
			nameLabel.setForeground(UIColor.gray);
			nameLabel.setText(wizardManager.getVisionX().translate("Name"));
			
			UILabel keyLabel = new UILabel();
			keyLabel.setForeground(UIColor.gray);
			keyLabel.setText(wizardManager.getVisionX().translate("Value"));
			
			// Indexes 0 and 1 match the PARAMCLASS_0 and PARAMCLASS_1 columns set on the private
			// row.
			nameEditor = (UIEditor)nameParameter.createParameterEditor(wizardManager, this.actionRow, 0);
			valueEditor = (UIEditor)valueParameter.createParameterEditor(wizardManager, this.actionRow, 1);
			
			UIButton deleteButton = new UIButton();
			deleteButton.setImage(UIImage.getImage("/com/obnodor/visionx/action/images/delete.png"));
			deleteButton.setPressedImage(UIImage.getImage("/com/obnodor/visionx/action/images/delete_over.png"));
			deleteButton.setMouseOverImage(UIImage.getImage("/com/obnodor/visionx/action/images/delete_over.png"));
			deleteButton.setFocusable(false);
			deleteButton.setMargins(0,0,0,0);
			deleteButton.setBorderOnMouseEntered(true);
			deleteButton.eventAction().addListener(this, "doDelete");
			
			// Each label sits above its editor, with the name in column 0 and the value in column
			// 1; the delete button is vertically centred in column 2.
			UIFormLayout formLayout = new UIFormLayout();
			formLayout.setMargins(0, 0, 0, 0);
			formLayout.setVerticalGap(0);
			this.setLayout(formLayout);
			
			this.add(nameLabel, formLayout.getConstraints(0, 0));
			this.add(nameEditor, formLayout.getConstraints(0, 1));
			this.add(keyLabel, formLayout.getConstraints(1, 0));
			this.add(valueEditor, formLayout.getConstraints(1, 1));
			this.add(deleteButton, formLayout.getVCenterConstraints(2, 0));
		}
		

		/**
		 * The editors are registered as controls of the outer row only while the panel is
		 * displayed, and removeNotify undoes this.
		 */
		@Override
		public void addNotify()
		{
			super.addNotify();
			
			dataRow.addControl(nameEditor);
			dataRow.addControl(valueEditor);
		}

		@Override
		public void removeNotify()
		{
			super.removeNotify();
			
			dataRow.removeControl(nameEditor);
			dataRow.removeControl(valueEditor);
		}


		/**
		 * Runs on every value change of the private row and replaces the outer PARAMSOURCE_<index>
		 * with the full rebuilt expression.
		 */
		public void doParameterActionValuesChanged() throws ModelException
		{
			dataRow.setValue(sourceColumn, EditActionsPage.buildCommand(actionRow));
		}
		
		
		/**
		 * For index 2, slot 2 takes slot 3's title, type, class and source, slot 3 takes slot 4's,
		 * and so on up to slot 98 taking slot 99's.
		 */
		public void doDelete() throws ModelException
		{
			int count = 99;
			
			for(int i=index; i<count;i++)
			{
				dataRow.setValue("PARAMTITLE_"+i,  dataRow.getValue("PARAMTITLE_"+(i+1)));
				dataRow.setValue("PARAMTYPE_"+i,   dataRow.getValue("PARAMTYPE_"+(i+1)));
				dataRow.setValue("PARAMCLASS_"+i,  dataRow.getValue("PARAMCLASS_"+(i+1)));
				dataRow.setValue("PARAMSOURCE_"+i, dataRow.getValue("PARAMSOURCE_"+(i+1)));
			}
			
			// Slot 99's content now also lives in slot 98, so the last slot is emptied.
			dataRow.setValue("PARAMTITLE_"+count,  null);
			dataRow.setValue("PARAMTYPE_"+count,   null);
			dataRow.setValue("PARAMCLASS_"+count,  null);
			dataRow.setValue("PARAMSOURCE_"+count, null);
			
			// Notify the editors in one parameter panel
			doNotifyEditorsChanged();
		}
		
		//Notifies all Parameter Editors by setting the label to its own value
		public void doNotifyEditorsChanged() throws ModelException
		{
			if(dataRow != null)
			{
				dataRow.setValue("LABEL", dataRow.getValue("LABEL"));
			}
		}

	}

	
}
