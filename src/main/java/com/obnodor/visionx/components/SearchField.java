package com.obnodor.visionx.components;

import javax.swing.JComponent;

import jvx.rad.genui.UIColor;
import jvx.rad.genui.UIFontAwesome;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UIIcon;
import jvx.rad.genui.component.UITextField;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.util.CallableHandler;

/**
 * Represents a UI component for search. It is similar to the {@link SearchBox} but it is
 * simplified to the needed space and simplified, to use it by just a string variable.
 */
public class SearchField extends UITextField
{
	/** the ValueChanged event occurred on the component. */
	CallableHandler valueChangedHandler = new CallableHandler(String.class);

	/** the color for the box background. */
	public static final UIColor COLOR_BOX = UIColor.white;

	/** the main panel. */	
	private transient UIPanel  panel;
	
	/** the clear button for cleaning the search field. */
	private transient UIButton clearButton;
	
	/** the search icon. */
	private transient UIIcon searchIcon;

	/**
	 * Initializes the search component.
	 */
	public SearchField()
	{
		panel       = new UIPanel();
		clearButton = new UIButton();
		//----------------------------------------------------------------------
		// TextField customization
		setName("esearch-field.Control");
		// The panel and the inner text component get separate names, so both can be found by name
		// once the panel replaces the field.
		getUIComponent().setName("esearch-text.Control");

		final UIColor COLOR_SEARCHGLASS = new UIColor(128, 128, 128);
		searchIcon = new UIIcon(UIFontAwesome.getImage("FontAwesome.search", COLOR_SEARCHGLASS));
		searchIcon.setFocusable(true);
		// The icon and the panel are flagged with "ignoreMouseEvents", so that clicks pass through
		// these decorations.
		searchIcon.putObject("ignoreMouseEvents", Boolean.TRUE);
		clearButton.setImage(UIFontAwesome.getImage("FontAwesome.close", COLOR_SEARCHGLASS));
		clearButton.setMouseOverImage(UIFontAwesome.getImage("FontAwesome.close", UIColor.black));
		clearButton.setBorderPainted(false);
		clearButton.setFocusable(false);
		clearButton.setMargins(0,0,0,0);
		// The listener is bound by method name, so the public reset method must keep that name.
		clearButton.eventAction().addListener(SearchField.this, "reset");	
		clearButton.setName("esearch-button.Control");
		UIFormLayout layout = new UIFormLayout();
		layout.setMargins(4, 5, 4, 4);
		panel.putObject("ignoreMouseEvents", Boolean.TRUE);
		panel.setLayout(layout);
		
		panel.add(searchIcon, layout.getVCenterConstraints(0, 0));
		panel.getUIResource().add(getUIResource(), layout.getUIResource().getConstraints(1, 0, -2, 0));
		panel.setBackground(null);
		
		// The text field's own border is moved to the wrapping panel, and setBorderVisible(false)
		// removes it from the field, so the border surrounds the icon and button too.
		if (panel.getResource() instanceof JComponent)
		{
			((JComponent)panel.getResource()).setBorder(((JComponent)getResource()).getBorder());
		}
		
		panel.add(clearButton, layout.getVCenterConstraints(-1, 0));		
		
		setBorderVisible(false);
		setMinimumSize(0, 0);
		// set specific box color
		setBackground(COLOR_BOX);
		//----------------------------------------------------------------------
		// finally set as UIComponent
		setUIComponent(panel);
		
		// The key and focus listeners receive this field, so they can raise the ValueChanged
		// event.
		eventKeyReleased().addListener(new SearchFieldKeyListener(this));
		
		eventFocusLost().addListener(new SearchFieldFocusListener(this));
	}
	
	/**
	 * Clears the search text and notifies the ValueChanged listeners.
	 */
	public void reset()
	{
		setText(null);
		// The listeners receive null as the new value, which is how clearing the field is
		// signalled.
		valueChangedHandler.dispatchEvent(new Object[]{null});
	}	
	
	/**
	 * Returns the handler for the ValueChanged event.
	 * 
	 * @return the {@link CallableHandler} for the ValueChanged event
	 */
	public CallableHandler eventValueChanged()
	{
		return valueChangedHandler;
	}	
}
