package com.obnodor.visionx.wizards;

import com.obnodor.visionx.components.task.Task;
import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardManager;
import com.obnodor.visionx.wizards.user.UserSelectionPage;

import jvx.rad.genui.UIImage;

/**
 * <p>
 * This wizard helps you to test the application with a different user.
 * 
 */
public class SwitchUserWizard extends Wizard
{

  /** The user selection page. */
  private UserSelectionPage userSelectionPage;

  /**
   * Constructor with title and description. Constructs a {@link Wizard} with
   * title, description and image.
   * 
   * @param pWizardManager
   *          WizardManager {@link com.obnodor.visionx.wizard.WizardManager}.
   * @throws Exception
   *           if an error occurs.
   */
  public SwitchUserWizard(WizardManager pWizardManager) throws Exception
  {
    // Title, description and image are set before the single page is added, so the frame can show
    // them from the start.
    super(pWizardManager);

    setTitle("Switch User");
    setDescription("This wizard helps you to test the application with a different user.");
    setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/switchuser.png"));

    // create and add page
    userSelectionPage = new UserSelectionPage(this);
    addWizardPage(userSelectionPage);
  }

  // ----------------------------------------------------------------------
  // Wizard implementation
  // ----------------------------------------------------------------------

  @Override
  public void startWizard() throws Throwable
  {
    // The legend is hidden after the base start, since the frame is fetched from the wizard and a
    // lone page has no steps to list.
    super.startWizard();
    getWizardFrame().setLegendVisible(false);

    // initialization
    userSelectionPage.init();
  }

  /**
   * The switch runs as a queued task on the selection page rather than directly here, so it
   * happens after the wizard closes through the task mechanism.
   */
  @Override
  public void finishWizard() throws Throwable
  {
    super.finishWizard();

    addTask(new Task("Switch User", userSelectionPage, "processSwitchUser"));
  }

}
