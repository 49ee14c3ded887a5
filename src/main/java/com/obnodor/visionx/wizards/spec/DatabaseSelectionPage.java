/*
 * Lets the user pick one datasource and turns it into a database specification document for the
 * current application. init copies the wizard's "dataSources" book into a read-only list that
 * shows only names and preselects the security-manager datasource. Finishing is allowed only while
 * a row is selected, and process asks the server's "rtfReport" object for the document and passes
 * it to the launcher to save. Two buttons download the application's template or upload a
 * replacement through a file chooser callback.
 */
package com.obnodor.visionx.wizards.spec;

import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.visionx.AbstractVisionX;
import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardPage;

import jvx.rad.genui.UIImage;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.control.UITable;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.io.IFileHandle;
import jvx.rad.model.IDataBook;
import jvx.rad.model.condition.Equals;
import jvx.rad.type.bean.Bean;
import jvx.rad.type.bean.IBean;

public class DatabaseSelectionPage extends WizardPage
{
	/**
	 * Private copy of the wizard's datasource book; it is null until init runs and is replaced on
	 * every init call.
	 */
	private MemDataBook dataSourceBook;
	
	private UITable dataSourceTable = new UITable();
	
	public DatabaseSelectionPage(Wizard pwizard) throws Exception
	{
		super(pwizard);
		
		setName("Select Datasource");
		
		UILabel infoLabel = new UILabel("Select one datasource from the list.");
		
		UIFormLayout layout = new UIFormLayout();
		
		UIButton templateButton = new UIButton("Get Template");
		templateButton.setBackground(null);
		templateButton.setMargins(1, 5, 1, 12);
		templateButton.setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/specification/template.png"));
		templateButton.eventAction().addListener(this, "doGetTemplate");
		
		UIButton templateChangeButton = new UIButton("Change Template...");
		templateChangeButton.setBackground(null);
		templateChangeButton.setImageTextGap(8);
		templateChangeButton.setMargins(1, 5, 1, 12);
		templateChangeButton.setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/specification/modify.png"));
		templateChangeButton.eventAction().addListener(this, "doChooseTemplate");
		
		setLayout(layout);
		
		add(templateButton, layout.getConstraints(0, 0));
		layout.setHorizontalGap(10);
		layout.setVerticalGap(12);
		add(templateChangeButton, layout.getConstraints(1, 0));
		add(infoLabel, layout.getConstraints(0, 1, -1, 1));
		layout.setVerticalGap(5);
		add(dataSourceTable, layout.getConstraints(0, 2, -1, -1));
		dataSourceTable.setPreferredSize(200, 150);
		
		// dataSourceBook is still null at this point, so the table stays empty until init binds
		// the copy.
		dataSourceTable.setDataBook(dataSourceBook);
	}
	
	@Override
	public boolean isFinishAllowed() throws Throwable
	{
		// The null check covers calls made before init; a selected-row index below 0 means no
		// datasource is chosen.
		return (dataSourceBook != null && dataSourceBook.getSelectedRow() >= 0);
	}

	public void init() throws Exception
	{
		// Detaches this page from the previous copy and closes it, so a repeated init leaves no
		// old book open with the page still registered.
		if (dataSourceBook != null)
		{
			dataSourceBook.removeControl(this);
			
			dataSourceBook.close();
		}
		
		dataSourceBook = copyDataBook(getDataBook("dataSources"));
		dataSourceBook.addControl(this);
		dataSourceBook.setReadOnly(true);
		
		// Shows only the NAME column, labelled "Datasource".
		dataSourceBook.getRowDefinition().getColumnView(null).setColumnNames(new String[]{"NAME"});
		dataSourceBook.getRowDefinition().getColumnDefinition("NAME").setLabel("Datasource");
		
		// datasource that contains securitymanager will be preset
		int row = dataSourceBook.searchNext(new Equals("SECURITYMANAGER", "Y"));
		// searchNext returns a negative index when no row has SECURITYMANAGER "Y"; in that case
		// the selection stays as the copy has it.
		if (row >= 0)
		{
			dataSourceBook.setSelectedRow(row);
		}
		
		dataSourceTable.setDataBook(dataSourceBook);
	}
	
	public void process() throws Throwable
	{
		// NAME and TITLE come from the applications book's current row, so that book must be
		// positioned on the target application.
		IDataBook applicationBook = getDataBook("applications");
		
		IBean values = new Bean();
		values.put("NAME", applicationBook.getValue("NAME"));
		values.put("TITLE", applicationBook.getValue("TITLE"));
		
		AbstractVisionX visionx = getWizardManager().getVisionX();
		
		IFileHandle doc = (IFileHandle)visionx.getConnection().call("rtfReport", "createDatabaseSpecification", 
				                                                    new Object[]{values, (String)dataSourceBook.getValue("NAME")});
		
		visionx.getLauncher().saveFileHandle(doc);
	}
	
	public void doGetTemplate() throws Throwable
	{
		AbstractVisionX visionx = getWizardManager().getVisionX();
		
		IFileHandle doc = (IFileHandle)visionx.getConnection().call("rtfReport", "getDatabaseTemplate", 
                                                                    new Object[]{(String)getDataBook("applications").getValue("NAME")});
		
		visionx.getLauncher().saveFileHandle(doc);
	}
	
	public void doChooseTemplate() throws Throwable
	{
		// The launcher calls doSetTemplate by name with the chosen file, so renaming that method
		// breaks the callback.
		getWizardManager().getVisionX().getLauncher().getFileHandle(this, "doSetTemplate");
	}
	
	public void doSetTemplate(IFileHandle file) throws Throwable
	{
		AbstractVisionX visionx = getWizardManager().getVisionX();
		
		// Uploads the file as the current application's template; the confirmation appears only if
		// this call returns without throwing.
		visionx.getConnection().call("rtfReport", "setDatabaseTemplate", new Object[]{(String)getDataBook("applications").getValue("NAME"), file});
		
		visionx.showInformation(getWizardFrame(), "Template changed succesfully!");
	}
	
}
