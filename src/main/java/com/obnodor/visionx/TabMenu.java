/*
 * Builds a tab-style application menu that stands in for both the menu bar and the toolbar: each
 * Tab is a panel with a clickable title plus a left and a right item panel. Activating a tab moves
 * its two item panels into one shared content area below the tab bar, so only the active tab's
 * buttons are shown. Menu paths such as "File/Save" map to tabs and buttons through the inherited
 * put/get/add store; dynamic entries go through addItem, which picks or creates the tab from the
 * parent path. UIIcon items inside a tab act as separators, and removeItem and setItemVisible keep
 * them tidy around changed items. Buttons with dotted action commands are remembered so a language
 * change can reload their external translations.
 */
package com.obnodor.visionx;

import com.obnodor.apps.projx.Menu;
import com.obnodor.apps.projx.ProjX;
import com.obnodor.util.ArrayUtil;
import com.obnodor.visionx.util.SharedUtil;

import java.util.Hashtable;
import java.util.List;

import jvx.rad.application.IApplication;
import jvx.rad.genui.UIColor;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.component.AbstractUIActionComponent;
import jvx.rad.genui.component.AbstractUIButton;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UIIcon;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.genui.layout.UIFlowLayout;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.genui.menu.UIMenuBar;
import jvx.rad.ui.IAlignmentConstants;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.container.IToolBarPanel;
import jvx.rad.ui.event.UIMouseEvent;
import jvx.rad.ui.layout.IFormLayout;
import jvx.rad.util.TranslationMap;
import jvx.rad.genui.UIFont;

/**
 * The tab based menu of the application.
 */
public class TabMenu extends Menu
{

	/** component id for the file menu. */
	public static final String MAIN = "File/";
	
	/** component id for the tools menu. */
	public static final String TOOLS = "Tools/";
	
	/** component id for user management tab. */
	public static final String TOOLS_USERMANAGEMENT = TOOLS + "User Management";
	
	/** component id for export action. */
	public static final String TOOLS_EXPORT = TOOLS + "Export";
	
	/** component id for import action. */
	public static final String TOOLS_IMPORT = TOOLS + "Import";
	
	/** component id for livepreview action. */
	public static final String TOOLS_LIVEPREVIEW = TOOLS + "Live Preview";

	/** component id for installation action. */
	public static final String TOOLS_INSTALLATION = TOOLS + "Installation";

	/** component id for product action. */
	public static final String TOOLS_PRODUCT = TOOLS + "Product";
	
	/** component id for form manager config. */
	public static final String ADMIN_FORMSCONFIG = "Admin/Forms Config";

	/** component id for store manager config. */
	public static final String ADMIN_STOREMANAGER = "Admin/Store Manager";

	/** component id for settings manager config. */
	public static final String ADMIN_SETTINGS = "Admin/Settings";
	
	/** the standard color for the menu background. */
	public static final UIColor COL_BACKGROUND = UIColor.createColor(UIImage.getImageMapping("COLOR_BACKGROUND")); 
	
	/** tab menu tabs mapped to their title, used for easier management. */
    private Hashtable<String, TabMenu.Tab> tabsByTitle = new Hashtable<String, TabMenu.Tab>();
    
    /** List containing all components which are translatable, used when the language has changed, to reload the translation. */
    private List<AbstractUIActionComponent> translatedComponents;

    /** the main layout of the menu container. */
    private UIFormLayout formLayout;
    
    /** the layout of the tab bar. */
    private UIFlowLayout tabBarLayout;
    
    /** the layout of the right area. */
    private UIFlowLayout rightAreaLayout;

    /** the main menu container. this is added to the application pane border layout in north position. */
    private UIPanel menuPanel;
    
    /** the panel rendering the tabs. */
    private UIPanel tabBar;

    /** the right area panel. */
    private UIPanel rightArea;
    
    /** the content area container, represents a single tab. */
    private UIPanel contentArea;
    
    /** the current active tab. */
    private TabMenu.Tab activeTab;
    
    /** the background image of the menu.. */
    private UIIcon menuPanelIcon;
    
    /** the top tab line, this is shown if the main container is hidden. */
    private UIIcon tabLineIcon;

    //#############################################################################################
    // Initialization
    //#############################################################################################
    
    /**
     * Constructor of <code>TabMenu</code>.
     * 
     * @param pApplication the backing application
     */
	public TabMenu(IApplication pApplication) 
	{
		// The superclass is set up first so the application reference exists before a listener is
		// attached to it.
		super(pApplication);
		
		// The language listener is bound to doUpdateLanguage by method name, and only when the
		// application is of the type checked here; for any other application, translated buttons
		// are not refreshed on a language change.
		if (pApplication instanceof ProjX)
		{
			((ProjX)pApplication).eventUpdateLanguage().addListener(this, "doUpdateLanguage");
		}
	}
	
    /**
     * {@inheritDoc}
     */
	@Override
	protected void configureApplication() 
	{
		super.configureApplication();
		
		// Builds the whole menu container once: the tab bar and right area share the top row, and
		// the background image, top tab line and content area share the region below it.
		menuPanelIcon = new UIIcon(UIImage.getImage("/com/obnodor/visionx/images/menu/menu_panel.png"));
		menuPanelIcon.setHorizontalAlignment(IAlignmentConstants.ALIGN_STRETCH);
		menuPanelIcon.setVerticalAlignment(IAlignmentConstants.ALIGN_STRETCH);
		
		tabLineIcon = new UIIcon(UIImage.getImage("/com/obnodor/visionx/images/menu/tab_line_top.png"));
		tabLineIcon.setHorizontalAlignment(IAlignmentConstants.ALIGN_STRETCH);
		tabLineIcon.setVerticalAlignment(IAlignmentConstants.ALIGN_TOP);
		// The tab line starts hidden; updateVisibility shows it only while the content area is
		// collapsed.
		tabLineIcon.setVisible(false);
		
		formLayout = new UIFormLayout();
		// Zero margins and horizontal stretch let the menu panel span the full window width with
		// no border gap.
		formLayout.setMargins(0, 0, 0, 0);
		formLayout.setHorizontalAlignment(IAlignmentConstants.ALIGN_STRETCH);
		
		menuPanel = new UIPanel(formLayout);
		menuPanel.setBackground(COL_BACKGROUND);
		 
		tabBarLayout = new UIFlowLayout();
		tabBarLayout.setHorizontalGap(0);
		
		tabBar = new UIPanel(tabBarLayout);
		// A null background on the inner panels lets the menu panel's COL_BACKGROUND show through.
		tabBar.setBackground(null);

		rightAreaLayout = new UIFlowLayout();
		rightAreaLayout.setHorizontalGap(5);
		
		rightArea = new UIPanel(rightAreaLayout);
		rightArea.setBackground(null);
		
		UIBorderLayout lLayoutContentArea = new UIBorderLayout();
		lLayoutContentArea.setMargins(3, 3, 3, 3);
		
		contentArea = new UIPanel(lLayoutContentArea);
		contentArea.setBackground(null);
		
		// Column 0 holds the tab bar on the left, and column -1 (the last column) holds the right
		// area at the far side of the same row.
		menuPanel.add(tabBar,   formLayout.getConstraints(0, 0));
		menuPanel.add(rightArea,  formLayout.getConstraints(-1, 0));
		
		// add background icon
		menuPanel.add(menuPanelIcon, formLayout.getConstraints(formLayout.createAnchor(formLayout.getTopAnchor(), 25), formLayout.getLeftAnchor(), formLayout.getBottomAnchor(), formLayout.getRightAnchor()));
		// The background icon's constraints start 25 pixels below the top and reach the bottom and
		// right edges. They are read back here so the tab line and content area can occupy exactly
		// the same region.
		IFormLayout.IConstraints iconConstraints = formLayout.getConstraints(menuPanelIcon);
		
		// The add index (0 or -1, chosen by the add-order flag) decides which end of the child
		// list these go to, so that they stack over the background icon that was added just
		// before.
		menuPanel.add(tabLineIcon,   formLayout.getConstraints(iconConstraints.getTopAnchor(), iconConstraints.getLeftAnchor(), null, iconConstraints.getRightAnchor()), VisionX.isWrongAddOrder() ? 0 : -1);
		menuPanel.add(contentArea,   iconConstraints, VisionX.isWrongAddOrder() ? 0 : -1);
		
		// The menu panel goes into the north slot of the application pane, outside the components
		// the superclass manages; setVisible therefore toggles it separately.
		getApplication().getApplicationPane().add(menuPanel, "North");
	}
	
	@Override
	protected void clearComponents()
	{
		// Empties the tab bar, the title lookup and the right area so the menu can be rebuilt.
		// Dropping translatedComponents means doUpdateLanguage does nothing until a new translated
		// button is added.
		super.clearComponents();
		
		tabBar.removeAll();
		tabsByTitle.clear();
		
		rightArea.removeAll();

		translatedComponents = null;
	}
	
    /**
     * Creates the standard tabs with their items.
     */
    protected void createStandardMenuBar() 
	{
		// Clearing first lets this method be called again without doubling tabs or buttons.
		clearComponents();
		
		TabMenu.Tab mainTab = new TabMenu.Tab(this, "Main");
		
		// The variable is named loginButton, but it is wired to doExit and registered below under
		// "File/Exit".
		UIButton loginButton	= createToolBarButton("doExit", 		   null, "Exit",   		    UIImage.getImage("/com/obnodor/visionx/images/menu/main/exit.png"));
		
		UIButton file_login 	= createToolBarButton("doShowLogin", 	   null, "Login", 			UIImage.getImage("/com/obnodor/visionx/images/menu/main/login.png"));
		UIButton file_logout	= createToolBarButton("doLogout", 		   null, "Logout",   		UIImage.getImage("/com/obnodor/visionx/images/menu/main/logout.png"));
		UIButton file_pass		= createToolBarButton("doShowChangePassword", null, "Change password",   		UIImage.getImage("/com/obnodor/visionx/images/menu/main/changepwd.png"));
		UIButton edit_save		= createToolBarButton("doSave", 		   null, "Save",    			UIImage.getImage("/com/obnodor/visionx/images/menu/main/save.png"));
		UIButton edit_undo		= createToolBarButton("doUndo", 		   null, "Undo",    			UIImage.getImage("/com/obnodor/visionx/images/menu/main/undo.png"));
		UIButton edit_redo		= createToolBarButton("doRedo", 		   null, "Redo",    			UIImage.getImage("/com/obnodor/visionx/images/menu/main/redo.png"));
		UIButton file_reload	= createToolBarButton("doReload", 		   null, "Reload",  			UIImage.getImage("/com/obnodor/visionx/images/menu/main/reload.png"));
		UIButton help_about 	= createToolBarButton("doAbout",    	   null, "About...", 			UIImage.getImage("/com/obnodor/visionx/images/menu/main/about.png"));
		
		UIButton help_doc 	= createToolBarButton("doShowDocumentation", 	   null, "Documentation", 	UIImage.getImage("/com/obnodor/visionx/images/menu/main/documentation.png"));
		
		UIButton help_doc_toolbar;
		
		// When the frame is not decorated, a second documentation button is created for the Tools
		// tab, so documentation can also be reached from that tab.
		if (!SharedUtil.isFrameDecorated()) //if no decoration is available, we create an additional button
		{
		    help_doc_toolbar = createToolBarButton("doShowDocumentation", null, "Documentation", UIImage.getImage("/com/obnodor/visionx/images/menu/main/documentation.png"));
		}
		else
		{
		    help_doc_toolbar = null;
		}
		
		mainTab.addItem(TabMenu.ItemPosition.Left, loginButton);

		// Separators are UIIcon components; removeItem and setItemVisible recognise separators by
		// that type.
		mainTab.addSeparator(TabMenu.ItemPosition.Left);
			
		mainTab.addItem(TabMenu.ItemPosition.Left, file_login);
		mainTab.addItem(TabMenu.ItemPosition.Left, file_logout);
		mainTab.addItem(TabMenu.ItemPosition.Left, file_pass);

		mainTab.addSeparator(TabMenu.ItemPosition.Left);
		
		mainTab.addItem(TabMenu.ItemPosition.Left, edit_save);
		mainTab.addItem(TabMenu.ItemPosition.Left, edit_undo);
		mainTab.addItem(TabMenu.ItemPosition.Left, edit_redo);
		
		mainTab.addItem(TabMenu.ItemPosition.Left, file_reload);
		
		mainTab.addItem(TabMenu.ItemPosition.Right, help_about);
		mainTab.addItem(TabMenu.ItemPosition.Right, help_doc);
			
		TabMenu.Tab toolsTab = new TabMenu.Tab(this, "Tools");
		// Activating Tools here calls setActiveTab, which places this tab's item panels in the
		// content area. Items added afterwards still appear because the panels are shared by
		// reference.
		toolsTab.setActive(true);
		
		// User management starts with no action and no image. addItem wires them when the matching
		// entry "Tools/User Management" arrives, and the button stays hidden until then.
		UIButton tool_user		= createToolBarButton(null, null, "User Management",  null);
		
		UIButton tool_export	= createToolBarButton("doExportApplication", 	   null, "Export",   	    	          UIImage.getImage("/com/obnodor/visionx/images/menu/tools/export.png"));
		UIButton tool_import	= createToolBarButton("doImportApplication", 	   null, "Import",	    	          UIImage.getImage("/com/obnodor/visionx/images/menu/tools/import.png"));
		
		UIButton tool_livepreview = createToolBarButton("doLivePreview", 	   null, "Live Preview", 	    	  UIImage.getImage("/com/obnodor/visionx/images/menu/tools/livepreview.png"));
		UIButton tool_install	  = createToolBarButton("doInstall", 	   	   null, "Installation",    	    	  UIImage.getImage("/com/obnodor/visionx/images/menu/tools/install.png"));
		
		UIButton tool_product	  = createToolBarButton(null, 		   	   		null, "Product",    	    	           UIImage.getImage("/com/obnodor/visionx/images/menu/tools/product.png"));

		toolsTab.addItem(TabMenu.ItemPosition.Left, tool_user);
		
		toolsTab.addSeparator(TabMenu.ItemPosition.Left);

		toolsTab.addItem(TabMenu.ItemPosition.Left, tool_export);
		toolsTab.addItem(TabMenu.ItemPosition.Left, tool_import);
		
		toolsTab.addSeparator(TabMenu.ItemPosition.Left);

		toolsTab.addItem(TabMenu.ItemPosition.Left, tool_livepreview);
		toolsTab.addItem(TabMenu.ItemPosition.Left, tool_install);
		toolsTab.addItem(TabMenu.ItemPosition.Left, tool_product);
		
		if (help_doc_toolbar != null)
		{
		    toolsTab.addItem(TabMenu.ItemPosition.Right, help_doc_toolbar);
		}
		
        // Tab order in the bar follows add order: Main, then Tools.
        tabBar.add(mainTab);
        tabBar.add(toolsTab);
        
        
        // Keys here are the titles without a slash. removeItem looks tabs up by the item panel's
        // name, which is the title.
        tabsByTitle.put("Main", mainTab);
        tabsByTitle.put("Tools", toolsTab);
        
        // "File/", "Edit/" and "Help/" all resolve to the Main tab, so addItem entries with any of
        // these parents land in Main; "Help/" entries go to its right side.
        put(MAIN, mainTab);
        put("Edit/", mainTab);
        put("Help/", mainTab);

        put(TOOLS, toolsTab);
        
        put("File/Login", file_login);
        put("File/Logout", file_logout);
        put("File/ChangePwd", file_pass);
        put("File/Exit", loginButton);
        
		put("Edit/Save", edit_save);
		put("Edit/Undo", edit_undo);
		put("Edit/Redo", edit_redo);

		put("Edit/Reload", file_reload);
		
		if (help_doc_toolbar != null)
		{
		    // Both documentation buttons are stored under one path, so hiding or removing
		    // "Help/Contents" affects both.
		    put("Help/Contents", help_doc, help_doc_toolbar);
		}
		else
		{
		    put("Help/Contents", help_doc);
		}
		
		put("Help/About", help_about);
		
		// Tools
		put(TOOLS_USERMANAGEMENT, tool_user);

		put(TOOLS_EXPORT, tool_export);
		put(TOOLS_IMPORT, tool_import);
		
		put(TOOLS_LIVEPREVIEW, tool_livepreview);
		put(TOOLS_INSTALLATION, tool_install);
		
		put(TOOLS_PRODUCT, tool_product);
		
		// Called after the put calls so the lookup finds the button; setItemVisible also hides the
		// separator that would otherwise lead the Tools tab.
		setItemVisible(TOOLS_USERMANAGEMENT, false);
	}

	/**
     * {@inheritDoc}
     */
	@Override
    protected <T extends AbstractUIButton<?>> T configureToolBarButton(T pButton, String pActionMethod, String pActionCommand, 
    													String pLabel, UIImage pImage)
    {
		// Applies the standard button setup, then overrides the margins with 2, 8, 2, 8 so every
		// tab button gets the same padding.
		AbstractUIButton<?> aButton = super.configureToolBarButton(pButton, pActionMethod, pActionCommand, pLabel, pImage);
		
		aButton.setMargins(2, 8, 2, 8);
		
		// The unchecked cast returns the same instance that was passed in and configured, typed as
		// the caller's button class.
		return (T)aButton;
    }

	/**
     * Creates no tool bar, all items are shown in the tabs.
     */
	protected void createStandardToolBar()
	{
	}
	
    /**
     * {@inheritDoc}
     */
	@Override
	public void setVisible(boolean pVisible)
	{
		// The menu panel is attached to the application pane directly, so it must be hidden and
		// shown here as well as in the superclass.
		super.setVisible(pVisible);
		
		menuPanel.setVisible(pVisible);
	}
	
	//#############################################################################################
	// Specific interface implementation
	//#############################################################################################
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void addItem(String pPath, 
			   		    String pActionMethod, 			//e.g. MainForm.doSave 
			   		    String pActionCommand,	   		//e.g. Project.Type.Method
			   		    String pParent,	
			   		    String pImage, 
			   		    String pDescription, 
			   		    String pText,
			   		    String pDefaultImage, 
			   		    boolean pPreviousSeparator, 
			   		    String pToolBarDescription,
			   		    String pToolBarImage,
			   		    String pSubMenuLevel,
			   		    String pSubMenuTitle,
			   		    boolean pToolBarSwitchButton) 
	{
		// Entries without a parent have no tab to go into and are ignored.
		if (pParent == null || pParent.length() == 0)
		{
			return;
		}
		
		String lPath = pParent;
		

		// A trailing slash is kept in lPath, which is used as the storage key and tab id, and is
		// stripped from pParent, which becomes the tab title. For example, "Admin/" gives lPath
		// "Admin/" and title "Admin"; "Admin" without a slash gives "Admin" for both.
		if (pParent.charAt(pParent.length() - 1) == '/')
		{
			lPath = pParent;
			pParent = pParent.substring(0, pParent.length() - 1);
		}

		// The parent and item text are joined with a slash, so parent "Tools/" and text "User
		// Management" match the constant and reuse the pre-built hidden button instead of creating
		// a new one.
		if ((pParent + "/" + pText).equals(TOOLS_USERMANAGEMENT)) //pText is the menuitemname
		{
			// The first component stored under the user management path is the button created in
			// createStandardMenuBar.
			UIButton aButton = (UIButton)get(TOOLS_USERMANAGEMENT)[0]; //stored at creation of the menu
			
			if (pImage != null)
			{
				// An explicit image wins; otherwise the built-in user icon is used.
				aButton.setImage(UIImage.getImage(pImage));
			}
			else
			{
				aButton.setImage(UIImage.getImage("/com/obnodor/visionx/images/menu/tools/user.png"));
			}
			
			aButton.setActionCommand(pActionCommand);
			
			// The listener is added on each matching call, so a repeated entry adds another
			// listener to the same button.
			aButton.eventAction().addListener(getApplication(), pActionMethod);
			
			setItemVisible(TOOLS_USERMANAGEMENT, true);
		}
		else
		{
			TabMenu.Tab aTab = null;
			
			// Looks for a Tab among the components stored at lPath. If several are stored, the
			// last one in the array is used.
			IComponent[] aItems = get(lPath);
			
			if (aItems != null)
			{
				int count = aItems.length;
				for (int lIdx = 0; lIdx < count; lIdx++)
				{
					if (aItems[lIdx] instanceof TabMenu.Tab)
					{
						aTab = (TabMenu.Tab)aItems[lIdx];
					}
				}
			}
			
			if (aTab == null)
			{
				// No tab exists for this path yet: a new tab titled pParent with id lPath is
				// appended to the bar and registered both by title and by path, so later entries
				// with the same parent reuse it.
				aTab = new TabMenu.Tab(this, pParent, lPath);
	
				tabBar.add(aTab);
				tabsByTitle.put(pParent, aTab);
				
				put(lPath, aTab);
			}

			// The item text and default image serve as the toolbar label and image only when
			// neither toolbar value is given. If only one is given, the other stays null.
			if (pToolBarDescription == null && pToolBarImage == null)
			{
				pToolBarDescription = pText;
				pToolBarImage = pDefaultImage;
			}
			
			AbstractUIButton<?> lButton;
            if (pToolBarSwitchButton)
            {
                // A toggle button is made for switch entries; an image is loaded only when a path
                // was given.
                lButton = createToolBarToggleButton(pActionMethod, pActionCommand, pToolBarDescription, pToolBarImage != null ? UIImage.getImage(pToolBarImage) : null);
            }
            else
            {
                lButton = createToolBarButton(pActionMethod, pActionCommand, pToolBarDescription, pToolBarImage != null ? UIImage.getImage(pToolBarImage) : null);
            }

			// "Help/" resolves to the Main tab, and help entries always go to its right side.
			if ("Help/".equals(lPath))
			{
				if (pPreviousSeparator)
				{
					IComponent lSeparator = aTab.addSeparator(TabMenu.ItemPosition.Right);
					// A count of 1 means the separator just added is the first item on that side.
					// It is hidden so the side does not begin with a separator line.
					if (aTab.getItemCount(TabMenu.ItemPosition.Right) == 1)
					{
						lSeparator.setVisible(false);
					}
				}
				aTab.addItem(TabMenu.ItemPosition.Right, lButton);
			}
			else
			{
			    TabMenu.ItemPosition lItemPosition;
			    
			    // The store manager and settings entries are placed on the right side of their
			    // tab; every other entry goes on the left.
			    if (pPath.equals(ADMIN_STOREMANAGER) || pPath.equals(ADMIN_SETTINGS))
			    {
			        lItemPosition = TabMenu.ItemPosition.Right;
			    }
			    else
			    {
			        lItemPosition = TabMenu.ItemPosition.Left;
			    }
			    
				if (pPreviousSeparator)
				{
					IComponent lSeparator = aTab.addSeparator(lItemPosition);
					if (aTab.getItemCount(lItemPosition) == 1)
					{
						lSeparator.setVisible(false);
					}
				}
				aTab.addItem(lItemPosition, lButton);
			}
			
            if (pActionMethod != null && pActionCommand != null)
            {
                // An action command with a dot after its first character (for example
                // "Project.Type.Method") triggers a lookup of an external translation. A command
                // that starts with a dot or has none is skipped.
                if (pActionCommand.indexOf('.') > 0)
                {
                    TranslationMap lTranslationMap = ((AbstractVisionX)getApplication()).loadExternalTranslation(pActionCommand);
                   
                    if (lTranslationMap != null)
                    {
                        ((AbstractUIActionComponent)lButton).setTranslation(lTranslationMap);
                        
                        if (translatedComponents == null)
                        {
                            // The list is created lazily on the first translated button and reset
                            // to null by clearComponents.
                            translatedComponents = new ArrayUtil();
                        }
                        
                        translatedComponents.add((AbstractUIActionComponent)lButton);
                    }
                }
            }
			
			// The button is stored under the full item path, not the parent path, so later get,
			// remove and visibility calls address it by that path.
			add(pPath, lButton);
		}
	}
	
    /**
     * {@inheritDoc}
     */
	@Override
	public void removeItem(String pTree) 
	{
		// The path's entry is replaced with an empty array, and the components previously stored
		// there are then detached one by one.
		IComponent[] aItems = put(pTree, new IComponent[0]);
		
		if (aItems != null)
		{
		
			int aPreviousComponentIdx = -1;
			
			int count = aItems.length;
			for (int lIdx = 0; lIdx < count; lIdx++)
			{
				IContainer aParent = aItems[lIdx].getParent();
				
				// The index is taken before removal; afterwards the neighbours are inspected
				// relative to this position.
				int aIdx = aParent.indexOf(aItems[lIdx]);
				
				aParent.remove(aItems[lIdx]);
				
				IComponent aPrevious = null;
				IComponent aPreviousSeparator = null;
				int aPreviousVisibleCount = 0;
				
				int aPreviousIndex = aIdx-1;
				
				// Walks backwards until a visible separator is found. aPrevious is the nearest
				// component regardless of visibility. aPreviousVisibleCount counts visible
				// non-separator items between the removal point and that separator.
				while (aPreviousIndex >= 0 && aPreviousSeparator == null)
				{
					IComponent aPreviousComponent = aParent.getComponent(aPreviousIndex);
					
					if (aPrevious == null)
					{
						aPrevious = aPreviousComponent;
					}
					
					if (aPreviousComponent.isVisible())
					{
						if (aPreviousComponent instanceof UIIcon)
						{
							aPreviousSeparator = aPreviousComponent;
						}
						else
						{
							aPreviousVisibleCount++;
						}
					}
	
					aPreviousIndex--;
				}
				
				IComponent aNext = null;
				IComponent aNextSeparator = null;
				int aNextVisibleCount = 0;
				
				int aNextIndex = aIdx+1;
				int aComponentCount = aParent.getComponentCount();
				
				// The same walk forward, from the position after aIdx up to the first visible
				// separator, filling aNext and aNextVisibleCount.
				while (aNextIndex < aComponentCount && aNextSeparator == null)
				{
					IComponent aNextComponent = aParent.getComponent(aNextIndex);
					
					if (aNext == null)
					{
						aNext = aNextComponent;
					}
					
					if (aNextComponent.isVisible())
					{
						if (aNextComponent instanceof UIIcon)
						{
							aNextSeparator = aNextComponent;
						}
						else
						{
							aNextVisibleCount++;
						}
					}
	
					aNextIndex++;
				}
	
				
				// Separator clean-up: a separator that would lead the panel is removed, one of two
				// adjacent separators is removed, and a separator that would end the panel is
				// removed.
				if (aPrevious == null)
				{
					if (aNext instanceof UIIcon)
					{
						aParent.remove(aNext);
					}
				}
				else if (aPrevious instanceof UIIcon && aNext instanceof UIIcon)
				{
					aParent.remove(aNext);
				}
				else if (aPrevious instanceof UIIcon && aNext == null)
				{
					aParent.remove(aPrevious);
				}
	
				
				// A separator with no visible items between it and the removal point now divides
				// nothing, so it is hidden rather than removed.
				if (aPreviousVisibleCount == 0)
				{
					if (aPreviousSeparator != null)
					{
						aPreviousSeparator.setVisible(false);
					}
				}
				
				if (aNextVisibleCount == 0)
				{
					if (aNextSeparator != null)
					{
						aNextSeparator.setVisible(false);
					}
				}
				
				// Item panels are named with their tab's title, so the parent's name finds the
				// owning tab.
				TabMenu.Tab aTab = tabsByTitle.get(aParent.getName());
	
				if (aTab != null)
				{
					if (aTab.getItemCount(null) == 0)
					{
						IContainer aTabParent = aTab.getParent();
		
						// When the emptied tab is removed from the bar, the active tab's former
						// index is clamped to the new last index and that tab is activated. For
						// example, with Main, Tools and Admin where Admin is active at index 2,
						// removing Admin leaves two tabs, so index 2 becomes 1 and Tools is
						// activated.
						int aTabIdx = aTabParent.indexOf(activeTab);
						
						int aTabIndex = aTabParent.indexOf(aTab);
						aTabParent.remove(aTabIndex);
	
						
						if (aTabIdx >= aTabParent.getComponentCount())
						{
							aTabIdx = aTabParent.getComponentCount() - 1;
						}
						
						TabMenu.Tab itemAt = (TabMenu.Tab)aTabParent.getComponent(aTabIdx);
						itemAt.setActive(true);
	
						// Drops the tab from the title lookup and stores an empty entry under its
						// title.
						tabsByTitle.remove(aTab.getTitle());
						
						put(aTab.getTitle(), new IComponent[0]);
						
						clear(aTab);
						
						aTab = null;
					}
				}
			}
		}
	}
	
    /**
     * {@inheritDoc}
     */
	@Override
	public void setItemVisible(String pTree, boolean pVisible)
	{
		// Unknown paths are ignored.
		IComponent[] lVisibleComponents = get(pTree);
		
		if (lVisibleComponents == null)
		{
			return;
		}
		
		int count = lVisibleComponents.length;
		for (int lIdx = 0; lIdx < count; lIdx++)
		{
			// After the item itself is toggled, the nearest neighbours on each side are found to
			// fix up separators.
			lVisibleComponents[lIdx].setVisible(pVisible);
			
			IContainer aParent = lVisibleComponents[lIdx].getParent();
			
			int aIdx = aParent.indexOf(lVisibleComponents[lIdx]);
			
			IComponent aPrevious = null;
			IComponent aNext = null;
			
			int aPreviousIndex = aIdx-1;
			
			// Separators count as neighbours even while hidden, so a hidden separator can be shown
			// again when its item reappears. Other components count only when visible.
			while (aPreviousIndex >= 0 && aPrevious == null)
			{
				IComponent aPreviousComponent = aParent.getComponent(aPreviousIndex);
				
				if (aPreviousComponent.isVisible() || aPreviousComponent instanceof UIIcon)
				{
					aPrevious = aPreviousComponent;
				}

				aPreviousIndex--;
			}
			
			
			int aNextIndex = aIdx+1;
			int aComponentCount = aParent.getComponentCount();
			
			while (aNextIndex < aComponentCount && aNext == null)
			{
				IComponent aNextComponent = aParent.getComponent(aNextIndex);
				
				if (aNextComponent.isVisible() || aNextComponent instanceof UIIcon)
				{
					aNext = aNextComponent;
				}

				aNextIndex++;
			}
			
			// Separators follow the item's new state in three cases: a separator that would lead
			// the panel, a second of two adjacent separators, and a separator that would end the
			// panel. For example, in [separator, A], hiding A finds the separator before it and
			// nothing after it, so the separator is hidden too.
			if (aPrevious == null)
			{
				if (aNext instanceof UIIcon)
				{
					aNext.setVisible(pVisible);
				}
			}
			else if (aPrevious instanceof UIIcon && aNext instanceof UIIcon)
			{
				aNext.setVisible(pVisible);
			}
			else if (aPrevious instanceof UIIcon && aNext == null)
			{
				aPrevious.setVisible(pVisible);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setItemSelected(String pPath, boolean pSelected) 
	{
		IComponent[] lComponents = get(pPath);

		// If the path stores a tab first, selecting it activates that tab and deselecting it marks
		// it inactive; the superclass handles the rest in either case.
		if (lComponents != null && lComponents.length > 0 && lComponents[0] instanceof TabMenu.Tab)
		{
			((TabMenu.Tab)lComponents[0]).setActive(pSelected);
		}
		
		super.setItemSelected(pPath, pSelected);
	}
	
    /**
     * Returns no menu bar, because all items are shown in the tabs.
     * 
     * @return <code>null</code>
     */
	public UIMenuBar getMenuBar() 
	{
		// No menu bar exists; every entry lives in the tabs.
		return null;
	}
    
    /**
     * {@inheritDoc}
     */
	@Override
	public IToolBarPanel getToolBarPanel()
	{
		// No toolbar panel exists; createStandardToolBar builds nothing.
		return null;
	}
	
	//#############################################################################################
	// Eventhandling
	//#############################################################################################

	/**
	 * Sets the active tab.
	 * 
	 * @param pActiveTab the tab to activate
	 */
	void setActiveTab(TabMenu.Tab pActiveTab)
	{
		// The previous tab is deactivated only if it differs. setActive(false) does not call back
		// into this method, so there is no loop between the two.
		if (activeTab != null && activeTab != pActiveTab)
		{
			activeTab.setActive(false);
		}
		
		activeTab = pActiveTab;
		
		// Activating a tab always re-expands the content area if a double-click had collapsed it.
		updateVisibility(true);
		
		//ensure that active items are correctly lined up
		contentArea.removeAll();
		// The new tab's item panels are moved into the shared content area, left items filling the
		// centre and right items on the east side.
		contentArea.add(activeTab.leftItems, "Center");
		contentArea.add(activeTab.rightItems, "East");
	}
	
	/**
	 * Returns the id of the currently active tab.
	 *
	 * @return the id of the active tab or <code>null</code> if no tab is active
	 */
	public String getSelectedId()
	{
	    // The id is the path given when the tab was created. Standard tabs use their title, so
	    // "Tools" rather than "Tools/".
	    if (activeTab != null)
	    {
	        return activeTab.getId();
	    }
	    
	    return null;
	}
	
	/**
	 * Sets the visibility of the menu content. If the main container is not displayed, a ghost tab line is displayed on top of a window.
	 * 
	 * @param pVisible <code>true</code> to display the menu, <code>false</code> otherwise
	 */
	private void updateVisibility(boolean pVisible)
	{
		menuPanelIcon.setVisible(pVisible);
		contentArea.setVisible(pVisible);
		
		// Read back from the content area, so the tab line is shown exactly when the content is
		// hidden.
		tabLineIcon.setVisible(!contentArea.isVisible());
	}
	
	//#############################################################################################
	// Getter/Setter
	//#############################################################################################
	
	/**
	 * Returns the right area container.
	 * 
	 * @return the right area container
	 */
	public IContainer getRightArea()
	{
		// Returns the panel at the right end of the tab row. This class never adds to it, but
		// clearComponents empties it.
		return rightArea;
	}

	//#############################################################################################
	// Listener
	//#############################################################################################
	
	/**
	 * Double-clicked on a tab.
	 * 
	 * @param pMouseEvent the mouse event
	 */
	public void doToggleMenu(UIMouseEvent pMouseEvent)
	{
		// Every tab's title button reports clicks here; only a click count of exactly 2 collapses
		// or expands the content area.
		if (pMouseEvent.getClickCount() == 2)
		{
			updateVisibility(!contentArea.isVisible());
		}
	}
	
	/**
	 * Changed the language.
	 */
	public void doUpdateLanguage()
	{
	    // Reloads the translation for each remembered button from its action command. A null
	    // result clears the button's translation instead of leaving the previous one in place.
	    if (translatedComponents != null)
	    {
	        TranslationMap lTranslationMap;
	        int count = translatedComponents.size();
	        for (int i = 0; i < count; i++)
	        {
                AbstractUIActionComponent lComponent = translatedComponents.get(i);
                
                lTranslationMap = ((AbstractVisionX)getApplication()).loadExternalTranslation(lComponent.getActionCommand());
               
                if (lTranslationMap != null)
                {
                    lComponent.setTranslation(lTranslationMap);
                }
                else
                {
                    lComponent.setTranslation(null);
                }
	        }
	    }
	}

	/**
	 * Item position of the tab menu. 
	 */
	public enum ItemPosition
	{
		/** the left side of a tab menu. */
		Left,
		/** the right side of a tab menu. */
		Right
	
	}

	/**
	 * Represents a tab of the menu.
	 */
	public static final class Tab extends UIPanel
	{
		/** the unique id of the tab. */
		private String id;
	
		/** the text button. */
		private UIButton titleButton;
	
		/** the panel containing the left aligned items. */
		UIPanel leftItems;
	
		/** the panel containing the right aligned items. */
		UIPanel rightItems;
	
		/** left icon, visible when active. */
		private UIIcon leftIcon;
	
		/** center icon, visible when active. */
		private UIIcon centerIcon;
	
		/** right icon, visible when active. */
		private UIIcon rightIcon;

		/** left icon, visible when mouse over. */
		private UIIcon leftOverIcon;
	
		/** center icon, visible when mouse over. */
		private UIIcon centerOverIcon;
	
		/** right icon, visible when mouse over. */
		private UIIcon rightOverIcon;
	
		/** <code>true</code> if active, <code>false</code> otherwise. */
		private boolean active = false;
	
		/** the owning menu. */
		final TabMenu menu;

		/**
		 * Creates a new instance of <code>Tab</code>.
		 * 
		 * @param menu the owning menu
		 * @param title the title of the tab
		 */
		public Tab(TabMenu menu, String title)
		{
			// Uses the title as the id.
			this(menu, title, title);
		}
	
		/**
		 * Creates a new instance of <code>Tab</code>.
		 * 
		 * @param menu the owning menu
		 * @param title the title of the tab
		 * @param id the unique id
		 */
		public Tab(TabMenu menu, String title, String id)
		{
			// Creates a tab whose form layout stacks the active-state and hover-state images under
			// the title button, and whose two item panels are built here but displayed only inside
			// the menu's content area.
			super(new UIFormLayout());
		
			this.menu = menu;
			this.id = id;
		
			setBackground(null);
		
			UIFormLayout lLayout = (UIFormLayout)this.getLayout();
			lLayout.setMargins(0, 0, 0, 0);
			lLayout.setHorizontalGap(0);
		
			// Three images (left edge, stretching centre, right edge) draw the active tab shape;
			// the "over" set drawn in the same cells is the hover shape.
			leftIcon     = new UIIcon(UIImage.getImage("/com/obnodor/visionx/images/menu/tab_left.png"));
			leftIcon.setHorizontalAlignment(IAlignmentConstants.ALIGN_LEFT);
			leftIcon.setVerticalAlignment(IAlignmentConstants.ALIGN_TOP);

			centerIcon   = new UIIcon(UIImage.getImage("/com/obnodor/visionx/images/menu/tab_center.png"));
			centerIcon.setHorizontalAlignment(IAlignmentConstants.ALIGN_STRETCH);
			centerIcon.setVerticalAlignment(IAlignmentConstants.ALIGN_TOP);
		
			rightIcon    = new UIIcon(UIImage.getImage("/com/obnodor/visionx/images/menu/tab_right.png"));
			rightIcon.setHorizontalAlignment(IAlignmentConstants.ALIGN_LEFT);
			rightIcon.setVerticalAlignment(IAlignmentConstants.ALIGN_TOP);
		
			leftOverIcon     = new UIIcon(UIImage.getImage("/com/obnodor/visionx/images/menu/tab_left_over.png"));
			leftOverIcon.setHorizontalAlignment(IAlignmentConstants.ALIGN_LEFT);
			leftOverIcon.setVerticalAlignment(IAlignmentConstants.ALIGN_TOP);

			centerOverIcon   = new UIIcon(UIImage.getImage("/com/obnodor/visionx/images/menu/tab_center_over.png"));
			centerOverIcon.setHorizontalAlignment(IAlignmentConstants.ALIGN_STRETCH);
			centerOverIcon.setVerticalAlignment(IAlignmentConstants.ALIGN_TOP);
		
			rightOverIcon    = new UIIcon(UIImage.getImage("/com/obnodor/visionx/images/menu/tab_right_over.png"));
			rightOverIcon.setHorizontalAlignment(IAlignmentConstants.ALIGN_LEFT);
			rightOverIcon.setVerticalAlignment(IAlignmentConstants.ALIGN_TOP);
		
			titleButton = new UIButton(title);
			titleButton.setFont(new UIFont("dialog", UIFont.BOLD, 12));
			// The title button is at most 300 by 26 pixels, and border, background and focus are
			// off so only its text shows over the tab images.
			titleButton.setMaximumSize(300, 26);
			titleButton.setMargins(2, 9, 2, 10);
			titleButton.setBorderPainted(false);
			titleButton.setBackground(null);
			titleButton.setFocusable(false);
		
			titleButton.eventMouseEntered().addListener(this, "doEnter");
			titleButton.eventMouseExited().addListener(this, "doExit");
			titleButton.eventAction().addListener(this, "doActivate");
			// The click listener goes to the owning menu, not the tab, because double-click
			// collapsing affects the whole menu.
			titleButton.eventMouseClicked().addListener(menu, "doToggleMenu");
		
			titleButton.setImageTextGap(0);
			// The same image is set for the normal and pressed states, with no gap, so the
			// button's look does not change when pressed.
			titleButton.setPressedImage(UIImage.getImage("/com/obnodor/visionx/images/menu/1x1.gif"));
		
			titleButton.setImage(UIImage.getImage("/com/obnodor/visionx/images/menu/1x1.gif"));
		
			UIFlowLayout lLeftItemsLayout = new UIFlowLayout();
			lLeftItemsLayout.setHorizontalGap(0);
			lLeftItemsLayout.setMargins(0, 0, 0, 0);
			lLeftItemsLayout.setHorizontalAlignment(IAlignmentConstants.ALIGN_LEFT);
			lLeftItemsLayout.setVerticalAlignment(IAlignmentConstants.ALIGN_STRETCH);
			lLeftItemsLayout.setComponentAlignment(IAlignmentConstants.ALIGN_STRETCH);
		
			leftItems = new UIPanel(lLeftItemsLayout);
			// The title is stored as the name of both item panels. getTitle reads it back, and
			// removeItem uses it to find the tab.
			leftItems.setName(title);
			leftItems.setBackground(null);
		
			UIFlowLayout lRightItemsLayout = new UIFlowLayout();
			lRightItemsLayout.setHorizontalGap(0);
			lRightItemsLayout.setMargins(0, 0, 0, 0);
			lRightItemsLayout.setHorizontalAlignment(IAlignmentConstants.ALIGN_LEFT);
			lRightItemsLayout.setVerticalAlignment(IAlignmentConstants.ALIGN_STRETCH);
			lRightItemsLayout.setComponentAlignment(IAlignmentConstants.ALIGN_STRETCH);
		
			rightItems = new UIPanel(lRightItemsLayout);
			rightItems.setName(title);
			rightItems.setBackground(null);
		
			// The active and hover images occupy the same layout cells, so setActive and the mouse
			// handlers only need to switch which set is visible.
			add(leftIcon,     lLayout.getConstraints(0, 0, 0, -1));
			add(centerIcon,   lLayout.getConstraints(1, 0, -2, -1));
			add(rightIcon,    lLayout.getConstraints(-1, 0, -1, -1));
		
			add(leftOverIcon,     lLayout.getConstraints(0, 0, 0, -1));
			add(centerOverIcon,   lLayout.getConstraints(1, 0, -2, -1));
			add(rightOverIcon,    lLayout.getConstraints(-1, 0, -1, -1));
		
			// The title button spans the full tab width and the top 26 pixels; the add index from
			// the add-order flag puts it above the images.
			add(titleButton,  lLayout.getConstraints(lLayout.getTopAnchor(), lLayout.getLeftAnchor(), lLayout.createAnchor(lLayout.getTopAnchor(), 26), lLayout.getRightAnchor()), VisionX.isWrongAddOrder() ? 0 : -1);
		
			// A new tab starts inactive, and because only setActive(true) calls back into the
			// menu, constructing it does not change the menu's active tab.
			setActive(false);
		}
	
		/**
		 * Returns the id.
		 *
		 * @return the id
		 */
		public String getId()
		{
			return id;
		}
	
		/**
		 * Gets the title of the tab.
		 * 
		 * @return the title
		 */
		public String getTitle()
		{
			// Reads the title from the left panel's name.
			return leftItems.getName();
		}
	
		/**
		 * Sets the active state. Active tab contents are visible only.
		 * 
		 * @param pActive <code>true</code> if active, <code>false</code> otherwise
		 */
		public void setActive(boolean pActive)
		{
			active = pActive;
		
			leftIcon.setVisible(pActive);
			centerIcon.setVisible(pActive);
			rightIcon.setVisible(pActive);

			// Hover images are cleared on every state change, so a tab that has just been
			// activated does not keep its hover look.
			leftOverIcon.setVisible(false);
			centerOverIcon.setVisible(false);
			rightOverIcon.setVisible(false);
		
			if (pActive)
			{
				titleButton.setForeground(UIColor.black);
			}
			else
			{
				// The inactive text colour comes from the "COLOR_MENU_INACTIVE" image mapping,
				// while the active colour is fixed black.
				titleButton.setForeground(UIColor.createColor(UIImage.getImageMapping("COLOR_MENU_INACTIVE")));
			}

			//reload content areas managed by activeTab
			if (pActive)
			{
				// Only activation notifies the menu, which then deactivates the previous tab and
				// shows this tab's item panels.
				menu.setActiveTab(this);
			}
		}
	
		/**
		 * Adds an item to this tab.
		 * 
		 * @param pPosition the position
		 * @param pComponent the component
		 */
		public void addItem(ItemPosition pPosition, IComponent pComponent)
		{
			// Any position other than Left, including null, adds to the right panel.
			if (pPosition == ItemPosition.Left)
			{
				leftItems.add(pComponent);
			}
			else
			{
				rightItems.add(pComponent);
			}
		}
	
		/**
		 * Gets the number of items at the given position. If <code>null</code> is provided, the combined number will be returned. 
		 * 
		 * @param pPosition the position
		 * @return the count
		 */
		public int getItemCount(ItemPosition pPosition)
		{
			if (pPosition == null)
			{
				// The counts include separator icons, so a tab holding only separators is not
				// considered empty by removeItem.
				return leftItems.getComponentCount() + rightItems.getComponentCount();
			}
			else
			{
				switch (pPosition)
				{
					case Left:
						return leftItems.getComponentCount();
					
					case Right:
						return rightItems.getComponentCount();
					
					default:
						// Returned for any position other than Left or Right.
						return 0;
				}
			}
		}
	
		/**
		 * Adds a separator to the given position.
		 *
		 * @param pPosition the position to add the separator to
		 * @return the created component
		 */
		public IComponent addSeparator(ItemPosition pPosition)
		{
			// Each call creates a new separator icon, added at the end of the chosen side, and
			// returns it so callers can hide it.
			UIIcon lItemSeparator = new UIIcon(UIImage.getImage("/com/obnodor/visionx/images/menu/panel_separator.png"));
			addItem(pPosition, lItemSeparator);
			return lItemSeparator;
		}
	
		/**
		 * Activates this tab.
		 */
		public void doActivate()
		{
			setActive(true);
		}
	
		/**
		 * Mouse entered the tab.
		 */
		public void doEnter()
		{
			// Hover images appear only on inactive tabs; the active tab already shows its active
			// images.
			if (!active)
			{
				leftOverIcon.setVisible(true);
				centerOverIcon.setVisible(true);
				rightOverIcon.setVisible(true);
			}
		}
	
		/**
		 * Mouse exits the tab.
		 */
		public void doExit()
		{
			// Mirrors doEnter: an active tab's images are left alone.
			if (!active)
			{
				leftOverIcon.setVisible(false);
				centerOverIcon.setVisible(false);
				rightOverIcon.setVisible(false);
			}
		}
	}

}
