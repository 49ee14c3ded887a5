/*
 * Edits three properties of a Hyperlink: its target, its URL and its flag for showing the URL as
 * tooltip. A selection editor, a string field and a check box handle one property each.
 * updateCustomizer loads the hyperlink's values into these widgets and, when asked to, keeps them
 * as backups for restoreComponent. Each widget's listener writes straight to the hyperlink and
 * then calls notifyComponentChanged. The URL is applied when the field fires its action, and again
 * in finishCustomizing, so text typed but never confirmed is still written.
 */
package com.obnodor.visionx.designer.customizer;

import com.obnodor.apps.components.SelectionEditor;
import com.obnodor.apps.components.web.Hyperlink;
import com.obnodor.rad.genui.component.UIStringField;
import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.wizard.WizardManager;

import java.net.URL;

import jvx.rad.genui.component.UICheckBox;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.ModelException;
import jvx.rad.ui.event.UIActionEvent;
import jvx.rad.util.ExceptionHandler;

/**
 * Customizer to handle a {@link Hyperlink}.
 */
public class HyperlinkCustomizer extends AbstractCustomizer
{
    //-----------------------------------------------------------------------------------------------------------------
    // Members
    //-----------------------------------------------------------------------------------------------------------------
    
    // Layout objects
    
    /** the form layout */
    private UIFormLayout formLayout = new UIFormLayout();
    
    // GUI objects
    
    /** the editor for the link target */
    private SelectionEditor targetEditor = new SelectionEditor();
    
    /** the field for the URL */
    private UIStringField urlField = new UIStringField();

    private UILabel targetLabel = new UILabel();

    private UILabel urlLabel = new UILabel();
    
    private UICheckBox showTooltipCheckBox = new UICheckBox();
    
    // Original values
    
    private String originalTarget;
    
    /**
     * Backup of the URL, written back by restoreComponent; null when the hyperlink had no URL.
     */
    private URL originalURL;
    
    /**
     * Backup of the tooltip flag, written back by restoreComponent.
     */
    private boolean originalShowUrlAsTooltip;
    
    
    //-----------------------------------------------------------------------------------------------------------------
    // Initialization
    //-----------------------------------------------------------------------------------------------------------------
    
    /**
     * Constructs a new instance of <code>HyperlinkCustomizer</code>.
     * 
     * @param aWizardManager wizard manager.
     */
    public HyperlinkCustomizer(WizardManager aWizardManager)
    {
        super(aWizardManager);
        
        targetEditor.eventSelectionChanged().addListener(this, "doTargetChanged");
        // The allowed values and display values pair up by position: "_blank" is shown as "New
        // Tab" and "_top" as "Current".
        targetEditor.setValidationEnabled(false);
        targetEditor.setAllowedValues(new Object[] {"_blank", "_top"});
        targetEditor.setDisplayValues(new String[] {"New Tab", "Current"});
        urlField.setPlaceholder("https://");
        // Pressing the field's action runs applyURL, which also fills in a missing protocol.
        urlField.eventAction().addListener(this, "applyURL");
        
        
        targetLabel.setText("Target");
        urlLabel.setText("URL");
        
        showTooltipCheckBox.setText("Show URL as Tooltip");
        showTooltipCheckBox.eventAction().addListener(this, "doShowUrlAsTooltip");
        
        formLayout.setMargins(0, 0, 0, 0);
        
        setLayout(formLayout);
        setBackground(null);
        
        // Column 0 holds the labels and column 1 the editors. The check box in row 2 spans from
        // column 0 with the same four-argument constraints.
        add(targetLabel, formLayout.getConstraints(0, 0));
        add(targetEditor, formLayout.getConstraints(1, 0, -1, 0));

        add(urlLabel, formLayout.getConstraints(0, 1));
        add(urlField, formLayout.getConstraints(1, 1, -1, 1));
        
        add(showTooltipCheckBox, formLayout.getConstraints(0, 2, -1, 2));
    }
    
    
    //-----------------------------------------------------------------------------------------------------------------
    // Overridden methods
    //-----------------------------------------------------------------------------------------------------------------
    
    /**
     * {@inheritDoc}
     */
    protected void restoreComponent()
    {
        // A failure while restoring is reported through error and not thrown.
        try
        {
            Hyperlink hyperlink = (Hyperlink)getComponent();
            
            hyperlink.setTarget(originalTarget);
            hyperlink.setURL(originalURL);
            hyperlink.setShowUrlAsTooltip(originalShowUrlAsTooltip);
        }
        catch (Exception e)
        {
            error(e);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    protected void updateCustomizer(boolean aAdjustBackup)
    {
        // With aAdjustBackup false, only the widgets are refreshed from the hyperlink. applyURL
        // uses this after changing the URL.
        Hyperlink hyperlink = (Hyperlink)getComponent();
        
        String target = hyperlink.getTarget();
        URL url = hyperlink.getURL();
        boolean showUrlAsTooltip = hyperlink.isShowUrlAsTooltip();
        
        if (aAdjustBackup)
        {
            originalTarget = target;
            originalURL = url;
            originalShowUrlAsTooltip = showUrlAsTooltip;
        }
            
        targetEditor.setSelectedValue(target);
        // A null URL shows as an empty field.
        urlField.setValue(url != null ? url.toExternalForm() : null);
        showTooltipCheckBox.setSelected(showUrlAsTooltip);
    }

    /**
     * {@inheritDoc}
     */
    public void finishCustomizing()
    {
        // Applies a URL still pending in the field before the base class completes the
        // customizing.
        applyURL();
        
        super.finishCustomizing();
    }
    
    /**
     * {@inheritDoc}
     */
    public void requestFocus()
    {
        urlField.requestFocus();
    }
    
    //-----------------------------------------------------------------------------------------------------------------
    // Event handling
    //-----------------------------------------------------------------------------------------------------------------
    
    /**
     * Applies the entered URL to the hyperlink. A URL without protocol gets <code>https://</code>.
     */
    public void applyURL()
    {
        URL currentURL = ((Hyperlink)getComponent()).getURL();
        
        // Acts only when the field text differs from the current URL's external form, or when the
        // hyperlink has no URL. An empty field with no URL still passes and sets null again.
        if (currentURL == null || !currentURL.toExternalForm().equals(urlField.getValueAsString()))
        {
            notifyComponentChanged();
    
            try
            {
                String urlValue = urlField.getValueAsString();
                if (StringUtil.isEmpty(urlValue))
                {
                    ((Hyperlink)getComponent()).setURL(null);
                }
                else
                {
                    if (urlValue.indexOf("://") < 0)
                    {
                        urlValue = "https://" + urlValue;
                    }
                    
                    ((Hyperlink)getComponent()).setURL(new URL(urlValue));
                }
            }
            catch (Exception e)
            {
                // A malformed URL is logged through debug and reported as an
                // IllegalArgumentException through ExceptionHandler.
                debug(e);
                
                ExceptionHandler.raise(new IllegalArgumentException("URL is invalid!", e));
            }
    
            updateCustomizer(false);
        }
    }

    /**
     * Changes the target of the hyperlink.
     * 
     * @throws ModelException if the selection fails
     */
    public void doTargetChanged() throws ModelException
    {
        ((Hyperlink)getComponent()).setTarget((String)targetEditor.getSelectedValue());
        // The selected value is one of the allowed values, cast to String.
        notifyComponentChanged();
    }
    
    /**
     * Change the status of show URL as Tooltip CheckBox on a Hyperlink component.
     * 
     * @param aEvent the posted action event
     */
    public void doShowUrlAsTooltip(UIActionEvent aEvent)
    {
        ((Hyperlink)getComponent()).setShowUrlAsTooltip(((UICheckBox) aEvent.getSource()).isSelected());
        // The new state is taken from the check box that sent the event.
        notifyComponentChanged();
    }

}
