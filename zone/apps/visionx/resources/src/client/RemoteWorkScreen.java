/*
 * Client work screen that reads data through the connection it gets. The constructor hands the
 * application, the connection and the parameters to DataSourceWorkScreen, then builds the model
 * and then the components. The components so far amount to one border layout. Model work should go
 * into initializeModel and component work into initializeUI.
 */
package apps.template.screens;

import java.util.Map;

import com.obnodor.apps.projx.screens.DataSourceWorkScreen;

import jvx.rad.application.IWorkScreenApplication;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.remote.AbstractConnection;

/**
 * A work screen of the application.
 */
public class NewWorkScreen extends DataSourceWorkScreen
{
	/** the layout of the work screen. */
	private UIBorderLayout borderLayout1 = new UIBorderLayout();
	
	/**
	 * Creates the work screen.
	 * 
	 * @param pApplication the application
	 * @param pConnection the connection to the life-cycle object of the work screen
	 * @param pParameter the parameters of the work screen
	 * @throws Throwable if the work screen can not be initialized
	 */
	public NewWorkScreen(IWorkScreenApplication pApplication, AbstractConnection pConnection, Map<String, Object> pParameter) throws Throwable
	{
		super(pApplication, pConnection, pParameter);
		
		// The model is set up before the UI, so anything the components bind to already exists
		// when initializeUI builds them.
		initializeModel();
		initializeUI();
	}
	
	/**
	 * Initializes the model of the work screen.
	 * 
	 * @throws Throwable if the model can not be initialized
	 */
	private void initializeModel() throws Throwable
	{
	}
	
	/**
	 * Initializes the components of the work screen.
	 * 
	 * @throws Throwable if the components can not be initialized
	 */
	private void initializeUI() throws Throwable
	{
		// Components added to the screen later are placed in the regions of this border layout.
		setLayout(borderLayout1);
	}
	
}	// NewWorkScreen
