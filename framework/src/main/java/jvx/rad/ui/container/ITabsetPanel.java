package jvx.rad.ui.container;

import jvx.rad.ui.IContainer;
import jvx.rad.ui.IImage;
import jvx.rad.ui.event.TabsetHandler;
import jvx.rad.ui.event.type.tabset.ITabActivatedListener;
import jvx.rad.ui.event.type.tabset.ITabClosedListener;
import jvx.rad.ui.event.type.tabset.ITabDeactivatedListener;
import jvx.rad.ui.event.type.tabset.ITabMovedListener;

/**
 * The <code>ITabsetPanel</code> is the platform independent definition of a panel that shows one of its components at a time, chosen with tabs. The constraints of a component are the text of its tab.
 */
public interface ITabsetPanel extends IContainer
{
	/** The tabs are above the content. */
	public static final int PLACEMENT_TOP = 1;

	/** The tabs are left of the content. */
	public static final int PLACEMENT_LEFT = 2;

	/** The tabs are below the content. */
	public static final int PLACEMENT_BOTTOM = 3;

	/** The tabs are right of the content. */
	public static final int PLACEMENT_RIGHT = 4;

	/** The tabs are wrapped into more rows when they do not fit. */
	public static final int TAB_LAYOUT_WRAP = 0;

	/** The tabs are scrolled when they do not fit. */
	public static final int TAB_LAYOUT_SCROLL = 1;

	/**
	 * Gets the index of the selected tab, or -1 if no tab is selected.
	 * 
	 * @return the index of the selected tab, or -1 if no tab is selected
	 */
	public int getSelectedIndex();

	/**
	 * Selects the tab with the given index.
	 * 
	 * @param pIndex the index
	 */
	public void setSelectedIndex(int pIndex);

	/**
	 * Gets the placement of the tabs: one of the PLACEMENT_* constants.
	 * 
	 * @return the placement of the tabs: one of the PLACEMENT_* constants
	 */
	public int getTabPlacement();

	/**
	 * Sets the placement of the tabs: one of the PLACEMENT_* constants.
	 * 
	 * @param pPlacement the placement
	 */
	public void setTabPlacement(int pPlacement);

	/**
	 * Gets what happens when the tabs do not fit: TAB_LAYOUT_WRAP or TAB_LAYOUT_SCROLL.
	 * 
	 * @return what happens when the tabs do not fit: TAB_LAYOUT_WRAP or TAB_LAYOUT_SCROLL
	 */
	public int getTabLayoutPolicy();

	/**
	 * Sets what happens when the tabs do not fit: TAB_LAYOUT_WRAP or TAB_LAYOUT_SCROLL.
	 * 
	 * @param pLayoutPolicy the layout policy
	 */
	public void setTabLayoutPolicy(int pLayoutPolicy);

	/**
	 * Tells whether the tabs can be moved with the mouse.
	 * 
	 * @return whether the tabs can be moved with the mouse
	 */
	public boolean isDraggable();

	/**
	 * Sets whether the tabs can be moved with the mouse.
	 * 
	 * @param pDraggable the draggable
	 */
	public void setDraggable(boolean pDraggable);

	/**
	 * Tells whether the keys for switching between the tabs are enabled.
	 * 
	 * @return whether the keys for switching between the tabs are enabled
	 */
	public boolean isNavigationKeysEnabled();

	/**
	 * Sets whether the keys for switching between the tabs are enabled.
	 * 
	 * @param pEnabled the enabled
	 */
	public void setNavigationKeysEnabled(boolean pEnabled);

	/**
	 * Tells whether the tab at the given position can be closed by the user.
	 * 
	 * @param pTabPosition the tab position
	 * @return whether the tab at the given position can be closed by the user
	 */
	public boolean isClosableAt(int pTabPosition);

	/**
	 * Sets whether the tab at the given position can be closed by the user.
	 * 
	 * @param pTabPosition the tab position
	 * @param pClosable the closable
	 */
	public void setClosableAt(int pTabPosition, boolean pClosable);

	/**
	 * Tells whether the tab at the given position is enabled.
	 * 
	 * @param pTabPosition the tab position
	 * @return whether the tab at the given position is enabled
	 */
	public boolean isEnabledAt(int pTabPosition);

	/**
	 * Sets whether the tab at the given position is enabled.
	 * 
	 * @param pTabPosition the tab position
	 * @param pEnabled the enabled
	 */
	public void setEnabledAt(int pTabPosition, boolean pEnabled);

	/**
	 * Tells whether the tab at the given position is visible.
	 * 
	 * @param pTabPosition the tab position
	 * @return whether the tab at the given position is visible
	 */
	public boolean isVisibleAt(int pTabPosition);

	/**
	 * Sets whether the tab at the given position is visible.
	 * 
	 * @param pTabPosition the tab position
	 * @param pVisible the visible
	 */
	public void setVisibleAt(int pTabPosition, boolean pVisible);

	/**
	 * Gets the text of the tab at the given position.
	 * 
	 * @param pIndex the index
	 * @return the text of the tab at the given position
	 */
	public String getTextAt(int pIndex);

	/**
	 * Sets the text of the tab at the given position.
	 * 
	 * @param pIndex the index
	 * @param pText the text
	 */
	public void setTextAt(int pIndex, String pText);

	/**
	 * Gets the image of the tab at the given position.
	 * 
	 * @param pIndex the index
	 * @return the image of the tab at the given position
	 */
	public IImage getIconAt(int pIndex);

	/**
	 * Sets the image of the tab at the given position.
	 * 
	 * @param pIndex the index
	 * @param pImage the image
	 */
	public void setIconAt(int pIndex, IImage pImage);

	/**
	 * Gets the handler of activated tabs.
	 * 
	 * @return the handler of activated tabs
	 */
	public TabsetHandler<ITabActivatedListener> eventTabActivated();

	/**
	 * Gets the handler of deactivated tabs.
	 * 
	 * @return the handler of deactivated tabs
	 */
	public TabsetHandler<ITabDeactivatedListener> eventTabDeactivated();

	/**
	 * Gets the handler of closed tabs.
	 * 
	 * @return the handler of closed tabs
	 */
	public TabsetHandler<ITabClosedListener> eventTabClosed();

	/**
	 * Gets the handler of moved tabs.
	 * 
	 * @return the handler of moved tabs
	 */
	public TabsetHandler<ITabMovedListener> eventTabMoved();
}
