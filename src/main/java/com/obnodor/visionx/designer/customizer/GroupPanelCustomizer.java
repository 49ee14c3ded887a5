/*
 * Swaps the edited container among exactly four classes: UIPanel, UIScrollPanel, UIGroupPanel and
 * StyledGroupPanel. Four toggle buttons in one ActionGroup choose the class. updateCustomizer
 * records the original container, its parent, its slot in the parent, its layout, any group text
 * and each child with its constraints. doChangeLayout builds or reuses a panel of the chosen
 * class, moves the recorded children into it and puts it in the original slot. finishCustomizing
 * commits the swap, and restoreComponent undoes it. Both skip their own work whenever
 * updateCustomizer found a ChangeLayoutCustomizer.
 */
package com.obnodor.visionx.designer.customizer;

import com.obnodor.apps.components.ActionGroup;
import com.obnodor.apps.components.web.StyledGroupPanel;
import com.obnodor.visionx.designer.ICustomizer;
import com.obnodor.visionx.wizard.WizardManager;

import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import jvx.rad.genui.UIComponent;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.UIInsets;
import jvx.rad.genui.component.UIToggleButton;
import jvx.rad.genui.container.UIGroupPanel;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.container.UIScrollPanel;
import jvx.rad.genui.layout.UIFlowLayout;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.ILayout;
import jvx.rad.ui.container.IGroupPanel;
import jvx.rad.util.SilentAbortException;

/**
 * The <code>GroupPanelCustomizer</code> allows to change the panel type. 
 */
public class GroupPanelCustomizer extends AbstractCustomizer
{
    //-----------------------------------------------------------------------------------------------------------------
    // Members
    //-----------------------------------------------------------------------------------------------------------------
    
    /** set up a default flow layout. */
    private UIFlowLayout flowLayout = new UIFlowLayout();
    
    /** temporary panel button. */
    private UIToggleButton panelButton = new UIToggleButton();
    /** temporary scrollpanel button. */
    private UIToggleButton scrollPanelButton = new UIToggleButton();
    /** temporary group panel button. */
    private UIToggleButton groupPanelButton = new UIToggleButton();
    /** temporary styled group panel button. */
    private UIToggleButton styledGroupPanelButton = new UIToggleButton();
    
    /** set up a special group. */
    private ActionGroup buttonGroup = new ActionGroup();
    
    // Original Panel Content
    
    /** the children of the original panel. */
    private List<IComponent> childComponents = new ArrayList<IComponent>();
    
    /** the constraints of the children of the original panel. */
    private List<Object> childConstraints = new ArrayList<Object>();
    
    /** the original panel. */
    private IContainer container = null;
    
    /** the original parentContainer. */
    private IContainer parentContainer = null;
    
    /** the layout of the original panel. */
    private ILayout<?> layout = null;
    
    // Original Panel Data
    
    /** the text. */
    private String text = null;
    
    /** the index. */
    private int index = -1;  
    
    /** the constraints. */
    private Object constraints = null;
    
    // States
    
    /** whether updates of the customizer should be ignored. */
    protected boolean ignoreUpdate = false;
    
    /**
     * Looked up in each recording pass of updateCustomizer. When it is non-null, restoreComponent
     * does nothing and finishCustomizing only calls super. doChangeLayout also sets its
     * ignoreUpdate while a swap is applied.
     */
    private ChangeLayoutCustomizer changeLayoutCustomizer;
    
    /**
     * Used only so that doChangeLayout can set its ignoreUpdate flag while the replacement panel
     * becomes the edited component.
     */
    private FormLayoutCustomizer formLayoutCustomizer;
    
    
    //-----------------------------------------------------------------------------------------------------------------
    // Initialization
    //-----------------------------------------------------------------------------------------------------------------

    /**
     * Creates a new instance of <code>GroupPanelCustomizer</code>.
     * 
     * @param aWizardManager the wizard manager
     */
    public GroupPanelCustomizer(WizardManager aWizardManager)
    {
        // configureButton adds each button to buttonGroup in call order, which fixes the indexes:
        // panel button 0, scroll panel button 1, group panel button 2, styled group panel button
        // 3. getPanelTypeIndex and the switch in createPanel depend on this numbering.
        super(aWizardManager);
        
        // Panel buttons.
        configureButton(panelButton, "/com/obnodor/visionx/designer/images/panel_morph.png");
        configureButton(scrollPanelButton, "/com/obnodor/visionx/designer/images/scrollpanel_morph.png");
        configureButton(groupPanelButton, "/com/obnodor/visionx/designer/images/group_morph.png");
        configureButton(styledGroupPanelButton, "/com/obnodor/visionx/designer/images/styledgroup_morph.png");
        
        // The actual behavior.
        buttonGroup.eventAction().addListener(this, "doChangeLayout");
        
        flowLayout.setMargins(0, 0, 0, 0);
        flowLayout.setHorizontalGap(-1);
        
        setLayout(flowLayout);
        
        setBackground(null);
        
        // Add buttons.
        add(panelButton);
        add(scrollPanelButton);
        add(groupPanelButton);
        add(styledGroupPanelButton);
    }
    
    //-----------------------------------------------------------------------------------------------------------------
    // Overridden methods
    //-----------------------------------------------------------------------------------------------------------------
    
    /**
     * {@inheritDoc}
     */
    protected void restoreComponent()
    {
        // Undoes a swap. It puts back the recorded group text. If the edited component is no
        // longer the original, it detaches the replacement, returns each child with its recorded
        // constraints to the original, puts the original back at its recorded index and selects
        // it.
        if (changeLayoutCustomizer == null)
        {
            if (container instanceof IGroupPanel)
            {
                ((IGroupPanel)container).setText(text);
            }
            
            IContainer panel = (IContainer)getComponent();
            // The two are the same object when no other type was chosen, or when the user chose
            // the original type again, because createPanel then returns the original. In that case
            // only the text is reset.
            if (panel != container)
            {
                parentContainer.remove(panel);
                
                for (int i = 0; i < childComponents.size(); ++i)
                {
                    container.add(childComponents.get(i), childConstraints.get(i));
                }
                parentContainer.add(container, constraints, index);
                getWizardManager().getDesigner().setSelectedComponent(container);
            }
        }
    }    
    
    /**
     * {@inheritDoc}
     */
    protected void updateCustomizer(boolean aAdjustBackup)
    {
        // Records a new snapshot only when a backup is requested and no swap or rollback is
        // running. Without the ignoreUpdate guard, setting the replacement as the edited component
        // would overwrite the data of the original container. The last step selects the button
        // that matches the container's class. That call fires doChangeLayout, which finds the same
        // panel and changes nothing.
        if (aAdjustBackup && !ignoreUpdate)
        {
            changeLayoutCustomizer = (ChangeLayoutCustomizer)getCustomizer(ChangeLayoutCustomizer.class);
            formLayoutCustomizer = (FormLayoutCustomizer)getCustomizer(FormLayoutCustomizer.class);
            
            container = (IContainer)getComponent();
            
            // The checks compare exact classes, so subclasses of the four types are also rejected
            // with the exception.
            if (   container.getClass() != UIPanel.class
                && container.getClass() != UIScrollPanel.class
                && container.getClass() != UIGroupPanel.class  
                && container.getClass() != StyledGroupPanel.class  
               )
            {
                throw new IllegalArgumentException("Only UIPanel and UIGroupPanel with UIFormLayout can be changed!");
            }
            
            // The parent is used without a null check, so the container must already sit inside a
            // parent. The index and constraints recorded here decide where every replacement is
            // inserted.
            parentContainer = container.getParent();
            index = parentContainer.indexOf(container);

            // A parent without a layout gives null constraints, and null is then passed back on
            // every re-add.
            if (parentContainer.getLayout() == null)
            {
                constraints = null;
            }
            else
            {
                constraints = parentContainer.getLayout().getConstraints(container);
            }
            
            if (container instanceof IGroupPanel)
            {
                text  = ((IGroupPanel)container).getText();
            }
            
            // The lists are cleared because the same customizer records snapshots again and again.
            // They stay parallel: entry i of childConstraints belongs to entry i of
            // childComponents. The entry is null when the container has no layout.
            childComponents.clear();
            childConstraints.clear();
            
            layout = container.getLayout();

            for (int i = 0; i < container.getComponentCount(); i++)
            {
                IComponent child = container.getComponent(i);

                childComponents.add(child);
                
                if (layout != null)
                {
                    childConstraints.add(layout.getConstraints(child));
                }
                else
                {
                    childConstraints.add(null);
                }
            }
            
            // Select button in group.
            buttonGroup.setSelectedIndex(getPanelTypeIndex(container));
        }
    }

    /**
     * Changes the panel type without initial (un)do.
     */
    public void finishCustomizing()
    {
        // Commits a pending swap. The original container and its children are put back temporarily
        // so that the designer can save the replacement against it. The children then move into
        // the replacement, and the original is detached.
        if (changeLayoutCustomizer == null)
        {
            IContainer panel = (IContainer)getComponent();
            
            if (panel != container)
            {
                // Re-add the temporary panel to have it in order to (un)do again.
                parentContainer.add(container, constraints, index);
                
                for (int i = 0; i < childComponents.size(); ++i)
                {
                    container.add(childComponents.get(i), childConstraints.get(i));
                }
    
                try
                {
                    // The ignorerecreate marker stays on the original only while the commit runs.
                    // The finally block removes it whatever the outcome.
                    if (container instanceof UIComponent)
                    {
                        ((UIComponent)container).putObject("ignorerecreate", Boolean.TRUE);
                    }
                    
                    // Rebuild final panel.
                    getWizardManager().getDesigner().saveComponentChangesWithoutBackup(panel);
                    
                    // When any of these steps fails, the inner handler empties the replacement,
                    // gives the children back to the original and rethrows. The outer handler then
                    // restores the parent.
                    try
                    {
                        for (int i = 0; i < childComponents.size(); ++i)
                        {
                            panel.add(childComponents.get(i), childConstraints.get(i));
                        }
                        
                        for (int i = 0; i < childComponents.size(); ++i)
                        {
                            getWizardManager().getDesigner().saveComponentChangesWithoutBackup(childComponents.get(i));
                        }
                        
                        // The original is detached and its layout is cleared before the
                        // replacement takes its slot, and before the final save of the original.
                        parentContainer.remove(container);
                        
                        container.setLayout(null);
                        
                        parentContainer.add(panel, constraints, index);
                        
                        getWizardManager().getDesigner().saveComponentChangesWithoutBackup(container);
                    }
                    catch (Exception e)
                    { 
                        panel.removeAll();
                        
                        for (int i = 0; i < childComponents.size(); ++i)
                        {
                            container.add(childComponents.get(i), childConstraints.get(i));
                        }
                        
                        throw e;
                    }
                }
                catch (Throwable e)
                {
                    // Rollback: the replacement leaves the parent and the original returns to its
                    // recorded index and constraints. The original becomes the edited component
                    // again while ignoreUpdate is set, so the snapshot is kept. The error is
                    // rethrown as a SilentAbortException, so super.finishCustomizing is not
                    // reached on this path.
                    parentContainer.remove(panel);
                    
                    parentContainer.add(container, constraints, index);
        
                    ignoreUpdate = true;
                    try
                    {
                        // When the customizer listener is itself an ICustomizer, the component is
                        // set through it; otherwise it is set on this customizer alone.
                        // doChangeLayout uses the same routing.
                        if (getCustomizerListener() instanceof ICustomizer)
                        {
                            ((ICustomizer)getCustomizerListener()).setComponent(container);
                        }
                        else
                        {
                            setComponent(container);
                        }
                    }
                    finally
                    {
                        ignoreUpdate = false;
                    }
                    
                    getWizardManager().getDesigner().setSelectedComponent(getComponent());
                    
                    throw new SilentAbortException(e); 
                }
                finally
                {
                    if (container instanceof UIComponent)
                    {
                        ((UIComponent)container).putObject("ignorerecreate", null);
                    }
                }
            } 
        }
            
        // Reached in three cases: a ChangeLayoutCustomizer exists, no swap is pending, or the
        // commit succeeded.
        super.finishCustomizing();
    }
    
    
    //-----------------------------------------------------------------------------------------------------------------
    // Internal
    //-----------------------------------------------------------------------------------------------------------------
    
    /**
     * Configures a panel button.
     * 
     * @param aButton the button.
     * @param aImagePath the image path.
     */
    protected void configureButton(UIToggleButton aButton, String aImagePath)
    {
        aButton.setImage(UIImage.getImage(aImagePath));
        aButton.setBorderOnMouseEntered(true);
        // Buttons are not focusable, so clicking one leaves keyboard focus where it was.
        aButton.setFocusable(false);
        aButton.setMargins(new UIInsets(4, 3, 3, 3));
        
        // Registration order sets the button's index in the group; see the constructor.
        buttonGroup.addButton(aButton);
    }

    /**
     * Retrieves the panel button index of given panel.
     * 
     * @param anOriginalPanel the original panel.
     * @return the index.
     */
    private int getPanelTypeIndex(IContainer anOriginalPanel)
    {
        // Uses exact class matches, mirroring the check in updateCustomizer. Anything else maps to
        // 3, and updateCustomizer only lets StyledGroupPanel reach that branch.
        if (anOriginalPanel.getClass() == UIPanel.class)
        {
            return 0;
        }
        else if (anOriginalPanel.getClass() == UIScrollPanel.class)
        {
            return 1;
        }
        else if (anOriginalPanel.getClass() == UIGroupPanel.class)
        {
            return 2;
        }
        else
        {
            return 3;
        }
    }
    
    //-----------------------------------------------------------------------------------------------------------------
    // Action methods
    //-----------------------------------------------------------------------------------------------------------------
    
    /**
     * Triggers the selection of the panel type.
     */
    public void doChangeLayout()
    {
        // Example: the original is a UIGroupPanel and the user clicks the scroll panel button.
        // Index 1 makes createPanel build a new UIScrollPanel, which replaces the group panel in
        // its slot. Clicking the group panel button afterwards gives index 2, and createPanel
        // returns the original container, which is swapped back in.
        int panelType = buttonGroup.getSelectedIndex();
        
        IContainer panel = (IContainer)getComponent();
        
        IContainer result = createPanel(panelType);
        
        if (panel != result)
        {
            // The current panel is emptied and detached before the recorded children are added to
            // the result. The same steps apply when the current panel is an earlier replacement
            // rather than the original.
            panel.removeAll();
            
            parentContainer.remove(panel);
            
            for (int i = 0; i < childComponents.size(); ++i)
            {
                result.add(childComponents.get(i), childConstraints.get(i));
            }
            
            parentContainer.add(result, constraints, index);
            
            // Updates from this customizer and the two other customizers are suppressed while the
            // parent is validated and the result becomes the edited component. The finally block
            // always clears the flags again.
            ignoreUpdate = true;
            if (changeLayoutCustomizer != null)
            {
                changeLayoutCustomizer.ignoreUpdate = true;
            }
            if (formLayoutCustomizer != null)
            {
                formLayoutCustomizer.ignoreUpdate = true;
            }
            try
            {
                ((Container)parentContainer.getResource()).validate();
                
                if (getCustomizerListener() instanceof ICustomizer)
                {
                    ((ICustomizer)getCustomizerListener()).setComponent(result);
                }
                else
                {
                    setComponent(result);
                }
            }
            finally
            {
                ignoreUpdate = false;
                if (changeLayoutCustomizer != null)
                {
                    changeLayoutCustomizer.ignoreUpdate = false;
                }
                if (formLayoutCustomizer != null)
                {
                    formLayoutCustomizer.ignoreUpdate = false;
                }
            }
            getWizardManager().getDesigner().setSelectedComponent(getComponent());    
            
        }
        
        // Called even when the selection leaves the panel unchanged.
        notifyComponentChanged();
    }

    /**
     * Creates a replacing panel.
     * 
     * @param aPanelType the panel type.
     * @return the panel to finish customizing.
     */
    private IContainer createPanel(int aPanelType)
    {
        // A new group panel takes the recorded text when the original was a group panel. Otherwise
        // it takes the translated "Overview". text is only recorded for IGroupPanel originals.
        String displayName;
        if (container instanceof IGroupPanel)
        {
            displayName = text;
        }
        else
        {
            displayName = translate("Overview");
        }
        
        switch (aPanelType)
        {
            case 0: // IPanel
                // Each case returns the original container when its class already matches the
                // chosen type, so switching back reuses that same object. Otherwise a new instance
                // is created and given the layout object read from the original.
                if (container.getClass() == UIPanel.class)
                {
                    return (UIPanel)container;
                }
                else
                {
                    UIPanel panel = new UIPanel();
                    panel.setLayout(layout);
                    return panel;
                }
                
            case 1: // IScrollPanel
                if (container.getClass() == UIScrollPanel.class)
                {
                    return (UIScrollPanel)container;
                }
                else
                {
                    UIScrollPanel panel = new UIScrollPanel();
                    panel.setLayout(layout);
                    return panel;
                }
                
            case 2: // IGroupPanel
                if (container.getClass() == UIGroupPanel.class)
                {
                    return (UIGroupPanel)container;
                }
                else
                {
                    UIGroupPanel groupPanel = new UIGroupPanel(displayName);
                    groupPanel.setLayout(layout);
                    return groupPanel;
                }
                
            // Covers index 3 and any other index the group might report.
            default: // StyledGroupPanel
                if (container.getClass() == StyledGroupPanel.class)
                {
                    return (StyledGroupPanel)container;
                }
                else
                {
                    StyledGroupPanel styledGroupPanel = new StyledGroupPanel(displayName);
                    styledGroupPanel.setLayout(layout);
                    return styledGroupPanel;
                }
        }
    }
}
