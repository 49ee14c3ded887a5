package com.obnodor.visionx.screens;

import com.obnodor.rad.model.remote.RemoteDataBook;

import java.util.Map;

import jvx.rad.application.IWorkScreenApplication;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.ColumnView;
import jvx.rad.remote.AbstractConnection;
import jvx.rad.util.SilentAbortException;

/**
 * The <code>AdminDataSourceWorkScreen</code> shows the administrative datasources
 * and requires a default datasource.
 */
public class AdminDataSourceWorkScreen extends UserDataSourceWorkScreen
{
	/**
	 * Creates a new instance of <code>AdminDataSourceWorkScreen</code>.
	 * 
	 * @param pApplication the IWorkScreenApplication
	 * @param pConnection the connection
	 * @param pStartupParameter the optional parameter
	 * @throws Throwable if the screen can't be initialized
	 */
	public AdminDataSourceWorkScreen(IWorkScreenApplication pApplication, AbstractConnection pConnection, Map<String, Object> pStartupParameter)
		throws Throwable
	{
		super(pApplication, pConnection, pStartupParameter, "adminDataSources");
		
		setHeaderTitle("Administrative Datasources");
		
		initDebugControls();
	}
	
	/**
	 * Adds the controls for the default datasource.
	 * 
	 * @throws Throwable if the controls can't be initialized
	 */
	private void initDebugControls() throws Throwable
	{
		UIPanel contentPanel = getDataSourcePage().getContentPanel();
		UIFormLayout formLayout = (UIFormLayout)contentPanel.getLayout();
		RemoteDataBook dataBook = getDataBook();
		
		// add editor for the default flag
		UIEditor visionXPropertyEditor = new UIEditor(dataBook, "VISIONX");
		// Negative column indexes in the form layout count from the right, so the label sits left
		// of the editor in the last two columns of row 2.
		contentPanel.add(visionXPropertyEditor, formLayout.getConstraints(-1, 2));

		UILabel visionXLabel = new UILabel("Default");
		contentPanel.add(visionXLabel, formLayout.getConstraints(-2, 2));
		
		// show name and default flag in the table
		getNavigationTable().setColumnView(new ColumnView("NAME", "VISIONX"));
		// The column is labelled "Default" and kept narrow because it only holds the Y/N flag.
		dataBook.getRowDefinition().getColumnDefinition("VISIONX").setLabel("Default");
		dataBook.getRowDefinition().getColumnDefinition("VISIONX").setWidth(45);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onClose() throws Throwable
	{
		RemoteDataBook dataBook = getDataBook();
		
		// fetch
		dataBook.fetchAll();
		
		boolean check = false;
		
		// The loop stops at the first row flagged "Y"; an empty databook leaves check false.
		for (int i=0, cnt=dataBook.getRowCount(); i<cnt && !check; i++)
		{
			check = "Y".equals(dataBook.getDataRow(i).getValue("VISIONX"));
		}
		
		// Closing is blocked until one datasource is marked as default; SilentAbortException
		// cancels the close without a further error dialog.
		if (!check)
		{
			showInformation(this, "Please select the default datasource!");
			
			throw new SilentAbortException();
		}
		
		super.onClose();
	}
}	// AdminDataSourceWorkScreen
