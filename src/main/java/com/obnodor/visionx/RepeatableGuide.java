package com.obnodor.visionx;

import com.obnodor.visionx.components.overlay.OverlayControls;

import jvx.rad.util.EventHandler;
import jvx.rad.util.event.ICallable;

/**
 * The {@link RepeatableGuide} is an abstract class for a guide lesson that can be repeated. The {@link #run(Guide)} method must
 * be implemented; run it by calling the {@link #start()} method of the created instance.
 */
public abstract class RepeatableGuide
{

	/**
	 * The {@link VisionX} instance for which this {@link RepeatableGuide} was created.
	 */
	private VisionX visionX;

	/**
	 * The class name which represents the {@link Guide}.
	 */
	private String guideName;

	/**
	 * Reused {@link OverlayControls overlay controls}.
	 */
	private OverlayControls overlay;

	/**
	 * The {@link ICallable callable} registered for hiding the overlay of the guide.
	 */
	ICallable overlayHideListener;

	/**
	 * The {@link ICallable callable} registered for clicks on the patch of the overlay controls.
	 */
	private ICallable patchClickedListener;

	/**
	 * The {@link ICallable callable} registered for hiding the overlay controls.
	 */
	private ICallable controlsHideListener;

	/**
	 * The {@link ICallable callable} registered for showing the overlay controls.
	 */
	private ICallable controlsShowListener;

	/**
	 * Create a new {@link RepeatableGuide} for the given class name.
	 * 
	 * @param pVisionX
	 *          the {@link VisionX} instance for which this {@link RepeatableGuide} was created.
	 * @param pGuideName
	 *          The class name the instance represents.
	 */
	public RepeatableGuide(VisionX pVisionX, String pGuideName)
	{
		visionX = pVisionX;
		guideName = pGuideName;

		// One overlay controls instance is shared by all guides, so listeners from other guides
		// are removed before this one's are added.
		overlay = visionX.getOverlayControls();
	}

	/**
	 * The implemented method to run a guide sequence inside.
	 *
	 * @param pGuide
	 *          the {@link Guide} to use in the implemented {@link RepeatableGuide} for VisionX.
	 */
	public abstract void run(Guide pGuide);

	/**
	 * Runs the overridden {@link #run(Guide)} method to execute the implementation.
	 */
	public void start()
	{
		showGuide(false);
	}

	/**
	 * Initialize and {@link #run(Guide) run} a new {@link Guide} if the VisionX application is in desktop mode and not logging out.
	 * 
	 * @param pSkipIsRunning
	 *          the flag passed to {@link Guide#create}.
	 */
	final void showGuide(boolean pSkipIsRunning)
	{
		// Guides only run in the desktop environment and never while logging out.
		if (!visionX.isDesktopEnvironment())
		{
			return;
		}

		if (visionX.isLoggingOut())
		{
			return;
		}

		Guide guide = Guide.create(visionX, guideName, pSkipIsRunning);

		// A null result from Guide.create means no guide was started, so only the placeholder
		// patch is shown.
		if (guide != null)
		{
			overlay.setVisible(false);

			// Callables are created once and reused, so repeated starts register the same
			// instances after foreign listeners are removed.
			if (controlsHideListener == null)
			{
				controlsHideListener = new GuideStopCallable(this);
			}

			if (controlsShowListener == null)
			{
				controlsShowListener = new GuideStepCallable(this);
			}

			Guide.removeForeignListeners((EventHandler)overlay.eventHide());
			Guide.removeForeignListeners((EventHandler)overlay.eventShow());

			overlay.eventShow().addListener(controlsShowListener);
			overlay.eventHide().addListener(controlsHideListener);

			if (overlayHideListener == null)
			{
				overlayHideListener = new GuideOverlayHideCallable(this);
			}

			Guide.removeForeignListeners((EventHandler)guide.getOverlay().eventHide());

			guide.getOverlay().eventHide().addListener(overlayHideListener);

			run(guide);
		}
		else
		{
			showPlaceholder();
		}
	}

	/**
	 * Stops the current guide and hides the overlay controls.
	 */
	public void stop()
	{
		Guide.stopCurrent();

		Guide.removeForeignListeners((EventHandler)overlay.eventPatchClicked());
		Guide.removeForeignListeners((EventHandler)overlay.eventHide());

		overlay.setVisible(false);
	}

	/**
	 * Stops the current guide and shows the overlay controls with a listener for clicks on the patch.
	 */
	final void showPlaceholder()
	{
		Guide.stopCurrent();

		overlay.setVisible(false);

		if (patchClickedListener == null)
		{
			patchClickedListener = new GuideShowCallable(this);
		}

		Guide.removeForeignListeners((EventHandler)overlay.eventPatchClicked());

		overlay.eventPatchClicked().addListener(patchClickedListener);

		// Show events are muted while the placeholder appears, so the step callable does not react
		// to this show.
		overlay.eventShow().setDispatchEventsEnabled(false);
		try
		{
			overlay.setVisible(true);
		}
		finally
		{
			overlay.eventShow().setDispatchEventsEnabled(true);
		}
	}
}
