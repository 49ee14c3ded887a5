/*
 * Builds the designer's palette entry for a table, but only when the designer finds no table yet
 * for the databook in the source. Otherwise it returns null. The entry is a NavigationTable bound
 * to the databook and capped at the designer's maximum table size. It is shown as a 96x64
 * thumbnail or the named icon, with an optional name label, inside a margined border panel. Unless
 * dataPanel is set, the panel is mapped to the real table.
 */
package com.obnodor.visionx.designer.generator;

import com.obnodor.apps.components.NavigationTable;
import com.obnodor.visionx.designer.SimpleJavaSource;
import com.obnodor.visionx.designer.UIDesigner;

import java.util.Map;

import jvx.rad.genui.component.UIIcon;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.model.IDataBook;
import jvx.rad.model.ModelException;
import jvx.rad.ui.IAlignmentConstants;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IDimension;

public class TableControlGenerator implements IDataControlGenerator
{
	@Override
	public IComponent generate(UIDesigner designer, SimpleJavaSource source, IDataBook databook, boolean dataPanel, Map<IComponent, IComponent> mapComponents, String name, String iconName) throws ModelException
	{
		if (!designer.existsTable(source, databook))
		{
			IComponent uiContainer;
			UIIcon uiIcon;
			NavigationTable uiTable = createNavigationTable();
			// Narrow tables stretch their columns: 3 columns turn auto-resize on, 4 leave it off.
			uiTable.setAutoResize(databook.getRowDefinition().getColumnCount() <= 3);
			uiContainer = (IComponent)uiTable;
			uiTable.setDataBook(databook);
			uiContainer.setMaximumSize(UIDesigner.MAX_TABLE_SIZE);
			if (iconName == null)
			{
				// Each axis is clamped to the maximum table size separately, so a wide but short
				// table is only narrowed before it is captured.
				IDimension prefSize = uiContainer.getPreferredSize();
				((IComponent)uiTable).setSize(
						Math.min(UIDesigner.MAX_TABLE_SIZE.getWidth(), prefSize.getWidth()), 
						Math.min(UIDesigner.MAX_TABLE_SIZE.getHeight(), prefSize.getHeight()));
				uiIcon = new UIIcon(uiTable.capture(96, 64));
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
			((UIPanel)uiContainer).setBackground(null);
			((UIPanel)uiContainer).add(uiIcon, "Center");
			if(name != null)
			{
				((UIPanel)uiContainer).add(new UILabel(name), "South");
			}

			
			uiContainer.setToolTipText("Table");
			if (!dataPanel)
			{
				// The map lets the caller replace the thumbnail panel with the actual table;
				// dataPanel skips it.
				mapComponents.put(uiContainer, (IComponent)uiTable);
			}
			return uiContainer;
		}
		// Null tells the caller that no table entry is offered for this databook.
		return null;
	}  
	
	/**
	 * Subclasses can override this hook to supply their own table type.
	 */
	protected NavigationTable createNavigationTable()
	{
		return new NavigationTable();
	}
	
}
