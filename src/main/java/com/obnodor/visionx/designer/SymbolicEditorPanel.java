/*
 * Builds the panel the designer shows in place of an editor. The constructor hands the border
 * layout to the panel and keeps the designer and the head panel in final fields. It then colors
 * the head panel with the color that marks the editor's state.
 */
package com.obnodor.visionx.designer;

import jvx.rad.genui.UIColor;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.layout.UIBorderLayout;

/**
 * The {@link SymbolicEditorPanel} is the symbol that the designer shows instead of an editor: a
 * thin frame around a head panel (icon and column name, added by the designer). The head panel
 * has the color that marks the
 * state of the editor (white, or the invalid background if the column is missing).
 */
final class SymbolicEditorPanel extends UIPanel
{
	/** the designer. */
	final UIDesigner designer;
	
	/** the head panel. */
	final UIPanel headPanel;
	
	/**
	 * Creates a new {@link SymbolicEditorPanel}.
	 * 
	 * @param pDesigner the designer
	 * @param pLayout the layout of the frame
	 * @param pHeadPanel the head panel with icon and name
	 * @param pColor the color of the head panel
	 */
	SymbolicEditorPanel(UIDesigner pDesigner, UIBorderLayout pLayout, UIPanel pHeadPanel, UIColor pColor)
	{
		super(pLayout);
		
		designer = pDesigner;
		headPanel = pHeadPanel;
		
		// The color goes only on the head panel, so only the head shows the state. This
		// constructor does not add the head panel to the layout.
		headPanel.setBackground(pColor);
	}
	
}	// SymbolicEditorPanel
