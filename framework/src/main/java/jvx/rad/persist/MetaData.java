/*
 * Collects the column descriptions of a storage in a list whose order is the column order of the
 * rows a storage hands out, together with the primary key names, the representation names and a
 * feature set. Columns are kept unique by name: adding one with a known name replaces it in place,
 * and setColumnMetaData rebuilds the list through the same path. createRowDefinition turns the
 * whole description into a model RowDefinition by asking each ColumnMetaData for its
 * ColumnDefinition.
 */
package jvx.rad.persist;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;

/**
 * The <code>MetaData</code> describes the columns of a storage, its primary key, the columns that
 * represent a row to the user and the features the storage supports.
 */
public class MetaData implements Serializable
{
	/** the serial version. */
	private static final long serialVersionUID = 1L;

	/**
	 * The features a storage may support.
	 */
	public enum Feature
	{
		/** The storage filters rows by a condition. */
		Filter,
		/** The storage sorts rows. */
		Sort,
		/** The storage writes changed rows back. */
		WriteBack
	}

	/** the column descriptions. */
	private List<ColumnMetaData> columns = new ArrayList<ColumnMetaData>();

	/** the primary key column names. */
	private String[] primaryKeyColumnNames;

	/** the representation column names. */
	private String[] representationColumnNames;

	/** the supported features. */
	private EnumSet<Feature> features = EnumSet.allOf(Feature.class);

	/**
	 * Creates empty <code>MetaData</code> that supports all features.
	 */
	public MetaData()
	{
	}

	/**
	 * Adds a column description. A column with the same name is replaced.
	 * 
	 * @param pColumnMetaData the column description
	 */
	public void addColumnMetaData(ColumnMetaData pColumnMetaData)
	{
		// A replacement keeps the old position, so the index of every other column stays valid.
		// For example, adding a new ID to [ID, NAME] still gives [ID, NAME].
		int index = getColumnMetaDataIndex(pColumnMetaData.getName());

		// A column without a name gives index -1 and is always appended, so several unnamed
		// columns can exist side by side.
		if (index >= 0)
		{
			columns.set(index, pColumnMetaData);
		}
		else
		{
			columns.add(pColumnMetaData);
		}
	}

	/**
	 * Sets all column descriptions, in column order, e.g. those that a REST client reads from the JSON
	 * of {@link #getColumnMetaData()}.
	 * 
	 * @param pColumnMetaData the column descriptions
	 */
	public void setColumnMetaData(ColumnMetaData[] pColumnMetaData)
	{
		// Clearing first and then adding one by one collapses duplicate names: [A, B, A'] gives
		// [A', B], with the later description at the earlier position.
		columns.clear();

		for (ColumnMetaData column : pColumnMetaData)
		{
			addColumnMetaData(column);
		}
	}

	/**
	 * Gets all column descriptions, in column order.
	 * 
	 * @return the column descriptions
	 */
	public ColumnMetaData[] getColumnMetaData()
	{
		// Returns a new array on each call, so changing it doesn't change this list, though the
		// ColumnMetaData objects in it are the same ones.
		return columns.toArray(new ColumnMetaData[columns.size()]);
	}

	/**
	 * Gets the description of a column.
	 * 
	 * @param pColumnName the column name
	 * @return the column description, or <code>null</code> if the column does not exist
	 */
	public ColumnMetaData getColumnMetaData(String pColumnName)
	{
		int index = getColumnMetaDataIndex(pColumnName);

		return index >= 0 ? columns.get(index) : null;
	}

	/**
	 * Gets the description of the column at an index.
	 * 
	 * @param pIndex the column index
	 * @return the column description
	 */
	public ColumnMetaData getColumnMetaData(int pIndex)
	{
		// There is no range check here: an index outside 0 to count-1 throws the list's
		// IndexOutOfBoundsException.
		return columns.get(pIndex);
	}

	/**
	 * Gets the index of a column.
	 * 
	 * @param pColumnName the column name
	 * @return the index, or <code>-1</code> if the column does not exist
	 */
	public int getColumnMetaDataIndex(String pColumnName)
	{
		// A null name matches nothing and returns -1, even when a column without a name exists.
		if (pColumnName != null)
		{
			for (int i = 0, cnt = columns.size(); i < cnt; i++)
			{
				// The search is linear and case sensitive, so ID and id are different columns.
				if (pColumnName.equals(columns.get(i).getName()))
				{
					return i;
				}
			}
		}

		return -1;
	}

	/**
	 * Gets the number of columns.
	 * 
	 * @return the column count
	 */
	public int getColumnMetaDataCount()
	{
		return columns.size();
	}

	/**
	 * Gets the names of all columns, in column order.
	 * 
	 * @return the column names
	 */
	public String[] getColumnNames()
	{
		String[] names = new String[columns.size()];

		for (int i = 0; i < names.length; i++)
		{
			names[i] = columns.get(i).getName();
		}

		return names;
	}

	/**
	 * Gets the primary key column names.
	 * 
	 * @return the primary key column names, or <code>null</code>
	 */
	public String[] getPrimaryKeyColumnNames()
	{
		return primaryKeyColumnNames;
	}

	/**
	 * Sets the primary key column names.
	 * 
	 * @param pColumnNames the primary key column names
	 */
	public void setPrimaryKeyColumnNames(String[] pColumnNames)
	{
		// The array is kept as passed, not copied. Null means createRowDefinition sets no primary
		// key.
		primaryKeyColumnNames = pColumnNames;
	}

	/**
	 * Gets the names of the columns that represent a row to the user (for example in a lookup).
	 * 
	 * @return the representation column names, or <code>null</code>
	 */
	public String[] getRepresentationColumnNames()
	{
		return representationColumnNames;
	}

	/**
	 * Sets the names of the columns that represent a row to the user.
	 * 
	 * @param pColumnNames the representation column names
	 */
	public void setRepresentationColumnNames(String[] pColumnNames)
	{
		representationColumnNames = pColumnNames;
	}

	/**
	 * Tells whether the storage supports a feature.
	 * 
	 * @param pFeature the feature
	 * @return <code>true</code> if the feature is supported
	 */
	public boolean isSupported(Feature pFeature)
	{
		return features.contains(pFeature);
	}

	/**
	 * Marks a feature as not supported.
	 * 
	 * @param pFeature the feature
	 */
	public void removeFeature(Feature pFeature)
	{
		// Features start as all of Filter, Sort and WriteBack. This is the only way to narrow
		// them, and nothing here adds one back.
		features.remove(pFeature);
	}

	/**
	 * Creates the model row definition of these columns: one column definition per column, and the primary
	 * key.
	 * 
	 * @return the row definition
	 * @throws ModelException if a column definition can not be added
	 */
	public RowDefinition createRowDefinition() throws ModelException
	{
		RowDefinition rowDefinition = new RowDefinition();

		for (ColumnMetaData column : columns)
		{
			// Columns are added in list order, so column indexes in the row definition match those
			// of this meta data.
			rowDefinition.addColumnDefinition(column.createColumnDefinition());
		}

		// A null key is skipped, so RowDefinition.setPrimaryKeyColumnNames is only called with an
		// actual array.
		if (primaryKeyColumnNames != null)
		{
			rowDefinition.setPrimaryKeyColumnNames(primaryKeyColumnNames);
		}

		return rowDefinition;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		// The null check is needed because String.join fails on a null array.
		return "MetaData " + columns + ", PK " + (primaryKeyColumnNames == null ? "null" : String.join(",", primaryKeyColumnNames));
	}
}
