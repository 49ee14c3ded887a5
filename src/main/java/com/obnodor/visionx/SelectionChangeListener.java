/*
 * Reloads the solutions of the currently selected category whenever the observed data row changes.
 * It scans the controller's shared panel list for the selected panel and passes it to
 * loadSolutions.
 */
package com.obnodor.visionx;

import jvx.rad.model.event.DataRowEvent;
import jvx.rad.model.event.IDataRowListener;

/**
 * The {@link SelectionChangeListener} shows the solutions of the selected category again when the
 * search value of the Marketplace changes.
 */
final class SelectionChangeListener implements IDataRowListener
{
	/** the controller. */
	private final MarketplaceController controller;
	
	/**
	 * Creates a new {@link SelectionChangeListener}.
	 * 
	 * @param pController the Marketplace controller
	 */
	SelectionChangeListener(MarketplaceController pController)
	{
		controller = pController;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void valuesChanged(DataRowEvent pDataRowEvent) throws Throwable
	{
		CategoryPanel selected = null;
		
		// Every panel is checked and the last selected one wins. If none is selected,
		// loadSolutions receives null.
		for (CategoryPanel panel : controller.items)
		{
			if (panel.isSelected())
			{
				selected = panel;
			}
		}
		
		controller.loadSolutions(selected);
	}
	
}	// SelectionChangeListener
