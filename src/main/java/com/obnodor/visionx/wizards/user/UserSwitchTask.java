/*
 * Replaces the user of a running ProjX application inside the embedded environment and then
 * rebuilds the work screens that were open. run records each work screen's class, size, location,
 * maximized state and which one is active, then closes them all and closes the connection. It sets
 * the login properties either for the application's own login or for a bypassed login as the user
 * selected in the page's user table. It reopens the connection, firing the before and after open
 * events, and reopens the recorded screens in their old order. The design-time flag and the
 * thread's context class loader are swapped only for the duration and restored in the outer
 * finally block, along with the window title.
 */
package com.obnodor.visionx.wizards.user;

import com.obnodor.apps.projx.ProjX;
import com.obnodor.apps.projx.event.ProjXApplicationHandler;
import com.obnodor.visionx.EmbeddedApplication;

import java.beans.Beans;

import jvx.rad.application.IWorkScreen;
import jvx.rad.remote.AbstractConnection;
import jvx.rad.ui.IDimension;
import jvx.rad.ui.IPoint;
import jvx.rad.ui.container.IInternalFrame;
import jvx.rad.ui.event.UIComponentEvent;
import jvx.rad.util.ExceptionHandler;

/**
 * Switches the user identification at runtime.
 * 
 */
class UserSwitchTask implements Runnable {

	/** Reference to the current ProjX. */
	final ProjX project;

	/** Reference to the EmbeddedApplication. */
	final EmbeddedApplication application;

	/** Reference to the page containing all editors. */
	final UserSelectionPage page;

	/**
	 * Prepares a new switch of the user identification at run time.
	 * 
	 * @param pPage the page containing all editors
	 * @param pProjX the ProjX
	 * @param pApplication the EmbeddedApplication
	 */
	UserSwitchTask(UserSelectionPage pPage, ProjX pProjX, EmbeddedApplication pApplication) {
		page = pPage;
		project = pProjX;
		application = pApplication;
	}

	/**
	 * Perform the switch operation.
	 */
	@Override
	public void run() {
		// Keeps the global design-time flag so it can be restored afterwards; during the switch it
		// follows the designer's mode.
		boolean bDesignTime = Beans.isDesignTime();
		Beans.setDesignTime(page.getWizardManager().getDesigner().isDesignMode());
		// The application's work screen access checks the screen classes of the new user's menu with
		// the calling thread's class loader, as in the application's own client.
		Thread thread = Thread.currentThread();
		// The previous context loader is kept so the outer finally block can put it back, even if
		// the switch fails.
		ClassLoader loader = thread.getContextClassLoader();
		thread.setContextClassLoader(application.getApplicationClassLoader());
		try
		{
			AbstractConnection connection = project.getConnection();
			// The project is not notified while the connection is closed and reopened; the inner
			// finally re-adds it even when reopening throws.
			connection.removeConnectionListener(project);
			IWorkScreen[] workScreens = project.getWorkScreens();
			IPoint[] screenLocations = new IPoint[workScreens.length];
			IDimension[] screenSizes = new IDimension[workScreens.length];
			String[] windowClasses = new String[workScreens.length];
			boolean[] maximalStates = new boolean[workScreens.length];
			// Stays -1 when no frame is active, so no frame is brought to the front later.
			int nActive = -1;
			try
			{
				// save or restore all work screens before closing them
				page.getWizardManager().getVisionX().getCurrentApplication().saveOrRestoreAllWorkScreens();
				// The active frame is located in its own pass, before the next loop starts closing
				// screens.
				for (int i = 0; i < workScreens.length; i++)
				{
					IInternalFrame frame = (IInternalFrame)project.getContainer(workScreens[i]);
					if (frame.isActive())
					{
						nActive = i;
					}
				}
				for (int i = 0; i < workScreens.length; i++)
				{
					IInternalFrame frame = (IInternalFrame)project.getContainer(workScreens[i]);

					screenSizes[i] = frame.getSize();
					screenLocations[i] = frame.getLocation();
					windowClasses[i] = project.getClassName(workScreens[i]);
					// 6 is the maximized frame state
					maximalStates[i] = frame.getState() == 6;
					project.close(workScreens[i], true);
				}
				connection.close();
				// The VisionX user choice clears the bypass flags, sets the application-login flag
				// and removes the stored user name, so the application's own login applies.
				if (page.visionXUserButton.isSelected())
				{
					connection.setProperty("client.visionx.bypasslogin", null);
					connection.setProperty("client.visionx.applogin", Boolean.TRUE.toString());
					connection.setProperty("client.visionx.byvisionx", null);

					project.getLogin().setUserName(null);
					project.getLauncher().setRegistryKey("username", null);
				}
				else
				{
					// The new user is the current row of the page's user table, which
					// isFinishAllowed requires to be selected for this choice.
					String sNewUserName = page.userDataBook.getValueAsString("USERNAME");

					connection.setProperty("client.visionx.bypasslogin", Boolean.TRUE.toString());
					connection.setProperty("client.visionx.applogin", null);
					connection.setProperty("client.visionx.byvisionx", Boolean.TRUE.toString());

					connection.setUserName(sNewUserName);
					connection.setPassword("VisionX");

					project.getLogin().setUserName(sNewUserName);
					project.getLauncher().setRegistryKey("username", sNewUserName);
				}
				//issue the on connection events again.
				ProjXApplicationHandler appBeforeOpenConnection = project.eventBeforeOpenConnection();
				// Each open event is dispatched only when listeners are registered for it.
				if (appBeforeOpenConnection.getListenerCount() > 0)
					appBeforeOpenConnection.dispatchEvent(new Object[] {project, connection});
				connection.open();
				ProjXApplicationHandler appAfterOpenConnection = project.eventAfterOpenConnection();
				if (appAfterOpenConnection.getListenerCount() > 0)
					appAfterOpenConnection.dispatchEvent(new Object[] {project, connection});
			}
			finally
			{
				connection.addConnectionListener(project);
			}

			// The new connection is open and listening again.
			// Now reopen all work screens.
			application.reloadMenu();
			IInternalFrame activeFrame = null;
			boolean bMessageRequired = false;
			// A screen that fails to open only sets the message flag, so the remaining screens are
			// still reopened.
			for (int i = 0; i < windowClasses.length; i++)
			{
				try
				{
					IWorkScreen workScreen = project.openWorkScreen(windowClasses[i]);
					IInternalFrame frame = (IInternalFrame)project.getContainer(workScreen);
					if (i == nActive)
					{
						activeFrame = frame;
					}
					// Non-maximized frames get their recorded bounds back; maximized frames only
					// get the maximized state again.
					if (!maximalStates[i])
					{
						frame.setLocation(screenLocations[i]);
						frame.setSize(screenSizes[i]);
					}
					else
					{
						frame.setState(6);
					}
					frame.eventComponentResized().dispatchEvent(new Object[] {
						new UIComponentEvent(frame, 101, System.currentTimeMillis(), 0)});
				}
				catch (Exception ex)
				{
					bMessageRequired = true;
				}
			}
			if (activeFrame != null)
			{
				activeFrame.toFront();
			}
			if (bMessageRequired)
			{
				page.getWizardManager().getVisionX().showInformation(project, "Due to different role assignments it wasn't possible to open all screens!");
			}
		}
		catch (Throwable ex)
		{
			// Any failure is shown to the user instead of being rethrown from run.
			ExceptionHandler.show(ex);
		}
		finally
		{
			thread.setContextClassLoader(loader);
			Beans.setDesignTime(bDesignTime);
			if (page.visionXUserButton.isSelected())
			{
				project.getLauncher().setTitle(project.getName());
			}
			else
			{
				try
				{
					// The title names the selected user; if reading the name fails, "?" is shown
					// in its place.
					project.getLauncher().setTitle(project.getName() + " [" + page.userDataBook.getValueAsString("USERNAME") + " " + page.translate("- by VisionX") + "]");
				}
				catch (Exception e)
				{
					project.getLauncher().setTitle(project.getName() + " [? " + page.translate("- by VisionX") + "]");
				}
			}
			application.updateOptionPanel();
		}
	}
}
