/*
 * Work screen for editing user-defined data sources: a navigation table lists the rows of a remote
 * data book by NAME, and a data source page in Edit or Insert mode shows the selected row's
 * details. Book and page are kept in step by listeners. Before the book deletes, changes selection
 * or inserts, the screen's listener on the page row is removed. After a selection it is added
 * back. Edits on the page row are copied into the book, while value changes in the book reload the
 * page. On close the rows are saved or restored and the book listeners are removed.
 */
package com.obnodor.visionx.screens;

import com.obnodor.apps.components.NavigationTable;
import com.obnodor.rad.model.mem.DataRow;
import com.obnodor.rad.model.remote.RemoteDataBook;
import com.obnodor.visionx.VisionXUtil;
import com.obnodor.visionx.components.VisionXWorkScreen;
import com.obnodor.visionx.wizard.WorkScreenWizard;
import com.obnodor.visionx.wizards.datasource.NewDataSourcePage;
import com.obnodor.visionx.wizards.datasource.NewDataSourcePage.Mode;

import java.util.Map;

import jvx.rad.application.IWorkScreenApplication;
import jvx.rad.genui.UIDimension;
import jvx.rad.genui.container.UIGroupPanel;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.container.UISplitPanel;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.ColumnView;
import jvx.rad.model.ModelException;
import jvx.rad.remote.AbstractConnection;
import jvx.rad.util.ExceptionHandler;

public class UserDataSourceWorkScreen extends VisionXWorkScreen
{
	private NewDataSourcePage dataSourcePage;

	/**
	 * Replaced in loadDataBook by the book the wizard manager returns; this first instance is only
	 * held until then.
	 */
	private RemoteDataBook dataBook = new RemoteDataBook();
	
	UIFormLayout detailLayout = new UIFormLayout();
	
	UIGroupPanel detailGroupPanel = new UIGroupPanel();

	private NavigationTable navigationTable = new NavigationTable();
	
	private UIBorderLayout mainLayout = new UIBorderLayout();
	private UIBorderLayout listPanelLayout = new UIBorderLayout();
	private UIBorderLayout detailPanelLayout = new UIBorderLayout();
	
	private UISplitPanel splitPanel = new UISplitPanel();
	
	private UIPanel listPanel = new UIPanel();
	private UIPanel detailPanel = new UIPanel();
	
	/** Suppresses the detail refresh while all rows are saved on close. */
	private boolean saving = false;
	public UserDataSourceWorkScreen(IWorkScreenApplication pApp, AbstractConnection pConnection,Map<String, Object> properties) throws Throwable
	{
		// Uses the data book named userDataSources.
		this(pApp,pConnection,properties,"userDataSources");
		setHeaderTitle("Userdefined Datasources");
	}
	
	/**
	 * Subclasses can pass another data book name; the book is loaded before initDebugControls
	 * because that method hands it to the wizard and attaches listeners to it.
	 */
	protected UserDataSourceWorkScreen(IWorkScreenApplication pApp, AbstractConnection pConnection,Map<String, Object> properties,String sDataBookName)throws Throwable
	{
		super(pApp, pConnection,properties);
		loadDataBook(sDataBookName);	
		initDebugControls();
	}
	
	private void loadDataBook(String sDataBookName) throws Throwable
	{
		dataBook = (RemoteDataBook) getWizardManager().getDataBook(sDataBookName);	
		
		dataBook.setReadOnly(false);				
		dataBook.setSelectedRow(0);
	}

	private void initDebugControls() throws Throwable
	{		
		setBackground(VisionXUtil.COLOR_PANELGRAY);
		
		WorkScreenWizard wizard= new WorkScreenWizard(this);						
		// Makes the book available to the wizard's pages under the DATASOURCE_DATABOOK key.
		wizard.setWizardData("DATASOURCE_DATABOOK",dataBook);
		
		dataSourcePage = new UserDataSourcePage(this,wizard);		
		dataSourcePage.setDescriptionVisible(false);							
		dataSourcePage.setMinimumSize(new UIDimension(380, 250));
		dataSourcePage.setMode(Mode.Edit);
		((UIFormLayout)dataSourcePage.getRootLayout()).setMargins(0, 0, 0, 0);		
		((UIFormLayout)dataSourcePage.getLayout()).setMargins(0, 0, 0, 0);		
		
		dataSourcePage.eventTest().addListener(this,"doUpdateDataSource",0);
		dataSourcePage.eventTest().addListener(this,"doShowErrorMessage");
		
		wizard.addWizardPage(dataSourcePage);
		
		// These three handlers unhook the screen from the page row and cancel its editing
		// controls, so detail edits stop reaching the book until doUpdateDataSource adds the
		// listener again.
		dataBook.eventBeforeDeleting().addListener(this,"doRemoveListener");
		dataBook.eventBeforeRowSelected().addListener(this,"doRemoveListener");
		dataBook.eventBeforeInserting().addListener(this,"doRemoveListener");
		
		dataBook.eventAfterRowSelected().addListener(this,"doUpdateDataSource");		
		dataBook.eventAfterInserting().addListener(this,"doNewDataSource");
		// doDetailValuesChanged takes this listener off while it writes to the book, so its own
		// writes do not reload the page.
		dataBook.eventValuesChanged().addListener(dataSourcePage,"initDataSource");
		
		try
		{
			// Fills the page from the first selected row and hooks the page row listener; an error
			// is shown instead of stopping the screen from being built.
			doUpdateDataSource();
		} 
		catch (Exception e) 
		{
			ExceptionHandler.show(e);
		}	
		
		navigationTable.setDataBook(dataBook);
		navigationTable.setColumnView(new ColumnView("NAME"));
		
		listPanelLayout.setMargins(7, 2, 5, 5);
		
		listPanel.setLayout(listPanelLayout);
		listPanel.setBackground(VisionXUtil.COLOR_PANELGRAY);
		listPanel.add(navigationTable,"Center");
		
		detailGroupPanel.setBackground(null);
		detailGroupPanel.setText("Details");
		detailGroupPanel.setLayout(detailLayout);
		detailGroupPanel.add(dataSourcePage,detailLayout.getConstraints(0,0,-1,-2));
		
		detailPanelLayout.setMargins(5, 5, 5, 5);
		
		detailPanel.setLayout(detailPanelLayout);
		detailPanel.setBackground(VisionXUtil.COLOR_PANELGRAY);
		detailPanel.add(detailGroupPanel,"Center");
		
		splitPanel.setBackground(null);
		splitPanel.setDividerPosition(200);
		splitPanel.add(listPanel,"FIRST_COMPONENT");
		splitPanel.add(detailPanel,"SECOND_COMPONENT");

		setLayout(mainLayout);
		add(splitPanel,"Center");
	
	}
	
	@Override
	public void onClose()throws Throwable
	{		
		// With no cancel, pending rows are saved, and the saving flag blocks doUpdateDataSource
		// while that happens.
		if(!isCancel())
		{
			saving=true;
			try
			{
				dataBook.saveAllRows();	
			}			
			catch (Throwable th) 
			{				
				try 
				{
					doUpdateDataSource();
				}
				catch (Throwable thRefresh) 
				{
					// A failure at this point is only reported, so the save error that is rethrown
					// below is not replaced.
					error(thRefresh);
				}
				
				throw th;
			}	
			finally
			{
				saving=false;
			}
		}
		else
			dataBook.restoreAllRows();
		
		// Removes the book listeners that were added in initDebugControls, including the page's
		// initDataSource listener.
		dataBook.eventBeforeDeleting().removeListener(this);	
		dataBook.eventBeforeRowSelected().removeListener(this);
		dataBook.eventAfterRowSelected().removeListener(this);
		dataBook.eventBeforeInserting().removeListener(this);
		dataBook.eventAfterInserting().removeListener(this);
		dataBook.eventValuesChanged().removeListener(this);
		dataBook.eventValuesChanged().removeListener(dataSourcePage);

	}
	
	protected NewDataSourcePage getDataSourcePage()
	{
		return dataSourcePage;
	}
	
	protected RemoteDataBook getDataBook()
	{
		return dataBook;
	}
	
	protected NavigationTable getNavigationTable()
	{
		return navigationTable;
	}
	
	/**
	 * Called before the book deletes, selects or inserts: it detaches this screen from the page
	 * row and cancels any editing in progress on that row.
	 */
	public void doRemoveListener()throws Throwable
	{
		DataRow dataRow = dataSourcePage.getDataRow();	
		dataRow.eventValuesChanged().removeListener(this);
		dataRow.cancelEditingControls();
	}
	
	/**
	 * Returns early while saving or after a cancel. A page still in Insert mode was just filled by
	 * doNewDataSource, so it is only switched to Edit; any other page is reloaded from the
	 * selected row. The listener on the page row is added again in finally, so detail edits reach
	 * the book even if the reload fails.
	 */
	public void doUpdateDataSource() throws Throwable
	{	
		if(saving||isCancel())
			return ;
		
		try 
		{
			boolean isNew = dataSourcePage.getMode() == Mode.Insert;
			
			dataSourcePage.setMode(Mode.Edit);
			
			if(!isNew)
				dataSourcePage.initDataSource();
		}
		finally
		{
			dataSourcePage.getDataRow().eventValuesChanged().addListener(this,"doDetailValuesChanged");	
		}
	}
	
	/**
	 * After the book inserts a row, shows it on the page in Insert mode and at once copies the
	 * page's starting values into the new book row.
	 */
	public void doNewDataSource() throws Throwable
	{
		dataSourcePage.setMode(Mode.Insert);	
		dataSourcePage.initDataSource();
		doDetailValuesChanged();
	}
	
	/**
	 * Copies NAME, URL, USERNAME and PASSWORD from the page row into the selected book row, and
	 * does nothing when no row is selected (a negative index). The page's book listener is taken
	 * off during setValues so the write does not call initDataSource and reload the page mid-edit.
	 * It is put back in finally, even if setValues throws.
	 */
	public void doDetailValuesChanged() throws ModelException 
	{
		String[] allColumns = new String[] {"NAME","URL","USERNAME","PASSWORD"};
		if(dataBook.getSelectedRow()>=0)
		{
			dataBook.eventValuesChanged().removeListener(dataSourcePage);
			try
			{							
				dataBook.setValues(allColumns, dataSourcePage.getDataRow().getValues(allColumns));
			}
			finally
			{
				dataBook.eventValuesChanged().addListener(dataSourcePage, "initDataSource");	
			}
		}
	}
	
	public void doShowErrorMessage()throws Throwable
	{
		String sErrorMsg = dataSourcePage.getErrorMessage();
		
		// Only a non-null error message is passed on; otherwise the page's connection message is
		// left as it is.
		if(sErrorMsg!=null)
			dataSourcePage.setConnectionMessage(sErrorMsg);
	}
}
