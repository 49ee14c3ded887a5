/*
 * Runs a two-page wizard, login and then new profile, that creates an OpenShift profile.
 * finishWizard queues the profile creation and gives the task worker a progress task that polls
 * status until the worker closes. doUpdateProgress opens a copy of the main connection on its
 * first call and keeps it. It then asks the server's "resourceAccess" getProgress for the main
 * connection's id, so progress of the work on the main connection is read through the copy.
 * doStopUpdateProgress, fired by the worker's closed event, closes the copy.
 */
package com.obnodor.visionx.wizards;

import com.obnodor.util.type.CommonUtil;
import com.obnodor.visionx.AbstractVisionX;
import com.obnodor.visionx.components.task.Task;
import com.obnodor.visionx.components.task.TaskWorker;
import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardManager;
import com.obnodor.visionx.wizards.openshift.LoginPage;
import com.obnodor.visionx.wizards.openshift.NewProfilePage;

import jvx.rad.genui.UIImage;
import jvx.rad.remote.AbstractConnection;
import jvx.rad.remote.MasterConnection;

/**
 * Wizard for configure an OpenShift account.
 *
 */
public class OpenShiftConfigWizard extends Wizard
{

	/** Login page of wizard. */
	private LoginPage loginPage;

	/** Profile page of wizard. */
	private NewProfilePage profilePage;

	/** MasterConnection for communication with server. */
	private MasterConnection masterConnection;
	
	/**
	 * Creates a new instance of <code>OpenShiftConfigWizard</code>.
	 *
	 * @param pWizardManager the {@link WizardManager}
	 * @throws Exception if the setup fails
	 */
	public OpenShiftConfigWizard(WizardManager pWizardManager) throws Exception
	{
		super(pWizardManager);
		setTitle("OpenShift configuration");
		setDescription("This wizard helps you with the configuration of your OpenShift services.");
		setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/openshift.png"));

		loginPage = new LoginPage(this);
		profilePage = new NewProfilePage(this);

		addWizardPage(loginPage);
		addWizardPage(profilePage);
	}

	@Override
	public void startWizard() throws Throwable
	{
		super.startWizard();

		loginPage.init();
		profilePage.init();
	}
	
	@Override
	public void finishWizard() throws Throwable
	{
		super.finishWizard();
		
		addTask(new Task("Creating profile", profilePage, "processCreateProfile"));
		
		// The progress task calls doUpdateProgress, and the closed listener releases the
		// connection that method opens.
		TaskWorker worker = getWizardFrame().getTaskWorker();
		worker.setProgressTask(new Task("Status", this, "doUpdateProgress"));
		worker.eventClosed().addListener(this, "doStopUpdateProgress");
	}
	
	public void doUpdateProgress() throws Throwable
	{
		AbstractVisionX visionX = getWizardManager().getVisionX();
		AbstractConnection originalConnection = visionX.getConnection();
		
		if (masterConnection == null)
		{
			// The copy is opened only once; later polls reuse it until doStopUpdateProgress runs.
			masterConnection = visionX.copyConnection();
			masterConnection.open();
		}
		
		// The main connection's id is passed so the server reports the progress of the work on
		// that connection rather than on the copy.
		String message = (String)masterConnection.call("resourceAccess", "getProgress", new Object[] {originalConnection.getConnectionId()});

		if (message != null)
		{
			// A null message leaves the progress text already shown unchanged.
			getWizardFrame().getTaskWorker().setProgressMessage(message);
		}
	}

	public void doStopUpdateProgress()
	{
		masterConnection = CommonUtil.close(masterConnection);
	}
	
}
