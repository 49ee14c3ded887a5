/*
 * Handles SELECT requests. receive checks that the application exists in the wizard data book,
 * stores the requested names in fields and schedules doOpenWorkScreen for when VisionX is not
 * blocked. doOpenWorkScreen switches to or starts the application, and selectWorkScreen opens the
 * work screen and queues SelectApplicationTask; when an application must start first,
 * AfterLoginListener calls selectWorkScreen after login. The fields are shared state read at run
 * time, so a newer request overwrites an older pending one, and openingWorkScreen keeps at most
 * one run scheduled.
 */
package com.obnodor.visionx.eplug.receivers;

import com.obnodor.apps.projx.ProjX;
import com.obnodor.util.log.ILogger;
import com.obnodor.util.log.LoggerFactory;
import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.EmbeddedApplication;
import com.obnodor.visionx.VisionX;

import jvx.rad.genui.UIComponent;
import jvx.rad.model.IDataBook;
import jvx.rad.model.ModelException;
import jvx.rad.model.condition.Equals;

/**
 * The {@link SelectReceiver} responds to the {@code SELECT} request.<br>
 * It selects an application, a work screen of the application and a component of the work screen.
 * <br><br>
 * Opening the application can take a while, so it is done when VisionX is not blocked.
 */
public class SelectReceiver extends BaseReceiver {

    /** <code>true</code> if there is an opening workscreen pending, <code>false</code> otherwise. */
	private boolean openingWorkScreen = false;
	
	/** The base Logger implementation. */
	 ILogger log = LoggerFactory.getInstance(this.getClass());

	/** The select mode. */
	 String className = null;
	
	/** The application name to be selected. */
	private String applicationName = null;
	
	/** The component field name to be selected. */
	 String fieldName = null;
	/** The workscreen name to be selected. */
	 String workScreenName = null;
	
	/**
	 * Constructor.
	 * 
	 * @param visionX the instance of VisionX.
	 */
	public SelectReceiver(VisionX visionX) {
		super(visionX, "SELECT");
	}
	
	/**
    * {@inheritDoc}
    */
	@Override
	protected Object receive(Object[] data) {
		// Elements 1 to 4 are application, work screen, field and class name; missing ones become
		// null.
		String sApplicationName = tryGet(data, 1);
		String sWorkScreenName = 	tryGet(data, 2);
		String sFieldName = 		tryGet(data, 3);
		String sClassName = 		tryGet(data, 4);
		
		if (!StringUtil.isEmpty(sApplicationName)) {
			return selectApplication(correctApplicationName(sApplicationName),
									 sWorkScreenName, sFieldName, sClassName);
		}
		
		// Without an application name the answer is FALSE and nothing is scheduled.
		return Boolean.FALSE;
	}

	/**
	 * Opens the requested application, if it is not the current application, and selects the requested 
	 * work screen.
     * <br><br>
	 * If another application is open and has open work screens, nothing happens. If the application has 
	 * to be started, the work screen is selected after login with {@link AfterLoginListener}.
	 * 
	 * @see AfterLoginListener
	 */
	public void doOpenWorkScreen() {
		EmbeddedApplication embApp = visionx.getCurrentApplication();
		
		// A different running application is replaced only when it shows no work screens;
		// otherwise the request is dropped.
		if (embApp != null && !applicationName.equals(embApp.getApplicationName())) {
			//different application (embApp is still previous application)
			if (((ProjX)embApp.getApplication()).getOpenWorkScreenCount() > 0) {
				// workscreen is already visible, do nothing
				openingWorkScreen = false;
				return;
			} else {
				// After dispose the current application is fetched again instead of being assumed
				// null.
				embApp.dispose();
				embApp = visionx.getCurrentApplication(); // may be null or different application
			}
		}
		
		if (embApp == null) {
			//open the application fresh
			try {
				// A freshly started application cannot select a work screen yet, so the selection
				// is handed to AfterLoginListener and this method returns.
				embApp = visionx.startApplication(applicationName);
				
				if (!StringUtil.isEmpty(workScreenName)) {
					//select worscreen after the application is opened
					ProjX projx = (ProjX)embApp.getApplication();
					projx.eventAfterLogin().addListener(new AfterLoginListener(this, projx));					
				}
				openingWorkScreen = false;
				return;
			} catch (Throwable th) {
				// A failed start is only logged. The flag is still cleared, so later SELECTs can
				// schedule again.
				log.debug(th);
				openingWorkScreen = false;
				return;
			}
		}
		
		// Reached when the requested application is already current, so the work screen can be
		// selected directly.
		if (!StringUtil.isEmpty(workScreenName)) {
			selectWorkScreen(workScreenName, fieldName, className);
		}
		
		openingWorkScreen = false;
	}	
		
	/**
	 * Selects the given application, if it is available, and opens the work screen when VisionX is not blocked.
     * 
	 * @param appName the application name
	 * @param wsName the workscreen name. On empty names no work screen will be selected.
	 * @param fieldName the component name. On empty name no selection will done.
	 * @param className the select mode.
	 * @return <code>true</code> if the application was selected, otherwise <code>false</code>
	 */
	private boolean selectApplication(String appName, String wsName, String fieldName, String className) {
		IDataBook appsDB = visionx.getWizardManager().getDataBook("applications");

		//check access to the application
		try {
			// Exact ID match, after correctApplicationName has fixed the case. A row <= -1 means
			// not found, and the request is refused with false.
			int row = appsDB.searchNext(new Equals("ID", appName));
			if (row <= -1) {
				return false;
			}
		} catch (ModelException me) {
			log.debug(me);
			return false;
		}
		
		// Stored before scheduling, so a request arriving while a run is pending only updates
		// these values, and the pending run uses the newest ones.
		applicationName = appName;
		workScreenName = wsName;
		this.fieldName = fieldName;
		this.className = className;
		
		// Two SELECTs in a row: the first schedules doOpenWorkScreen and sets the flag, the second
		// just overwrites the fields and still returns true.
		if (!openingWorkScreen) {
			visionx.executeWhenNotBlocked(this, "doOpenWorkScreen");
			openingWorkScreen = true;
		}
		
		return true;
	}
	
	/**
	 * Selects the work screen. If not open, it will be opened first.
	 * 
	 * @param wsName the workscreen name.
	 * @param fieldName the field name, leave <code>null</code> or empty for no field.
	 * @param className the select mode.
	 */
	final void selectWorkScreen(String wsName, String fieldName, String className) {
		// Precondition: a current application exists. doOpenWorkScreen and AfterLoginListener only
		// call this after one is running.
		EmbeddedApplication embApp = visionx.getCurrentApplication();
		ProjX projx = (ProjX)embApp.getApplication();
		
		embApp.setEPlugAutoSelectIgnoreNextSelect();
		
		// Opens the work screen only when no instance of it is open, otherwise the open one is
		// used; a failure to open is logged and ends the selection. The SelectApplicationTask
		// queued next receives className as its mode and wsName as the class name to look up.
		if (projx.getOpenWorkScreens(wsName).length == 0) {
			try {
				projx.openWorkScreen(wsName, true);
			} catch (Throwable th) {
				log.debug(th);
				return;
			}
		}
		
		//select the work screen
		UIComponent.invokeLater(new SelectApplicationTask(this, className, embApp, fieldName, wsName));	
	}
}	// SelectReceiver
