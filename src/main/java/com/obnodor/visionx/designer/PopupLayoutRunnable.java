package com.obnodor.visionx.designer;

import jvx.rad.ui.IDimension;
import jvx.rad.ui.IRectangle;

/**
 * The <code>PopupLayoutRunnable</code> class sizes the popup and places it next to the selected component.
 */
class PopupLayoutRunnable implements Runnable
{
	
	/** reference to the designer. */
	final UIDesigner designer;
	
	/**
	 * Creates a new <code>PopupLayoutRunnable</code>.
	 * 
	 * @param designer the designer
	 */
	PopupLayoutRunnable(UIDesigner designer)
	{
		this.designer = designer;
	}
	
	@Override
	public void run()
	{
		// Set before the null check, so the layout counts as done even without a popup.
		designer.refreshPending = true;
		
		if (designer.customizerFrame != null)
		{
			// Clears the size so the preferred size below is computed freshly.
			designer.customizerFrame.setSize(null);
			IDimension loDesignPanelSize = designer.designPanel.getSize();
			IDimension loPopupPrefSize = designer.customizerFrame.getPreferredSize();
				
			//shrink the popup, if its height or width is bigger than the design panel size
			if (loPopupPrefSize.getHeight() > loDesignPanelSize.getHeight() - 25)
			{
				loPopupPrefSize.setHeight(loDesignPanelSize.getHeight() - 25);
			}
			
			// Keeps 50 pixels of width free, e.g. 600 wide caps it at 550.
			if (loPopupPrefSize.getWidth() > loDesignPanelSize.getWidth() - 50)
			{
				loPopupPrefSize.setWidth(loDesignPanelSize.getWidth() - 50);
			}
			
			designer.customizerFrame.setSize(loPopupPrefSize);
			designer.designPanel.validate();
			
			IRectangle loSelectedComponentBounds = designer.designPanel.getSelectedComponentBounds();
			IRectangle loClippingBounds = designer.designPanel.getClippingBounds();
			
			//place the popup left of and above the selected component, within the visible area
			int liX = Math.max(loClippingBounds.getX() + 2, loSelectedComponentBounds.getX()) - loPopupPrefSize.getWidth() + 2;
			// 27 pixels above the component, but never lower than the panel bottom allows.
			int liY = Math.min(loSelectedComponentBounds.getY() - 27, 
					designer.designPanel.getBounds().getHeight() - loPopupPrefSize.getHeight());
			// Clamped last, so the popup stays inside the visible area even if it then covers the
			// component.
			liX = Math.max(0, liX);
			liY = Math.max(loClippingBounds.getY(), liY);
			
			designer.customizerFrame.setLocation(liX, liY);
		}
	}
}
