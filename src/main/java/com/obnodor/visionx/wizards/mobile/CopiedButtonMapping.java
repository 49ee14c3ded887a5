/*
 * Pairs one original button with a checkbox and a left-aligned copy that shows the original's
 * image and text. It keeps a list of tables the button is enabled for, read from the original's
 * "Mobile.<table>" object names. The page calls toggleTable to store the checkbox state for the
 * table being left, refreshSelection to set the checkbox for the table now shown, and applyTables
 * to write the list back onto the original button.
 */
package com.obnodor.visionx.wizards.mobile;

import com.obnodor.util.type.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UICheckBox;
import jvx.rad.ui.component.IButton;

/**
 * The <code>CopiedButtonMapping</code> is responsible to apply button visibility changes to the original button.
 * 
 */
final class CopiedButtonMapping
{

	private UICheckBox checkBox = new UICheckBox();
	private UIButton copiedButton = new UIButton();
	private UIButton originalButton;
	private List<String> tableNames = new ArrayList<String>();

	public CopiedButtonMapping(UIButton pOriginalButton)
	{
		originalButton = pOriginalButton;
		copiedButton.setBackground(null);
		copiedButton.setImage(originalButton.getImage());
		copiedButton.setText(originalButton.getText());
		copiedButton.setHorizontalAlignment(UIButton.ALIGN_LEFT);
		copiedButton.setImageTextGap(10);
		
		// object names "Mobile.<table>" mark the tables the button is enabled for
		for (String objectName : (Collection<String>) (Collection) originalButton.getObjectNames())
		{
			if (objectName.startsWith("Mobile."))
			{
				this.tableNames.add(objectName.substring("Mobile.".length()));
			}
		}
	}
	
	@Override
	public String toString()
	{
		return "CopiedButtonMapping: " + originalButton.getName() + " with tables " + StringUtil.toString(tableNames);
	}

	/**
	 * Clears every "Mobile." marker first, so tables dropped from the list lose theirs, then sets
	 * TRUE only for listed tables that are also accessible; list [A, B] with accessibleTables [B,
	 * C] leaves only Mobile.B.
	 */
	public void applyTables(List<String> accessibleTables)
	{
		for (String objectName : (Collection<String>) (Collection) originalButton.getObjectNames())
		{
			if (objectName.startsWith("Mobile."))
			{
				originalButton.putObject(objectName, null);
			}
		}

		for (String tableName : tableNames)
		{
			if (accessibleTables.contains(tableName))
			{
				originalButton.putObject("Mobile." + tableName, Boolean.TRUE);
			}
		}
	}

	public UICheckBox getCheckBox()
	{
		return checkBox;
	}
	
	public UIButton getCopiedButton()
	{
		return copiedButton;
	}
	
	/**
	 * Stores the checkbox state for the given table without duplicates, so it must run before
	 * refreshSelection overwrites the checkbox for another table.
	 */
	public void toggleTable(String pTableName)
	{
		if (checkBox.isSelected())
		{
			if (!tableNames.contains(pTableName))
			{
				tableNames.add(pTableName);
			}
		}
		else
		{
			if (tableNames.contains(pTableName))
			{
				tableNames.remove(pTableName);
			}
		}
	}

	/**
	 * A button that is in the table's own button set is always checked; otherwise the stored list
	 * decides.
	 */
	public void refreshSelection(String pTableName, Set<IButton> pOriginalButtons)
	{
		if (pOriginalButtons.contains(originalButton))
		{
			checkBox.setSelected(true);
		}
		else
		{
			checkBox.setSelected(tableNames.contains(pTableName));
		}
	}

}
