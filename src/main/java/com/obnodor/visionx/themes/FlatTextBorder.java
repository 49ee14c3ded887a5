/*
 * Gives a text border only to a JScrollPane whose view is a JTextArea. Such panes keep the
 * inherited insets and a border painted in the text area background color, or in its disabled
 * color when the area is disabled or read-only. Any other component gets zero insets and a null
 * border color. getTextAreaInsideScrollPane is the check behind every override.
 */
package com.obnodor.visionx.themes;

import com.formdev.flatlaf.ui.FlatStylingSupport.Styleable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;
import java.awt.Paint;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;

public class FlatTextBorder extends com.formdev.flatlaf.ui.FlatTextBorder
{
	/** text area border color */
	@Styleable
	protected Color colTextArea = UIManager.getColor("TextArea.background");
	/** text area border disabled color */
	@Styleable
	protected Color colTextAreaDisabled = UIManager.getColor("TextArea.disabledBackground");
	
	@Override
	protected Paint getBorderColor(Component c)
	{
	  if (this.getTextAreaInsideScrollPane(c) != null)
		  return this.isEnabled(c) ? this.colTextArea : this.colTextAreaDisabled;

      return null;
	}
	
	@Override
	protected boolean isEnabled( Component c )
	{
	    JTextArea textarea = this.getTextAreaInsideScrollPane(c);
	    
	    if (textarea != null)
	    {
	    	// Both flags must hold, so a read-only but enabled text area still gets the disabled
	    	// color.
	    	return textarea.isEnabled() && textarea.isEditable();
	    }
	    else
	    {
	    	return super.isEnabled(c);
	    }
	  }
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Insets getBorderInsets(Component c, Insets insets)
	{
		if (getTextAreaInsideScrollPane(c) != null)
		{
			return super.getBorderInsets(c, insets);
		}
		
		// Returns a new zero Insets and leaves the passed-in insets object unchanged.
		return new Insets(0, 0, 0, 0);
	}
	
	/**
	 * Returns the text area inside a text area scroll pane.
	 * 
	 * @param c the component
	 * @return the text area
	 */
	public JTextArea getTextAreaInsideScrollPane(Component c)
	{
	    if (c instanceof JScrollPane)
	    {
	        Component viewComponent = ((JScrollPane)c).getViewport().getView();

	        if (viewComponent instanceof JTextArea)
	        {
	            return (JTextArea) viewComponent;
	        }
	    }

	    return null;
	}
}
