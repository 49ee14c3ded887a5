/*
 * Builds the setup flow from a welcome page, a page choosing between a new or an existing database
 * user, and a demo application page. The two user pages are not added as steps themselves; the
 * decision page reaches them through its entries. startWizard resets the choice to the first entry
 * and prepares every page. finishWizard then queues a configuration task on the chosen user page,
 * followed by a task that creates or deletes the demo application.
 */
package com.obnodor.visionx.wizards;

import com.obnodor.visionx.components.task.Task;
import com.obnodor.visionx.wizard.DecisionWizardPage;
import com.obnodor.visionx.wizard.DecisionWizardPage.DecisionEntry;
import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardManager;
import com.obnodor.visionx.wizards.setup.DemoApplicationPage;
import com.obnodor.visionx.wizards.setup.ExistingUserPage;
import com.obnodor.visionx.wizards.setup.NewUserPage;
import com.obnodor.visionx.wizards.setup.WelcomePage;

import jvx.rad.genui.UIImage;

/**
 * <p>
 * This wizard helps you with the installation and configuration of VisionX.
 * 
 */
public class SetupWizard extends Wizard
{

  /** Page 'Select Datasource'. */
  private DecisionWizardPage decisionPage;

  /** The welcome page. */
  private WelcomePage welcomePage;

  /** The new user page. */
  private NewUserPage newUserPage;

  /** The existing user page. */
  private ExistingUserPage existingUserPage;

  /** The demo application page. */
  private DemoApplicationPage demoApplicationPage;

  /**
   * Constructor with title and description. Constructs a {@link Wizard} with
   * title, description and image.
   * 
   * @param pWizardManager
   *          WizardManager {@link com.obnodor.visionx.wizard.WizardManager}.
   * @throws Exception
   *           if an error occurs.
   */
  public SetupWizard(WizardManager pWizardManager) throws Exception
  {
    super(pWizardManager);

    setTitle("Setup");
    setDescription("This wizard helps you with the installation and configuration of VisionX.");
    setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/setup.png"));

    // create pages
    welcomePage = new WelcomePage(this);
    // These two pages are not passed to addWizardPage; they are shown only through the decision
    // entries added below.
    newUserPage = new NewUserPage(this);
    existingUserPage = new ExistingUserPage(this);
    demoApplicationPage = new DemoApplicationPage(this);

    // create and add decision page
    decisionPage = new DecisionWizardPage(this);
    decisionPage.setName("Select Datasource");
    decisionPage.setDescription("Choose one of the following options.");
    // This entry is added first, so it gets index 0. finishWizard treats index 0 as "new user", so
    // changing the entry order would swap which page configures VisionX.
    decisionPage.addDecisionEntry(
        new DecisionEntry(
            UIImage.getImage("/com/obnodor/visionx/images/wizards/setup/new.png"), 
            "<html>Create a <b>new</b> database user</html>", 
            null, 
            newUserPage));
    decisionPage.addDecisionEntry(
        new DecisionEntry(
            UIImage.getImage("/com/obnodor/visionx/images/wizards/setup/existing.png"), 
            "<html>Use an <b>existing</b> database user</html>", 
            null, 
            existingUserPage));

    // The order of these calls is the order in which the pages are shown.
    addWizardPage(welcomePage);
    addWizardPage(decisionPage);
    addWizardPage(demoApplicationPage);
  }

  // ----------------------------------------------------------------------
  // Wizard implementation
  // ----------------------------------------------------------------------

  @Override
  public void startWizard() throws Throwable
  {
    super.startWizard();

    // initialization
    decisionPage.setSelectedIndex(0);
    // Both data sources are prepared because the user can still switch between the two options
    // before finishing.
    newUserPage.initDataSource();
    existingUserPage.initDataSource();
    demoApplicationPage.init();
  }

  @Override
  public void finishWizard() throws Throwable
  {
    super.finishWizard();

    // Any index other than 0 selects the existing-user page.
    if (decisionPage.getSelectedIndex() == 0)
    {
      // The configuration task is added before the demo task.
      addTask(new Task("Configure VisionX", newUserPage, "processConfigureVisionX"));
    }
    else
    {
      addTask(new Task("Configure VisionX", existingUserPage, "processConfigureVisionX"));
    }

    // A demo task is always added: if demo creation is not chosen, the demo application is
    // deleted.
    if (demoApplicationPage.isCreateDemo())
    {
      addTask(new Task("Create demo application", demoApplicationPage, "processCreateDemoApplication"));
    }
    else
    {
      addTask(new Task("Delete demo application", demoApplicationPage, "processDeleteDemoApplication", true));
    }
  }

}
