/*
 * Builds a two-panel help guide for the designer and ties three numbered markers to three designer
 * panels, so that the guide text can point at them. The run method numbers the markers in the
 * order it creates them. It then fills the two template panels with text and marker icons, puts
 * the same marker objects on the stack, design and hierarchy panels through the guide's overlay,
 * and only then starts the guide with the template.
 */
package com.obnodor.visionx.designer;

import com.obnodor.visionx.Guide;
import com.obnodor.visionx.RepeatableGuide;
import com.obnodor.visionx.VisionX;
import com.obnodor.visionx.VisionXUtil;
import com.obnodor.visionx.components.overlay.TextMarker;
import com.obnodor.visionx.components.overlay.paint.RoundPatch.ColorSchema;

/**
 * The {@link DesignerGuide} shows the overview of the designer: the element palette, the design
 * area of the screen and the path of the selected element.
 */
final class DesignerGuide extends RepeatableGuide
{
	/** the designer. */
	private final UIDesigner designer;
	
	/**
	 * Creates a new {@link DesignerGuide}.
	 * 
	 * @param pDesigner the designer
	 * @param pVisionX the VisionX instance
	 * @param pName the name of the guide
	 */
	DesignerGuide(UIDesigner pDesigner, VisionX pVisionX, String pName)
	{
		super(pVisionX, pName);
		
		designer = pDesigner;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void run(Guide pGuide)
	{
		// The counter is post-incremented once per marker, so the palette, screen and path markers
		// read 1, 2 and 3. Changing the order of the three creations renumbers them.
		int step = 1;
		
		TextMarker paletteMarker = new TextMarker("" + step++);
		paletteMarker.setColorSchema(ColorSchema.Green);
		
		TextMarker screenMarker = new TextMarker("" + step++);
		screenMarker.setColorSchema(ColorSchema.Green);
		
		TextMarker pathMarker = new TextMarker("" + step++);
		pathMarker.setColorSchema(ColorSchema.Blue);
		
		Guide.Template template = VisionXUtil.createHelpTemplate("Designer", 2, "and");
		
		Guide.add(template.panel[0], Guide.createText("Drag an element from"), 0, 0);
		Guide.add(template.panel[0], Guide.createIcon(paletteMarker), 1, 0);
		Guide.add(template.panel[0], Guide.createText("into the screen"), 0, 1);
		Guide.add(template.panel[0], Guide.createIcon(screenMarker), 1, 1);
		
		Guide.add(template.panel[1], Guide.createText("The path of the selected element"), 0, 0);
		Guide.add(template.panel[1], Guide.createIcon(pathMarker), 1, 0);
		Guide.add(template.panel[1], Guide.createText("G: click a part to select it"), 0, 1, -1, 1);
		
		// The marker objects turned into icons above are the same ones placed on the designer
		// panels, so the text and the screen share one marker per number.
		pGuide.getOverlay().setMarker(designer.getStackPanel(), paletteMarker);
		pGuide.getOverlay().setMarker(designer.getDesignPanel(), screenMarker);
		pGuide.getOverlay().setMarker(designer.getHierarchyPanel(), pathMarker);
		
		// Called last, once both panels are filled and all three overlay markers are set.
		pGuide.start(template);
	}
	
}	// DesignerGuide
