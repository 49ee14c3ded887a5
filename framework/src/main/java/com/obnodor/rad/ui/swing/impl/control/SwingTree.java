/*
 * Shows one or more data books as a tree in a JVxTree and lets a node formatter supply the icon of
 * each node; all other calls pass straight to the JVxTree. The formatter is read at paint time, so
 * setting it only stores it and repaints the tree.
 */
package com.obnodor.rad.ui.swing.impl.control;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

import com.obnodor.rad.ui.swing.ext.JVxTree;
import com.obnodor.rad.ui.swing.impl.SwingComponent;
import com.obnodor.rad.ui.swing.impl.SwingUtil;

import jvx.rad.model.IChangeableDataRow;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataPage;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.ui.IImage;
import jvx.rad.ui.control.INodeFormatter;
import jvx.rad.ui.control.ITree;

/**
 * The Swing implementation of {@link ITree}, backed by a {@link JVxTree}; node images come from the node
 * formatter.
 */
public class SwingTree extends SwingComponent<JVxTree> implements ITree
{
	/** the node formatter. */
	private INodeFormatter nodeFormatter;

	/**
	 * Creates a tree.
	 */
	public SwingTree()
	{
		super(new JVxTree());

		resource.getJTree().setCellRenderer(new DefaultTreeCellRenderer()
		{
			@Override
			public Component getTreeCellRendererComponent(JTree pTree, Object pValue, boolean pSelected, boolean pExpanded,
														  boolean pLeaf, int pRow, boolean pFocus)
			{
				// The default renderer first sets the text, colors and default icon, which stay
				// unless the formatter supplies an image.
				Component comp = super.getTreeCellRendererComponent(pTree, pValue, pSelected, pExpanded, pLeaf, pRow, pFocus);

				IDataBook book = resource.getNodeDataBook(pValue);
				IDataRow row = resource.getNodeDataRow(pValue);

				// Nodes that do not resolve to both a data book and a row keep the default
				// rendering.
				if (nodeFormatter != null && book != null && row != null)
				{
					try
					{
						// A changeable row knows its own data page; for other rows the book's
						// current page is passed.
						IDataPage page = row instanceof IChangeableDataRow ? ((IChangeableDataRow)row).getDataPage() : book.getDataPage();

						// No column name is passed, and the tree supplies the row index of the
						// node.
						IImage image = nodeFormatter.getNodeImage(book, page, row, null, resource.getNodeRowIndex(pValue), pExpanded, pLeaf);

						if (image != null)
						{
							setIcon(SwingUtil.toIcon(image));
						}
					}
					catch (ModelException me)
					{
						// the default icon is shown
					}
				}

				// The super call returns this renderer, so the icon set above is on the returned
				// component.
				return comp;
			}
		});
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Component getEventComponent()
	{
		return resource.getJTree();
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isDetectEndNode()
	{
		return resource.isDetectEndNode();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setDetectEndNode(boolean pDetectEndNode)
	{
		resource.setDetectEndNode(pDetectEndNode);
	}

	/**
	 * {@inheritDoc}
	 */
	public void setNodeFormatter(INodeFormatter pNodeFormatter)
	{
		nodeFormatter = pNodeFormatter;
		resource.getJTree().repaint();
	}

	/**
	 * {@inheritDoc}
	 */
	public IDataBook[] getDataBooks()
	{
		return resource.getDataBooks();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setDataBooks(IDataBook... pDataBooks)
	{
		resource.setDataBooks(pDataBooks);
	}

	/**
	 * {@inheritDoc}
	 */
	public IDataBook getActiveDataBook()
	{
		return resource.getActiveDataBook();
	}

	/**
	 * {@inheritDoc}
	 */
	public void notifyRepaint()
	{
		resource.notifyRepaint();
	}

	/**
	 * {@inheritDoc}
	 */
	public void saveEditing() throws ModelException
	{
		resource.saveEditing();
	}

	/**
	 * {@inheritDoc}
	 */
	public void cancelEditing()
	{
		resource.cancelEditing();
	}
}
