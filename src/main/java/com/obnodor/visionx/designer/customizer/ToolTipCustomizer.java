package com.obnodor.visionx.designer.customizer;

import java.awt.event.KeyEvent;

import com.obnodor.rad.application.Dialog;
import com.obnodor.rad.application.Dialog.ButtonMode;
import com.obnodor.rad.ui.awt.impl.AwtInsets;
import com.obnodor.rad.ui.swing.ext.JVxHtmlEditor;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.visionx.wizard.WizardManager;

import jvx.rad.genui.UIDimension;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UICustomComponent;
import jvx.rad.genui.component.UIIcon;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.component.UITextField;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.ILayout;
import jvx.rad.ui.event.UIKeyEvent;

/**
 * The <code>ToolTipCustomizer</code> sets the tooltip of the customized component.
 * 
 */
public class ToolTipCustomizer extends AbstractCustomizer
{
	/** Reset the value of a component. */
	private UIButton resetButton;
	
	/** The label. */
	private UILabel label;
	
	/** The form layout for the component. */
	private UIFormLayout formLayout;
	
	/** The textfield for the tooltip. */
	private UITextField textField;
	
	/** Original tooltip of component for resetting. */
	private String originalToolTip;

	/** Button for opening the html editor. */
	private UIButton htmlButton;
	
	/** The html editor for the text. */
	private JVxHtmlEditor htmlEditor;
	
	/** Layout for html dialog. */
	private UIBorderLayout borderLayout;
	
	/** The panel for the dialog. */
	private UIPanel dialogPanel;
	
	/** Dialog to start the html editor. */
	private Dialog htmlDialog;
	

	/**
	 * Creates a new instance of <code>ToolTipCustomizer</code>.
	 * 
	 * @param pWizardManager The wizard manager which uses this customizer.
	 */
	public ToolTipCustomizer(WizardManager pWizardManager)
	{
		super(pWizardManager);
		
		resetButton = new UIButton();
		label       = new UILabel();
		formLayout  = new UIFormLayout();
		textField   = new UITextField();
		
		originalToolTip = null;
		
		htmlButton = new UIButton();
		htmlEditor = new JVxHtmlEditor();
		borderLayout = new UIBorderLayout();
		dialogPanel = new UIPanel();
		
		//labels
		label.setText("Tooltip");
		
		//textField
		textField.setColumns(12);
		
		htmlButton.setText("Html");
		htmlButton.eventAction().addListener(this, "doOpenHtmlEditor");
		htmlButton.setMargins(2, 4, 2, 4);
		htmlButton.setBackground(null);
		htmlButton.setFocusable(false);
		
		borderLayout.setMargins(new AwtInsets(5, 5, 5, 5));
		
		dialogPanel.setLayout(borderLayout);
		dialogPanel.add(new UICustomComponent(htmlEditor));
		
		htmlDialog = new Dialog(dialogPanel);
		htmlDialog.setTitle("Html Editor");
		htmlDialog.setButtonMode(ButtonMode.OkCancel);
		htmlDialog.setPreferredSize(new UIDimension(525, 350));
		htmlDialog.eventOk().addListener(this, "doApplyHtmlText");
		
		// The reset button is the last column and the html button the one before it, so the text
		// field spans up to the third column from the end.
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
		
		//add components && set layout contraints
		add(label, formLayout.getConstraints(0, 0));
		add(textField, formLayout.getConstraints(1, 0, -3, 0));
		add(htmlButton, formLayout.getVCenterConstraints(-2, 0));
		add(resetButton, formLayout.getVCenterConstraints(-1, 0));
		
		//EVENTS
		textField.eventKeyReleased().addListener(this, "doKeyReleased");
		textField.eventKeyTyped().addListener(this, "doKeyTyped");
	}
	
	/**
	 * {@inheritDoc}
	 * <p>
	 * Restores the original tooltip text of component.
	 * </p>
	 */
	@Override
	protected void restoreComponent()
	{
		getComponent().setToolTipText(originalToolTip);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void updateCustomizer(boolean pInitialize)
	{
		IComponent cComp = getComponent();
		
		// Only labels and icons carry a tooltip here; any other component, or none, is rejected.
		if ((cComp instanceof UIIcon) || (cComp instanceof UILabel))
		{
			String cToolTip;
			
			cToolTip = cComp.getToolTipText();
			
			textField.setText(cToolTip);
			
			// The original tooltip is taken only on first setup, so later updates refresh the
			// field without moving the value that restore and the change check use.
			if (pInitialize)
			{
				textField.selectAll();
				
				originalToolTip = cToolTip;
			}
		}
		else
		{
			throw new IllegalArgumentException("Component '" + (cComp != null ? cComp.getClass().getName() : "null") + "' is not an instance of UILabel or UIIcon");
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void finishCustomizing()
	{
		if (htmlDialog.isNotified())
		{
			htmlDialog.doOk();
		}
		
		// The tooltip is written to the component on every key, so finishing only has to compare
		// it with the original; null and null count as equal.
		if (!CommonUtil.equals(getComponent().getToolTipText(), originalToolTip))
		{
			notifyComponentChanged();
		}
		
		super.finishCustomizing();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void cancelCustomizing()
	{
		if (htmlDialog.isNotified())
		{
			htmlDialog.doCancel();
		}
		
		super.cancelCustomizing();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void requestFocus()
	{
		textField.requestFocus();
	}
	
	/**
	 * Resets the tooltip of the component and the textfield.
	 */
	public void doReset()
	{
		// Reset clears the tooltip to null instead of going back to the original, so finishing
		// reports a change when the original was set.
		textField.setText(null);
		getComponent().setToolTipText(null);
	}
	
	/**
	 * Called when a key was released.
	 * 
	 * @param pEvent the said {@link UIKeyEvent}
	 */
	public void doKeyReleased(UIKeyEvent pEvent)
	{
		getComponent().setToolTipText(textField.getText());
		
		// Enter and Escape do not end this customizer; they only select the whole text so the next
		// typing replaces it.
		if (pEvent.getKeyCode() == KeyEvent.VK_ENTER || pEvent.getKeyCode() == KeyEvent.VK_ESCAPE)
		{
			//select all
			textField.selectAll();
		}
	}
	
	/**
	 * Called when a key was typed.
	 * 
	 * @param pEvent the said {@link UIKeyEvent}
	 */
	public void doKeyTyped(UIKeyEvent pEvent)
	{
		// The typed character may not be in the field yet; the released handler writes the tooltip
		// again once it is.
		getComponent().setToolTipText(textField.getText());
	}
	
	/**
	 * Opens the html editor.
	 * 
	 * @throws Throwable if opening the dialog fails
	 */
	public void doOpenHtmlEditor() throws Throwable
	{
		htmlEditor.setText(textField.getText());
		htmlDialog.open(getWizardManager().getVisionX());
	}
	
	/**
	 * Applys the html text.
	 */
	public void doApplyHtmlText()
	{
		String cText = htmlEditor.getText();
		
		textField.setText(cText);
		
		getComponent().setToolTipText(cText);
	}
}
