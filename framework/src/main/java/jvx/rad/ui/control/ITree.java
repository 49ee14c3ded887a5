package jvx.rad.ui.control;

import jvx.rad.model.ui.ITreeControl;
import jvx.rad.ui.IComponent;

/**
 * The <code>ITree</code> is the platform independent definition of a tree that shows the rows of a chain of data books (each book a level, joined by their master references).
 */
public interface ITree extends IComponent, ITreeControl
{
	/**
	 * Tells whether nodes without children are detected (and shown without expand handle) before they are expanded.
	 * 
	 * @return whether nodes without children are detected (and shown without expand handle) before they are expanded
	 */
	public boolean isDetectEndNode();

	/**
	 * Sets whether nodes without children are detected (and shown without expand handle) before they are expanded.
	 * 
	 * @param pDetectEndNode the detect end node
	 */
	public void setDetectEndNode(boolean pDetectEndNode);

	/**
	 * Sets the formatter of the node images (<code>null</code> for the default images).
	 * 
	 * @param pNodeFormatter the node formatter
	 */
	public void setNodeFormatter(INodeFormatter pNodeFormatter);
}
