/*
 * Shows a bold, disabled label naming the component being customized, for use as a heading. Each
 * updateCustomizer call recomputes the text. A frame is titled "Screen". Any other component is
 * looked up by its field name in the work screen source, and the designer's full display label for
 * that field is shown with its first and last character removed. There is no state to restore.
 */
package com.obnodor.visionx.designer.customizer;

import com.obnodor.visionx.designer.SimpleJavaSource;
import com.obnodor.visionx.designer.UIDesigner;
import com.obnodor.visionx.wizard.WizardManager;

import jvx.rad.genui.UIColor;
import jvx.rad.genui.UIFont;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.ModelException;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.ILayout;
import jvx.rad.ui.container.IFrame;

/**
 * The {@link CustomizerTitleCustomizer} is used to display customizer titles.
 */
public class CustomizerTitleCustomizer extends AbstractCustomizer
{
	/** the layout */
	private UIFormLayout layout = new UIFormLayout();
	
	/** the title label */
	private UILabel titleLabel = new UILabel();
	
    /**
     * Creates a new {@link CustomizerTitleCustomizer}.
     * 
     * @param wizardManager the wizard manager
     */
    public CustomizerTitleCustomizer(WizardManager wizardManager)
    {
        super(wizardManager);

        UIPanel topLinePanel = new UIPanel();
        topLinePanel.setBackground(UIColor.gray);
        topLinePanel.setPreferredSize(1, 1);
        
        titleLabel.setFont(UIFont.getDefaultFont().deriveFont(UIFont.BOLD));
        titleLabel.setEnabled(false);
        titleLabel.setBackground(CustomizerFrame.CONTENT_BACKGROUND);
        
        layout.setMargins(-3, 0, -1, 0);

        setLayout(layout);
        setBackground(null);
        
        add(titleLabel, layout.getConstraints(0, 0, -1, 0));
    }

    /**
     * {@inheritDoc} 
     */
    @Override
    protected void restoreComponent()
    {
        // Nothing to do...
    }
    
    /**
     * {@inheritDoc} 
     */
    @Override
    protected void updateCustomizer(boolean aSave)
    {
        try
        {
            IComponent component = getComponent();
            UIDesigner designer = getWizardManager().getDesigner();
            SimpleJavaSource workScreenJavaSource = designer.getWorkScreenInstances();
            
            String title;
            
            // A frame is the screen itself, not a field of it, so it gets a fixed title.
            if (component instanceof IFrame)
            {
            	title = "Screen";
            }
            else
            {
	            // Resolves the component to the name of the field that holds it in the work screen
	            // source.
	            String fieldName = workScreenJavaSource.getFieldName(component);
	            
	            String fieldLabel = designer.getFullDisplayLabelForField(fieldName);
	            
	            // Drops the first and last character. A 6-character label keeps indexes 1 to 4,
	            // and a label shorter than 2 characters makes substring throw.
	            title = fieldLabel.substring(1, fieldLabel.length() - 1);
            }
            
            titleLabel.setText(title);
        }
        catch (ModelException e)
        {
            // On ModelException the label keeps its previous text and the error is reported
            // through error.
            error(e);
        }
    }
}	// CustomizerTitleCustomizer
