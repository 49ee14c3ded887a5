/*
 * Lets the user download or replace the template of the report held in the REPORT_DATA wizard
 * data. It also lists the screen's buttons whose action listeners are named in that report's
 * ACTIONS value. Each activation reads REPORT_DATA, rebuilds the button list from the
 * SimpleJavaSource in the workScreens databook, and enables the template buttons only when a
 * report exists. Template calls go to the server object named by the report extension plus
 * "Report", passing the application NAME and the report FILENAME. Clicking a listed button selects
 * that component in the designer and opens the ActionWizard for its action event.
 */
package com.obnodor.visionx.wizards.report;

import com.obnodor.rad.model.mem.DataRow;
import com.obnodor.util.ArrayUtil;
import com.obnodor.visionx.AbstractVisionX;
import com.obnodor.visionx.designer.DesigntimeListenerInfo;
import com.obnodor.visionx.designer.SimpleJavaSource;
import com.obnodor.visionx.designer.UIDesigner;
import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardPage;
import com.obnodor.visionx.wizards.ActionWizard;

import java.util.HashMap;
import java.util.List;

import jvx.rad.genui.UIColor;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.container.UIGroupPanel;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.io.IFileHandle;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.component.IButton;
import jvx.rad.ui.event.UIActionEvent;

public class EditReportPage extends WizardPage
{
	private UIFormLayout mainLayout = new UIFormLayout();
	private UIFormLayout groupLayout = new UIFormLayout();
	private UIGroupPanel actionsPanel = new UIGroupPanel();
	/**
	 * The hint label is re-added first on every rebuild, so a panel component count of 1 means no
	 * edit button was placed.
	 */
	private UILabel hintLabel;
	private UIButton getTemplateButton;
	private UIButton changeTemplateButton;

	public EditReportPage(Wizard pWizard) throws Exception
	{
		super(pWizard);
		setName("Edit");

		getTemplateButton = new UIButton("Get Template");
		getTemplateButton.setBackground(null);
		getTemplateButton.setMargins(1, 5, 1, 12);
		getTemplateButton.setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/specification/template.png"));
		// Handlers are bound by method name, so doGetTemplate, doChooseTemplate and doEditAction
		// must keep these exact names.
		getTemplateButton.eventAction().addListener(this, "doGetTemplate");

		changeTemplateButton = new UIButton("Change Template...");
		changeTemplateButton.setBackground(null);
		changeTemplateButton.setImageTextGap(8);
		changeTemplateButton.setMargins(1, 5, 1, 12);
		changeTemplateButton.setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/specification/modify.png"));
		changeTemplateButton.eventAction().addListener(this, "doChooseTemplate");

		hintLabel = new UILabel();
		hintLabel.setForeground(UIColor.gray);
		// 1 = centered
		hintLabel.setHorizontalAlignment(UILabel.ALIGN_CENTER);

		groupLayout.setHorizontalGap(10);
		groupLayout.setMargins(5, 10, 10, 10);

		actionsPanel.setBackground(null);
		actionsPanel.setText("Buttons using the report");
		actionsPanel.setLayout(groupLayout);

		setLayout(mainLayout);

		mainLayout.setHorizontalGap(10);
		mainLayout.setVerticalGap(16);

		add(getTemplateButton, mainLayout.getConstraints(0, 0));
		add(changeTemplateButton, mainLayout.getConstraints(1, 0));
		add(actionsPanel, mainLayout.getConstraints(0, 1, -1, -1));
	}


	@Override
	public boolean isFinishAllowed() throws Throwable
	{
		return true;
	}

	@Override
	public void activatePage() throws Throwable 
	{
		super.activatePage();

		IDataRow report = (IDataRow) getWizardData("REPORT_DATA");

		boolean bEnabled = report != null;

		debug(new Object[] { "Edit Report: ", report });

		// Any throwable from the rebuild is only printed, so the template buttons below are still
		// enabled or disabled.
		try
		{
			updateActionButtons(report);
		}
		catch (Throwable ex) 
		{
			ex.printStackTrace();
		}

		getTemplateButton.setEnabled(bEnabled);
		changeTemplateButton.setEnabled(bEnabled);
	}

	/**
	 * Updates the action buttons for the current report.
	 * 
	 * @throws Throwable if any exception occured.
	 */
	private void updateActionButtons(IDataRow report) throws Throwable
	{
		SimpleJavaSource css = (SimpleJavaSource) getDataBook("workScreens").getValue("INSTANCES");

		// Clearing and re-adding on every activation keeps buttons from an earlier report from
		// piling up; the gap of 10 is tightened to 5 once an edit button is placed.
		actionsPanel.removeAll();
		actionsPanel.add(hintLabel, groupLayout.getConstraints(0, 0, -1, 0));
		groupLayout.setVerticalGap(10);

		// ACTIONS is a comma-separated list of listener names; a null value returns at once, and
		// the finally block then shows the "No button found" hint.
		String actions = report.getValueAsString("ACTIONS");
		
		try
		{
			if (actions == null)
				return;

			String[] actionListeners = actions.split(",");

			String[] fieldNames = css.getFieldNames();
			int col = 0;
			int row = 1;

			for (String field : fieldNames)
			{
				Object fieldObj = css.getFieldValue(field); 

				if (fieldObj instanceof IButton)
				{
					IButton button = (IButton) fieldObj;

					List<DesigntimeListenerInfo> dli = DesigntimeListenerInfo.getDesigntimeListenerInfo(button);
					for (DesigntimeListenerInfo info : dli)
					{
						String action = info.getAction();

						// Listener actions may be stored in quotes, e.g. a quoted "doPrint"
						// becomes doPrint, so they compare against the unquoted names in ACTIONS.
						if (action != null && action.startsWith("\"") && action.endsWith("\""))
							action = action.substring(1, action.length() - 1);

						// A button whose listeners match several names gets one edit button per
						// match.
						if (ArrayUtil.contains(actionListeners, action))
						{
							UIButton btnEditAction = new UIButton();
							btnEditAction.eventAction().addListener(this, "doEditAction");
							// The action command carries the field name so doEditAction can find
							// the designer component again.
							btnEditAction.setActionCommand(field);
							btnEditAction.setImage(((IButton) fieldObj).getImage());
							btnEditAction.setText(((IButton) fieldObj).getText());
							btnEditAction.setBackground(null);

							actionsPanel.add(btnEditAction, groupLayout.getConstraints(col, row));
							groupLayout.setVerticalGap(5);

							row++;
							
							// Edit buttons fill rows 1 to 4 of a column before moving right; for
							// example, the fifth match lands at column 1, row 1.
							if (row == 5)
							{
								row = 1;
								col++;
							}
						}	
					}
				}
			}
		}	
		finally
		{
			// More than one component means at least one edit button sits next to the hint label.
			if (actionsPanel.getComponentCount() > 1)
				hintLabel.setText("- Click a button to edit the action -");
			else
				hintLabel.setText("- No button found -");
		}
	}

	/**
	 * Gets the report extension.
	 * 
	 * @return the report extension.
	 * @throws ModelException if any model exception occurs.
	 */
	private String getReportExtension() throws ModelException
	{
		String ext = ((IDataRow) getWizardData("REPORT_DATA")).getValueAsString("EXTENSION");
		// Without an EXTENSION the report is treated as rtf, so the server object becomes
		// "rtfReport"; an extension of "xls" would give "xlsReport".
		if (ext == null)
			ext = "rtf";
		return ext;
	}

	public void process()
	{

	}

	public void init() throws ModelException
	{
		
	}
	
	public void doGetTemplate() throws Throwable 
	{
		AbstractVisionX vx = getWizardManager().getVisionX();

		// Asks the server object for the template of this application's report file, then hands
		// the returned handle to the launcher to save.
		IFileHandle fhTemplate = (IFileHandle) vx.getConnection().call(getReportExtension() + "Report", "getReportTemplate", 
				new Object[] { getDataBook("applications").getValue("NAME"), ((DataRow) getWizardData("REPORT_DATA")).getValue("FILENAME")});

		vx.getLauncher().saveFileHandle(fhTemplate);
	}

	public void doChooseTemplate() throws Throwable 
	{
		// The launcher reports the chosen file by calling doSetTemplate on this page.
		getWizardManager().getVisionX().getLauncher().getFileHandle(this, "doSetTemplate");
	}

	public void doSetTemplate(IFileHandle file) throws Throwable 
	{
		AbstractVisionX vx = getWizardManager().getVisionX();

		UIDesigner designer = vx.getCurrentApplication().getDesigner();

		String reportName = (String) ((DataRow) getWizardData("REPORT_DATA")).getValue("FILENAME");

		// The two backups bracket the server upload with opposite flag pairs; keep them in this
		// order around the setReportTemplate call.
		designer.getUndoRedoManager().backupReportTemplate(reportName, true, false);

		vx.getConnection().call(getReportExtension() + "Report","setReportTemplate", 
				new Object[] { getDataBook("applications").getValue("NAME"), file, reportName} );

		designer.getUndoRedoManager().backupReportTemplate(reportName, false, true);

		vx.showInformation(getWizardFrame(), "Template changed succesfully!");
	}
	
	public void doEditAction(UIActionEvent pActionEvent) throws Throwable
	{
		// The action command holds the field name set in updateActionButtons.
		String field = pActionEvent.getActionCommand();

		SimpleJavaSource css = (SimpleJavaSource) getDataBook("workScreens").getValue("INSTANCES");

		getWizardManager().getDesigner().doSelectComponent((IComponent) css.getFieldValue(field));

		HashMap<String,Object> hmWizardData = new HashMap<String,Object>();
		// The wizard data is passed to the ActionWizard, which opens for the component just
		// selected in the designer.
		hmWizardData.put("EVENT_TYPE", "action");

		getWizardManager().showWizard(ActionWizard.class, hmWizardData);
	}

}
