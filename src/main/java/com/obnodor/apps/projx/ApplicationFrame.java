/*
 * Opens a work screen in an internal frame of its own on the application's desktop and ties the
 * screen's lifetime to that frame. The static show method loads the screen through the
 * application, builds the frame and lets the application configure it. It then packs, centers and
 * shows the frame before telling the screen it is visible; closing the frame calls notifyDestroy
 * once. getRootPackage is a separate helper that turns a class or package name into a resource
 * path by searching upward for an application.xml.
 */
package com.obnodor.apps.projx;

import java.util.Map;

import jvx.rad.application.IWorkScreen;
import jvx.rad.genui.container.UIInternalFrame;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.ui.event.UIWindowEvent;

/**
 * The <code>ApplicationFrame</code> shows one work screen of a {@link ProjX} application in its own
 * frame on the desktop, outside of the work screen management of the application. Closing the
 * frame destroys the work screen.
 */
public class ApplicationFrame extends UIInternalFrame
{
	/** The work screen. */
	private IWorkScreen workScreen;

	/**
	 * Creates a new <code>ApplicationFrame</code> for a work screen.
	 * 
	 * @param pApplication the application
	 * @param pWorkScreen the work screen
	 */
	public ApplicationFrame(ProjX pApplication, IWorkScreen pWorkScreen)
	{
		super(pApplication.getDesktopPane());

		workScreen = pWorkScreen;

		setLayout(new UIBorderLayout());
		setClosable(true);
		setResizable(true);
		setMaximizable(true);
		setIconifiable(true);

		add(pWorkScreen, UIBorderLayout.CENTER);

		// Only the closed event is observed, so the screen is destroyed after the frame has
		// closed, not while it is closing.
		eventWindowClosed().addListener(this, "doClosed");
	}

	/**
	 * Destroys the work screen when the frame was closed.
	 * 
	 * @param pEvent the window event
	 */
	public void doClosed(UIWindowEvent pEvent)
	{
		if (workScreen != null)
		{
			// The field is cleared before notifyDestroy, so a second closed event finds null and
			// cannot destroy the screen twice.
			IWorkScreen screen = workScreen;

			workScreen = null;

			screen.notifyDestroy();
		}
	}

	/**
	 * Creates a work screen of a class and shows it in a new frame.
	 * 
	 * @param pTitle the title of the frame or <code>null</code> for the title of the screen
	 * @param pApplication the application
	 * @param pScreenClass the class of the work screen
	 * @param pParameter the parameters of the screen or <code>null</code>
	 * @return the frame
	 * @throws Throwable if the screen can not be created
	 */
	public static ApplicationFrame show(String pTitle, ProjX pApplication, Class<?> pScreenClass, Map<String, Object> pParameter) throws Throwable
	{
		// The screen class's own class loader is passed, so the screen is loaded from the same
		// loader as pScreenClass.
		IWorkScreen screen = pApplication.loadWorkScreen(pScreenClass.getClassLoader(), pScreenClass.getName(), pApplication, null, pParameter);

		ApplicationFrame frame = new ApplicationFrame(pApplication, screen);
		frame.setTitle(pTitle != null ? pTitle : pApplication.getTitle(screen));

		pApplication.configureFrame(frame);

		frame.pack();
		frame.centerRelativeTo(pApplication.getDesktopPane());
		frame.setVisible(true);

		// notifyVisible comes after setVisible, so the screen is told only once its frame is
		// showing.
		screen.notifyVisible();

		return frame;
	}

	/**
	 * Gets the root package of an application as resource path: the nearest package (of a class or
	 * package name) with an <code>application.xml</code>, otherwise the package itself.
	 * 
	 * @param pName a class or package name, e.g. <code>com.company.app.screens.CustomerWorkScreen</code>
	 * @return the resource path, e.g. <code>/com/company/app</code>, or <code>null</code> for no name
	 */
	public static String getRootPackage(String pName)
	{
		if (pName == null || pName.trim().length() == 0)
		{
			return null;
		}

		String name = pName.trim();

		// A name in resource-path form, such as /com/company/app, is turned into dotted form
		// first.
		if (name.startsWith("/"))
		{
			name = name.substring(1).replace('/', '.');
		}

		int last = name.lastIndexOf('.');

		// A last segment that starts with an upper-case letter is taken as a class name and
		// dropped. For example, com.company.app.screens.CustomerWorkScreen becomes
		// com.company.app.screens, while an all lower-case package name stays whole.
		if (last > 0 && Character.isUpperCase(name.charAt(last + 1)))
		{
			name = name.substring(0, last);
		}

		// The thread's context class loader is tried first, and this class's own loader is used
		// when the thread has none.
		ClassLoader loader = Thread.currentThread().getContextClassLoader();

		if (loader == null)
		{
			loader = ApplicationFrame.class.getClassLoader();
		}

		String pkg = name;

		// Walks from the longest package upward, for example com/company/app/screens and then
		// com/company/app, and stops at the first one with an application.xml. Because of pos > 0,
		// the top segment becomes the empty string and ends the loop.
		while (pkg.length() > 0)
		{
			String path = pkg.replace('.', '/');

			if (loader.getResource(path + "/application.xml") != null)
			{
				return "/" + path;
			}

			int pos = pkg.lastIndexOf('.');

			pkg = pos > 0 ? pkg.substring(0, pos) : "";
		}

		// When no application.xml is found, the package itself is returned as a path.
		return "/" + name.replace('.', '/');
	}

}	// ApplicationFrame
