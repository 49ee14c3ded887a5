package com.obnodor.visionx.designer.customizer;

import com.obnodor.apps.components.IValidator;
import com.obnodor.apps.components.layout.AdvancedFormLayout;
import com.obnodor.rad.application.Dialog;
import com.obnodor.rad.application.Dialog.ButtonMode;
import com.obnodor.rad.ui.awt.impl.AwtInsets;
import com.obnodor.rad.ui.swing.ext.JVxHtmlEditor;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.visionx.wizard.WizardManager;

import java.awt.event.KeyEvent;

import jvx.rad.genui.UIDimension;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UICustomComponent;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.component.UITextField;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.ui.event.UIKeyEvent;

/**
 * The customizer to get and change the tooltiptext of a label displayed in an {@link AdvancedFormLayout}. 
 */
public class AdvancedFormLayoutToolTipCustomizer extends AbstractCustomizer 
{
	/** the button resetting the tooltiptext. */
	private UIButton resetButton;

	/** the label to show that the next edit line changes the tooltiptext. */
	private UILabel label;

	/** the layout for showing the texts. */
	private UIFormLayout formLayout;
	
	/** the text saved when starting customizing for detecting changes. */
	private String originalToolTipText;

	/** the edit line to use for the tooltiptext. */
	private UITextField textField;

	/** the button to open the HTML Editor. */
	private UIButton htmlButton;

	/** the HTML Editor. */
	private JVxHtmlEditor htmlEditor;

	/** the layout of the dialogs panel. */
	private UIBorderLayout dialogLayout;
	
	/** the panel of the dialog. */
	private UIPanel dialogPanel;
	
	/** the Dialog to start the HTML Editor in. */
	private Dialog htmlDialog;

	
// constructors ###################################################################################
	
	/**
	 * Creates a new {@link AdvancedFormLayoutToolTipCustomizer}.
	 * @param pWizardManager The WizardManager used.
	 */
	public AdvancedFormLayoutToolTipCustomizer(WizardManager pWizardManager) 
	{
		super(pWizardManager);
		
		resetButton = new UIButton();
		label = new UILabel();
		formLayout = new UIFormLayout();
		originalToolTipText = null;
		textField = new UITextField();
		htmlButton = new UIButton();
		htmlEditor = new JVxHtmlEditor();
		dialogLayout = new UIBorderLayout();
		dialogPanel = new UIPanel();
		
		// The leading box drawing character marks this row as belonging to the label row above it.
		label.setText("\u2514 Tooltip");
		textField.setColumns(12);
		
		htmlButton.setText("Html");
		htmlButton.eventAction().addListener(this, "doOpenHtmlEditor");
		htmlButton.setMargins(2, 4, 2, 4);
		htmlButton.setBackground(null);
		htmlButton.setFocusable(false);
		
		dialogLayout.setMargins(new AwtInsets(5, 5, 5, 5));
		dialogPanel.setLayout(dialogLayout);
		dialogPanel.add(new UICustomComponent(htmlEditor));
		
		htmlDialog = new Dialog(dialogPanel);
		htmlDialog.setTitle("Html Editor");
		htmlDialog.setButtonMode(ButtonMode.OkCancel);
		htmlDialog.setPreferredSize(new UIDimension(525, 350));
		htmlDialog.eventOk().addListener(this, "doApplyHtmlText");
		
		resetButton.setMargins(2, 2, 1, 1);
		resetButton.setToolTipText("Reset");
		resetButton.setImage(UIImage.getImage("/com/obnodor/visionx/designer/images/reset_red.png"));
		resetButton.setFocusable(false);
		resetButton.setBackground(null);
		resetButton.setBorderOnMouseEntered(true);
		resetButton.eventAction().addListener(this, "doReset");
		
		formLayout.setMargins(1, 0, 1, 0);
		setLayout(formLayout);
		setBackground(null);
		add(label, formLayout.getConstraints(0, 0));
		// Negative column indexes count from the right edge; the field spans up to the third
		// column from the end, leaving the last two for the buttons.
		add(textField, formLayout.getConstraints(1, 0, -3, 0));
		add(htmlButton, formLayout.getVCenterConstraints(-2, 0));
		add(resetButton, formLayout.getVCenterConstraints(-1, 0));
		
		textField.eventKeyReleased().addListener(this, "doKeyReleased");
		textField.eventKeyTyped().addListener(this, "doKeyTyped");
	}

// implementation #################################################################################
	
	/** {@inheritDoc} */
	@Override
	protected void restoreComponent() 
	{
		applyToolTipText(originalToolTipText);
	}
	
	/** {@inheritDoc} */
	@Override
	protected void updateCustomizer(boolean componentChanged) 
	{
		AdvancedFormLayout layout = (AdvancedFormLayout) getComponent().getParent().getLayout();
		
		// Only components with a label can carry a label tooltip; otherwise the customizer refuses
		// to show.
		if (layout.getLabel(getComponent()) == null) 
		{
			throw new IllegalArgumentException("Component has no label component to display!");
		}
		
		if (getComponent() instanceof IValidator) 
		{
			throw new IllegalArgumentException("Customizer will not be shown for IValidators!");
		}
		
		String toolTipText = layout.getLabelToolTipText(getComponent());
		// Unlike the label text there is no default, so a null tooltip leaves the field empty.
		textField.setText(toolTipText);
		
		if (componentChanged) 
		{
			textField.selectAll();
			// Captured only when a new component is selected, so a later refresh does not move the
			// baseline used for restoring and change detection.
			originalToolTipText = toolTipText;
		}
	}

	/** {@inheritDoc} */
	@Override
	public void finishCustomizing() 
	{		
		// An open HTML dialog is confirmed first, so its text is applied before comparing with the
		// original tooltip.
		if (htmlDialog.isNotified()) 
		{
			htmlDialog.doOk();
		}
		// A change is reported only if the tooltip differs from the value at the start;
		// CommonUtil.equals also handles null.
		if (!CommonUtil.equals(((AdvancedFormLayout) getComponent().getParent().getLayout()).getLabelToolTipText(getComponent()), originalToolTipText)) 
		{
			notifyComponentChanged();
		}
		super.finishCustomizing();
	}
	
	/** {@inheritDoc} */
	@Override
	public void cancelCustomizing() 
	{
		// An open HTML dialog is closed without applying its text when customizing is cancelled.
		if (htmlDialog.isNotified()) 
		{
			htmlDialog.doCancel();
		}
		super.cancelCustomizing();
	}
	
	/** {@inheritDoc} */
	@Override
	public void requestFocus() 
	{
		textField.requestFocus();
	}
	
// #################################################################################################

	/**
	 * Applies the specified text to the tooltiptext. 
	 * 
	 * @param sText the new text for the tooltiptext.
	 */
	private void applyToolTipText(String sText) 
	{
		AdvancedFormLayout layout = (AdvancedFormLayout) getComponent().getParent().getLayout();
		layout.setLabelToolTipText(getComponent(), sText);
	}
	
// events #########################################################################################
	
	/**
	 * Reset button pressed. Removes the tooltiptext.
	 */
	public void doReset() 
	{
		// Reset removes the tooltip entirely by storing null, not an empty string.
		textField.setText(null);
		applyToolTipText(null);
	}	
	
	/**
	 * Some key was released in the edit box.
	 * @param pKeyEvent the key event.
	 */
	public void doKeyReleased(UIKeyEvent pKeyEvent) 
	{
		applyToolTipText(textField.getText());
		
		// 10 = enter, 27 = escape
		if (pKeyEvent.getKeyCode() == KeyEvent.VK_ENTER || 
				pKeyEvent.getKeyCode() == KeyEvent.VK_ESCAPE) 
		{
			textField.selectAll();
		}
	}
	
	/**
	 * Some key was typed in the edit box.
	 * @param pKeyEvent the key event.
	 */
	public void doKeyTyped(UIKeyEvent pKeyEvent) 
	{
		// Each typed key applies the text at once, so the tooltip follows each keystroke live.
		applyToolTipText(textField.getText());
	}
	
	/**
	 * Open the HTML Editor.
	 * 
	 * @throws Throwable if the HTML Editor couldn't be opened.
	 */
	public void doOpenHtmlEditor() throws Throwable
	{
		htmlEditor.setText(textField.getText());
		htmlDialog.open(getWizardManager().getVisionX());
	}
	
	/**
	 * Apply all changes from the HTML Editor.
	 */
	public void doApplyHtmlText()
	{
		String s = htmlEditor.getText();
		
		textField.setText(s);
		applyToolTipText(s);
	}	
	
// #################################################################################################
}
