package com.obnodor.visionx;

import com.obnodor.visionx.components.overlay.OverlayContent;
import com.obnodor.visionx.components.overlay.TextMarker;

import jvx.rad.ui.IAlignmentConstants;
import jvx.rad.ui.IComponent;

/**
 * Shows a step-by-step instruction for further steps: live preview, create and delete applications.
 * 
 * @see RepeatableGuide
 */
class FurtherStepsGuide extends RepeatableGuide
{
	
	/**
	 * Placeholder for the {@link VisionX} to get guided through.
	 */
	final VisionX visionX;
	
	/**
	 * Whether the guide describes the creation of a further application.
	 */
	final boolean further;
	
	/**
	 * Creates a new instance of <code>FurtherStepsGuide</code>.
	 * 
	 * @param visionX   the {@link VisionX} to get guided through.
	 * @param owner     the {@link VisionX} owning this Guide.
	 * @param key		the guide key.
	 * @param further  whether the guide describes the creation of a further application.
	 */
	FurtherStepsGuide(VisionX visionX, VisionX owner, String key, boolean further)
	{
		super(owner, key);
	
		this.visionX = visionX;
		this.further = further;
	}
	
	/**
	 * Shows a step-by-step instruction for further steps.
	 * 
	 * @param guide the {@link Guide} to be displayed.
	 */
	@Override
	public void run(Guide guide)
	{
		//open tools menu
		visionX.getMenu().setItemSelected("Tools/", true);
		
		//set overlay orientation to "Left"
		guide.getOverlay().setPosition(OverlayContent.Position.Left);
		
		//create a click handler that can be triggered from the guide to start the live preview
		LivePreviewClickHandler previewHandler = new LivePreviewClickHandler(this);
		
		// Three steps: live preview, create, and delete.
		Guide.Template template = VisionXUtil.createHelpTemplate("Further steps", 3, "or");
		
		TextMarker preview = new TextMarker("1");
		preview.setHorizontalAlignment(IAlignmentConstants.ALIGN_RIGHT);
		preview.setClickHandler(previewHandler);
		
		//get the live preview menu item
		IComponent[] items = visionX.getMenu().get("Tools/Live Preview");
		
		Guide.add(template.panel[0], Guide.createText("Press Button"),  0, 0);
		Guide.add(template.panel[0], Guide.createIcon(preview, previewHandler), 1, 0);
		Guide.add(template.panel[0], Guide.createText("to run"), 2, 0, -1, 0);
		Guide.add(template.panel[0], Guide.createText("G: a live preview"), 0, 1, -1, 1);
		
		// items[0] assumes that the "Tools/Live Preview" menu item exists. If it does not, this
		// fails with an exception.
		guide.getOverlay().setMarker(items[0], preview);
		
		TextMarker addMarker = new TextMarker("2");
		
		Guide.add(template.panel[1], Guide.createText("Press Button"),  0, 0);
		Guide.add(template.panel[1], Guide.createIcon(addMarker, visionX.newAppButton), 1, 0);
		Guide.add(template.panel[1], Guide.createText("to create"), 2, 0, -1, 0);
		
		// Only the wording of step 2 changes with further; the markers stay the same.
		if (further)
		{
			Guide.add(template.panel[1], Guide.createText("G: a further application"), 0, 1, -1, 1);
		} 
		else
		{
			Guide.add(template.panel[1], Guide.createText("G: an application"), 0, 1, -1, 1);
		}
		
		guide.getOverlay().setMarker(visionX.newAppButton, addMarker);
		
		TextMarker delMarker = new TextMarker("3", IAlignmentConstants.ALIGN_RIGHT, IAlignmentConstants.ALIGN_TOP);
		
		Guide.add(template.panel[2], Guide.createText("Press Button"),  0, 0);
		Guide.add(template.panel[2], Guide.createIcon(delMarker, visionX.deleteToggle), 1, 0);
		Guide.add(template.panel[2], Guide.createText("to delete"), 2, 0, -1, 0);
		Guide.add(template.panel[2], Guide.createText("G: an application"), 0, 1, -1, 1);
		
		guide.getOverlay().setMarker(visionX.deleteToggle, delMarker);
		
		// start is called last, after all panels and markers are set up.
		guide.start(template);
	}
}
