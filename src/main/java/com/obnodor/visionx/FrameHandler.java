/*
 * Sets up the desktop application frame: the static setup method sets OS-specific system
 * properties before launch, and the constructor reads a header background color from an XML
 * properties resource, builds documentation and video link buttons in two variants (toolbar and
 * tab menu), and on macOS with full window content wraps the content pane under a header panel.
 * Later calls to configureMenu and configureMenuBar decide where the buttons end up: the Swing
 * menu bar after a horizontal glue, the header panel, or the right area of the tab menu. setTitle
 * switches the header background and icon variant depending on the title. The static screenMenuBar
 * flag, set only by setup, drives every one of these paths, so setup must run before any instance
 * is used.
 */
package com.obnodor.visionx;

import com.obnodor.apps.projx.Menu;
import com.obnodor.rad.ui.LauncherUtil;
import com.obnodor.rad.ui.swing.ext.JVxButton;
import com.obnodor.rad.ui.swing.ext.JVxUtil;
import com.obnodor.rad.ui.swing.ext.layout.JVxBorderLayout;
import com.obnodor.rad.ui.swing.ext.layout.JVxFormLayout;
import com.obnodor.rad.ui.swing.impl.SwingApplication;
import com.obnodor.util.log.LoggerFactory;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.util.type.ResourceUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.util.SharedUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Toolkit;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Properties;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.UIManager;

import jvx.rad.application.IApplication;
import jvx.rad.genui.component.UICustomComponent;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.menu.IMenuBar;
import jvx.rad.util.TranslationMap;

/**
 * Class to handle application frame.
 */
public class FrameHandler implements IFrameHandler
{
	/**
	 * Background color of toolbar.
	 */
	private Color backgroundColor = null;

	/**
	 * Swing application.
	 */
	private SwingApplication application;
	
	/**
	 * Form layout.
	 */
	private JVxFormLayout formLayout;

	/**
	 * Application title label.
	 */
	private JLabel titleLabel = new JLabel();
	
	/**
	 * Panel with links on top of the frame.
	 */
	private JPanel headerPanel;
	
	/**
	 * Link for Documentation.
	 */
	private JVxButton toolbarDocumentationButton;
	
	/**
	 * Link for Videos.
	 */
	private JVxButton toolbarVideosButton;
	
	/**
	 * Link for Documentation.
	 */
	private JVxButton tabDocumentationButton;
	
	/**
	 * Link for Videos.
	 */
	private JVxButton tabVideosButton;

	/**
	 * Material design bookshelf icon.
	 */
	private Icon toolbarDocumentationIcon;

	/** 
	 * Material design bookshelf icon for the tab menu.
	 */
	private Icon tabDocumentationIcon;

	/**
	 * Material design YouTube icon.
	 */
	private Icon toolbarVideosIcon;

	/**
	 * Material design YouTube icon for the tab menu.
	 */
	private Icon tabVideosIcon;
	
	/**
	 * Horizontal glue to place {@link #toolbarVideosButton} and {@link #toolbarDocumentationButton} on the right side.
	 */
	private Component menuGlue;

	/**
	 * Application title.
	 */
	private String title;

	/**
	 * Flag indicating if menu bar will be decorated or not.
	 */
	private boolean decorated = false;

	/**
	 * Flag indicating if title should be shown or not.
	 */
	private boolean showTitle = false;

	/**
	 * If full content of window should be drawable under title bar or below title bar.
	 */
	private boolean fullWindowContent = true;

	/**
	 * Flag to override OS default value of {@link #screenMenuBar}.
	 */
	private static final Boolean screenMenuOverride = null;

	/**
	 * If set menu bar in separate system screen, not in window itself.
	 */
	private static boolean screenMenuBar;

	/**
	 * Setup OS specific properties. Should be executed before application is launched!
	 */
	public static void setup()
	{
		// Reset first so every platform except macOS ends with false; only the Mac branch can turn
		// it on.
		screenMenuBar = false;
		if (LauncherUtil.isMacOS())
		{
			// Mac OS specific properties
			System.setProperty("apple.awt.application.name", "VisionX");
			// An explicit override wins over both the OS default and any user-set property, and is
			// written back so the look and feel reads the same value.
			if (screenMenuOverride != null)
			{
				screenMenuBar = screenMenuOverride.booleanValue();
				System.setProperty("apple.laf.useScreenMenuBar", "" + screenMenuBar);
			}
			else if (!System.getProperties().containsKey("apple.laf.useScreenMenuBar"))
			{
				// Use screen menu bar, if user has not defined the property
				screenMenuBar = true;
				// Only when the user gave no property does the code pick the screen menu bar; if
				// the user did set it, screenMenuBar stays false whatever that property says.
				System.setProperty("apple.laf.useScreenMenuBar", "true");
			}
			System.setProperty("com.apple.mrj.application.growbox.intrudes", "false");
			System.setProperty("com.apple.mrj.application.live-resize", "true");
			System.setProperty("com.apple.macos.smallTabs", "true");
			System.setProperty("com.apple.mrj.application.apple.menu.about.name", "VisionX");
			System.setProperty("apple.awt.application.appearance", "system");
			UIManager.put("TitlePane.unifiedBackground", Boolean.TRUE);
		}
		else if (LauncherUtil.isLinux())
		{
			// Workaround for wm_class name on linux
			try
			{
				Toolkit toolkit = Toolkit.getDefaultToolkit();
				// getDeclaredField throws if the toolkit class has no such private field; that
				// exception reaches the catch below and is only logged, so setup still completes.
				Field awtAppClassNameField = toolkit.getClass().getDeclaredField("awtAppClassName");
				awtAppClassNameField.setAccessible(true);
				awtAppClassNameField.set(toolkit, "VisionX");
			}
			catch (Exception e)
			{
				LoggerFactory.getInstance(FrameHandler.class).error(e);
			}
		}
	}
	
	/**
	 * Creates a new instance of <code>FrameHandler</code>.
	 * 
	 * @param pApplication Swing application
	 */
	public FrameHandler(SwingApplication pApplication)
	{
		application = pApplication;

      // Declared outside the try so the finally block can close it; it is still null there if the
      // lookup itself threw.
      InputStream inc = null;
		
		try
		{
         inc = ResourceUtil.getResourceAsStream(Thread.currentThread().getContextClassLoader(), "/com/obnodor/visionx/imagemapping_desktop.xml");
         
         // A missing resource leaves backgroundColor null, which the fallback below replaces.
         if (inc != null)
         {
            Properties prop = new Properties();
            prop.loadFromXML(inc);
            // If "#ignore#" is absent, parseBoolean receives null and returns false, so the color
            // is still read.
            if (!Boolean.parseBoolean((String)prop.get("#ignore#")))
            {
               // Any exception from loading or parsing is swallowed by the empty catch, which also
               // leads to the fallback color.
               backgroundColor = SharedUtil.createRGBColor((String)prop.get("COLOR_BACKGROUND"));
            }
         }
		}
      catch (Exception ex)
      {
      }
      finally
      {
         CommonUtil.close(inc);
      }
      
      if (backgroundColor == null)
      {
         backgroundColor = new Color(92, 114, 129);
      }
		
		JFrame frame = pApplication.getResource();
		
		JRootPane rootPane = frame.getRootPane();
		rootPane.putClientProperty("apple.awt.transparentTitleBar", Boolean.TRUE);
		
        // Each icon tries the MaterialDesign name first and then an elusive font icon; toolbar
        // variants use the dark grey #424344, tab variants black.
        toolbarDocumentationIcon = JVxUtil.getIcon("MaterialDesign.BOOKSHELF;color=#424344");
        if (toolbarDocumentationIcon == null)
        {
            toolbarDocumentationIcon = JVxUtil.getIcon("JIconFont.elusive.BOOK;color=#424344");
        }
		
        // Everything below depends on this icon: without it no buttons or header panel are built,
        // the handler is not registered with SharedUtil, and decorated stays false.
        if (toolbarDocumentationIcon != null)
        {
            titleLabel.setForeground(new Color(66, 67, 68));

            toolbarDocumentationButton = new JVxButton(toolbarDocumentationIcon);
            toolbarDocumentationButton.putClientProperty("JButton.buttonType", "toolBarButton");
            toolbarDocumentationButton.setFocusable(false);
            // Toolbar buttons get link listeners and tab buttons get button listeners, so each
            // variant keeps its own action even when its icon is swapped later.
            toolbarDocumentationButton.addActionListener(new DocsLinkListener(this));
            toolbarDocumentationButton.setBorderOnMouseEntered(true);
            
            tabDocumentationIcon = JVxUtil.getIcon("MaterialDesign.BOOKSHELF;color=#000000");
            if (tabDocumentationIcon == null)
            {
                tabDocumentationIcon = JVxUtil.getIcon("JIconFont.elusive.BOOK;color=#000000");
            }
            
            tabDocumentationButton = new JVxButton(tabDocumentationIcon);
            tabDocumentationButton.putClientProperty("JButton.buttonType", "tabMenuButton");
            tabDocumentationButton.setFocusable(false);
            tabDocumentationButton.addActionListener(new DocsButtonListener(this));
            tabDocumentationButton.setBorderOnMouseEntered(true);
            
            toolbarVideosIcon = JVxUtil.getIcon("MaterialDesign.YOUTUBE;color=#424344");
            if (toolbarVideosIcon == null)
            {
                toolbarVideosIcon = JVxUtil.getIcon("JIconFont.elusive.VIDEO;color=#424344");
            }
		
            toolbarVideosButton = new JVxButton(toolbarVideosIcon);
            toolbarVideosButton.putClientProperty("JButton.buttonType", "toolBarButton");
            toolbarVideosButton.setFocusable(false);
            toolbarVideosButton.addActionListener(new VidLinkListener(this));
            toolbarVideosButton.setBorderOnMouseEntered(true);

            tabVideosIcon = JVxUtil.getIcon("MaterialDesign.YOUTUBE;color=#000000");
            if (tabVideosIcon == null)
            {
                tabVideosIcon = JVxUtil.getIcon("JIconFont.elusive.VIDEO;color=#000000");
            }
            
            tabVideosButton = new JVxButton(tabVideosIcon);
            tabVideosButton.putClientProperty("JButton.buttonType", "tabMenuButton");
            tabVideosButton.setFocusable(false);
            tabVideosButton.addActionListener(new VidButtonListener(this));
            tabVideosButton.setBorderOnMouseEntered(true);

            
		
            if (LauncherUtil.isMacOS())
            {
                // showTitle is false by default, so on macOS the native title text is hidden and
                // the frame title cleared.
                if (!showTitle)
                {
                    rootPane.putClientProperty("apple.awt.windowTitleVisible", Boolean.FALSE);
                    frame.setTitle(null);
                }
                
                rootPane.putClientProperty("apple.awt.fullWindowContent", fullWindowContent);
        
                if (fullWindowContent)
                {
                    // Starts the toolbar buttons with the black tab icons, the same pairing
                    // setTitle uses for the plain application title over the colored header.
                    if (screenMenuBar)
                    {
                        toolbarDocumentationButton.setIcon(tabDocumentationIcon); 
                        toolbarVideosButton.setIcon(tabVideosIcon); 
                    }
                    
                    JVxBorderLayout layout = new JVxBorderLayout();
                    
                    formLayout = new JVxFormLayout();
                    // Margins are top 2, left 70, bottom 2, right 2.
                    formLayout.setMargins(new Insets(2, 70, 2, 2));
                    
                    headerPanel = new JPanel(formLayout);
                    headerPanel.setBackground(backgroundColor);
                    headerPanel.setMinimumSize(new Dimension(80, 16));
                    
                    // The header is still empty here, so the buttons go in now; later calls to
                    // addHeaderButtons find components and do nothing.
                    addHeaderButtons();
                    
                    JPanel panel = new JPanel(layout);
                    panel.setOpaque(false);
                    panel.add(headerPanel, "North");
                    // The existing content pane becomes the center of a transparent wrapper, so
                    // the header sits above all application content.
                    panel.add(frame.getContentPane(), "Center");
                    
                    frame.setContentPane(panel);
                }
            }
		
            // Registered only after the buttons exist, so code reaching the handler through
            // SharedUtil sees them built.
            SharedUtil.setFrameHandler(this);
		
            decorated = true;
            // Sets the initial tooltips now that the buttons exist.
            updateTranslation();
		}
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////////////
	// IFrameHandler
	//////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isDecorated()
	{
		// True only when the constructor could build the link buttons.
		return decorated;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setTitle(String pTitle)
	{
		title = pTitle;
		
		if (LauncherUtil.isMacOS())
		{
			// The plain application name, or a title matching the bracketed pattern, gets the
			// colored header with tab icons; any other title clears the header background and uses
			// the toolbar icons.
			if (title.equals("VisionX") || StringUtil.like(title, "VisionX [*]"))
			{
				if (showTitle)
				{
					titleLabel.setText(null);
				}
				
				if (headerPanel != null)
				{
					headerPanel.setBackground(backgroundColor);
					
					if (fullWindowContent)
					{
                  toolbarDocumentationButton.setIcon(tabDocumentationIcon);
                  toolbarVideosButton.setIcon(tabVideosIcon);
					}
				}
			}
			else
			{
				if (showTitle)
				{
					titleLabel.setText(title);
				}
				
				if (headerPanel != null)
				{
					headerPanel.setBackground(null);

					if (fullWindowContent)
					{
                  toolbarDocumentationButton.setIcon(toolbarDocumentationIcon);
                  toolbarVideosButton.setIcon(toolbarVideosIcon);
					}
				}
			}

			// While the header does not show the title, it is forwarded to the frame title
			// instead.
			if (!showTitle)
			{
	    		application.setTitle(title);
			}
		}
		else
		{
    		application.setTitle(pTitle);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getTitle()
	{
		return title;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void configureMenu(IApplication pApplication, Menu pMenu)
	{
       // With a screen menu bar the Swing menu bar is not inside the window, so the buttons go to
       // the header panel instead, in the final branch.
       if (!screenMenuBar)
       {
          try
          {
             IMenuBar menuBar = pApplication.getLauncher().getMenuBar();
             if (menuBar != null)
             {
                boolean fillML = true;

                JMenuBar mb = (JMenuBar)menuBar.getResource();

                int count = mb.getComponentCount();
                
                // Guards against adding things twice: if the component three from the end is a
                // filler, glue and both buttons are already in place. Example: File, Edit, glue,
                // Videos, Docs gives count 5, index 2 is the filler, so fillML is false.
                if (count >= 3)
                {
                   fillML = !(mb.getComponent(count - 3) instanceof Box.Filler);
                }
                
                if (fillML)
                {
                   // Walks backwards so removing index i does not shift the indices still to be
                   // visited; every filler and JButton is dropped before the glue and buttons are
                   // appended again.
                   for (int i = count - 1; i >= 0; i--)
                   {
                      Component comp = mb.getComponent(i);
                      
                      if (comp instanceof Box.Filler || comp instanceof JButton)
                      {
                         mb.remove(i);
                      }
                   }
                   
                   menuGlue = Box.createHorizontalGlue();
                   
                   mb.add(menuGlue);
                   
                   // A Swing component has one parent, so adding the buttons here detaches them
                   // from the header panel if they were there.
                   mb.add(toolbarVideosButton);
                   mb.add(toolbarDocumentationButton);
                }
                
                // screenMenuBar is false inside this branch, so the condition holds only on
                // systems that are neither Windows nor macOS.
                if (!LauncherUtil.isWindows() && (!LauncherUtil.isMacOS() || screenMenuBar))
                {
                   // The size is taken after the glue and link buttons are in place. More than three
                   // components means real menus exist besides the glue and the two link buttons.
                   mb.setVisible(mb.getComponentCount() > 3);
                   
                   updateTabMenu();
                   
                   // The buttons now live in the tab menu and the menu bar, so the header would
                   // only show an empty strip.
                   if (headerPanel != null)
                   {
                      headerPanel.setVisible(false);
                   }
                }
             }
             else if (headerPanel != null)
             {
                // screenMenuBar is false in this branch, so the header is always made visible
                // here.
                headerPanel.setVisible(!screenMenuBar || fullWindowContent);
                
               addHeaderButtons();
             }
          }
          catch (Exception e)
          {
             LoggerFactory.getInstance(FrameHandler.class).error(e);
          }
       }
       else if (headerPanel != null)
       {
          // screenMenuBar is true here, so the header shows exactly when fullWindowContent is set.
          headerPanel.setVisible(!screenMenuBar || fullWindowContent);
          addHeaderButtons();
       }
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void configureMenuBar(IMenuBar pMenuBar)
	{
		// Windows, and macOS with an in-window menu bar and no full window content, host the
		// buttons in a Swing menu bar; all other cases use the tab menu.
		if (LauncherUtil.isWindows() || (LauncherUtil.isMacOS() && !screenMenuBar && !fullWindowContent))
		{
			// A menu bar is created only when the launcher supplies none; an existing one is
			// filled by configureMenu instead.
			if (pMenuBar == null)
			{
				JMenuBar mb = new JMenuBar();
				
				application.getResource().setJMenuBar(mb);

				menuGlue = Box.createHorizontalGlue();
				
				mb.add(menuGlue);

				mb.add(toolbarVideosButton);
				mb.add(toolbarDocumentationButton);
				
				// The buttons were just moved into the new menu bar, so the header panel would be
				// left empty.
				if (headerPanel != null)
				{
				   headerPanel.setVisible(false);
				}
			}
		}
		else
		{
			updateTabMenu();
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void updateTranslation()
	{
		if (toolbarDocumentationButton != null)
		{
			// Tooltips are looked up again on each call, so calling this after a language change
			// refreshes them.
			TranslationMap translation = application.getTranslation();
		
			if (translation != null)
			{
				toolbarDocumentationButton.setToolTipText(translation.translate("Documentation"));
				toolbarVideosButton.setToolTipText(translation.translate("Videos"));
			}
			else
			{
				// Fallback without translation
				toolbarDocumentationButton.setToolTipText("Documentation");
				toolbarVideosButton.setToolTipText("Videos");
			}
		}
	}

	/**
	 * Adds the link buttons and, if shown, the title label to the header panel, once.
	 */
	private void addHeaderButtons()
	{
		// The empty check makes repeated calls harmless; buttons are added only to a header that
		// holds nothing yet.
		if (headerPanel != null && headerPanel.getComponentCount() == 0)
		{
			headerPanel.add(toolbarDocumentationButton, formLayout.createConstraint(-1, 0));
			headerPanel.add(toolbarVideosButton, formLayout.createConstraint(-2, 0));

			if (showTitle)
			{
				JVxFormLayout.Constraint titleCons = formLayout.createConstraint(0, 0, -3, 0);
				// Each anchor of the title constraint is replaced with a new Anchor built from the
				// current one before the label is added.
				titleCons.setLeftAnchor(new JVxFormLayout.Anchor(titleCons.getLeftAnchor()));
				titleCons.setRightAnchor(new JVxFormLayout.Anchor(titleCons.getRightAnchor()));
				
				headerPanel.add(titleLabel, titleCons);				
			}
		}
	}
	
	/**
	 * Updates tab menu of application.
	 */
	private void updateTabMenu()
	{
		// Linux always gets the tab menu buttons, macOS only without full window content, and
		// Windows never.
		if (LauncherUtil.isLinux())
		{
			addTabMenuButtons();
		}
		else if (LauncherUtil.isMacOS() && !fullWindowContent)
		{
			addTabMenuButtons();
		}
	}
	
	/**
	 * Adds the link buttons to the right area of the tab menu, if it is still empty.
	 */
	private void addTabMenuButtons()
	{
		// getApplication can return null before the application object exists, in which case
		// nothing is added.
		VisionX vis = (VisionX)application.getApplication();
		
		if (vis != null)
		{
			IContainer rightArea = ((TabMenu)vis.getMenu()).getRightArea();
			
			// Adding only into an empty right area keeps repeated calls from duplicating the
			// buttons; Videos comes before Documentation, matching the menu bar order.
			if (rightArea.getComponentCount() == 0)
			{
			    rightArea.add(new UICustomComponent(tabVideosButton));
			    rightArea.add(new UICustomComponent(tabDocumentationButton));
			}
		}
	}
}
