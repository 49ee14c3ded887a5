package com.obnodor.mobile.api;

/**
 * Defines mobile constants for properties, framework and special IDs.
 */
public interface IMobileConstants
{
    
    //----------------------------------------------------------------------------------------------
    //Constants: Prefixes
    //----------------------------------------------------------------------------------------------
    
    /** Prefix of all mobile properties from UI-Controller. */
    public static final String PREFIX_MOBILE          = "Mobile.";
    
    /** Prefix of dynamic properties from UI-Controller. */
    public static final String PREFIX_PROPERTY        = PREFIX_MOBILE + "property.";
    
    /** Prefix of properties from clients. */
    public static final String PREFIX_CLIENT          = PREFIX_MOBILE + "client.";


    //----------------------------------------------------------------------------------------------
    //Constants: Properties
    //----------------------------------------------------------------------------------------------

    /** Property for OS name of the device, e.g. Android, iOS etc. */
    public static final String PROP_OSNAME            = PREFIX_MOBILE + "OS.name";
    
    /** Property for OS version of the device, e.g. Android 11, iOS 14.5 etc. */
    public static final String PROP_OSVERSION         = PREFIX_MOBILE + "OS.version";
    
    /** Property for the version of the application. */
    public static final String PROP_APPVERSION        = PREFIX_MOBILE + "app.version";

    /** Property for application mode, e.g. debug or release. */
    public static final String PROP_APPMODE           = PREFIX_MOBILE + "app.mode";

    /** Property for screen width, e.g. 1080 */
    public static final String PROP_SCREENWIDTH       = PREFIX_MOBILE + "screen.width";

    /** Property for screen height, e.g. 1920 */
    public static final String PROP_SCREENHEIGHT      = PREFIX_MOBILE + "screen.height";

    /** Property for device id. */
    public static final String PROP_DEVICEID          = PREFIX_MOBILE + "device.id";

    /** Property for device type, e.g. tablet or phone. */
    public static final String PROP_DEVICETYPE        = PREFIX_MOBILE + "device.type";

    /** Property for device type model, e.g. samsung or apple. */
    public static final String PROP_DEVICETYPEMODEL   = PREFIX_MOBILE + "device.type.model";

    /** Property for device mode, e.g. desktop, mobile or mobileDesktop. */
    public static final String PROP_DEVICEMODE        = PREFIX_MOBILE + "device.mode";

    /** Property for language of the client. */
    public static final String PROP_LANGUAGE          = PREFIX_MOBILE + "language";

    /** Property for generic layout of the client. */
    public static final String PROP_LAYOUT_GENERIC    = PREFIX_MOBILE + "layout.generic";

    /** Property for the technology. */
    public static final String PROP_TECHNOLOGY        = PREFIX_MOBILE + "technology";

    /** Property for the layout. */
    public static final String PROP_LAYOUT            = PREFIX_MOBILE + "layout";

    /** Property for the preserveOnReload setting of the current form. */
    public static final String PROP_PRESERVE_ON_RELOAD = PREFIX_MOBILE + "preserveOnReload";
    
    /** Property for the CloseIdleApplication setting. */
    public static final String PROP_CLOSE_IDLE_APPLICATION = PREFIX_MOBILE + "closeIdleApplication";
    
    /** Property for the interval alive. */
    public static final String PROP_ALIVE_INTERVAL    = PREFIX_MOBILE + "aliveInterval";

    /** Property to check before run events if an request is already running. */
    public static final String PROP_RUN_DETECTION     = PREFIX_MOBILE + "runDetection";

    /** Property for timeout for run events, e.g. refresh, save, before panel activated etc. */
    public static final String PROP_RUN_TIMEOUT       = PREFIX_MOBILE + "runTimeout";

    /** Property for visibility of mandatory mark in panels. */
    public static final String PROP_MANDATORY_MARK_VISIBLE = PREFIX_MOBILE + "mandatoryMarkVisible";

    /** Property for mandatory marks. */
    public static final String PROP_MANDATORY_MARK    = PREFIX_MOBILE + "mandatoryMark";

    /** Property for user restart. */
    public static final String PROP_USER_RESTART      = PREFIX_MOBILE + "userRestart";

    /** Property for Menu fold on collapse. */
    public static final String PROP_MENU_FOLD_ON_COLLAPSE = PREFIX_MOBILE + "Menu.foldOnCollapse";
    
    /** Property for the current theme. */
    public static final String PROP_THEME             = PREFIX_MOBILE + "theme";

    /** Property for the current color scheme. */
    public static final String PROP_COLORSCHEME       = PREFIX_MOBILE + "colorScheme";
    
    /** Property for dark mode from device. */
    public static final String PROP_DARKMODE          = PREFIX_MOBILE + "darkMode";


    //----------------------------------------------------------------------------------------------
    //Constants: Framework
    //----------------------------------------------------------------------------------------------
    
    /** Technology ID for react client. */
    static final String TECHNOLOGY_REACT = "react";
    
    /** Technology ID for flutter client. */
    static final String TECHNOLOGY_FLUTTER = "FlutterMobile";
    
    /** Technology ID for flutter web client. */
    static final String TECHNOLOGY_FLUTTERWEB = "FlutterWeb";
    
    
    /**
     * Device mode desktop.
     */
    static final String DEVICEMODE_DESKTOP = "desktop";
    
    /**
     * Device mode mobileDesktop.
     */
    static final String DEVICEMODE_MOBILEDESKTOP = "mobileDesktop";
    
    /**
     * Device mode mobile.
     */
    static final String DEVICEMODE_MOBILE = "mobile";
    

    //----------------------------------------------------------------------------------------------
    //Constants: Special IDs
    //----------------------------------------------------------------------------------------------

    /** ID to activate lazy loading of data. */
    public static final String LAZYLOADING_DATA       = "mobile:DATA_LAZYLOADING";

    /** ID to activate lazy loading of metadata. */
    public static final String LAZYLOADING_METADATA   = "mobile:METADATA_LAZYLOADING";

    /** ID to activate fetching of all rows. */
    public static final String FETCH_ALL              = "mobile:FETCH_ALL";
    
    /** Custom language. */
    public static final String CUSTOM_LANGUAGE        = "CUSTOM_LANGUAGE";
    
    /** Parameter/Property to define the visibility of settings from menu. */
    public static final String PARAM_MENU_USERSETTINGS_VISIBLE = "Application.Menu.usersettings.visible";

    /** Parameter/Property to define the visibility home from menu. */
    public static final String PARAM_MENU_HOME_VISIBLE = "Application.Menu.home.visible";
    
    /** Parameter/Property to define whether the menu groups are shown flat. */
    public static final String PARAM_FLAT_GROUPS = "Application.Menu.groups.flat";
    
}   // IMobileConstants
