/*
 * Builds the "Next steps" help overlay for the embedded application and starts it. For a ProjX
 * application it fills three panels (run the live preview, click the first work screen to
 * customize it, create another screen); otherwise only the new-screen panel. Each panel pairs text
 * with a numbered marker icon, and the overlay pins the same marker onto the real component. The
 * panel index `step` and the marker number `step + 1` advance together, so the last panel is index
 * 2 with marker "3" for ProjX, or index 0 with marker "1" otherwise.
 */
package com.obnodor.visionx;

import com.obnodor.apps.projx.ProjX;
import com.obnodor.visionx.components.overlay.OverlayContent.Position;
import com.obnodor.visionx.components.overlay.TextMarker;
import com.obnodor.visionx.components.overlay.paint.RoundPatch.ColorSchema;

import jvx.rad.application.IWorkScreen;
import jvx.rad.ui.IAlignmentConstants;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.component.IButton;

/**
 * Guide for showing the next steps: running the live preview, customizing the screen
 * and creating another screen.
 */
class NextStepsGuide extends RepeatableGuide
{

	/**
   	 * The embedded application this guide belongs to.
   	 */
   	final EmbeddedApplication application;

	/**
	 * Creates a new instance of {@link NextStepsGuide}.
	 * 
	 * @param application_p the embedded application this guide belongs to
	 * @param visionX_p the visionX instance this guide belongs to
	 * @param name_p the unique name of the guide
	 */
	NextStepsGuide(EmbeddedApplication application_p, VisionX visionX_p, String name_p)
	{
		super(visionX_p, name_p);

		application = application_p;
	}

	/**
	 * {@inheritDoc}
	 */
	public void run(Guide guide_p)
	{
		guide_p.getOverlay().setPosition(Position.Center);

		Guide.Template template;

		// The panel count requested here matches the panels filled below: three for ProjX, one
		// otherwise.
		if (application.application instanceof ProjX)
		{
			template = VisionXUtil.createHelpTemplate("Next steps", 3, "or");
		}
		else
		{
			template = VisionXUtil.createHelpTemplate("Next steps", 1, "or");
		}

		int step = 0;

		if (application.application instanceof ProjX)
		{
			IComponent[] previewMenu = ((ProjX)application.application).getMenu().get("$VisionX/PREVIEW");

			IButton previewButton = null;

			// When no preview menu entry exists, the first component under the VisionX menu path
			// is used instead; either way, element 0 is cast to IButton.
			if (previewMenu != null)
			{
				previewButton = (IButton)previewMenu[0];
			}
			else
			{
				previewButton = (IButton)((ProjX)application.application).getMenu().get("$VisionX/VISIONX")[0];
			}

			TextMarker previewMarker = new TextMarker("" + (step + 1), IAlignmentConstants.ALIGN_LEFT, IAlignmentConstants.ALIGN_TOP);

			Guide.add(template.panel[step], Guide.createText("Press Button"), 0, 0);
			Guide.add(template.panel[step], Guide.createIcon(previewMarker, previewButton), 1, 0);
			Guide.add(template.panel[step], Guide.createText("to run"), 2, 0, -1, 0);
			Guide.add(template.panel[step], Guide.createText("G: the live preview"), 0, 1, -1, 1);

			step++;

			guide_p.getOverlay().setMarker(previewButton, previewMarker);

			// Marker "2" is blue and its icon gets a stop action instead of a button.
			TextMarker screenMarker = new TextMarker("" + (step + 1));
			screenMarker.setColorSchema(ColorSchema.Blue);

			Guide.add(template.panel[step], Guide.createText("Click in area"), 0, 0);
			Guide.add(template.panel[step], Guide.createIcon(screenMarker, Guide.createStopAction()), 1, 0);
			Guide.add(template.panel[step], Guide.createText("to customize"), 2, 0, -1, 0);
			Guide.add(template.panel[step], Guide.createText("G: your screen"), 0, 1, -1, 1);

			step++;

			IWorkScreen[] screens = ((ProjX)application.application).getWorkScreens();

			// The marker is pinned to the first screen's container only if a work screen exists;
			// the panel text is shown either way.
			if (screens.length > 0)
			{
				guide_p.getOverlay().setMarker(((ProjX)application.application).getContainer(screens[0]), screenMarker);
			}
		}

		TextMarker newScreenMarker = new TextMarker("" + (step + 1));

		Guide.add(template.panel[step], Guide.createText("Press Button"), 0, 0);
		Guide.add(template.panel[step], Guide.createIcon(newScreenMarker, application.newScreenButton), 1, 0);
		Guide.add(template.panel[step], Guide.createText("to create"), 2, 0, -1, 0);
		Guide.add(template.panel[step], Guide.createText("G: another screen"), 0, 1, -1, 1);

		guide_p.getOverlay().setMarker(application.newScreenButton, newScreenMarker);

		// The guide starts only after every marker has been set on the overlay.
		guide_p.start(template);
	}

}
