package com.obnodor.rad.server.http.rest.util;

import com.obnodor.apps.components.MorphPanel;
import com.obnodor.rad.server.http.rest.MobileLauncher;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.type.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jvx.rad.ui.IComponent;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.container.ITabsetPanel;

/**
 * The {@link UINavigator} helps to analyze and remember the navigation tree of the UI like all
 * forward and back steps.
 * 
 */
public class UINavigator
{
	private MobileLauncher launcher;
	
	private IContainer container;
	
	private List<String> liPath;

	/**
	 * Position of the current save point in liPath; -1 means there is no history.
	 */
	private int index = -1;
	
	public UINavigator(MobileLauncher pLauncher, IContainer pContainer)
	{
		launcher = pLauncher;
		container = pContainer;
	}
	
	/**
	 * Analyzes the current navigation state of the container and stores it as save point.
	 */
	public void analyze()
	{
		Map<Class, StringBuilder> hmpIndex = new HashMap<Class, StringBuilder>();
		List<Object> liIndex = new ArrayUtil<Object>();
		
		analyzeNavigation(container, hmpIndex, liIndex);
		
		StringBuilder sb = hmpIndex.get(ITabsetPanel.class);
		if (sb != null)
		{
			// If history exists, there is exactly one tabset, it shows its first tab, and that
			// tabset is a MorphPanel, the history is reset; this treats the situation as a return
			// to the start.
			if (index > 0 && liIndex.size() == 1)
			{
				if (sb.toString().equals("0"))
				{
					if (liIndex.get(0) instanceof MorphPanel)
					{
						clear();
					}
				}
			}
		}
		
		if (!hmpIndex.isEmpty())
		{
			StringBuilder sbNavigation = new StringBuilder();
			for (Map.Entry<Class, StringBuilder> entry : hmpIndex.entrySet())
			{
				if (sbNavigation.length() > 0)
				{
					sbNavigation.append("+");
				}
				
				Class cls = entry.getKey();
				
				String sName = cls.getSimpleName();
				
				if (cls.isInterface())
				{
					if (sName.charAt(0) == 'I')
					{
						sName = sName.substring(1);
					}
				}
				else
				{
					if (sName.startsWith("UI"))
					{
						sName = sName.substring(2);
					}
				}
				
				sbNavigation.append(StringUtil.getShortenedWords(sName, 1));
				sbNavigation.append("=");
				// The result looks like "TP=0,2", listing one selected index per tabset in
				// depth-first tree order.
				sbNavigation.append(entry.getValue().toString());
			}
			
			createSavePoint(sbNavigation.toString());
		}
	}
	
	/**
	 * Creates the analyzed navigation tree.
	 * 
	 * @param pContainer The {@link IContainer} that navigates.
	 * @param pCache The cached navigation {@link ITabsetPanel} points.
	 * @param pClassCache The navigation {@link IContainer} classes.
	 */
	private void analyzeNavigation(IContainer pContainer, Map<Class, StringBuilder> pCache, List<Object> pClassCache)
	{
		IComponent comp;
		StringBuilder sb;
		
		int cnt = pContainer.getComponentCount();
		for (int i = 0; i < cnt; i++)
		{
			comp = pContainer.getComponent(i);

			// Nested tabsets are still visited, because every container is recursed below, so
			// their indexes follow their parent's index.
			if (comp instanceof ITabsetPanel)
			{
				sb = pCache.get(ITabsetPanel.class);
				if (sb == null)
				{
					sb = new StringBuilder();
					pCache.put(ITabsetPanel.class, sb);
				}
				if (sb.length() > 0)
				{
					sb.append(",");
				}
				sb.append(((ITabsetPanel)comp).getSelectedIndex());
				pClassCache.add(comp);
			}

			if (comp instanceof IContainer)
			{
				analyzeNavigation((IContainer)comp, pCache, pClassCache);
			}
		}
	}

	private void clear()
	{
		liPath = null;
		index = -1;
	}
	
	/**
	 * Stores the given path after the current position and drops all forward steps.
	 * 
	 * @param pPath the navigation path.
	 */
	private void createSavePoint(String pPath)
	{
		if (liPath == null)
		{
			liPath = new ArrayUtil<String>();
		}
		else
		{
			// Forward steps beyond the current index are dropped, as in a browser history, before
			// the new point is appended.
			if (index < liPath.size())
			{
				for (int i = liPath.size() - 1; i > index; i--)
				{
					liPath.remove(i);
				}
			}
		}
		
		if (liPath.size() > 0)
		{
			String sLast = liPath.get(liPath.size() - 1);
			
			// Consecutive duplicate paths are not stored twice; the index then still points to the
			// last entry.
			if (!pPath.equals(sLast))
			{
				liPath.add(pPath);
			}
		}
		else
		{
			liPath.add(pPath);
		}
		
		index = liPath.size() - 1;
	}
	
	/**
	 * Navigates one step back.
	 */
	public void back()
	{
		// The index can drop below zero; afterwards nothing is restored, and a later save point
		// starts over with the kept history.
		index--;
		if (index >= 0)
		{
			to(liPath.get(index));
		}
	}
	
	private void to(String pPath)
	{
		String[] sParts = pPath.split("\\+");
		
		for (int i = 0; i < sParts.length; i++)
		{
			if (sParts[i].startsWith("TP="))
			{
				sParts[i] = sParts[i].substring(3);
				
				// Only tabset parts are restored; other parts of the path are ignored.
				updateTabset(container, sParts[i].split("\\,"), 0);
			}
		}
	}
	
	/**
	 * Selects the stored tab indexes in all tabset panels, in tree order.
	 * 
	 * @param pContainer the container to search.
	 * @param pParameter the tab indexes.
	 * @param pPos the current position in the tab indexes.
	 * @return the next position, or <code>-1</code> if an index was out of range.
	 */
	private int updateTabset(IContainer pContainer, String[] pParameter, int pPos)
	{
		IComponent comp;
		int iPos = pPos;
		int iNewIndex;
		
		int cnt = pContainer.getComponentCount();
		for (int i = 0; i < cnt && iPos >= 0; i++)
		{
			comp = pContainer.getComponent(i);
			
			if (comp instanceof ITabsetPanel)
			{
				try
				{
					ITabsetPanel tab = (ITabsetPanel)comp;
					// Tabsets beyond the stored list are reset to their first tab if they have
					// any.
					if (iPos >= pParameter.length)
					{
						if (tab.getComponentCount() > 0)
						{
						
							tab.setSelectedIndex(0);
						}
					}
					else
					{
						iNewIndex = Integer.parseInt(pParameter[iPos]);
						
						if (iNewIndex >= 0 && iNewIndex < tab.getComponentCount())
						{
							((ITabsetPanel)comp).setSelectedIndex(iNewIndex);
						}
						else
						{
							// An out-of-range index stops the whole restore via -1; the finally
							// block still increments the local position, but the return value is
							// already fixed.
							return -1;
						}
					}
				}
				catch (Exception ex)
				{
					// ignore invalid entries
				}
				finally
				{
					// Each visited tabset consumes one stored index, even when parsing failed, so
					// the positions stay aligned with the tree order.
					iPos++;
				}
			}
			if (comp instanceof IContainer)
			{
				iPos = updateTabset((IContainer)comp, pParameter, iPos);
			}
		}
		
		return iPos;
	}
	
	
	/**
	 * Extracts the class name from the current class for a very short representation.
	 * 
	 * @param pClass The class or screenClassName to shorten.
	 * @return The shortened class name.
	 */
	public static String toNavigationName(String pClass)
	{
		if (pClass == null)
		{
			return null;
		}
		
		String sNavigationName = pClass;
		
		int iPos = sNavigationName.indexOf("?");
		
		if (iPos < 0)
		{
			iPos = sNavigationName.length();
		}
		
		// Only dots before the query part are considered, so "a.b.MyWorkScreen?x=1" yields
		// "MyWorkScreen?x=1" before the replacements.
		int iEnd = sNavigationName.lastIndexOf('.', iPos);
		if (iEnd >= 0)
		{
			sNavigationName = sNavigationName.substring(iEnd + 1);
		}
		
		if (sNavigationName.endsWith("WorkScreen"))
		{
			sNavigationName = sNavigationName.substring(0, sNavigationName.length() - "WorkScreen".length());
		}
		else
		{
			// With a query, "MyWorkScreen?x=1" becomes "My_x_1".
			sNavigationName = sNavigationName.replace("WorkScreen?", "_");
			sNavigationName = sNavigationName.replace("?", "_");
			sNavigationName = sNavigationName.replace("&", "_");
			sNavigationName = sNavigationName.replace("=", "_");
		}
		
		return sNavigationName;
	}
}	// UINavigator
