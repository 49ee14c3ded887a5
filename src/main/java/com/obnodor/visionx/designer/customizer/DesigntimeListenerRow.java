/*
 * Wraps one row panel for a single event, whose first three children are the primary, edit and
 * clear buttons. refreshFromListeners asks DesigntimeListenerInfo whether any listener exists for
 * the event name. setEditing then enables or disables the edit and clear buttons and sets the
 * primary caption to "Create" or "Edit". Rows sort by visibility, then by whether editing is
 * enabled, then by the required flag. hideSurplusRows uses that order to hide shown rows past a
 * limit while keeping rows that already have listeners.
 */
package com.obnodor.visionx.designer.customizer;

import com.obnodor.visionx.designer.DesigntimeListenerInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.container.UIPanel;

final class DesigntimeListenerRow implements Comparable
{

	private DesigntimeListenerKind owner;
	private UIButton primaryButton;
	private UIButton clearButton;
	private String eventName;
	private UIPanel rowPanel;
	private boolean required;
	private UIButton editButton;
	private String itemName;


	/**
	 * The panel must hold UIButtons at child indexes 0, 1 and 2 in primary, edit, clear order; any
	 * other component there makes these casts throw ClassCastException.
	 */
	public DesigntimeListenerRow(DesigntimeListenerKind pKind, String pEventName, UIPanel pRowPanel, String pItemName, boolean pRequired)
	{
		owner = pKind;
		eventName = pEventName;
		rowPanel = pRowPanel;
		itemName = pItemName;
		required = pRequired;
		primaryButton = (UIButton)rowPanel.getComponent(0);
		editButton = (UIButton)rowPanel.getComponent(1);
		clearButton = (UIButton)rowPanel.getComponent(2);
	}

	/**
	 * A negative result sorts this row first: shown before hidden, then edit-enabled before not,
	 * then required before optional; rows equal on all three compare as 0.
	 */
	public int compareRows(DesigntimeListenerRow other)
	{
		if (isShown() == other.isShown())
		{
			if (isEditEnabled() == other.isEditEnabled())
			{
				if (required == other.required)
				{
					return 0;
				}
				else
				{
					if (required)
					{
						return -1;
					}
					else if (other.required)
					{
						return 1;
					}
				}
			}
			else
			{
				if (isEditEnabled())
				{
					return -1;
				}
				else if (other.isEditEnabled())
				{
					return 1;
				}
			}
		}
		else
		{
			if (isShown())
			{
				return -1;
			}
			else if (other.isShown())
			{
				return 1;
			}
		}
		
		return 0;
	} // compareRows

	public static int countVisibleRows(Iterable<DesigntimeListenerRow> pRows)
	{
		int visibleCount = 0;
		for (DesigntimeListenerRow row : pRows)
		{
			if (row.isShown())
			{
				visibleCount++;
			}
		}
		return visibleCount;
	}

	/**
	 * Sorts a copy, so the caller's collection keeps its order. Shown rows are counted until
	 * pMaxRows is reached, but edit-enabled rows are always kept, so the visible count can pass
	 * the limit. Example with pMaxRows 1 and shown rows A and B edit-enabled and C not: A counts
	 * 1, B counts 2, C is hidden.
	 */
	public static void hideSurplusRows(Collection<DesigntimeListenerRow> pRows, int pMaxRows)
	{
		List<DesigntimeListenerRow> allRows = new ArrayList<DesigntimeListenerRow>(pRows);
		// Uses the raw compareTo below, which casts every element to DesigntimeListenerRow.
		Collections.sort(allRows);
		
		int visibleCount = 0;
		for (DesigntimeListenerRow row : allRows)
		{
			if (row.isShown())
			{
				if (visibleCount < pMaxRows || row.isEditEnabled())
				{
					visibleCount++;
				}
				else
				{
					row.setPanelVisible(false);
				}
			} // if visible
		} // for all rows
	} // hideSurplusRows

	public DesigntimeListenerKind getKind()
	{
		return owner;
	}

	public String getName()
	{
		return eventName;
	}

	public boolean isEditEnabled()
	{
		return editButton.isEnabled();
	}

	public boolean isShown()
	{
		return rowPanel.isVisible();
	}

	public void refreshFromListeners(Object pComponent)
	{
		// Editing mode is on when at least one listener info entry exists for this row's event
		// name on the component.
		setEditing(DesigntimeListenerInfo.getDesigntimeListenerInfo(pComponent, eventName).size() > 0);
	}

	public void setEditing(boolean pEditing)
	{
		// The edit and clear buttons are always enabled together, so a row never shows one without
		// the other.
		editButton.setEnabled(pEditing);
		clearButton.setEnabled(pEditing);
		if (pEditing)
		{
			primaryButton.setText("Edit " + itemName);
		}
		else
		{
			primaryButton.setText("Create " + itemName);
		}
	}

	public void setPrimaryEnabled(boolean pEnabled)
	{
		primaryButton.setEnabled(pEnabled);
	}

	public void setPanelVisible(boolean pVisible)
	{
		rowPanel.setVisible(pVisible);
	}

	@Override
	public int compareTo(Object pOther)
	{
		return compareRows((DesigntimeListenerRow)pOther);
	}

}
