/*
 * Wraps a platform tree created by the factory and forwards every call to it without keeping
 * state. The data books are passed as one array in the order given, and the active data book is
 * always read back from the platform tree instead of being tracked here.
 */
package jvx.rad.genui.control;

import jvx.rad.genui.UIComponent;
import jvx.rad.genui.UIFactoryManager;
import jvx.rad.model.IDataBook;
import jvx.rad.model.ModelException;
import jvx.rad.ui.control.INodeFormatter;
import jvx.rad.ui.control.ITree;

/**
 * The <code>UITree</code> is a generic tree that shows the rows of self joined or master/detail data
 * books as nodes.
 */
public class UITree extends UIComponent<ITree> implements ITree
{
	/**
	 * Creates a new <code>UITree</code>.
	 */
	public UITree()
	{
		super(UIFactoryManager.getFactory().createTree());
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isDetectEndNode()
	{
		return uiResource.isDetectEndNode();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setDetectEndNode(boolean pDetectEndNode)
	{
		uiResource.setDetectEndNode(pDetectEndNode);
	}

	/**
	 * {@inheritDoc}
	 */
	public void setNodeFormatter(INodeFormatter pNodeFormatter)
	{
		uiResource.setNodeFormatter(pNodeFormatter);
	}

	/**
	 * {@inheritDoc}
	 */
	public IDataBook[] getDataBooks()
	{
		return uiResource.getDataBooks();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setDataBooks(IDataBook... pDataBooks)
	{
		// The varargs array is forwarded as is, so a call without arguments passes an empty array,
		// not null.
		uiResource.setDataBooks(pDataBooks);
	}

	/**
	 * {@inheritDoc}
	 */
	public IDataBook getActiveDataBook()
	{
		return uiResource.getActiveDataBook();
	}

	/**
	 * {@inheritDoc}
	 */
	public void notifyRepaint()
	{
		uiResource.notifyRepaint();
	}

	/**
	 * {@inheritDoc}
	 */
	public void saveEditing() throws ModelException
	{
		uiResource.saveEditing();
	}

	/**
	 * {@inheritDoc}
	 */
	public void cancelEditing()
	{
		uiResource.cancelEditing();
	}
}
