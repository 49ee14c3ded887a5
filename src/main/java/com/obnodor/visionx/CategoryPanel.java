/*
 * Shows one Marketplace category as a clickable label and keeps the selection exclusive across all
 * panels in the controller's shared items collection. The constructor reads ID, TYPE and NAME from
 * the row, registers the panel as its own listener for click, enter and exit, and adds it to
 * controller.items. A click calls setSelection(true), which deselects every other selected panel,
 * marks this one, colors it and asks the controller to load its solutions. Hover colors apply only
 * while the panel is not selected, so entering or leaving never overwrites the selected color.
 */
package com.obnodor.visionx;

import jvx.rad.genui.UICursor;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.ui.event.IMouseListener;
import jvx.rad.ui.event.UIMouseEvent;

/**
 * The {@link CategoryPanel} is one Marketplace category in the category list. A click selects
 * the category and shows its solutions; only one category is selected at a time.
 */
final class CategoryPanel extends UIPanel implements IMouseListener
{
	/** the controller. */
	private final MarketplaceController controller;
	
	/** the category id. */
	final Object categoryId;
	
	/** the category type, e.g. <code>AO</code> for add-ons. */
	final String categoryType;
	
	/** the name label. */
	private final UILabel label;
	
	/** whether the category is selected. */
	private boolean selected = false;
	
	/**
	 * Creates a new {@link CategoryPanel} for a category row and adds it to the categories of the
	 * controller.
	 * 
	 * @param pController the Marketplace controller
	 * @param pCategory the category row (<code>ID</code>, <code>NAME</code>, <code>TYPE</code>)
	 * @throws ModelException if the row can not be read
	 */
	CategoryPanel(MarketplaceController pController, IDataRow pCategory) throws ModelException
	{
		controller = pController;
		
		categoryId = pCategory.getValue("ID");
		categoryType = pCategory.getValueAsString("TYPE");
		
		UIBorderLayout layout = new UIBorderLayout();
		layout.setMargins(4, 8, 4, 8);
		
		setLayout(layout);
		// A null background lets the parent's background show through until the panel is hovered
		// or selected; mouseExited and deselection restore this same null.
		setBackground(null);
		setCursor(UICursor.getPredefinedCursor(UICursor.HAND_CURSOR));
		
		label = new UILabel(pCategory.getValueAsString("NAME"));
		label.setFont(MarketplaceController.textFont);
		label.setForeground(MarketplaceController.textColor);
		
		add(label, UIBorderLayout.CENTER);
		
		eventMouseClicked().addListener(this);
		eventMouseEntered().addListener(this);
		eventMouseExited().addListener(this);
		
		// setSelection and SelectionChangeListener both iterate this shared collection, so a panel
		// that is not in it is never deselected or found as the selected one.
		controller.items.add(this);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void mouseClicked(UIMouseEvent pMouseEvent)
	{
		setSelection(true);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void mousePressed(UIMouseEvent pMouseEvent)
	{
		// selection is done on click
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void mouseReleased(UIMouseEvent pMouseEvent)
	{
		// selection is done on click
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void mouseEntered(UIMouseEvent pMouseEvent)
	{
		// A selected panel keeps its selection color while the pointer is over it.
		if (!selected)
		{
			setBackground(MarketplaceController.hoverColor);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void mouseExited(UIMouseEvent pMouseEvent)
	{
		if (!selected)
		{
			setBackground(null);
		}
	}
	
	/**
	 * Selects or deselects the category. Selecting deselects the other categories and shows the
	 * solutions of this category.
	 * 
	 * @param pSelected <code>true</code> to select
	 */
	void setSelection(boolean pSelected)
	{
		if (pSelected)
		{
			// The recursive call with false only clears the flag and background of the other
			// panel, so loadSolutions runs once per selection, for this panel alone.
			for (CategoryPanel panel : controller.items)
			{
				if (panel != this && panel.selected)
				{
					panel.setSelection(false);
				}
			}
			
			// Selecting a panel that is already selected still runs these steps, so its solutions
			// are loaded again.
			selected = true;
			
			setBackground(MarketplaceController.boxColor);
			label.setFont(MarketplaceController.textFont);
			
			controller.loadSolutions(this);
		}
		else
		{
			// Deselection leaves the label font unchanged and does not notify the controller.
			selected = false;
			
			setBackground(null);
		}
	}
	
	/**
	 * Gets whether the category is selected.
	 * 
	 * @return <code>true</code> if selected
	 */
	boolean isSelected()
	{
		return selected;
	}
	
}	// CategoryPanel
