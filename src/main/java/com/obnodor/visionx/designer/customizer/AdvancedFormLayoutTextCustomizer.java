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
 * The customizer to get and change the text of a label displayed in an {@link AdvancedFormLayout}. 
 */
public class AdvancedFormLayoutTextCustomizer extends AbstractCustomizer 
{
	/** the button resetting to the default text. */
	private UIButton resetButton;

	/** the label to show that the next edit line changes the labels text. */
	private UILabel label;

	/** the layout for showing the texts. */
	private UIFormLayout formLayout;
	
	/** the text saved when starting customizing for detecting changes. */
	private String originalText;

	/** the edit line to use for the labels text. */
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
	 * Creates a new {@link AdvancedFormLayoutTextCustomizer}.
	 * @param pWizardManager The WizardManager used.
	 */
	public AdvancedFormLayoutTextCustomizer(WizardManager pWizardManager) 
	{
		super(pWizardManager);
		
		resetButton = new UIButton();
		label = new UILabel();
		formLayout = new UIFormLayout();
		originalText = null;
		textField = new UITextField();
		htmlButton = new UIButton();
		htmlEditor = new JVxHtmlEditor();
		dialogLayout = new UIBorderLayout();
		dialogPanel = new UIPanel();
		
		label.setText("Label");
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
		resetButton.setImage(UIImage.getImage("/com/obnodor/visionx/designer/images/reset.png"));
		resetButton.setFocusable(false);
		resetButton.setBackground(null);
		resetButton.setBorderOnMouseEntered(true);
		resetButton.eventAction().addListener(this, "doReset");
		
		formLayout.setMargins(1, 0, 1, 0);
		setLayout(formLayout);
		setBackground(null);
		add(label, formLayout.getConstraints(0, 0));
		// Negative column indexes count from the right edge; the text field stretches up to the
		// third column from the end, leaving the last two for the buttons.
		add(textField, formLayout.getConstraints(1, 0, -3, 0));
		add(htmlButton, formLayout.getVCenterConstraints(-2, 0));
		add(resetButton, formLayout.getVCenterConstraints(-1, 0));
		
		textField.eventKeyReleased().addListener(this, "doKeyReleased");
		// Both key released and key typed apply the text, so the label follows each keystroke
		// live.
		textField.eventKeyTyped().addListener(this, "doKeyTyped");
	}

// implementation #################################################################################
	
	/** {@inheritDoc} */
	@Override
	protected void restoreComponent() 
	{
		applyLabelText(originalText);
	}
	
	/** {@inheritDoc} */
	@Override
	protected void updateCustomizer(boolean componentChanged) 
	{
		AdvancedFormLayout layout = (AdvancedFormLayout) getComponent().getParent().getLayout();
		
		// A component without a label cannot be customized; the exception stops the customizer
		// from being shown.
		if (layout.getLabel(getComponent()) == null) 
		{
			throw new IllegalArgumentException("Component has no label component to display!");
		}
		
		if (getComponent() instanceof IValidator) 
		{
			throw new IllegalArgumentException("Customizer will not be shown for IValidators!");
		}
		
		String text = layout.getLabelText(getComponent());
		// A null label text means the default text is in use; the field shows that default, while
		// originalText still records null.
		if (text == null) 
		{
			textField.setText(layout.getDefaultText(getComponent()));
		}
		else 
		{
			textField.setText(text);
		}
		
		if (componentChanged) 
		{
			textField.selectAll();
			// originalText keeps the raw value, possibly null, so a later reset to null counts as
			// unchanged.
			originalText = text;
		}
	}

	/** {@inheritDoc} */
	@Override
	public void finishCustomizing() 
	{		
		// An open HTML dialog is confirmed first, so its text is applied before the change check
		// below.
		if (htmlDialog.isNotified()) 
		{
			htmlDialog.doOk();
		}
		// A change is reported only when the final label text differs from the text at the start;
		// CommonUtil.equals also handles null.
		if (!CommonUtil.equals(((AdvancedFormLayout) getComponent().getParent().getLayout()).getLabelText(getComponent()), originalText)) 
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
	 * Applies the specified text to the labels text. 
	 * 
	 * @param text the new text for the label.
	 * @return the Layout to be able to get further informations about the texts.
	 */
	private AdvancedFormLayout applyLabelText(String text) 
	{
		AdvancedFormLayout layout = (AdvancedFormLayout) getComponent().getParent().getLayout();
		layout.setLabelText(getComponent(), text);
		return layout;
	}
	
// events #########################################################################################
	
	/**
	 * Reset button pressed. Set back the default text.
	 */
	public void doReset() 
	{
		// Clearing the text first makes the layout fall back to its default, which is then shown
		// in the field.
		AdvancedFormLayout layout = applyLabelText(null);
		textField.setText(layout.getDefaultText(getComponent()));
		textField.selectAll();
		// Applied a second time because setting the field text may trigger the key listeners' path
		// in some cases; this keeps the stored text null instead of an explicit copy of the
		// default.
		applyLabelText(null);
	}	
	
	/**
	 * Some key was released in the edit box.
	 * @param pKeyEvent the key event.
	 */
	public void doKeyReleased(UIKeyEvent pKeyEvent) 
	{
		applyLabelText(textField.getText());
		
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
		applyLabelText(textField.getText());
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
		// Whatever the editor returns, including markup, becomes both the field text and the label
		// text.
		String s = htmlEditor.getText();
		
		textField.setText(s);
		applyLabelText(s);
	}	
	
// #################################################################################################
}
