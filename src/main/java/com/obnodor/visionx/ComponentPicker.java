/*
 * Lets the user pick a component of the running application by pointing at it. A translucent
 * overlay on the desktop's popup layer follows the mouse, finds the Swing component under the
 * pointer inside the internal frames, maps it to a selectably named one, highlights it and shows
 * its name and size. A press switches the application into design mode and then either selects the
 * designer component with the same name, or replays a press, click and release at the matching
 * Swing component onto the design panel's glass pane. Both of those steps are queued on the event
 * thread through task objects. The overlay is built in the constructor and removed by dispose,
 * after which isDisposed returns true.
 */
package com.obnodor.visionx;

import com.obnodor.rad.ui.swing.ext.JVxEditor;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.visionx.designer.DesignPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.List;

import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import jvx.rad.ui.IComponent;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.event.UIActionEvent;

final class ComponentPicker
implements ComponentListener, MouseListener, MouseMotionListener, MouseWheelListener
{
	/**
	 * Owning application; the picker uses its launcher for translated texts, its designer for
	 * lookups and selection, and its design button to switch modes.
	 */
	final EmbeddedApplication application;
	
	/** the container. */
	private JDesktopPane desktop;

	/** the overlay panel. */
	private JPanel overlay;
	
	/** the text label. */
	JLabel hintLabel;

	/** the info label. */
	private JLabel infoLabel;
	
	/** the hovered component. */
	Component hoveredComponent;
    
	/**
	 * The overlay is sized and the hover is computed from the current pointer position before the
	 * overlay is added, so the highlight is correct without waiting for a mouse move. The
	 * desktop's component listener keeps the overlay covering the desktop after resizes.
	 */
	ComponentPicker(EmbeddedApplication pApplication, JDesktopPane pDesktop)
	{
		application = pApplication;
		desktop = pDesktop;
		
		hintLabel = new JLabel(pApplication.launcher.translate("Left or right click an element"));
        hintLabel.setFont(hintLabel.getFont().deriveFont(16f));
        hintLabel.setForeground(Color.white);
        hintLabel.setHorizontalAlignment(SwingConstants.CENTER);
        
        infoLabel = new JLabel();
        // Derived from the hint label's font, so both labels share family and style and differ
        // only in size.
        infoLabel.setFont(hintLabel.getFont().deriveFont(12f));
        infoLabel.setForeground(Color.white);
        infoLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        infoLabel.setVerticalAlignment(SwingConstants.BOTTOM);
        
        // A null layout manager means the labels are placed only by the explicit bounds set in
        // updateBounds.
        overlay = new OverlayPanel(this, null, pApplication);
        overlay.add(hintLabel);
        overlay.add(infoLabel);
        overlay.putClientProperty("_ignore_", Boolean.TRUE);
        overlay.putClientProperty("_modal_glass_", Boolean.TRUE);
        overlay.setOpaque(false);
        overlay.addMouseListener(this);
        overlay.addMouseWheelListener(this);
        overlay.addMouseMotionListener(this);
        
        updateBounds();
        
        // updateHover works in screen coordinates, so the pointer's screen location is passed as
        // is.
        updateHover(MouseInfo.getPointerInfo().getLocation());
        
        // The popup layer puts the overlay above the internal frames, which updateHover looks for
        // in the default layer.
        desktop.add(overlay, JLayeredPane.POPUP_LAYER);
        desktop.addComponentListener(this);
	}

    @Override
    public void mouseClicked(MouseEvent pEvent)
    {
    }

    @Override
    public void mousePressed(MouseEvent pEvent)
    {
    	// Picking reacts only to presses; clicks and releases are ignored.
    	handlePress(pEvent);
    }

    @Override
    public void mouseReleased(MouseEvent pEvent)
    {
    }

    @Override
    public void mouseEntered(MouseEvent pEvent)
    {
    }

    @Override
    public void mouseExited(MouseEvent pEvent)
    {
    }

    @Override
    public void mouseDragged(MouseEvent pEvent)
    {
    }

    @Override
    public void mouseMoved(MouseEvent pEvent)
    {
        // Passes screen coordinates, matching what the constructor passes to updateHover.
        updateHover(pEvent.getLocationOnScreen());
    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent pEvent)
    {
    }

    @Override
    public void componentShown(ComponentEvent pEvent)
    {
    }

    @Override
    public void componentResized(ComponentEvent pEvent)
    {
        // Keeps the overlay and both labels matched to the new desktop size.
        updateBounds();
    }

    @Override
    public void componentMoved(ComponentEvent pEvent)
    {
    }

    @Override
    public void componentHidden(ComponentEvent pEvent)
    {
    }
    
    /**
     * Gets whether the picker was disposed.
     * 
     * @return <code>true</code> if the overlay was removed
     */
    public boolean isDisposed()
    {
    	// overlay becomes null only in dispose.
    	return overlay == null;
    }
	
	/**
	 * Removes the overlay from the desktop.
	 */
	public void dispose()
	{
		hoveredComponent = null;
		
		desktop.removeComponentListener(this);
		desktop.remove(overlay);
		
		// A null overlay marks the picker as disposed and makes updateBounds and updateHover skip
		// the overlay.
		overlay = null;

		// Redraws the desktop area the removed overlay covered.
		desktop.repaint();
	}
	
	/**
	 * Updates the bounds.
	 */
	private void updateBounds()
	{
		if (overlay != null)
		{
            // The overlay covers the whole desktop from its origin.
            overlay.setBounds(0, 0, desktop.getWidth(), desktop.getHeight());
            hintLabel.setBounds(0, 10, desktop.getWidth(), hintLabel.getPreferredSize().height);
            // The info strip ends 5 px before the right edge and is 5 px taller than the hint
            // label's preferred height; with right and bottom alignment its text sits at the lower
            // right of that strip. For example, a hint height of 20 gives an info strip 25 high.
            infoLabel.setBounds(0, 10, desktop.getWidth() - 5, hintLabel.getPreferredSize().height + 5);
		}
	}
	
	/**
	 * Determines the component under the given screen location and updates the info text.
	 * 
	 * @param callLoc the location on screen
	 */
	private void updateHover(Point callLoc)
	{
		// Only the default layer is searched, so the overlay itself, in the popup layer, never
		// becomes the hovered component.
		Component[] compsInLayer = desktop.getComponentsInLayer(JLayeredPane.DEFAULT_LAYER);
		
		hoveredComponent = null;
		
		// Frames are tried in the order the layer returns them, and the first frame with a
		// component at the point wins.
		for (int i = 0; i < compsInLayer.length && hoveredComponent == null; i++)
		{
			if (compsInLayer[i] instanceof JInternalFrame)
			{
				Point loc = compsInLayer[i].getLocationOnScreen();
				// findComponentAt expects frame-relative coordinates. A pointer at (300,200) over
				// a frame at screen position (100,50) queries (200,150).
				hoveredComponent = ((JInternalFrame)compsInLayer[i]).findComponentAt(callLoc.x - loc.x, callLoc.y - loc.y);
			}
		}
		
		if (hoveredComponent != null)
		{
			// Replaces an unnamed or non-selectable hit with a nearby selectably named component.
			hoveredComponent = resolveTarget(hoveredComponent);

			Container c = hoveredComponent.getParent();
			
			// Case one: the parent has a name that is not selectable. The loop climbs until it
			// finds an ancestor with a selectable name, which becomes the target; if the top is
			// reached, c ends as null and the hit is kept.
			if (c.getName() != null && !isSelectableName(c.getName()))
			{
				do
				{
					c = c.getParent();
					
					if (c == null || isSelectableName(c.getName()))
					{
						break;
					}
				} while (true);
				
				if (c != null)
				{
					hoveredComponent = c;
				}
			}
			else if (c.getName() != null && c.getName().endsWith("-wrapper"))
			{
				hoveredComponent = c;
			}
			else if (c.getName() == null && hoveredComponent.getName().endsWith("_E") && c instanceof JVxEditor)
			{
				Container p = c.getParent();
				
				if (p instanceof JPanel && hoveredComponent.getName().equals(p.getName() + '_' + 'E'))
				{
					hoveredComponent = p;
				}
			}
			
			StringBuilder sb = new StringBuilder();
			
			if (hoveredComponent != null)
			{
				String name = hoveredComponent.getName();
				
				// The shown name drops a 7-character "Scroll." prefix and an 8-character
				// "-wrapper" suffix, so "Scroll.table-wrapper" is shown as "table".
				if (name.startsWith("Scroll."))
				{
					name = name.substring(7);
				}
				
				if (name.endsWith("-wrapper"))
				{
					name = name.substring(0, name.length() - 8);
				}
				
				sb.append(name);
			}
			
			// When c, the parent or the ancestor reached by the climb, is a viewport, the
			// highlight and size use the viewport's parent. The shown name stays the one computed
			// above.
			if (c instanceof JViewport)
			{
				hoveredComponent = c.getParent();
			}
			
			if (hoveredComponent != null)
			{
				// Produces text such as "table, w=200, h=100"; the separators go through the
				// launcher's translation.
				sb.append(application.launcher.translate(", w="));
				sb.append(hoveredComponent.getWidth());
				sb.append(application.launcher.translate(", h="));
				sb.append(hoveredComponent.getHeight());
			}
			
			infoLabel.setText(sb.toString());
		}
		else
		{
			infoLabel.setText("");
		}
		
		// Makes OverlayPanel redraw the highlight for the new hover; skipped once disposed.
		if (overlay != null)
		{
			overlay.repaint();
		}
	}
	
	/**
	 * Searches for the required component.
	 * 
	 * @param pParent the container to search
	 * @param pName the component name
	 * @return the found component or <code>null</code>
	 */
	private IComponent findComponentByName(IContainer pParent, String pName)
	{
		// A container counts as a match only if the designer allows selecting it. It is tested
		// before its children, so a matching container hides matching descendants.
		if (CommonUtil.equals(pName, pParent.getName()) 
				&& application.designer.isSelectComponentAllowed(pParent))
		{
			return pParent;
		}

		for (int i = 0, cnt = pParent.getComponentCount(); i < cnt; i++)
		{
			IComponent comp = pParent.getComponent(i);
			
			// Invisible children are skipped together with their whole subtree.
			if (!comp.isVisible())
			{
				continue;
			}
			
			if (comp instanceof IContainer)
			{
				IComponent component = findComponentByName((IContainer)comp, pName);
				
				if (component != null)
				{
					return component;
				}
			}
			else if (CommonUtil.equals(pName, comp.getName())
					&& application.designer.isSelectComponentAllowed(pParent))
			{
				return comp;
			}
		}
		
		return null;
	}

	/**
	 * Searches the visible Swing component with the given name.
	 * 
	 * @param pParent the container to search
	 * @param pName the component name
	 * @return the found component or <code>null</code>
	 */
	private Component findNamedComponent(Container pParent, String pName)
	{
		// Same depth-first search as findComponentByName but without the designer check. The start
		// container is compared without a visibility check, and the first match in child order is
		// returned.
		if (CommonUtil.equals(pName, pParent.getName()))
		{
			return pParent;
		}
		
		for (int i = 0, cnt = pParent.getComponentCount(); i < cnt; i++)
		{
			Component comp = pParent.getComponent(i);
			
			if (!comp.isVisible())
			{
				continue;
			}
			
			if (comp instanceof Container)
			{
				Component component = findNamedComponent((Container)comp, pName);
				
				if (component != null)
				{
					return component;
				}
			}
			else if (CommonUtil.equals(pName, comp.getName()))
			{
				return comp;
			}
		}
		
		return null;
	}
	
	/**
	 * Searches the first visible component with a selectable name.
	 * 
	 * @param pParent the container to search
	 * @return the found component or <code>null</code>
	 */
	private Component findFirstNamedComponent(Container pParent)
	{
		// Pre-order search: a visible child with a selectable name is returned before its own
		// children are searched, so the shallowest named component on the first branch that has
		// one wins. The start container itself is never tested.
		for (int i = 0, cnt = pParent.getComponentCount(); i < cnt; i++)
		{
			Component comp = pParent.getComponent(i);
			
			if (!comp.isVisible())
			{
				continue;
			}
			
			if (isSelectableName(comp.getName()))
			{
				return comp;
			}
			else if (comp instanceof Container)
			{
				Component component = findFirstNamedComponent((Container)comp);
				
				if (component != null)
				{
					return component;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Scans the subject's siblings, then the children of each ancestor going up, for the first
	 * visible child with a selectable name. At higher levels only the subject itself is skipped,
	 * so an ancestor on the path can be returned. If nothing is found the subject is returned,
	 * never null.
	 */
	private Component findNamedSibling(Component pSubject)
	{
		Container parent = pSubject.getParent();
		
		if (parent != null)
		{
			do
			{
				for (int i = 0, cnt = parent.getComponentCount(); i < cnt; i++)
				{
					Component comp = parent.getComponent(i);
					
					if (comp == pSubject)
					{
						continue;
					}
					
					if (!comp.isVisible())
					{
						continue;
					}
					
					if (isSelectableName(comp.getName()))
					{
						return comp;
					}
				}
				
				parent = parent.getParent();
			} while(parent != null);
		}
		
		return pSubject;
	}
	
	/**
	 * Keeps a visible component that has a selectable name. Otherwise a container first tries its
	 * named descendants; then, or for a leaf directly, findNamedSibling searches outward.
	 */
	private Component resolveTarget(Component pComponent)
	{
		if (pComponent.isVisible() && isSelectableName(pComponent.getName()))
		{
			return pComponent;
		}
		
		Component comp = null;
		
		if (pComponent instanceof Container)
		{
			comp = findFirstNamedComponent((Container)pComponent);
			
			if (comp == null)
			{
				comp = findNamedSibling(pComponent);
			}
		}
		else
		{
			comp = findNamedSibling(pComponent);
		}
		
		if (comp != null)
		{
			return comp;
		}
		else
		{
			return pComponent;
		}
	}
	
	private boolean isSelectableName(String pName)
	{
		// Null names, names starting with "ComboBox." and names containing "-wrapper_" are not
		// selectable; any other name is.
		if (pName == null)
		{
			return false;
		}
		
		if (pName.startsWith("ComboBox.") || pName.contains("-wrapper_"))
		{
			return false;
		}
		
		return true;
	}

	private void handlePress(MouseEvent pEvent)
	{
		Component component;

		// A press where no component is under the pointer does nothing.
		if (hoveredComponent == null)
		{
			return;
		}
		
		// The hover may have been widened to an unnamed scroll pane through the viewport rule,
		// which resolveTarget maps back to a named component.
		component = resolveTarget(hoveredComponent);
		
		// The synthetic event names the design button as its source and has no action command.
		application.designButton.setSelected(true);
		// Design mode must be on before a component can be selected.
		application.doSwitchDesignMode(new UIActionEvent(application.designButton, UIActionEvent.ACTION_PERFORMED, System.currentTimeMillis(), 0, null));
		
		if (component != null && component.getName() != null)
		{
			String name = component.getName();
			IComponent designComp = findComponentByName(application.designer, name);
			
			// If the Swing name has no designer counterpart, the lookup is retried without the
			// 7-character "Scroll." prefix.
			if (designComp == null && name.startsWith("Scroll."))
			{
				designComp = findComponentByName(application.designer, name.substring(7));
			}
			if (designComp != null)
			{
				// Selection runs later on the event thread; the original event goes along so the
				// task can tell a right-button press.
				SwingUtilities.invokeLater(new SelectComponentTask(this, designComp, pEvent));
			}
			else if (application.designer.getDesignPanel().getResource() instanceof DesignPanel)
			{
				JPanel glassPane = ((DesignPanel)application.designer.getDesignPanel().getResource()).getGlassPane();
				
				// look for the swing component that matches the component determined by the picker
			    
			    List events = new ArrayUtil();
			    
			    // find component through all internal frames of the desktop pane
			    JInternalFrame[] frames = desktop.getAllFrames();
			    // Searches the frames in the order the desktop returns them; the first match wins.
			    Component found = null;
			    
			    for (int i = 0; i < frames.length && found == null; i++)
			    {
			    	found = findNamedComponent((Container)frames[i], component.getName());
			    }
			    
			    // component could not be associated, do NOT proceed!
			    if (found == null)
			    {
			        return;
			    }
			    
			    // relocate the mouse event to the glass pane
			    Point relTo = found.getLocationOnScreen();
			    Point relGlass = glassPane.getLocationOnScreen();
			    
			    // The replayed events target the found component's top-left corner, not the
			    // pointer. A component at screen position (400,300) over a glass pane at (100,80)
			    // gives glass-pane coordinates (300,220).
			    events.add(new MouseEvent(glassPane, 
			            pEvent.getID(), 
			            System.currentTimeMillis(), 
			            pEvent.getModifiers(), 
			            relTo.x - relGlass.x, 
			            relTo.y - relGlass.y, 
			            relTo.x, 
			            relTo.y, 
			            pEvent.getClickCount(), 
			            pEvent.isPopupTrigger(), 
			            pEvent.getButton()));

                // for a press, create clicked and released events as well
                if (pEvent.getID() == MouseEvent.MOUSE_PRESSED)
                {
                    // handlePress is called only from mousePressed, so this branch always runs.
                    // The list order is press, click, release, with timestamps 1 and 2 ms later.
                    events.add(new MouseEvent(glassPane, 
                            MouseEvent.MOUSE_CLICKED, 
                            System.currentTimeMillis() + 1, 
                            pEvent.getModifiers(), 
                            relTo.x - relGlass.x, 
                            relTo.y - relGlass.y, 
                            relTo.x, 
                            relTo.y, 
                            pEvent.getClickCount(), 
                            pEvent.isPopupTrigger(), 
                            pEvent.getButton()));

                    events.add(new MouseEvent(glassPane, 
                            MouseEvent.MOUSE_RELEASED, 
                            System.currentTimeMillis() + 2, 
                            pEvent.getModifiers(), 
                            relTo.x - relGlass.x, 
                            relTo.y - relGlass.y, 
                            relTo.x, 
                            relTo.y, 
                            pEvent.getClickCount(), 
                            pEvent.isPopupTrigger(), 
                            pEvent.getButton()));
                }

			    // The events are sent later on the event thread, and DispatchEventsTask looks up
			    // the glass pane again at that time.
			    SwingUtilities.invokeLater(new DispatchEventsTask(this, events));				
			}
		}
	}
}
