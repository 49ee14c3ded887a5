package com.obnodor.visionx.designer.customizer;

import java.awt.event.KeyEvent;

import com.obnodor.apps.components.layout.AdvancedFormLayout;
import com.obnodor.rad.application.Dialog;
import com.obnodor.rad.application.Dialog.ButtonMode;
import com.obnodor.rad.ui.awt.impl.AwtInsets;
import com.obnodor.rad.ui.swing.ext.JVxHtmlEditor;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.visionx.wizard.WizardManager;

import jvx.rad.genui.UIDimension;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UICustomComponent;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.component.UITextField;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.IDimension;
import jvx.rad.ui.ILayout;
import jvx.rad.ui.component.IButton;
import jvx.rad.ui.component.ILabel;
import jvx.rad.ui.container.IGroupPanel;
import jvx.rad.ui.container.ITabsetPanel;
import jvx.rad.ui.event.UIKeyEvent;

/**
 * <code>TextCustomizer</code> customizes the text property of visual components.
 * If used as a nested customizer, the text of labels of an advanced form layout
 * and the text of a tab of a tabset can't be customized.
 * 
 */
public class TextCustomizer extends AbstractCustomizer
{
	/** Layout for textfield and label. */
	private UIFormLayout formLayout;
	
	/** The text field for the text of component. */
	private UITextField textField;
	
	/** The label for the text of component. */
	private UILabel label;
	
	/** Original size of customizer. */
	private IDimension originalSize;
	
	/** Flag to decide if this customizer is used as a nested customizer. */
	private boolean nestedCustomizer;
	
	/** Original customized text. */
	private String originalText;
	
	/** The component that holds the text. */
	private IComponent targetComponent;
	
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
	 * Creates a new instance of <code>TextCustomizer</code>.
	 * 
	 * @param pWizardManager The wizard manager which created this customizer.
	 */
	public TextCustomizer(WizardManager pWizardManager)
	{
		super(pWizardManager);
		
		formLayout = new UIFormLayout();
		textField  = new UITextField();
		label      = new UILabel();
		
		originalSize = null;
		nestedCustomizer = false;
		
		originalText = null;
		
		targetComponent = null;
		
		htmlButton = new UIButton();
		htmlEditor = new JVxHtmlEditor();
		borderLayout = new UIBorderLayout();
		dialogPanel = new UIPanel();
		
		//labels
		label.setText("Text");
		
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
		
		//layout
		formLayout.setMargins(1, 0, 1, 0);
		formLayout.setHorizontalGap(5);
		setLayout(formLayout);
		setBackground(null);
		
		//add components && set layout constraints
		add(label, formLayout.getConstraints(0, 0));
		add(textField, formLayout.getConstraints(1, 0, -2, 0));
		add(htmlButton, formLayout.getVCenterConstraints(-1, 0));
		
		//EVENTS
		textField.eventKeyReleased().addListener(this, "doKeyReleased");
		textField.eventKeyTyped().addListener(this, "doKeyTyped");
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Restores the original text of component. 
	 * </p>
	 */
	@Override
	protected void restoreComponent()
	{
		setComponentText(originalText);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void updateCustomizer(boolean pInitialize)
	{
		if (pInitialize)
		{
			IComponent cComp = getComponent();
			
			// The customizer counts as nested when its listener is another customizer; nested mode
			// edits the text live and shows the "Text" label, otherwise the text field overlays
			// the component and the text is written only on finish.
			nestedCustomizer = getCustomizerListener() instanceof AbstractCustomizer;
			
			label.setVisible(nestedCustomizer);
			
			//get original text
			originalText = getComponentText();
			
			//display html button
			htmlButton.setVisible(nestedCustomizer && (targetComponent instanceof UILabel || targetComponent instanceof IButton));
			
			//update textfield
			textField.setText(originalText);
			
			if (nestedCustomizer)
			{
				textField.setColumns(12);
				
				// Focus is requested later so the request runs after the current event handling
				// and layout have finished.
				invokeLater(textField, "requestFocus");
			}
			else
			{
				textField.setColumns(0);
				
				//look like the component
				textField.setForeground(targetComponent.getForeground());
				textField.setBackground(targetComponent.getBackground());
				textField.setFont(targetComponent.getFont());
				
				if (cComp instanceof ILabel)
				{
					ILabel cLabel = (ILabel)cComp;
					textField.setVerticalAlignment(cLabel.getVerticalAlignment());
				}
			}
			
			//select the whole text
			textField.selectAll();
			
			// Cleared so the next doResize takes the size of the customizer again as its base
			// size.
			originalSize = null;
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void finishCustomizing()
	{
		// An open html dialog is applied first, so its text reaches the component before the text
		// is compared with the original below.
		if (htmlDialog.isNotified())
		{
			htmlDialog.doOk();
		}
		
		//set component text
		if (!nestedCustomizer)
		{
			setComponentText(textField.getText());
		}
		
		// Listeners are told of a change only when the text really differs; a null original and a
		// null text count as equal.
		if (!CommonUtil.equals(getComponentText(), originalText))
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
	 * Called when a key was released.
	 * 
	 * @param pEvent the said {@link UIKeyEvent}
	 */
	public void doKeyReleased(UIKeyEvent pEvent)
	{
		//update text of label if the customizer is a nested one
		if (nestedCustomizer)
		{
			setComponentText(textField.getText());
			
			// Enter and Escape do not end a nested customizer; they only select the whole text so
			// the next typing replaces it.
			if (pEvent.getKeyCode() == KeyEvent.VK_ENTER || pEvent.getKeyCode() == KeyEvent.VK_ESCAPE)
			{
				//select all
				textField.selectAll();
			}
		}
		else
		{
			if (pEvent.getKeyCode() == KeyEvent.VK_ENTER)
			{
				finishCustomizing();
			}
			else if (pEvent.getKeyCode() == KeyEvent.VK_ESCAPE)
			{
				cancelCustomizing();
			}
		}
	}
	
	/**
	 * Called when a key was typed.
	 * 
	 * @param pEvent the said {@link UIKeyEvent}
	 */
	public void doKeyTyped(UIKeyEvent pEvent)
	{
		//update text of label if the customizer is a nested one
		if (nestedCustomizer)
		{
			setComponentText(textField.getText());
		}
		else
		{
			//resize the textField
			invokeLater(this, "doResize");
		}
	}
	
	/**
	 * Call to automatically resize the textfield in relation to the text.
	 */
	public void doResize()
	{
		//initialization
		if (originalSize == null)
		{
			// The first size seen is kept as the minimum width and the fixed height for all later
			// resizes.
			originalSize = getSize();
		}
		
		IComponent cComp = getComponent();
		IContainer cParent = cComp.getParent();

		if (cParent != null)
		{
			ILayout cLayout = cParent.getLayout();
			
			// For a component with a form label the label's position decides how much room is
			// left, since the label is the text being edited.
			if (!(cComp instanceof ILabel) && cLayout instanceof AdvancedFormLayout)
			{
				AdvancedFormLayout afl = (AdvancedFormLayout)cLayout;
				
				IComponent cLabel = afl.getLabel(cComp);
				
				if (cLabel != null)
				{
					cComp = cLabel;
				}
			}
			
			//calculate available width for the textfield (respect the size of the current customizer!)
			double dAvailableWidth  = Math.min(((IContainer)getCustomizerListener()).getSize().getWidth() - getLocation().getX(), //available size within the whole customizer panel
											    Math.min(cParent.getSize().getWidth() - cComp.getLocation().getX(),  //available size for a component within the container
													     Math.max(originalSize.getWidth(), textField.getPreferredSize().getWidth() + 2))); //size by preferred size of textfield
			
			setSize((int)dAvailableWidth,
					originalSize.getHeight());
			
			//resize the textField
			textField.setSize(getSize());
		}
	}
	
	/**
	 * Gets the text of the customized component.
	 * 
	 * @return the text of the customized component.
	 */
	public String getComponentText()
	{
		IComponent cComp = getComponent();
		
		// Set before the type checks so targetComponent always follows the component last read;
		// the AdvancedFormLayout case then moves it to the label.
		targetComponent = cComp;
		
		if (cComp instanceof ILabel)
		{
			return ((ILabel)cComp).getText();
		}
		else if (cComp instanceof IGroupPanel)
		{
			return ((IGroupPanel)cComp).getText();
		}
		else if (cComp instanceof IButton)
		{
			return ((IButton)cComp).getText();
		}
		else if (cComp instanceof ITabsetPanel)
		{
			// A nested customizer can't edit a tab text or a form label text because those have
			// their own label manager.
			if (nestedCustomizer)
			{
				throw new RuntimeException("Tabset has its own label manager!");
			}
			
			return ((ITabsetPanel)cComp).getTextAt(((ITabsetPanel)cComp).getSelectedIndex());
		}
		else if (cComp.getParent().getLayout() instanceof AdvancedFormLayout)
		{
			if (nestedCustomizer)
			{
				throw new RuntimeException("AdvancedFormLayout has its own label manager!");
			}
			
			AdvancedFormLayout afl = (AdvancedFormLayout)cComp.getParent().getLayout();
			targetComponent = afl.getLabel(cComp);
			return ((UILabel)targetComponent).getText();
		}
		else
		{
			throw new IllegalStateException("Component is not supported!");
		}
	}
	
	/**
	 * Sets the text of the customized component.
	 * 
	 * @param pText the text to set
	 */
	public void setComponentText(String pText)
	{
		IComponent cComp = getComponent();
		String cDefaultText;
		
		if (cComp instanceof ILabel)
		{
			((ILabel)cComp).setText(pText);
		}
		else if (cComp instanceof IGroupPanel)
		{
			((IGroupPanel)cComp).setText(pText);
		}
		else if (cComp instanceof IButton)
		{
			((IButton)cComp).setText(pText);
		}
		else if (cComp instanceof ITabsetPanel)
		{
			((ITabsetPanel)cComp).setTextAt(((ITabsetPanel)cComp).getSelectedIndex(), pText);
		}
		else if (cComp.getParent().getLayout() instanceof AdvancedFormLayout)
		{
			AdvancedFormLayout afl =  (AdvancedFormLayout)cComp.getParent().getLayout();
			
			cDefaultText = afl.getDefaultText(cComp);
			
			// Text equal to the layout's default text is stored as null, so the label goes on
			// following the default text and no explicit text is saved.
			if (CommonUtil.equals(cDefaultText, pText))
			{
				afl.setLabelText(cComp, null);
			}
			else
			{
				afl.setLabelText(cComp, pText);
			}
		}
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
		
		// The dialog text is written to the field and to the component at once, so the result
		// holds in overlay mode too, where the field is read again on finish.
		setComponentText(cText);
	}
	
}
