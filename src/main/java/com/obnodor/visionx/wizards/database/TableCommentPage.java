package com.obnodor.visionx.wizards.database;

import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardPage;

import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.ui.ILayout;

/**
 * This are extended info of the fetched models, add a comment to table and columns
 * to get additional help beside the label in the customizer.
 * 
 */
public class TableCommentPage extends WizardPage
{
	/**
	 * The layout.
	 */
	private UIFormLayout layout = new UIFormLayout();

	/**
	 * The info label.
	 */
	private UILabel infoLabel = new UILabel();

	/**
	 * The editor.
	 */
	private UIEditor editor = new UIEditor();

	public TableCommentPage(Wizard aWizard) throws Exception
	{
		super(aWizard);
		setName("Table info");

		infoLabel.setText("Change the description of your table.");

		// The editor is bound straight to the "tables" book, so edits land on its selected row.
		editor.setDataRow(getDataBook("tables"));
		editor.setColumnName("COMMENT");
		editor.setSavingImmediate(true);

		layout.setVerticalGap(5);

		setLayout((ILayout)layout);

		add(infoLabel, layout.getConstraints(0, 0));
		add(editor, layout.getConstraints(0, 1, -1, -1));
	}

	public void processSave() throws Throwable
	{
		// Only the selected row is saved, the one the editor changed.
		getDataBook("tables").saveSelectedRow();
	}

}
