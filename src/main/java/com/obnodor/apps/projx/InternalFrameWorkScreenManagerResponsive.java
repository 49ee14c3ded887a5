/*
 * Tracks, for each work screen frame, the layout mode that its width falls into, and tells the
 * frame's content when that mode changes. createContainer passes every internal frame to
 * configure. configure records the content and the last mode in an identity map, listens for
 * resizes and evaluates the mode at once. Both configure and doFrameResized lead into
 * updateLayoutMode, which compares the mode for the current width with the stored one.
 * destroyContainer removes the frame and its listener before the superclass destroys it. init
 * reads the launcher parameter that can turn the whole mechanism off.
 */
package com.obnodor.apps.projx;

import java.util.IdentityHashMap;
import java.util.Map;

import jvx.rad.application.IWorkScreen;
import jvx.rad.application.IWorkScreenApplication;
import jvx.rad.application.genui.responsive.IResponsiveComponent;
import jvx.rad.application.genui.responsive.ResponsiveUtil;
import jvx.rad.application.genui.responsive.ResponsiveUtil.LayoutMode;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.IDimension;
import jvx.rad.ui.container.IInternalFrame;
import jvx.rad.ui.event.UIComponentEvent;

/**
 * The <code>InternalFrameWorkScreenManagerResponsive</code> is an {@link InternalFrameWorkScreenManager}
 * that tells the work screens when the width of their frame crosses a layout mode boundary
 * ({@link LayoutMode#Full}, {@link LayoutMode#Small}, {@link LayoutMode#Mini}), so that responsive
 * screens change their layout.
 */
public class InternalFrameWorkScreenManagerResponsive extends InternalFrameWorkScreenManager
{
	/** The configured frames with their content and current layout mode. */
	private Map<IInternalFrame, Object[]> configured = new IdentityHashMap<IInternalFrame, Object[]>();

	/** Whether the application is responsive. */
	private boolean responsive = true;

	/**
	 * Creates a new <code>InternalFrameWorkScreenManagerResponsive</code>.
	 */
	public InternalFrameWorkScreenManagerResponsive()
	{
	}

	/**
	 * Initializes the manager; the launcher parameter <code>Application.responsive</code> with
	 * <code>false</code> turns the layout modes off.
	 * 
	 * @param pProjX the application
	 */
	@Override
	public void init(ProjX pProjX)
	{
		super.init(pProjX);

		String value = pProjX.getLauncher().getParameter(ResponsiveUtil.PARAM_RESPONSIVE);

		// Only an explicit false, in any case and with surrounding blanks ignored, turns the modes
		// off. A missing parameter or any other value keeps them on: " FALSE " gives false, while
		// "no" or "0" give true.
		responsive = value == null || !"false".equalsIgnoreCase(value.trim());
	}

	/**
	 * Creates the frame of a work screen and configures it for the layout modes.
	 * 
	 * @param pScreen the work screen
	 * @param pModality the requested modality
	 * @return the frame
	 */
	@Override
	public IContainer createContainer(IWorkScreen pScreen, IWorkScreenApplication.Modality pModality)
	{
		IContainer container = super.createContainer(pScreen, pModality);

		// Containers of other types are not tracked, so their content never receives layout mode
		// changes.
		if (container instanceof IInternalFrame)
		{
			configure((IInternalFrame)container, pScreen);
		}

		return container;
	}

	/**
	 * Configures a frame for the layout modes: its content is told about the mode of the frame
	 * width, now and whenever the frame is resized.
	 * 
	 * @param pFrame the frame
	 * @param pContent the content of the frame
	 */
	public void configure(IInternalFrame pFrame, IComponent pContent)
	{
		if (!configured.containsKey(pFrame))
		{
			// Slot 0 holds the content and slot 1 the last computed mode. Null in slot 1 means no
			// mode has been computed yet, which updateLayoutMode treats as Full when it notifies.
			configured.put(pFrame, new Object[] {pContent, null});

			// The resize listener is added only on the first configuration of a frame. A repeated
			// configure only swaps the content, and the stored mode is kept, so new content hears
			// about a mode only when the width later crosses a boundary.
			pFrame.eventComponentResized().addListener(this, "doFrameResized");
		}
		else
		{
			configured.get(pFrame)[0] = pContent;
		}

		// The mode is evaluated at once, so a frame that already has a width gets its first mode
		// without waiting for a resize.
		updateLayoutMode(pFrame);
	}

	/**
	 * Updates the layout mode of a resized frame.
	 * 
	 * @param pEvent the component event
	 */
	public void doFrameResized(UIComponentEvent pEvent)
	{
		for (IInternalFrame frame : configured.keySet())
		{
			// The event source may be the frame itself or the object that the frame reports as its
			// event source, so both are compared by identity. The loop stops at the first match.
			if (frame == pEvent.getSource() || frame.getEventSource() == pEvent.getSource())
			{
				updateLayoutMode(frame);

				return;
			}
		}
	}

	/**
	 * Gets the layout mode for a width.
	 * 
	 * @param pWidth the width
	 * @return the layout mode
	 */
	protected LayoutMode getLayoutMode(int pWidth)
	{
		// Limits are inclusive and are checked from the smallest mode upward. If Mini allowed up
		// to 400 and Small up to 800, a width of 400 would give Mini, 401 Small, and 801 Full.
		if (pWidth <= ResponsiveUtil.getMaxWidth(getApplication().getLauncher(), LayoutMode.Mini))
		{
			return LayoutMode.Mini;
		}
		else if (pWidth <= ResponsiveUtil.getMaxWidth(getApplication().getLauncher(), LayoutMode.Small))
		{
			return LayoutMode.Small;
		}

		return LayoutMode.Full;
	}

	/**
	 * Updates the layout mode of a frame: if the mode for its width changed, a responsive content
	 * is told.
	 * 
	 * @param pFrame the frame
	 */
	public void updateLayoutMode(IInternalFrame pFrame)
	{
		Object[] state = configured.get(pFrame);

		// Unconfigured frames, a disabled responsive parameter and a false isEnabled all return
		// before anything changes, so the stored mode stays as the baseline for a later call.
		if (state == null || !responsive || !isEnabled())
		{
			return;
		}

		IDimension size = pFrame.getSize();

		// A frame that has no size yet, or a zero width, is skipped. Slot 1 therefore stays null,
		// and the first real width is still handled as the initial mode.
		if (size == null || size.getWidth() <= 0)
		{
			return;
		}

		LayoutMode newMode = getLayoutMode(size.getWidth());
		LayoutMode oldMode = (LayoutMode)state[1];

		if (newMode != oldMode)
		{
			state[1] = newMode;

			// On the first evaluation, when oldMode is null, a Full result is only recorded and
			// not reported, since the content is taken to be in Full already. A first Mini or
			// Small is reported as a change from Full.
			if (state[0] instanceof IResponsiveComponent && (oldMode != null || newMode != LayoutMode.Full))
			{
				IResponsiveComponent comp = (IResponsiveComponent)state[0];

				// Content whose isResponsive returns FALSE is skipped, while TRUE and null are
				// both notified. The new mode is stored anyway, so skipped content is not told
				// about it later either.
				if (!Boolean.FALSE.equals(comp.isResponsive()))
				{
					comp.responsiveModeChanged(oldMode != null ? oldMode : LayoutMode.Full, newMode);
				}
			}
		}
	}

	/**
	 * Destroys the frame; it is not configured any more.
	 * 
	 * @param pContainer the frame
	 */
	@Override
	public void destroyContainer(IContainer pContainer)
	{
		// The listener is removed only for frames that were in the map, which matches the single
		// addListener call in configure.
		if (pContainer instanceof IInternalFrame && configured.remove(pContainer) != null)
		{
			((IInternalFrame)pContainer).eventComponentResized().removeListener(this);
		}

		super.destroyContainer(pContainer);
	}

}	// InternalFrameWorkScreenManagerResponsive
