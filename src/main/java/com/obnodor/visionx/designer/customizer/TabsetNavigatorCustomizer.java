package com.obnodor.visionx.designer.customizer;

import com.obnodor.apps.components.web.ITabsetNavigator;
import com.obnodor.visionx.wizard.WizardManager;

import jvx.rad.genui.component.UICheckBox;
import jvx.rad.genui.layout.UIFormLayout;

/**
 * Customizer with a single checkbox for the tabset navigation flag of an ITabsetNavigator
 * component.
 */
public class TabsetNavigatorCustomizer extends AbstractCustomizer
{
	/** the layout. */
	private UIFormLayout layout = new UIFormLayout();
	
    /** tabset navigation enabled checkbox. */
    private UICheckBox tabsetNavigationBox = new UICheckBox();
    
    /** last tabset navigation enabled state. */
    private boolean savedTabsetNavigationEnabled;
	
	/**
	 * Creates a new instance of <code>TabsetNavigatorCustomizer</code>.
	 * 
	 * @param pWizardManager the reference to the WizardManager
	 */
	public TabsetNavigatorCustomizer(WizardManager pWizardManager)
	{
		super(pWizardManager);
		
		tabsetNavigationBox.setText("Tabset navigation");
	    tabsetNavigationBox.eventAction().addListener(this, "doTabsetNavigationEnabled");
		
		layout.setMargins(0, 0, 0, 0);
		
		setLayout(layout);
		setBackground(null);
		add(tabsetNavigationBox, layout.getConstraints(0, 0, -1, 0));
	}
	
	/**
	 * Restores the component to the original state and ignores the changes.
	 */
	protected void restoreComponent()
	{
	    ((ITabsetNavigator)getComponent()).setTabsetNavigationEnabled(savedTabsetNavigationEnabled);
	}
	
	/**
	 * Notifies the <code>Customizer</code> to update its model and setup 
	 * the <code>IComponent</code> to manipulate.
	 * 
	 * @param pStore <code>true</code> if the opening (not the changes) of a 
	 * <code>Customizer</code> has to be stored; <code>false</code> otherwise
	 */
	protected void updateCustomizer(boolean pStore)
	{
        ITabsetNavigator tabpanel = (ITabsetNavigator)getComponent();
        // The checkbox follows the component on every update; the rollback value is only taken
        // when pStore is set.
        tabsetNavigationBox.setSelected(tabpanel.isTabsetNavigationEnabled());
        
        if (pStore)
        {
            savedTabsetNavigationEnabled = tabpanel.isTabsetNavigationEnabled();
        }
	}

    /**
     * Enables or disables tabset navigation.
     */
    public void doTabsetNavigationEnabled()
    {
		ITabsetNavigator tabpanel = (ITabsetNavigator)getComponent();
		tabpanel.setTabsetNavigationEnabled(tabsetNavigationBox.isSelected());
		
		notifyComponentChanged();
    }
}
