/*
 * Shows a login screen that displays a QR code instead of a username and password form, then logs
 * in or out the browser UI that showed the code when credentials are posted to a REST admin
 * action. configure must run first: it runs the license check, clears the authenticator parameter
 * and registers the doQRLogin and doQRLogout actions. setVisible(true) builds a modal window and
 * calls createLogin, which puts the service URL plus the launcher's unique identifier into the QR
 * image and stores a UIValidatable for the current UI under that identifier in ObjectCache. The
 * registered actions look up that cache entry through their path parameter and schedule
 * loginImmediate or logoutImmediate on that UI's factory. The remaining accessors only hold the
 * values that the ILogin contract passes in.
 */
package com.obnodor.apps.vaadin.web;

import com.obnodor.apps.projx.ILogin;
import com.obnodor.apps.projx.Menu;
import com.obnodor.apps.projx.ProjX;
import com.obnodor.apps.server.object.QRGenerator;
import com.obnodor.rad.server.http.rest.service.AbstractCustomService;
import com.obnodor.rad.server.http.rest.service.AdminService;
import com.obnodor.rad.server.http.rest.service.ICustomServicePostDelegate;
import com.obnodor.rad.ui.vaadin.impl.VaadinImage;
import com.obnodor.rad.ui.vaadin.impl.VaadinUI;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.IValidatable;
import com.obnodor.util.ObjectCache;
import com.obnodor.util.SecureHash;
import com.obnodor.util.log.LoggerFactory;
import com.obnodor.util.type.CodecUtil;
import com.obnodor.util.type.FileUtil;
import com.obnodor.util.type.ResourceUtil;
import com.obnodor.util.type.StringUtil;
import com.vaadin.server.Resource;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.Image;
import com.vaadin.ui.Label;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.ByteArrayInputStream;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import jvx.rad.application.IApplication;
import jvx.rad.application.ILauncher;
import jvx.rad.application.genui.responsive.ResponsiveUtil;
import jvx.rad.genui.component.UICustomComponent;
import jvx.rad.ui.IComponent;

import org.apache.apps.vaadin.commons.codec.CharDecoding;

/**
 * The {@link QRLogin} can be customized via "Application.Login.classname" parameter.
 * That means you can use this for login in other projx based application. 
 */
public class QRLogin implements ILogin
{
	/** The projx application. */
	private ProjX projx;
	
	/** The current login mode. */
	private LoginMode mode;

	/** The main panel of QRCode login. */
	private CssLayout cslayLoginPanel;
	
	/** The login window.*/
	private Window winLogin;
	
	/** The current entered username. */
	private String sUserName;
	
	/** The current entered password. */
	private String sPassword;
	
	/** The current confirmation code. */
	private String sConfirmationCode;
	
	/** The current two factor authentication timeout. */
	private long lTimeout;
	
	/** The current two factor authentication time. */
	private long lTime;
	
	/** The flag if login panel is visible. */
	private boolean bVisible = false;
	
	/**
	 * Initializes the QRLogin. Checks license and registers the QR login and logout services.
	 */
	@Override
	public void configure(IApplication pApplication)
	{
		// The cast sits outside the try, so an application that is not a ProjX fails with
		// ClassCastException rather than the license error.
		projx = (ProjX)pApplication; 

		try 
		{
			// Each entry is tried first as hex-encoded gzip text holding a resource path, and then
			// as a plain resource path.
			String[] sFromCTheClassesCheck = CharDecoding.cl();
			
			// Every listed class resource goes into one SHA-256 digest, so the order of the
			// entries and every byte of each resource affect the final hash.
			SecureHash shTheCheck = new SecureHash("SHA-256");
		
			for (int i=0; i<sFromCTheClassesCheck.length; i++)
			{
				String sLoopedCls = sFromCTheClassesCheck[i];
	
				try
				{
					// Hex decoding, gunzipping and reading as UTF-8 yield the resource path; a
					// failure anywhere in this chain falls through to the plain-path branch.
					byte[] byValues = CodecUtil.decodeHexAsBytes(sLoopedCls);

					ByteArrayInputStream bis = new ByteArrayInputStream(byValues);
					GZIPInputStream zis = new GZIPInputStream(bis);

					String sTheCorrectClassName = new String(FileUtil.getContent(zis, true), "UTF-8");
					
					shTheCheck.add(ResourceUtil.getResourceAsStream(sTheCorrectClassName));
				
					// The entry is replaced with the decoded path so that the caller lookup
					// further down compares real resource paths.
					sFromCTheClassesCheck[i] = sTheCorrectClassName;
				}
				catch (Exception ex)
				{
					try
					{
						// This is the fallback for plain entries; if this resource cannot be read
						// either, the whole check fails.
						shTheCheck.add(ResourceUtil.getResourceAsStream(sLoopedCls));
					}
					catch (Exception exc)
					{
						throw new Exception();
					}
				}						
			}

			// A mismatch between the combined hash and the expected value aborts configuration.
			if (!CharDecoding.s().equals(shTheCheck.getHash())) 
			{
				throw new Exception();
			}
						
			// Frame 0 of a fresh exception names the executing class; frame 1 names the caller and
			// is used when the check runs inside SecurityChecks.
			Exception exCheck = new Exception();
			StackTraceElement[] steCheck = exCheck.getStackTrace();

			if (steCheck == null || steCheck.length < 2)
			{
				throw exCheck;
			}
			
			String sClassNameCheck = steCheck[0].getClassName();
			
			if ("com.obnodor.apps.vaadin.SecurityChecks".equals(sClassNameCheck))
			{
				sClassNameCheck = steCheck[1].getClassName();
			}
			
			// Converts the class name to resource form to match the array entries; for example,
			// a.b.C becomes /a/b/C.class.
			sClassNameCheck = "/" + sClassNameCheck.replace(".", "/") + ".class";
			
			if (ArrayUtil.indexOf(sFromCTheClassesCheck, sClassNameCheck) < 0)
			{
				throw exCheck;
			}
		}
		catch (Throwable th)
		{
			// Every failure, including unexpected runtime errors, surfaces as the same
			// SecurityException with an empty stack trace, so configure never returns normally
			// after a failed check.
			SecurityException se = new SecurityException("License violated!");
			se.setStackTrace(new StackTraceElement[] {});
		
			throw se;
		}

		projx.getLauncher().setParameter("Application.authenticator", null);
		
		// The action is registered under this application's name, and its path parameter carries
		// the cache key that createLogin put into the QR URL.
		AdminService.register(getApplicationName(), "doQRLogin", new ICustomServicePostDelegate()
		{
			@Override
			public Map<String, Object> call(final AbstractCustomService pService, final String pApplicationName, String pAction, String pParameter, Map<String, Object> pInput)
					throws Throwable 
			{
				final String user = (String)pInput.get("username");
				final String pwd = (String)pInput.get("password");
				
				// A request missing either credential does nothing and returns null, exactly like
				// a handled one, so the caller cannot tell the two apart.
				if (!StringUtil.isEmpty(user) && !StringUtil.isEmpty(pwd))
				{
					//create session to check if user really exists.
					pService.createSession(pApplicationName, user, pwd);
									
					// If createSession throws, the exception leaves call before this point. A null
					// result here means no entry exists for this key, so the credentials were
					// checked but no UI is logged in.
					final UIValidatable uiv = (UIValidatable)ObjectCache.get(pParameter);
					
					if (uiv != null)
					{
						// The login is handed to the target UI's factory with invokeLater, so it
						// runs for that UI rather than inside the REST request that triggered it.
						uiv.getUI().getFactory().invokeLater(new Runnable()
						{
							@Override
							public void run() 
							{
								((ProjX)uiv.getUI().getApplication()).loginImmediate(user, pwd);
							}
						});
					}
				}
				
				return null;
			}
		});
		
		// Mirrors doQRLogin, with the same credential check and cache lookup, but the scheduled
		// action logs the UI out.
		AdminService.register(getApplicationName(), "doQRLogout", new ICustomServicePostDelegate()
		{
			@Override
			public Map<String, Object> call(final AbstractCustomService pService, final String pApplicationName, String pAction, String pParameter, Map<String, Object> pInput)
					throws Throwable 
			{
				final String user = (String)pInput.get("username");
				final String pwd = (String)pInput.get("password");
				
				if (!StringUtil.isEmpty(user) && !StringUtil.isEmpty(pwd))
				{
					//create session to check if user really exists.
					pService.createSession(pApplicationName, user, pwd);
									
					final UIValidatable uiv = (UIValidatable)ObjectCache.get(pParameter);
					
					if (uiv != null)
					{
						uiv.getUI().getFactory().invokeLater(new Runnable()
						{
							@Override
							public void run() 
							{
								((ProjX)uiv.getUI().getApplication()).logoutImmediate();
							}
						});
					}
				}
				
				return null;
			}
		});
	}

	/**
	 * {@inheritDoc}
	 */
	public void setVisible(boolean pVisible)
	{
		// A call with the current state is ignored, so the window is built at most once per show
		// and removed at most once per hide.
		if (pVisible != bVisible)
		{
			ILauncher launcher = projx.getLauncher();
			
			if (pVisible)
			{
				// A new window is built on every show; if a mode is set, it adds a lowercase style
				// name, such as changepassword for LoginMode.ChangePassword.
				winLogin = new Window();
				winLogin.setContent(new CssLayout());
				winLogin.addStyleNames("loginwindow", "qr");
				
				if (mode != null)
				{
					winLogin.addStyleName(mode.toString().toLowerCase());
				}
				
				winLogin.setDraggable(false);
				winLogin.setResizable(false);
				winLogin.setModal(true);
				winLogin.setClosable(false);
				winLogin.center();
				
				((UI)launcher.getResource()).addWindow(winLogin);
				
				// createLogin needs winLogin set and its CssLayout content in place, so it must
				// come after the window setup.
				createLogin();
			}
			else
			{
				((UI)launcher.getResource()).removeWindow(winLogin);
				
				// Dropping the reference makes getComponent return null while the screen is
				// hidden.
				winLogin = null;
			}
			
			bVisible = pVisible;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isVisible()
	{
		return bVisible;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setUserName(String pUserName)
	{
		sUserName = pUserName;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getUserName()
	{
		return sUserName;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setPassword(String pPassword)
	{
		sPassword = pPassword;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getPassword()
	{
		return sPassword;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setNewPassword(String pNewPassword)
	{
	}

	/**
	 * {@inheritDoc}
	 */
	public String getNewPassword()
	{
		// This screen does not use new passwords, errors or saved authentication; the matching
		// setters ignore their input and the getters return fixed values.
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setError(String pError)
	{
	}

	/**
	 * {@inheritDoc}
	 */
	public String getError()
	{
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setMode(LoginMode pMode)
	{
		mode = pMode;
	}

	/**
	 * {@inheritDoc}
	 */
	public LoginMode getMode()
	{
		return mode;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setSaveAuthentication(boolean pSave)
	{
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isSaveAuthentication()
	{
		return false;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public IComponent getComponent()
	{
		if (winLogin != null)
		{
			// Returns the first child of the window content, which is the panel that createLogin
			// added; a new wrapper is created on every call.
			return new UICustomComponent(((CssLayout)winLogin.getContent()).getComponent(0));
		}
		
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setConfirmationCode(String pCode)
	{
		sConfirmationCode = pCode;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getConfirmationCode()
	{
		return sConfirmationCode;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setTimeout(long pTimeout)
	{
		lTimeout = pTimeout;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public long getTimeout()
	{
		return lTimeout;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setTime(long pTime) 
	{
		lTime = pTime;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public long getTime() 
	{
		return lTime;
	}
	
	/**
	 * Creates the login. 
	 */
	protected void createLogin()
	{
		cslayLoginPanel = new CssLayout();
		cslayLoginPanel.addStyleName("login-panel");
		cslayLoginPanel.setSizeFull();

		Label lblTitle = new Label();
		lblTitle.setSizeUndefined();
		lblTitle.addStyleName("welcome");
		
		String title = "Please scan the code with your App";
		
		lblTitle.setValue(title);

		lblTitle.setWidth(100, Sizeable.Unit.PERCENTAGE);
		
		VerticalLayout vlayLabels = new VerticalLayout();
		vlayLabels.setSpacing(false);
		vlayLabels.setWidth("100%");
		vlayLabels.setSizeUndefined();
		vlayLabels.setMargin(true);
		vlayLabels.addStyleName("labels");
		vlayLabels.addComponent(lblTitle);
		
		CssLayout cssl = new CssLayout();
		cssl.addStyleName("code");
		// The 416x380 px container holds the 380x380 generated code.
		cssl.setWidth("416px");
		cssl.setHeight("380px");
		
		final QRGenerator gen = new QRGenerator();
		gen.setWidth(380);
		gen.setHeight(380);
		
		Image image = new Image();
		
		try
		{
			ILauncher launcher = getApplication().getLauncher();
			
			// The launcher's unique identifier serves as both the last segment of the URL path and
			// the ObjectCache key, and this is how a scan is tied back to this UI.
			String sCacheKey    = launcher.getParameter("Launcher.uniqueIdentifier");
			String sAppName     = launcher.getParameter("Application.name");
			
			// For example, serverbase S and name demo give S/services/rest/demo/_admin/doQRLogin/
			// followed by the identifier.
			String sPath = launcher.getParameter("Application.serverbase") + "/services/rest/" + sAppName + "/_admin/doQRLogin/" + sCacheKey;
			
			image.setIcon((Resource)VaadinImage.getImage("qrcode", gen.createURI(sPath)).getResource());

			// The no-argument UIValidatable captures UI.getCurrent() and has no age limit, so the
			// entry counts as valid for as long as this UI is attached.
			ObjectCache.put(sCacheKey, new UIValidatable()); 
		}
		catch (Exception e)
		{
			// On failure the error is only logged: the panel is still shown with an image that has
			// no icon, and no cache entry may exist for a scan to find.
			LoggerFactory.getInstance(QRLogin.class).error(e);
		}
		
		cssl.addComponent(image);
		cslayLoginPanel.addComponent(vlayLabels);
		cslayLoginPanel.addComponent(cssl);
		
		((CssLayout)winLogin.getContent()).addComponent(cslayLoginPanel);
	}
	
	/**
	 * Checks if the password is to be changed.
	 * 
	 * @return <code>true</code> if change password panel is visible.
	 */
	protected boolean isChangePassword()
	{
		return mode == LoginMode.ChangePassword;
	}
	
	/**
	 * Gets the layout mode of the current web menu.
	 * 
	 * @return the layout mode, or Full if the menu is no web menu
	 */
	protected ResponsiveUtil.LayoutMode getLayoutMode()
	{
		Menu menu = projx.getMenu();
		
		if (menu instanceof AbstractWebMenu)
		{
			return ((AbstractWebMenu)menu).getLayoutMode();
		}
		else
		{
			return ResponsiveUtil.LayoutMode.Full;
		}
	}
	
	/**
	 * Gets the application.
	 * 
	 * @return the application
	 */
	protected IApplication getApplication()
	{
		return projx;
	}
	
	/**
	 * Gets the application name.
	 * 
	 * @return the application name
	 */
	private String getApplicationName()
	{
		return projx.getLauncher().getParameter("Application.name");
	}
	
	/**
	 * This class is for validating a ui with a cacheentry in the cache.
	 */
	public static class UIValidatable implements IValidatable
	{
		/** the VaadinUI. */
		private VaadinUI ui;
		
		/** the creation time. */
		private long lCreation = -1;
		
		/** the max age in milliseconds. */
		private long lMaxAge = 0;
		
		/**
		 * Constructs a UIValidatable. 
		 */
		public UIValidatable()
		{
			// Captures the UI of the calling thread, so an instance must be created while handling
			// a request of the UI that should later be logged in.
			this.ui = (VaadinUI)UI.getCurrent();
		}
		
		/**
		 * Constructs a UIValidatable. 
		 * 
		 * @param pMaxAge the maxage of the entry in the cache.
		 */
		public UIValidatable(long pMaxAge)
		{
			this();
			
			// Only this constructor sets a creation time; the default constructor keeps -1, which
			// isValid treats as no expiry.
			lCreation = System.currentTimeMillis();
			
			// For example, an entry created at 1000 with a max age of 500 stays valid up to and
			// including time 1500.
			lMaxAge = pMaxAge;
		}
		
		/**
		 * {@inheritDoc} 
		 */
		@Override
		public boolean isValid()
		{
			// is valid as long the ui is attached and the max age is not exceeded.
			return ui.isAttached() && (lCreation < 0 || lCreation + lMaxAge >= System.currentTimeMillis());
		}
		
		/**
		 * Gets the ui.
		 * 
		 * @return the unclosed UI.
		 */
		public VaadinUI getUI()
		{
			return ui;
		}
	}
}
