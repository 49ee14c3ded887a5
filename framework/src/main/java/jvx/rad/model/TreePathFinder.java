/*
 * Captures the selected rows of a data book, and of the books it depends on, as a chain of finders
 * that each point at their parent, then restores that selection from the top of the chain down.
 * The first constructor builds the chain by recursing up master references. For a self-joined book
 * it goes up the root reference instead and adds one finder per tree level. Each finder keeps a
 * copy of key values, not the row itself. selectTreePath walks the chain root first, moves a
 * self-joined book one level deeper for each parent finder of the same book, and finds each row by
 * searching for an And of Equals over the copied values.
 */
package jvx.rad.model;

import java.util.Arrays;

import jvx.rad.model.condition.And;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.condition.ICondition;

/**
 * Remembers a selection across master/detail books and the levels of self-joined books, and selects it again later.
 * Each finder names a data book and the row to select in it (by its primary key values, or by the values of any
 * columns); its parent finder is selected first.
 */
public class TreePathFinder
{
	/** the parent finder, or <code>null</code>. */
	private TreePathFinder parent;
	
	/** the data book. */
	private IDataBook dataBook;
	
	/** the values that identify the row, or <code>null</code> for no selected row. */
	private IDataRow dataRow;

	/**
	 * Remembers the current selection of a book, with the selections of its masters and tree levels.
	 * 
	 * @param pDataBook the data book
	 * @throws ModelException if the selection can not be read
	 */
	public TreePathFinder(IDataBook pDataBook) throws ModelException
	{
		dataBook = pDataBook;
		
		if (pDataBook.isSelfJoined())
		{
			IDataBook rootBook = null;
			
			// A root reference that points back to the same book is not followed, since building
			// its finder would enter this constructor again forever.
			if (pDataBook.getRootReference() != null && pDataBook.getRootReference().getReferencedDataBook() != pDataBook)
			{
				rootBook = pDataBook.getRootReference().getReferencedDataBook();
			}
			
			// The root book's finder is built first, so the level finders end up below it in the
			// chain.
			TreePathFinder finder = rootBook == null ? null : new TreePathFinder(rootBook);
			TreePath path = pDataBook.getTreePath();
			
			for (int i = 0; i < path.length(); i++)
			{
				// The page for level i is addressed by the first i indexes of the path. Example:
				// for path [2, 5], level 0 reads row 2 of the root page and level 1 reads row 5 of
				// the page under [2].
				IDataPage page = pDataBook.getDataPage(new TreePath(Arrays.copyOf(path.toArray(), i)));
				IDataRow row = page.getDataRow(path.get(i));
				
				// Each level wraps the previous finder, so the last one created is the deepest
				// level and becomes the parent. A row missing on its page is recorded as null.
				finder = new TreePathFinder(finder, pDataBook, row == null ? null : createKeyRow(pDataBook, row));
			}
			
			parent = finder;
		}
		else if (pDataBook.getMasterReference() != null && pDataBook.getMasterReference().getReferencedDataBook() != null)
		{
			parent = new TreePathFinder(pDataBook.getMasterReference().getReferencedDataBook());
		}
		
		// The book itself stands for its selected row, so its key values are copied from there. A
		// closed book, or one without a selection, gives null, which later clears the selection.
		dataRow = pDataBook.isOpen() && pDataBook.getSelectedRow() >= 0 ? createKeyRow(pDataBook, pDataBook) : null;
	}

	/**
	 * Creates a finder for a row of a book below a parent finder.
	 * 
	 * @param pParent the parent finder, or <code>null</code>
	 * @param pDataBook the data book
	 * @param pDataRow the values that identify the row (all its columns are compared), or <code>null</code> for no
	 *                 selected row
	 */
	public TreePathFinder(TreePathFinder pParent, IDataBook pDataBook, IDataRow pDataRow)
	{
		parent = pParent;
		dataBook = pDataBook;
		dataRow = pDataRow;
	}

	/**
	 * Copies the key values of a row: the primary key columns, or all columns without primary key.
	 * 
	 * @param pDataBook the book of the row
	 * @param pRow the row
	 * @return the copy
	 * @throws ModelException if the values can not be read
	 */
	private static IDataRow createKeyRow(IDataBook pDataBook, IDataRow pRow) throws ModelException
	{
		// Example: with primary key ID, only ID is copied. A book without a primary key copies
		// every column, so all of them must match when the row is searched again.
		String[] columns = pDataBook.getRowDefinition().getPrimaryKeyColumnNames();
		
		if (columns == null || columns.length == 0)
		{
			columns = pDataBook.getRowDefinition().getColumnNames();
		}
		
		return pRow.createDataRow(columns);
	}

	/**
	 * Gets the parent finder.
	 * 
	 * @return the parent, or <code>null</code>
	 */
	public TreePathFinder getParent()
	{
		return parent;
	}

	/**
	 * Gets the data book.
	 * 
	 * @return the data book
	 */
	public IDataBook getDataBook()
	{
		return dataBook;
	}

	/**
	 * Gets the values that identify the row.
	 * 
	 * @return the values, or <code>null</code>
	 */
	public IDataRow getDataRow()
	{
		return dataRow;
	}

	/**
	 * Creates a child finder: for a data book, its selected row; for a row of a page, that row in its book; for
	 * <code>null</code>, the child level of this row (self-joined book) without a selected row.
	 * 
	 * @param pDataRow the data book, the row, or <code>null</code>
	 * @return the child finder
	 * @throws ModelException if the row can not be read
	 */
	public TreePathFinder getChild(IDataRow pDataRow) throws ModelException
	{
		if (pDataRow == null)
		{
			// Same book and no row: a deeper level of a self-joined book on which selectTreePath
			// will select nothing.
			return new TreePathFinder(this, dataBook, null);
		}
		
		if (pDataRow instanceof IDataBook)
		{
			IDataBook book = (IDataBook)pDataRow;
			
			return new TreePathFinder(this, book, book.isOpen() && book.getSelectedRow() >= 0 ? createKeyRow(book, book) : null);
		}
		
		// A plain row falls back to this finder's book. A changeable row that knows its page and
		// book uses that book instead, so the key columns come from the row's own book.
		IDataBook book = dataBook;
		
		if (pDataRow instanceof IChangeableDataRow)
		{
			IDataPage page = ((IChangeableDataRow)pDataRow).getDataPage();
			
			if (page != null && page.getDataBook() != null)
			{
				book = page.getDataBook();
			}
		}
		
		return new TreePathFinder(this, book, createKeyRow(book, pDataRow));
	}

	/**
	 * Gets the nearest finder (this one or a parent) of a data book.
	 * 
	 * @param pDataBook the data book
	 * @return the finder, or <code>null</code>
	 */
	public TreePathFinder getParentWithDataBook(IDataBook pDataBook)
	{
		TreePathFinder finder = this;
		
		// Compares by identity, starting with this finder, and gives null when no finder in the
		// chain holds the book.
		while (finder != null && finder.dataBook != pDataBook)
		{
			finder = finder.parent;
		}
		
		return finder;
	}

	/**
	 * Gets the index of the row in the current page of the book.
	 * 
	 * @return the row index, or -1
	 * @throws ModelException if searching fails
	 */
	public int getIndexOfPrimaryKey() throws ModelException
	{
		if (dataRow == null)
		{
			return -1;
		}
		
		// Nothing is selected before the search, so call selectTreePath first when the index must
		// refer to the remembered parents.
		return dataBook.searchNext(createCondition());
	}

	/**
	 * Makes the condition that finds the row.
	 * 
	 * @return the condition
	 * @throws ModelException if the values can not be read
	 */
	private ICondition createCondition() throws ModelException
	{
		// The Equals are built without ignore null, so a copied null matches only null. An empty
		// row definition gives an empty And, which any row fulfils.
		And and = new And();
		
		for (String sColumn : dataRow.getRowDefinition().getColumnNames())
		{
			and.and(new Equals(sColumn, dataRow.getValue(sColumn)));
		}
		
		return and;
	}

	/**
	 * Selects the remembered rows: first the parents, then the row of this finder.
	 * 
	 * @return <code>true</code> if all rows were found and selected
	 * @throws ModelException if selecting fails
	 */
	public boolean selectTreePath() throws ModelException
	{
		// Parents are restored first because this book's rows depend on the selection above it. A
		// parent that fails stops the whole walk.
		if (parent != null && !parent.selectTreePath())
		{
			return false;
		}
		
		if (dataBook.isSelfJoined())
		{
			// A parent of the same book means one level deeper: the row the parent just selected
			// is appended to the tree path. Example: path [2] with row 5 selected becomes [2, 5].
			if (parent != null && parent.dataBook == dataBook)
			{
				if (dataBook.getSelectedRow() < 0)
				{
					return false;
				}
				
				dataBook.setTreePath(dataBook.getTreePath().getChildPath(dataBook.getSelectedRow()));
			}
			else if (dataBook.getTreePath().length() > 0)
			{
				// The topmost finder of a self-joined book starts from the root page.
				dataBook.setTreePath(TreePath.EMPTY);
			}
		}
		
		if (dataRow == null)
		{
			// A remembered empty selection is restored as no selected row and counts as success.
			dataBook.setSelectedRow(-1);
			
			return true;
		}
		
		int index = dataBook.searchNext(createCondition());
		
		// A row that is no longer found makes the restore fail before this book's selection is
		// changed.
		if (index < 0)
		{
			return false;
		}
		
		dataBook.setSelectedRow(index);
		
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		// Parents come first, each followed by " / ". The row values follow the book name without
		// a separator.
		return (parent == null ? "" : parent + " / ") + (dataBook == null ? null : dataBook.getName()) + dataRow;
	}

}	// TreePathFinder
