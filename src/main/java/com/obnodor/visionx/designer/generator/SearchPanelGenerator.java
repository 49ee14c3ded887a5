/*
 * Builds the designer's palette entry for a search control. If the designer reports a search
 * already exists for the databook in the source, the control is a bare FilterEditor; otherwise it
 * is a small form with a translated "Search" label beside a FilterEditor. The control is shown as
 * a 96x64 capture or as the named icon, with an optional name label below, inside a margined
 * border panel. The returned panel is mapped to the real control unless ataPanel is set. The
 * create methods are hooks that subclasses can override.
 */
package com.obnodor.visionx.designer.generator;

import com.obnodor.apps.components.FilterEditor;
import com.obnodor.visionx.designer.SimpleJavaSource;
import com.obnodor.visionx.designer.UIDesigner;

import java.util.Map;

import jvx.rad.genui.component.UIIcon;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.IDataBook;
import jvx.rad.model.ModelException;
import jvx.rad.ui.IAlignmentConstants;
import jvx.rad.ui.IComponent;

public class SearchPanelGenerator implements IDataControlGenerator
{
	@Override
	public IComponent generate(UIDesigner designer, SimpleJavaSource source, IDataBook databook, boolean ataPanel, Map<IComponent, IComponent> mapComponents, String name, String iconName) throws ModelException
	{
		IComponent uiFilter = null;
		if (designer.existsSearch(source, databook))
		{
			uiFilter = createFilterEditor(databook);
		}
		else
		{
			uiFilter = createFilterPanel(designer, databook);
		}
    	UIPanel uiContainer;
    	UIIcon uiIcon;
		// The control is given its preferred size first, so the capture below is taken from a
		// sized control.
		uiFilter.setSize(uiFilter.getPreferredSize());
		if (iconName == null)
		{
			// A missing icon name means the thumbnail is a 96x64 snapshot of the control itself.
			uiIcon = new UIIcon(uiFilter.capture(96, 64));
			uiIcon.setVerticalAlignment(IAlignmentConstants.ALIGN_CENTER);
		}
		else
		{
			uiIcon = new UIIcon(iconName);
			uiIcon.setVerticalAlignment(IAlignmentConstants.ALIGN_CENTER);
		}
		
		UIBorderLayout uiLayout = new UIBorderLayout();
		uiLayout.setMargins(5, 6, 5, 6);
		uiContainer = new UIPanel(uiLayout);
		uiContainer.setBackground(null);
		uiContainer.add(uiIcon, "Center");
		if(name != null)
		{
			uiContainer.add(new UILabel(name), "South");			
		}
		uiContainer.setToolTipText("Search");
		// The map lets the caller swap the thumbnail panel for the real filter control; the entry
		// is skipped when ataPanel is true.
		if (!ataPanel)
		{
			mapComponents.put(uiContainer, uiFilter);
		}
		return uiContainer;
	}

	protected IComponent createFilterPanel(UIDesigner designer, IDataBook databook) throws ModelException
	{
		UIFormLayout uiLayout = new UIFormLayout();
		UIPanel uiPanel = new UIPanel();
		uiPanel.setLayout(uiLayout);
		// The label text goes through the designer's translation and sits in the first cell of row
		// 0.
		uiPanel.add(createLabel(designer.translate("Search")), uiLayout.getConstraints(0,0));
		// The editor goes in the same row, to the right of the label.
		uiPanel.add(createFilterEditor(databook), uiLayout.getConstraints(1, 0, -1, 0));
		return uiPanel;
	}
	
	protected UILabel createLabel(String text)
	{
		return new UILabel(text);	
	}
	
	/**
	 * The editor is bound to the databook, and null is passed as its second argument.
	 */
	protected FilterEditor createFilterEditor(IDataBook databook) throws ModelException
	{
		return new FilterEditor(databook, null);
	}
	
}
