package jvx.rad.ui.container;

import jvx.rad.ui.IContainer;

/**
 * The <code>IToolBarPanel</code> is the platform independent definition of a panel that holds tool bars around its content.
 */
public interface IToolBarPanel extends IContainer
{
	/**
	 * Adds a tool bar at the end.
	 * 
	 * @param pToolBar the tool bar
	 */
	public void addToolBar(IToolBar pToolBar);

	/**
	 * Adds a tool bar at the given position (-1 for the end).
	 * 
	 * @param pToolBar the tool bar
	 * @param pIndex the index
	 */
	public void addToolBar(IToolBar pToolBar, int pIndex);

	/**
	 * Removes the tool bar at the given position.
	 * 
	 * @param pIndex the index
	 */
	public void removeToolBar(int pIndex);

	/**
	 * Removes the given tool bar.
	 * 
	 * @param pToolBar the tool bar
	 */
	public void removeToolBar(IToolBar pToolBar);

	/**
	 * Removes all tool bars.
	 */
	public void removeAllToolBars();

	/**
	 * Gets the number of tool bars.
	 * 
	 * @return the number of tool bars
	 */
	public int getToolBarCount();

	/**
	 * Gets the tool bar at the given position.
	 * 
	 * @param pIndex the index
	 * @return the tool bar at the given position
	 */
	public IToolBar getToolBar(int pIndex);

	/**
	 * Gets the position of the given tool bar, or -1.
	 * 
	 * @param pToolBar the tool bar
	 * @return the position of the given tool bar, or -1
	 */
	public int indexOfToolBar(IToolBar pToolBar);
}
