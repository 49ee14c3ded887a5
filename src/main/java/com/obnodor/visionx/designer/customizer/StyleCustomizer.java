/*
 * Edits a component's style names as space-separated text. updateCustomizer fills the field from
 * the target's style and keeps the first style seen as the original. Enter applies the parsed text
 * at once; finishCustomizing applies it and reports a change when it differs; restoreComponent
 * reapplies the original. Empty text, or a style without names, means the default style, which is
 * taken from a fresh instance of the target's bean type. For an internal frame, the target is the
 * work screen instance's "this" field rather than the frame itself.
 */
package com.obnodor.visionx.designer.customizer;

import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.ProductFeature;
import com.obnodor.visionx.beans.LicenseInfo;
import com.obnodor.visionx.designer.SimpleJavaSource;
import com.obnodor.visionx.wizard.WizardManager;

import java.awt.event.KeyEvent;
import java.util.List;

import jvx.rad.genui.UIImage;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.component.UITextField;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.type.bean.BeanType;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.Style;
import jvx.rad.ui.container.IInternalFrame;
import jvx.rad.ui.event.UIKeyEvent;

public class StyleCustomizer extends AbstractCustomizer
{
	
	private UIButton resetButton = new UIButton();

	/**
	 * Set once in the constructor from the license; updateCustomizer refuses to run while it is
	 * false.
	 */
	private boolean styleEditable = false;
	
	private UILabel label = new UILabel();
	
	private UIFormLayout layout = new UIFormLayout();
	
	private UITextField styleField = new UITextField();

	private Style originalStyle;
	
	private Style defaultStyle;
	
	public StyleCustomizer(WizardManager pwmManager)
	{
		super(pwmManager);
		
		label.setText("Style");
		
		styleField.setColumns(14);

		resetButton.setMargins(2, 2, 1, 1);
		resetButton.setToolTipText("Reset");
		resetButton.setImage(UIImage.getImage("/com/obnodor/visionx/designer/images/reset.png"));
		resetButton.setFocusable(false);
		resetButton.setBackground(null);
		resetButton.setBorderOnMouseEntered(true);
		resetButton.eventAction().addListener(this, "doReset");
		
		layout.setMargins(0, 0, 0, 0);
		setLayout(layout);
		setBackground(null);
		
        add(label, layout.getVCenterConstraints(0, 0));
        add(styleField, layout.getVCenterConstraints(1, 0, -2, 0));
        add(resetButton, layout.getConstraints(-1, 0));
        
        styleField.eventKeyReleased().addListener(this, "doKeyReleased");
        
        LicenseInfo li = getWizardManager().getVisionX().getLicenseInformation();
        // Both features are required; either one alone leaves the customizer unusable.
        styleEditable = li.hasFeature(ProductFeature.Development) && 
						li.hasFeature(ProductFeature.Html5);
	}

	@Override
	protected void restoreComponent()
	{
		applyStyle(originalStyle);
	}

	@Override
	protected void updateCustomizer(boolean pbInitial)
	{
		if (styleEditable == false)
		{
			throw new SecurityException("This customizer is only available with Development and Html5 feature.");
		}
		
		// Computed on each update from a newly created instance of the same bean type, so reset
		// and empty input give the style a fresh component would have.
		defaultStyle = ((IComponent)BeanType.getBeanType(getTargetComponent()).newInstance()).getStyle();

		Style style = getComponentStyle();

		styleField.setText(formatStyle(style));

		if (pbInitial)
		{
			// Only the first update sets the style that restoreComponent and doReset return to.
			originalStyle = style;
		}
	}

	@Override
	public void finishCustomizing()
	{
		Style style = parseStyle(styleField.getText());
		
		// Only a style that differs from the original or from the component's current style is
		// applied and reported, so an unchanged field causes no component change event.
		if (originalStyle.equals(style) == false || getComponentStyle().equals(style) == false)
		{
			applyStyle(style);
			notifyComponentChanged();
		}
		
		super.finishCustomizing();
	}

	@Override
	public void requestFocus()
	{
		styleField.requestFocus();
	}

	public void doKeyReleased(UIKeyEvent pkeEvent)
	{
		// 10 is the key code of Enter
		if (pkeEvent.getKeyCode() == KeyEvent.VK_ENTER)
		{
			applyStyle(parseStyle(styleField.getText()));
			// Selecting the text lets the next typing replace it.
			styleField.selectAll();
		}
	}
	
	private Style getComponentStyle()
	{
		return getTargetComponent().getStyle();
	}
	
	private IComponent getTargetComponent()
	{
		IComponent component = getComponent();

		// An internal frame edits the style of the work screen object found through the
		// workScreens data book.
		if (component instanceof IInternalFrame)
		{
			try
			{
				component = (IComponent)((SimpleJavaSource)getWizardManager()
						.getDataBook("workScreens").getValue("INSTANCES"))
						.getFieldValue("this");
			}
			catch (Exception e)
			{
				// With no target, applyStyle does nothing.
				return null;
			}
		}
		
		return component;
	}
	
	private void applyStyle(Style style)
	{
		if (getTargetComponent() != null)
		{
			// A style with no names falls back to the default, e.g. the text " , " parses to no
			// names.
			if (style == null || style.getStyleNames().length == 0)
			{
				getTargetComponent().setStyle(defaultStyle);
			}
			else
			{
				getTargetComponent().setStyle(style);
			}
		}
	}
	
	private String formatStyle(Style style)
	{
		StringBuilder sbStyle = new StringBuilder();
		
		// Names are joined with single spaces, e.g. "a" and "b" give "a b".
		for (String sName : style.getStyleNames())
		{
			if (sbStyle.length() > 0)
			{
				sbStyle.append(" ");
			}
			sbStyle.append(sName);
		}
		
		return sbStyle.toString();
	}
	
	private Style parseStyle(String psValue)
	{
		if (StringUtil.isEmpty(psValue))
		{
			return defaultStyle;
		}
		else
		{
			// Commas count as separators, e.g. "a, b" becomes "a  b" before splitting; the loop
			// below removes any empty entries.
			List<String> style = StringUtil.separateList(psValue.replace(",", " "), " ", true);
			
			// The list is walked backwards so that removing an entry does not shift entries not
			// yet checked.
			for (int i = style.size() - 1; i >= 0; i--)
			{
				if (StringUtil.isEmpty(style.get(i)))
				{
					style.remove(i);
				}
			}
			
			return new Style(style.toArray(new String[style.size()]));
		}
	}
	
	public void doReset()
	{
		// Reset toggles: the first press returns to the original style, and a press while the
		// field already holds the original switches to the default.
		if (originalStyle.equals(parseStyle(styleField.getText())) == false)
		{
			styleField.setText(formatStyle(originalStyle));
		}
		else
		{
			styleField.setText(formatStyle(defaultStyle));
		}
	}
}
