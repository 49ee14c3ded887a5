package com.obnodor.rad.ui.vaadin.impl.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import com.obnodor.rad.ui.vaadin.impl.VaadinComponent;
import com.obnodor.rad.ui.vaadin.impl.VaadinImage;
import com.vaadin.data.provider.AbstractBackEndHierarchicalDataProvider;
import com.vaadin.data.provider.HierarchicalQuery;
import com.vaadin.server.Resource;
import com.vaadin.ui.Tree;

import jvx.rad.model.IChangeableDataRow;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataPage;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.TreePath;
import jvx.rad.ui.IImage;
import jvx.rad.ui.control.INodeFormatter;
import jvx.rad.ui.control.ITree;
import jvx.rad.util.ExceptionHandler;

/**
 * The Vaadin implementation of {@link ITree}: a Vaadin {@link Tree} over the levels of its data books. The
 * first book gives the top nodes, each further book the children of a row of the book before (its data
 * page for that master row); a self joined last book continues as deep as its rows go. A node shows the
 * first text value of its row, its image comes from the node formatter. Selecting a node selects the rows
 * along its path in the books.
 */
public class VaadinTree extends VaadinComponent<Tree<VaadinTree.Node>> implements ITree
{
	/** the data books, one for each level. */
	private IDataBook[] dataBooks = new IDataBook[0];

	/** the node formatter. */
	private INodeFormatter nodeFormatter;

	/** whether a node without children is shown as end node. */
	private boolean detectEndNode = true;

	/** whether the tree is being filled or selects rows. */
	private boolean synchronizing;

	/** the invisible root node, parent of the top nodes. */
	private Node root = new Node(null, -1, null, -1);

	/**
	 * Creates a new tree.
	 */
	public VaadinTree()
	{
		super(new Tree<Node>());

		resource.addStyleName("jvxtree");
		resource.setDataProvider(new AbstractBackEndHierarchicalDataProvider<Node, Void>()
		{
			@Override
			protected Stream<Node> fetchChildrenFromBackEnd(HierarchicalQuery<Node, Void> pQuery)
			{
				return pQuery.getParentOptional().orElse(root).children().stream().skip(pQuery.getOffset()).limit(pQuery.getLimit());
			}

			@Override
			public int getChildCount(HierarchicalQuery<Node, Void> pQuery)
			{
				return pQuery.getParentOptional().orElse(root).children().size();
			}

			@Override
			public boolean hasChildren(Node pNode)
			{
				if (!detectEndNode && (pNode.level + 1 < dataBooks.length || bookOf(pNode.level).isSelfJoined()))
				{
					return true;
				}

				return !pNode.children().isEmpty();
			}
		});
		resource.setItemCaptionGenerator(pNode -> getNodeText(pNode.row, pNode.level));
		resource.setItemIconGenerator(this::getNodeIcon);
		resource.addSelectionListener(pEvent -> selectionChanged(pEvent.getFirstSelectedItem().orElse(null)));
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isDetectEndNode()
	{
		return detectEndNode;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setDetectEndNode(boolean pDetectEndNode)
	{
		detectEndNode = pDetectEndNode;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setNodeFormatter(INodeFormatter pNodeFormatter)
	{
		nodeFormatter = pNodeFormatter;

		notifyRepaint();
	}

	/**
	 * {@inheritDoc}
	 */
	public IDataBook[] getDataBooks()
	{
		return dataBooks.clone();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setDataBooks(IDataBook... pDataBooks)
	{
		for (IDataBook book : dataBooks)
		{
			book.removeControl(this);
		}

		dataBooks = pDataBooks == null ? new IDataBook[0] : pDataBooks.clone();

		for (IDataBook book : dataBooks)
		{
			book.addControl(this);
		}

		notifyRepaint();
	}

	/**
	 * Gets the data book of the selected node, the first book without selection.
	 *
	 * @return the data book or <code>null</code> without books
	 */
	public IDataBook getActiveDataBook()
	{
		Node node = resource.getSelectedItems().stream().findFirst().orElse(null);

		if (node != null && dataBooks.length > 0)
		{
			return bookOf(node.level);
		}

		return dataBooks.length > 0 ? dataBooks[0] : null;
	}

	/**
	 * Gets the data book of a tree level: the last book for the levels of a self joined book.
	 *
	 * @param pLevel the level
	 * @return the data book
	 */
	private IDataBook bookOf(int pLevel)
	{
		return dataBooks[Math.min(pLevel, dataBooks.length - 1)];
	}

	/**
	 * Gets the text of a node: the first text value of the row, or the value of its first column.
	 *
	 * @param pRow the row
	 * @param pLevel the level
	 * @return the text
	 */
	private String getNodeText(IDataRow pRow, int pLevel)
	{
		try
		{
			String[] columns = bookOf(pLevel).getRowDefinition().getColumnNames();

			for (String column : columns)
			{
				Object value = pRow.getValue(column);

				if (value instanceof String)
				{
					return (String)value;
				}
			}

			String text = columns.length > 0 ? pRow.getValueAsString(columns[0]) : null;

			return text == null ? "" : text;
		}
		catch (ModelException me)
		{
			return "";
		}
	}

	/**
	 * Gets the icon of a node from the node formatter.
	 *
	 * @param pNode the node
	 * @return the icon or <code>null</code> for the default
	 */
	private Resource getNodeIcon(Node pNode)
	{
		if (nodeFormatter == null)
		{
			return null;
		}

		try
		{
			IDataBook book = bookOf(pNode.level);
			IDataPage page = pNode.row instanceof IChangeableDataRow ? ((IChangeableDataRow)pNode.row).getDataPage() : book.getDataPage();

			IImage image = nodeFormatter.getNodeImage(book, page, pNode.row, null, pNode.index, resource.isExpanded(pNode), pNode.children().isEmpty());

			if (image != null && image.getResource() instanceof Resource)
			{
				return (Resource)image.getResource();
			}

			return image == null || image.getImageName() == null ? null : VaadinImage.createResource(image.getImageName());
		}
		catch (ModelException me)
		{
			return null;
		}
	}

	/**
	 * Selects the rows along the path of the selected node.
	 *
	 * @param pNode the selected node or <code>null</code>
	 */
	private void selectionChanged(Node pNode)
	{
		if (synchronizing || pNode == null)
		{
			return;
		}

		List<Node> path = new ArrayList<Node>();

		for (Node node = pNode; node != null && node.level >= 0; node = node.parent)
		{
			path.add(0, node);
		}

		synchronizing = true;

		try
		{
			for (Node node : path)
			{
				IDataBook book = bookOf(node.level);

				if (book.isSelfJoined() && node.level >= dataBooks.length - 1)
				{
					book.setTreePath(node.parentTreePath());
				}

				if (book.getSelectedRow() != node.index)
				{
					book.setSelectedRow(node.index);
				}
			}
		}
		catch (Throwable th)
		{
			ExceptionHandler.raise(th);
		}
		finally
		{
			synchronizing = false;
		}
	}

	/**
	 * Shows the current rows of the data books; the expanded and selected nodes stay, as nodes at the same
	 * place are equal.
	 */
	public void notifyRepaint()
	{
		if (synchronizing)
		{
			return;
		}

		synchronizing = true;

		try
		{
			root = new Node(null, -1, null, -1);

			resource.getDataProvider().refreshAll();
		}
		finally
		{
			synchronizing = false;
		}
	}

	/**
	 * The nodes are not edited: there is nothing to save.
	 */
	public void saveEditing()
	{
		// the nodes are not edited
	}

	/**
	 * The nodes are not edited: there is nothing to cancel.
	 */
	public void cancelEditing()
	{
		// the nodes are not edited
	}

	//****************************************************************
	// Subclass definition
	//****************************************************************

	/**
	 * A node: a row of the data book of its level. Nodes with the same level and indexes on the way from the
	 * root are equal.
	 */
	public final class Node
	{
		/** the parent node. */
		private final Node parent;

		/** the level (index of the data book), -1 for the root. */
		private final int level;

		/** the row. */
		private final IDataRow row;

		/** the row index in its page. */
		private final int index;

		/** the child nodes, loaded on demand. */
		private List<Node> children;

		/**
		 * Creates a node.
		 *
		 * @param pParent the parent
		 * @param pLevel the level
		 * @param pRow the row
		 * @param pIndex the row index
		 */
		private Node(Node pParent, int pLevel, IDataRow pRow, int pIndex)
		{
			parent = pParent;
			level = pLevel;
			row = pRow;
			index = pIndex;
		}

		/**
		 * Gets the row of the node.
		 *
		 * @return the row, <code>null</code> for the root
		 */
		public IDataRow getDataRow()
		{
			return row;
		}

		/**
		 * Gets the tree path of the rows of a self joined data book down to this node's parent.
		 *
		 * @return the tree path
		 */
		private TreePath parentTreePath()
		{
			List<Integer> indexes = new ArrayList<Integer>();

			for (Node node = parent; node != null && node.level >= dataBooks.length - 1; node = node.parent)
			{
				indexes.add(0, Integer.valueOf(node.index));
			}

			int[] path = new int[indexes.size()];

			for (int i = 0; i < path.length; i++)
			{
				path[i] = indexes.get(i).intValue();
			}

			return new TreePath(path);
		}

		/**
		 * Gets the children, loading them from the data page of the next level.
		 *
		 * @return the children
		 */
		private List<Node> children()
		{
			if (children == null)
			{
				children = new ArrayList<Node>();

				int childLevel = level + 1;

				try
				{
					IDataPage page = null;

					if (dataBooks.length == 0)
					{
						page = null;
					}
					else if (level < 0)
					{
						if (dataBooks[0].isOpen())
						{
							page = dataBooks[0].isSelfJoined() ? dataBooks[0].getDataPage(new TreePath(new int[0])) : dataBooks[0].getDataPage();
						}
					}
					else if (childLevel < dataBooks.length)
					{
						page = dataBooks[childLevel].getDataPageWithRootRow(row);
					}
					else if (bookOf(level).isSelfJoined())
					{
						page = bookOf(level).getDataPage(row);
					}

					if (page != null)
					{
						page.fetchAll();

						for (int i = 0, count = page.getRowCount(); i < count; i++)
						{
							children.add(new Node(this, childLevel, page.getDataRow(i), i));
						}
					}
				}
				catch (ModelException me)
				{
					ExceptionHandler.raise(me);
				}
			}

			return children;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean equals(Object pObject)
		{
			if (!(pObject instanceof Node))
			{
				return false;
			}

			Node other = (Node)pObject;

			return level == other.level && index == other.index && (level < 0 || Objects.equals(parent, other.parent));
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public int hashCode()
		{
			return parent == null ? 0 : parent.hashCode() * 31 + index;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public String toString()
		{
			return row == null ? "" : getNodeText(row, level);
		}

	}	// Node

}	// VaadinTree
