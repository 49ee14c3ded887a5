/*
 * Two check boxes edit the collapsible and collapsed flags of a StyledGroupPanel. Each click is
 * written to the panel at once and reported. The collapsed box is enabled only while the panel is
 * collapsible. updateCustomizer stores the panel's current flags, and restoreComponent writes them
 * back. When customizing ends, a panel that is not collapsible is forced to be expanded.
 */
package com.obnodor.visionx.designer.customizer;

import com.obnodor.apps.components.web.StyledGroupPanel;
import com.obnodor.visionx.wizard.WizardManager;

import jvx.rad.genui.component.UICheckBox;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.ui.IComponent;

public class StyledGroupPanelCustomizer extends AbstractCustomizer
{

	private UICheckBox collapsibleBox = new UICheckBox("Collapsible");

	private UICheckBox collapsedBox = new UICheckBox("Collapsed");

	/**
	 * Flags read at the last updateCustomizer call; restoreComponent writes them back to the
	 * panel.
	 */
	private boolean collapsible;
	
	private boolean collapsed;

	public StyledGroupPanelCustomizer(WizardManager pwmManager)
	{
		super(pwmManager);
		
		collapsibleBox.eventAction().addListener(this, "doSetCollapsible");
		collapsedBox.eventAction().addListener(this, "doSetCollapsed");

		UIFormLayout layout = new UIFormLayout();
		layout.setMargins(0, 0, 0, 0);
		
		setLayout(layout);
		setBackground(null);
		
		add(collapsibleBox, layout.getConstraints(0, 0, -1, 0));
		add(collapsedBox, layout.getConstraints(0, 1, 0, 1));
	}
	
	@Override
	protected void restoreComponent()
	{
		StyledGroupPanel panel = (StyledGroupPanel)getComponent();

		panel.setCollapsible(collapsible);
		panel.setCollapsed(collapsed);
	}

	@Override
	protected void updateCustomizer(boolean pbInitial)
	{
		IComponent component = getComponent();
		if (component instanceof StyledGroupPanel == false)
		{
			throw new IllegalArgumentException("Only StyledGroupPanel is supported!");
		}
		
		StyledGroupPanel panel = (StyledGroupPanel)component;
		
		collapsible = panel.isCollapsible();
		collapsed = panel.isCollapsed();
		
		collapsibleBox.setSelected(collapsible);
		collapsedBox.setSelected(collapsed);
		// Collapsing only applies to a collapsible panel, so the box starts disabled otherwise.
		collapsedBox.setEnabled(collapsible);
	}

	@Override
	public void finishCustomizing()
	{
		// A panel that cannot collapse must not stay collapsed; a change is reported only in this
		// case.
		if (collapsibleBox.isSelected() == false)
		{
			((StyledGroupPanel)getComponent()).setCollapsed(false);
			notifyComponentChanged();
		}
		
		super.finishCustomizing();
	}

	public void doSetCollapsible()
	{
		((StyledGroupPanel)getComponent()).setCollapsible(collapsibleBox.isSelected());
		// Keeps the collapsed box usable only while collapsible is checked.
		collapsedBox.setEnabled(collapsibleBox.isSelected());
		notifyComponentChanged();
	}
	
	public void doSetCollapsed()
	{
		((StyledGroupPanel)getComponent()).setCollapsed(collapsedBox.isSelected());
		notifyComponentChanged();
	}
}
