package com.obnodor.rad.ui.swing.ext;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataPage;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.ui.ITreeControl;
import jvx.rad.util.ExceptionHandler;

/**
 * A tree that shows master/detail data books in a scroll pane: the first data book gives the top level
 * nodes, each further data book the children of a row of the data book before it (its detail page). A
 * self joined data book continues over its tree path. Selecting a node selects the rows along its path.
 */
public class JVxTree extends JScrollPane implements ITreeControl, Runnable
{
	/** the tree. */
	private final JTree tree;

	/** the data books. */
	private IDataBook[] dataBooks = new IDataBook[0];

	/** whether nodes can be edited. */
	private boolean editable;

	/** whether nodes without children show as end nodes. */
	private boolean detectEndNode = true;

	/** whether a repaint is already queued. */
	private boolean repaintQueued;

	/** whether the selection is being synchronized. */
	private boolean synchronizing;

	/** the root node. */
	private final Node root = new Node(null, -1, null, -1);

	/**
	 * Creates an empty tree.
	 */
	public JVxTree()
	{
		tree = new JTree(new DataBookTreeModel());
		tree.setRootVisible(false);
		tree.setShowsRootHandles(true);
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		tree.addTreeSelectionListener(pEvent -> selectionChanged(pEvent.getNewLeadSelectionPath()));

		setViewportView(tree);
	}

	/**
	 * Gets the tree.
	 *
	 * @return the tree
	 */
	public JTree getJTree()
	{
		return tree;
	}

	/**
	 * Whether nodes can be edited.
	 *
	 * @return <code>true</code> if editable
	 */
	public boolean isEditable()
	{
		return editable;
	}

	/**
	 * Sets whether nodes can be edited.
	 *
	 * @param pEditable <code>true</code> if editable
	 */
	public void setEditable(boolean pEditable)
	{
		editable = pEditable;
		tree.setEditable(pEditable);
	}

	/**
	 * Whether nodes without children show as end nodes.
	 *
	 * @return <code>true</code> if end nodes are detected
	 */
	public boolean isDetectEndNode()
	{
		return detectEndNode;
	}

	/**
	 * Sets whether nodes without children show as end nodes.
	 *
	 * @param pDetectEndNode <code>true</code> to detect end nodes
	 */
	public void setDetectEndNode(boolean pDetectEndNode)
	{
		detectEndNode = pDetectEndNode;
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
	 * {@inheritDoc}
	 */
	public IDataBook getActiveDataBook()
	{
		Object node = tree.getLastSelectedPathComponent();

		if (node instanceof Node && ((Node)node).level >= 0)
		{
			return dataBooks[Math.min(((Node)node).level, dataBooks.length - 1)];
		}

		return dataBooks.length > 0 ? dataBooks[0] : null;
	}

	/**
	 * Gets the data row of a tree node.
	 *
	 * @param pNode a node of the tree model
	 * @return the row or <code>null</code> for the root
	 */
	public IDataRow getNodeDataRow(Object pNode)
	{
		return pNode instanceof Node ? ((Node)pNode).row : null;
	}

	/**
	 * Gets the data book of a tree node.
	 *
	 * @param pNode a node of the tree model
	 * @return the data book or <code>null</code> for the root
	 */
	public IDataBook getNodeDataBook(Object pNode)
	{
		return pNode instanceof Node && ((Node)pNode).level >= 0 && dataBooks.length > 0 ? bookOf(((Node)pNode).level) : null;
	}

	/**
	 * Gets the index of a tree node in its data page.
	 *
	 * @param pNode a node of the tree model
	 * @return the row index or -1 for the root
	 */
	public int getNodeRowIndex(Object pNode)
	{
		return pNode instanceof Node ? ((Node)pNode).index : -1;
	}

	/**
	 * Gets the data book of a tree level.
	 *
	 * @param pLevel the level
	 * @return the data book
	 */
	private IDataBook bookOf(int pLevel)
	{
		return dataBooks[Math.min(pLevel, dataBooks.length - 1)];
	}

	/**
	 * Gets the text of a node: the value of the first shown column.
	 *
	 * @param pRow the row
	 * @param pLevel the level
	 * @return the text
	 */
	protected String getNodeText(IDataRow pRow, int pLevel)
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

			return columns.length > 0 ? pRow.getValueAsString(columns[0]) : "";
		}
		catch (ModelException me)
		{
			return "";
		}
	}

	/**
	 * Selects the rows along the path of the selected node.
	 *
	 * @param pPath the selected path
	 */
	private void selectionChanged(TreePath pPath)
	{
		if (synchronizing || pPath == null)
		{
			return;
		}

		try
		{
			Object[] nodes = pPath.getPath();

			for (int i = 1; i < nodes.length; i++)
			{
				Node node = (Node)nodes[i];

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
	}

	/**
	 * {@inheritDoc}
	 */
	public void notifyRepaint()
	{
		if (!repaintQueued)
		{
			repaintQueued = true;
			SwingUtilities.invokeLater(this);
		}
	}

	/**
	 * Shows the current rows of the data books, keeping the expanded nodes.
	 */
	public void run()
	{
		repaintQueued = false;

		synchronizing = true;

		try
		{
			List<TreePath> expanded = new ArrayList<TreePath>();

			for (int i = 0; i < tree.getRowCount(); i++)
			{
				if (tree.isExpanded(i))
				{
					expanded.add(tree.getPathForRow(i));
				}
			}

			TreePath selected = tree.getSelectionPath();

			root.children = null;

			tree.setModel(new DataBookTreeModel());

			for (TreePath path : expanded)
			{
				tree.expandPath(path);
			}

			if (selected != null)
			{
				int row = tree.getRowForPath(selected);

				tree.setSelectionPath(row >= 0 ? tree.getPathForRow(row) : selected);
			}
		}
		finally
		{
			synchronizing = false;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void saveEditing() throws ModelException
	{
		tree.stopEditing();
	}

	/**
	 * {@inheritDoc}
	 */
	public void cancelEditing()
	{
		tree.cancelEditing();
	}

	/**
	 * A node: a row of the data book of its level.
	 */
	private final class Node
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
		 * Gets the tree path of the rows of a self joined data book down to this node's parent.
		 *
		 * @return the tree path
		 */
		private jvx.rad.model.TreePath parentTreePath()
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

			return new jvx.rad.model.TreePath(path);
		}

		/**
		 * Gets the children, loading them from the data book page.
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
						page = dataBooks[0].isOpen() ? dataBooks[0].getDataPage() : null;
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

			Node node = (Node)pObject;

			return level == node.level && index == node.index
				   && (parent == null ? node.parent == null : parent.equals(node.parent));
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public int hashCode()
		{
			return (parent == null ? 0 : parent.hashCode() * 31) + level * 31 + index;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public String toString()
		{
			return row == null ? "" : getNodeText(row, level);
		}
	}

	/**
	 * The tree model over the nodes.
	 */
	private final class DataBookTreeModel implements TreeModel
	{
		/** {@inheritDoc} */
		public Object getRoot()
		{
			return root;
		}

		/** {@inheritDoc} */
		public Object getChild(Object pParent, int pIndex)
		{
			return ((Node)pParent).children().get(pIndex);
		}

		/** {@inheritDoc} */
		public int getChildCount(Object pParent)
		{
			return ((Node)pParent).children().size();
		}

		/** {@inheritDoc} */
		public boolean isLeaf(Object pNode)
		{
			Node node = (Node)pNode;

			if (node.level < 0)
			{
				return false;
			}

			if (!detectEndNode && (node.level + 1 < dataBooks.length || bookOf(node.level).isSelfJoined()))
			{
				return false;
			}

			return node.children().isEmpty();
		}

		/** {@inheritDoc} */
		public void valueForPathChanged(TreePath pPath, Object pNewValue)
		{
			// node texts are changed in the data books
		}

		/** {@inheritDoc} */
		public int getIndexOfChild(Object pParent, Object pChild)
		{
			return ((Node)pParent).children().indexOf(pChild);
		}

		/** {@inheritDoc} */
		public void addTreeModelListener(TreeModelListener pListener)
		{
			// the model is replaced on changes
		}

		/** {@inheritDoc} */
		public void removeTreeModelListener(TreeModelListener pListener)
		{
			// the model is replaced on changes
		}
	}
}
