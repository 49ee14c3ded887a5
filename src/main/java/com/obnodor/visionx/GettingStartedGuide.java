package com.obnodor.visionx;

import com.obnodor.rad.ui.LauncherUtil;
import com.obnodor.visionx.components.overlay.OverlayContent.Position;
import com.obnodor.visionx.components.overlay.TextMarker;
import com.obnodor.visionx.components.overlay.paint.RoundPatch.ColorSchema;
import jvx.rad.ui.IAlignmentConstants;

/**
 * Guide for showing the next steps: entering the design mode, opening an existing screen,
 * creating a new screen and configuring the application.
 */
class GettingStartedGuide extends RepeatableGuide
{

	/**
   	 * The embedded application this guide belongs to.
   	 */
   	final EmbeddedApplication application;

	/**
	 * Creates a new instance of {@link GettingStartedGuide}.
	 * 
	 * @param application_p the embedded application this guide belongs to
	 * @param visionX_p the visionX instance this guide belongs to
	 * @param name_p the unique name of the guide
	 */
	GettingStartedGuide(EmbeddedApplication application_p, VisionX visionX_p, String name_p)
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

		// Four panels: design mode, open screen, new screen, configure; the order here must match
		// the step increments.
		Guide.Template template = VisionXUtil.createHelpTemplate("Next steps", 4, "or");

		int step = 0;

		TextMarker designMarker = new TextMarker("" + (step + 1));

		Guide.add(template.panel[step], Guide.createText("Press Button"), 0, 0);
		Guide.add(template.panel[step], Guide.createIcon(designMarker, application.designButton), 1, 0);
		Guide.add(template.panel[step], Guide.createText("to enter"), 2, 0, -1, 0);
		Guide.add(template.panel[step], Guide.createText("G: the Design mode"), 0, 1, -1, 1);

		guide_p.getOverlay().setMarker(application.designButton, designMarker);

		step++;

		// markers are numbered consecutively; the Mac menu bar step gets no marker
		int markerNumber = 2;

		// show an alternative message if the Mac screen menu bar is used
		if (LauncherUtil.isMacOS() && Boolean.getBoolean("apple.laf.useScreenMenuBar"))
		{
			Guide.add(template.panel[step], Guide.createText("Use the Mac menu bar"), 0, 0);
			Guide.add(template.panel[step], Guide.createText("G: to open an existing screen"), 0, 1, -1, 1);
		}
	    else
	    {
			TextMarker menuMarker = new TextMarker("" + markerNumber++,  IAlignmentConstants.ALIGN_LEFT, IAlignmentConstants.ALIGN_BOTTOM);
			menuMarker.setColorSchema(ColorSchema.Green);

			menuMarker.setOffsetX(40);
	        // Offset is the area padding plus a quarter of the marker diameter, e.g. padding 4
	        // with diameter 20 gives 9.
	        menuMarker.setOffsetY(guide_p.getOverlay().getAreaPadding() + Math.round(menuMarker.getDiameter() / 4));
	        // The marker spans the menu bar height minus padding and one pixel, so it stays inside
	        // the bar.
	        menuMarker.setHeight(application.menuBar.getSize().getHeight() - guide_p.getOverlay().getAreaPadding() - 1);
	        
			Guide.add(template.panel[step], Guide.createText("Use the menu"), 0, 0);
			Guide.add(template.panel[step], Guide.createIcon(menuMarker), 1, 0);
			Guide.add(template.panel[step], Guide.createText("to open"), 2, 0, -1, 0);
			Guide.add(template.panel[step], Guide.createText("G: an existing screen"), 0, 1, -1, 1);

			guide_p.getOverlay().setMarker(application.menuBar, menuMarker);
	    }

		step++;

		// Labels here are 3 and 4 with the menu marker, or 2 and 3 without it.
		TextMarker newScreenMarker = new TextMarker("" + markerNumber++);

		Guide.add(template.panel[step], Guide.createText("Press Button"), 0, 0);
		Guide.add(template.panel[step], Guide.createIcon(newScreenMarker, application.newScreenButton), 1, 0);
		Guide.add(template.panel[step], Guide.createText("to create"), 2, 0, -1, 0);
		Guide.add(template.panel[step], Guide.createText("G: a new screen"), 0, 1, -1, 1);

		guide_p.getOverlay().setMarker(application.newScreenButton, newScreenMarker);

		step++;

		TextMarker settingsMarker = new TextMarker("" + markerNumber++);

		Guide.add(template.panel[step], Guide.createText("Press Button"), 0, 0);
		Guide.add(template.panel[step], Guide.createIcon(settingsMarker, application.settingsButton), 1, 0);
		Guide.add(template.panel[step], Guide.createText("to configure"), 2, 0, -1, 0);
		Guide.add(template.panel[step], Guide.createText("G: the application"), 0, 1, -1, 1);

		guide_p.getOverlay().setMarker(application.settingsButton, settingsMarker);

		guide_p.start(template);
	}

}
