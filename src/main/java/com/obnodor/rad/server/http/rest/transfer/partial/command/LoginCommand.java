/*
 * Logs in by driving the server-side login panel as a user would. updateUI fills the panel's text
 * fields and auto-login box from the request and then fires the OK button's action. The request's
 * mode decides the path: the two password-change modes and the text-input confirmation mode show
 * the login in that mode and fill their extra fields, and any other mode first logs out at once.
 * addResponse appends the base output and then the shared post-login analysis, which
 * GetChangesCommand also calls.
 */
package com.obnodor.rad.server.http.rest.transfer.partial.command;

import com.obnodor.apps.projx.ILogin;
import com.obnodor.apps.projx.ProjX;
import com.obnodor.rad.server.http.rest.AbstractCommandRouter;
import com.obnodor.rad.server.http.rest.MobileLauncher;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.bean.request.api.LoginRequest;
import com.obnodor.rad.server.http.rest.bean.response.ApplicationResponse;
import com.obnodor.rad.server.http.rest.transfer.partial.analyze.ApplicationSettingsAnalyzer;
import com.obnodor.rad.server.http.rest.transfer.partial.analyze.IPartialAnalyzerFactory;
import com.obnodor.rad.server.http.rest.transfer.partial.analyze.LanguageAnalyzer;
import com.obnodor.rad.server.http.rest.transfer.partial.analyze.LoginAnalyzer;
import com.obnodor.rad.server.http.rest.transfer.partial.analyze.MenuAnalyzer;
import com.obnodor.rad.server.http.rest.transfer.partial.analyze.WorkScreenAnalyzer;

import java.util.List;

import jvx.rad.genui.container.UIPanel;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.component.IButton;
import jvx.rad.ui.component.ICheckBox;
import jvx.rad.ui.component.ITextField;

/**
 * The {@link LoginCommand} triggers login via username + password.
 *
 */
public class LoginCommand extends AbstractPartialCommand
{
  /**
   * Constructs a new instance of {@link LoginCommand}.
   * 
   * @param pRouter the {@link AbstractCommandRouter} that created this command
   * @param pRequest the {@link ApplicationRequest} that triggered this command
   */
  public LoginCommand(AbstractCommandRouter pRouter, ApplicationRequest pRequest)
  {
    super(pRouter, pRequest);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void updateUI() throws Throwable
  {
    MobileLauncher launcher = getLauncher();

    ILogin login = ((ProjX)launcher.getApplication()).getLogin();

    LoginRequest request = getRequest().cast(LoginRequest.class);

    //fill out the fields on the old UI of the login
    IContainer panel = (IContainer)((UIPanel)login).getResource();
    
    // For example, ChangeOneTimePassword shows the panel and writes the new password into
    // PasswordNew and PasswordConfirm, while a plain login mode skips these fields and logs out
    // first.
    ILogin.LoginMode mode = request.getMode();

    if (mode == ILogin.LoginMode.ChangePassword || mode == ILogin.LoginMode.ChangeOneTimePassword)
    {
      login.setMode(mode);
      login.setVisible(true);
      
      ITextField tfPasswordNew = (ITextField)launcher.getComponentByName(panel, "PasswordNew");
      tfPasswordNew.setText(request.getNewPassword());

      ITextField tfPasswordConfirm = (ITextField)launcher.getComponentByName(panel, "PasswordConfirm");
      // The confirm field gets the same new password, so the two fields always match.
      tfPasswordConfirm.setText(request.getNewPassword());    
    }
    else if (mode == ILogin.LoginMode.MFTextInput)
    {
      login.setMode(mode);
      login.setVisible(true);
      
      ITextField tfConfirmCode = (ITextField)launcher.getComponentByName(panel, "ConfirmationCode");
      // Only the confirmation code is added in this mode; user name and password follow below as
      // in every mode.
      tfConfirmCode.setText(request.getConfirmationCode());
    }
    else
    {
      ((ProjX)launcher.getApplication()).logoutImmediate();
    }
    
    // User name and password are written in every mode, after any mode-specific fields.
    ITextField tfUserName = (ITextField)launcher.getComponentByName(panel, "UserName");
    tfUserName.setText(request.getUserName());
    
    ITextField tfPassword = (ITextField)launcher.getComponentByName(panel, "Password");
    tfPassword.setText(request.getPassword());
    
    //press the ok button on the old UI
    IButton butOK = (IButton)launcher.getComponentByName(panel, "OK");
    // The auto-login box is set or cleared every time from the request flag, so a state left from
    // an earlier login is never reused.
    ICheckBox cbx = (ICheckBox)launcher.getComponentByName(panel, "AutoLogin");
    if (request.isCreateAuthenticationKey())
    {
      cbx.setSelected(true);
    }
    else
    {
      cbx.setSelected(false);
    }
    
    // The OK action runs the login the way the panel does; the response is built later, in
    // addResponse.
    AbstractActionCommand.callAction(butOK);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addResponse(List<ApplicationResponse> pResponse) throws Throwable
  {
    super.addResponse(pResponse);
    
    // The static helper runs after the base response, so a login answer carries the same analysis
    // as GetChangesCommand's flagged case.
    addResponse(this, pResponse);
  }

  /**
   * Adds changes after the login action. The changes are equal after any other successful login
   * request.
   * 
   * @param pCommand the current command
   * @param pResponse the response object
   * @throws Throwable if an error occurs
   */
  public static void addResponse(AbstractPartialCommand pCommand, List<ApplicationResponse> pResponse) throws Throwable
  {
    // All analyzers share the command's router and request and write into the same response list,
    // in the order language, login, settings, menu, work screens.
    AbstractCommandRouter router = pCommand.getCommandRouter();
    ApplicationRequest request = pCommand.getRequest();

    IPartialAnalyzerFactory factory = pCommand.getAnalyzerFactory();
    
    //first language
    LanguageAnalyzer lang = factory.createLanguageAnalyzer(router, request);
    
    lang.analyze(pResponse);
    
    //other stuff
    LoginAnalyzer login = factory.createLoginAnalyzer(router, request);

    login.analyze(pResponse);
    
    ApplicationSettingsAnalyzer sett = factory.createApplicationSettingsAnalyzer(router, request);
    
    sett.analyze(pResponse);

    MenuAnalyzer menu = factory.createMenuAnalyzer(router, request);

    menu.analyze(pResponse);

    WorkScreenAnalyzer screen = factory.createWorkScreenAnalyzer(router, request);

    // Work screens are analyzed last, after the menu.
    screen.analyze(pResponse);
  }
}
