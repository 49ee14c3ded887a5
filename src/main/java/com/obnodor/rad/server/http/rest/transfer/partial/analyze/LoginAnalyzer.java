package com.obnodor.rad.server.http.rest.transfer.partial.analyze;

import com.obnodor.apps.projx.ILogin;
import com.obnodor.apps.projx.ILogin.LoginMode;
import com.obnodor.apps.projx.ProjX;
import com.obnodor.rad.server.http.rest.ApplicationResource;
import com.obnodor.rad.server.http.rest.MobileLauncher;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.bean.response.ApplicationResponse;
import com.obnodor.rad.server.http.rest.bean.response.api.AuthenticationData;
import com.obnodor.rad.server.http.rest.bean.response.api.LoginView;
import com.obnodor.rad.server.http.rest.bean.response.api.UserData;
import com.obnodor.rad.server.http.rest.bean.response.api.message.InformationView;
import com.obnodor.rad.server.http.rest.transfer.base.analyze.AbstractAnalyzer;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.util.xml.XmlNode;
import com.obnodor.util.xml.XmlWorker;

import java.io.ByteArrayInputStream;
import java.util.List;

import jvx.rad.application.genui.RemoteWorkScreenApplication;
import jvx.rad.genui.UIComponent;
import jvx.rad.remote.AbstractConnection;
import jvx.rad.type.bean.IBean;

/**
 * The <code>LoginAnalyzer</code> checks every {@link ILogin} that can
 * describe the session state.
 * 
 *
 */
public class LoginAnalyzer extends AbstractAnalyzer
{
	/** support for changing password, is support present? */
	private boolean bChangePasswordSupport;
	
	/**
	 * Constructor for the management object of login.
	 * 
	 * @param pResource current application resource 
	 * @param pRequest current request data
	 */
	protected LoginAnalyzer(ApplicationResource pResource, ApplicationRequest pRequest)
	{
		super(pResource, pRequest);
		
		bChangePasswordSupport = getClientProperties().isPropertyEnabled("changePassword");
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("resource")
	@Override
	public void analyze(List<ApplicationResponse> pResponse) throws Throwable
    {
        MobileLauncher launcher = getLauncher();
        RemoteWorkScreenApplication app = (RemoteWorkScreenApplication)launcher.getApplication();
        AbstractConnection con;
        
        //clear the relevant object
        app.putObject("#login#response", null); //$NON-NLS-1$

        con = app.getConnection(); 

        // A missing or closed connection yields the login view; an open one yields user and
        // authentication data instead.
        if (con == null || !con.isOpen())
        {
        	addLogin(pResponse, launcher, app);
        }
	    else
	    {
			addUserData(pResponse, launcher, con);
			addAuthenticationData(pResponse, launcher, con);
	    }
    }

	/**
	 * Create the login analyzer information.
	 * 
	 * @param pResponse The list of responses.
	 * @param pLauncher The launcher for the current application.
	 * @param pApp The application to get the login.
	 * @throws Exception If an error occurred during creation.
	 */
	protected void addLogin(List<ApplicationResponse> pResponse, MobileLauncher pLauncher, RemoteWorkScreenApplication pApp) throws Exception
	{
        LoginView view;
        LoginMode mode;
        ILogin login;

        login = ((ProjX)pApp).getLogin();
        
        mode = login.getMode();
        
    	view = new LoginView();
    	view.setUserName(login.getUserName());
    	
    	if (login instanceof UIComponent)
    	{
	    	view.setErrorMessage(((UIComponent)login).translate(login.getError()));
    	}
    	else
    	{
	    	view.setErrorMessage(login.getError());
    	}
	    
    	view.setMode(mode);
    	
    	// Multi-factor modes carry extra data. MFURL turns the code into a link, while MFWait
    	// sends the code as it is.
    	if (mode == LoginMode.MFWait || mode == LoginMode.MFURL)
	    {
    		if (mode == LoginMode.MFURL)
    		{
    			String sCode = login.getConfirmationCode();
    			
				if (sCode != null)
    			{
    				LoginView.Link link = null;
    				
    				// The scheme test ignores case and surrounding whitespace, but the link keeps
    				// the untrimmed code.
    				String sLowerCode = sCode.trim().toLowerCase();
    				
					if (sLowerCode.startsWith("http://") || sLowerCode.startsWith("https://"))
					{
						link = new LoginView.Link();
						link.setUrl(sCode);
					}
					else if (sCode.startsWith("<xml>"))
					{
						XmlNode node;
						XmlNode xmn;
						
						// getBytes() uses the platform default charset.
						ByteArrayInputStream bais = new ByteArrayInputStream(sCode.getBytes());
						
						try
						{
							node = XmlWorker.readNode(bais);
							
							xmn = node.getNode("/xml");
							
							link = new LoginView.Link();
							link.setUrl(xmn.getNodeValue("/url"));
							link.setWidth(xmn.getNodeValue("/width"));
							link.setHeight(xmn.getNodeValue("/height"));
							link.setTarget(xmn.getNodeValue("/target"));
						}
						finally
						{
							CommonUtil.close(bais);
						}
					}
					
    				// The link stays null when the code is neither a URL nor XML.
    				view.setLink(link);
    			}
    		}
    		else
    		{
		    	view.setConfirmationCode(login.getConfirmationCode());
    		}
    		
	    	if (login instanceof UIComponent)
	    	{
	    		// "timeout.reset" is a one-shot flag: it is reported at most once and then always
	    		// cleared.
	    		if (Boolean.TRUE.equals(((UIComponent)login).getObject("timeout.reset")))
	    		{
	    			view.setTimeoutReset(true);
	    		}
	    		
	    		((UIComponent)login).putObject("timeout.reset", null);
	    	}
	    	
	    	view.setTimeout(login.getTimeout());
	    }
	    
	    pResponse.add(view);
	    
	    // Added after the login view when the client cannot change passwords itself.
	    if (!bChangePasswordSupport && 
	    	(mode == LoginMode.ChangePassword || mode == LoginMode.ChangeOneTimePassword))
	    {
	    	pResponse.add(new InformationView("Please contact an Administrator to change your password!"));
	    }
	}

	/**
	 * Create authentication information.
	 * 
	 * @param pResponse The list of responses.
	 * @param pLauncher The launcher for the current application.
	 * @param pConnection The connection to get the authentication key.
	 * @throws Throwable If an error occurred during creation.
	 */
	protected void addAuthenticationData(List<ApplicationResponse> pResponse, MobileLauncher pLauncher, AbstractConnection pConnection) throws Throwable
	{
		String sAuthKey = (String)pConnection.getProperty("client.login.key"); //$NON-NLS-1$
		
		// The key is sent only when the user was not authenticated automatically.
		if (sAuthKey != null && !((ProjX)pLauncher.getApplication()).isAutomaticAuthenticated())
		{
			AuthenticationData authData = new AuthenticationData();
			authData.setAuthenticationKey(sAuthKey);
			
			pResponse.add(authData);
		}
	}

	/**
	 * Create user data information.
	 * 
	 * @param pResponse The list of responses.
	 * @param pLauncher The launcher for the current application.
	 * @param pConnection The connection to get the user name.
	 * @throws Throwable If an error occurred during creation.
	 */
	protected void addUserData(List<ApplicationResponse> pResponse, MobileLauncher pLauncher, AbstractConnection pConnection) throws Throwable
	{
		UserData udat;
		ProjX projx;
		IBean bnUser;
		String sDisplayName;
		
		udat = new UserData();
		udat.setUserName(pConnection.getUserName());
		
		projx = (ProjX)pLauncher.getApplication();
		
		udat.setRoles(projx.getRoles());
		
		bnUser = (IBean)projx.getDynamicContent("userInfo");
		
		if (bnUser != null)
		{
			// Missing names count as empty. For example, FIRST_NAME "A" with LAST_NAME null gives
			// "A", and both null gives "", which falls back to the user name.
			sDisplayName = (CommonUtil.nvl(bnUser.get("FIRST_NAME"), "") + " " + //$NON-NLS-1$//$NON-NLS-2$
				    		CommonUtil.nvl(bnUser.get("LAST_NAME"), "")).trim(); //$NON-NLS-1$//$NON-NLS-2$
				    
			if (StringUtil.isEmpty(sDisplayName))
			{
				sDisplayName = udat.getUserName();
			}

			udat.setProfileImage((byte[])bnUser.get("PROFILE_IMAGE"));
			udat.setDisplayName(sDisplayName);
			udat.setEmail((String)bnUser.get("EMAIL")); //$NON-NLS-1$
		}
		else
		{
			// Without user info the display name is the connection's user name.
			udat.setDisplayName(udat.getUserName());
		}
		
		pResponse.add(udat);
	}
	
}
