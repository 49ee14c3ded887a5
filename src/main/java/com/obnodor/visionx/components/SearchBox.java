package com.obnodor.visionx.components;

import com.obnodor.apps.components.FilterEditor;

import java.awt.Font;

import javax.swing.JComponent;

import jvx.rad.genui.UIColor;
import jvx.rad.genui.UIFont;
import jvx.rad.genui.UIFontAwesome;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UIIcon;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.IDataBook;
import jvx.rad.model.ModelException;
import jvx.rad.ui.IFont;
import com.obnodor.rad.ui.swing.impl.SwingFactory;
import com.obnodor.visionx.VisionXUtil;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;
import javax.swing.border.AbstractBorder;

/**
 * User interface for a full text search. This {@link FilterEditor} implementation shows a search icon,
 * the text field and a clear button in a panel with a rounded border.
 */
public class SearchBox extends FilterEditor
{

	/**
	 * Box color used for searchbox and textfield panel.
	 */
	public static final UIColor COLOR_BOX = new UIColor(242,245,247);
	
	/**
	 * Font used for searchbox textfield.
	 */
	public static final IFont FONT_TEXT13B = UIFont.getDefaultFont().deriveFont(Font.BOLD, 13);
	
	//##########################################################################
	//# Instance members
	//##########################################################################
	
	/**
	 * UI panel encapsuling the textfiled and clear button.
	 */
	private transient UIPanel  panel;
	
	/**
	 * UI button for clearing the panel.
	 */
	private transient UIButton clearButton;

	//##########################################################################
	//# Initialization
	//##########################################################################	

	/**
	 * Creates a new instance of <code>SearchBox</code>.
	 * 
	 * @param dataBook the databook to filter
	 * @param columnNames arras with names of columns to build the filter query
	 * @throws ModelException if one of the <code>columnNames</code> is not used in the databook 
	 */
	public SearchBox(IDataBook dataBook, String...columnNames) throws ModelException
	{
		// The null second argument is passed on to FilterEditor as is; the column names used for
		// the full-text search are set just below.
		super(dataBook, null);
		
		panel       = new UIPanel();
		clearButton = new UIButton();
		//----------------------------------------------------------------------
		// TextField customization
		// set applicable columnnames
		setFullTextFilterColumnNames(columnNames);
		// use border or not 
		setBorderVisible(false);
		// no minimum size
		setMinimumSize(0, 0);
		// set specific box color
		setBackground(COLOR_BOX);
		// set specific font
		setFont(FONT_TEXT13B);
		//----------------------------------------------------------------------
		// Searchinfo and clearbutton customization
		// create icon for searchbox
		// the icon
		final UIColor COLOR_SEARCHGLASS = new UIColor(128, 128, 128);
		UIIcon searchIcon = new UIIcon(UIFontAwesome.getImage("FontAwesome.search", COLOR_SEARCHGLASS));
		// the clearbutton
		clearButton.setImage(UIFontAwesome.getImage("FontAwesome.close", COLOR_SEARCHGLASS));
		clearButton.setMouseOverImage(UIFontAwesome.getImage("FontAwesome.close", UIColor.black));
		clearButton.setBorderPainted(false);
		clearButton.setFocusable(false);
		clearButton.setMargins(0,0,0,0);
		// The listener is bound by method name, so the public reset method must keep that name.
		clearButton.eventAction().addListener(SearchBox.this, "reset");	
		//----------------------------------------------------------------------
		// add components to panel and configure searchbar
		UIFormLayout layout = new UIFormLayout();
		layout.setMargins(0, 5, 0, 0);
		panel.setLayout(layout);
		panel.add(searchIcon, layout.getVCenterConstraints(0, 0));
		// The editor's own Swing resource is added inside the panel, between the icon and the
		// clear button, using -2 as the end column so that it stretches up to the button's column.
		panel.getUIResource().add(getUIResource(), layout.getUIResource().getConstraints(1, 0, -2, 0));
		panel.setBackground(null);
		// The rounded border is applied only when the resource is a Swing JComponent, because only
		// JComponent supports setBorder.
		if (panel.getResource() instanceof JComponent)
		{
			((JComponent)panel.getResource()).setBorder(new SearchBox.RoundedCornerBorder());
		}
		panel.add(clearButton, layout.getVCenterConstraints(-1, 0));		
		//----------------------------------------------------------------------
		// finally set as UIComponent
		setUIComponent(panel);
	}
	
	//##########################################################################
	//# Event-Handling
	//##########################################################################		
	
	/**
	 * Resets the search to the initial state (complete dataset).
	 * 
	 * @throws ModelException if applying the filter fails
	 */
	public void reset() throws ModelException
	{
		// The search value is cleared first so that applying the filter shows the complete data
		// set.
		setValue(null);
		applyFilter();
	}

	/**
	 * Rounded corner border for the search box.
	 */
	public static final class RoundedCornerBorder extends AbstractBorder
	{	
		/**
		 * Border color for rounded corner border.
		 */
		private final static Color BORDER_COLOR  = new Color(93, 115, 129);
	
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void paintBorder(Component c, Graphics g,
				int x, int y, int width, int height)
		{
			// A copy of the Graphics object is used, so the antialiasing hint and color changes do not
			// leak to the caller; it is disposed at the end.
			Graphics2D graphics = (Graphics2D)g.create();
			graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			// The arc is one pixel less than the height, so the short sides become full semicircles;
			// for example, height 25 gives an arc of 24.
			int border  = height-1;
			// The shape is inset by one pixel on each side so that the stroke stays inside the
			// component bounds.
			RoundRectangle2D r = new RoundRectangle2D.Float
			(
			 		x+1, 
			 		y+1, 
			 		width-2, 
			 		height-2, 
			 		border, 
			 		border
			);
			graphics.setColor((Color)SearchBox.COLOR_BOX.getResource());
			graphics.fill(r);
			graphics.setColor(BORDER_COLOR);
			graphics.draw(r);
			graphics.dispose();
		}
	
		/**
		 * {@inheritDoc}
		 */
		@Override
		public Insets getBorderInsets(Component c)
		{
			if (VisionXUtil.isFlatLaF())
			{
				return new Insets(6, 4, 6, 4);
			}
			else if (SwingFactory.isMacLaF())
			{
				return new Insets(6, 4, 6, 0);
			}
			return new Insets(6, 4, 6, 2);
		}
	
		/**
		 * {@inheritDoc}
		 */
		@Override
		public Insets getBorderInsets(Component c, Insets insets)
		{
			// These values must match the overload above that has no insets argument, so both report
			// the same insets for each look and feel.
			insets.left = 4;
			if (VisionXUtil.isFlatLaF())
			{
				insets.right = 4;
			}
			else if (SwingFactory.isMacLaF())
			{
				insets.right = 0;
			}
			else
			{
				insets.right = 2;
			}
			insets.top = 6;
			insets.bottom = 6;
			return insets;
		}
	}

}
