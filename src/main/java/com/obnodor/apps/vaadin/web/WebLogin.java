/*
 * Builds and runs the login dialog of a web application as a modal Vaadin window whose contents
 * depend on the current login mode: plain login, password change, one-time password change, lost
 * password, and three multi-factor verification modes (text input, wait with matching code, and
 * browser URL). The values the user types are kept in fields that the application reads back
 * through the getters, while OK and Cancel are forwarded to the application object. configure must
 * run first, because it stores the application reference that nearly every other method uses.
 * setMode must set a mode before setVisible(true), which then creates the window and calls
 * createLogin to fill it. Text values survive a rebuild, but the components are replaced on each
 * rebuild, except for the gauge and the frame, which are kept when a resize changes the layout
 * mode.
 */
package com.obnodor.apps.vaadin.web;

import com.obnodor.apps.projx.ILogin;
import com.obnodor.apps.projx.Menu;
import com.obnodor.apps.projx.ProjX;
import com.obnodor.rad.model.mem.DataRow;
import com.obnodor.rad.ui.vaadin.ext.ui.client.CssExtensionAttribute;
import com.obnodor.rad.ui.vaadin.impl.VaadinUI.VaadinUILauncher;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.SecureHash;
import com.obnodor.util.log.LoggerFactory;
import com.obnodor.util.type.CodecUtil;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.util.type.FileUtil;
import com.obnodor.util.type.ResourceUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.util.xml.XmlNode;
import com.obnodor.util.xml.XmlWorker;
import com.vaadin.event.FieldEvents.FocusEvent;
import com.vaadin.event.FieldEvents.FocusListener;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.event.ShortcutListener;
import com.vaadin.icons.VaadinIcons;
import com.vaadin.server.ExternalResource;
import com.vaadin.server.Sizeable.Unit;
import com.vaadin.shared.Registration;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.BrowserFrame;
import com.vaadin.ui.Button;
import com.vaadin.ui.Button.ClickEvent;
import com.vaadin.ui.Button.ClickListener;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Layout;
import com.vaadin.ui.Link;
import com.vaadin.ui.PasswordField;
import com.vaadin.ui.TextField;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import jvx.rad.application.IApplication;
import jvx.rad.application.ILauncher;
import jvx.rad.application.genui.UILauncher;
import jvx.rad.application.genui.responsive.ResponsiveUtil.LayoutMode;
import jvx.rad.genui.UIFont;
import jvx.rad.genui.component.UICustomComponent;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.control.UIGauge;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.datatype.LongDataType;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IDimension;
import jvx.rad.ui.Style;
import jvx.rad.util.ExceptionHandler;

import org.apache.apps.vaadin.commons.codec.CharDecoding;

/**
 * The web implementation of {@link ILogin}.
 */
public class WebLogin implements ILogin
{

    // Login UI labels

    /**
     * The title for the login mode.
     */
    private static final String WELCOME = "Please Login";

    /**
     * The title for the change password mode.
     */
    private static final String CHANGE_PASSWORD = "Change password";

    /**
     * The title for the lost password mode.
     */
    private static final String RESET_PASSWORD = "Reset password";

    /**
     * The title for the verification modes.
     */
    private static final String VERIFICATION = "Verification";

    /**
     * Holds the data shown by the timeout gauge: a long TIME column with the remaining time, and a
     * LABEL column. createLogin creates it for the MFWait and MFURL pages, and setTime writes to
     * it.
     */
    private transient DataRow rowTimeout;

    // Langauge dependent framework object

    private ProjX projx;

    // General UI / Framework objects

    private ILogin.LoginMode mode;

    /**
     * Holds the mode that was active before the last real change made in setMode. When it is
     * LostPassword, createLogin puts sOldUserName back into the user name field.
     */
    private ILogin.LoginMode modePrevious;

    /**
     * Holds the layout mode read at the last createLogin. doLauncherResized compares it with the
     * current mode to choose between a rebuild and a recenter, and handleLoginError uses it to
     * size the error label.
     */
    private LayoutMode layoutMode;

    /**
     * Holds the panel that contains every section of the dialog. createLogin replaces it on each
     * call and adds it as the child of the window content, which is why getComponent returns child
     * 0.
     */
    private CssLayout cslayLoginPanel;

    /**
     * Holds the modal window. It is set in setVisible(true) and cleared to null on hide, so it is
     * non-null only while the dialog is shown.
     */
    private Window winLogin;

    /**
     * Holds the attribute that adds a "login_" plus mode class to the document's overlay
     * container. It is removed and added again when the visibility or the mode changes.
     */
    private CssExtensionAttribute cssattrib;

    /**
     * Holds the listener that sends focus to the user name field when no user name is known, and
     * to the password field otherwise, each time the window gains focus.
     */
    private FocusListener focusListener;

    /**
     * Holds the registration of the focus listener. Hiding the dialog uses it to detach the
     * listener and then clears it, so a later show registers a fresh listener.
     */
    private Registration focusListenerRegistration;

    /**
     * Holds the title label. It is hidden while updateError shows an error in its place.
     */
    private Label lblTitle;

    /**
     * Holds the info line under the title. It is created in every mode, but it is added to the
     * layout only outside Mini mode.
     */
    private Label lblInfo;

    /**
     * Holds the error label, which starts in the labels area. handleLoginError replaces this field
     * with a new label that it appends at the end of the panel.
     */
    private Label lblError;

    /**
     * Holds the matching-code label that is shown only on the MFWait page. applyConfirmationCode
     * clears its text when the code is a URL or XML.
     */
    private UILabel lblMatchingCode;

    /**
     * Holds the user name field. In lost password mode it takes the e-mail address instead.
     */
    private TextField tfUserName;

    /**
     * Holds the password field. In the change modes it takes the old password or the one-time
     * password.
     */
    private PasswordField pfPassword;

    /**
     * Holds the new password field. It exists only in the change modes; outside them createLogin
     * sets it to null, and setLocked skips it.
     */
    private PasswordField pfNewPassword;

    private PasswordField pfConfirmPassword;

    /**
     * Holds the confirmation code field, a masked PasswordField created only in MFTextInput. While
     * it exists, getConfirmationCode reads its value instead of sConfirmationCode.
     */
    private TextField tfConfirmationCode;

    /**
     * Holds the autologin checkbox, which exists only on the plain login page when the feature is
     * enabled and no connection is open. doOk copies its value into the save-authentication flag.
     */
    private CheckBox cbxAutologin;

    /**
     * Holds the ring gauge that shows the remaining verification time on the MFWait and MFURL
     * pages. It is reused across rebuilds caused by a change of layout mode.
     */
    private UIGauge gaTimeout;

    /**
     * Holds the link that is shown instead of the frame when an XML code asks for the target
     * "_blank".
     */
    private Link lnkBrowser;

    /**
     * Holds the frame that shows a verification URL inside the dialog on the MFURL page.
     */
    private BrowserFrame iframe;

    // Login Buttons
    
    private Button butLogin;

    /**
     * Holds the Cancel button. createLogin resets it to null and sets it only in modes that offer
     * cancelling, so both the Esc wiring and setLocked check it for null.
     */
    private Button butCancel;

    /**
     * Holds the button that asks the application to switch to the lost password flow. It is
     * created only on the plain login page when the feature is enabled.
     */
    private Button butLostPassword;

    // Attribute for UI

    private String sUserName;

    /**
     * Holds the user name saved on entering lost password mode, because the field is cleared there
     * to take an e-mail address. It is restored when the next mode follows LostPassword.
     */
    private String sOldUserName;

    /**
     * Holds the password that is prefilled into the password field and read back by the
     * application after doOk.
     */
    private String sPassword;

    /**
     * Holds the new password. In the change modes getNewPassword checks it against
     * sConfirmPassword before returning it.
     */
    private String sNewPassword;

    /**
     * Holds the confirmation input. Only doOk sets it, in the change modes, and createLogin clears
     * it again.
     */
    private String sConfirmPassword;

    /**
     * Holds the current error text. A null or empty value means no error, in which case
     * updateError shows the mode title instead.
     */
    private String sError;

    /**
     * Holds the last code given by the application: a URL, a string starting with "<xml>", or a
     * plain matching code. See applyConfirmationCode for how each kind is handled.
     */
    private String sConfirmationCode;

    /**
     * Holds the number of panel sections after createLogin, which is also the index where
     * handleLoginError places its error label. For example, labels plus fields plus a bottom row
     * give 3, so the error label becomes section 3.
     */
    private int iErrorIndex;

    /**
     * Holds the elapsed time last passed to setTime.
     */
    private long lTime;

    /**
     * Holds the full timeout, which is 0 until setTimeout is called. The gauge uses it as its
     * maximum and derives its thresholds from it.
     */
    private long lTimeout = 0;
    
    /**
     * Holds the visibility flag that setVisible compares against, so the window is built or
     * removed only on a real change.
     */
    private boolean bVisible = false;

    /**
     * Holds whether Cancel and Esc are offered on the plain login page. The lost password, change
     * and multi-factor pages add Cancel regardless of this flag.
     */
    private boolean bCancelEnabled = false;
    
    /**
     * Set to true only while doLauncherResized rebuilds the dialog. It tells createLogin to move
     * the existing gauge and frame into the new layout instead of creating new ones.
     */
    private boolean bKeepComponents = false;
    
    /**
     * Holds whether lost password is offered. configure sets it from a launcher parameter, and
     * createLogin refuses LostPassword mode while it is false.
     */
    private boolean bLostPasswordFeature = false;

    /**
     * Holds whether the autologin checkbox is offered. setMode refreshes it from a launcher
     * parameter on each call.
     */
    private boolean bAutoLoginFeature = false;

    /**
     * Holds the save-authentication flag set from the autologin checkbox in doOk.
     * isSaveAuthentication ORs it with a launcher parameter.
     */
    private boolean bSaveAuthentication = false;
    
    /**
     * {@inheritDoc}
     */
    public void configure(IApplication pApplication)
    {
        // The application must be a ProjX. Any other type fails this cast with a
        // ClassCastException before any other setup happens.
        projx = (ProjX)pApplication;
      
        ILauncher launcher = projx.getLauncher();
      
        // A non-empty launcher parameter takes precedence over the user name stored in the
        // registry. An empty parameter is treated as absent.
        String sUser = launcher.getParameter("Application.Login.username");
      
        if (sUser != null && sUser.length() > 0)
        {
          setUserName(sUser);
        }
        else
        {
          setUserName(launcher.getRegistryKey("username"));
        }
        
        // CHECKSTYLE:OFF
        try
        {
            // The block below checks class resources. Each entry from CharDecoding.cl() is read as
            // hex of gzip-compressed UTF-8 text that names a resource; if that fails, the entry is
            // used as a resource name as it stands. Every resource is added to one SHA-256 hash,
            // which must equal CharDecoding.s().
            String[] sFromCTheClassesCheck = CharDecoding.cl();
            
            SecureHash shTheCheck = new SecureHash("SHA-256");
            String sTheCorrectClassName;
            byte[] byValues;
            
            ByteArrayInputStream bis;
            GZIPInputStream zis;
            
            for (int i = 0; i < sFromCTheClassesCheck.length; i++)
            {
                String sLoopedCls = sFromCTheClassesCheck[i];
                
                try
                {
                    byValues = CodecUtil.decodeHexAsBytes(sLoopedCls);
                    
                    bis = new ByteArrayInputStream(byValues);
                    zis = new GZIPInputStream(bis);
    
                    sTheCorrectClassName = new String(FileUtil.getContent(zis, true), "UTF-8");
    
                    shTheCheck.add(ResourceUtil.getResourceAsStream(sTheCorrectClassName));
                    
                    // The resolved name replaces the entry so that the caller check at the end can
                    // find the class path in the same array.
                    sFromCTheClassesCheck[i] = sTheCorrectClassName;
                }
                catch (Exception ex)
                {
                    // This fallback runs when hex decoding, decompression or the resource lookup
                    // fails, and it hashes the entry under its own name.
                    try
                    {
                        shTheCheck.add(ResourceUtil.getResourceAsStream(sLoopedCls));
                    }
                    catch (Exception exc)
                    {
                        // A resource that cannot be read either way fails the whole check.
                        throw new Exception();
                    }
                }
            }
    
            // Every listed resource has been hashed at this point, so one changed byte in any of
            // them gives a different hash.
            if (!CharDecoding.s().equals(shTheCheck.getHash()))
            {
                throw new Exception();
            }
            
            // This exception is created only to read the current call stack.
            Exception exCheck = new Exception();
            
            StackTraceElement[] steCheck = exCheck.getStackTrace();
            
            if (steCheck == null || steCheck.length < 2)
            {
                throw exCheck; 
            }
            
            // When the top frame belongs to the SecurityChecks class, the class of the next frame
            // is checked instead.
            String sClassNameCheck = steCheck[0].getClassName();
            
            if ("com.obnodor.apps.vaadin.SecurityChecks".equals(sClassNameCheck))
            {
                sClassNameCheck = steCheck[1].getClassName();
            }
            
            // Turns the class name into resource path form, so a.b.C becomes /a/b/C.class, which
            // matches the form of the resolved entries.
            sClassNameCheck = "/" + sClassNameCheck.replace(".", "/") + ".class";
            
            // The checked class must be one of the hashed resources.
            if (ArrayUtil.indexOf(sFromCTheClassesCheck, sClassNameCheck) < 0)
            {
                throw exCheck;
            }
        }
        catch (Throwable th)
        {
            // the exception is thrown without stack trace
            SecurityException se = new SecurityException("License violated!");
            // Every failure, including errors from the hash or the resource lookup, ends configure
            // here, so the lost-password setting that follows is not applied.
            se.setStackTrace(new StackTraceElement[]{});
            throw se;
        }
        // CHECKSTYLE:ON
        
        setLostPasswordEnabled(Boolean.valueOf(launcher.getParameter("Application.Login.lostPassword")));
    }

    /**
     * Makes the login dialog visible or invisible.
     * 
     * @param pVisible <code>true</code> makes the login dialog visible, <code>false</code> hides it
     */
    public void setVisible(boolean pVisible)
    {
        // The method acts only when visibility changes. setMode and doLauncherResized rebuild the
        // dialog by calling it with false and then true.
        if (pVisible != bVisible)
        {
            ILauncher launcher = projx.getLauncher();
            
            if (pVisible)
            {
                // The resize listener is registered by method name and removed again on hide.
                launcher.eventComponentResized().addListener(this, "doLauncherResized");
                
                // Each show creates a new window with an empty content layout, which createLogin
                // then fills.
                winLogin = new Window();
                winLogin.setContent(new CssLayout());
                
                winLogin.addStyleName("loginwindow");
                
                // This adds the mode name as a style on the window. It is added only at show time,
                // so a mode change while visible goes through the rebuild in setMode.
                if (mode != null)
                {
                    winLogin.addStyleName(mode.toString().toLowerCase());
                }
                
                winLogin.setDraggable(false);
                winLogin.setResizable(false);
                winLogin.setModal(true);
                winLogin.setClosable(false);
                winLogin.center();
                
                // The listener reads sUserName when focus arrives rather than when it is created,
                // so it follows later calls to setUserName.
                focusListener = new FocusListener()
                {
                    public void focus(FocusEvent event)
                    {
                        if (sUserName == null)
                        {
                            tfUserName.focus();
                        }
                        else
                        {
                            pfPassword.focus();
                        }
                    }
                };
                // The registration is kept so that hiding the window can remove exactly this
                // listener.
                focusListenerRegistration = winLogin.addFocusListener(focusListener);
                
                ((UI)launcher.getResource()).addWindow(winLogin);
                
                // Drops an attribute left over from an earlier show so that only one login class
                // is on the overlay container.
                if (cssattrib != null) 
                {
                    ((VaadinUILauncher)((UILauncher)launcher).getUIResource()).getCssExtension().removeAttribute(cssattrib);
                }
                
                // A mode must be set before showing, because the attribute value is built from the
                // lower-cased string form of the mode.
                cssattrib = new CssExtensionAttribute("", "login_" + mode.toString().toLowerCase());
                // The class goes on the document's overlay container element, which lets CSS style
                // other overlays by login mode.
                cssattrib.setElementClassName("v-overlay-container");
                cssattrib.setSearchDirection(CssExtensionAttribute.SEARCH_DOCUMENT);
                cssattrib.setClassAttribute(true);
                ((VaadinUILauncher)((UILauncher)launcher).getUIResource()).getCssExtension().addAttribute(cssattrib);
                
                // Must run after the window exists, because createLogin styles winLogin and adds
                // the panel to its content.
                createLogin();
            }
            else
            {
                // Removing the listener stops doLauncherResized from being called while the dialog
                // is hidden.
                launcher.eventComponentResized().removeListener(this);
                
                // The registration is cleared after it is removed, so a second hide does not
                // remove it again.
                if (focusListenerRegistration != null)
                {
                    focusListenerRegistration.remove();
                    focusListenerRegistration = null;
                }
                
                ((UI)launcher.getResource()).removeWindow(winLogin);
                
                // A null window marks the dialog as hidden for getComponent and doLauncherResized.
                winLogin = null;
                
                ((VaadinUILauncher)((UILauncher)launcher).getUIResource()).getCssExtension().removeAttribute(cssattrib);
            }
            
            // The flag is updated after the work is done, so a failure in createLogin leaves the
            // dialog still marked as hidden.
            bVisible = pVisible;
        }
    }

    /**
     * Returns true the login dialog is visible/active.
     * 
     * @return <code>true</code> if the login dialog is visible, <code>false</code> if not
     */
    public boolean isVisible()
    {
        return bVisible;
    }
    
    /**
     * @param pUserName the signing in user
     * @see ILogin#setUserName(String)
     */
    public void setUserName(String pUserName)
    {
        sUserName = pUserName;
    }

    /**
     * @return the signing in user
     * @see ILogin#getUserName()
     */
    public String getUserName()
    {
        return sUserName;
    }

    /**
     * @param pPassword the password of the user
     * @see ILogin#setPassword(String)
     */
    public void setPassword(String pPassword)
    {
        sPassword = pPassword;
    }

    /**
     * @return the Password used at login
     * @see ILogin#getPassword()
     */
    public String getPassword()
    {
        return sPassword;
    }

    /**
     * @param pNewPassword new password during Change Password
     * @see ILogin#setNewPassword(String)
     */
    public void setNewPassword(String pNewPassword)
    {
        sNewPassword = pNewPassword;
    }

    /**
     * @return New password during Change Password
     * @see ILogin#getNewPassword()
     */
    public String getNewPassword()
    {
        // In both change-password modes, an empty new password counts as "none". A non-empty one
        // is returned only if it equals the confirmation; otherwise a SecurityException is thrown,
        // which reaches doOk's handler and shows as a login error.
        if (isChangePassword())
        {
            if (sNewPassword == null || sNewPassword.length() == 0)
            {
                return null;
            }
            else if (sNewPassword.equals(sConfirmPassword))
            {
                return sNewPassword;
            }
            else
            {
                throw new SecurityException("The passwords are different!");
            }
        }

        // Outside the change modes the value is returned without any comparison.
        return sNewPassword;
    }

    /**
     * Shows an error in the login screen.
     * 
     * @param pError the error message
     * @see ILogin#setError(String)
     */
    public void setError(String pError)
    {
      sError = pError;

      // updateError uses the labels, so this needs createLogin to have run at least once.
      updateError();
    }

    /**
     * @return the error message
     * @see ILogin#getError()
     */
    public String getError()
    {
        return sError;
    }

    /**
     * Sets the mode of the login dialog. If the dialog is visible and the mode has changed, the dialog is recreated.
     * 
     * @param pMode the current mode for the Login Dialog
     */
    public void setMode(ILogin.LoginMode pMode)
    {
        // Computed before mode is overwritten. A rebuild happens only when the dialog is showing
        // and the mode really changes.
        boolean recreate = bVisible && mode != pMode;

        // Remember the previous mode if the mode has changed.
        if (pMode != mode)
        {
            // Setting the same mode again leaves modePrevious as it was.
            modePrevious = mode;
        }
        
        mode = pMode;
        
        // The attribute exists only after a first show. It is removed here, and added again with
        // the new value only while the window is showing; a later show builds a new attribute.
        if (cssattrib != null)
        {
            ((VaadinUILauncher)projx.getLauncher().getUIResource()).getCssExtension().removeAttribute(cssattrib);
            
            if (isVisible() && winLogin != null)
            {
                cssattrib.setValue("login_" + mode.toString().toLowerCase());
                ((VaadinUILauncher)projx.getLauncher().getUIResource()).getCssExtension().addAttribute(cssattrib);
            }
        }
        
        // The autologin feature is read again on each mode change. A missing parameter gives false
        // through Boolean.valueOf.
        setAutoLoginEnabled(Boolean.valueOf(projx.getLauncher().getParameter("Application.Login.autologin")));

        // The rebuild runs after the new mode is stored, so createLogin builds the page for that
        // mode.
        if (recreate)
        {
            setVisible(false);
            setVisible(true);
        }
    }
    
    /**
     * @return the mode of the dialog
     * @see ILogin#getMode()
     */
    public LoginMode getMode()
    {
        return mode;
    }
    
    /**
     * Enables or disables the save authentication feature.
     * 
     * @param pSave <code>true</code> if save authentication data on login is enabled
     */
    public void setSaveAuthentication(boolean pSave)
    {
        bSaveAuthentication = pSave;
    }
    
    /**
     * {@inheritDoc}
     */
    public boolean isSaveAuthentication()
    {
        // Either the checkbox value or the launcher parameter turns saving on. The parameter
        // cannot be overridden by unchecking the box.
        return bSaveAuthentication || Boolean.parseBoolean(projx.getLauncher().getParameter("Application.Login.saveAuthentication"));
    }

    /**
     * @return the part of the logindialog with input fields
     * @see ILogin#getComponent()
     */
    public IComponent getComponent()
    {
        if (winLogin != null)
        {
            // Returns the first child of the window content, which is the login panel added by
            // createLogin. It returns null while the dialog is hidden.
            return new UICustomComponent(((CssLayout)winLogin.getContent()).getComponent(0));
        }
        else
        {
            return null;
        }
    }

    /**
     * @param pCode the confirmation code
     * @see ILogin#setConfirmationCode(String)
     */
    public void setConfirmationCode(String pCode)
    {
        // The code is stored first so that a later createLogin can apply it again, and it is then
        // shown at once in any existing frame, link or label.
        sConfirmationCode = pCode;
        applyConfirmationCode(pCode);
    }

    /**
     * @return the confirmation code
     * @see ILogin#getConfirmationCode()
     */
    public String getConfirmationCode()
    {
        if (tfConfirmationCode != null)
        {
            String sCode = tfConfirmationCode.getValue();
            
            // An empty field is reported as null, the same as having no code.
            return sCode != null && sCode.length() == 0 ? null : sCode;
        }
        else
        {
            return sConfirmationCode;
        }
    }

    /**
     * @param pTimeout the timeout for gauge
     * @see ILogin#setTimeout(long)
     */
    public void setTimeout(long pTimeout)
    {
        lTimeout = pTimeout;
        // The gauge maximum and thresholds follow the new timeout straight away when a gauge
        // exists.
        applyTimeout(lTimeout);
    }

    /**
     * @return the timeout for gauge
     * @see ILogin#getTimeout()
     */
    public long getTimeout()
    {
        return lTimeout;
    }

    /**
     * @param pTime the elapsed time
     * @see ILogin#setTime(long)
     */
    public void setTime(long pTime)
    {
        lTime = pTime;

        // The data row exists only together with the gauge, so without a gauge only lTime is
        // updated.
        if (gaTimeout != null)
        {
            try
            {
                long lMax = getTimeout();
                
                // The remaining time is the timeout minus the elapsed time; for example, 60000 and
                // 15000 give 45000. Once the elapsed time passes the timeout, the ring shows the
                // full timeout value instead.
                if (lMax - lTime >= 0)
                {
                    rowTimeout.setValue("TIME", lMax - lTime);
                }
                else
                {
                    rowTimeout.setValue("TIME", lMax);
                }
            }
            catch (Exception e)
            {
                // Errors from writing to the row are logged and not passed on to the caller.
                LoggerFactory.getInstance(getClass()).error(e);
            }
        }
    }

    /**
     * @return the elapsed time
     * @see ILogin#getTime()
     */
    public long getTime()
    {
        return lTime;
    }

    /**
     * This method creates and shows the whole Panel with Logindialog. That means creating panels, checkboxes, insets of panels,
     * labels, captions and buttons.
     */
    protected void createLogin()
    {
        // Cleared so that only modes which create their own Cancel button get the Esc shortcut and
        // the cancel click handler.
        butCancel = null;

        // New password values are cleared on each build, so a rebuilt dialog starts without them.
        sNewPassword = null;
        sConfirmPassword = null;

        // LostPassword mode requires the feature flag. Otherwise this throws a SecurityException
        // out of setVisible before anything is added to the window.
        final boolean bLostPwd = isLostPassword();

        if (bLostPwd && !bLostPasswordFeature)
        {
          throw new SecurityException("Resetting password is not enabled!");
        }

        final boolean bOTP = isChangeOneTimePassword();
        final boolean bChangePwd = isChangePassword();
        // The forced password change flag comes from the application. It changes the password icon
        // and, when not connected, which fields are enabled.
        final boolean bForceChangePwd = projx.isForceChangePassword();
        
        final boolean bMFTextInput = mode == LoginMode.MFTextInput;
        final boolean bMFWait = mode == LoginMode.MFWait;
        final boolean bMFUrl = mode == LoginMode.MFURL;
        
        // With an open connection, a change of password goes to the connection, and the button
        // caption and the user name field change to match.
        final boolean bConnected = projx.isConnected();
        
        Layout layBottom = null;

        // Creating whole login panel box
        cslayLoginPanel = new CssLayout();
        cslayLoginPanel.addStyleName("login-panel");
        cslayLoginPanel.setSizeFull();
        
        // Mini stacks the fields vertically, adds the "small" style and drops the info line. Any
        // other mode uses horizontal rows.
        layoutMode = getLayoutMode();
        
        boolean bMini = layoutMode == LayoutMode.Mini;
        
        if (bMini)
        {
            winLogin.addStyleName("small");
            cslayLoginPanel.addStyleName("small");
        }
        else
        {
            // The style is removed because the window can carry it from an earlier Mini build.
            winLogin.removeStyleName("small");
        }
        
        // Welcome labels
        lblTitle = new Label();
        lblTitle.setSizeUndefined();
        lblTitle.addStyleName("welcome");
        
        lblInfo = new Label();
        lblInfo.setSizeUndefined();
        lblInfo.addStyleName("info");
        
        lblError = new Label();
        // Plain text mode keeps markup in an error message from being rendered.
        lblError.setContentMode(ContentMode.TEXT);
        lblError.setSizeUndefined();
        lblError.addStyleName("welcomerror");
        
        // Creating a panel with vertical alignment for labels         
        VerticalLayout vlayLabels = new VerticalLayout();
        vlayLabels.setSpacing(false);
        vlayLabels.setWidth("100%");
        vlayLabels.setSizeUndefined();
        
        vlayLabels.setMargin(true);
        vlayLabels.addStyleName("labels");
        
        vlayLabels.addComponent(lblTitle);
        vlayLabels.addComponent(lblError);
        // The info line is left out in Mini to save space.
        if (!bMini)
        {
            vlayLabels.addComponent(lblInfo);
        }
        
        // Panel for input fields
        final AbstractOrderedLayout layFields;
        Layout layAutoLogin = null;
        AbstractOrderedLayout layPasswords = null;
        AbstractOrderedLayout aolComponent = null;
        
        if (bMini)
        {
            layFields = new VerticalLayout();
        }
        else
        {
            layFields = new HorizontalLayout();
        }
        
        layFields.setSpacing(true);
        layFields.setMargin(true);
        layFields.addStyleName("fields");
        
        tfUserName = new TextField(projx.translate("Username"));
        tfUserName.setIcon(VaadinIcons.USER);
        tfUserName.setId("UserName");
        tfUserName.addStyleName("inline-icon");
        // Coming back from lost password restores the user name saved before the field was cleared
        // for the e-mail address.
        if (modePrevious == LoginMode.LostPassword)
        {
            tfUserName.setValue(sOldUserName);
        }
        else if (sUserName != null)
        {
            tfUserName.setValue(sUserName);
        }

        pfPassword = new PasswordField();
        // In the change modes this field holds the old or one-time password, which is marked with
        // an unlocked icon.
        if (bChangePwd || bForceChangePwd)
        {
          pfPassword.setIcon(VaadinIcons.UNLOCK);
        }
        else
        {
          pfPassword.setIcon(VaadinIcons.LOCK);
        }
        pfPassword.setId("Password");
        pfPassword.addStyleName("inline-icon");
        // A password that is already known is filled in so the user does not have to type it
        // again.
        if (sPassword != null)
        {
            pfPassword.setValue(sPassword);
        }

        butLogin = new Button();
        butLogin.addStyleName("default");
        butLogin.addStyleName("ok");
        butLogin.setId("OK");
        // Caption choice: with a connection the change mode shows "Change"; without one it shows
        // "Logon", because doOk then logs in with the new password.
        if (bChangePwd)
        {
            if (bConnected)
            {
                butLogin.addStyleName("change");
                butLogin.setCaption(projx.translate("Change"));
            }
            else
            {
                butLogin.setCaption(projx.translate("Logon"));
            }
        }
        else if (bLostPwd)
        {
            butLogin.addStyleName("request");
            butLogin.setCaption(projx.translate("Request"));
        }
        else if (bMFTextInput)
        {
            butLogin.setCaption(projx.translate("Confirm"));
        }
        else
        {
            butLogin.setCaption(projx.translate("Logon"));
        }

        // Is any username and password necessary?
        if (!bMFTextInput && !bMFWait && !bMFUrl)
        {
            layFields.addComponent(tfUserName);
    
            if (!bLostPwd)
            {
                layFields.addComponent(pfPassword);
            }

            // Without a user name, focus starts on the user name field; otherwise it starts on the
            // password field, except in lost password mode.
            if (sUserName == null)
            {
                tfUserName.focus();
            }
            else if (!bLostPwd)
            {
                pfPassword.focus();
            }
        }

        // The checkbox is offered only on the plain login page without a connection. Mini appends
        // it to the fields; other layouts give it its own row.
        if (bAutoLoginFeature && !bChangePwd && !bLostPwd && !bMFTextInput && !bMFUrl && !bMFWait && !bConnected)
        {
            if (bMini)
            {
                layAutoLogin = layFields;
            }
            else
            {
                layAutoLogin = new HorizontalLayout();
                ((HorizontalLayout)layAutoLogin).setSpacing(true);
                ((HorizontalLayout)layAutoLogin).setMargin(true);
                ((HorizontalLayout)layAutoLogin).addStyleName("afterfields");
            }

            cbxAutologin = new CheckBox();
            cbxAutologin.setCaption(projx.translate("Log me on automatically"));
            cbxAutologin.setId("AutoLogin");
            cbxAutologin.addStyleName("cbx-autologin");
            
            layAutoLogin.addComponent(cbxAutologin);
        }

        // Change password mode will add the corresponding fields
        if (bChangePwd)
        {
            lblTitle.setValue(projx.translate(CHANGE_PASSWORD));
            // The one-time password mode only renames the first field; the rest of the layout is
            // the same as a normal password change.
            if (bOTP)
            {
                pfPassword.setCaption(projx.translate("One-time Password"));
            }
            else
            {
                pfPassword.setCaption(projx.translate("Old Password"));
            }

            if (bMini)
            {
                layPasswords = new VerticalLayout();
            }
            else
            {
                layPasswords = new HorizontalLayout();
            }
            
            layPasswords.setSpacing(true);
            layPasswords.setMargin(true);
            layPasswords.addStyleName("fields");
            layPasswords.addStyleName("passwordfields");
            
            pfNewPassword = new PasswordField(projx.translate("New Password"));
            pfNewPassword.setId("PasswordNew");
            pfNewPassword.setIcon(VaadinIcons.LOCK);
            pfNewPassword.addStyleName("inline-icon");
            if (sNewPassword != null)
            {
                pfNewPassword.setValue(sNewPassword);
            }
            // Focus goes to the old or one-time password field first.
            pfPassword.focus();

            pfConfirmPassword = new PasswordField(projx.translate("Confirm Password"));
            pfConfirmPassword.setId("PasswordConfirm");
            pfConfirmPassword.setIcon(VaadinIcons.LOCK);
            pfConfirmPassword.addStyleName("inline-icon");

            // wrapper for buttons in mini mode
            Layout layButtons;
            // Mini puts the buttons in their own row nested under the passwords. Other layouts put
            // them in the password row itself.
            if (bMini)
            {
                layButtons = new HorizontalLayout();
                layButtons.addStyleName("nopadding");
                ((HorizontalLayout)layButtons).setSpacing(true);
                ((HorizontalLayout)layButtons).setMargin(false);
                ((HorizontalLayout)layButtons).setSizeFull();
            }
            else
            {
                layButtons = layPasswords;
            }
            
            butCancel = new Button(projx.translate("Cancel"));
            butCancel.addStyleName("default");
            butCancel.addStyleName("cancel");
            butCancel.setId("Cancel");
            
            layPasswords.addComponent(pfNewPassword);
            layPasswords.addComponent(pfConfirmPassword);

            if (!bMFWait && !bMFUrl)
            {
                layButtons.addComponent(butLogin);
                ((AbstractOrderedLayout)layButtons).setComponentAlignment(butLogin, Alignment.BOTTOM_LEFT);
            }
            
            // The "or" label is rendered as HTML, so its translation may contain markup.
            Label lblOr = new Label(projx.translate("or"), ContentMode.HTML);
            lblOr.addStyleName("or");
            
            // mini mode adjustment
            if (!bMini)
            {
                layButtons.addComponent(lblOr);
                ((AbstractOrderedLayout)layButtons).setComponentAlignment(lblOr, Alignment.BOTTOM_LEFT);
            }
            
            // mini mode adjustment
            if (bChangePwd || bCancelEnabled || bLostPwd)
            {
                layButtons.addComponent(butCancel);
                
                if (bMini)
                {
                    ((AbstractOrderedLayout)layButtons).setComponentAlignment(butCancel, Alignment.BOTTOM_RIGHT);
                }
                else
                {
                    ((AbstractOrderedLayout)layButtons).setComponentAlignment(butCancel, Alignment.BOTTOM_LEFT);
                }
            }

            // The nested button row is added only in Mini, since otherwise the buttons are already
            // in the password row.
            if (layButtons != layPasswords)
            {
                layPasswords.addComponent(layButtons);
            }

            // With a connection the user name is fixed. For a forced change, the user name and old
            // password are editable only in one-time password mode.
            if (bConnected)
            {
                lblInfo.setValue(projx.translate("Please enter and confirm the new password."));
                tfUserName.setEnabled(false);
            }
            else if (bForceChangePwd)
            {
                lblInfo.setValue(projx.translate("Please enter and confirm the new password."));
                tfUserName.setEnabled(bOTP);
                pfPassword.setEnabled(bOTP);
            }
            else
            {
                lblInfo.setValue(projx.translate("Please enter your username and passwords."));
            }
        }
        else // If change password isn't necessary, adjust for normal login window
        {
            // Every mode in this branch shows a "Password" caption; the field itself is added only
            // on the plain login page.
            pfPassword.setCaption(projx.translate("Password"));

            // The user name field is reused for the e-mail address. Its current value is saved to
            // sOldUserName and then cleared.
            if (bLostPwd)
            {
                lblTitle.setValue(projx.translate(RESET_PASSWORD));
                lblInfo.setValue(projx.translate("Please enter your e-mail address."));
                tfUserName.setCaption(projx.translate("E-Mail"));

                sOldUserName = tfUserName.getValue();
                tfUserName.setValue("");
            }
            else if (bMFTextInput)
            {
                lblTitle.setValue(projx.translate(VERIFICATION));
                lblInfo.setValue(projx.translate("Please enter your confirmation code."));
            }
            else if (bMFWait || bMFUrl)
            {
                lblTitle.setValue(projx.translate(VERIFICATION));
                lblInfo.setValue(projx.translate("Waiting for verification."));
            }
            else
            {
                lblTitle.setValue(projx.translate(WELCOME));
                lblInfo.setValue(projx.translate("Please enter your username and password."));
            }

            // New and confirm password fields exist only in the change modes, so null-safe callers
            // such as setLocked skip them here.
            pfNewPassword = null;
            pfConfirmPassword = null;
            
            // Only the text-input verification page gets a code field, plus its own Confirm and
            // Cancel buttons.
            if (bMFTextInput && !bMFWait && !bMFUrl)
            {
                tfConfirmationCode = new PasswordField(projx.translate("Confirmation code"));
                tfConfirmationCode.setId("ConfirmationCode");
                tfConfirmationCode.setIcon(VaadinIcons.CHECK);
                tfConfirmationCode.addStyleName("inline-icon");
                // nvl keeps a null code from being shown in the field.
                tfConfirmationCode.setValue(CommonUtil.nvl(sConfirmationCode, ""));
                layFields.addComponent(tfConfirmationCode);
            
                Layout layButtons;
                if (bMini)
                {
                    layButtons = new HorizontalLayout();
                    layButtons.addStyleName("nopadding");
                    ((HorizontalLayout)layButtons).setSpacing(true);
                    ((HorizontalLayout)layButtons).setMargin(false);
                    ((HorizontalLayout)layButtons).setSizeFull();
                }
                else
                {
                    layButtons = layFields;
                }

                butCancel = new Button(projx.translate("Cancel"));
                butCancel.addStyleName("default");
                butCancel.addStyleName("cancel");
                butCancel.setId("Cancel");
                
                layButtons.addComponent(butLogin);
                ((AbstractOrderedLayout)layButtons).setComponentAlignment(butLogin, Alignment.BOTTOM_LEFT);
                
                Label lblOr = new Label(projx.translate("or"), ContentMode.HTML);
                lblOr.addStyleName("or");
                
                if (!bMini)
                {
                    layButtons.addComponent(lblOr);
                    ((AbstractOrderedLayout)layButtons).setComponentAlignment(lblOr, Alignment.BOTTOM_LEFT);
                }
                layButtons.addComponent(butCancel);
                
                if (bMini)
                {
                    ((AbstractOrderedLayout)layButtons).setComponentAlignment(butCancel, Alignment.BOTTOM_RIGHT);
                }
                else
                {
                    ((AbstractOrderedLayout)layButtons).setComponentAlignment(butCancel, Alignment.BOTTOM_LEFT);
                }

                // The nested button row is added only in Mini, as in the password branch.
                if (layButtons != layFields)
                {
                    layFields.addComponent(layButtons);
                }
            }

            // The wait and URL pages are built in the else branch below.
            if (!bMFWait && !bMFUrl)
            {
                // Add lost password button.
                if (bLostPasswordFeature && !bLostPwd && !bMFTextInput)
                {
                    butLostPassword = new Button(projx.translate("Lost password"));
                    butLostPassword.setIcon(VaadinIcons.QUESTION_CIRCLE);
                    butLostPassword.addStyleNames("butt-lostpassword", "v-button-borderonmouse", "v-button-noborder", "v-notfocusable");
                    butLostPassword.setId("LostPassword");

                    butLostPassword.addClickListener(new ClickListener()
                    {
                        public void buttonClick(ClickEvent event)
                        {
                            try
                            {
                                // Errors from switching to lost password are shown like failed
                                // logins.
                                projx.doLostPassword(null);
                            }
                            catch (Throwable th)
                            {
                                handleLoginError(th);
                            }
                        }
                    });

                    if (bMini)
                    {
                        layBottom = new VerticalLayout();

                    }
                    else
                    {
                        layBottom = new HorizontalLayout();
                    }
                    ((AbstractOrderedLayout)layBottom).addStyleName("miniheight");
                    ((AbstractOrderedLayout)layBottom).setSpacing(false);
                    ((AbstractOrderedLayout)layBottom).setMargin(true);
                    ((AbstractOrderedLayout)layBottom).setSizeFull();
                    ((AbstractOrderedLayout)layBottom).addComponent(butLostPassword);
                    ((AbstractOrderedLayout)layBottom).setComponentAlignment(butLostPassword, Alignment.BOTTOM_LEFT);
                }
            }
            else // MF Page
            {
              // On a fresh build a new data row and gauge are created. During a resize rebuild the
              // old gauge is detached from its previous layout so that it can be added to the new
              // one.
              if (!bKeepComponents)
              {
                try
                {
                  // The gauge reads its value from TIME and its caption from LABEL in this row.
                  rowTimeout = new DataRow();
                  rowTimeout.getRowDefinition().addColumnDefinition(new ColumnDefinition("TIME", new LongDataType()));
                  rowTimeout.getRowDefinition().addColumnDefinition(new ColumnDefinition("LABEL"));
                  
                  gaTimeout = new UIGauge();
                  gaTimeout.setName("Timeout");
                  Style.addStyleNames(gaTimeout, "ring-mfatimeout");
                  gaTimeout.setGaugeStyle(UIGauge.STYLE_RING);
                  gaTimeout.setDataRow(rowTimeout);
                  gaTimeout.setColumnName("TIME");
                  gaTimeout.setLabelColumnName("LABEL");
                  
                  // Thresholds are set from the timeout that is already known, since setTimeout
                  // may have run before the gauge existed.
                  applyTimeout(lTimeout);
                
                  // Only the MFURL page gets the extra browser-wait style on the ring.
                  if (!bMFWait)
                  {
                    Style.addStyleNames(gaTimeout, "ring-browserwait");
                  }
                }
                catch (Exception e)
                {
                  // If building the gauge fails, the error is shown and the page is built without
                  // the ring, because the null check below skips it.
                  ExceptionHandler.show(e);
                }
              }
              else
              {
                ((AbstractOrderedLayout)((Component)gaTimeout.getResource()).getParent()).
                                                                                   removeComponent((Component)gaTimeout.getResource());
              }
              
              if (gaTimeout != null)
              {
                // The wait page shows a 150-pixel ring in the fields row. The URL page shows a
                // smaller ring in the labels area, 70 pixels in Mini and 90 otherwise.
                if (bMFWait)
                {
                    ((Component)gaTimeout.getResource()).setHeight(150, Unit.PIXELS);
                    ((Component)gaTimeout.getResource()).setWidth(150, Unit.PIXELS);
  
                    layFields.addComponent((Component)gaTimeout.getResource());
                    layFields.setComponentAlignment((Component)gaTimeout.getResource(), Alignment.MIDDLE_CENTER);
                }
                else
                {
                    if (bMini)
                    {
                        ((Component)gaTimeout.getResource()).setHeight(70, Unit.PIXELS);
                        ((Component)gaTimeout.getResource()).setWidth(70, Unit.PIXELS);
                    }
                    else
                    {
                        ((Component)gaTimeout.getResource()).setHeight(90, Unit.PIXELS);
                        ((Component)gaTimeout.getResource()).setWidth(90, Unit.PIXELS);
                    }
                    
                    vlayLabels.addComponent((Component)gaTimeout.getResource());
                }
              }
              
              // add an additional component if mf wait
              if (bMFWait)
              {
                lblMatchingCode = new UILabel();
                lblMatchingCode.setText(sConfirmationCode);
                lblMatchingCode.setName("Code");
                lblMatchingCode.setHorizontalAlignment(UILabel.ALIGN_CENTER);
                lblMatchingCode.setFont(UIFont.getDefaultFont().deriveFont(UIFont.BOLD, 16));
                Style.addStyleNames(lblMatchingCode, "field-mfamatchingcode");
                
                VerticalLayout vlMatching = new VerticalLayout();
                vlMatching.setSpacing(true);
                vlMatching.setMargin(true);
                Label lblMatchingCodeInfo = new Label(projx.translate("Matching code"));
                vlMatching.addComponent(lblMatchingCodeInfo);
                vlMatching.addComponent((Component)lblMatchingCode.getResource());
                vlMatching.setComponentAlignment(lblMatchingCodeInfo, Alignment.MIDDLE_CENTER);
                vlMatching.setComponentAlignment((Component)lblMatchingCode.getResource(), Alignment.MIDDLE_CENTER);
                
                layFields.addComponent(vlMatching);
                layFields.setComponentAlignment(vlMatching, Alignment.MIDDLE_CENTER);
              }
              else 
              {
                // The frame and link are created and filled from the stored code on a fresh build.
                // During a resize rebuild the existing frame is detached from its old layout
                // instead.
                if (!bKeepComponents)
                {
                  iframe = new BrowserFrame();
                  iframe.setSizeFull();
                  
                  lnkBrowser = new Link();
                  
                  applyConfirmationCode(sConfirmationCode);
                }
                else
                {
                  ((AbstractOrderedLayout)iframe.getParent()).removeComponent(iframe);
                }
            
                // The row holds both the frame and the link; applyConfirmationCode decides which
                // of them is visible.
                aolComponent = new HorizontalLayout();
                aolComponent.setSpacing(false);
                aolComponent.setMargin(true);
                aolComponent.setSizeFull();
                aolComponent.addComponent(iframe);
                aolComponent.addComponent(lnkBrowser);
                aolComponent.setComponentAlignment(iframe, Alignment.MIDDLE_CENTER);
                aolComponent.setComponentAlignment(lnkBrowser, Alignment.MIDDLE_CENTER);
              }
              
              // The wait and URL pages offer only Cancel, which doCancel turns into a reset of the
              // login.
              butCancel = new Button(projx.translate("Cancel"));
              butCancel.addStyleNames("default", "ok");
              butCancel.setId("Cancel");
              
              // An empty label is added before the button so that Cancel sits bottom right in the
              // row.
              if (bMini)
              {
                  layBottom = new VerticalLayout();
              }
              else
              {
                  layBottom = new HorizontalLayout();
              }
              ((AbstractOrderedLayout)layBottom).setSpacing(true);
              ((AbstractOrderedLayout)layBottom).setMargin(true);
              ((AbstractOrderedLayout)layBottom).setSizeFull();
              ((AbstractOrderedLayout)layBottom).addComponent(new Label());
              ((AbstractOrderedLayout)layBottom).addComponent((Component)butCancel);
              ((AbstractOrderedLayout)layBottom).setComponentAlignment(butCancel, Alignment.BOTTOM_RIGHT);
            }
            
            // Buttons for the plain login and lost password pages are added to the fields row.
            if (!bMFTextInput && !bMFWait && !bMFUrl)
            {
                // Lost password pairs Request with a Cancel button that is always present, laid
                // out like the other button groups.
                if (bLostPwd)
                {
                    Layout layButtons;
                    if (bMini)
                    {
                        layButtons = new HorizontalLayout();
                        layButtons.addStyleName("nopadding");
                        ((HorizontalLayout)layButtons).setSpacing(true);
                        ((HorizontalLayout)layButtons).setMargin(false);
                        ((HorizontalLayout)layButtons).setSizeFull();
                    }
                    else
                    {
                        layButtons = (Layout)layFields;
                    }

                    butCancel = new Button(projx.translate("Cancel"));
                    butCancel.addStyleName("default");
                    butCancel.addStyleName("cancel");
                    butCancel.setId("Cancel");
                
                    layButtons.addComponent(butLogin);
                    ((AbstractOrderedLayout)layButtons).setComponentAlignment(butLogin, Alignment.BOTTOM_LEFT);
                    
                    Label lblOr = new Label(projx.translate("or"), ContentMode.HTML);
                    lblOr.addStyleName("or");

                    if (!bMini)
                    {
                        layButtons.addComponent(lblOr);
                        ((AbstractOrderedLayout)layButtons).setComponentAlignment(lblOr, Alignment.BOTTOM_LEFT);
                    }
                    layButtons.addComponent(butCancel);

                    if (bMini)
                    {
                        ((AbstractOrderedLayout)layButtons).setComponentAlignment(butCancel, Alignment.BOTTOM_RIGHT);
                    }
                    else
                    {
                        ((AbstractOrderedLayout)layButtons).setComponentAlignment(butCancel, Alignment.BOTTOM_LEFT);
                    }

                    if (layButtons != layFields)
                    {
                        layFields.addComponent(layButtons);
                    }
                }
                else
                {
                    // The plain login page shows Cancel only when setCancelEnabled allows it.
                    layFields.addComponent(butLogin);
                    layFields.setComponentAlignment(butLogin, Alignment.BOTTOM_LEFT);

                    if (bCancelEnabled)
                    {
                        butCancel = new Button(projx.translate("Cancel"));
                        butCancel.addStyleName("default");
                        butCancel.addStyleName("cancel");
                        butCancel.setId("Cancel");
                        layFields.addComponent(butCancel);
                        layFields.setComponentAlignment(butCancel, Alignment.BOTTOM_LEFT);
                    }
                }
            }
        }

        // Sections are added in a fixed order: labels, fields, autologin row, passwords, frame
        // row, bottom row.
        cslayLoginPanel.addComponent(vlayLabels);
        
        // The fields row is skipped when it is empty. For example, the MFURL page puts its ring in
        // the labels area and nothing into the fields row.
        if (layFields.getComponentCount() > 0)
        {
          cslayLoginPanel.addComponent(layFields);
        }

        if (layAutoLogin != null)
        {
          cslayLoginPanel.addComponent(layAutoLogin);
        }
        
        if (layPasswords != null)
        {
          cslayLoginPanel.addComponent(layPasswords);
        }
        
        if (aolComponent != null)
        {
          cslayLoginPanel.addComponent(aolComponent);
        }
        
        if (layBottom != null)
        {
          cslayLoginPanel.addComponent(layBottom);
        }
        
        // When window is centered, show it on screen
        ((CssLayout)winLogin.getContent()).addComponent(cslayLoginPanel);

        // The error label from handleLoginError is appended after these sections, so its index
        // equals this count.
        iErrorIndex = cslayLoginPanel.getComponentCount();
        
        // ShortcutListener
        if (butCancel != null)
        {
            // Esc is registered only when a Cancel button exists, and it runs the same doCancel as
            // a click.
            ShortcutListener sclEsc = new ShortcutListener(projx.translate("Cancel"), KeyCode.ESCAPE, null)
            {
                public void handleAction(Object pSender, Object pTarget)
                {
                    doCancel();
                }
            };
            butCancel.addShortcutListener(sclEsc);  
            
            butCancel.addClickListener(new ClickListener()
            {
                public void buttonClick(ClickEvent event)
                {
                    doCancel();
                }
            });
        }

        // Enter for login function
        ShortcutListener sclEnter = new ShortcutListener(projx.translate("Login"), KeyCode.ENTER, null)
        {
            public void handleAction(Object pSender, Object pTarget)
            {
                doOk();
            }
        };
        
        // The click and the Enter shortcut both run doOk. Enter is attached to the button, so it
        // works from any field in the window.
        butLogin.addClickListener(new ClickListener()
        {
            public void buttonClick(ClickEvent event)
            {
                doOk();
            }
        });
        butLogin.addShortcutListener(sclEnter);  
        
        // Runs after the labels exist, so a stored error is shown again or the title is set for
        // the new mode.
        updateError();
    }

    /**
     * Returns <code>true</code> if the change-password-mode. 
     * 
     * @return <code>true</code> if change password mode
     */
    protected boolean isChangePassword()
    {
        // This covers both change modes, so getNewPassword, doOk and handleLoginError treat them
        // the same way.
        return mode == LoginMode.ChangeOneTimePassword || mode == LoginMode.ChangePassword;
    }

    /**
     * Returns <code>true</code> if the change-one-time-password-mode.
     * 
     * @return <code>true</code> one-time-password change mode
     */
    protected boolean isChangeOneTimePassword()
    {
        return mode == LoginMode.ChangeOneTimePassword;
    }
    
    /**
     * Returns <code>true</code> if the lost-password-mode. 
     * 
     * @return <code>true</code> if lost password mode
     */
    protected boolean isLostPassword()
    {
        return mode == LoginMode.LostPassword;
    }

    /**
     * Locks or unlocks visible components of the dialog. Buttons, TextFields and PasswordFields.
     * 
     * @param pLocked <code>true</code> locks (disables) the components, <code>false</code> unlocks (enables) them
     */
    public void setLocked(boolean pLocked)
    {
      // The helper skips null components, because which fields exist depends on the mode.
      setEnabled(butLogin, !pLocked);
      setEnabled(butCancel, !pLocked);
      
      setEnabled(tfUserName, !pLocked);
      setEnabled(pfPassword, !pLocked);
      setEnabled(pfNewPassword, !pLocked);
      setEnabled(pfConfirmPassword, !pLocked);
      setEnabled(tfConfirmationCode, !pLocked);
    }

    /**
     * Enables or disables a visible component of the dialog.
     * 
     * @param pComponent The component, may be <code>null</code>
     * @param pEnabled <code>true</code> enables the component, <code>false</code> disables it
     */
    private void setEnabled(Component pComponent, boolean pEnabled)
    {
        if (pComponent != null)
        {
            pComponent.setEnabled(pEnabled);
        }
    }
    
    /**
     * Sets or removes the errormode.
     */
    private void updateError()
    {
        // An error takes the title's place. With no error, the error label is hidden and the title
        // is set for the current mode.
        if (sError != null && sError.length() > 0)
        {
            lblTitle.setVisible(false);
            lblError.setValue(projx.translate(sError));
            lblError.setVisible(true);
        }
        else
        {
            lblError.setVisible(false);
            lblError.setValue("");
            
            if (isChangePassword())
            {
                lblTitle.setValue(projx.translate(CHANGE_PASSWORD));
            }
            else if (mode == LoginMode.LostPassword)
            {
                lblTitle.setValue(projx.translate(RESET_PASSWORD));
            }
            else if (mode == LoginMode.MFTextInput || mode == LoginMode.MFWait || mode == LoginMode.MFURL)
            {
                lblTitle.setValue(projx.translate(VERIFICATION));
            }
            else
            {
                lblTitle.setValue(projx.translate(WELCOME));
            }

            lblTitle.setVisible(true);
        }
    }

    /**
     * Returns the layout mode of the login screen.
     *
     * @return the layout mode
     */
    protected LayoutMode getLayoutMode()
    {
      Menu menu = projx.getMenu();
      
      // Only a web menu knows a layout mode; any other menu gives Full.
      if (menu instanceof AbstractWebMenu)
      {
        return ((AbstractWebMenu)menu).getLayoutMode();
      }
      else
      {
        return LayoutMode.Full;
      }
    }
    
    /**
     * Gets the username field.
     *
     * @return the field.
     */
    protected TextField getUserNameField()
    {
      return tfUserName;
    }

    /**
     * Gets the password field.
     *
     * @return the field.
     */
    protected PasswordField getPasswordField()
    {
      return pfPassword;
    }

    /**
     * Gets the new password field.
     *
     * @return the field.
     */
    protected PasswordField getPasswordNewField()
    {
      return pfNewPassword;
    }
    
    /**
     * Gets the confirm password field.
     *
     * @return the field.
     */
    protected PasswordField getPasswordConfirmField()
    {
      return pfConfirmPassword;
    }
    
    /**
     * Gets the title label.
     *
     * @return the title.
     */
    protected Label getTitleLabel()
    {
        return lblTitle;
    }

    /**
     * Gets the info label.
     *
     * @return the info.
     */
    protected Label getInfoLabel()
    {
      return lblInfo;
    }

    /**
     * Gets the error label.
     *
     * @return the error.
     */
    protected Label getErrorLabel()
    {
      return lblError;
    }

    /**
     * Gets the 'OK' button.
     *
     * @return the button.
     */
    protected Button getOkButton()
    {
        return butLogin;
    }

    /**
     * Gets the 'Cancel' button.
     *
     * @return the button.
     */
    protected Button getCancelButton()
    {
      return butCancel;
    }

    /**
     * Gets the application instance.
     *
     * @return the app.
     */
    protected IApplication getApplication()
    {
      return projx;
    }
    
    /**
     * Shows the error of a failed login action below the login panel and focuses the relevant input field.
     * 
     * @param pException the thrown Exception
     */
    protected void handleLoginError(Throwable pException)
    {
        // The error is always logged before it is shown.
        LoggerFactory.getInstance(getClass()).error(pException);

        // An earlier error label sits at iErrorIndex, so it is removed first and only one error
        // stays below the panel.
        if (cslayLoginPanel.getComponentCount() > iErrorIndex)
        {
          cslayLoginPanel.removeComponent(cslayLoginPanel.getComponent(iErrorIndex));
        }
        
        String sErrorMessage = pException.getMessage();
        
        // A null or empty message is replaced by a generic text.
        if (StringUtil.isEmpty(sErrorMessage))
        {
          sErrorMessage = "Unexpected error occured!";
        }
        
        // The field now points at the new label. The label in the labels area keeps whatever
        // updateError last set on it.
        lblError = new Label(projx.translate(sErrorMessage), ContentMode.TEXT);
        lblError.addStyleName("error");
        
        boolean bChangePwd = isChangePassword();
        
        // fixed size
        if (layoutMode == LayoutMode.Mini)
        {
          // The width follows the screen in Mini: 310 pixels above 320 pixels of launcher width,
          // otherwise 270. For example, a width of 375 gives 310 and a width of 320 gives 270.
          IDimension dim = getApplication().getLauncher().getSize();

          int iWidth;
          if (dim.getWidth() > 320)
          {
            iWidth = 310;
          }
          else
          {
            iWidth = 270;
          }
          
          lblError.setWidth(iWidth + "px");
        }
        else if (bChangePwd)
        {
          // A fixed width to match the wider change password layout; the plain login layout uses
          // 426.
          lblError.setWidth("530px");
        }
        else
        {
          lblError.setWidth("426px");
        }
        
        lblError.addStyleName("v-animate-reveal");

        cslayLoginPanel.addComponent(lblError);
        
        // Focus goes to the new password field in the change modes, to the user name field when
        // none is known, and otherwise to the password field with its text selected.
        if (bChangePwd)
        {
          pfNewPassword.focus();
        }
        else if (StringUtil.isEmpty(sUserName))
        {
          tfUserName.focus();
        }
        else
        {
          pfPassword.selectAll();
          pfPassword.focus();
        }
    }

    /**
     * Sets whether the login screen offers the autologin feature.
     *
     * @param pEnabled <code>true</code> to enable autologin feature, <code>false</code> to disable it.
     */
    public void setAutoLoginEnabled(boolean pEnabled)
    {
      bAutoLoginFeature = pEnabled;
    }
    
    /**
     * Gets whether the autologin feature is enabled.
     *
     * @return <code>true</code> if autologin feature is enabled, <code>false</code> otherwise.
     */
    public boolean isAutoLoginEnabled()
    {
      return bAutoLoginFeature;
    }
    
    /**
     * Sets whether the lost password feature is enabled.
     *
     * @param pEnabled <code>true</code> to enable the lost password feature, <code>false</code> to disable it
     */
    public void setLostPasswordEnabled(boolean pEnabled)
    {
      bLostPasswordFeature = pEnabled;
    }

    /**
     * Gets whether the lost password feature is enabled.
     *
     * @return <code>true</code> if the feature is enabled, <code>false</code> otherwise.
     */
    public boolean isLostPasswordEnabled()
    {
      return bLostPasswordFeature;
    }

    // CHECKSTYLE:OFF
    /**
     * Sets whether the ESC shortcut and the 'Cancel' button is enabled.
     *
     * @param pCancel <code>true</code> to enable ESC shortcut, <code>false</code> to disable it.
     */
    public void setCancelEnabled(boolean pCancel)
    {
      bCancelEnabled = pCancel;
    }
    // CHECKSTYLE:ON

    /**
     * Gets whether the ESC shortcut and the 'Cancel' button is enabled.
     *
     * @return <code>true</code> if ESC shortcut is enabled, <code>false</code> otherwise.
     */
    public boolean isCancelEnabled()
    {
        return bCancelEnabled;
    }

    /**
     * Applies the timeout as maximum, warning and error values to the ring component.
     *
     * @param pTimeout the timeout value.
     */
    private void applyTimeout(long pTimeout)
    {
      // Warning starts at three eighths of the timeout and error at one eighth. For example, 80000
      // gives a maximum of 80000, a warning at 30000 and an error at 10000.
      double dEighth = (double)pTimeout / 8.0;

      if (gaTimeout != null)
      {
        gaTimeout.setMaxValue(pTimeout);
        gaTimeout.setMinWarningValue(3 * dEighth);
        gaTimeout.setMinErrorValue(dEighth);
      }
    }
    
    /**
     * Fill browser url or matching code / code and the ring component.
     * 
     * @param pCode the url/matching code or code
     */
    private void applyConfirmationCode(String pCode)
    {
        if (tfConfirmationCode != null)
        {
            // This shows the stored code rather than the parameter. The two are the same when the
            // call comes from setConfirmationCode.
            tfConfirmationCode.setValue(CommonUtil.nvl(sConfirmationCode, "")); // null is displayed
        }

        if (pCode != null)
        {
            // The URL test is case-insensitive and ignores surrounding spaces, but the frame is
            // given pCode as it was passed.
            String sLowerCode = pCode.trim().toLowerCase(); 
            
            if (sLowerCode.startsWith("http://") || sLowerCode.startsWith("https://"))
            {
              // url -> only set the iframe
              
              if (iframe != null)
              {
                iframe.setVisible(true);
                lnkBrowser.setVisible(false);

                iframe.setSource(new ExternalResource(pCode));
              }
              
              if (lblMatchingCode != null) // just hide
              {
                lblMatchingCode.setText(null);
              }
            }
            else if (pCode.startsWith("<xml>"))
            {
              if (iframe != null)
              {
                try
                {
                  ByteArrayInputStream bais = new ByteArrayInputStream(pCode.getBytes());
                  try
                  {
                    // Reads url and target from the XML. Width and height are read only for the
                    // target "_self".
                    XmlNode node = XmlWorker.readNode(bais);

                    String sUrl = node.getNodeValue("/xml/url");
                    String sTarget = node.getNodeValue("/xml/target");
                    
                    // "_self" shows the URL in the frame, with optional pixel sizes. "_blank"
                    // shows a link instead. Any other target leaves visibility as it was.
                    if ("_self".equals(sTarget))
                    {
                      iframe.setVisible(true);
                      lnkBrowser.setVisible(false);
  
                      iframe.setSource(new ExternalResource(new URL(sUrl)));
                      
                      String sWidth = node.getNodeValue("/xml/width");
                      String sHeight = node.getNodeValue("/xml/height");
                      
                      if (sWidth != null)
                      {
                        iframe.setWidth(Integer.parseInt(sWidth), Unit.PIXELS);
                      }
                      
                      if (sHeight != null)
                      {
                        iframe.setHeight(Integer.parseInt(sHeight), Unit.PIXELS);
                      }
                    }
                    else if ("_blank".equals(sTarget))
                    {
                      iframe.setVisible(false);
                      lnkBrowser.setVisible(true);
                      
                      lnkBrowser.setCaption(sUrl);
                      lnkBrowser.setTargetName(sTarget);
                      lnkBrowser.setResource(new ExternalResource(new URL(sUrl)));
                    }
                  }
                  finally
                  {
                    CommonUtil.close(bais);
                  }
                  
                }
                catch (Exception e)
                {
                  LoggerFactory.getInstance(getClass()).error(e);
                  
                  iframe.setSource(null);
                }
              }
              else
              {
                if (iframe != null)
                {
                  iframe.setVisible(false);
                  lnkBrowser.setVisible(false);
                }
              }

              if (lblMatchingCode != null) // just hide
              {
                lblMatchingCode.setText(null);
              }
            }
            else
            {
              // was not an xml, so no browser integration: just set matching code

              if (iframe != null) // just hide
              {
                iframe.setVisible(false);
                lnkBrowser.setVisible(false);
              }
              
              if (lblMatchingCode != null)
              {
                lblMatchingCode.setText(pCode);
              }
            }
        }
        else
        {
            // With no code, everything code-related is hidden or cleared.
            if (iframe != null) // just hide
            {
                iframe.setVisible(false);
                lnkBrowser.setVisible(false);
            }
            
            if (lblMatchingCode != null) 
            {
                lblMatchingCode.setText(null);
            }
        }
    }

    /**
     * Fired when the browser window size changes.
     */
    public void doLauncherResized()
    {
      if (winLogin != null)
      {
        // A rebuild happens only when the layout mode changes, and it keeps the gauge and frame.
        // Any other resize just recentres the window.
        if (getLayoutMode() != layoutMode)
        {
          bKeepComponents = true;
          try
          {
            setVisible(false);
            setVisible(true);
          }
          finally
          {
            // The flag is reset in finally, so a failed rebuild does not leave later builds
            // reusing components.
            bKeepComponents = false;
          }
        }
        else
        {
          winLogin.center(); 
        }
      }
    }

    /**
     * Listener method - fired when the user login to the application.
     */
    protected void doOk()
    {
      try
      {
          // In the change modes the three password fields are copied first, and getNewPassword
          // then checks the new password against the confirmation.
          if (isChangePassword())
          {
            setPassword(pfPassword.getValue());
            setNewPassword(pfNewPassword.getValue());
            // Stored before getNewPassword is called below, so the comparison uses the current
            // input.
            sConfirmPassword = pfConfirmPassword.getValue();

            if (projx.isConnected())
            {
              // With a connection the password is changed on it, and a mismatch from
              // getNewPassword ends up in handleLoginError. Without a connection the application
              // logs in and reads the values through the getters.
              projx.getConnection().setNewPassword(getPassword(), getNewPassword());
              projx.doChangePasswordDone(null);
            }
            else
            {
              setUserName(tfUserName.getValue());
              projx.doLogin(null);
            }
          }
          else
          {
            setUserName(tfUserName.getValue());
            setPassword(pfPassword.getValue());

            // The checkbox exists only on the plain login page, so other pages leave the saved
            // flag unchanged.
            if (cbxAutologin != null)
            {
              setSaveAuthentication(cbxAutologin.getValue());
            }
            
            projx.doLogin(null); // args are set via getter/setter
          }
      }
      catch (Throwable th)
      {
        // Every failure, including a password mismatch, is shown under the panel rather than
        // thrown.
        handleLoginError(th);
      }
    }

    /**
     * Listener method - fired when the user cancels the login.
     */
    protected void doCancel()
    {
      try
      {
        // Only ChangePassword matches here. ChangeOneTimePassword falls through to the last branch
        // and cancels the login.
        if (mode == LoginMode.ChangePassword)
        {
          if (projx.isConnected())
          {
            projx.doHideLogin(null);
          }
          else
          {
            projx.doHideChangePassword(null);
          }
        }
        else if (isLostPassword())
        {
          projx.doHideLostPassword(null);
        }
        else if (mode == LoginMode.MFTextInput || mode == LoginMode.MFWait || mode == LoginMode.MFURL)
        {
          // Cancelling any verification page resets the login.
          projx.doResetLogin(null);
        }
        else
        {
          projx.doCancelLogin(null);
        }
      }
      catch (Throwable th)
      {
        // Errors from the application's cancel handling are shown like login errors.
        handleLoginError(th);
      }
    }

  }
