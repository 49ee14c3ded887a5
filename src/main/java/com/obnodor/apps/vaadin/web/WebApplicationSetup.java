/*
 * Prepares a ProjX web application by rewriting launcher parameters and factory properties before
 * the application starts. apply first disposes of any listener left from an earlier call and
 * switches client layouts off while saving their previous value. It then takes either the legacy
 * branch (internal-frame work screens, legacy menu and state listener, plus a CSS marker) or the
 * modern branch (web work screen manager, resolved login and menu classes, and corporation
 * overrides). For every application it forces a direct server connection with alive checks off and
 * unset timeouts off. For ProjX it then adjusts screen behaviour and installs a
 * SessionExpiredListener, which after a suitable login watches server sessions and reports the
 * loss of this application's session as a call error.
 */
package com.obnodor.apps.vaadin.web;

import com.obnodor.apps.projx.ILogin;
import com.obnodor.apps.projx.ProjX;
import com.obnodor.rad.server.DirectServerConnection;
import com.obnodor.rad.server.Server;
import com.obnodor.rad.ui.vaadin.ext.ui.client.CssExtensionAttribute;
import com.obnodor.rad.ui.vaadin.impl.VaadinUI;
import com.obnodor.util.log.LoggerFactory;
import com.obnodor.util.type.StringUtil;
import com.vaadin.ui.UI;

import java.lang.ref.WeakReference;

import jvx.rad.application.IApplication;
import jvx.rad.application.ILauncher;
import jvx.rad.application.genui.IApplicationSetup;
import jvx.rad.application.genui.RemoteApplication;
import jvx.rad.application.genui.UILauncher;
import jvx.rad.application.genui.event.type.application.IAfterLoginApplicationListener;
import jvx.rad.application.genui.event.type.application.IAfterLogoutApplicationListener;
import jvx.rad.remote.MasterConnection;
import jvx.rad.remote.SessionExpiredException;
import jvx.rad.remote.event.CallErrorEvent;
import jvx.rad.server.ISession;
import jvx.rad.server.event.ISessionListener;
import jvx.rad.ui.IFactory;

/**
 * The {@link WebApplicationSetup} implements the {@link IApplicationSetup} for the web
 * Apps.
 */
@SuppressWarnings("deprecation")
public class WebApplicationSetup implements IApplicationSetup
{
    /**
     * The parameter name of the application mode.
     */
    public static final String PARAM_APPLICATIONMODE = "Application.mode";

    public static final String PARAM_CORPORATIONMENU_CLASS = "Application.Menu.corporation.classname";

    public static final String PARAM_CORPORATIONLOGIN_CLASS = "Application.Login.corporation.classname";

    /**
     * The parameter name of the login mode.
     */
    public static final String PARAM_LOGINMODE = "Application.Login.mode";

    /**
     * The property name which holds the initial value of vaadin.component.client_layouts.
     */
    public static final String PROPERTY_COMPONENT_CLIENT_LAYOUTS_INITIAL = "vaadin.component.client_layouts.initial";

    /** the listener which reports expired sessions. */
    private SessionExpiredListener listener;

    /**
     * {@inheritDoc}
     */
    @Override
    public void apply(IApplication pApplication)
    {
        // apply can run more than once on one instance, so the previous listener is unregistered
        // first and stops reacting to sessions and logins.
        if (listener != null)
        {
            listener.destroy();
            listener = null;
        }

        ILauncher launcher = pApplication.getLauncher();
        IFactory factory = launcher.getFactory();
        // The original client_layouts value is saved under the .initial property before it is
        // forced to false, so it stays readable afterwards.
        factory.setProperty(PROPERTY_COMPONENT_CLIENT_LAYOUTS_INITIAL, factory.getProperty("vaadin.component.client_layouts"));
        factory.setProperty("vaadin.component.client_layouts", Boolean.FALSE);

        // Legacy mode is decided once from Application.mode and used in both ProjX blocks below.
        boolean bLegacy = isLegacy(pApplication);

        if (pApplication instanceof ProjX)
        {
            if (!bLegacy)
            {
                launcher.setParameter("Application.workscreenmanager.classname", WebWorkScreenManager.class.getName());

                // Login

                String sCustomLoginClass = launcher.getParameter("Application.Login.classname");

                // A configured login class is kept only if it loads and implements ILogin; a
                // missing parameter, a load failure or a wrong type all clear it so that the
                // defaults below apply.
                try
                {
                    Class<?> clazz = loadClass(sCustomLoginClass);

                    if (clazz == null || !ILogin.class.isAssignableFrom(clazz))
                    {
                        sCustomLoginClass = null;
                    }
                }
                catch (Throwable th)
                {
                    // no login class defined
                    sCustomLoginClass = null;
                }

                // basically the default login is web login

                if (StringUtil.isEmpty(sCustomLoginClass))
                {
                    String sLoginMode = launcher.getParameter(WebApplicationSetup.PARAM_LOGINMODE);

                    if (StringUtil.isEmpty(sLoginMode))
                    {
                        sLoginMode = "web";
                    }

                    // The default class name is derived from the mode. With no mode this gives
                    // WEBLogin in this package, while qr gives QRLogin; if the derived class
                    // cannot be used, WebLogin is set instead.
                    String sDefaultLoginClass = getClass().getPackage().getName() + "." + sLoginMode.toUpperCase() + "Login";

                    try
                    {
                        Class<?> clazz = loadClass(sDefaultLoginClass);

                        if (clazz == null || !ILogin.class.isAssignableFrom(clazz))
                        {
                            sDefaultLoginClass = null;
                        }
                    }
                    catch (Throwable th)
                    {
                        // no login class defined
                        sDefaultLoginClass = null;
                    }

                    launcher.setParameter("Application.Login.classname",
                            sDefaultLoginClass != null ? sDefaultLoginClass : WebLogin.class.getName());
                }

                // Menu

                String sCustomMenuClass = launcher.getParameter("Application.Menu.classname");

                // A custom menu class must extend AbstractWebMenu; otherwise it is treated as
                // unset.
                try
                {
                    Class<?> clazz = loadClass(sCustomMenuClass);

                    if (clazz == null || !AbstractWebMenu.class.isAssignableFrom(clazz))
                    {
                        sCustomMenuClass = null;
                    }
                }
                catch (Throwable th)
                {
                    // no menu class defined
                    sCustomMenuClass = null;
                }

                // In corporation mode, the corporation-specific menu and login parameters override
                // the values chosen above when they name a loadable class of the right type. An
                // unset parameter is silently skipped because loadClass returns null, whereas load
                // failures are logged.
                if (isCorporation(pApplication))
                {
                    if (StringUtil.isEmpty(sCustomMenuClass))
                    {
                        launcher.setParameter("Application.Menu.classname", WebMenuCorporation.class.getName());
                    }

                    String sMenuClass = launcher.getParameter(WebApplicationSetup.PARAM_CORPORATIONMENU_CLASS);

                    try
                    {
                        Class<?> clazz = loadClass(sMenuClass);

                        if (clazz != null && AbstractWebMenu.class.isAssignableFrom(clazz))
                        {
                            launcher.setParameter("Application.Menu.classname", sMenuClass);
                        }
                    }
                    catch (Throwable th)
                    {
                        LoggerFactory.getInstance(WebApplicationSetup.class).error(th);
                    }

                    sMenuClass = launcher.getParameter(WebApplicationSetup.PARAM_CORPORATIONLOGIN_CLASS);

                    try
                    {
                        Class<?> clazz = loadClass(sMenuClass);

                        if (clazz != null && ILogin.class.isAssignableFrom(clazz))
                        {
                            launcher.setParameter("Application.Login.classname", sMenuClass);
                        }
                    }
                    catch (Throwable th)
                    {
                        LoggerFactory.getInstance(WebApplicationSetup.class).error(th);
                    }
                }
                else
                {
                    if (StringUtil.isEmpty(sCustomMenuClass))
                    {
                        launcher.setParameter("Application.Menu.classname", WebMenu.class.getName());
                    }
                }

                launcher.setParameter("Application.Desktop.topimage", null);
                launcher.setParameter("Application.Desktop.bottomimage", null);
            }
            else
            {
                // CSS extension used to identify the legacy layout.

                CssExtensionAttribute csaLegacy = new CssExtensionAttribute("", "legacyapp");
                // The marker is applied as the CSS class legacyapp on the v-generated-body
                // element, which is found by searching upwards.
                csaLegacy.setElementClassName("v-generated-body");
                csaLegacy.setSearchDirection(CssExtensionAttribute.SEARCH_UP);
                csaLegacy.setClassAttribute(true);
                ((VaadinUI.VaadinUILauncher)((UILauncher)launcher).getUIResource()).getCssExtension().addAttribute(csaLegacy);

                launcher.setParameter("Application.workscreenmanager.classname", WebInternalFrameWorkScreenManager.class.getName());
                launcher.setParameter("Application.Menu.classname", LegacyMenu.class.getName());
                launcher.setParameter("Application.stateListenerClass", LegacyProjXStateListener.class.getName());
            }

            // Both the legacy and the modern branch end up with a border desktop layout and a
            // hidden exit menu entry.
            launcher.setParameter("Application.Desktop.layout", "border");
            launcher.setParameter("Application.Menu.exit.visible", "false");
        }

        // These connection settings apply to every application, ProjX or not: alive checks are
        // always disabled, while the two timeouts are set to false only when they are not already
        // configured.
        launcher.setParameter("Application.connectionClass", DirectServerConnection.class.getName());

        launcher.setParameter("Application.connection.alive", Boolean.FALSE.toString());

        if (StringUtil.isEmpty(launcher.getParameter("Application.connection.timeout")))
        {
            launcher.setParameter("Application.connection.timeout", Boolean.FALSE.toString());
        }

        if (StringUtil.isEmpty(launcher.getParameter("Application.subconnection.timeout")))
        {
            launcher.setParameter("Application.subconnection.timeout", Boolean.FALSE.toString());
        }

        if (pApplication instanceof ProjX)
        {
            ProjX projx = (ProjX)pApplication;

            if (!bLegacy)
            {
                projx.setShowOnlyOneScreen(true);
                projx.setAutomaticSaveOnDeactivate(false);
            }

            // The login thread is disabled in both modes; only the one-screen and automatic-save
            // settings depend on legacy mode.
            projx.setUseLoginThread(false);

            // The new listener registers itself for login and logout events, and it starts
            // watching sessions only after a login.
            listener = new SessionExpiredListener(projx);
        }
    }

    /**
     * The match ignores case, so Legacy and LEGACY also count; a missing parameter means neither
     * legacy nor corporation.
     */
    public static boolean isLegacy(IApplication pApplication)
    {
        String sMode = pApplication.getLauncher().getParameter(WebApplicationSetup.PARAM_APPLICATIONMODE);
        return sMode != null && "legacy".equals(sMode.toLowerCase());
    }

    public static boolean isCorporation(IApplication pApplication)
    {
        String sMode = pApplication.getLauncher().getParameter(WebApplicationSetup.PARAM_APPLICATIONMODE);
        return sMode != null && "corporation".equals(sMode.toLowerCase());
    }

    // ----------------------------------------------------------------------------------------------
    // Implementation
    // ----------------------------------------------------------------------------------------------

    /**
     * Loads the given Class.
     * 
     * @param pClassName the class name
     * @return the loaded class, maybe <code>null</code>
     * @throws Exception if loading the class fails completely
     */
    private Class<?> loadClass(String pClassName) throws Exception
    {
        // A null name yields null rather than an exception, and callers treat that like an
        // unusable class.
        if (pClassName == null)
        {
            return null;
        }
        else
        {
            // When a context class loader exists it is used, and the class is not initialized;
            // without one, Class.forName uses the caller's loader and does initialize the class.
            ClassLoader loader = Thread.currentThread().getContextClassLoader();

            if (loader == null)
            {
                return Class.forName(pClassName);
            }
            else
            {
                return Class.forName(pClassName, false, loader);
            }
        }
    }

    // ----------------------------------------------------------------------------------------------
    // Inner classes
    // ----------------------------------------------------------------------------------------------

    /**
     * This class reports an expired session of the application as call error.
     */
    private static final class SessionExpiredListener implements ISessionListener, IAfterLoginApplicationListener, IAfterLogoutApplicationListener
    {
        /** the ProjX-Application. */
        private WeakReference<ProjX> wrProjx;

        /** the UI. */
        private WeakReference<UI> wrUI;

        /**
         * Creates a new instance of <code>SessionExpiredListener</code>.
         * @param pApplication to be set
         */
        private SessionExpiredListener(ProjX pApplication)
        {
            // Weak references keep this listener, which the session manager may hold, from keeping
            // the application and its UI reachable.
            wrProjx = new WeakReference<ProjX>(pApplication);
            // The UI is taken from the current thread, so the listener must be created while that
            // UI's request is being handled.
            wrUI = new WeakReference<UI>(UI.getCurrent());

            pApplication.eventAfterLogin().addListener(this);
            pApplication.eventAfterLogout().addListener(this);
        }

        private void destroy()
        {
            ProjX projx = wrProjx.get();

            if (projx != null)
            {
                projx.eventAfterLogin().removeListener(this);
                projx.eventAfterLogout().removeListener(this);
            }

            // The listener is removed from the session manager even when the application has
            // already been collected.
            Server.getInstance().getSessionManager().removeSessionListener(this);
        }

        /**
         * {@inheritDoc}
         */
        public void sessionCreated(ISession pSession)
        {

        }

        /**
         * {@inheritDoc}
         */
        public void sessionDestroyed(final ISession pSession)
        {
            final ProjX projx = wrProjx.get();
            final UI ui = wrUI.get();

            // If the application or UI is gone, the UI is detached or the application is
            // disconnected, the listener removes itself instead of reporting anything.
            if (projx == null || ui == null || !ui.isAttached() || !projx.isConnected())
            {
                Server.getInstance().getSessionManager().removeSessionListener(this);
            }
            else
            {
                // Only the destruction of the session whose id equals this connection's id
                // matters; all other sessions are ignored.
                if (pSession.getId().equals(projx.getConnection().getConnectionId()))
                {
                    try
                    {
                        // The finally block ensures that the report is still scheduled even if
                        // unregistering throws.
                        Server.getInstance().getSessionManager().removeSessionListener(this);
                    }
                    finally
                    {
                        // Nothing is reported while the application is logging out; otherwise a
                        // SessionExpiredException naming the session id is delivered through
                        // callError on the application's factory.
                        if (!projx.isLoggingOut())
                        {
                            projx.getFactory().invokeLater(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    try
                                    {
                                        projx.callError(new CallErrorEvent(projx.getConnection(), new SessionExpiredException("Session expired '" + pSession.getId() + "'")));
                                    }
                                    catch (Throwable th)
                                    {
                                        LoggerFactory.getInstance(WebApplicationSetup.class).error(th);
                                    }
                                }
                            });
                        }
                    }
                }
            }
        }

        /**
         * {@inheritDoc}
         */
        public void afterLogout(RemoteApplication pApplication) throws Throwable
        {
            // After any logout, session watching stops until the next qualifying login.
            Server.getInstance().getSessionManager().removeSessionListener(this);
        }

        /**
         * {@inheritDoc}
         */
        public void afterLogin(RemoteApplication pApplication) throws Throwable
        {
            ProjX projx = wrProjx.get();

            // Only logins of the application this listener was created for are handled.
            if (projx != null && projx == pApplication)
            {
                MasterConnection con = projx.getConnection();

                // Sessions are watched only when the connection's alive interval is below zero;
                // for example, -1 registers the listener, while 0 or 30000 do not.
                if (con != null && con.getAliveInterval() < 0)
                {
                    Server.getInstance().getSessionManager().addSessionListener(this);
                }
            }
        }
    }
}
