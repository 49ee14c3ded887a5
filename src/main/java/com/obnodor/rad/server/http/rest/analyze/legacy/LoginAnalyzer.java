/*
 * Builds the login screen response for a ProjX application from its server-side login panel.
 * addLogin first checks whether the login is in change-password mode, and if so hides the
 * change-password form and remembers that. It then looks up the user name field, password field
 * and OK button in the login panel's web container by fixed names, and copies each one's component
 * id and current text into LoginData. A LoginView keyed by the panel's id carries that data into
 * the response list. When change-password mode was seen, an information message is appended after
 * the view.
 */
package com.obnodor.rad.server.http.rest.analyze.legacy;

import com.obnodor.apps.projx.ILogin;
import com.obnodor.apps.projx.ProjX;
import com.obnodor.rad.server.http.rest.ApplicationResource;
import com.obnodor.rad.server.http.rest.MobileLauncher;
import com.obnodor.rad.server.http.rest.Util;
import com.obnodor.rad.server.http.rest.bean.application.ui.legacy.Action;
import com.obnodor.rad.server.http.rest.bean.application.ui.legacy.LoginData;
import com.obnodor.rad.server.http.rest.bean.application.ui.legacy.Text;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.bean.response.ApplicationResponse;
import com.obnodor.rad.server.http.rest.bean.response.api.legacy.LoginView;
import com.obnodor.rad.server.http.rest.bean.response.api.message.InformationView;
import com.obnodor.rad.ui.web.impl.WebContainer;
import com.obnodor.rad.ui.web.impl.component.WebButton;
import com.obnodor.rad.ui.web.impl.component.WebTextField;

import java.util.List;

import jvx.rad.application.genui.RemoteWorkScreenApplication;
import jvx.rad.genui.container.UIPanel;

/**
 * Analyzes the login of a {@link ProjX} application.  
 *
 */
public class LoginAnalyzer extends com.obnodor.rad.server.http.rest.transfer.partial.analyze.LoginAnalyzer
{
    /**
     * Creates a new instance of <code>LoginAnalyzer</code>.
     * 
     * @param pResource the application resource
     * @param pRequest the application request
     */
	public LoginAnalyzer(ApplicationResource pResource, ApplicationRequest pRequest)
	{
		super(pResource, pRequest);
	}
	
	/**
	 * {@inheritDoc}
	 */
    @Override
    protected void addLogin(List<ApplicationResponse> pResponse, MobileLauncher pLauncher, RemoteWorkScreenApplication pApp)
    {
        // Kept in a flag so the message can be added only after the login view, keeping the view
        // first in the response.
        boolean bChangePassword = false;
        
        // check if change password mode is set
        ILogin login = ((ProjX)pApp).getLogin();
        // Only the ChangePassword mode hides that form and triggers the message; any other mode
        // yields the plain login view.
        if (login.getMode() == ILogin.LoginMode.ChangePassword)
        {
            bChangePassword = true;
            ((ProjX)pApp).doHideChangePassword(null);
        }
        
        // search for components and their data
        WebContainer panel = (WebContainer)((UIPanel)((ProjX)pApp).getLogin()).getResource();
        // The panel is the login UI's web resource; components are found by the fixed names
        // "UserName", "Password" and "OK".
        WebTextField comp = (WebTextField)pLauncher.getComponentByName(panel, "UserName");
        Text tfUser = new Text();
		tfUser.setComponentId(Util.getComponentId(comp));
        // The field's current text is sent, so a value already present on the server shows up
        // prefilled on the client.
        tfUser.setText(comp.getText());

        // The same variable is reused for the password field once the user name bean has been
        // filled.
        comp = (WebTextField)pLauncher.getComponentByName(panel, "Password");
        Text tfPwd = new Text();
		tfPwd.setComponentId(Util.getComponentId(comp));
        tfPwd.setText(comp.getText());
        
        WebButton butOk = (WebButton)pLauncher.getComponentByName(panel, "OK");
        Action action = new Action();
		action.setComponentId(Util.getComponentId(butOk));
        action.setLabel(butOk.getText());
 
        // Create login data
        LoginData data = new LoginData();
        data.setUserName(tfUser);
        data.setPassword(tfPwd);
        data.setAction(action);
        
        // Create login view
        LoginView view = new LoginView();
        view.setComponentId(Util.getComponentId(panel));
        view.setLoginData(data);
        pResponse.add(view);
        
        // Display message
        if (bChangePassword)
        {
            // The message text is fixed English and is not localized here.
            pResponse.add(new InformationView("Please contact an Administrator to change your password!"));
        }
    }
}
