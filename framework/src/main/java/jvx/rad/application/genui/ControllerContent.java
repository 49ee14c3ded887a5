/*
 * Tracks which data control of this panel got the focus last and repaints data controls on
 * request. add registers doFocusGained on the focus event of each IControllable it adds; remove
 * takes that listener away and drops the active control if it was the removed component;
 * doFocusGained stores the event source as the active control. notifyRepaint walks the whole
 * component tree from this content.
 */
package jvx.rad.application.genui;

import jvx.rad.model.ui.IControl;
import jvx.rad.model.ui.IControllable;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.event.UIFocusEvent;

/**
 * The <code>ControllerContent</code> is a content that controls the data controls it holds: it
 * knows the control that was focused last (the active control) and repaints all its controls.
 */
public class ControllerContent extends Content
{
	/** The control that got the focus last. */
	private transient IControllable activeControl;

	/**
	 * Creates a new <code>ControllerContent</code>.
	 */
	public ControllerContent()
	{
		super();
	}


	/**
	 * Adds a component. Controllable components become the active control when they get the focus.
	 *
	 * @param pComponent the component
	 * @param pConstraints the constraints
	 * @param pIndex the index or -1
	 */
	@Override
	public void add(IComponent pComponent, Object pConstraints, int pIndex)
	{
		super.add(pComponent, pConstraints, pIndex);

		if (pComponent instanceof IControllable)
		{
			// Removing first keeps a component that is added again from getting a second listener
			// and being handled twice.
			pComponent.eventFocusGained().removeListener(this, "doFocusGained");
			pComponent.eventFocusGained().addListener(this, "doFocusGained");
		}
	}

	/**
	 * Removes a component; it is no longer the active control.
	 *
	 * @param pIndex the index
	 */
	@Override
	public void remove(int pIndex)
	{
		// Read before super.remove, because afterwards the index points to another component or to
		// none.
		IComponent comp = getComponent(pIndex);

		super.remove(pIndex);

		if (comp instanceof IControllable)
		{
			comp.eventFocusGained().removeListener(this, "doFocusGained");
		}

		// Compared by identity, so a removed component never stays the active control.
		if (comp == activeControl)
		{
			activeControl = null;
		}
	}

	/**
	 * Makes the focused component the active control.
	 *
	 * @param pEvent the focus event
	 */
	public void doFocusGained(UIFocusEvent pEvent)
	{
		Object source = pEvent.getSource();

		if (source instanceof IControllable)
		{
			activeControl = (IControllable)source;
		}
	}

	/**
	 * Gets the control that got the focus last.
	 *
	 * @return the active control or <code>null</code>
	 */
	public IControllable getActiveControl()
	{
		return activeControl;
	}

	/**
	 * Repaints all data controls of this content.
	 */
	public void notifyRepaint()
	{
		repaint(this);
	}

	/**
	 * Repaints the data controls in a container and its sub containers.
	 *
	 * @param pContainer the container
	 */
	private static void repaint(IContainer pContainer)
	{
		// Focus is tracked only for components added directly to this content, but repainting
		// reaches every depth.
		for (int i = 0, count = pContainer.getComponentCount(); i < count; i++)
		{
			IComponent comp = pContainer.getComponent(i);

			// A data control is repainted and not searched further, even if it is also a
			// container; other containers are searched recursively, so controls in nested panels
			// are covered.
			if (comp instanceof IControl)
			{
				((IControl)comp).notifyRepaint();
			}
			else if (comp instanceof IContainer)
			{
				repaint((IContainer)comp);
			}
		}
	}
}
