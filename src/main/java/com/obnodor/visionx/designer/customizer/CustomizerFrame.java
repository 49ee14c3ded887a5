package com.obnodor.visionx.designer.customizer;

import jvx.rad.genui.UIColor;
import jvx.rad.genui.UICursor;
import jvx.rad.genui.component.UIIcon;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.container.UIScrollPanel;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.ui.IAlignmentConstants;
import jvx.rad.ui.IDimension;
import jvx.rad.ui.ILayout;

/**
 * The CustomizerFrame is the actual frame container for customizers.
 * It is implemented as a panel.
 * 
 * This frame can contain an arbitrary customizer, but only one at a time.
 */
public class CustomizerFrame extends UIPanel
{
    /* overridden methods */
	
    /**
	 * Gets the preferred size of this frame. This method is overridden to make space for the scroll panel.
	 * 
	 * @return the preferred size of this frame
	 */
	public IDimension getPreferredSize()
	{
	    if (customizer == null)
	    {
	        // Without a customizer the scroll panel claims no space, so only the border icons size
	        // the frame.
	        scrollPanel.setPreferredSize(0, 0);
	    }
	    else
	    {
            scrollPanel.setPreferredSize(customizer.getPreferredSize());
	    }

        return super.getPreferredSize();
	}
	
    /**
     * {@inheritDoc}
     */
    public void setSize(IDimension aSize)
    {
        if (aSize != null)
        {
    	    IDimension prefDimension = getPreferredSize();
            
            // When the height is too small the fixed preferred size is dropped so the scroll panel
            // can scroll, and the width is recomputed from the layout.
            if (aSize.getHeight() < prefDimension.getHeight())
            {
                scrollPanel.setPreferredSize(null);
                
                aSize.setWidth(super.getPreferredSize().getWidth());
            }
            
            super.setSize(aSize);
        }
        else
        {
        	// A null size collapses the frame instead of passing null on.
        	super.setSize(0, 0);
        }
    }
    
	/* other methods */

    /** the layout */
	private UIFormLayout layout = new UIFormLayout();

	/** the header panel */
	private UIPanel headerPanel = new UIPanel();
	
	/** the scroll panel that shows customizers */
	private UIScrollPanel scrollPanel = new UIScrollPanel();
	
	/** the actual customizer to be shown */
	private AbstractCustomizer customizer;
	
	public static final UIColor CONTENT_BACKGROUND = new UIColor(255, 255, 242);
	
	/**
	 * Creates a new CustomizerFrame.
	 */
	public CustomizerFrame()
	{
		setName("CustomizerFrame");
		
		UIIcon headerIcon = new UIIcon("/com/obnodor/visionx/designer/images/pencil.png");
		headerIcon.setHorizontalAlignment(IAlignmentConstants.ALIGN_RIGHT);
		headerIcon.setVerticalAlignment(IAlignmentConstants.ALIGN_TOP);
		
		headerPanel.setBackground(CustomizerFrame.CONTENT_BACKGROUND);
		headerPanel.setPreferredSize(16, 17);
		headerPanel.add(new UIIcon("/com/obnodor/visionx/designer/images/pencil.png"), "Center");
		
		UIBorderLayout panelLayout = new UIBorderLayout();
		panelLayout.setMargins(0, 0, 0, 0);
		
		scrollPanel.setLayout(panelLayout);
		scrollPanel.setBackground(CustomizerFrame.CONTENT_BACKGROUND);
		
		// create the layout, and add all components (icons)
		layout.setMargins(0, 0, 0, 0);
		layout.setHorizontalGap(0);
		layout.setVerticalGap(0);
		
        UIIcon bottomIcon = new UIIcon("/com/obnodor/visionx/designer/images/customizer/bottom.png");
        bottomIcon.setHorizontalAlignment(IAlignmentConstants.ALIGN_STRETCH);

        UIIcon topIcon = new UIIcon("/com/obnodor/visionx/designer/images/customizer/top.png");
        topIcon.setHorizontalAlignment(IAlignmentConstants.ALIGN_STRETCH);

        UIIcon headerTopIcon = new UIIcon("/com/obnodor/visionx/designer/images/customizer/top.png");
        headerTopIcon.setHorizontalAlignment(IAlignmentConstants.ALIGN_STRETCH);

        UIIcon leftIcon = new UIIcon("/com/obnodor/visionx/designer/images/customizer/left.png");
        leftIcon.setVerticalAlignment(IAlignmentConstants.ALIGN_STRETCH);

        UIIcon headerLeftIcon = new UIIcon("/com/obnodor/visionx/designer/images/customizer/left.png");
        headerLeftIcon.setVerticalAlignment(IAlignmentConstants.ALIGN_STRETCH);

        UIIcon rightIcon = new UIIcon("/com/obnodor/visionx/designer/images/customizer/right.png");
        rightIcon.setVerticalAlignment(IAlignmentConstants.ALIGN_STRETCH);

        UIIcon dotIcon = new UIIcon("/com/obnodor/visionx/designer/images/customizer/dot.png");
        dotIcon.setHorizontalAlignment(IAlignmentConstants.ALIGN_LEFT);
        dotIcon.setVerticalAlignment(IAlignmentConstants.ALIGN_TOP);
        dotIcon.setBackground(CONTENT_BACKGROUND);
        
        setLayout(layout);
        setCursor(UICursor.getPredefinedCursor(UICursor.DEFAULT_CURSOR));
		setBackground(null);
		
		add(new UIIcon("/com/obnodor/visionx/designer/images/customizer/left_top.png"), layout.getConstraints(-3, 0));
		add(headerTopIcon, layout.getConstraints(-2, 0));
		add(new UIIcon("/com/obnodor/visionx/designer/images/customizer/right_top.png"), layout.getConstraints(-1, 0));

		add(headerLeftIcon, layout.getConstraints(-3, 1));
		// Negative indices count from the right or bottom edge, so the border icons stay attached
		// to the frame edges at any size.
		add(rightIcon, layout.getConstraints(-1, 1, -1, -2));
		
		add(new UIIcon("/com/obnodor/visionx/designer/images/customizer/left_top.png"), layout.getConstraints(0, 2));
		add(topIcon, layout.getConstraints(1, 2, -4, 2));
        add(dotIcon, layout.getConstraints(-3, 2, -2, 2));
		
		add(leftIcon, layout.getConstraints(0, 3, 0, -2));

		add(new UIIcon("/com/obnodor/visionx/designer/images/customizer/left_bottom.png"), layout.getConstraints(0, -1));
		add(bottomIcon, layout.getConstraints(1, -1, -2, -1));
		add(new UIIcon("/com/obnodor/visionx/designer/images/customizer/right_bottom.png"), layout.getConstraints(-1, -1));
		
		// and finally add the header and the panel itself.
		add(headerPanel, layout.getConstraints(-2, 1));
		// The scroll panel fills the area inside the border icons.
		add(scrollPanel, layout.getConstraints(1, 3, -2, -2));
		
		// support for finish on header click
		headerPanel.eventMouseReleased().addListener(this, "finishCustomizing");
		scrollPanel.eventMouseReleased();
	}

	/**
	 * Gets the customizer.
	 * 
	 * @return the customizer
	 */
	public AbstractCustomizer getCustomizer()
	{
		return customizer;
	}

	/**
	 * Sets the customizer to be shown in this frame.
	 * 
	 * @param aCustomizer the customizer to be shown
	 */
	public void setCustomizer(AbstractCustomizer aCustomizer)
	{
		if (customizer != null)
		{
			// Only one customizer is shown at a time; the previous one is removed before the new
			// one is added.
			scrollPanel.remove(customizer);
		}
		
		customizer = aCustomizer;
		
		if (customizer != null)
		{
            scrollPanel.add(customizer, "Center");
		}
	}

    /**
     * Finishes the current customizing.
     */
    public void finishCustomizing()
    {
        if (customizer != null)
        {
            customizer.finishCustomizing();
        }
    }
	
	/**
	 * Cancels the current customizing.
	 */
	public void cancelCustomizing()
	{
		if (customizer != null)
		{
			customizer.cancelCustomizing();
		}
	}
}	// CustomizerFrame
