/*
 * Shows one work screen at a time: each screen is wrapped in a panel, and activating a panel takes
 * the previous work-screen panel out of the desktop area and puts the new one in. Two identity
 * maps track screens and explicit titles per panel, and a list keeps the order of activation that
 * destroyContainer uses to fall back to the panel shown before. init must run first, because it
 * stores the application and registers doConfigureContainer for every opened container. The static
 * configure methods size, style and title frames and panels for any web manager.
 */
package com.obnodor.apps.vaadin;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import com.obnodor.apps.projx.IWorkScreenManager;
import com.obnodor.apps.projx.ProjX;
import com.obnodor.apps.vaadin.web.AbstractWebMenu;

import jvx.rad.application.IContent;
import jvx.rad.application.IWorkScreen;
import jvx.rad.application.IWorkScreenApplication;
import jvx.rad.genui.UIContainer;
import jvx.rad.genui.UIDimension;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.Style;
import jvx.rad.ui.container.IInternalFrame;

/**
 * The <code>PanelWorkScreenManager</code> shows one work screen at a time in the desktop area of
 * the web menu (or the desktop of the application): every work screen gets a panel, and
 * activating a screen puts its panel into the desktop area. Closing the active screen shows the
 * screen that was active before.
 * <p>
 * The static <code>configure...Container</code> methods configure the containers of all web work
 * screen managers.
 */
public class PanelWorkScreenManager implements IWorkScreenManager
{
	/** the default size of frames for work screens without preferred size. */
	public static final int DEFAULT_FRAME_WIDTH = 660;

	/** the default height of frames for work screens without preferred size. */
	public static final int DEFAULT_FRAME_HEIGHT = 510;

	/** the style of work screen panels. */
	public static final String STYLE_WORKSCREEN = "workscreenpanel";

	/** the style of modal frames. */
	public static final String STYLE_MODAL = "modalframe";

	/** the style of status frames. */
	public static final String STYLE_STATUS = "statusframe";

	/** the application. */
	private ProjX application;

	/** the work screens of the containers. */
	private final Map<IContainer, IWorkScreen> screens = new IdentityHashMap<IContainer, IWorkScreen>();

	/** the titles set for the containers. */
	private final Map<IContainer, String> titles = new IdentityHashMap<IContainer, String>();

	/** the containers in the order of activation, the active one last. */
	private final List<IContainer> activation = new ArrayList<IContainer>();

	/** the active container. */
	private IContainer activeContainer;

	/** whether the manager is enabled. */
	private boolean enabled = true;

	/**
	 * Initializes the manager for the application and configures every container that the
	 * application opens.
	 *
	 * @param pProjX the application
	 */
	public void init(ProjX pProjX)
	{
		application = pProjX;

		// The listener is bound by method name, so renaming doConfigureContainer without changing
		// this string stops every container from being configured.
		pProjX.eventOpenContainer().addListener(this, "doConfigureContainer");
	}

	/**
	 * Gets the application.
	 *
	 * @return the application
	 */
	public ProjX getApplication()
	{
		return application;
	}

	/**
	 * Creates the panel for a work screen.
	 *
	 * @param pScreen the work screen
	 * @param pModality the modality, panels are never modal
	 * @return the panel
	 */
	public IContainer createContainer(IWorkScreen pScreen, IWorkScreenApplication.Modality pModality)
	{
		// The modality is ignored: every screen gets a plain panel, which is why isModal reports
		// false for these containers.
		IContainer container = createPanel(pScreen);

		// Registering the panel lets addContainerToDesktop tell work-screen panels apart from
		// other components of the desktop area and lets getTitle find the screen.
		screens.put(container, pScreen);

		return container;
	}

	/**
	 * Creates the panel that shows the work screen in its center.
	 *
	 * @param pScreen the work screen
	 * @return the panel
	 */
	protected IContainer createPanel(IWorkScreen pScreen)
	{
		UIPanel panel = new UIPanel();
		panel.setLayout(new UIBorderLayout());
		panel.setStyle(new Style(STYLE_WORKSCREEN));

		panel.add(pScreen, UIBorderLayout.CENTER);

		return panel;
	}

	/**
	 * Shows a container in the desktop area; it becomes the active container.
	 *
	 * @param pContainer the container
	 */
	public void activate(IContainer pContainer)
	{
		if (pContainer == null)
		{
			return;
		}

		// Removing and appending moves the container to the end and keeps each container once in
		// the list: activating A in [A, B, C] gives [B, C, A].
		activation.remove(pContainer);
		activation.add(pContainer);

		// Reactivating the shown container only refreshes its place in the order and leaves the
		// desktop untouched.
		if (activeContainer != pContainer)
		{
			if (activeContainer != null && activeContainer.getParent() != null)
			{
				// The old panel leaves its parent before the new one is added, so only one screen
				// is visible.
				activeContainer.getParent().remove(activeContainer);
			}

			activeContainer = pContainer;

			// If no desktop area exists, the container still becomes active but is not shown.
			addContainerToDesktop(pContainer);
		}
	}

	/**
	 * Adds a container to the desktop area, in place of the shown one.
	 *
	 * @param pContainer the container
	 */
	protected void addContainerToDesktop(IContainer pContainer)
	{
		IContainer desktop = getDesktopArea();

		// The indexOf check keeps a container that is already shown from being added twice.
		if (desktop != null && desktop.indexOf(pContainer) < 0)
		{
			// Walking backwards keeps the indices of unvisited components valid while components
			// are removed; only registered work-screen panels go, so other content of the area
			// stays.
			for (int i = desktop.getComponentCount() - 1; i >= 0; i--)
			{
				if (screens.containsKey(desktop.getComponent(i)))
				{
					desktop.remove(i);
				}
			}

			// With a border layout the panel goes to the center; other layouts get it without a
			// constraint.
			if (desktop.getLayout() instanceof jvx.rad.ui.layout.IBorderLayout)
			{
				desktop.add(pContainer, UIBorderLayout.CENTER);
			}
			else
			{
				desktop.add(pContainer);
			}
		}
	}

	/**
	 * Gets the area that shows the work screens: the desktop area of the web menu, or the desktop
	 * of the application.
	 *
	 * @return the area
	 */
	protected IContainer getDesktopArea()
	{
		if (application == null)
		{
			return null;
		}

		// The web menu's area wins; a menu of another type or a null area falls back to the
		// application's desktop pane.
		if (application.getMenu() instanceof AbstractWebMenu)
		{
			UIContainer area = ((AbstractWebMenu)application.getMenu()).getDesktopArea();

			if (area != null)
			{
				return area;
			}
		}

		return application.getDesktopPane();
	}

	/**
	 * Gets the active container.
	 *
	 * @return the container or <code>null</code> if no work screen is shown
	 */
	public IContainer getActiveContainer()
	{
		return activeContainer;
	}

	/**
	 * Removes a container. If it was active, the container that was active before is shown.
	 *
	 * @param pContainer the container
	 */
	public void destroyContainer(IContainer pContainer)
	{
		if (pContainer == null)
		{
			return;
		}

		// The container leaves all bookkeeping before a successor is chosen, so it can never be
		// picked as the screen to show again.
		screens.remove(pContainer);
		titles.remove(pContainer);
		activation.remove(pContainer);

		if (pContainer.getParent() != null)
		{
			pContainer.getParent().remove(pContainer);
		}

		if (activeContainer == pContainer)
		{
			// Clearing the field first lets activate treat the successor as a change and add it to
			// the desktop.
			activeContainer = null;

			if (!activation.isEmpty())
			{
				// The last entry is the container activated most recently before: destroying the
				// active C in [A, B, C] leaves [A, B] and shows B, while destroying a hidden
				// container leaves the shown one as it is.
				activate(activation.get(activation.size() - 1));
			}
		}
	}

	/**
	 * Gets whether a container is modal: only modal internal frames are.
	 *
	 * @param pContainer the container
	 * @return <code>true</code> if the container is a modal internal frame
	 */
	public boolean isModal(IContainer pContainer)
	{
		return pContainer instanceof IInternalFrame && ((IInternalFrame)pContainer).isModal();
	}

	/**
	 * Gets the title of a container: the set title or the title of its work screen.
	 *
	 * @param pContainer the container
	 * @return the title
	 */
	public String getTitle(IContainer pContainer)
	{
		if (pContainer instanceof IInternalFrame)
		{
			// Internal frames keep their own title; the titles map only serves other containers
			// such as panels.
			return ((IInternalFrame)pContainer).getTitle();
		}

		String sTitle = titles.get(pContainer);

		// An explicitly set title wins over the application's title for the screen; an unknown
		// container without a set title yields null.
		if (sTitle == null && application != null)
		{
			IWorkScreen screen = screens.get(pContainer);

			if (screen != null)
			{
				sTitle = application.getTitle(screen);
			}
		}

		return sTitle;
	}

	/**
	 * Sets the title of a container.
	 *
	 * @param pContainer the container
	 * @param pTitle the title
	 */
	public void setTitle(IContainer pContainer, String pTitle)
	{
		if (pContainer instanceof IInternalFrame)
		{
			((IInternalFrame)pContainer).setTitle(pTitle);
		}
		else
		{
			titles.put(pContainer, pTitle);
		}
	}

	/**
	 * Sets whether the manager is enabled: a disabled manager keeps the containers as they are.
	 *
	 * @param pEnabled <code>true</code> to enable
	 */
	public void setEnabled(boolean pEnabled)
	{
		enabled = pEnabled;
	}

	/**
	 * Gets whether the manager is enabled.
	 *
	 * @return <code>true</code> if enabled
	 */
	public boolean isEnabled()
	{
		return enabled;
	}

	/**
	 * Removes all containers and releases the application.
	 */
	public void destroy()
	{
		// Iterating a copy avoids ConcurrentModificationException, because destroyContainer
		// removes each entry from screens; destroying the active one may briefly activate another
		// before that one is destroyed in turn.
		for (IContainer cont : new ArrayList<IContainer>(screens.keySet()))
		{
			destroyContainer(cont);
		}

		if (application != null)
		{
			// Unregistering stops containers opened later from being configured by this manager.
			application.eventOpenContainer().removeListener(this);
		}

		activeContainer = null;
	}

	/**
	 * Configures a container that the application opens.
	 *
	 * @param pProjX the application
	 * @param pContainer the container
	 * @param pContent the content of the container
	 */
	public void doConfigureContainer(ProjX pProjX, IContainer pContainer, IContent pContent)
	{
		// Status dialogs are recognized first; everything else is configured as a work screen
		// container without centering.
		if (!configureStatusContainer(this, pProjX, pContainer, pContent))
		{
			configureWorkScreenContainer(this, pProjX, pContainer, pContent, false);
		}
	}

	/**
	 * Configures a modal dialog: an internal frame that the manager reports modal is shown alone in
	 * front of the desktop, centered and with the size of its content.
	 *
	 * @param pManager the work screen manager
	 * @param pProjX the application
	 * @param pContainer the container
	 * @param pContent the content
	 * @return <code>true</code> if the container is a modal dialog and is configured
	 */
	public static boolean configureModalContainer(IWorkScreenManager pManager, ProjX pProjX, IContainer pContainer, IContent pContent)
	{
		if (!(pContainer instanceof IInternalFrame) || !pManager.isModal(pContainer))
		{
			return false;
		}

		IInternalFrame frame = (IInternalFrame)pContainer;

		Style.addStyleNames(frame, STYLE_MODAL);

		frame.setMaximizable(false);
		frame.setIconifiable(false);

		applyPreferredSize(frame, pContent);

		frame.centerRelativeTo(pProjX.getDesktopPane());

		return true;
	}

	/**
	 * Configures a status dialog: an internal frame whose content is no work screen (a message, an
	 * error or a progress) can not be resized, gets the size of its content and is centered.
	 *
	 * @param pManager the work screen manager
	 * @param pProjX the application
	 * @param pContainer the container
	 * @param pContent the content
	 * @return <code>true</code> if the container shows a status and is configured
	 */
	public static boolean configureStatusContainer(IWorkScreenManager pManager, ProjX pProjX, IContainer pContainer, IContent pContent)
	{
		// Any internal frame whose content is not a work screen counts as a status dialog,
		// including one with null content.
		if (!(pContainer instanceof IInternalFrame) || pContent instanceof IWorkScreen)
		{
			return false;
		}

		IInternalFrame frame = (IInternalFrame)pContainer;

		Style.addStyleNames(frame, STYLE_STATUS);

		frame.setResizable(false);
		frame.setMaximizable(false);
		frame.setIconifiable(false);

		if (pContent != null && pContent.isPreferredSizeSet())
		{
			frame.setPreferredSize(pContent.getPreferredSize());
		}

		// Packing before centering lets the centering use the final size.
		frame.pack();
		frame.centerRelativeTo(pProjX.getDesktopPane());

		return true;
	}

	/**
	 * Configures the container of a work screen: the title of the screen, and for internal frames
	 * the size of the screen (or the default size 660 x 510).
	 *
	 * @param pManager the work screen manager
	 * @param pProjX the application
	 * @param pContainer the container
	 * @param pContent the content
	 * @param pCenter <code>true</code> to center internal frames on the desktop
	 */
	public static void configureWorkScreenContainer(IWorkScreenManager pManager, ProjX pProjX, IContainer pContainer, IContent pContent, boolean pCenter)
	{
		if (pContent instanceof IWorkScreen)
		{
			String sTitle = pProjX.getTitle(pContent);

			// A null title leaves any existing title of the container untouched.
			if (sTitle != null)
			{
				pManager.setTitle(pContainer, sTitle);
			}
		}

		if (pContainer instanceof IInternalFrame)
		{
			IInternalFrame frame = (IInternalFrame)pContainer;

			applyPreferredSize(frame, pContent);

			if (pCenter)
			{
				frame.centerRelativeTo(pProjX.getDesktopPane());
			}
		}
		else
		{
			// Non-frame containers, such as the panels of createPanel, get the work-screen style
			// added.
			Style.addStyleNames(pContainer, STYLE_WORKSCREEN);
		}
	}

	/**
	 * Sets the preferred size of a frame: the preferred size of the content, or the default size.
	 *
	 * @param pFrame the frame
	 * @param pContent the content
	 */
	private static void applyPreferredSize(IComponent pFrame, IContent pContent)
	{
		// The content's size wins even over a size already set on the frame; content without a
		// size keeps the frame's own size, and only when neither is set does the frame get 660 x
		// 510.
		if (pContent != null && pContent.isPreferredSizeSet())
		{
			pFrame.setPreferredSize(pContent.getPreferredSize());
		}
		else if (!pFrame.isPreferredSizeSet())
		{
			pFrame.setPreferredSize(new UIDimension(DEFAULT_FRAME_WIDTH, DEFAULT_FRAME_HEIGHT));
		}
	}

}	// PanelWorkScreenManager
