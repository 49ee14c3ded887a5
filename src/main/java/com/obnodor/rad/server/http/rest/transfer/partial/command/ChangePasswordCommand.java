package com.obnodor.rad.server.http.rest.transfer.partial.command;

import com.obnodor.apps.projx.ProjX;
import com.obnodor.rad.server.http.rest.AbstractCommandRouter;
import com.obnodor.rad.server.http.rest.MobileLauncher;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.bean.request.api.ChangePasswordRequest;

import jvx.rad.genui.container.UIPanel;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.component.IButton;
import jvx.rad.ui.component.ITextField;

/**
 * The {@link ChangePasswordCommand} triggers a password change.
 *
 */
public class ChangePasswordCommand extends AbstractPartialCommand
{
  /**
   * Constructs a new instance of {@link ChangePasswordCommand}.
   * 
   * @param pRouter the {@link AbstractCommandRouter} that created this command
   * @param pRequest the {@link ApplicationRequest} that triggered this command
   */
  public ChangePasswordCommand(AbstractCommandRouter pRouter, ApplicationRequest pRequest)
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

    ((ProjX)launcher.getApplication()).doShowChangePassword(null);

    // Fails through cast if the request does not carry the password fields.
    ChangePasswordRequest request = getRequest().cast(ChangePasswordRequest.class);

    //fill out the fields on the old UI of the login
    IContainer panel = (IContainer)((UIPanel)((ProjX)launcher.getApplication()).getLogin()).getResource();

    // Fields are found by name in the login panel, so the panel must be shown before this lookup.
    ITextField tfOldPassword = (ITextField)launcher.getComponentByName(panel, "Password");
    tfOldPassword.setText(request.getPassword());

    ITextField tfNewPassword = (ITextField)launcher.getComponentByName(panel, "PasswordNew");
    tfNewPassword.setText(request.getNewPassword());    

    ITextField tfConfirmPassword = (ITextField)launcher.getComponentByName(panel, "PasswordConfirm");
    // The confirmation gets the new password as well, because the request has only one copy of it.
    tfConfirmPassword.setText(request.getNewPassword());
    
    //press the ok button on the old UI
    IButton butOK = (IButton)launcher.getComponentByName(panel, "OK");
    // Pressing OK runs the same validation and change logic as a manual entry.
    AbstractActionCommand.callAction(butOK);
  }
}
