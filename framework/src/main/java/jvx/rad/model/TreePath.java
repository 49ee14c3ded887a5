/*
 * Holds an immutable list of row indexes leading from the root page of a self-joined book to one
 * of its pages. Every method that builds a path copies arrays, so instances can be shared and
 * compared by content, as TreePathFinder does when it reads and extends the tree path of a book.
 */
package jvx.rad.model;

import java.util.Arrays;

/**
 * The path of row indexes from the root page of a self-joined data book down to a page: each index selects the
 * parent row on its level.
 */
public final class TreePath
{
	/** the path to the root page. */
	public static final TreePath EMPTY = new TreePath();
	
	/** the row indexes. */
	private final int[] path;

	/**
	 * Creates a path.
	 * 
	 * @param pPath the row indexes
	 */
	public TreePath(int... pPath)
	{
		// A null array gives the empty path. The clone keeps later changes to the caller's array
		// from reaching this path.
		path = pPath == null ? new int[0] : pPath.clone();
	}

	/**
	 * Gets the count of levels.
	 * 
	 * @return the length
	 */
	public int length()
	{
		return path.length;
	}

	/**
	 * Gets the index on a level.
	 * 
	 * @param pIndex the level
	 * @return the row index
	 */
	public int get(int pIndex)
	{
		// Throws ArrayIndexOutOfBoundsException for a level outside 0 to length() - 1.
		return path[pIndex];
	}

	/**
	 * Gets the last index.
	 * 
	 * @return the last row index, or -1 for the empty path
	 */
	public int getLast()
	{
		return path.length == 0 ? -1 : path[path.length - 1];
	}

	/**
	 * Gets the path without its last index.
	 * 
	 * @return the parent path
	 */
	public TreePath getParentPath()
	{
		// Example: [2, 5, 1] gives [2, 5], and both [7] and the empty path give the shared EMPTY.
		return path.length <= 1 ? EMPTY : new TreePath(Arrays.copyOf(path, path.length - 1));
	}

	/**
	 * Gets the path extended by indexes.
	 * 
	 * @param pChildPath the indexes to append
	 * @return the child path
	 */
	public TreePath getChildPath(int... pChildPath)
	{
		// Example: [2, 5] with (3) gives [2, 5, 3]. The array is sized for both parts, and the
		// child indexes fill its tail.
		int[] result = Arrays.copyOf(path, path.length + pChildPath.length);
		System.arraycopy(pChildPath, 0, result, path.length, pChildPath.length);
		
		return new TreePath(result);
	}

	/**
	 * Gets the indexes.
	 * 
	 * @return the row indexes
	 */
	public int[] toArray()
	{
		// Returns a copy so callers cannot change this path.
		return path.clone();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object pObject)
	{
		// Compares by content, so two paths with the same indexes are equal and hash alike.
		return pObject instanceof TreePath && Arrays.equals(path, ((TreePath)pObject).path);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode()
	{
		return Arrays.hashCode(path);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		return Arrays.toString(path);
	}

}	// TreePath
