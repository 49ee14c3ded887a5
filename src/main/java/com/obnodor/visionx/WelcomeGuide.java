package com.obnodor.visionx;

import com.obnodor.visionx.components.overlay.TextMarker;
import com.obnodor.visionx.components.overlay.paint.RoundPatch;

/**
 * The standard guide indicating the {@link VisionX}-basics.
 * 
 * @see RepeatableGuide
 */
class WelcomeGuide extends RepeatableGuide
{
	
	/**
	 * Placeholder for the {@link VisionX} to get guided through.
	 */
	final VisionX visionX;
	
	/**
	 * Creates a new instance of <code>WelcomeGuide</code>.
	 * 
	 * @param visionX   the {@link VisionX} to be manipulated; if "open first app" is pressed.
	 * @param owner     the {@link VisionX} owning this Guide.
	 * @param key	    the guide key.
	 */
	WelcomeGuide(VisionX visionX, VisionX owner, String key)
	{
		super(owner, key);
	
		this.visionX = visionX;
	}
	
	/**
	 * Creates a step-by-step walkthrough of the VisionX "Applist" page:<br>
	 * <br>
	 * - explains how to create an application. <br>
	 * - if applications are available, a step will be added, pointing to the application grid and explaining how to open an existing application. <br>
	 * - shows links to the documentation and tutorials. <br>
	 * <br>
	 * @param guide The {@link Guide} to get displayed.
	 */
	public void run(Guide guide)
	{
		TextMarker addMarker = new TextMarker("1");
		
		// Three fixed steps: create, documentation, and tutorials. An existing application adds
		// the start step.
		int steps = 3; 
		int appCount = 0;
			
		try
		{
			appCount = visionX.rdbApplications.getRowCount();

			if (appCount > 0)
			{
				steps++;
			}
		}
		catch (Exception me)
		{
			// If the count fails, appCount stays 0 and the start step is left out.
			visionX.debug(me);
		}
		
		int step = 0;
		
		Guide.Template template = Guide.createTemplate("Welcome to VisionX", steps, "or");
		
		Guide.add(template.panel[step], Guide.createText("Press Button"),  0, 0);
		Guide.add(template.panel[step], Guide.createIcon(addMarker, visionX.newAppButton), 1, 0);
		Guide.add(template.panel[step], Guide.createText("to create"), 2, 0, -1, 0);
		
		// With exactly one application, the "first application" wording is still shown.
		if (appCount <= 1)
		{
			Guide.add(template.panel[step], Guide.createText("G: your first application"), 0, 1, -1, 1);
		}
		else
		{
			Guide.add(template.panel[step], Guide.createText("G: a further application"), 0, 1, -1, 1);
		}
		
		guide.getOverlay().setMarker(visionX.newAppButton, addMarker);
		
		step++;

		if (appCount > 0)
		{
			StartExistingApplicationTask startTask = new StartExistingApplicationTask(this);
			
			TextMarker startMarker = new TextMarker("2");
			startMarker.setColorSchema(RoundPatch.ColorSchema.Blue);
			startMarker.setClickHandler(startTask);
			startMarker.setWidth(450);
			startMarker.setHeight(80);
			
			Guide.add(template.panel[step], Guide.createText("Click in area"), 0, 0);
			Guide.add(template.panel[step], Guide.createIcon(startMarker, startTask), 1, 0);
			Guide.add(template.panel[step], Guide.createText("to start"), 2, 0, -1, 0);
			Guide.add(template.panel[step], Guide.createText("G: an existing application"), 0, 1, -1, 1);

			guide.getOverlay().setMarker(visionX.appGridPanel, startMarker);			
			
			step++;
		}
		
		Guide.add(template.panel[step], Guide.createText("Manual & More"), 0, 0, -1, 0);
		Guide.add(template.panel[step], Guide.createLink("Documentation", "https://documentation.example/"), 0, 1);
		
		step++;

		Guide.add(template.panel[step], Guide.createText("Watch Tutorials"), 0, 0, -1, 0);
		Guide.add(template.panel[step], Guide.createLink("Video channel", "https://tutorials.example/"), 0, 1);
				
		guide.start(template);
	}
}
