package com.obnodor.visionx.wizards;

import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardFrame;
import com.obnodor.visionx.wizard.WizardManager;
import com.obnodor.visionx.wizards.app.UpdateApplicationPage;

import jvx.rad.genui.UIImage;

/**
 * <p>
 * This wizard shows current information from the application.
 * 
 */
public class UpdateApplicationWizard extends Wizard
{

  /** The application information page. */
  private UpdateApplicationPage updateApplicationPage;

  /**
   * Constructor with title and description. Constructs a {@link Wizard} with
   * title, description and image.
   * 
   * @param pWizardManager
   *          WizardManager {@link com.obnodor.visionx.wizard.WizardManager}.
   * @throws Exception
   *           if an error occurs.
   */
  public UpdateApplicationWizard(WizardManager pWizardManager) throws Exception
  {
    // This wizard only shows information, so it overrides no finish step and queues no task.
    super(pWizardManager);

    setTitle("Application Information");
    setDescription("This wizard shows current information from the application.");
    setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/information.png"));

    // create and add page
    updateApplicationPage = new UpdateApplicationPage(this);
    addWizardPage(updateApplicationPage);
  }

  // ----------------------------------------------------------------------
  // Wizard implementation
  // ----------------------------------------------------------------------

  @Override
  public void startWizard() throws Throwable
  {
    // Frame settings are applied after the base start, which is when the frame is obtained here.
    super.startWizard();
    WizardFrame wizardFrame = getWizardFrame();
    // With a single page the legend is hidden, and cancel is hidden as well because there is
    // nothing to abort.
    wizardFrame.setLegendVisible(false);
    wizardFrame.setCancelVisible(false);

    // initialization
    updateApplicationPage.init();
  }

}
