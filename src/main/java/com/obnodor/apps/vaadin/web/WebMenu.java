package com.obnodor.apps.vaadin.web;

import com.obnodor.apps.projx.IWorkScreenLoader;
import com.obnodor.apps.projx.IWorkScreenManager;
import com.obnodor.apps.projx.ProjX;
import com.obnodor.apps.projx.event.type.app.WorkScreenEvent;
import com.obnodor.apps.projx.screens.DataSourceWorkScreen;
import com.obnodor.apps.vaadin.AllowNavigation;
import com.obnodor.apps.vaadin.IIgnoreNavigation;
import com.obnodor.apps.vaadin.IgnoreNavigation;
import com.obnodor.rad.server.http.rest.LicenseAccess;
import com.obnodor.rad.remote.UniversalSerializer;
import com.obnodor.rad.server.config.ApplicationZone;
import com.obnodor.rad.server.config.Configuration;
import com.obnodor.rad.server.config.ServerZone;
import com.obnodor.rad.ui.vaadin.ext.ui.SimplePanel;
import com.obnodor.rad.ui.vaadin.ext.ui.client.CssExtensionAttribute;
import com.obnodor.rad.ui.vaadin.impl.VaadinImage;
import com.obnodor.rad.ui.vaadin.impl.VaadinUI;
import com.obnodor.rad.ui.vaadin.impl.component.VaadinButton;
import com.obnodor.rad.ui.vaadin.impl.container.VaadinPanel;
import com.obnodor.rad.ui.vaadin.impl.layout.VaadinBorderLayout;
import com.obnodor.rad.ui.vaadin.impl.menu.WrappedMenuBar;
import com.obnodor.rad.ui.vaadin.server.VaadinServlet;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.type.CodecUtil;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.util.type.FileUtil;
import com.obnodor.util.type.ResourceUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.util.xml.XmlNode;
import com.obnodor.util.xml.XmlWorker;
import com.vaadin.event.LayoutEvents;
import com.vaadin.server.Page;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.SingleComponentContainer;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import jvx.rad.application.IApplication;
import jvx.rad.application.IContent;
import jvx.rad.application.ILauncher;
import jvx.rad.application.IWorkScreen;
import jvx.rad.application.genui.Application;
import jvx.rad.application.genui.RemoteApplication;
import jvx.rad.application.genui.UILauncher;
import jvx.rad.application.genui.responsive.ResponsiveUtil;
import jvx.rad.application.genui.responsive.ResponsiveUtil.LayoutMode;
import jvx.rad.genui.UIComponent;
import jvx.rad.genui.UIContainer;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.UIInsets;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UICustomComponent;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.container.UICustomContainer;
import jvx.rad.genui.container.UIDesktopPanel;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.genui.layout.UIFlowLayout;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.genui.menu.AbstractUIMenuItem;
import jvx.rad.genui.menu.UIMenu;
import jvx.rad.genui.menu.UIMenuBar;
import jvx.rad.genui.menu.UIMenuItem;
import jvx.rad.remote.AbstractConnection;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.IDimension;
import jvx.rad.ui.IFactory;
import jvx.rad.ui.IImage;
import jvx.rad.ui.Style;
import jvx.rad.ui.component.IButton;
import jvx.rad.ui.component.ILabel;
import jvx.rad.ui.container.ITabsetPanel;
import jvx.rad.ui.event.IActionListener;
import jvx.rad.ui.event.UIActionEvent;
import jvx.rad.ui.event.UIComponentEvent;
import jvx.rad.ui.event.UITabsetEvent;
import jvx.rad.ui.event.type.tabset.ITabActivatedListener;
import jvx.rad.ui.layout.IBorderLayout;
import jvx.rad.util.ExceptionHandler;
import jvx.rad.util.TranslationMap;

import org.apache.commons.codec.binary.Base64;

/**
 * Web implementation for the default menu interface (side menu and/or menu bar).
 * 
 * @see AbstractWebMenu
 */
public class WebMenu extends AbstractWebMenu
{
    // ============================================================================================
    // Protected constants
    
    /** Pseudo group that indicates that items are added to the default group. */
    protected static final String GROUP_EMPTY = new String("");

    // ============================================================================================
    // Public constants
    
    /** Parameter position of application menu, possible values: <code>left</code> or <code>right</code>, default <code>left</code>. */
    public static final String PARAM_MENUPOSITION = "Application.Menu.position";
    
    /** Parameter whether enable view navigation (work screen change within one browser tab). */
    public static final String PARAM_NAVIGATION = "Application.navigation";
    
    /** Parameter whether enable view navigation for tabs. */
    public static final String PARAM_TABSETNAVIGATION = "Application.navigation.tabset";
    
    /** Parameter of layout the layout mode. */
    public static final String PARAM_LAYOUTMODE = "Application.config.layoutMode";
    
    /** Parameter whether user settings options is visible or not. */
    public static final String PARAM_MENU_USERSETTINGS_VISIBLE = "Application.Menu.usersettings.visible";
    
    /** Parameter whether home options is visible or not. */
    public static final String PARAM_MENU_HOME_VISIBLE = "Application.Menu.home.visible";

    /** Parameter whether screen area header is visible. */
    public static final String PARAM_SCREENAREAHEADER_VISIBLE = "Application.Menu.screenAreaHeader.visible";
    
    /** Menu item user/logout. */
    public static final String USER_LOGOUT = "User/Logout";
    
    /** Menu item user/settings. */
    public static final String USER_SETTINGS = "User/Settings";
    
    /** Key image file location. */
    public static final String IMAGE_KEY = "/com/obnodor/apps/vaadin/web/images/key.png";
    
    // ============================================================================================
    // Private constants
    
    /** Internal view id for home screen. */
    private static final String VIEW_HOME = "home";
    
    /** Internal view id for desktop. */
    private static final String VIEW_DESKTOP = "desktop";
    
    // ============================================================================================
    // Private fields
    
    /** The work screen navigator. **/
    private WorkScreenNavigator navigator;
    
    /** Complete menu area ({@link #panTopMenu} + {@link #panTopMenuCenter} or {@link #panScreenList}).  */
    private UIContainer contMenu;

    /** Complete top area ({@link #panTopMenu} + {@link #panHeader}). */
    private UIPanel panTopArea;
    
    /** For mobile devices top area above {@link #panTopMenuCenter}, only visible in specific layout mode.  */
    private UIPanel panTopMenu;
    
    /** Center area of {@link #panTopMenu}.  */
    private UIPanel panTopMenuCenter;
    
    /** Screen list panel for work screen quick selection. */
    private UIPanel panScreenList;
    
    /** Application screen header panel. */
    private UIPanel panHeader;
    
    /** Application header options panel. */
    private UIPanel panHeaderOptions;
    
    /** Glas panel, used for temporarily mobile menu. */
    private CssLayout cssGlass;
    
    /** 
     * Glas panel for login, hides the whole application and prevents 
     * that elements are influenced before login or after logout. */    
    private CssLayout cssLoginGlass;
    
    /** Content area of {@link #contScreenArea}, applies styles for the whole work screen area. */
    private CssLayout csslScreenArea;
    
    /** Glass pane for menu component. */
    private CssLayout cssMenuGlass;
    
    /** Glass pane for screen area. */
    private CssLayout cssScreenAreaGlass;
    
    /** Glass pane for desktop. */
    private CssLayout cssDesktopGlass;
    
    /** Glass pane for header option panel. */
    private CssLayout cssHeaderOptionsGlass;
    
    /** Option buttons and drop down menu for mobile devices. */
    private VerticalLayout vlOptions;
    
    /** Standard button save. */
    private UIButton butSave;

    /** Standard button reload. */
    private UIButton butReload;

    /** Standard button rollback. */
    private UIButton butRollback;

    /** Standard button expand. */
    private UIButton butExpand;

    /** Standard button home. */
    private UIButton butHome;
    
    /** Standard label desktop view title. */
    private UILabel lblTitle;
    
    /** Standard label for navigation. */
    private UILabel lblNavigation;
    
    /** Standard button logout. */
    private Button butLogout;
    
    /** Standard button wrapped in UICustomComponent logout. */
    private UICustomComponent ccLogoutButton;
    
    /** Toggle menu button. */
    private UIButton butToggleMenu;
    
    /** Standard menubar settings. */
    private UIMenuBar mbSettings;

    /** Standard menu item change password. */
    private UIMenuItem meniChangePassword;
    
    /** Standard menu item about. */
    private UIMenuItem meniAbout;
    
    /** Standard menu item help contents. */
    private UIMenuItem meniHelp;
    
    /** Layout of the desktop area. */
    private CssLayout csslDesktopArea;
    
    /** Complete desktop area including desktop icon panel and desktop. */
    private UIContainer contDesktopArea;
    
    /** Complete work screen area including header and desktop. */
    private UIContainer contScreenArea;
    
    /** All menu groups mapped to theirs names. */
    private Hashtable<String, UIPanel> htMenuGroups = new Hashtable<String, UIPanel>();

    /** All menu button actually available on the menu. */
    private List<IButton> liMenuButtons = new ArrayList<IButton>();
    
    /** Layout mode for application. */
    private LayoutMode layoutMode;
    
    /** Holds the button titles mapped to buttons if shortcuts are applied. */
    private HashMap<IButton, String> hmpButtons;
    
    /** Holds the group labels names mapped to the corresponding labels if shortcuts are applied. */
    private HashMap<ILabel, String> hmpLabels;
    
    /** Backup of initial setting {@link ProjX#isOpenWelcomeScreenEnabled()}. */
    private Boolean bOpenWelcomeScreen;
    
    /** Backup of initial setting {@link ProjX#isOpenHomeScreenEnabled()}. */
    private Boolean bOpenHomeScreen;
    
    /** Whether the menubar is visible. */
    private Boolean bMenuBarVisible;
    
    /** Mini menu with. */
    private int iMiniWidth;
    
    /** Small menu width. */
    private int iSmallWidth;
    
    /** Indicator for the menu position:<br> <code>true</code>: menu on the right side of screen and desktop, 
     *  <code>false</code>: menu on the left side, default. */
    private boolean bMenuRight;
    
    /** Indicator whether currently the maximum state is active. */
    private boolean bIsMaxState;
    
    /** Client type: desktop or mobile browser. */
    private boolean bMobile;
    
    /** Indicator whether the work screen groups are visible or not. */
    private boolean bMenuGroupVisible = true;
    
    /** Indicator whether navigation is enabled. */
    private boolean bNavigationEnabled = true;
    
    /** Internal indicator which allows to switch/disable the navigation (only if the menu isn't visibel!). */
    private boolean bAllowNavigatorSwitching = true;
    
    /** Internal indicator for showDesktop. */
    private boolean bIgnoreShowDesktop = false;
    
    //~ Constructors =============================================================================

    /**
     * Creates the web menu.
     * 
     * @param pApplication application
     * 
     * @see IApplication
     */
    public WebMenu(IApplication pApplication)
    {
        super(pApplication);
        
        // License check: a SecurityException is thrown before any layout is applied when no valid
        // license is found.
        try
        {
            // Validate vaadin app license.
            File fiLicenseCheck = new File(new File("").getAbsoluteFile(), "valicense.xml");
            
            // Lookup order for "valicense.xml": working directory, then the directory of the first
            // visible application, then the server zone directory.
            if (!fiLicenseCheck.exists())
            {
                List<String> liAllAvailAppNames = Configuration.listApplicationNames(Configuration.ApplicationListOption.Visible);

                if (liAllAvailAppNames.size() > 0)
                {
                    try
                    {
                        ApplicationZone zoneCheck = Configuration.getApplicationZone(liAllAvailAppNames.get(0));
                        // A failure reading the application zone is ignored and the search
                        // continues with the server zone.
                        fiLicenseCheck = new File(zoneCheck.getDirectory(), "valicense.xml");
                    }
                    catch (Exception e)
                    {
                        // ignore
                    }
                }
            }

            if (!fiLicenseCheck.exists())
            {
                ServerZone zoneCheckServer = Configuration.getServerZone();
                fiLicenseCheck = new File(zoneCheckServer.getDirectory(), "valicense.xml");
            }
            
            if (!fiLicenseCheck.exists())
            {
                // Next comes the per-user file under the home directory.
                fiLicenseCheck = new File(System.getProperty("user.home"), "/vaadinapps/license.xml");
            }
            
            if (!fiLicenseCheck.exists())
            {
                // The environment variable wins over the system property. The "_init" property is
                // tried only when the property's file is missing.
                String sEnv = System.getenv("vaadinapps_license");
                if (sEnv != null)
                {
                    fiLicenseCheck = new File(sEnv); 
                }
                else
                {
                    sEnv = System.getProperty("vaadinapps_license");
                    if (sEnv != null)
                    {
                        fiLicenseCheck = new File(sEnv);
                        if (!fiLicenseCheck.exists())
                        {
                            sEnv = System.getProperty("vaadinapps_license_init");
                            if (sEnv != null)
                            {
                                fiLicenseCheck = new File(sEnv);
                            }
                        }
                    }
                }
            }            
            
            XmlWorker xmwCheck = null;
            XmlNode xmnCheck = null;
            
            // try to check now the generic license
            if (!fiLicenseCheck.exists())
            {
                // Then comes a generic "license.xml" in the same three places. It is only used
                // when it embeds a license named "valicense"; that entry, minus its name and
                // label, becomes the license checked.
                File fiLicenseCheckIntern = new File(new File("").getAbsoluteFile(), "license.xml");
                
                if (!fiLicenseCheckIntern.exists())
                {
                    List<String> liAllAvailAppNames = Configuration.listApplicationNames(Configuration.ApplicationListOption.Visible);

                    if (liAllAvailAppNames.size() > 0)
                    {
                        try
                        {
                            ApplicationZone zoneCheck = Configuration.getApplicationZone(liAllAvailAppNames.get(0));
                            fiLicenseCheckIntern = new File(zoneCheck.getDirectory(), "license.xml");
                        }
                        catch (Exception e)
                        {
                            // ignore
                        }
                    }
                }

                if (!fiLicenseCheckIntern.exists())
                {
                    ServerZone zoneCheckServer = Configuration.getServerZone();
                    fiLicenseCheckIntern = new File(zoneCheckServer.getDirectory(), "license.xml");
                }
                
                if (fiLicenseCheckIntern.exists())
                {
                    xmwCheck = new XmlWorker();
                    xmwCheck.setAutomaticDecrypt(true);
                    xmnCheck = xmwCheck.read(fiLicenseCheckIntern);

                    // check if license contains an embeded valicense (must be used)
                    if (xmnCheck.getNode("/license/embedded") != null)
                    {
                        XmlNode xmnCheckEmbedded = xmnCheck.getNode("/license/embedded");
                        
                        if (xmnCheckEmbedded != null)
                        {
                            int iPos = xmnCheckEmbedded.indexOf("/license/name", "valicense");
                            
                            if (iPos >= 0)
                            {
                                XmlNode xmnCheckNew = XmlNode.createXmlDeclaration();
                                xmnCheckNew.add((XmlNode)xmnCheck.getNode("/license/embedded/license(" + iPos + ")").clone());
                                xmnCheckNew.removeNode("/license/name");
                                xmnCheckNew.removeNode("/license/label");
                                
                                // set the check values to them of the embeded version
                                xmnCheck = xmnCheckNew;
                                // The generic file now counts as the license file, which also
                                // skips the classpath lookup below.
                                fiLicenseCheck = fiLicenseCheckIntern;
                            }
                        }
                    }
                }
            }
            
            // look for embedded val on server
            if (!fiLicenseCheck.exists())
            {
                // When no file has been settled on, the classpath resource is required; a generic
                // license without an embedded entry is replaced by it. If the resource is missing,
                // the check fails.
                InputStream inputStreamTxt = null; 
                
                inputStreamTxt = ResourceUtil.getResourceAsStream("/embedded/val.txt");
                if (inputStreamTxt == null) 
                {
                    throw new Exception("1");
                }
                
                try
                {
                    // The resource holds hex text of a gzip stream of license XML.
                    byte[] byValues = CodecUtil.decodeHexAsBytes(new String(FileUtil.getContent(inputStreamTxt)));
                    
                    ByteArrayInputStream bis = new ByteArrayInputStream(byValues);
                    
                    GZIPInputStream zis = new GZIPInputStream(bis);
                    
                    xmwCheck = new XmlWorker();
                    xmwCheck.setAutomaticDecrypt(true);
                    xmnCheck = xmwCheck.read(zis);
                    
                    // No file stands behind this license, so LicenseAccess receives null as the
                    // file.
                    fiLicenseCheck = null;
                }
                finally
                {
                    try
                    {
                        inputStreamTxt.close();
                    }
                    catch (Throwable th)
                    {
                        //ignore
                    }
                }
            }
            
            // Only reached with an existing file, since otherwise the classpath step either set
            // xmnCheck or threw.
            if (xmnCheck == null)
            {
                xmwCheck = new XmlWorker();
                xmwCheck.setAutomaticDecrypt(true);
                xmnCheck = xmwCheck.read(fiLicenseCheck);
                
                XmlNode xmnCheckEmbedded = xmnCheck.getNode("/license/embedded");
                
                if (xmnCheckEmbedded != null)
                {
                    int iPos = xmnCheckEmbedded.indexOf("/license/name", "valicense");
                    
                    if (iPos >= 0)
                    {
                        XmlNode xmnCheckNew = XmlNode.createXmlDeclaration();
                        xmnCheckNew.add((XmlNode)xmnCheck.getNode("/license/embedded/license(" + iPos + ")").clone());
                        xmnCheckNew.removeNode("/license/name");
                        xmnCheckNew.removeNode("/license/label");
                        
                        // set the check values to them of the embeded version
                        xmnCheck = xmnCheckNew;
                    }
                }
            }
            
            String sDataCheck = xmnCheck.getNode("/license/data").getValue();

            byte[] byDataCheck = Base64.decodeBase64(sDataCheck);

            UniversalSerializer uniserCheck = new UniversalSerializer();
            // The data is a Base64-encoded serialized string, decoded by LicenseAccess into XML.
            sDataCheck = (String)uniserCheck.read(new DataInputStream(new ByteArrayInputStream(byDataCheck)));

            // ok, now we must decrypt the data
            sDataCheck = LicenseAccess.decode(sDataCheck);

            XmlNode xmnDataCheck = xmwCheck.read(new ByteArrayInputStream(sDataCheck.getBytes("UTF-8")));
            xmnDataCheck = xmnDataCheck.getNode("/information");
            
            XmlNode xmnInfoCheck = xmnCheck.getNode("/license/information");
            
            // The decoded information must match the plain information block exactly as text; any
            // difference fails the check.
            if (!xmnDataCheck.toString().equals(xmnInfoCheck.toString()))
            {
                throw new Exception("2");
            }
        
            // ok up to here everything is fine, now check the version (Vaadin)
            String sVersionCheck = xmnDataCheck.getNodeValue("/version");
            String sVaadinAppsVersionCheck = "1.2";
            // The version entry is a comma-separated list of patterns. One pattern matching "1.2"
            // is enough.
            List<String> liVersionCheck = StringUtil.separateList(sVersionCheck, ",", true);
            
            boolean bValidCheck = false;
            
            int i = 0;
            int anz = liVersionCheck.size();
            
            while (i < anz && !bValidCheck)
            {
                bValidCheck = StringUtil.like(sVaadinAppsVersionCheck, (String)liVersionCheck.get(i));
                
                i++;
            }
            
            if (!bValidCheck)
            {
                throw new Exception();
            }
            
            // must be a valid license now
            LicenseAccess lcaCheck = LicenseAccess.getInstance();
            // Only a fully validated license is handed to LicenseAccess.
            lcaCheck.setInformation(fiLicenseCheck, xmnDataCheck);
        }
        catch (Throwable th)
        {
            // Every failure ends here. The cause message is appended in parentheses when present,
            // and the cause itself is not attached.
            SecurityException se = new SecurityException("Invalid license!" + ((th.getMessage() != null && th.getMessage().length() > 0) ? " (" + th.getMessage() + ")" : ""));
            // The stack trace is emptied before the exception is thrown.
            se.setStackTrace(new StackTraceElement[0]);
            throw se;
        }
        
        // Runs only after the license passed.
        applyClientLayout(pApplication);
    }
    
    //-----------------------------------------------------------------------------------------------
    // Initialization
    
    /**
     * Applies a client layout as default in the launching component.
     * 
     * @param pApplication the {@link IApplication}
     */
    public static void applyClientLayout(IApplication pApplication)
    {
        IFactory factory = pApplication.getLauncher().getFactory();
        
        // Client layouts are switched on only when neither a "layoutImpl" launcher parameter nor
        // the servlet init parameter is set. Otherwise the saved initial value is restored and
        // then cleared.
        if (   pApplication.getLauncher().getParameter("layoutImpl") == null 
            && StringUtil.isEmpty(VaadinServlet.getCurrent().getInitParameter("vaadin.component.client_layouts")))
        {
            factory.setProperty("vaadin.component.client_layouts", Boolean.TRUE);
        }
        else
        {
            factory.setProperty("vaadin.component.client_layouts", factory.getProperty("vaadin.component.client_layouts.initial"));
            factory.setProperty("vaadin.component.client_layouts.initial", null);
        }
    }

    //-----------------------------------------------------------------------------------------------
    // Implementation - custom getter/setter    
    
    /**
     * {@inheritDoc}
     */
    @Override
    public UIContainer getDesktopArea()
    {
        return contDesktopArea;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setTitle(String pTitle)
    {
        if (lblTitle != null)
        {
            lblTitle.setText(pTitle);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String getTitle()
    {
        if (lblTitle != null)
        {
            return lblTitle.getText();
        }
        else
        {
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setActiveScreen(IWorkScreen pScreen)
    {
        setActiveScreen(liMenuButtons, pScreen);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LayoutMode getLayoutMode()
    {
        return layoutMode;
    }
    
    //-----------------------------------------------------------------------------------------------
    // Implementation - method overwrite
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void configureApplication()
    {  
        // The same license lookup and validation as in the constructor; failure stops
        // configuration before any component is built.
        try
        {
            
            // Validate vaadin app license.
            File fiLicenseCheck = new File(new File("").getAbsoluteFile(), "valicense.xml");
            
            if (!fiLicenseCheck.exists())
            {
                List<String> liAllAvailAppNames = Configuration.listApplicationNames(Configuration.ApplicationListOption.Visible);

                if (liAllAvailAppNames.size() > 0)
                {
                    try
                    {
                        ApplicationZone zoneCheck = Configuration.getApplicationZone(liAllAvailAppNames.get(0));
                        fiLicenseCheck = new File(zoneCheck.getDirectory(), "valicense.xml");
                    }
                    catch (Exception e)
                    {
                        // ignore
                    }
                }
            }

            if (!fiLicenseCheck.exists())
            {
                ServerZone zoneCheckServer = Configuration.getServerZone();
                fiLicenseCheck = new File(zoneCheckServer.getDirectory(), "valicense.xml");
            }
            
            if (!fiLicenseCheck.exists())
            {
                fiLicenseCheck = new File(System.getProperty("user.home"), "/vaadinapps/license.xml");
            }
            
            if (!fiLicenseCheck.exists())
            {
                String sEnv = System.getenv("vaadinapps_license");
                if (sEnv != null)
                {
                    fiLicenseCheck = new File(sEnv); 
                }
                else
                {
                    sEnv = System.getProperty("vaadinapps_license");
                    if (sEnv != null)
                    {
                        fiLicenseCheck = new File(sEnv);
                        if (!fiLicenseCheck.exists())
                        {
                            sEnv = System.getProperty("vaadinapps_license_init");
                            if (sEnv != null)
                            {
                                fiLicenseCheck = new File(sEnv);
                            }
                        }
                    }
                }
            }

            XmlWorker xmwCheck = null;
            XmlNode xmnCheck = null;
            
            // try to check now the generic license
            if (!fiLicenseCheck.exists())
            {
                File fiLicenseCheckIntern = new File(new File("").getAbsoluteFile(), "license.xml");
                
                if (!fiLicenseCheckIntern.exists())
                {
                    List<String> liAllAvailAppNames = Configuration.listApplicationNames(Configuration.ApplicationListOption.Visible);

                    if (liAllAvailAppNames.size() > 0)
                    {
                        try
                        {
                            ApplicationZone zoneCheck = Configuration.getApplicationZone(liAllAvailAppNames.get(0));
                            fiLicenseCheckIntern = new File(zoneCheck.getDirectory(), "license.xml");
                        }
                        catch (Exception e)
                        {
                            // ignore
                        }
                    }
                }

                if (!fiLicenseCheckIntern.exists())
                {
                    ServerZone zoneCheckServer = Configuration.getServerZone();
                    fiLicenseCheckIntern = new File(zoneCheckServer.getDirectory(), "license.xml");
                }

                if (fiLicenseCheckIntern.exists())
                {
                    xmwCheck = new XmlWorker();
                    xmwCheck.setAutomaticDecrypt(true);
                    xmnCheck = xmwCheck.read(fiLicenseCheckIntern);
                    
                    // check if license contains an embeded valicense (must be used)
                    if (xmnCheck.getNode("/license/embedded") != null)
                    {
                        XmlNode xmnCheckEmbedded = xmnCheck.getNode("/license/embedded");
                        
                        if (xmnCheckEmbedded != null)
                        {
                            int iPos = xmnCheckEmbedded.indexOf("/license/name", "valicense");
                            
                            if (iPos >= 0)
                            {
                                XmlNode xmnCheckNew = XmlNode.createXmlDeclaration();
                                xmnCheckNew.add((XmlNode)xmnCheck.getNode("/license/embedded/license(" + iPos + ")").clone());
                                xmnCheckNew.removeNode("/license/name");
                                xmnCheckNew.removeNode("/license/label");
                                
                                // set the check values to them of the embeded version
                                xmnCheck = xmnCheckNew;
                                fiLicenseCheck = fiLicenseCheckIntern;
                            }
                        }
                    }
                }
            }
            
            // look for embedded val on server
            if (!fiLicenseCheck.exists())
            {
                InputStream inputStreamTxt = null; 
                
                inputStreamTxt = ResourceUtil.getResourceAsStream("/embedded/val.txt");
                if (inputStreamTxt == null) 
                {
                    throw new Exception("1");
                }
                
                try
                {
                    byte[] byValues = CodecUtil.decodeHexAsBytes(new String(FileUtil.getContent(inputStreamTxt)));
                    
                    ByteArrayInputStream bis = new ByteArrayInputStream(byValues);
                    
                    GZIPInputStream zis = new GZIPInputStream(bis);
                    
                    xmwCheck = new XmlWorker();
                    xmwCheck.setAutomaticDecrypt(true);
                    xmnCheck = xmwCheck.read(zis);
                    
                    fiLicenseCheck = null;
                }
                finally
                {
                    try
                    {
                        inputStreamTxt.close();
                    }
                    catch (Throwable th)
                    {
                        //ignore
                    }
                }
            }
            
            if (xmnCheck == null)
            {
                xmwCheck = new XmlWorker();
                xmwCheck.setAutomaticDecrypt(true);
                xmnCheck = xmwCheck.read(fiLicenseCheck);
                
                XmlNode xmnCheckEmbedded = xmnCheck.getNode("/license/embedded");
                
                if (xmnCheckEmbedded != null)
                {
                    int iPos = xmnCheckEmbedded.indexOf("/license/name", "valicense");
                    
                    if (iPos >= 0)
                    {
                        XmlNode xmnCheckNew = XmlNode.createXmlDeclaration();
                        xmnCheckNew.add((XmlNode)xmnCheck.getNode("/license/embedded/license(" + iPos + ")").clone());
                        xmnCheckNew.removeNode("/license/name");
                        xmnCheckNew.removeNode("/license/label");
                        
                        // set the check values to them of the embeded version
                        xmnCheck = xmnCheckNew;
                    }
                }
            }
            
            String sDataCheck = xmnCheck.getNode("/license/data").getValue();

            byte[] byDataCheck = Base64.decodeBase64(sDataCheck);

            UniversalSerializer uniserCheck = new UniversalSerializer();
            sDataCheck = (String)uniserCheck.read(new DataInputStream(new ByteArrayInputStream(byDataCheck)));

            // ok, now we must decrypt the data
            sDataCheck = LicenseAccess.decode(sDataCheck);

            XmlNode xmnDataCheck = xmwCheck.read(new ByteArrayInputStream(sDataCheck.getBytes("UTF-8")));
            xmnDataCheck = xmnDataCheck.getNode("/information");
            
            XmlNode xmnInfoCheck = xmnCheck.getNode("/license/information");
            
            if (!xmnDataCheck.toString().equals(xmnInfoCheck.toString()))
            {
                throw new Exception("2");
            }
        
            // ok up to here everything is fine, now check the version (Vaadin)
            String sVersionCheck = xmnDataCheck.getNodeValue("/version");
            String sVaadinAppsVersionCheck = "1.2";
            List<String> liVersionCheck = StringUtil.separateList(sVersionCheck, ",", true);
            
            boolean bValidCheck = false;
            
            int i = 0;
            int anz = liVersionCheck.size();
            
            while (i < anz && !bValidCheck)
            {
                bValidCheck = StringUtil.like(sVaadinAppsVersionCheck, (String)liVersionCheck.get(i));
                
                i++;
            }
            
            if (!bValidCheck)
            {
                throw new Exception();
            }
            
            // must be a valid license now
            LicenseAccess lcaCheck = LicenseAccess.getInstance();
            lcaCheck.setInformation(fiLicenseCheck, xmnDataCheck);
        }
        catch (Throwable th)
        {
            SecurityException se = new SecurityException("Invalid license!" + ((th.getMessage() != null && th.getMessage().length() > 0) ? " (" + th.getMessage() + ")" : ""));
            se.setStackTrace(new StackTraceElement[0]);
            throw se;
        }
        
        // The width limits are read once. updateSize compares the launcher width against them on
        // every resize.
        iMiniWidth = ResponsiveUtil.getMaxWidth(getApplication().getLauncher(), LayoutMode.Mini);
        iSmallWidth = ResponsiveUtil.getMaxWidth(getApplication().getLauncher(), LayoutMode.Small);
        
        IFactory factory = getFactory();
        
        // Menu components are built with client layouts off. The previous factory value comes back
        // in finally, even when configuration fails.
        Object oClientLayouts = factory.getProperty("vaadin.component.client_layouts");
        
        try
        {
            factory.setProperty("vaadin.component.client_layouts", Boolean.FALSE);
            
            super.configureApplication();
            
            ProjX projx = getApplication();
            
            boolean bUseNavigation = projx.getLauncher().getParameterAsBoolean(PARAM_NAVIGATION, false);
     
            // Navigation needs the launcher parameter and a non-legacy setup. Without it navigator
            // stays null and every navigation path is skipped.
            if (   bUseNavigation
                && !WebApplicationSetup.isLegacy(projx))
            {
                navigator =  new WorkScreenNavigator();
                navigator.bUseTabset = projx.getLauncher().getParameterAsBoolean(PARAM_TABSETNAVIGATION, false);
                
                // When the URL already names a view, the welcome and home screens must not open on
                // their own. The old settings are kept and restored after login or before logout.
                if (   !StringUtil.isEmpty(navigator.sPreLoginViewName)
                    || !StringUtil.isEmpty(navigator.sCurrentFragment))
                {
                    // disable auto startup features
                    bOpenWelcomeScreen = projx.isOpenWelcomeScreenEnabled();
                    bOpenHomeScreen = projx.isOpenHomeScreenEnabled();
                    
                    projx.setOpenWelcomeScreenEnabled(false);
                    projx.setOpenHomeScreenEnabled(false);
                }
            }
            
            bMobile = projx.getLauncher().getParameterAsBoolean("Web.mobile", false);
            
            String sPos = projx.getLauncher().getParameter(PARAM_MENUPOSITION);
            if (sPos != null && sPos.equalsIgnoreCase("right"))
            {
                bMenuRight = true;
            }
            else
            {
                bMenuRight = false;
            }
            
            // Listeners are bound by method name, so renaming any of these handlers silently
            // breaks the binding.
            projx.eventUpdateLanguage().addListener(this, "doUpdateLanguage");
            projx.eventAfterLogin().addListener(this, "doAfterLogin");
            projx.eventBeforeLogout().addListener(this, "doBeforeLogout");
            projx.eventAfterLogout().addListener(this, "doAfterLogout");
            projx.eventBeforeCloseWorkScreen().addListener(this, "doBeforeCloseWorkScreen");
            projx.eventAfterCloseWorkScreen().addListener(this, "doAfterCloseWorkScreen");
            projx.eventBeforeOpenWorkScreen().addListener(this, "doBeforeOpenWorkScreen"); 
            projx.eventAfterOpenWorkScreen().addListener(this, "doAfterOpenWorkScreen");
            projx.eventBeforeOpenConnection().addListener(this, "doBeforeOpenConnection");
            projx.eventBeforeNotifyVisible().addListener(this, "doBeforeNotifyVisible");
            
            // Order matters: the components must exist before putComponents registers them, and
            // configureMenu then changes their visibility.
            configureMenuArea();
            configureScreenArea();
            putComponents();
            
            configureMenu();
            
            doUpdateLanguage(projx);
            
            ILauncher launcher = projx.getLauncher();
            launcher.eventComponentResized().addListener(this, "doLauncherResized");
            // The first size pass must come after all components exist and the resize listener is
            // registered.
            updateSize(launcher, false); 
        }
        finally
        {
            factory.setProperty("vaadin.component.client_layouts", oClientLayouts);     
        }
    }
    
    /**
     * Creates the standard menu. First removes all items to publish a new one.
     */
    @Override
    public void createStandardMenu()
    {
        super.createStandardMenu();
        
        // Rebuilding the menu allows setNavigationEnabled again until the first screen item is
        // added.
        bAllowNavigatorSwitching = true;
        
        if (panScreenList != null)
        {
            panScreenList.removeAll();
        }
        if (htMenuGroups != null)
        {
            htMenuGroups.clear();
        }
        if (liMenuButtons != null)
        {
            liMenuButtons.clear();
        }

        if (hmpButtons != null)
        {
            hmpButtons.clear();
        }
        if (hmpLabels != null)
        {
            hmpLabels.clear();
        }
        
        // The standard components are registered again after the lists and maps are cleared.
        putComponents();

        // Save stays hidden until doAfterLogin applies "Application.Menu.save.visible".
        setItemVisible("Edit/Save", false);
    }

    /**
     * <code>Nothing to do.</code>
     */
    @Override
    public void createStandardMenuBar()
    {
        // intentionally nothing to do
    }

    /**
     * <code>Nothing to do.</code>
     */
    public void createStandardToolBar()
    {
        // intentionally nothing to do
    }

    /**
     * Adds an item to the screen list panel.
     * 
     * @param pId the id
     * @param pAction the action
     * @param pActionCommand the actionCommand
     * @param pGroup the group for the quick selection item
     * @param pGroupImage the group image 
     * @param pShortcut the shortcut
     * @param pItemText the item text
     * @param pItemImage the image 
     * @param pUseSeparator true -> use separator
     * @param pSideBarText the side bar text
     * @param pSideBarImage the side bar image
     * @param pQuickBarText the quick bar text
     * @param pQuickBarImage the quick bar image
     * @param pToggle weather the button is a toggle or not
     */
    public void addItem(String pId, String pAction, String pActionCommand, String pGroup, String pGroupImage, String pShortcut, String pItemText, String pItemImage, boolean pUseSeparator, String pSideBarText, String pSideBarImage, String pQuickBarText, String pQuickBarImage, boolean pToggle)
    {
        IFactory factory = getFactory();
        
        Object oClientLayouts = factory.getProperty("vaadin.component.client_layouts");
        
        try
        {
            // Items are built with client layouts off; the old value is restored in finally.
            factory.setProperty("vaadin.component.client_layouts", Boolean.FALSE);
            
            addItemToPanel(pId, pAction, pActionCommand, pGroup, pGroupImage, pShortcut, pItemText, pItemImage, pUseSeparator, pSideBarText, pSideBarImage, pQuickBarText, pQuickBarImage, pToggle, panScreenList, htMenuGroups, liMenuButtons);
        }
        finally
        {
            factory.setProperty("vaadin.component.client_layouts", oClientLayouts);        
        }
    }

    /** 
     * {@inheritDoc} 
     */
    @Override
    protected <T extends AbstractUIMenuItem<?>> T configureMenuItem(T pItem, String pAction, String pActionCommand, String pText, UIImage pImage)
    {
        T item = super.configureMenuItem(pItem, pAction, pActionCommand, pText, pImage);

        // When navigating, the application's open handler is replaced by the navigator, so the
        // menu item updates the URL and history.
        if (isNavigationEnabled()) 
        {
            if (isOpenWorkScreenAction(pActionCommand, pAction))
            {                
                Object oListener = getActionEventSource();
                item.eventAction().removeListener(oListener != null ? oListener : getApplication(), pAction);
                item.eventAction().addListener(navigator);
            }
        }

        return item;
    }
    
    //-----------------------------------------------------------------------------------------------
    // Implementation - Public methods
    
    /**
     * Sets the menu bar visible or not.
     * 
     * @param pVisible <code>true</code> to show the menu bar
     */
    public void setMenuBarVisible(boolean pVisible)
    {
        bMenuBarVisible = pVisible;
        
        contMenu.setVisible(pVisible);
        panTopMenu.setVisible(pVisible);
        
        // Home follows the menu bar only once the header has created it.
        if (butHome != null)
        {
            setItemVisible("Option/Home", pVisible);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isMenuBarVisible()
    {
        // An unset flag (null) counts as visible; the panels still decide.
        return (bMenuBarVisible == null || bMenuBarVisible) 
               && (contMenu.isVisible() || panTopMenu.isVisible());
    }
    
    /**
     * Nothing to do.
     * 
     * @param pVisible ignored
     */
    public void setToolBarVisible(boolean pVisible)
    {

    }
    
    /**
     * Always returns <code>false</code>.
     */
    @Override
    public boolean isToolBarVisible()
    {
        return false;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void removeItem(String pId)
    {
        if (USER_LOGOUT.equals(pId))
        {
            // The logout button is detached. The "visible" flag keeps later layout moves from
            // adding it back, since they ask isItemVisible first.
            if (vlOptions != null)
            {
                vlOptions.removeComponent(butLogout);
                vlOptions.addStyleName("singleitem");
            }
            
            if (panTopMenu != null)
            {
                panTopMenu.remove(ccLogoutButton);
            }
            
            if (ccLogoutButton != null)
            {
                ccLogoutButton.putObject("visible", Boolean.FALSE);
            }
        }
        else if (USER_SETTINGS.equals(pId))
        {
            if (vlOptions != null)
            {
                vlOptions.removeComponent(((WrappedMenuBar)mbSettings.getResource()).getMenuBar());
                vlOptions.addStyleName("singleitem");
            }
            
            if (mbSettings != null)
            {
                mbSettings.putObject("visible", Boolean.FALSE);
            }
        }
        else
        {        
            super.removeItem(pId);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isItemVisible(String pId)
    {
        if (USER_LOGOUT.equals(pId))
        {
            // A removed item stays invisible even if its component is still visible.
            return ccLogoutButton.isVisible() && ccLogoutButton.getObject("visible") != Boolean.FALSE;
        }
        else if (USER_SETTINGS.equals(pId))
        {
            return mbSettings.isVisible() && mbSettings.getObject("visible") != Boolean.FALSE;
        }
        else
        {
            return super.isItemVisible(pId);
        }
    }
    
    //-----------------------------------------------------------------------------------------------
    // Implementation - Protected methods
    
    /**
     * Configures the menu or menus (bar, toolbar, side menu) regarding on parameters, current application and screen.
     */
    protected void configureMenu()
    {
        // A hidden side menu also hides the menu bar.
        if (!isSideBarMenuVisible())
        {
            setMenuBarVisible(false);
        }
        
        UILauncher launcher = getApplication().getLauncher();
        
        setItemVisible(USER_SETTINGS, launcher.getParameterAsBoolean(PARAM_MENU_USERSETTINGS_VISIBLE, true));
        
        setItemVisible("Option/Home", launcher.getParameterAsBoolean(PARAM_MENU_HOME_VISIBLE, true));
    }
    
    /**
     * Adds an item to panel with all informations...
     * 
     * @param pId the id
     * @param pAction the action
     * @param pActionCommand the actionCommand
     * @param pGroup the group for the quick selection item
     * @param pGroupImage the group image 
     * @param pShortcut the shortcut
     * @param pItemText the item text
     * @param pItemImage the image 
     * @param pUseSeparator true -> use separator
     * @param pSideBarText the side bar text
     * @param pSideBarImage the side bar image
     * @param pQuickBarText the quick bar text
     * @param pQuickBarImage the quick bar image
     * @param pToggle weather the button is a toggle or not
     * @param pScreenList the screen list panel
     * @param pMenuGroups the menu groups
     * @param pButtons the buttons
     * 
     * @return the button which was created, <code>null</code> if the item is not a openWorkScreenAction
     */
    protected UIButton addItemToPanel(String pId, String pAction, String pActionCommand, String pGroup, String pGroupImage, String pShortcut, String pItemText, String pItemImage, boolean pUseSeparator, String pSideBarText, 
               String pSideBarImage, String pQuickBarText, String pQuickBarImage, boolean pToggle, UIPanel pScreenList, Hashtable<String, UIPanel> pMenuGroups, List<IButton> pButtons)
    {
        // Only items that open a work screen by class name become buttons; all others return null.
        if (isOpenWorkScreenAction(pActionCommand, pAction) == false)
        {
            return null;
        }
        
        // Once a screen item exists the navigation mode is fixed; setNavigationEnabled throws from
        // now on.
        bAllowNavigatorSwitching = false;
        
        // check whether we have relevant text for quick menu item
        String sText = pSideBarText;
        // Text is taken from side bar, then quick bar, then item text. Without any text no button
        // is created.
        if (StringUtil.isEmpty(sText))
        {
            sText = pQuickBarText;
        }
        if (StringUtil.isEmpty(sText))
        {
            sText = pItemText;
        }
        if (StringUtil.isEmpty(sText))
        {
            return null;
        }

        String sGroup = pGroup;
        // Only the GROUP_EMPTY instance itself passes as an empty group, because the comparison is
        // by reference. A null group, or an empty one that is not that instance, adds nothing.
        if (StringUtil.isEmpty(sGroup) && sGroup != GROUP_EMPTY)
        {
            return null;
        }
        
        // create group (if not yet done)
        UIPanel panMenuGroup = pMenuGroups.get(sGroup);

        if (panMenuGroup == null)
        {
            panMenuGroup = createMenuGroup(sGroup);
            // createMenuGroup always puts the label at index 0; addItemToPanel, configureGroup and
            // setMenuGroupVisible rely on that.
            UILabel lblGroup = (UILabel)panMenuGroup.getComponent(0);
            lblGroup.setVisible(false);
            
            if (pScreenList != null)
            {
                pScreenList.add(panMenuGroup);
            }

            boolean bGroupVisible = isMenuGroupVisible();
            
            // Group labels stay hidden while only one group exists. When the second group arrives,
            // the first group's label is shown here and the new one's below, and only while groups
            // are visible.
            if (bGroupVisible && pMenuGroups.size() == 1 && !pMenuGroups.containsKey(sGroup))
            {
                for (Map.Entry<String, UIPanel> entry : pMenuGroups.entrySet())
                {
                    entry.getValue().getComponent(0).setVisible(true);
                }
            }
            
            if (pScreenList == panScreenList)
            {
                configureGroup(panMenuGroup);
            }
            pMenuGroups.put(sGroup, panMenuGroup);
            
            if (bGroupVisible && pMenuGroups.size() > 1)
            {
                lblGroup.setVisible(true);
            }
        }

        // check whether entry is already defined for the same action
        boolean bFound = false;
        
        // Starts at 1 to skip the group label. A second item with the same action command in a
        // group is not added and the method returns null.
        for (int i = 1, cnt = panMenuGroup.getComponentCount(); !bFound && i < cnt; i++)
        {
            bFound = CommonUtil.equals(((UIButton)panMenuGroup.getComponent(i)).getActionCommand(), pActionCommand);
        }
        
        if (!bFound)
        {
            // add the menu button
            String sImage = pQuickBarImage;
            // The quick bar image is preferred over the side bar image.
            if (StringUtil.isEmpty(sImage))
            {
                sImage = pSideBarImage;
            }
            
            UIButton butItem = new UIButton(sText);
            butItem.setImage(UIImage.getImage(sImage));
            butItem.setBorderPainted(false);
            butItem.setActionCommand(pActionCommand);
            butItem.setImageTextGap(0);
            
            if (pAction != null)
            {
                if (isNavigationEnabled())
                {
                    // With navigation the navigator opens the screen and updates the URL instead
                    // of the configured action.
                    butItem.eventAction().addListener(navigator);
                }
                else
                {
                    Object oListener = getActionEventSource();
                    butItem.eventAction().addListener(oListener != null ? oListener : getApplication(), pAction);
                }
            }
            butItem.setActionCommand(pActionCommand);
            // Add listener after default action listener! (Important if navigation is acitve!)
            butItem.eventAction().addListener(this, "doSelect");
            
            // Shortened texts and group styles apply only to the main screen list; other lists
            // passed in keep full texts.
            if (pScreenList == panScreenList)
            {
                configureButton(butItem);
            }
            
            panMenuGroup.add(butItem);
            
            pButtons.add(butItem);
            
            put(pId, butItem);
            
            return butItem;
        }
        else
        {
            return null;            
        }
    }
    
    /**
     * Creates a quick selection menu group. 
     * 
     * @param pName the label name for the group
     * @return the menu group
     */
    protected UIPanel createMenuGroup(String pName)
    {
        UIPanel panGroup = new UIPanel();
        panGroup.setStyle(new Style("screengroup"));
        UIFlowLayout flGroup = new UIFlowLayout();
        flGroup.setMargins(null);
        flGroup.setOrientation(UIFlowLayout.VERTICAL);
        flGroup.setVerticalGap(0);
        flGroup.setVerticalAlignment(UIFlowLayout.ALIGN_TOP);
        flGroup.setHorizontalAlignment(UIFlowLayout.ALIGN_STRETCH);
        flGroup.setComponentAlignment(UIFlowLayout.ALIGN_STRETCH);
        panGroup.setLayout(flGroup);
        
        UILabel lblGroup = new UILabel(pName);
        lblGroup.setStyle(new Style("grouplabel"));
        
        // The label must stay the first component; group code reads it at index 0.
        panGroup.add(lblGroup);
         
        return panGroup;
    }
    
    /**
     * Whether menu item will actually open a <code>IWorkScreen</code> with the action
     * <code>doOpenWorkScreen</code> and with defined work screen class name in action command.
     * 
     * @param pActionCommand the action command
     * @param pAction the action
     * @return <code>true</code> if works screen will be opened, <code>false</code> otherwise
     */
    private boolean isOpenWorkScreenAction(String pActionCommand, String pAction)
    {
        // A dot in the command marks a fully qualified work screen class name.
        return  pActionCommand != null && pActionCommand.indexOf('.') >= 0 &&
                "doOpenWorkScreen".equals(pAction);
    }
    
    /**
     * Sets the active screen.
     * 
     * @param pButtons the menu buttons
     * @param pScreen the active screen
     */
    protected void setActiveScreen(List<IButton> pButtons, IWorkScreen pScreen)
    {
        setActiveScreen(pButtons, pScreen != null ? pScreen.getClass().getName() : null);        
    }
    
    /**
     * Sets the active screen by name.
     * 
     * @param pButtons the menu buttons
     * @param pClassName the active screen
     */
    protected void setActiveScreen(List<IButton> pButtons, String pClassName)
    {
        // Null clears the selection. A class with no matching button leaves the current selection
        // untouched.
        if (pClassName == null)
        {
            clearMenuSelection();
        }
        else if (pButtons != null)
        {
            IButton butNew = null;
            
            int anz = pButtons.size();
            for (int i = 0; i < anz && butNew == null; i++)
            {
                IButton button = pButtons.get(i);
                
                if (pClassName.equals(button.getActionCommand()))
                {
                    butNew = button;
                }
            }
            
            // The selection is only reset when the found button is not already selected.
            if (   butNew != null 
                && butNew.getStyle().containsStyleName("selected") == false)
            {
                clearMenuSelection();
                
                Style.addStyleNames(butNew, "selected");
            }
        }
    }
    
    /**
     * Put all Components.
     */
    protected void putComponents()
    {
        // Logout is registered under both ids, so either id hides the same button.
        put(USER_LOGOUT, ccLogoutButton);
        put(USER_SETTINGS, mbSettings);
        put("File/ChangePwd", meniChangePassword);
        put("File/Logout", ccLogoutButton);
        
        put("Help/About", meniAbout);
        put("Help/Contents", meniHelp);
        put("Edit/Save", butSave);
        put("Edit/Reload", butReload);
        put("Edit/Rollback", butRollback);
        put("Option/Expand", butExpand);
        put("Option/Home", butHome);
    }
    
    /**
     * Configures the menu area.
     */
    protected void configureMenuArea()
    {
        lblNavigation = new UILabel("Navigation");
        lblNavigation.setStyle(new Style("navigation"));
        lblNavigation.setVisible(isNavigationLabelVisible());
        
        UIFlowLayout flPanel = new UIFlowLayout();
        flPanel.setMargins(null);
        flPanel.setOrientation(UIFlowLayout.VERTICAL);
        flPanel.setVerticalGap(0);
        flPanel.setVerticalAlignment(UIFlowLayout.ALIGN_TOP);
        flPanel.setHorizontalAlignment(UIFlowLayout.ALIGN_STRETCH);
        flPanel.setComponentAlignment(UIFlowLayout.ALIGN_STRETCH);
        
        panScreenList = new UIPanel(flPanel);
        panScreenList.setStyle(new Style("screenlist"));

        vlOptions = new VerticalLayout();
        vlOptions.setSpacing(false);
        vlOptions.setMargin(false);
        vlOptions.setStyleName("useroptions");

        mbSettings = new UIMenuBar();
        ((WrappedMenuBar)mbSettings.getResource()).getMenuBar().setPopupStyleName("jvxmenubarpopup");
        
        // top level menus
        ProjX projx = getApplication();
        
        UIMenu menSettings = new UIMenu();
        menSettings.setImage(UIImage.getImage("/com/obnodor/apps/vaadin/web/images/gear.png"));
        menSettings.setName("m_options");
        menSettings.setToolTipText(tooltip("Options"));
        
        meniHelp = new UIMenuItem("Help");
        meniHelp.eventAction().addListener(projx, "doHelpContents");
        meniHelp.setName("m_help");
        
        meniAbout = new UIMenuItem("About");
        meniAbout.eventAction().addListener(projx, "doAbout");
        meniAbout.setName("m_about");

        meniChangePassword = new UIMenuItem("Change password");
        meniChangePassword.eventAction().addListener(projx, "doShowChangePassword");
        meniChangePassword.setName("m_changePassword");

        menSettings.add(meniChangePassword);
        menSettings.add(meniHelp);
        menSettings.addSeparator();
        menSettings.add(meniAbout);
        
        mbSettings.add(menSettings);

        // On the left the settings menu comes before the logout button, on the right after it.
        if (!bMenuRight)
        {
            vlOptions.addComponent(((WrappedMenuBar)mbSettings.getResource()).getMenuBar());
        }
        
        // ensure initialization
        mbSettings.addNotify();

        butLogout = new Button();
        butLogout.setIcon(VaadinImage.createResource(IMAGE_KEY));
        butLogout.addStyleName("logout");
        butLogout.setId("m_logout");
        
        vlOptions.addComponent(butLogout);
        
        butLogout.addClickListener(new Button.ClickListener()
        {
            public void buttonClick(Button.ClickEvent event)
            {
                logout();
            }
        });
        
        // The wrapper lets layout code move the plain button between the options panel and the top
        // menu.
        ccLogoutButton = new UICustomComponent(butLogout);

        if (bMenuRight)
        {
            vlOptions.addComponent(((WrappedMenuBar)mbSettings.getResource()).getMenuBar());
        }
        
        UICustomContainer ccVlOptions = new UICustomContainer(vlOptions);
         
        butToggleMenu = new UIButton();
        butToggleMenu.setImage(UIImage.getImage("FontAwesome.bars"));
        butToggleMenu.eventAction().addListener(this, "doToggleMenu");
        
        Style.addStyleNames(butToggleMenu, "togglemenu");

        UIBorderLayout blTopArea = new UIBorderLayout();
        blTopArea.setMargins(null);
        
        panTopArea = new UIPanel(blTopArea);
        panTopArea.setStyle(new Style("toparea"));

        UIFormLayout flTopMenuCenter = new UIFormLayout();
        flTopMenuCenter.setMargins(0, 5, 0, 5);
        panTopMenuCenter = new UIPanel(flTopMenuCenter);
        
        UIBorderLayout blTopMenu = new UIBorderLayout();
        blTopMenu.setMargins(5, 5, 5, 5);
        panTopMenu = new UIPanel(blTopMenu);
        if (bMenuRight)
        {
            panTopMenu.setStyle(new Style("appmenu-top","appmenu-top-right"));
            panTopMenu.add(butToggleMenu, UIBorderLayout.EAST);
        }
        else
        {
            panTopMenu.setStyle(new Style("appmenu-top","appmenu-top-left"));
            panTopMenu.add(butToggleMenu, UIBorderLayout.WEST);
        }
        panTopMenu.add(panTopMenuCenter, UIBorderLayout.CENTER);

        
        // base menu controls
        
        UIBorderLayout blMenu = new UIBorderLayout();
        blMenu.setMargins(null);
        contMenu = new UIPanel(blMenu);
        contMenu.setStyle(new Style("appmenu"));
        if (bMenuRight)
        {
            contMenu.setStyle(new Style("appmenu", "appmenu_right"));
        }
        else
        {
            contMenu.setStyle(new Style("appmenu", "appmenu_left"));
        }
        
        contMenu.add(lblNavigation, UIBorderLayout.NORTH);
        contMenu.add(panScreenList, UIBorderLayout.CENTER);
        contMenu.add(ccVlOptions, UIBorderLayout.SOUTH);
        
        cssMenuGlass = new CssLayout();
        cssMenuGlass.setSizeFull();
        cssMenuGlass.setStyleName("menuglasspane");
    }

    /**
     * Logs out immediately and terminates the session.
     */
    protected void logout()
    {
        getApplication().logoutImmediate();
    }

    /**
     * Configures the screen area.
     */
    protected void configureScreenArea()
    {
        configureScreenAreaHeader();
        configureScreenAreaDesktop();
    }
    
    /**
     * Configures the header panel.
     */
    protected void configureScreenAreaHeader()
    {
        String sParam = getApplication().getLauncher().getParameter(PARAM_SCREENAREAHEADER_VISIBLE);
        
        // The header is built unless the parameter is explicitly false. Without it, header fields
        // such as lblTitle and butSave stay null and callers check for that.
        if (sParam == null || Boolean.parseBoolean(sParam))
        {
            UIBorderLayout blTitle = new UIBorderLayout();
            blTitle.setMargins(null);

            lblTitle = new UILabel();
            lblTitle.setStyle(new Style("header-title"));
            setTitle(getApplication().getName());
            
            UIFlowLayout flHeaderOptions = new UIFlowLayout();
            flHeaderOptions.setHorizontalAlignment(UIFlowLayout.ALIGN_RIGHT);
            flHeaderOptions.setComponentAlignment(UIFlowLayout.ALIGN_RIGHT);
            flHeaderOptions.setHorizontalGap(0);
    
            butSave = new UIButton();
            butSave.setImage(UIImage.getImage("/com/obnodor/apps/vaadin/web/images/save.png"));
            butSave.setName("b_save");
            butSave.eventAction().addListener(this, "doSave");
            butSave.setEnabled(false);
            butSave.setToolTipText(tooltip("Save"));
            butSave.setSize(38, 38);
            Style.addStyleNames(butSave, "optionbutton", "save");
            
            butReload = new UIButton();
            butReload.setImage(UIImage.getImage("/com/obnodor/apps/vaadin/web/images/reload.png"));
            butReload.setName("b_reload");
            butReload.eventAction().addListener(this, "doReload");
            butReload.setEnabled(false);
            butReload.setToolTipText(tooltip("Reload"));
            butReload.setSize(38, 38);
            Style.addStyleNames(butReload, "optionbutton", "reload");
            
            butRollback = new UIButton();
            butRollback.setImage(UIImage.getImage("/com/obnodor/apps/vaadin/web/images/rollback.png"));
            butRollback.setName("b_rollback");
            butRollback.eventAction().addListener(getApplication(), "doRollback");
            butRollback.setEnabled(false);
            butRollback.setToolTipText(tooltip("Rollback"));
            butRollback.setSize(38, 38);
            Style.addStyleNames(butRollback, "optionbutton", "rollback");
            
            butExpand = new UIButton();
            butExpand.setImage(UIImage.getImage("/com/obnodor/apps/vaadin/web/images/expand.png"));
            butExpand.setName("b_expand");
            butExpand.eventAction().addListener(this, "doExpand");
            butExpand.setToolTipText(tooltip("Expand"));
            butExpand.setSize(38, 38);
            Style.addStyleNames(butExpand, "optionbutton", "expand");

            butHome = createHomeButton();
            butHome.setImage(UIImage.getImage("/com/obnodor/apps/vaadin/web/images/home.png"));
            butHome.setName("b_home");
            butHome.setSize(38, 38);
            Style.addStyleNames(butHome, "optionbutton", "home");
    
            panHeaderOptions = new UIPanel(flHeaderOptions);
            panHeaderOptions.setStyle(new Style("header-options"));
            ((VaadinPanel)panHeaderOptions.getUIResource()).setOverflow(null);
            panHeaderOptions.getLayout().setMargins(new UIInsets(0, 0, 0, 0));
            
            panHeaderOptions.add(butExpand);
            panHeaderOptions.add(butSave);
            panHeaderOptions.add(butReload);
            panHeaderOptions.add(butRollback);
    
            panHeaderOptions.add(butHome);
    
            panHeader = new UIPanel(blTitle);
            panHeader.setStyle(new Style("header"));
            ((SimplePanel)panHeader.getResource()).setWidth(100, Sizeable.Unit.PERCENTAGE);
            ((VaadinPanel)panHeader.getUIResource()).setOverflow(null);
            
            panHeader.add(lblTitle, UIBorderLayout.WEST);
            panHeader.add(panHeaderOptions, UIBorderLayout.EAST);
            
            cssHeaderOptionsGlass = new CssLayout();
            cssHeaderOptionsGlass.setSizeFull();
            cssHeaderOptionsGlass.setStyleName("headeroptionsglasspane");
        }
    }
    
    /**
     * Configures the desktop area.
     */
    protected void configureScreenAreaDesktop()
    {
        UIDesktopPanel desktop = getApplication().getDesktopPane();
        
        UIBorderLayout blDesktop = new UIBorderLayout();
        blDesktop.setMargins(null);
        
        csslDesktopArea = new CssLayout();
        csslDesktopArea.setStyleName("webdesktop");
        csslDesktopArea.setSizeFull();
        
        contDesktopArea = new UICustomContainer(csslDesktopArea);
        contDesktopArea.add(desktop);
        
        csslScreenArea = new CssLayout();
        
        // The header goes first so it sits above the desktop in the screen area.
        if (panHeader != null)
        {
            csslScreenArea.addComponent((SingleComponentContainer)panHeader.getResource());
        }
        
        contScreenArea = new UICustomContainer(csslScreenArea);
        contScreenArea.add(contDesktopArea);
        
        // With no open screen this also marks the desktop area as home desktop.
        setScreenAreaStyle("screenarea");
        
        ProjX projx = getApplication();
        
        IContainer conAppPane = projx.getApplicationPane();
        conAppPane.setStyle(new Style("apppane"));
        IBorderLayout blCenter = ((UIBorderLayout)conAppPane.getLayout()).getUIResource();
        // The center style needs the Vaadin border layout; any other layout is only logged.
        if (blCenter instanceof VaadinBorderLayout)
        {
            ((VaadinBorderLayout)blCenter).getCenterLayout().addStyleName("apppane-center-layout");
        }
        else
        {
            error("Wrong layout for application pane!");
        }
        
        conAppPane.add(contScreenArea, UIBorderLayout.CENTER);

        if (panHeader != null)
        {
            panHeader.addNotify();
        }
        
        cssScreenAreaGlass = new CssLayout();
        cssScreenAreaGlass.setSizeFull();
        cssScreenAreaGlass.setStyleName("screenglasspane");
        
        cssDesktopGlass = new CssLayout();
        cssDesktopGlass.setSizeFull();
        cssDesktopGlass.setStyleName("desktopglasspane");
    }
    
    /**
     * Resets the current view state (no maximum/reduced screen).
     */
    public void resetViewState()
    {
        
        if (contMenu != null)
        {
            contMenu.setVisible(isSideBarMenuVisible());
        }
        
        if (panTopArea != null)
        {
            panTopArea.setVisible(true);
        }
        
        if (panTopMenu != null)
        {
            // The top menu is shown only in Mini mode with a visible side menu and toggling
            // allowed.
            panTopMenu.setVisible(isSideBarMenuVisible() && layoutMode == LayoutMode.Mini && isTopMenuToggleAllowed());
        }
        
        // setStyleName replaces all styles, so updateStyles below must add "small" and "mini"
        // again.
        setScreenAreaStyle("screenarea");
        
        if (panHeader != null)
        {
            panHeader.setStyle(new Style("header"));
        }
        
        if (butExpand != null)
        {
            butExpand.setImage(UIImage.getImage("/com/obnodor/apps/vaadin/web/images/expand.png"));
            butExpand.setToolTipText(tooltip("Expand"));
        }
        
        boolean bWasMaximized = bIsMaxState;
        
        bIsMaxState = false;

        updateStyles(layoutMode);
        
        // The menu was removed while maximized, so its position is rebuilt without forcing.
        if (bWasMaximized)
        {
            updateMenuPosition(false);
        }
    }
    
    /**
     * Shows the maximum view state.
     */
    public void setMaxViewState()
    {
        if (contMenu != null)
        {
            contMenu.setVisible(false);
        }
        
        if (panTopArea != null)
        {
            panTopArea.setVisible(false);
        }
        
        if (panTopMenu != null)
        {
            panTopMenu.setVisible(false);
        }
        
        setScreenAreaStyle("screenarea-max");
        
        if (panHeader != null)
        {
            panHeader.setStyle(new Style("header-max"));
        }

        if (butExpand != null)
        {
            butExpand.setImage(UIImage.getImage("/com/obnodor/apps/vaadin/web/images/reduce.png"));
            butExpand.setToolTipText(tooltip("Reduce"));
        }
        
        bIsMaxState = true;
    }    
    
    /**
     * Clears the selection in the menu, button specific.
     */
    protected void clearMenuSelection()
    {
        for (IButton button : liMenuButtons)
        {
            Style.removeStyleNames(button, "selected");
        }
    }
    
    /**
     * Gets the menu work screen buttons which have an appropriate action command (well-defined for
     * a work screen implementation).
     * 
     * @return list of plain screen buttons
     *            
     * @see #configureMenuItem(AbstractUIMenuItem, String, String, String, UIImage)
     * @see #isOpenWorkScreenAction(String, String)
     */
    protected List<IButton> getMenuButtons()
    {
        return liMenuButtons;
    }
    
    /**
     * Gets the menu work screen groups. 
     * 
     * @return table of work screen groups
     * 
     * @see #getMenuButtons()
     */
    protected Hashtable<String, UIPanel> getMenuGroups()
    {
        return htMenuGroups;
    }
    
    /**
     * Gets the screen area component.
     * 
     * @return component container containing header and desktop
     */
    UIContainer getScreenArea()
    {
        return contScreenArea;
    }
    
    /**
     * Gets the screen area layout.
     * 
     * @return layout
     */
    protected CssLayout getScreenAreaLayout()
    {
        return csslScreenArea;
    }
    
    /**
     * Gets the screen title label.
     * 
     * @return title label
     */
    protected UILabel getTitleLabel()
    {
        return lblTitle;
    }
    
    /**
     * Gets the top area component containing the {@link #getTopMenu()}.
     * 
     * @return top area container
     */
    protected UIPanel getTopArea()
    {
        return panTopArea;
    }
    
    /**
     * Gets the top menu container for mobile devices.
     * 
     * @return top menu container
     */
    protected UIPanel getTopMenu()
    {
        return panTopMenu;
    }
    
    /**
     * Gets the center area of {@link #getTopMenu()}.
     * 
     * @return center area
     */
    protected UIPanel getTopMenuCenterArea()
    {
        return panTopMenuCenter;
    }
    
    /**
     * Gets whether the side menu bar is visible or not.
     * 
     * @return <code>true</code> if sidemenu is visible, <code>false</code> otherwise
     */
    boolean isSideBarMenuVisible()
    {
        UILauncher launcher = getApplication().getLauncher();
        
        return (bMenuBarVisible == null || bMenuBarVisible) 
            && launcher.getParameterAsBoolean("Application.Menu.ToolBar.visible", true)
            && launcher.getParameterAsBoolean("Application.Menu.visible", true);        
    }
    
    /**
     * Gets the header area component.
     * 
     * @return header area component container
     */
    protected UIPanel getHeaderPanel()
    {
        return panHeader;
    }
    
    /**
     * Gets the header option panel.
     * 
     * @return option panel
     */
    protected UIPanel getHeaderOptionsPanel()
    {
        return panHeaderOptions;
    }
    
    /**
     * Gets the side menu area.
     * 
     * @return complete side menu area panel
     */
    protected IContainer getMenuArea()
    {
        return contMenu;
    }
    
    /**
     * Gets the screen list panel, contains all available screen items for navigation.
     * 
     * @return screen list panel
     */
    protected UIPanel getScreenList()
    {
        return panScreenList;
    }
    
    /**
     * Gets the settings menu bar.
     * 
     * @return settings menu bar
     */
    protected UIMenuBar getSettingsMenu()
    {
        return mbSettings;
    }

    /**
     * Gets the home button.
     * 
     * @return home button
     */
    protected UIButton getHomeButton()
    {
        return butHome;
    }
    
    /**
     * Gets the reload button.
     * 
     * @return reload button
     */
    protected UIButton getReloadButton()
    {
        return butReload;
    }
    
    /**
     * Gets the expand button.
     * 
     * @return expand button
     */
    protected UIButton getExpandButton()
    {
        return butExpand;
    }
    
    /**
     * Gets the logout button.
     * 
     * @return logout button
     */
    protected Button getLogoutButton()
    {
        return butLogout;
    }
    
    /**
     * Updates the layout mode and styles regarding on the new screen size.
     * 
     * @param pLauncher the launcher
     * @param pForce force update of the menu position
     */
    private void updateSize(ILauncher pLauncher, boolean pForce)
    {
        IDimension dim = pLauncher.getSize();
        
        if (dim != null)
        {
            // before init is done, the mobile device type determines the layout mode
            boolean bInitMobile = false;
            
            // Before the UI is initialized, the phone or tablet flags decide the mode instead of
            // the width.
            if (!((VaadinUI)getApplication().getLauncher().getResource()).isInitDone())
            {
                if (Boolean.parseBoolean(pLauncher.getParameter("Web.mobile.phone")))
                {
                    bInitMobile = true;
                    layoutMode = LayoutMode.Mini;
                }
                else if (Boolean.parseBoolean(pLauncher.getParameter("Web.mobile.tablet")))
                {
                    bInitMobile = true;
                    layoutMode = LayoutMode.Small;
                }
            }
            
            if (!bInitMobile)
            {
                int iWidth = dim.getWidth();
                
                // For example, with a Mini limit of 600 and a Small limit of 1024, a width of 800
                // gives Small and 1100 gives Full.
                if (iWidth <= iMiniWidth)
                {
                    layoutMode = LayoutMode.Mini;
                }
                else if (iWidth <= iSmallWidth)
                {
                    layoutMode = LayoutMode.Small;
                }
                else
                {
                    layoutMode = LayoutMode.Full;
                }
            }
        }
        
        // With no size known, the mode defaults to Full.
        if (layoutMode == null)
        {
            layoutMode = LayoutMode.Full;
        }
        
        if (liMenuButtons != null)
        {
            for (IButton button : liMenuButtons)
            {
                configureButton(button);
            }
        }
        
        if (htMenuGroups != null) 
        {
            Enumeration<UIPanel> en = htMenuGroups.elements();
            
            while (en.hasMoreElements()) 
            {
                configureGroup(en.nextElement());
            }
        }
        
        if (layoutMode != LayoutMode.Small && layoutMode != LayoutMode.Mini)
        {
            if (vlOptions != null)
            {
                vlOptions.removeStyleName("small");
                vlOptions.removeStyleName("mini");
                
                // On the right side in Full mode the logout button goes first; it is only moved
                // while both items are visible.
                if (isItemVisible(USER_LOGOUT) && isItemVisible(USER_SETTINGS) && bMenuRight)
                {
                    vlOptions.removeComponent(butLogout);
                    vlOptions.addComponent(butLogout, 0);
                }
            }

            // In Full mode expand applies only when a work screen is embedded in the desktop area.
            // It stays visible while maximized so the user can reduce again.
            if (contDesktopArea != null && contDesktopArea.getComponentCount() > 1 )
            {
                // desktop area (size > 1) --> valid expand option available
                IComponent comp = contDesktopArea.getComponent(0);
                if (comp instanceof IWorkScreen)
                {
                    // Enables or disables the expand button for desktop!
                    super.setItemVisible("Option/Expand", bIsMaxState || comp instanceof IExpandableView);
                }
            }
        }
        else
        {
            if (vlOptions != null && layoutMode == LayoutMode.Small)
            {
                vlOptions.addStyleName("small");

                if (isItemVisible(USER_LOGOUT) && isItemVisible(USER_SETTINGS) && bMenuRight)
                {
                    vlOptions.removeComponent(butLogout);
                    vlOptions.addComponent(butLogout, 1);
                }
            }

            // In Small and Mini, expand is available whenever any screen is open.
            super.setItemVisible("Option/Expand", getApplication().getOpenWorkScreenCount() > 0);
        }

        updateMenuPosition(pForce);
        
        if (lblNavigation != null)
        {
            lblNavigation.setVisible(layoutMode != LayoutMode.Small && layoutMode != LayoutMode.Mini && isNavigationLabelVisible());
        }
        
        if (htMenuGroups != null)
        {
            for (Map.Entry<String, UIPanel> entry : htMenuGroups.entrySet())
            {
                configureGroup(entry.getValue());
            }
        }
        
        updateStyles(layoutMode);
        
        // The mode is published as a launcher parameter for other components.
        updateLauncherParameter();
    }

    /**
     * Updates the menu position.
     * 
     * @param pForce force update
     */
    private void updateMenuPosition(boolean pForce)
    {
        if (butToggleMenu != null)
        {
            UIPanel panTop = getTopMenu();
            
            if (panTop != null)
            {
                // The toggle button sits in the top menu only while the menu bar is visible.
                if (isMenuBarVisible())
                {
                    if (butToggleMenu.getParent() != panTop)
                    {
                        if (bMenuRight)
                        {
                            panTop.add(butToggleMenu, UIBorderLayout.EAST);
                        }
                        else
                        {
                            panTop.add(butToggleMenu, UIBorderLayout.WEST);
                        }
                    }
                }
                else
                {
                    panTop.remove(butToggleMenu);
                }
            }
        }
        
        if ((isMenuBarVisible() || isToolBarVisible()) && contMenu != null)
        {
            // changing layout size for menu bar from small to big and opposite
            LayoutMode mode = (LayoutMode)contMenu.getObject("layoutMode");
            
            // The menu is only rearranged when the mode changed or the update is forced; the last
            // mode is kept on contMenu.
            if (pForce || mode != layoutMode)
            {
                updateMenuPosition(layoutMode);
                contMenu.putObject("layoutMode", layoutMode);
            }
        }
        
        IContainer conAppPane = getApplication().getApplicationPane();
        
        // An empty top area is detached, and it is attached again as soon as it has content.
        if (panTopArea.getComponentCount() == 0)
        {
            removeTopArea(conAppPane);
        }
        else if (panTopArea.getParent() == null)
        {
            addTopArea(conAppPane);
        }
    }

    /**
     * Removes the top area from the application pane.
     * 
     * @param pContainer the application pane
     */
    protected void removeTopArea(IContainer pContainer)
    {
        pContainer.remove(panTopArea);
    }

    /**
     * Adds the top area to the application pane.
     * 
     * @param pContainer the application pane
     */
    protected void addTopArea(IContainer pContainer)
    {
        pContainer.add(panTopArea, UIBorderLayout.NORTH);
    }
    
    /**
     * Updates the menu position regarding on whether menu and toolbar buttons are visible or not.<br/>
     * Essentially updates menu elements positions regarding on layout mode: full, small, mini.
     * 
     * @param pMode size mode of menu component
     */
    protected void updateMenuPosition(LayoutMode pMode)
    {
        IContainer conAppPane = getApplication().getApplicationPane();

        boolean bToggleAllowed = isTopMenuToggleAllowed();

        // The docked menu is removed first and re-added only for the modes that dock it.
        if (bToggleAllowed)
        {
            conAppPane.remove(contMenu);
        }
        
        if (pMode == LayoutMode.Mini)
        {
            // Mobile devices
            // Menu component in top area is toggleable. So in here just the top menu component can be adjusted.
            if (bToggleAllowed)
            {
                // In Mini the options panel is hidden, and logout moves into the top bar on the
                // side away from the toggle button.
                vlOptions.setVisible(false);
                
                if (isItemVisible(USER_LOGOUT))
                {
                    vlOptions.removeComponent(butLogout);
                    
                    if (bMenuRight)
                    {
                        panTopMenu.add(ccLogoutButton, UIBorderLayout.WEST);
                    }
                    else
                    {
                        panTopMenu.add(ccLogoutButton, UIBorderLayout.EAST);
                    }
                }
                
                panTopArea.add(panTopMenu, UIBorderLayout.SOUTH);
                // In the maximized state the top menu stays hidden.
                panTopMenu.setVisible(!bIsMaxState);
            }
        }
        else
        {
            // Docking happens when toggling is allowed or the menu is detached. Any open overlay
            // is closed first, and logout returns to the options panel.
            if (bToggleAllowed || contMenu.getParent() == null)
            {
                // Desktop
                setOverlayMenuVisible(false);
                
                if (isItemVisible(USER_LOGOUT))
                {
                    panTopMenu.remove(ccLogoutButton);
                    
                    // On the right in Full mode logout goes first, otherwise last.
                    if (bMenuRight && pMode != LayoutMode.Small)
                    {
                        vlOptions.addComponent(butLogout, 0);
                    }
                    else
                    {
                        vlOptions.addComponent(butLogout);
                    }
                }
                
                vlOptions.setVisible(true);
                panTopArea.remove(panTopMenu);
                
                if (bMenuRight)
                {
                    conAppPane.add(contMenu, UIBorderLayout.EAST);
                }
                else
                {
                    conAppPane.add(contMenu, UIBorderLayout.WEST);
                }
            }
        }
    }

    /**
     * Puts the layout mode parameter.
     */
    private void updateLauncherParameter()
    {
        UILauncher launcher = ((Application)getApplication()).getLauncher();
        launcher.setParameter(PARAM_LAYOUTMODE, layoutMode.toString());
    }
    
    /**
     * Sets the font sizes and so on for menu controls like panels, labels, buttons and so on.
     * 
     * @param pMode the layout mode
     */
    protected void updateStyles(LayoutMode pMode)
    {
        if (pMode == LayoutMode.Small || layoutMode == LayoutMode.Mini)
        {
            Style.addStyleNames(lblTitle, "small");
            Style.addStyleNames(butHome, "small");
            Style.addStyleNames(butReload, "small");
            Style.addStyleNames(butExpand, "small");
            
            if (butLogout != null)
            {
                butLogout.addStyleName("small");
            }
            if (csslScreenArea != null)
            {
                csslScreenArea.addStyleName("small");
                if (layoutMode == LayoutMode.Mini)
                {
                    csslScreenArea.addStyleName("mini");
                }
                else
                {
                    csslScreenArea.removeStyleName("mini");
                }
            }
            
            Style.addStyleNames(panTopArea, "small");
            
            if (layoutMode == LayoutMode.Mini)
            {
                Style.addStyleNames(panTopArea, "mini");
            }
            else
            {
                Style.removeStyleNames(panTopArea, "mini");
            }
            Style.addStyleNames(panHeader, "small");
        }
        else
        {
            Style.removeStyleNames(lblTitle, "small");
            Style.removeStyleNames(butHome, "small");
            Style.removeStyleNames(butReload, "small");
            Style.removeStyleNames(butExpand, "small");

            if (butLogout != null)
            {
                butLogout.removeStyleName("small");
            }
            if (csslScreenArea != null)
            {
                csslScreenArea.removeStyleName("small");
                csslScreenArea.removeStyleName("mini");
            }

            Style.removeStyleNames(panTopArea, "small");
            Style.removeStyleNames(panTopArea, "mini");
            Style.removeStyleNames(panHeader, "small");
        }
    }
    
    /**
     * Sets option button title according to the layout mode small.
     * 
     * @param pButton the button
     */
    protected void configureButton(IButton pButton)
    {
        if (pButton == null)
        {
            return;
        }

        if (hmpButtons == null)
        {
            hmpButtons = new HashMap<IButton, String>();
        }
        
        // Texts shrink in Small, and in Mini only when the top menu can't be toggled.
        if (layoutMode == LayoutMode.Small || (!isTopMenuToggleAllowed() && layoutMode == LayoutMode.Mini))
        {
            // The original text is stored once, so repeated resizes never shorten an already
            // shortened text.
            if (!hmpButtons.containsKey(pButton))
            {
                String sText = pButton.getText();
                
                IImage image = pButton.getImage();

                if (image != null)
                {
                    // An image button loses its text. A min-width of the image width is set on the
                    // caption, and the attribute is kept so it can be removed later.
                    hmpButtons.put(pButton, sText);
                
                    pButton.setToolTipText(tooltip(sText));
                    // to minimize width, we have to hide the text here
                    pButton.setText(null);
                    
                    // CSS hack for help
                    CssExtensionAttribute att = new CssExtensionAttribute("min-width", "" + image.getWidth() + "px", "v-button-caption", CssExtensionAttribute.SEARCH_DOWN);
                    
                    ((VaadinButton)((UIButton)pButton).getUIResource()).getCssExtension().addAttribute(att);
                    
                    ((UIButton)pButton).putObject("cssattrib", att);
                }
                else if (sText != null && sText.length() > 5)
                {
                    // Texts longer than 5 characters are translated first and then shortened.
                    hmpButtons.put(pButton, sText);
                    
                    pButton.setToolTipText(tooltip(sText));
                    
                    if (pButton instanceof UIComponent)
                    {
                        pButton.setText(StringUtil.getShortenedWords(((UIComponent)pButton).translate(sText), 2));
                    }
                    else
                    {
                        TranslationMap trans = getApplication().getLauncher().getTranslation();
                 
                        pButton.setText(StringUtil.getShortenedWords(trans != null ? trans.translate(sText) : sText, 2));
                    }
                }        
                
                Style.addStyleNames(pButton, "small");
            }
        }
        else
        {
            // Only buttons with a stored text are restored. The caption width attribute added
            // above is removed again.
            if (hmpButtons.containsKey(pButton))
            {
                pButton.setToolTipText(null);
                pButton.setText(hmpButtons.remove(pButton));
                
                Style.removeStyleNames(pButton, "small");
                
                CssExtensionAttribute att = (CssExtensionAttribute)((UIButton)pButton).getObject("cssattrib");
                if (att != null)
                {
                    ((VaadinButton)((UIButton)pButton).getUIResource()).getCssExtension().removeAttribute(att);
                }
            }
        }
    }
    
    /**
     * Sets group label text according to the layout mode small.
     * 
     * @param pGroup the group label
     */
    protected void configureGroup(UIPanel pGroup)
    {
        if (pGroup == null)
        {
            return;
        }
        
        if (hmpLabels == null) 
        {
            hmpLabels = new HashMap<ILabel, String>();
        }
        
        // Group labels shrink only in Small, while the side style applies in both Small and Mini.
        boolean bSmallLabels = layoutMode == LayoutMode.Small;
        
        if (layoutMode == LayoutMode.Small || layoutMode == LayoutMode.Mini)
        {
            if (bMenuRight)
            {
                Style.addStyleNames(pGroup, "right_small");
            }
            else
            {
                Style.addStyleNames(pGroup, "left_small");
            }
        }
        else
        {
            if (bMenuRight)
            {
                Style.removeStyleNames(pGroup, "right_small");
            }
            else
            {
                Style.removeStyleNames(pGroup, "left_small");
            }
        }
        
        ILabel label = (ILabel)pGroup.getComponent(0);
        
        if (bSmallLabels) 
        {        
            if (!hmpLabels.containsKey(label))
            {            
                String sText = label.getText();
                // Labels of up to 5 characters are kept as they are.
                if (sText != null && sText.length() > 5)
                {
                    hmpLabels.put(label, sText);
                    label.setText(StringUtil.getShortenedWords(sText, 3));
                }
            }
        }
        else
        {
            if (hmpLabels.containsKey(label))
            {
                label.setText(hmpLabels.remove(label));
            }
        }        
    }
    
    /**
     * Sets the screen area style.
     * 
     * @param pStyle the CSS style name
     */
    protected void setScreenAreaStyle(String pStyle)
    {
        if (csslScreenArea != null)
        {
            csslScreenArea.setStyleName(pStyle);

            // With no open screen the desktop area gets the home desktop style.
            if (getApplication().getOpenWorkScreenCount() == 0)
            {
                csslDesktopArea.addStyleName("homedesktop");
            }

            if (panHeader == null)
            {
                csslScreenArea.addStyleName("noheader");
            }
        }
    }
    
    /**
     * Gets whether the overlay menu is visible or not.
     * 
     * @return <code>true</code> if the overlay menu is visible, otherwise <code>false</code>
     */
    public boolean isOverlayMenuVisible()
    {
        return  contMenu != null && contMenu.getStyle().containsStyleName("appmenu-visible");
    }
    
    /**
     * Show overlayed menu, especially necessary for mobile devices.
     * 
     * @param pVisible its visibility
     */
    protected void setOverlayMenuVisible(boolean pVisible)
    {
        // Without top menu toggling there is never an overlay menu.
        if (!isTopMenuToggleAllowed())
        {
            return;
        }

        IContainer conAppPane = getApplication().getApplicationPane();
        
        // The glass pane is created lazily. A click on it, or on an empty spot of the top menu
        // center, closes the overlay.
        if (cssGlass == null)
        {
            cssGlass = new CssLayout();
            cssGlass.setSizeFull();
            cssGlass.setStyleName("glasspane");
            cssGlass.addLayoutClickListener(new LayoutEvents.LayoutClickListener()
            {
                public void layoutClick(LayoutEvents.LayoutClickEvent pEvent)
                {
                    if (isOverlayMenuVisible())
                    {
                        setOverlayMenuVisible(false);
                    }
                }
            });
            ((VaadinBorderLayout)((UIBorderLayout)panTopMenu.getLayout()).getUIResource()).getCenterLayout().addLayoutClickListener(new LayoutEvents.LayoutClickListener()
            {
                public void layoutClick(LayoutEvents.LayoutClickEvent pEvent)
                {
                    if (pEvent.getClickedComponent() == null && isOverlayMenuVisible())
                    {
                        setOverlayMenuVisible(false);
                    }
                }
            });
        }
        
        // The glass is added before the menu, so the menu lies on top of it.
        if (pVisible)
        {
            ((SimplePanel)conAppPane.getResource()).addComponent(cssGlass);
            ((SimplePanel)conAppPane.getResource()).addComponent((Component)contMenu.getResource());
            contMenu.addNotify();

            if (bMenuRight)
            {
                Style.addStyleNames(contMenu, "appmenu-visible", "appmenu-visible_right");
            }
            else
            {
                Style.addStyleNames(contMenu, "appmenu-visible");
            }
        }
        else if (cssGlass.getParent() != null)
        {
            ((SimplePanel)conAppPane.getResource()).removeComponent(cssGlass);
            ((SimplePanel)conAppPane.getResource()).removeComponent((Component)contMenu.getResource());
            
            Style.removeStyleNames(contMenu, "appmenu-visible", "appmenu-visible_right");
        }
    }
    
    /**
     * Shows the login glas pane or not. Necessary that no screen is usable and visible without
     * being logged in.
     * 
     * @param pVisible the login glass visibility
     */
    protected void setLoginGlassVisible(boolean pVisible)
    {
        IContainer conAppPane = getApplication().getApplicationPane();
        
        if (cssLoginGlass == null)
        {
            cssLoginGlass = new CssLayout();
            cssLoginGlass.setSizeFull();
            cssLoginGlass.setStyleName("glasspane-login");
            cssLoginGlass.setId("glasspane-login");
        }
        
        // The login glass is inserted as the first child of the application pane.
        if (pVisible)
        {
            ((SimplePanel)conAppPane.getResource()).addComponent(cssLoginGlass, 0);
        }
        else if (cssLoginGlass.getParent() != null)
        {
            ((SimplePanel)conAppPane.getResource()).removeComponent(cssLoginGlass);
        }
    }
    
    /**
     * Creates a tooltip text if not a mobile app.
     * 
     * @param pText input text
     * @return on mobile <code>null</code>, otherwise the input text
     */
    protected String tooltip(String pText)
    {
        if (!bMobile)
        {
            return pText;
        }
        
        return null;
    }
    
    /**
     * Resets open automatically the welcome and home screen.
     */
    private void resetOpenLaunchScreen()
    {
        // Saved values are restored once and cleared, so the second call does nothing.
        if (bOpenWelcomeScreen != null)
        {
            getApplication().setOpenWelcomeScreenEnabled(bOpenWelcomeScreen);
            bOpenWelcomeScreen = null;
        }
        if (bOpenHomeScreen != null)
        {
            getApplication().setOpenHomeScreenEnabled(bOpenHomeScreen);
            bOpenHomeScreen = null;
        }
    }
    
    /**
     * Adds an option to the header options.
     * @param pComponent the option component
     */
    public void addOption(UIComponent pComponent)
    {
        panHeaderOptions.add(pComponent);
    }

    /**
     * Removes an option from the header options.
     * @param pComponent the option component
     */
    public void removeOption(UIComponent pComponent)
    {
        panHeaderOptions.remove(pComponent); 
    }    
    
    /**
     * Shows the home desktop.
     * 
     * @param pProjX {@link ProjX} application object
     */
    private void showHomeDesktop(ProjX pProjX)
    {
        if (csslDesktopArea != null)
        {
            csslDesktopArea.addComponent((SingleComponentContainer)pProjX.getDesktopPane().getResource());
            csslDesktopArea.addStyleName("homedesktop");
        }
    }

    //-----------------------------------------------------------------------------------------------
    // Implementation - events

    /**
     * Updates the standard elements, maybe necessary after a language change.
     * 
     * @param pProjX {@link ProjX} application object
     */
    public void doUpdateLanguage(ProjX pProjX)
    {
        TranslationMap tmap = pProjX.getLauncher().getTranslation();
        
        if (panHeader != null)
        {
            panHeader.setTranslation(tmap);
        }
        if (panScreenList != null)
        {
            panScreenList.setTranslation(tmap);
        }
        
        if (tmap != null && butLogout != null)
        {
            butLogout.setDescription(tmap.translate("Logout"));
        }
        if (mbSettings != null)
        {
            mbSettings.setTranslation(tmap);
        }
    }
    
    /**
     * Event executed when work screen is selected.
     * 
     * @param pEvent screed selected event
     */
    public void doSelect(UIActionEvent pEvent)
    {
        clearMenuSelection();
        
        if (pEvent != null)
        {
            UIButton but = (UIButton)pEvent.getSource();
            
            if (but != null)
            {
                Style.addStyleNames(but, "selected");
            }
        }
    }

    /**
     * Event executed on reload of datasource screen container.
     * 
     * @param pEvent event action
     * @throws Throwable if reload fails
     */
    public void doReload(UIActionEvent pEvent) throws Throwable
    {
        ProjX projx = getApplication();

        IContent content = projx.getContent(((WebWorkScreenManager)getApplication().getWorkScreenManager()).getActiveContainer());
        
        if (content != null)
        {
            ((DataSourceWorkScreen)content).reload();
        }
    }

    /**
     * Event executed on save of datasource screen container.
     * 
     * @param pEvent event action
     * @throws Throwable if saving errors occur
     */
    public void doSave(UIActionEvent pEvent) throws Throwable
    {
        ProjX projx = getApplication();

        IContent content = projx.getContent(((WebWorkScreenManager)getApplication().getWorkScreenManager()).getActiveContainer());
        
        if (content != null)
        {
            ((DataSourceWorkScreen)content).save();
        }
    }   
    
    /**
     * Shows the home view.
     * 
     * @param pEvent event action
     * @throws Throwable forwards
     */
    public void doHome(UIActionEvent pEvent) throws Throwable
    {
        boolean bNavi = isNavigationEnabled();
        
        if (bNavi)
        {
            // The navigator is disabled while screens close, so each close does not update the
            // fragment. It is re-enabled in finally.
            try
            {
                // prevents multiple updateFragment
                navigator.setEnabled(false);
                showDesktop();
            }
            finally
            {
                navigator.setEnabled(true);
            }
            // ensures header and navigation identity.
            bIgnoreShowDesktop = true;
            // showView would otherwise run showDesktop a second time; now it only records the home
            // view.
            try
            {
                navigator.showView(VIEW_HOME);
            }
            finally
            {
                bIgnoreShowDesktop = false;
            }
        }
        else
        {
            showDesktop();
        }
    }
    
    /**
     * Show the desktop.
     * 
     * @throws Throwable if errors occur
     */
    private void showDesktop() throws Throwable
    {
        // This is set while doHome lets the navigator record the home view.
        if (bIgnoreShowDesktop)
        {
            return;
        }

        setOverlayMenuVisible(false);
        if (isNavigationEnabled())
        {
            navigator.reset();
        }
        
        ProjX projx = getApplication();
        
        projx.doCloseAllMessages();
        projx.doCloseAllContents(null);
        
        // The home desktop is shown only when every screen actually closed.
        if (projx.getOpenWorkScreenCount() == 0)
        {
            showHomeDesktop(projx);
            setTitle(projx.getName());
            doSelect(null);
            resetViewState();
        }        
    }
    
    /**
     * Expand.
     * 
     * @param pEvent event action
     */
    public void doExpand(UIActionEvent pEvent)
    {
        ProjX projx = getApplication();

        IContent content = projx.getContent(((WebWorkScreenManager)getApplication().getWorkScreenManager()).getActiveContainer());

        if (content != null && content instanceof IExpandableView)
        {
            IExpandableView eview = (IExpandableView) content;
            
            try
            {
                switch (eview.getViewState())
                {
                    // Minimum falls through, so both Minimum and Maximimum return to Default. Any
                    // failure while changing state is ignored.
                    case Minimum :

                    case Maximimum :
                        eview.setViewState(IExpandableView.ExpandableViewState.Default);
                        
                        resetViewState();
                        
                        break;
                        
                    default :
                        eview.setViewState(IExpandableView.ExpandableViewState.Maximimum);
                        
                        setMaxViewState();
                }
            }
            catch (Throwable e)
            {
                // ignore
            }
        }
        else
        {
            // A screen without expandable view only switches the whole layout between maximized
            // and normal.
            if (bIsMaxState)
            {
                if (layoutMode != LayoutMode.Small && layoutMode != LayoutMode.Mini)
                {
                    super.setItemVisible("Option/Expand", false);
                }
                resetViewState();
            }
            else
            {                
                setMaxViewState();
            }
        }
    }

    /**
     * Executed on successful login of user.
     * 
     * @param pApplication application object
     */
    public void doAfterLogin(RemoteApplication pApplication)
    {
        if (butLogout != null)
        {
            butLogout.setEnabled(true);
            butToggleMenu.setEnabled(true);
        }
        if (mbSettings != null)
        {
            mbSettings.setEnabled(true);
        }
        
        // The login glass is removed before the navigator restores a view.
        setLoginGlassVisible(false);
        updateLauncherParameter();
        
        if (isNavigationEnabled())
        {
            navigator.showViewAfterLogin();
        }
        
        // The welcome and home settings are restored only after the navigator has shown the
        // remembered view.
        resetOpenLaunchScreen();
        
        setItemVisible("Edit/Save", 
                       getApplication().getLauncher().getParameterAsBoolean("Application.Menu.save.visible", true));
        
        // Forcing rebuilds the menu position even if the mode did not change.
        updateSize(getApplication().getLauncher(), true);

        Style.removeStyleNames(pApplication.getApplicationPane(), "login");
    }

    /**
     * Executed before logout of user.
     */
    public void doBeforeLogout()
    {
        setOverlayMenuVisible(false);
        resetOpenLaunchScreen();
    }

    /**
     * Executed on successful logout of user.
     * 
     * @param pApplication application object
     */
    public void doAfterLogout(RemoteApplication pApplication)
    {
        if (butLogout != null)
        {
            butLogout.setEnabled(false);
            butToggleMenu.setEnabled(false);
        }
        if (mbSettings != null)
        {
            mbSettings.setEnabled(false);
        }
        
        ProjX projx = getApplication();
        
        showHomeDesktop(projx);
        setTitle(projx.getName());
        resetViewState();
        
        // The glass covers the application until the next login.
        setLoginGlassVisible(true);
        
        Style.addStyleNames(projx.getApplicationPane(), "login");
        
        // The navigator is checked directly, because disabled navigation still needs its history
        // cleared.
        if (navigator != null)
        {
            navigator.showViewAfterLogout();
        }
    }
    
    /**
     * Event executed before a work screen close.
     * 
     * @param pEvent work screen event
     */
    public void doBeforeCloseWorkScreen(WorkScreenEvent pEvent)
    {
        if (isNavigationEnabled())
        {
            IWorkScreen wosc = pEvent.getWorkScreen();
            wosc.setParameter("#MODALITY", isModal(pEvent.getApplication(), wosc));
        }
    }

    /**
     * Event executed after a work screen close.
     * 
     * @param pEvent work screen event
     */
    public void doAfterCloseWorkScreen(WorkScreenEvent pEvent)
    {
        // Runs later, when the closed screen no longer counts as open.
        UIComponent.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                ProjX projx = pEvent.getApplication();
                
                if (projx.getOpenWorkScreenCount() == 0)
                {
                    showHomeDesktop(projx);
                    
                    if (layoutMode == LayoutMode.Small || layoutMode == LayoutMode.Mini)
                    {
                        setItemVisible("Option/Expand", false);
                        resetViewState();
                    }
                        
                    clearMenuSelection();
                }
                else if (layoutMode == LayoutMode.Small || layoutMode == LayoutMode.Mini)
                {
                    setItemVisible("Option/Expand", true);
                }
            }
        });
        
        ProjX projx = pEvent.getApplication();
        
        if (isNavigationEnabled())
        {
            // Closes during logout or close-all do not touch the history.
            if (projx.isLoggingOut() == false &&
                projx.isClosingAll() == false)
            {
                if (projx.isOpeningWorkScreen() == false)
                {
                    // A navigable screen steps back in history when it was the last one. A modal
                    // or non-navigable screen drops its "!" entry instead.
                    if (Boolean.TRUE.equals(pEvent.getWorkScreen().getParameter("#NAVIGATABLE")))
                    {
                        if (projx.getOpenWorkScreenCount() == 0)
                        {
                            // because of the below invokeLater, the switch needs to be done first.
                            navigator.previous();
                        }
                    }
                    else
                    {
                        navigator.closedWorkScreen(pEvent.getWorkScreen());
                    }
    
                    // After the step the desktop view is recorded if nothing is open.
                    UIComponent.invokeLater(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (projx.getOpenWorkScreenCount() == 0)
                            {
                                navigator.showView(VIEW_DESKTOP);
                            }
                        }
                    });
                }
                else
                {
                    // intermediate exit, i.e. open a new screen from a screen without host/desktop.
                    UIComponent.invokeLater(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (projx.getOpenWorkScreenCount() == 0)
                            {
                                navigator.showView(VIEW_HOME);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Event executed before a work screen open.
     * 
     * @param pEvent work screen event
     */
    public void doBeforeOpenWorkScreen(WorkScreenEvent pEvent)
    {
        if (isOverlayMenuVisible())
        {
            // close pop-up
            setOverlayMenuVisible(false);
        }
    }
    
    /**
     * Gets whether the given screen is shown modal.
     * 
     * @param pProjX the application
     * @param pScreen the work screen
     * @return <code>true</code> if the screen is modal, <code>false</code> otherwise
     */
    private boolean isModal(ProjX pProjX, IWorkScreen pScreen)
    {
        return pScreen.isModal() || pProjX.getWorkScreenManager().isModal(pProjX.getContainer(pScreen));
    }
    
    /**
     * Event executed after a work screen open.
     * 
     * @param pEvent work screen event
     */
    public void doAfterOpenWorkScreen(WorkScreenEvent pEvent)
    {       
        try
        {
            if (layoutMode == LayoutMode.Small || layoutMode == LayoutMode.Mini)
            {
                setItemVisible("Option/Expand", true);
            }
            
            // A modal screen keeps the home desktop style.
            if (!isModal(pEvent.getApplication(), pEvent.getWorkScreen()))
            {
                csslDesktopArea.removeStyleName("homedesktop");
            }
            
            VaadinUI.forceLayout();
        }
        finally
        {
            // The navigator is informed in finally, so the history is updated even when the layout
            // step fails.
            IWorkScreen screen = pEvent.getWorkScreen();
            
            if (isNavigationEnabled())
            {
                navigator.openedWorkScreen(screen);
            }
        }
    }
    
    /**
     * Event executed on resize of launcher.
     * 
     * @param pEvent component event
     */
    public void doLauncherResized(UIComponentEvent pEvent)
    {
        updateSize((ILauncher)pEvent.getSource(), false);
    }
    
    /**
     * Event executed on toggle menu state.
     */
    public void doToggleMenu()
    {
        setOverlayMenuVisible(!isOverlayMenuVisible());
    }
    
    /**
     * Pass additional client infos to the server. Current infos: mobile client or not.
     * 
     * @param pProjX application object
     * @param pConnection the connection
     * @throws Throwable if errors occur
     */
    public void doBeforeOpenConnection(ProjX pProjX,
                                       AbstractConnection pConnection) throws Throwable
    {
        ILauncher launcher = getApplication().getLauncher();
        // Raw parameter values are passed on and may be null.
        pConnection.setProperty("client.mobile", launcher.getParameter("Web.mobile"));
        pConnection.setProperty("client.mobile.phone", launcher.getParameter("Web.mobile.phone"));
        pConnection.setProperty("client.mobile.tablet", launcher.getParameter("Web.mobile.tablet"));
    }
    
    /**
     * Sets the application pane as content of the UI.
     * 
     * @param pProjX application object
     */
    public void doBeforeNotifyVisible(ProjX pProjX)
    {
        ((UI)pProjX.getLauncher().getResource()).setContent((Component)pProjX.getApplicationPane().getResource());
    }
    
    /**
     * Whether to show the navigation label on the menu (default = true). 
     * Overwrite this method to change the menu.
     * 
     * @return always true
     */
    protected boolean isNavigationLabelVisible()
    {
        return true;
    }
    
    /**
     * Whether it is allowed to toggle the menu at the top. 
     * Overwrite this method to change the menu.
     * 
     * @return always true
     */
    protected boolean isTopMenuToggleAllowed()
    {
        return true;
    }
    
    /**
     * Returns whether the menu should be placed at the right side.
     * @return <code>true</code> if the menu is on the right side, <code>false</code> otherwise
     */
    protected boolean isMenuPositionRight()
    {
        return bMenuRight;
    }
    
    /**
     * Sets the work screen groups visible or not. 
     * 
     * @param pVisible <code>true</code> if work screen groups are visible, <code>false</code> otherwise
     */
    public void setMenuGroupVisible(boolean pVisible)
    {
        bMenuGroupVisible = pVisible;
        for (Map.Entry<String, UIPanel> entry : htMenuGroups.entrySet())
        {
            entry.getValue().getComponent(0).setVisible(bMenuGroupVisible);
        }
    }
    
    /**
     * Shows/Hides the glass pane above {@link #contMenu}.
     * 
     * @param pVisible <code>true</code>, for visibility, otherwise <code>false</code>
     */
    public void setMenuGlassVisible(boolean pVisible)
    {
        if (contMenu != null && cssMenuGlass != null)
        {
            if (pVisible)
            {
                ((SimplePanel)contMenu.getResource()).addComponent(cssMenuGlass);
            }
            else
            {
                ((SimplePanel)contMenu.getResource()).removeComponent(cssMenuGlass);
            }
        }        
    }
    
    /**
     * Gets whether the menu glass pane is currently visible or not.
     * 
     * @return <code>true</code>, if menu glass pane is shown, <code>false</code> otherwise
     */
    public boolean isMenuGlassVisible()
    {
        return cssMenuGlass != null && cssMenuGlass.getParent() != null;
    }
    
    /**
     * Shows/Hides the glass pane above {@link #csslScreenArea}.
     * 
     * @param pVisible <code>true</code>, for visibility, otherwise <code>false</code>
     */
    public void setScreenAreaGlassVisible(boolean pVisible)
    {
        if (csslScreenArea != null && cssScreenAreaGlass != null)
        {
            if (pVisible)
            {
                csslScreenArea.addComponent(cssScreenAreaGlass);
            }
            else
            {
                csslScreenArea.removeComponent(cssScreenAreaGlass);
            }
        }        
    }
    
    /**
     * Gets whether the screen area glass pane is currently visible or not.
     * 
     * @return <code>true</code>, if screen area glass pane is shown, <code>false</code> otherwise
     */
    public boolean isScreenAreaGlassVisible()
    {
        return cssScreenAreaGlass != null && cssScreenAreaGlass.getParent() != null;
    }
    
    /**
     * Shows/Hides the glass pane above {@link #csslDesktopArea}.
     * 
     * @param pVisible <code>true</code>, for visibility, otherwise <code>false</code>
     */
    public void setDesktopGlassVisible(boolean pVisible)
    {
        if (csslDesktopArea != null && cssDesktopGlass != null)
        {
            if (pVisible)
            {
                csslDesktopArea.addComponent(cssDesktopGlass);
            }
            else
            {
                csslDesktopArea.removeComponent(cssDesktopGlass);
            }
        }        
    }
    
    /**
     * Gets whether the desktop glass pane is currently visible or not.
     * 
     * @return <code>true</code>, if desktop glass pane is shown, <code>false</code> otherwise
     */
    public boolean isDesktopGlassVisible()
    {
        return cssDesktopGlass != null && cssDesktopGlass.getParent() != null;
    }
    
    /**
     * Shows/Hides the glass pane above {@link #panHeaderOptions}.
     * 
     * @param pVisible <code>true</code>, for visibility, otherwise <code>false</code>
     */
    public void setHeaderOptionsGlassVisible(boolean pVisible)
    {
        if (panHeaderOptions != null && cssHeaderOptionsGlass != null)
        {
            if (pVisible)
            {
                ((SimplePanel)panHeaderOptions.getResource()).addComponent(cssHeaderOptionsGlass);
            }
            else
            {
                ((SimplePanel)panHeaderOptions.getResource()).removeComponent(cssHeaderOptionsGlass);
            }
        }        
    }
    
    /**
     * Gets whether the header glass pane is currently visible or not.
     * 
     * @return <code>true</code>, if header glass pane is shown, <code>false</code> otherwise
     */
    public boolean isHeaderGlassVisible()
    {
        return cssHeaderOptionsGlass != null && cssHeaderOptionsGlass.getParent() != null;
    }
    
    /**
     * Gets whether the menu group is visible or not.
     * @return <code>true</code> if the menu groups are visible, <code>false</code> otherwise
     */
    public boolean isMenuGroupVisible()
    {
        return bMenuGroupVisible;
    }
    
    /**
     * Creates and returns a button with behavior like the home standard button.
     * @return the created button
     */
    protected UIButton createHomeButton()
    {
        UIButton button = new UIButton();
        button.setEnabled(false);
        button.setToolTipText(tooltip("Home"));
        if (isNavigationEnabled())
        {
            button.setActionCommand(VIEW_HOME);
            button.eventAction().addListener(this, "doHome");
        }
        else
        {
            button.eventAction().addListener(this, "doHome");
        }
        return button;
    }
    
    /**
     * Gets whether navigation is currently allowed or is available.
     * 
     * @return <code>true</code> if navigation can be done, otherwise <code>false</code>
     */
    public boolean isNavigationEnabled()
    {
        return navigator != null && bNavigationEnabled;
    }

    /**
     * Sets the screen navigation or not. Must be called before the menu will be present.
     * 
     * @param pEnabled <code>true</code> allows the navigation.
     * @throws UnsupportedOperationException If the method is not called before the menu was created.
     */
    public void setNavigationEnabled(boolean pEnabled)
    {
        // Once a screen item exists, listeners are already bound for one mode, so switching is
        // refused.
        if (!bAllowNavigatorSwitching)
        {
            throw new UnsupportedOperationException("It's not possible to en/disable the navigation because the menu is already created!"); 
        }
        
        bNavigationEnabled = pEnabled;
    }
    
    /**
     * Gets whether navigation is enabled for the given screen. 
     * 
     * @param pScreen the given screen
     * @return true if navigation is enabled for the screen,
     * false if navigation is not enabled for the screen
     */
    protected boolean isNavigationEnabled(IWorkScreen pScreen)
    {
        if (pScreen == null)
        {
            return false;
        }
        if (!isNavigationEnabled())
        {
            return false;
        }
        if (isModal(getApplication(), pScreen))
        {
            // always the default screen handling by default
            return false;
        }
        // A screen opts out by interface, by annotation or by parameter.
        boolean bInterface = pScreen instanceof IIgnoreNavigation;
        boolean bAnnotation = pScreen.getClass().isAnnotationPresent(IgnoreNavigation.class);
        boolean bParameter = isNavigationParameterEnabled(pScreen.getParameter("#IGNORENAVIGATION"));        
        
        return !bInterface && !bAnnotation && !bParameter;
    }
    
    /**
     * Gets whether navigation is enabled for the given class.
     * 
     * @param pClassName the given class.
     * @return true if navigation is enabled for the screen,
     * false if navigation is not enabled for the screen.
     */
    private boolean isNavigationEnabled(String pClassName)
    {
        if (pClassName == null || pClassName.length() == 0)
        {
            return false;
        }

        ProjX projx = getApplication();
        IWorkScreenLoader wsloader = projx.getWorkScreenLoader();
        ClassLoader loader;
        if (wsloader != null)
        {
            loader = wsloader.getWorkScreenClassLoader(projx);
        }
        else
        {
            loader = ResourceUtil.getResourceClassLoader(projx);
        }
        Class<?> clazz;
        try
        {
            // The class is loaded without running static initializers. Load failures are logged at
            // debug level and count as not navigable.
            clazz = Class.forName(pClassName, false, loader);
            return !clazz.isAnnotationPresent(IgnoreNavigation.class) && !IIgnoreNavigation.class.isAssignableFrom(clazz);
        }
        catch (Throwable th)
        {
            debug(th);
            return false;
        }
    }
    
    /**
     * Gets whether navigation is enabled for given parameter object.
     * 
     * @param pValue the parameter object
     * @return true if navigation is enabled for the parameter,
     * false if navigation is not enabled for the parameter
     */
    private boolean isNavigationParameterEnabled(Object pValue)
    {
        // Accepts Boolean.TRUE or any value whose text is "true" in any case.
        return pValue != null && (Boolean.TRUE.equals(pValue) || Boolean.parseBoolean(pValue.toString())); 
    }

    /**
     * The navigator for screen history. 
     * 
     */
    private final class WorkScreenNavigator implements IActionListener, Page.PopStateListener, ITabActivatedListener
    {

        //~ Instance/static variables ------------------------------------------------------------
        /** The ui instance for fragment handling. */
        private UI ui;
        
        /** The page instance for fragment handling. */
        private Page page;
        
        /** The current view name. */
        private String sCurrentFragment;
        
        /** The view name which is currently shown. */
        private String sTempFragment;
        
        /** The view history. */
        private ArrayUtil<String> liViewStack = new ArrayUtil<String>();
        
        /** The view name requested before login. */
        private String sPreLoginViewName;
        
        /** View position. */
        private int iViewPos = -1;
        
        /** Flag for avoiding multiple view changes, especially in uriChanged. */
        private boolean bOpeningWorkScreen = false;
        
        /** Flag for avoiding historic changes. */
        private boolean bIgnoreStack = false;

        /** Flag for avoiding fragment updates. */
        private boolean bNavigationActive = false;


        /** Flag whether to ignore navigation or not. */
        private boolean bEnabled = true;
        
        /** Handle tabs automatically. */
        private boolean bUseTabset = false;
        
        /** Prevents multiple fragment handling. */
        private boolean bIgnoreTabActivated = false;

        //~ Constructors -------------------------------------------------------------------------
        /**
         * Creates an instance of {@link WorkScreenNavigator} for the current ui instance.
         */
        public WorkScreenNavigator()
        {
            // The navigator binds to the UI current at construction and listens for browser back
            // and forward through the page.
            ui = UI.getCurrent();
            if (ui != null)
            {
                page = ui.getPage();
                if (page != null)
                {
                    page.addPopStateListener(this);
                    try
                    {
                        sPreLoginViewName = page.getUriFragment();
                    }
                    catch (Exception e)
                    {
                        error(e);
                    }                   
                }
            }
            // An empty fragment or "home" means there is nothing to restore after login.
            if (StringUtil.isEmpty(sPreLoginViewName) || VIEW_HOME.equals(sPreLoginViewName))
            {
                sPreLoginViewName = null;
            }
        }

        //~ Methods ------------------------------------------------------------------------------
       
        /**
         * Will be triggered, if the history or the url changed.<br>
         * Decides, if the ui should allow the navigation through the history or should be
         * reloaded.
         * 
         * @param pEvent the pop state event of the current application
         */
        public void uriChanged(Page.PopStateEvent pEvent)
        {
            // A disabled navigator ignores browser changes, for example while doHome closes all
            // screens.
            if (!bEnabled)
            {
                return;
            }
            
            // usually from browser history
            bIgnoreStack = true;
            // The browser already holds this entry in its own history, so nothing shown from here
            // may add a stack entry. bIgnoreStack stays set for the whole handler and is cleared
            // in finally.
            try
            {
                String sFragment;
                try
                {
                    sFragment = pEvent.getPage().getUriFragment();
                    // A missing fragment is handled as an empty string, so the string tests below
                    // need no null checks. A read failure ends the handler with the history
                    // unchanged.
                    if (sFragment == null)
                    {
                        sFragment = "";
                    }
                }
                catch (Throwable th)
                {
                    error(th);
                    return;
                }
                
                boolean bBack = false;
                // The browser's fragment is searched forward and backward from the current history
                // position. Where it is found relative to iViewPos tells whether the user went
                // back, went forward or jumped.
                int iNextPos = liViewStack.indexOf(sFragment, iViewPos);
                // checks whether we have gone back
                int iPrevPos = liViewStack.lastIndexOf(sFragment, iViewPos);
                // One step back means the fragment is the entry just before the current one and
                // does not appear ahead. A modal entry at the current position is dropped so
                // forward never returns into a closed modal screen. The drop does not shift
                // iPrevPos, which lies before it.
                if (iPrevPos >= 0 && iPrevPos == iViewPos - 1 && iNextPos < 0)
                {
                    bBack = true;
                    if (liViewStack.get(iViewPos).startsWith("!"))
                    {
                        liViewStack.remove(iViewPos);
                    }
                    iViewPos = iPrevPos;
                }
                else if (iNextPos >= 0 && iNextPos == iViewPos + 1 && iPrevPos < 0)
                {
                    // One step forward means the fragment is the next entry and does not appear
                    // behind.
                    iViewPos = iNextPos;
                }
                else if (iPrevPos >= 0 && iNextPos >= 0)
                {
                    // sFragment is found before and after the current position
                    if (iViewPos - 1 == iPrevPos)
                    {
                        // back
                        bBack = true;
                        iViewPos = iPrevPos;
                    }
                    else if (iViewPos + 1 == iNextPos)
                    {
                        // forward
                        iViewPos = iNextPos;
                    }
                    else
                    {
                        // The fragment occurs both behind and ahead, but neither occurrence is
                        // adjacent, so the position can't be derived. It is handled as a back
                        // move, with the position set to the last entry.
                        bBack = true;
                        iViewPos = liViewStack.size() - 1;
                    }
                }
                else
                {
                    // The fragment is not in the history at a usable place. A modal fragment
                    // arriving while a normal view is shown is ignored and the normal view is
                    // kept. Anything else discards the whole history.
                    if (   sCurrentFragment != null 
                        && !sCurrentFragment.startsWith("!") 
                        && sFragment.startsWith("!"))
                    {
                        // don't mess up modality while having a valid view
                        // ignore changes
                        sFragment = sCurrentFragment;
                    }
                    else
                    {
                        // completely strange situation, start over.
                        reset();
                    }
                }
                
                if (sCurrentFragment != null && sCurrentFragment.startsWith("!"))
                {
                    // When leaving a modal state for a normal view, every open screen is closed
                    // except the one whose view name matches and that is not registered under a
                    // modal fragment. When moving back into another modal fragment, only the
                    // screen stored under the current one is closed.
                    boolean bCloseAll = !sFragment.startsWith("!");
                    ProjX projx = getApplication();
                    IWorkScreen[] screens = projx.getWorkScreens();
                    if (screens != null)
                    {
                        boolean bOldEnabled = bEnabled;
                        // Navigation is switched off while closing so the close events neither
                        // change the fragment nor the history. bNavigationActive makes previous()
                        // return at once. Both flags are restored in finally even if a close
                        // throws.
                        bEnabled = false;
                        bNavigationActive = true;
                        try
                        {
                            for (IWorkScreen screen : screens)
                            {
                                if (bCloseAll)
                                {
                                    // For example, a screen of class com.x.CustomerWorkScreen
                                    // matches the fragment "Customer".
                                    if (   sFragment.equals(toViewName(screen.getClass().getName())) 
                                        && screen.getParameter("#NAVIFRAGMENT") == null)
                                    {
                                        // will be the new active current one.
                                        sCurrentFragment = sFragment;
                                    }
                                    else
                                    {
                                        projx.close(screen, true);
                                    }
                                }
                                else
                                {
                                    if (bBack && sCurrentFragment.equals(screen.getParameter("#NAVIFRAGMENT")))
                                    {
                                        projx.close(screen, true);
                                    }
                                }
                                
                            }                            
                        }
                        finally
                        {
                            bNavigationActive = false;
                            bEnabled = bOldEnabled;
                        }
                    }
                }
                
                if (sFragment.startsWith("!"))
                {
                    // modal fragments are not shown as view
                    return;
                }
                
                // handle in navigation mode, to prevent view updates.
                bNavigationActive = true;
                try
                {
                    showView(sFragment);
                }
                finally
                {
                    bNavigationActive = false;                    
                }
            }
            finally
            {
                bIgnoreStack = false;
            }
        }
        
        /**
         * Executes an action command.
         * 
         * @param pActionEvent the action event
         */
        public void action(UIActionEvent pActionEvent) throws Throwable
        {
            if (!bEnabled)
            {
                return;
            }
            
            String sClassName  = pActionEvent.getActionCommand();
            // Commands naming classes that can't be loaded or that opt out of navigation go to the
            // application's normal open handler.
            if (isNavigationEnabled(sClassName))
            {
                boolean bOldIgnoreStack = bIgnoreStack;
                bIgnoreStack = true; // to handle correctly if opened from an open screen. 
                IWorkScreen screen;
                try
                {
                    // The result is null when the navigator is disabled or already opening a
                    // screen, when the class is not a listed work screen, or when opening failed.
                    screen = openWorkScreen(sClassName);
                }
                finally
                {
                    bIgnoreStack = bOldIgnoreStack;
                }
                
                // check necessary when openWorkScreen skips internally the opening!
                if (screen != null)
                {
                    updateFragment(screen);
                }
            }
            else
            {
                getApplication().doOpenWorkScreen(pActionEvent);
            }
        }
        
        /**
         * Updates the fragment with the selected tabs of the work screen.
         * 
         * @param pTabsetEvent the tabset event
         */
        public void tabActivated(UITabsetEvent pTabsetEvent)
        {
            // This is set while updateTabset restores tabs from a URL, so restoring does not
            // rewrite the URL or the history.
            if (bIgnoreTabActivated)
            {
                return;
            }
            
            // Only once a view is in the URL. The tab suffix is recomputed from all navigable
            // tabsets of the enclosing work screen.
            if (sCurrentFragment != null)
            {
                IContainer cont = pTabsetEvent.getSource().getParent();
                while (cont != null && !(cont instanceof IWorkScreen))
                {
                    cont = cont.getParent();
                }
                if (cont != null)
                {
                    // get current work screen name part
                    String sViewName = sCurrentFragment;
                    // Strips the tab suffix, e.g. "Customer+TP=1" becomes "Customer".
                    int iPos = sViewName.indexOf("+");
                    if (iPos >= 0)
                    {
                        sViewName = sViewName.substring(0, iPos);
                    }

                    String sFragment = analyze((IWorkScreen)cont, sViewName);
                    
                    if (!CommonUtil.equals(sFragment, sCurrentFragment))
                    {
                        // Passing false fires no pop-state event, so uriChanged does not run for
                        // this programmatic change.
                        page.setUriFragment(sFragment, false);
                        sCurrentFragment = sFragment;
                        addToStack(sCurrentFragment);
                    }
                }
            }
        }
        
        /**
         * Returns the view name of the given class.
         * 
         * @param pName screen class name
         * 
         * @return screen view name
         */
        private String toViewName(String pName)
        {
            String sName = pName;
            
            // Only names with a package are shortened: "com.x.CustomerWorkScreen" becomes
            // "Customer". Null, empty, dotless names and names starting with a dot come back
            // unchanged.
            if (!StringUtil.isEmpty(sName) && pName.indexOf('.') > 0)
            {
                String[] sParts = sName.split("\\.");
                sName = sParts[sParts.length - 1];
                if (sName.endsWith("WorkScreen"))
                {
                    // 10 is the length of "WorkScreen".
                    sName = sName.substring(0, sName.length() - 10);
                }
            }
            
            return sName;
        }
        
        /**
         * Returns the class name for the view name.
         * 
         * @param pViewName view name
         * @return screen class name
         */
        private String toClassName(String pViewName)
        {
            String sViewName = pViewName;
            
            // Strips the tab suffix: "Customer+TP=1,2" becomes "Customer".
            int iPos = sViewName.indexOf("+");
            if (iPos >= 0)
            {
                sViewName = sViewName.substring(0, iPos);
            }
            
            // A view name with a dot is taken as a class name. A short name tries "Customer", then
            // "CustomerWorkScreen". Unresolved names come back unchanged and later fail the class
            // check.
            if (!StringUtil.isEmpty(sViewName) && sViewName.indexOf('.') < 0)
            {
                // short name must be converted to a class name
                String sClassName = getApplication().findWorkScreen(sViewName);
                if (sClassName == null)
                {
                    sClassName = getApplication().findWorkScreen(sViewName + "WorkScreen");
                }
                if (sClassName != null)
                {
                    return sClassName;
                }
            }
            
            return sViewName;
        }
        
        /**
         * Gets the work screen or opens it.
         * 
         * @param pClassName the screen class name
         * 
         * @return the work screen
         */
        private IWorkScreen openWorkScreen(String pClassName)
        {
            if (!bEnabled)
            {
                return null;
            }
            
            // The flag is reset in finally, so a failed open does not block later ones. Nested
            // opens caused by this one return null.
            if (bOpeningWorkScreen)
            {
                // prevents multiple opening
                return null;
            }
            
            bOpeningWorkScreen = true;
            try
            {
                ProjX projx = getApplication();
                
                // filter hacked entries.
                if (ArrayUtil.indexOf(projx.getWorkScreenClassNames(), pClassName) < 0 || !isNavigationEnabled(pClassName))
                {
                    return null;
                }

                // Only names the application lists as work screens and that allow navigation get
                // here, so a name taken from a URL fragment can't open anything else.
                try 
                {
                    return projx.openWorkScreen(pClassName);
                }
                catch (final Throwable th)
                {
                    // during application startup, opening work screens might not be possible
                    if (!((VaadinUI)projx.getLauncher().getResource()).isInitDone())
                    {
                        // Before the UI is initialized the error is raised on a later UI cycle
                        // instead of during startup.
                        UIComponent.invokeLater(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // do it delayed
                                ExceptionHandler.raise(th);
                            }
                        });                        
                    }
                    else
                    {
                        ExceptionHandler.raise(th);
                    }
                }
            }
            finally
            {
                bOpeningWorkScreen = false;
            }
            
            return null;
        }
        
        /**
         * Show the view which means, that the ui will be forced to show the shown view.
         * 
         * @param pViewName the name of the new view
         *  
         */
        public void showView(String pViewName)
        {
            if (!bEnabled)
            {
                return;
            }
            
            String sViewName = pViewName;
            // A null or empty view name means the home view.
            if (StringUtil.isEmpty(sViewName))
            {
                sViewName = VIEW_HOME;
            }
            
            // Nothing happens for the view already shown or the one being shown right now.
            // sTempFragment is set for the duration and cleared in finally, which stops recursion
            // through showDesktop or opened-screen events.
            if ((sCurrentFragment != null && sCurrentFragment.equals(sViewName)) ||
                (sTempFragment != null && sTempFragment.equals(sViewName)) 
            )
            {
                return;
            }
            
            try
            {
                // avoid vaadin update calls due to updateLayout
                sTempFragment = sViewName;
                
                // Home and desktop both show the desktop; they differ only in the fragment written
                // and stacked.
                if (sViewName.equals(VIEW_HOME))
                {             
                    try
                    {
                        // While doHome has set bIgnoreShowDesktop this returns at once, so only
                        // the fragment and history are updated.
                        showDesktop();
                        
                        // update after activating desktop, to ensure header is the last widget!
                        page.setUriFragment(sViewName, false);
                        sCurrentFragment = sViewName;
                        addToStack(sCurrentFragment);
                    }
                    catch (Throwable th)
                    {
                        ExceptionHandler.show(th);
                    }
                }
                else if (sViewName.equals(VIEW_DESKTOP))
                {             
                    try
                    {
                        showDesktop();
                        
                        // update after activating desktop, to ensure header is the last widget!
                        page.setUriFragment(sViewName, false);
                        sCurrentFragment = sViewName;
                        addToStack(sCurrentFragment);
                    }
                    catch (Throwable th)
                    {
                        ExceptionHandler.show(th);
                    }
                }
                else if (sViewName.startsWith("!"))
                {
                    // intermediate exit, ignore history and update with exit state
                    sCurrentFragment = sViewName;
                    // A modal fragment goes into the URL but never into the history.
                    page.setUriFragment(sCurrentFragment, false);
                }
                else
                {
                    String sClassName = toClassName(sViewName);

                    // open the work screen, uses navigator internally
                    if (isNavigationEnabled(sClassName))
                    {
                        IWorkScreen screen = openWorkScreen(sClassName);
                        // A screen that opts out or opens modal is not recorded. The URL is then
                        // reset to the last recorded fragment.
                        if (isNavigationEnabled(screen))
                        {
                            // The tab indices carried in the fragment are applied before the
                            // screen is marked navigable.
                            updateComponents(screen, pViewName);
                            screen.setParameter("#NAVIGATABLE", Boolean.TRUE);
                            sCurrentFragment = sViewName;
                            addToStack(sCurrentFragment);
                        }
                        // update anyway, but without new history entry.
                        page.setUriFragment(sCurrentFragment, false);
                    }
                }
            }
            finally
            {
                sTempFragment = null;
            }
        }
        
        /**
         * Updates the fragment after the opening of a screen. If the work screen is modal or not
         * in list it will be handled here.
         * 
         * @param pScreen the work screen event
         */
        public void openedWorkScreen(IWorkScreen pScreen)
        { 
            if (!bEnabled)
            {
                return;
            }
            
            if (Boolean.TRUE.equals(pScreen.getParameter("#Navigation")))
            {
                // already handled whether history update is needed.
                return;
            }
            
            // When the navigator itself is opening the screen, its caller records the fragment.
            // Here only the tab listeners are attached (null fragment).
            if (bOpeningWorkScreen)
            {
                // update modal screen and register listener.
                analyze(pScreen, null);
            }
            else
            {
                updateFragment(pScreen);
            }
        }
        
        /**
         * Updates the fragment after closing.
         * 
         * @param pScreen the work screen to be closed
         */
        public void closedWorkScreen(IWorkScreen pScreen)
        {
            if (!bEnabled)
            {
                return;
            }
            
            // Nothing is reshown while the history is empty (position -1); only the active screen
            // is updated.
            if (iViewPos >= 0)
            {
                String sView = liViewStack.get(iViewPos);
                String sOldView = sView;
                
                // A modal entry on top is removed and the position steps back to the view
                // underneath, if any.
                if (sView.startsWith("!"))
                {
                    // remove the old modal part!
                    liViewStack.remove(iViewPos--);
                    if (iViewPos >= 0)
                    {
                        sView = liViewStack.get(iViewPos);
                    }
                }

                if (iViewPos >= 0)
                {
                    ProjX projx = getApplication();

                    Boolean bAutoCloseScreen = null;

                    // When returning from a modal fragment, the underlying view is reshown without
                    // a new history entry. The application's auto-close setting is off during that
                    // call and restored in finally.
                    if (sOldView.startsWith("!"))
                    {
                        // don't update the history.
                        bIgnoreStack = true;

                        bAutoCloseScreen = projx.isAutoCloseScreen();
                        projx.setAutoCloseScreen(false);
                    }
                    
                    try
                    {
                        showView(sView);
                    }
                    finally
                    {
                        if (bAutoCloseScreen != null)
                        {
                            projx.setAutoCloseScreen(bAutoCloseScreen);
                        }
                        if (sOldView.startsWith("!"))
                        {
                            bIgnoreStack = false;
                        }
                    }
                }
            }

            updateActiveScreen();
        }
        
        /**
         * For navigation purpose.
         */
        public void showViewAfterLogin()
        {
            ProjX projx = getApplication();
            
            // A login with no open screens starts a fresh history.
            if (projx.getOpenWorkScreenCount() == 0)
            {
                reset();
            }
            
            // A fragment captured before login is shown once and then cleared, even if showing it
            // fails.
            if (sPreLoginViewName != null)
            {
                // set current view which will be shown in history state
                try
                {
                    showView(sPreLoginViewName);
                }
                catch (Throwable th)
                {
                    error(th);                    
                    ExceptionHandler.show(th);
                }
                sPreLoginViewName = null;
            }        
            else if (projx.getOpenWorkScreenCount() == 0)
            {
                // Without such a fragment, an empty workspace is reflected as the desktop view.
                page.setUriFragment(VIEW_DESKTOP, false);
            }
        }
        
        /**
         * Clears the fragment and the history after logout.
         */
        public void showViewAfterLogout()
        {
            // A fragment remembered before login is left in the URL so the next login can restore
            // it.
            if (sPreLoginViewName == null && page != null)
            {
                try
                {
                    page.setUriFragment("", false);
                }
                catch(Throwable th)
                {
                    error(th);
                }
            }
            reset();
        }
        
        /**
         * Moves one step back in history.
         */
        public void previous()
        {
            if (!bEnabled)
            {
                return;
            }
            if (bNavigationActive)
            {
                // already handled
                return;
            }
            // The current entry is removed and the position steps back. Then everything ahead is
            // cut, so after a screen closes there is no forward step into it.
            String sPreviousView = null;
            if (iViewPos >= 0)
            {
                liViewStack.remove(iViewPos--);
                if (iViewPos >= 0)
                {
                    sPreviousView = liViewStack.get(iViewPos);
                }
            }
            // remove all entries after the current position
            truncateStack();
                
            if (sPreviousView != null)
            {
                // both update and view change must be ignored, because its a designated result.
                bIgnoreStack = true;
                try
                {
                    showView(sPreviousView);
                }
                finally
                {
                    bIgnoreStack = false;
                }
            }
            else
            {
                // With no entry left there is no view to show, so only the menu selection is
                // brought in line with the open screens.
                updateActiveScreen();
            }
        }
        
        /**
         * Updates active screen and switches also to modal state.
         */
        private void updateActiveScreen()
        {
            ProjX projx = getApplication();
            
            // With exactly one open screen that one is active. Otherwise the embedded container of
            // the web work screen manager decides, and only when it is a work screen.
            if (projx.getOpenWorkScreenCount() == 1)
            {
                setActiveScreen(projx.getWorkScreens()[0]);
            }
            else
            {
                IWorkScreenManager man = projx.getWorkScreenManager();
                if (man instanceof WebWorkScreenManager)
                {
                    IContainer cont = ((WebWorkScreenManager)man).getEmbeddedContainer();
                    if (cont instanceof IWorkScreen)
                    {
                        setActiveScreen((IWorkScreen)cont);
                    }
                }              
            }
        }
        
        /**
         * Cut the stack from the current position.
         */
        private void truncateStack()
        {
            // Removes everything after the current position. For example, [a, b, c, d] at position
            // 1 becomes [a, b]. Nothing changes when the position is -1 or already on the last
            // entry.
            if (iViewPos >= 0 && iViewPos < liViewStack.size() - 1)
            {
                liViewStack.removeRange(iViewPos + 1, liViewStack.size());
            }
        }
       
        /**
         * Clears the stack.
         */
        public void reset()
        {
            // initializing the stack
            liViewStack.clear();
            iViewPos = -1;
        }
        
        /**
         * Sets the enabled state of the navigator.
         * 
         * @param pEnabled the new enabled state.
         */
        public void setEnabled(boolean pEnabled)
        {
            bEnabled = pEnabled;
        }

        /**
         * Adds the current fragment to the stack.
         * 
         * @param pSegment the last url segment
         */
        private void addToStack(String pSegment)
        {
            // After a back move, entries ahead are cut first, so the new entry always lands
            // directly after the current position.
            if (!bIgnoreStack)
            {
                // ensure that we can add at stacksize position.
                truncateStack();

                // overwrite entry
                String sLast;
                if (iViewPos >= 0)
                {
                    sLast = liViewStack.get(iViewPos);
                }
                else
                {
                    sLast = null;
                }
                // The same view is now shown modal, e.g. current entry "Customer" and segment
                // "!Customer". The entry is replaced in place instead of adding a second one.
                if (sLast != null && sLast.equals(removeModal(pSegment)))
                {
                    // the entry is already existing but needs to be replaced by modal.
                    liViewStack.set(iViewPos, pSegment);
                }
                else
                {
                    // Every shown caller passes sCurrentFragment, so this appends the given
                    // segment and moves the position onto it.
                    liViewStack.add(sCurrentFragment);
                    iViewPos++;
                }
            }
        }
        
        /**
         * Removes the modal prefix.
         * 
         * @param pSegment the segment
         * @return without the modal prefix
         */
        private String removeModal(String pSegment)
        {
            if (pSegment != null && pSegment.length() > 0 && pSegment.charAt(0) =='!')
            {
                return pSegment.substring(1);
            }
            
            return pSegment;
        }
        
        /**
         * Update the current fragment and adds it to the stack.
         * 
         * @param pScreen the current work screen event
         */
        private void updateFragment(IWorkScreen pScreen)
        {
            // A navigable screen gets its view name plus tab indices. Any other screen, such as a
            // modal one or one that opts out, gets a "!"-prefixed fragment that uriChanged never
            // shows as a view.
            if (isNavigationEnabled(pScreen))
            {
                pScreen.setParameter("#NAVIGATABLE", Boolean.TRUE);
                
                sCurrentFragment = toViewName(pScreen.getClass().getName());
             
                sCurrentFragment = analyze(pScreen, sCurrentFragment);
                page.setUriFragment(sCurrentFragment, false);
                
                addToStack(sCurrentFragment);
            }
            else
            {
                // hidden non navigation modal screen!
                sCurrentFragment = "!" + toViewName(pScreen.getClass().getName());
                
                String sSearchFragment = sCurrentFragment; 
                
                int i = 0;
                // With bIgnoreStack set, the unary plus appends the identity hash directly, e.g.
                // "!Customer" and 12345 give "!Customer12345". That makes the name distinct
                // without searching a history that must not change here.
                if (bIgnoreStack)
                {
                    sSearchFragment += + System.identityHashCode(pScreen);
                }
                else
                {
                    // find a fragment which is not yet used in the history
                    while (liViewStack.lastIndexOf(sSearchFragment, iViewPos) >= 0)
                    {
                        // Otherwise a counter suffix is raised until no entry up to the current
                        // position uses the name: "!Customer", then "!Customer-1", then
                        // "!Customer-2".
                        i++;
                        sSearchFragment = sCurrentFragment + "-" + i;
                    }                    
                }
                
                sCurrentFragment = sSearchFragment;

                // uriChanged reads this parameter to find the screen to close when the browser
                // leaves this modal fragment, so it must equal the fragment written to the URL.
                pScreen.setParameter("#NAVIFRAGMENT", sCurrentFragment);
                
                page.setUriFragment(sCurrentFragment, false);
                
                addToStack(sCurrentFragment);
            }
        }
       
        /**
         * Prints out the stack history.
         */
        public void dump()
        {
            int cnt = liViewStack.size();
            for (int i = 0; i < cnt; i++)
            {
                if (i > 0)
                {
                    System.out.print(" ");
                }
                if (i == iViewPos)
                {
                    System.out.print("[");
                }
                System.out.print(liViewStack.get(i));
                if (i == iViewPos)
                {
                    System.out.print("]");
                }                
            }
            System.out.print("\n");
            
        }
        
        //~ Additional Vaadinapps functionality --------------------------------------------------
        
        /**
         * Analyzes a screen and registers on listener for one tab.
         * 
         * @param pScreen current screen
         * @param pFragment the fragment to be extended
         * @return the extended fragment (or the root fragment if there is no change)
         */
        private String analyze(IWorkScreen pScreen, String pFragment)
        {
            // The map holds one index list per component class; only ITabsetPanel is collected so
            // far.
            HashMap<Class, StringBuilder> hmpIndex = new HashMap<Class, StringBuilder>();
            
            // analyze screens
            if (pScreen instanceof IContainer)
            {
                // A null fragment means listener registration only, and the fragment is returned
                // as null.
                analyze((IContainer)pScreen, hmpIndex, pFragment == null);
                
                if (pFragment != null)
                {
                    // remove trailing default indices
                    StringBuilder sb = hmpIndex.get(ITabsetPanel.class);
                    if (sb != null)
                    {
                        // Trailing default tabs are dropped: "1,0,0" becomes "1". "0,0" shrinks to
                        // "0" and is removed, so a screen with default tabs keeps its plain view
                        // name. The length check keeps the two-character substring valid.
                        while (sb.length() > 1 && sb.substring(sb.length() - 2).equals(",0"))
                        {
                            sb.setLength(sb.length() - 2);
                        }
                        if (sb.toString().equals("0"))
                        {
                            hmpIndex.remove(ITabsetPanel.class);
                        }
                    }

                    if (!hmpIndex.isEmpty())
                    {
                        // An empty root fragment gets no leading "+".
                        StringBuilder sbFragment = new StringBuilder(pFragment);
                        
                        for (Map.Entry<Class, StringBuilder> entry : hmpIndex.entrySet())
                        {
                            if (sbFragment.length() > 0)
                            {
                                sbFragment.append("+");
                            }
                            
                            // create a short class name
                            Class cls = entry.getKey();
                            // ITabsetPanel becomes "TabsetPanel" here. The shortened form must
                            // stay "TP", the prefix updateComponents parses, e.g.
                            // "Customer+TP=1,2".
                            String sName = cls.getSimpleName();
                             
                            if (cls.isInterface())
                            {
                                if (sName.charAt(0) == 'I')
                                {
                                    sName = sName.substring(1);
                                }
                            }
                            else if (sName.startsWith("UI"))
                            {
                                sName = sName.substring(2);
                            }

                            sbFragment.append(StringUtil.getShortenedWords(sName, 1));
                            sbFragment.append("=");
                            sbFragment.append(entry.getValue().toString());
                        }
                        
                        return sbFragment.toString();                        
                    }
                }
            } 
            
            return pFragment;
        }
        
        /**
         * Analyzes recursively a container.
         * @param pContainer container in progress
         * @param pCache cache for special components
         * @param pOnlyAddListener only add listener, leads to finished analyzation
         */
        private void analyze(IContainer pContainer, Map<Class, StringBuilder> pCache, boolean pOnlyAddListener)
        {
            IComponent comp;
            int cnt = pContainer.getComponentCount();
            
            for (int i = 0; i < cnt; i++)
            {
                comp = pContainer.getComponent(i);
                
                // Indices are appended in depth-first component order. updateTabset consumes them
                // in the same order, so both walks must stay aligned.
                if (comp instanceof ITabsetPanel && isTabNavigationEnabled((ITabsetPanel)comp))
                {
                    if (!pOnlyAddListener)
                    {
                        StringBuilder sb = pCache.get(ITabsetPanel.class);
                        if (sb == null)
                        {
                            sb = new StringBuilder();
                            pCache.put(ITabsetPanel.class, sb);
                        }
                        if (sb.length() > 0)
                        {
                            sb.append(",");
                        }
                        sb.append(((ITabsetPanel)comp).getSelectedIndex());
                    }
                    
                    ((ITabsetPanel)comp).eventTabActivated().addListener(this);
                }
                
                if (comp instanceof IContainer)
                {
                    analyze((IContainer)comp, pCache, pOnlyAddListener);
                }
                else if (comp instanceof UIComponent && ((UIComponent)comp).getUIResource() instanceof UIContainer)
                {
                    // Components whose UI resource is a container are searched as well, the same
                    // way updateTabset does.
                    analyze((IContainer)((UIComponent)comp).getUIResource(), pCache, pOnlyAddListener);
                }
            }
        }
        
        /**
         * Updates screen components with the data from fragment. Currently only ITabsetPanel is considered.
         * 
         * @param pScreen the active screen
         * @param pFragment the fragment
         */
        private void updateComponents(IWorkScreen pScreen, String pFragment)
        {
            if (pScreen instanceof IContainer)
            {
                // Part 0 is the view name and is skipped. For example, "Customer+TP=1,2" yields
                // tab indices 1 and 2.
                String[] sParts = pFragment.split("\\+");
                
                for (int i = 1; i < sParts.length; i++)
                {
                    if (sParts[i].startsWith("TP="))
                    {
                        sParts[i] = sParts[i].substring(3);
                        
                        updateTabset((IContainer)pScreen, sParts[i].split("\\,"), 0);
                    }
                }
            }
        }

        /**
         * Selects the tabs of all navigatable tabsets recursively.
         * 
         * @param pContainer container in progress
         * @param pParameter the tab indices
         * @param pPos the position of the next index
         * @return the position of the next index
         */
        private int updateTabset(IContainer pContainer, String[] pParameter, int pPos)
        {
            int iPos = pPos;
            
            IComponent comp;
            int cnt = pContainer.getComponentCount();
            
            for (int i = 0; i < cnt; i++)
            {
                comp = pContainer.getComponent(i);
                
                if (comp instanceof ITabsetPanel && isTabNavigationEnabled((ITabsetPanel)comp))
                {
                    try
                    {
                        bIgnoreTabActivated = true;
                        // When there are fewer indices than tabsets, the remaining ones go back to
                        // the first tab. A non-numeric or rejected index is swallowed.
                        if (iPos >= pParameter.length)
                        {
                            ((ITabsetPanel)comp).setSelectedIndex(0);
                        }
                        else
                        {
                            ((ITabsetPanel)comp).setSelectedIndex(Integer.parseInt(pParameter[iPos]));
                        }
                    }
                    catch (Exception e)
                    {
                        // ignore
                    }
                    finally
                    {
                        bIgnoreTabActivated = false;
                        // The index position advances even when selection failed, keeping later
                        // tabsets aligned with their indices.
                        iPos++;
                    }
                }
                
                if (comp instanceof IContainer)
                {
                    iPos = updateTabset((IContainer)comp, pParameter, iPos);
                }
                else if (comp instanceof UIComponent && ((UIComponent)comp).getUIResource() instanceof UIContainer)
                {
                    iPos = updateTabset((IContainer)((UIComponent)comp).getUIResource(), pParameter, iPos);
                }
            }
            
            return iPos;
        }
        
        /**
         * Returns whether navigation for the given tabset is activated or not.
         * 
         * @param pTabset the tabset
         * @return true, if navigation is allowed, false otherwise
         */
        private boolean isTabNavigationEnabled(ITabsetPanel pTabset)
        {
            // With tabset navigation on, tabsets take part unless they opt out by annotation or
            // parameter, and non-UIComponent tabsets never take part. With it off, tabsets must
            // opt in.
            if (bUseTabset)
            {
                return !pTabset.getClass().isAnnotationPresent(IgnoreNavigation.class) && 
                        (pTabset instanceof UIComponent && !isNavigationParameterEnabled(((UIComponent)pTabset).getObject("#IGNORENAVIGATION")));
            }
            else
            {
                return pTabset.getClass().isAnnotationPresent(AllowNavigation.class) || 
                       (pTabset instanceof UIComponent && isNavigationParameterEnabled(((UIComponent)pTabset).getObject("#ALLOWNAVIGATION")));                
            }
        }

    }
}
