/*
 * Gives a label hyperlink behaviour. On hover it replaces the style fragment "background: none" in
 * the label's text with the highlight color and shows a hand cursor; leaving the label reverses
 * both. A click opens the target directly through FileViewer when it starts with "OPEN ",
 * otherwise through the launcher's showDocument. All three handlers ignore disabled labels and
 * labels that carry an "inactive" object.
 */
package com.obnodor.visionx;

import com.obnodor.util.FileViewer;

import jvx.rad.application.ILauncher;
import jvx.rad.genui.UIColor;
import jvx.rad.genui.UICursor;
import jvx.rad.genui.component.UILabel;
import jvx.rad.ui.ICursor;
import jvx.rad.ui.event.IMouseListener;
import jvx.rad.ui.event.UIMouseEvent;

class HyperlinkMouseListener
implements IMouseListener
{
	final UIColor color;
    
	final ILauncher launcher;
	
	final String target;
	
	HyperlinkMouseListener(UIColor pHighlightColor, ILauncher pLauncher, String pTarget)
	{
	    super();
	    
		this.color = pHighlightColor;
		this.launcher = pLauncher;
		this.target = pTarget;
	}
	
	public void mouseEntered(UIMouseEvent pEvent) throws Throwable
	{
		UILabel source = (UILabel) pEvent.getSource();

		if (source.isEnabled() && source.getObject("inactive") == null)
		{
		    String txt = source.getText();
            // Only text containing exactly "background: none" changes. mouseExited replaces the
            // same hex string back, so the color must give the same toHex value on entry and exit.
            txt = txt.replace("background: none", "background: " + color.toHex());
            source.setText(txt);
			
			// set a clickable cursor
			source.setCursor(UICursor.getPredefinedCursor(UICursor.HAND_CURSOR));
		}
	}
	
	public void mouseExited(UIMouseEvent pEvent) throws Throwable
	{
		UILabel source = (UILabel) pEvent.getSource();

		if (source.isEnabled() && source.getObject("inactive") == null)
		{
		    String txt = source.getText();
	        txt = txt.replace("background: " + color.toHex(), "background: none");
	        source.setText(txt);

			// set the default cursor
			source.setCursor(UICursor.getPredefinedCursor(UICursor.DEFAULT_CURSOR));
		}
	}
	
	public void mouseReleased(UIMouseEvent pEvent) throws Throwable
	{
		// ignore
	}
	
	public void mousePressed(UIMouseEvent pEvent) throws Throwable
	{
		// ignore
	}
	
	public void mouseClicked(UIMouseEvent pEvent) throws Throwable
	{
		UILabel source = (UILabel) pEvent.getSource();

		if (source.isEnabled() && source.getObject("inactive") == null)
		{
			// Falls back to the current guide launcher when none was passed in.
			ILauncher l = launcher;
			
			if (l == null)
			{
				l = Guide.currentLauncher();
			}
			
			ICursor oldCurs = null; 

			if (l != null)
			{
				oldCurs = l.getCursor();
				
				// The wait cursor shows while the target opens; finally restores the previous
				// cursor even if opening throws, and the exception still propagates.
				try
				{
					// set the busy (aka waiting) cursor
					l.setCursor(UICursor.getPredefinedCursor(UICursor.WAIT_CURSOR));
					
					
					if (target.startsWith("OPEN "))
					{
						// Drops the 5-character "OPEN " prefix, so "OPEN manual.pdf" opens
						// "manual.pdf".
						String docUrl = target.substring(5);
						
						FileViewer.open(docUrl);
					}
					else
					{
						l.showDocument(target, null, "blank");
					}
				}
				finally
				{
					l.setCursor(oldCurs);
				}
			}
			else
			{
				// Without any launcher, only "OPEN " targets are opened; other targets are
				// ignored.
				if (target.startsWith("OPEN "))
				{
					String docUrl = target.substring(5);
					
					FileViewer.open(docUrl);
				}
			}
		}
	}
}
