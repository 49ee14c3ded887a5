/*
 * Combines several IWorkScreenAccess sources into one. Roles, work screen rows and meta data are
 * each gathered by asking every source in constructor order and merging the answers into one
 * result. A null source array yields empty results. Work screen rows are deduplicated by comparing
 * whole rows. For meta data, a later source overwrites an earlier one that uses the same key.
 */
package com.obnodor.apps.server.object;

import com.obnodor.util.ArrayUtil;

import java.util.Arrays;
import java.util.Hashtable;

import jvx.rad.persist.MetaData;

/**
 * The <code>CompositeWorkScreenAccess</code> merge together access rights of several
 * {@link IWorkScreenAccess} objects.<br>
 * <br>
 * In the life cycle result, available roles and life cycle meta data the content of several 
 * {@link IWorkScreenAccess} objects will be merge together. Duplicate entries will be ruled out.<br>
 * <br>
 * <b>Sample:</b><br>
 * <pre>
 * new CompositeWorkScreenAccess(new MyMasterScreenAccess(), new MyDiverseAccess());
 * </pre> 
 * 
 * @see IWorkScreenAccess
 */
public class CompositeWorkScreenAccess implements IWorkScreenAccess
{
	
	/** the {@link IWorkScreenAccess IWorkScreenAccess(s)} which should be merge together. */
	private IWorkScreenAccess[] workScreenAccesses;
	
	/**
	 * Creates a new instance of <code>CompositeWorkScreenAccess</code>.
	 * 
	 * @param pWorkScreenAccesses the {@link IWorkScreenAccess} which should merge together
	 */
	public CompositeWorkScreenAccess(IWorkScreenAccess ... pWorkScreenAccesses)
	{
		// The array is kept as given, without copying or null checks on its elements.
		workScreenAccesses = pWorkScreenAccesses;
	}

	/**
	 * {@inheritDoc}
	 */
	public String[] getAvailableRoles() throws Exception
	{
		ArrayUtil<String> auRoles = new ArrayUtil<String>();
		
		if (workScreenAccesses != null)
		{
			for (int i = 0; i < workScreenAccesses.length; i++)
			{
				// Roles from each source are merged in order into one ArrayUtil, which is then
				// copied into a String array sized to its content.
				auRoles.merge(workScreenAccesses[i].getAvailableRoles());
			}
		}
	
		String[] saResult = new String[auRoles.size()]; 
		auRoles.toArray(saResult);
		
		return saResult;
	}

	/**
	 * {@inheritDoc}
	 */
	public String[][] getAvailableWorkScreens() throws Exception
	{
		ArrayUtil<String[]> auScreens = new ArrayUtil<String[]>();
		
		if (workScreenAccesses != null)
		{
			for (int i = 0; i < workScreenAccesses.length; i++)
			{
				// Each source's rows go through mergeWorkScreens, so a row equal to one already
				// collected from an earlier source is skipped.
				mergeWorkScreens(auScreens, workScreenAccesses[i].getAvailableWorkScreens());
			}
		}
	
		String[][] saResult = new String[auScreens.size()][]; 
		auScreens.toArray(saResult);
		
		return saResult;
	}

	/**
	 * {@inheritDoc}
	 */
	public Hashtable<String, MetaData> getAvailableMetaData() throws Exception
	{
		Hashtable<String, MetaData> htMetaData = new Hashtable<String, MetaData>();
		
		if (workScreenAccesses != null)
		{
			for (int i = 0; i < workScreenAccesses.length; i++)
			{
				// putAll replaces existing keys, so when two sources define the same screenId plus
				// metadataId key, the last source wins.
				htMetaData.putAll(workScreenAccesses[i].getAvailableMetaData());
			}
		}
		
		return htMetaData;
	}

	/**
	 * Merges a list of work screen arrays to a single list.
	 * 
	 * @param pDestination the {@link ArrayUtil} in which all work screen information should be merge
	 * @param pSource the {@link String} array which should merge in the given {@link ArrayUtil}
	 */
	public static void mergeWorkScreens(ArrayUtil<String[]> pDestination,
			                            String[][] pSource)
	{
		// A null destination or source makes the call a no-op instead of an error.
		if (pDestination == null || pSource == null)
		{
			return;
		}
		
		for (int i = 0; i < pSource.length; i++)
		{
			if (pSource[i] != null)
			{
				boolean bAppend = true;
				// The size is read anew for each source row, so rows appended earlier in the same
				// call are also compared, and duplicates inside one source are dropped.
				int cnt = pDestination.size();
				
				for (int j = 0; j < cnt && bAppend; j++)
				{
					// Rows are equal only when every element matches in order. For example,
					// {"Printer","a.Printer","admin"} and {"Printer","a.Printer","user"} are both
					// kept.
					if (Arrays.equals(pSource[i], pDestination.get(j)))
					{
						bAppend = false;
					}
				}
				
				if (bAppend)
				{
					pDestination.add(pSource[i]);
				}
			}
		}
	}
	
}	// CompositeWorkScreenAccess
