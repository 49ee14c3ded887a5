package com.obnodor.visionx.components;

import com.obnodor.visionx.VisionXUtil;

import jvx.rad.genui.UIImage;
import jvx.rad.genui.component.UIIcon;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.ui.IAlignmentConstants;
import jvx.rad.ui.IColor;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IInsets;
import jvx.rad.ui.ILayout;

/**
 * A simple group panel (similar to swing border) which has a line in the upper area with a title text that is
 * set with {@link #setText(String)}. It will automatically use the VisionX blue color for the text.
 */
public class SimpleGroupPanel extends UIPanel
{
	
	/**
	 * The form layout used for the upper line area and the content panel.
	 */
	private UIFormLayout formLayout;
	
	/**
	 * Internal panel which holds the added components.
	 */
	private UIPanel contentPanel;	
	
	/**
	 * This is the label which contains the text of the simple group element.
	 */
	private UILabel textLabel;

	/**
	 * Creates a new instance of the SimpleGroup panel.
	 */
	public SimpleGroupPanel()
	{
		super();
		
		contentPanel = new UIPanel();
		textLabel = new UILabel();
		
		// default styling
		setBackground(null);

		formLayout = new UIFormLayout();
		// The 15 pixel left margin indents the content relative to the title line, while the right
		// margin of 0 lets the line run to the edge.
		formLayout.setMargins(8, 15, 12, 0);
		formLayout.setHorizontalGap(0);
		
		// super is called because this class overrides setLayout to forward the layout to the
		// content panel instead.
		super.setLayout(formLayout);
		
		// now create the upper group line
		UIFormLayout panelLayout = new UIFormLayout();
		panelLayout.setMargins(0, 0, 0, 0);
		
		UIPanel p = new UIPanel();
		p.setLayout(panelLayout);

		UIIcon l1 = new UIIcon(); 
		l1.setImage(UIImage.getImage("/com/obnodor/visionx/components/images/simplegroup_line.png"));
		l1.setHorizontalAlignment(IAlignmentConstants.ALIGN_STRETCH);
		l1.setVerticalAlignment(IAlignmentConstants.ALIGN_CENTER);
		// The left line segment has a fixed length of 10 pixels, so the title starts just after a
		// short dash.
		l1.setPreferredSize(10, 2);
		
		UIIcon l2 = new UIIcon(); 
		l2.setImage(UIImage.getImage("/com/obnodor/visionx/components/images/simplegroup_line.png"));
		l2.setHorizontalAlignment(IAlignmentConstants.ALIGN_STRETCH);
		l2.setVerticalAlignment(IAlignmentConstants.ALIGN_CENTER);
		
		textLabel.setForeground(VisionXUtil.COLOR_INFOBLUE);
		
		p.add(l1, panelLayout.getConstraints(0, 0));
		p.add(textLabel, panelLayout.getConstraints(1, 0));
		// The right segment ends at column -1, so it stretches to fill the remaining width after
		// the title.
		p.add(l2, panelLayout.getConstraints(2, 0, -1, 0));
		
		// The title row is pinned to the top margin and spans the full width, ignoring the left
		// and right margins.
		super.add(p, formLayout.getConstraints(
				formLayout.getTopMarginAnchor(), formLayout.getLeftAnchor(), 
				null, formLayout.getRightAnchor()), -1);		
		
		// now place the content panel, note that we use the dynamic top layout position
		super.add(contentPanel, formLayout.getConstraints(
				formLayout.createAnchor(
						formLayout.getConstraints(p).getBottomAnchor(), 7), 
						formLayout.getLeftMarginAnchor(), formLayout.getBottomMarginAnchor(), formLayout.getRightMarginAnchor()), -1);
	}
	
	/**
	 * Sets the background color of the panel.
	 * 
	 * @param background the background color.
	 */
	public void setBackground(IColor background)
	{
		super.setBackground(background);

		// contentPanel is null while super() is running, but setBackground is first called after
		// it is assigned in the constructor.
		contentPanel.setBackground(background);
	}

	/**
	 * Sets the layout for the data panel.
	 * 
	 * @param layout the new layout of the panel.
	 */
	public void setLayout(ILayout layout)
	{
		// The null check is needed because the superclass constructor may call setLayout before
		// contentPanel exists.
		if (contentPanel != null)
		{
			contentPanel.setLayout(layout);
		}
	}

	/**
	 * Returns the layout of the panel.
	 * 
	 * @return the panel layout
	 */
	public ILayout getLayout()
	{
		if (contentPanel != null)
		{
			return contentPanel.getLayout();
		}
		
		return null;
	}
	
	/**
	 * Add the component to the data panel at the specified zero-indexed location.
	 * 
	 * @param component the component to be added to the panel.
	 * @param constraints the specific layout constraints for this component or null. The predefined constraints 
	 *                    of the database browser panel depends heavily on the used layout.
	 * @param index zero-indexed location the component should be inserted
	 */
	public void add(IComponent component, Object constraints, int index)
	{
		// Components added by callers go into the content panel, not into this panel.
		contentPanel.add(component, constraints, index);
	}

	/**
	 * Removes the component at the specified zero-indexed location.
	 * 
	 * @param index the zero-indexed location of the component that should be removed
	 */
	public void remove(int index)
	{
		// The index refers to the content panel, so the title row cannot be removed this way.
		contentPanel.remove(index);
	}	
	
	/**
	 * Sets the group text.
	 * 
	 * @param text the group text.
	 */
	public void setText(String text)
	{
		textLabel.setText(text);
	}
	
	/**
	 * Gets the group text.
	 * 
	 * @return the group text
	 */
	public String getText()
	{
		return textLabel.getText();
	}
	
	/**
	 * Sets the panel margins.
	 * 
	 * @param margins the panel margins
	 */
    public void setMargins(IInsets margins)
	{
    	// The margins belong to the outer layout, so they move the title line and the content
    	// together.
    	formLayout.setMargins(margins);
	}

    /**
     * Sets the panel margins.
     * 
     * @param top the top margin
     * @param left the left margin
     * @param bottom the bottom margin
     * @param right the right margin
     */
    public void setMargins(int top, int left, int bottom, int right)
    {
    	formLayout.setMargins(top, left, bottom, right);
    }
    
    /**
     * Get the group panel margins.
     * 
     * @return the group margins
     */
    public IInsets getMargins()
    {
    	return formLayout.getMargins();
    }
}
