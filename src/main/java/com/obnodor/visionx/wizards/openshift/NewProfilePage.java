package com.obnodor.visionx.wizards.openshift;

import com.obnodor.rad.model.remote.RemoteDataBook;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.util.type.FileUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.util.type.StringUtil.TextType;
import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardPage;

import jvx.rad.genui.UIDimension;
import jvx.rad.genui.celleditor.UILinkedCellEditor;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.container.UIGroupPanel;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.io.IFileHandle;
import jvx.rad.model.IDataBook;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.event.DataRowEvent;
import jvx.rad.remote.AbstractConnection;

/**
 * The <code>NewProfilePage</code> class configures the domain, the application and the access keys
 * of a new profile.
 */
public class NewProfilePage extends WizardPage
{

	/** the data book of the profile storage */
	private RemoteDataBook storageDataBook;

	/** group panel for key actions */
	private UIGroupPanel keyPanel = new UIGroupPanel();

	/** domain editor */
	private UIEditor domainEditor = new UIEditor();
	
	/** application editor */
	private UIEditor applicationEditor = new UIEditor();

	/** key name editor */
	private UIEditor keyNameEditor = new UIEditor();
	
	/** generated app url */
	private UILabel urlLabel = new UILabel();

	/** button to load the private key */
	private UIButton loadKeyButton = new UIButton("Load private key");
	
	/** the user last used for authentication */
	private String lastUsername;

	/** the password last used for authentication */
	private String lastPassword;
	
	/** missing private key flag */
	private boolean privateKeyMissing = false;

	/** domain not found flag */
	private boolean domainUnavailable = false;
	
	/**
	 * Creates a new instance of <code>NewProfilePage</code>.
	 * 
	 * @param pwizard
	 *            the {@link Wizard} this page belongs to
	 * @throws Exception
	 *             if the page can't be created
	 */
	public NewProfilePage(Wizard pwizard) throws Exception
	{
		super(pwizard);
		setName("Profile configuration");
		
		domainEditor.setColumnName("DOMAIN");
		applicationEditor.setColumnName("APPLICATION");
		keyNameEditor.setColumnName("KEY_NAME");
		
		loadKeyButton.setBackground(null);
		loadKeyButton.eventAction().addListener(this, "doLoadPrivateKey");
		
		// key panel
		UIFormLayout keyLayout = new UIFormLayout();
		
		keyPanel.setBackground(null);
		keyPanel.setText("Access Keys");
		keyPanel.setLayout(keyLayout);
		
		keyPanel.add(new UILabel("Name"), keyLayout.getConstraints(0, 0));
		keyLayout.setHorizontalGap(14);
		keyPanel.add(keyNameEditor, keyLayout.getLeftAlignedConstraints(1, 0));
		
		// place button below the key name
		keyLayout.setVerticalGap(10);
		keyPanel.add(loadKeyButton, keyLayout.getConstraints(1, 1));
		keyLayout.setVerticalGap(5);
		
		// set right anchor of the key name editor to make width fixed
		keyLayout.getConstraints(keyNameEditor)
			.getRightAnchor().setAutoSize(false);
		keyLayout.getConstraints(keyNameEditor)
			.getRightAnchor().setPosition(170);
		
		// build layout
		
		UIFormLayout formLayout = new UIFormLayout();
		// Anchor r1 is fixed at 170 so the domain and application editors keep a constant width.
		formLayout.setAnchorConfiguration("r1=170");
		setLayout(formLayout);

		add(new UILabel("Please choose your domain and application or enter custom values."), 
				formLayout.getConstraints(0, 0, -1, 0));

		formLayout.setVerticalGap(15);
		add(new UILabel("Domain"), formLayout.getConstraints(0, 1));
		add(domainEditor, formLayout.getConstraints(1, 1));
		formLayout.setVerticalGap(5);
		add(new UILabel("Application"), formLayout.getConstraints(0, 2));
		add(applicationEditor, formLayout.getConstraints(1, 2));
		add(new UILabel("URL"), formLayout.getConstraints(0, 3));
		add(urlLabel, formLayout.getConstraints(1, 3, -1, 3));
		formLayout.setVerticalGap(13);
		add(keyPanel, formLayout.getConstraints(0, 4, -1, -1));

		setMinimumSize(new UIDimension(440, 265));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void activatePage() throws Throwable
	{
		super.activatePage();

		AbstractConnection conn = (AbstractConnection) getWizardManager().getVisionX().getConnection();
		
		String username = (String) getWizardData("AUTH_USERNAME");
		String password = (String) getWizardData("AUTH_PASSWORD");
		
		// DataBook anlegen, falls sich die Anmeldedaten geändert haben
		if (!CommonUtil.equals(username, lastUsername) || !CommonUtil.equals(password, lastPassword))
		{
			String bookName = (String) conn.call("openShift", "createStorage", new Object[] 
					{ username, password });

			// close existing data book
			if (storageDataBook != null)
			{
				// An existing book is closed and reused so its event listener and control
				// registration are set up only once.
				storageDataBook.close();
			}
			else
			{
				storageDataBook = new RemoteDataBook();
				storageDataBook.eventValuesChanged().addListener(this, "doEditorValueChanged");
				
				storageDataBook.addControl(this);
			}
			
			// A fresh row definition makes open() load the column layout of the newly created
			// storage, which may differ from the previous one.
			storageDataBook.setRowDefinition(new RowDefinition());
			storageDataBook.setDataSource(getDataBook("applications").getDataSource());
			storageDataBook.setName(bookName);
			storageDataBook.open();
			storageDataBook.fetchAll();
			
			// suppress events
			storageDataBook.eventValuesChanged().setDispatchEventsEnabled(false);
			try
			{
				// save the translated key name without writing back
				storageDataBook.setWritebackEnabled(false);
				
				storageDataBook.setValue("KEY_NAME", translate(
						storageDataBook.getValueAsString("KEY_NAME")));
				storageDataBook.saveAllRows();
			}
			finally
			{
				// set back
				storageDataBook.setWritebackEnabled(true);

				// re-enable events
				storageDataBook.eventValuesChanged().setDispatchEventsEnabled(true);
			}
						
			// set editor parameters
			UILinkedCellEditor domainLink = (UILinkedCellEditor) storageDataBook.getRowDefinition()
				.getColumnDefinition("DOMAIN").getDataType().getCellEditor();
			// Validation is disabled so users can type domain or application names that are not in
			// the lookup lists.
			domainLink.setValidationEnabled(false);
			
			UILinkedCellEditor appLink = (UILinkedCellEditor) storageDataBook.getRowDefinition()
				.getColumnDefinition("APPLICATION").getDataType().getCellEditor();
			// Applications are filtered by the current DOMAIN_ID, so the list only shows the
			// chosen domain's applications.
			appLink.setAdditionalCondition(new Equals(storageDataBook, "DOMAIN_ID", false));
			appLink.setValidationEnabled(false);
			
			UILinkedCellEditor keyNameLink = (UILinkedCellEditor) storageDataBook.getRowDefinition()
				.getColumnDefinition("KEY_NAME").getDataType().getCellEditor();
			
			IDataBook keyNameDataBook = keyNameLink.getLinkReference().getReferencedDataBook();
			// The key name lookup rows are translated to match the translated value stored in the
			// current row.
			translate(keyNameDataBook, "NAME");
			
			// binds editors to data book
			domainEditor.setDataRow(storageDataBook);
			applicationEditor.setDataRow(storageDataBook);
			keyNameEditor.setDataRow(storageDataBook);
			
			// set field states
			lastUsername = username;
			lastPassword = password;
			updateEditorState();
			
			// set URL
			updateUrlLabel(true);
			
			// The key panel is only shown when no private key is present yet and an application
			// exists.
			keyPanel.setVisible(storageDataBook.getValue("KEY_PRIVATE") == null && 
					"Y".equals(storageDataBook.getValue("HAS_APPLICATION")));
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isForwardAllowed() throws Throwable
	{
		// Forward needs domain and application, plus either a key that will be created or a loaded
		// private key.
		return super.isForwardAllowed() && storageDataBook != null && 
				storageDataBook.getValue("DOMAIN") != null &&
				storageDataBook.getValue("APPLICATION") != null &&
				("CREATE".equals(storageDataBook.getValue("KEY_MODE")) || 
						storageDataBook.getValue("KEY_PRIVATE") != null);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isFinishAllowed() throws Throwable
	{
		return super.isFinishAllowed() && isForwardAllowed();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getErrorMessage() throws Throwable
	{
		String supMsgSive = super.getErrorMessage();
		if (supMsgSive != null)
		{
			return supMsgSive;
		}
		
		// Domain errors take precedence over a missing private key.
		if (domainUnavailable)
		{
			return "Domain or Application are not available!";
		}
		else if (privateKeyMissing)
		{
			return "The private key wasn't found!";
		}
		
		return null;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void init() throws Exception
	{
		lastUsername = null;
		lastPassword = null;
	}

	/**
	 * Enables or disables the application editor and shows the load key button depending on the
	 * current values.
	 * 
	 * @throws Throwable if an error occurs
	 */
	private void updateEditorState() throws Throwable
	{
		applicationEditor.setEnabled(storageDataBook.getValue("DOMAIN") != null);
		
		// A key exists on the server but its private part has not been loaded locally, so the load
		// button is offered.
		boolean missingKey = storageDataBook.getValue("KEY") != null && 
				storageDataBook.getValue("KEY_PRIVATE") == null;
		loadKeyButton.setVisible(missingKey);
		privateKeyMissing = missingKey;
	}
	
	/**
	 * Refreshes the URL label.
	 * 
	 * @param isValid <code>true</code> if the URL is valid, otherwise <code>false</code>
	 * @throws Exception if the data row can't be accessed
	 */
	private void updateUrlLabel(boolean isValid) throws Exception
	{
		// Missing values show as gray placeholders, giving for example "<Application>-mydomain"
		// when only the domain is set.
		String app = CommonUtil.nvl(storageDataBook.getValue("APPLICATION"), 
				"<span color='gray'>&lt;" + translate("Application") + "&gt;</span>") + "-" +
				CommonUtil.nvl(storageDataBook.getValue("DOMAIN"), 
						"<span color='gray'>&lt;" + translate("Domain") + "&gt;</span>");
		if (!isValid)
		{
			app = "<span color='#db242f'>" + app + "</span>";
		}
		
		String url = "<html>" +
				"<span color='#4e4e4e'>https://</span>" + // base url
				"<b>" + app  + "</b>" +
				"<span color='#4e4e4e'>." + storageDataBook.getValue("LIBRA_DOMAIN") + "</span>" +
				"</html>";
		urlLabel.setText(url);

		// The flag follows the last label update, so each refresh with true clears an earlier
		// error.
		domainUnavailable = !isValid;
	}

	/**
	 * Creates a new profile from the current storage and reloads the profiles.
	 */
	public void processCreateProfile() throws Throwable
	{
		getWizardFrame().getTaskWorker().setProgressMessage(translate("Authenticating"));
		
		storageDataBook.saveAllRows();
		
		AbstractConnection conn = (AbstractConnection) getWizardManager().getVisionX().getConnection();
		// The server is expected to build the profile from the storage named by this data book,
		// hence saving first.
		conn.call("openShift", "createProfile", new Object[] { 
				lastUsername, lastPassword, storageDataBook.getName() });
		
		// refresh profiles list
		getDataBook("openShiftProfiles").reload();
	}

	/**
	 * Called when a data row value changes.
	 * 
	 * @param pEvent the data row event
	 * @throws Throwable if an error occurs
	 */
	public void doEditorValueChanged(DataRowEvent pEvent) throws Throwable
	{
		String domainName = storageDataBook.getValueAsString("DOMAIN");
		String domainId = storageDataBook.getValueAsString("DOMAIN_ID");
		String appName = storageDataBook.getValueAsString("APPLICATION");
		String appId = storageDataBook.getValueAsString("APPLICATION_ID");
		
		// check if the domain and/or application (have been selected by referenced values or have
		// been entered by the user)
		boolean isFromReference = domainId != null && appId != null;

		// only filter legal names if values weren't selected by the user
		if (!isFromReference)
		{
			// Typed names are reduced to letters and digits; for example "my-app 1" becomes
			// "myapp1".
			domainName = StringUtil.getText(domainName, TextType.LettersDigits);
			appName = StringUtil.getText(appName, TextType.LettersDigits);

			// Writing back from a values-changed listener fires it again, but the second pass
			// finds already filtered names and no further change.
			storageDataBook.setValues(new String[] { "DOMAIN", "APPLICATION" },
					new String[] { domainName, appName });
		}

		// enable or disable editors based on the selected values
		updateEditorState();
		
		// update preview, assuming the entered names are valid
		updateUrlLabel(true);
		
		// check if the current combination of domain and route exists
		if (domainName != null && appName != null)
		{
			try
			{
				Boolean result;
				
				// Names picked from the lists came from the server, so the remote resolve call is
				// skipped.
				if (isFromReference) // assume that the app could be resolved if selected via reference
				{
					result = true;
				}
				else
				{
					AbstractConnection conn = (AbstractConnection) getWizardManager().getVisionX().getConnection();
					result = (Boolean) conn.call("openShift", "resolveApplication", 
						new Object[] { domainName, appName });
				}
				
				if (!result)
				{ // update URL to show that route or domain are not available
					updateUrlLabel(false);
				}
			}
			catch (Throwable th)
			{
				// log but suppress exception
				debug(th);
			}
		}
	}

	/**
	 * Called to load a private key.
	 *
	 * @throws Throwable if an error occurs
	 */
	public void doLoadPrivateKey() throws Throwable
	{
		// The file dialog is asynchronous; the chosen file is delivered later to
		// doVerifyPrivateKey.
		getWizardManager().getVisionX().getLauncher().getFileHandle(this, "doVerifyPrivateKey");
	}

	/**
	 * Called after a private key file has been selected.
	 *
	 * @param pFileHandle the selected file
	 * @throws Throwable if an error occurs
	 */
	public void doVerifyPrivateKey(IFileHandle pFileHandle) throws Throwable
	{
		byte[] contents = FileUtil.getContent(pFileHandle.getInputStream());
		
		AbstractConnection conn = (AbstractConnection) getWizardManager().getVisionX().getConnection();
		// The server checks the private key against the stored public key and throws if they don't
		// match, so the values below are only set on success.
		conn.call("openShift", "verifyPrivateKey", 
				new Object[] { contents, storageDataBook.getValueAsString("KEY") });
		
		// set private state
		storageDataBook.setValues(new String[] { "KEY_PRIVATE", "KEY_MODE" }, 
				new Object[] { contents, "UPDATING" });
		updateEditorState();
	}

}
