/*
 * Builds and starts a numbered help overlay that lists the design options for the designer's table
 * tabs. The run method hands out step numbers from a running counter and fills the panels of a
 * help template with text and number icons. It also attaches each number marker to the matching
 * designer component in the guide's overlay. With more than one tab component the template gets
 * three panels, and the third offers a clickable area over the last tab that selects it and
 * creates a new table through NewTableRunnable. Everything is added before poGuide.start shows the
 * template.
 */
package com.obnodor.visionx.designer;

import com.obnodor.apps.projx.ProjX;
import com.obnodor.visionx.Guide;
import com.obnodor.visionx.RepeatableGuide;
import com.obnodor.visionx.VisionX;
import com.obnodor.visionx.VisionXUtil;
import com.obnodor.visionx.components.overlay.TextMarker;
import com.obnodor.visionx.components.overlay.paint.RoundPatch.ColorSchema;

import java.awt.Rectangle;

import javax.swing.JTabbedPane;

import jvx.rad.application.IWorkScreenApplication;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.ui.IAlignmentConstants;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.component.IActionComponent;

/**
 * The <code>DesignOptionsGuide</code> displays the available design options for a table.
 */
class DesignOptionsGuide extends RepeatableGuide
{
	
	/** the designer of the guide. */
	final UIDesigner designer;
	
	/**
	 * Creates the <code>DesignOptionsGuide</code>.
	 * 
	 * @param designer reference to the designer
	 * @param guide the VisionX instance
	 * @param name name of the guide
	 */
	DesignOptionsGuide(UIDesigner designer, VisionX guide, String name)
	{
		super(guide, name);
		
		this.designer = designer;
	}

	@Override
	public void run(Guide poGuide)
	{
		// Each marker takes the current value and then increments it, so markers are numbered in
		// creation order. For example, with several tabs and a disabled first component, the
		// fields marker is skipped and the new-table marker gets 3 instead of 4.
		int step = 1;
		
		TextMarker stepOneNumberMarker = new TextMarker("" + step++, 1, 0);
		stepOneNumberMarker.setColorSchema(ColorSchema.Green);
		
		TextMarker stepTwoNumberMarker = new TextMarker("" + step++);
		stepTwoNumberMarker.setColorSchema(ColorSchema.Green);
		
		// This count decides both the number of template panels (3 if above 1, else 2) and which
		// branch runs below. The last tab's index is count minus 1.
		int liComponentCount = designer.tabsetPanel.getComponentCount();
		
		Guide.Template loTemplate = VisionXUtil.createHelpTemplate(
				"Design options", 
				liComponentCount > 1 ? 3 : 2, "or");
		
		Guide.add(loTemplate.panel[0], Guide.createText("Drag an element from"), 0, 0);
		Guide.add(loTemplate.panel[0], Guide.createIcon(stepOneNumberMarker), 1, 0);
		UIPanel stepOneOptionPanel = Guide.createPanel();
		
		Guide.add(stepOneOptionPanel, Guide.createText("into the screen"), 0, 0);
		Guide.add(stepOneOptionPanel, Guide.createIcon(stepTwoNumberMarker), 1, 0);
		Guide.add(loTemplate.panel[0], stepOneOptionPanel, 0, 1, -1, 1);
		// Step one points at the first component of the left fold panel.
		poGuide.getOverlay().setMarker(designer.leftFoldPanel.getFirstComponent(),
				stepOneNumberMarker);
		
		IWorkScreenApplication application  = designer.activeWorkScreen.getApplication();

		// For a ProjX application the marker goes on the container it returns for the active work
		// screen; otherwise it goes on the work screen's parent.
		if (application instanceof ProjX)
		{
			poGuide.getOverlay().setMarker(
					((ProjX)application).getContainer(designer.activeWorkScreen),
					stepTwoNumberMarker);
		}
		else
		{
			poGuide.getOverlay().setMarker(designer.activeWorkScreen.getParent(),
					stepTwoNumberMarker);
		}
		
		// Both branches read this, so tab 0 has to be a container holding at least one component.
		IComponent firstTableComp = ((IContainer)designer.tabsetPanel.getComponent(0)).getComponent(0);
		
		if (liComponentCount > 1)
		{
			// With several tabs the button step needs an enabled action component; the single-tab
			// branch below checks only the type.
			if (firstTableComp.isEnabled() && firstTableComp instanceof IActionComponent)
			{
				TextMarker defineFieldsNumberMarker = new TextMarker("" + step++);
				defineFieldsNumberMarker.setOffsetX(8);
				defineFieldsNumberMarker.setOffsetY(-8);
				defineFieldsNumberMarker.setHorizontalAlignment(IAlignmentConstants.ALIGN_RIGHT);
				
				//edit fields step
				Guide.add(loTemplate.panel[1], Guide.createText("Press Button"), 0, 0);
				Guide.add(loTemplate.panel[1], 
					Guide.createIcon(defineFieldsNumberMarker, (IActionComponent)firstTableComp), 
					1, 0);
				Guide.add(loTemplate.panel[1], Guide.createText("to edit"), 2, 0, -1, 0);
				Guide.add(loTemplate.panel[1], Guide.createText("G: field definitions for an"), 0, 1, -1, 1);
				Guide.add(loTemplate.panel[1], Guide.createText("G: existing table"), 0, 2, -1, 2);
				
				poGuide.getOverlay().setMarker(firstTableComp, defineFieldsNumberMarker);
			}
			
			// The resource is cast to a Swing tabbed pane so its UI delegate can report the pixel
			// bounds of the last tab.
			JTabbedPane tabset = (JTabbedPane)designer.tabsetPanel.getResource();
			Rectangle loBounds = tabset.getUI().getTabBounds(
				tabset,
				liComponentCount - 1);
			
			// The runnable gets the count and selects index count minus 1, the last tab, before
			// calling doNewTable.
			NewTableRunnable loNewGroupRunnable = new NewTableRunnable(this, liComponentCount);
			
			//clicking in given area, new table configuration screen opens
			TextMarker defineTableStepNumberMarker = new TextMarker("" + step++);
			defineTableStepNumberMarker.setColorSchema(ColorSchema.Blue);

			// The marker is laid over the last tab and its height is stretched by the overlay
			// padding plus 2. For example, a tab 80 wide and 24 high with padding 4 gives an 80 by
			// 30 marker.
			defineTableStepNumberMarker.setX((int)loBounds.getX());
			defineTableStepNumberMarker.setOffsetX((int)loBounds.getWidth());
			defineTableStepNumberMarker.setWidth((int)loBounds.getWidth());
			defineTableStepNumberMarker.setHeight((int)loBounds.getHeight() + poGuide.getOverlay().getAreaPadding() + 2);
			// The area's click handler and the icon below share one runnable, so clicking either
			// one creates a table.
			defineTableStepNumberMarker.setClickHandler(loNewGroupRunnable);
			
			//define table number
			Guide.add(loTemplate.panel[2], Guide.createText("Click in area"), 0, 0);
			Guide.add(loTemplate.panel[2], 
					Guide.createIcon(defineTableStepNumberMarker, loNewGroupRunnable), 1, 0);
			Guide.add(loTemplate.panel[2], Guide.createText("to create"), 2, 0, -1, 0);
			Guide.add(loTemplate.panel[2], Guide.createText("G: a new table"), 0, 1, -1, 1);
			
			poGuide.getOverlay().setMarker(designer.tabsetPanel, defineTableStepNumberMarker);
		}
		else
		{
			// A single tab offers only the create-fields step, and only when its first component
			// is an action component.
			if (firstTableComp instanceof IActionComponent)
			{
				TextMarker defineFieldsNumberMarker = new TextMarker("" + step++);
				defineFieldsNumberMarker.setOffsetX(8);
				defineFieldsNumberMarker.setOffsetY(-8);
				defineFieldsNumberMarker.setHorizontalAlignment(IAlignmentConstants.ALIGN_RIGHT);
				
				//create fields step
				Guide.add(loTemplate.panel[1], Guide.createText("Press Button"), 0, 0);
				Guide.add(loTemplate.panel[1], 
					Guide.createIcon(defineFieldsNumberMarker, (IActionComponent)firstTableComp), 
					1, 0);
				Guide.add(loTemplate.panel[1], Guide.createText("to create"), 2, 0, -1, 0);
				Guide.add(loTemplate.panel[1], Guide.createText("G: new fields"), 0, 1, -1, 1);
				
				poGuide.getOverlay().setMarker(firstTableComp, defineFieldsNumberMarker);
			}
		}
		
		// Starting comes last, so the template shows all panels and markers added above.
		poGuide.start(loTemplate);
	}
}
