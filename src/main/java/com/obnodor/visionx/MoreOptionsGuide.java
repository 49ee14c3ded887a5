package com.obnodor.visionx;

import com.obnodor.apps.projx.ProjX;
import com.obnodor.visionx.components.overlay.OverlayContent.Position;
import com.obnodor.visionx.components.overlay.TextMarker;

import jvx.rad.ui.IAlignmentConstants;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.component.IButton;

/**
 * Guide for showing options provided to the user, e.g. to exit the current application or to
 * create a new screen.
 */
class MoreOptionsGuide extends RepeatableGuide
{

	/**
   	 * The embedded application this guide belongs to.
   	 */
   	final EmbeddedApplication application;

	/**
	 * Creates a new instance of {@link MoreOptionsGuide}.
	 * 
	 * @param application_p the embedded application this guide belongs to
	 * @param visionX_p the visionX instance this guide belongs to
	 * @param name_p the unique name of the guide
	 */
	MoreOptionsGuide(EmbeddedApplication application_p, VisionX visionX_p, String name_p)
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

		if (application.application instanceof ProjX)
		{
			// Two panels for ProjX (exit and new screen), one otherwise; must match the steps
			// filled below.
			template = VisionXUtil.createHelpTemplate("More options", 2, "or");
		}
		else
		{
			template = VisionXUtil.createHelpTemplate("More options", 1, "or");
		}

		int step = 0;

		if (application.application instanceof ProjX)
		{
			IComponent[] menu = ((ProjX)application.application).getMenu().get("File/Exit");

			IButton exitButton = null;

			// Takes the first IButton in the exit menu; exitButton stays null if there is none.
			for (int i = 0; i < menu.length && exitButton == null; i++)
			{
				if (menu[i] instanceof IButton)
				{
					exitButton = (IButton)menu[i];
				}
			}

			TextMarker exitMarker = new TextMarker("" + (step + 1), IAlignmentConstants.ALIGN_RIGHT, IAlignmentConstants.ALIGN_TOP);

			Guide.add(template.panel[step], Guide.createText("Press Button"), 0, 0);
			Guide.add(template.panel[step], Guide.createIcon(exitMarker, exitButton), 1, 0);
			Guide.add(template.panel[step], Guide.createText("to exit"), 2, 0, -1, 0);
			Guide.add(template.panel[step], Guide.createText("G: this application and choose"), 0, 1, -1, 1);
			Guide.add(template.panel[step], Guide.createText("G2: another application"), 0, 2, -1, 2);

			step++;

			guide_p.getOverlay().setMarker(exitButton, exitMarker);
		}

		// step is 1 after the ProjX branch and 0 otherwise, giving marker label 2 or 1.
		TextMarker newScreenMarker = new TextMarker("" + (step + 1));

		Guide.add(template.panel[step], Guide.createText("Press Button"), 0, 0);
		Guide.add(template.panel[step], Guide.createIcon(newScreenMarker, application.newScreenButton), 1, 0);
		Guide.add(template.panel[step], Guide.createText("to create"), 2, 0, -1, 0);
		Guide.add(template.panel[step], Guide.createText("G: a new screen"), 0, 1, -1, 1);

		guide_p.getOverlay().setMarker(application.newScreenButton, newScreenMarker);

		guide_p.start(template);
	}

}
