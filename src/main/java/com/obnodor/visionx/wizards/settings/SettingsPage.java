/*
 * Builds a wizard page with up to three groups of controls: a PDF server choice, general settings
 * (language and a guide reset), and a floating-license mode toggle. Which groups exist is fixed
 * once in the constructor from the license features. All editable values live in the in-memory row
 * settingsRow. Edits run through doValueChanged, which selects the matching radio button, drops
 * the connected state and applies a language change at once. init loads the stored PDF
 * configuration and the current language, with its own writes wrapped in setIgnoreConnectionTest.
 * checkConnection validates the values through remote "settings" calls, processSave writes them
 * back only once connected, and cancelPage restores the original language.
 */
package com.obnodor.visionx.wizards.settings;

import com.obnodor.apps.components.ActionGroup;
import com.obnodor.rad.genui.celleditor.UIEnumCellEditor;
import com.obnodor.rad.model.mem.DataRow;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.AbstractVisionX;
import com.obnodor.visionx.Guide;
import com.obnodor.visionx.LaunchMode;
import com.obnodor.visionx.ProductFeature;
import com.obnodor.visionx.VisionXUtil;
import com.obnodor.visionx.beans.LicenseInfo;
import com.obnodor.visionx.wizard.AbstractConnectionTestWizardPage;
import com.obnodor.visionx.wizard.Wizard;

import jvx.rad.genui.UIColor;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.component.UIRadioButton;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.event.DataRowEvent;
import jvx.rad.util.SilentAbortException;

public class SettingsPage extends AbstractConnectionTestWizardPage
{
    /**
     * Set once in the constructor from the license; together with debugEnabled and floatingLicense
     * they decide which controls are added to the layout and which later steps run.
     */
    private boolean pdfEnabled = false;
    private boolean debugEnabled = false;
    private boolean floatingLicense = false;
    
    /**
     * Holds TOPDF_URL, TOPDF_AUTHKEY and LANGUAGE, which the three editors are bound to; it is
     * also the data handed to the base class for connection testing.
     */
    private DataRow settingsRow;
    
    /**
     * Groups the two server radio buttons, so selecting one deselects the other.
     */
    private ActionGroup actionGroup = new ActionGroup();
    
    private UIRadioButton ownServerButton = new UIRadioButton();
    
    private UIRadioButton visionXServerButton = new UIRadioButton();

    private UIEditor serverUrlEditor;
    
    private UIEditor authKeyEditor;
    
    private UILabel pdfHintLabel;
    
    private UILabel languageLabel;
    
    private UILabel guidesLabel;
    
    private UILabel generalLabel;
    
    private UILabel licenseLabel;
    
    private UILabel changeModeLabel;
    
    private UIEditor languageEditor;
    
    private UIButton licenseModeButton;
    
    private UIButton resetGuidesButton;
    
    private UIEnumCellEditor languageCellEditor;
    
    /**
     * The URL loaded in init when it contains "<server>"; an edited URL that equals it is still
     * shown in gray.
     */
    private String savedServerUrl;
    
    /**
     * Lower-cased language at init time, restored by cancelPage and compared in processSave.
     */
    private String originalLanguage;
    
    /**
     * True when the URL holds "<server>"; with savedServerUrl it decides the URL editor's text
     * color.
     */
    private boolean serverUrlValid;
    
    /**
     * True only when the PDF feature exists and the wizard data SETTINGS_PDF holds Boolean.TRUE;
     * it hides the general and license controls and gates forward and finish on the base class.
     */
    private boolean pdfMode;
    
    public SettingsPage(Wizard pWizard) throws Exception
    {
        super(pWizard);
        
        //disable connection message by default
        setConnectionMessageVisible(false);
        
        setTestButtonText("Validate");
        
        settingsRow = new DataRow();
        settingsRow.getRowDefinition().addColumnDefinition(new ColumnDefinition("TOPDF_URL"));
        settingsRow.getRowDefinition().addColumnDefinition(new ColumnDefinition("TOPDF_AUTHKEY"));
        settingsRow.getRowDefinition().addColumnDefinition(new ColumnDefinition("LANGUAGE"));
        settingsRow.addControl(this);
        
        // Stored values "de" and "en" are shown with their translated names; init may append the
        // current language to both lists.
        languageCellEditor = new UIEnumCellEditor(
                new String[] {"de", "en"},
                new String[] {translate("German"), translate("English")});
        
        // Restricts the LANGUAGE column to the same values the cell editor offers, so the row and
        // the dropdown agree.
        settingsRow.getRowDefinition().getColumnDefinition("LANGUAGE").setAllowedValues(languageCellEditor.getAllowedValues());
        settingsRow.getRowDefinition().getColumnDefinition("LANGUAGE").getDataType().setCellEditor(languageCellEditor);
        
        //setup PDF related stuff
        pdfHintLabel = new UILabel("The server is required to create PDF reports.");

        ownServerButton.setText("Own PDF server");
        serverUrlEditor = new UIEditor(settingsRow, "TOPDF_URL");
        // Saving immediately writes each edit into settingsRow at once, so doValueChanged resets
        // the connection while the user types.
        serverUrlEditor.setSavingImmediate(true);
        
        visionXServerButton.setText("VisionX PDF server");
        authKeyEditor = new UIEditor(settingsRow, "TOPDF_AUTHKEY");
        authKeyEditor.setSavingImmediate(true);
        
        actionGroup.addButton(visionXServerButton);
        actionGroup.addButton(ownServerButton);
        
        //reset the connection state when the server type changes
        actionGroup.eventAction().addListener(new ConnectionResetListener(this));
        
        languageEditor = new UIEditor(settingsRow, "LANGUAGE");
        
        languageLabel = new UILabel("Language");
        languageLabel.setHorizontalAlignment(UILabel.ALIGN_RIGHT);
        
        guidesLabel = new UILabel("Guides");
        guidesLabel.setHorizontalAlignment(UILabel.ALIGN_RIGHT);
        
        generalLabel = new UILabel("General settings");
        
        licenseLabel = new UILabel("License settings");

        changeModeLabel = new UILabel("Change Mode");
        changeModeLabel.setHorizontalAlignment(UILabel.ALIGN_RIGHT);
        
        licenseModeButton = new UIButton();
        // Bound by method name, so renaming doToggleFloatingLicenseMode breaks this button.
        licenseModeButton.eventAction().addListener(this, "doToggleFloatingLicenseMode");
        
        resetGuidesButton = new UIButton("Reset");
        resetGuidesButton.eventAction().addListener(this, "doResetGuides");
        
        UILabel label;
        
        // Next free layout row. Each getConstraints(0, y, -1, y++) call places a control across
        // the full width and then advances y.
        int y = 0;
        
        UIFormLayout layout = new UIFormLayout();
        layout.setMargins(10, 0, 0, 0);
        
        setName("Settings");
        setLayout(layout);
        
        AbstractVisionX vx = getWizardManager().getVisionX();
        
        LicenseInfo licenseInfo = vx.getLicenseInformation();
        
        pdfEnabled = licenseInfo.hasFeature(ProductFeature.PdfReporting);
        debugEnabled = licenseInfo.hasFeature(ProductFeature.Debug);
        // Floating-license controls are offered only when the application runs in Direct launch
        // mode.
        floatingLicense = VisionXUtil.getLaunchMode(vx) == LaunchMode.Direct && licenseInfo.isFloating();
        
        // Hands the row and the two PDF columns to the base class for its connection handling.
        setConnectionData(settingsRow);
        setConnectionColumns("TOPDF_URL", "TOPDF_AUTHKEY");
        
        if (pdfEnabled)
        {
            //setup layout
            add(pdfHintLabel, layout.getConstraints(0, y, -1, y++));
            
            label = new UILabel("Key");
            label.setHorizontalAlignment(UILabel.ALIGN_RIGHT);
            
            add(visionXServerButton, layout.getConstraints(0, y, -1, y++));
    
            layout.setVerticalGap(5);
            
            add(label, layout.getConstraints(3, y));
            add(authKeyEditor, layout.getConstraints(4, y, -1, y++));
    
            label = new UILabel("Server");
            label.setHorizontalAlignment(UILabel.ALIGN_RIGHT);
            
            add(ownServerButton, layout.getConstraints(0, y, -1, y++));
    
            layout.setVerticalGap(5);
            
            add(label, layout.getConstraints(3, y));
            add(serverUrlEditor, layout.getConstraints(4, y, -1, y++));
        }
        
        // y is above zero only if the PDF rows were added, and then the general section gets a
        // larger gap.
        if (y > 0)
        {
            layout.setVerticalGap(20);
        }
        
        //the general settings should be always displayed
        add(generalLabel, layout.getConstraints(0, y, -1, y++));
        layout.setVerticalGap(5);
        
        if (debugEnabled)
        {
            add(languageLabel, layout.getConstraints(3, y));
            add(languageEditor, layout.getLeftAlignedConstraints(4, y++));
        }
        
        add(guidesLabel, layout.getConstraints(3, y));
        add(resetGuidesButton, layout.getLeftAlignedConstraints(4, y++));
        
        if (debugEnabled)
        {
            //same width as the language editor
            layout.getConstraints(resetGuidesButton)
                .setRightAnchor(layout.getConstraints(languageEditor).getRightAnchor());
        }
        
        if (floatingLicense)
        {
            if (y > 0)
            {
                layout.setVerticalGap(20);
            }
            
            add(licenseLabel, layout.getConstraints(0, y, -1, y++));
            layout.setVerticalGap(5);
            
            add(changeModeLabel, layout.getConstraints(3, y));
            add(licenseModeButton, layout.getLeftAlignedConstraints(4, y++));
        }
    }
    
    /**
     * Does nothing without the PDF feature. Any failure, including the second validation, is shown
     * as the warning message and rethrown as a SilentAbortException.
     */
    @Override
    public void checkConnection() throws Throwable
    {
        if (pdfEnabled)
        {
            try
            {
                //reset warning
                setWarningMessage(null);

                if (ownServerButton.isSelected())
                {
                    // The value sent may be a URL or a key; the server's reply can replace it in
                    // the row.
                    String urlOrKey = settingsRow.getValueAsString("TOPDF_URL");
                    
                    String newUrlOrKey = (String)getWizardManager().<AbstractVisionX>getVisionX().getConnection().call("settings", "validateToPDFUrl", urlOrKey);

                    // The reply is written into the row, and this flag keeps doValueChanged from
                    // resetting the connection for that write.
                    setIgnoreConnectionTest(true);
                    
                    try
                    {
                        serverUrlValid = isServerUrl(newUrlOrKey);
                        
                        if (newUrlOrKey != null)
                        {
                            settingsRow.setValue("TOPDF_URL", newUrlOrKey);
                        }
                        
                        // Only when the field was empty and the server returned a "<server>" value
                        // is that value sent back to be validated a second time.
                        if (serverUrlValid && urlOrKey == null && newUrlOrKey != null)
                        {
                            //validate the returned server url too
                            getWizardManager().<AbstractVisionX>getVisionX().getConnection().call("settings", "validateToPDFUrl", newUrlOrKey);
                        }
                    }
                    finally
                    {
                        setIgnoreConnectionTest(false);
                    }
                }
                else
                {
                    // The VisionX server choice sends only the key; the URL column is not checked.
                    String urlOrKey = settingsRow.getValueAsString("TOPDF_AUTHKEY");
                    
                    getWizardManager().<AbstractVisionX>getVisionX().getConnection().call("settings", "validateToPDFAuthkey", urlOrKey);
                }
            }
            catch (Throwable th)
            {
                setWarningMessage(th.getMessage());
                
                throw new SilentAbortException(th);
            }
        }
    }
    
    @Override
    public boolean isForwardAllowed() throws Throwable
    {
        // Outside PDF mode the page never blocks going forward; in PDF mode the base class
        // decides.
        return !pdfMode || super.isForwardAllowed();
    }
    
    @Override
    public boolean isFinishAllowed() throws Throwable
    {
        return !pdfMode || super.isFinishAllowed();
    }
    
    @Override
    public void init() throws Throwable
    {
        super.init();
        
        setWarningMessage(null);
        
        // Compared by identity with Boolean.TRUE, so only that instance turns PDF mode on.
        pdfMode = pdfEnabled && Boolean.TRUE == getWizardData("SETTINGS_PDF");
        
        if (pdfMode)
        {
            setName("PDF Settings");
            
            generalLabel.setVisible(false);
            guidesLabel.setVisible(false);
            resetGuidesButton.setVisible(false);
            if (debugEnabled)
            {
                languageLabel.setVisible(false);
                languageEditor.setVisible(false);
            }
            if (floatingLicense)
            {
                licenseLabel.setVisible(false);
                changeModeLabel.setVisible(false);
                licenseModeButton.setVisible(false);
            }
        }
        else
        {
            setName("Settings");
            
            generalLabel.setVisible(true);
            guidesLabel.setVisible(true);
            resetGuidesButton.setVisible(true);
			if (debugEnabled)
			{
	            languageLabel.setVisible(true);
	            languageEditor.setVisible(true);
			}
            if (floatingLicense)
            {
                licenseLabel.setVisible(true);
                changeModeLabel.setVisible(true);
                licenseModeButton.setVisible(true);
            }
        }
        
        if (pdfEnabled)
        {
            // Element 0 is read as the URL and element 1 as the key.
            String[] config = 
                (String[])getWizardManager().<AbstractVisionX>getVisionX().getConnection().call("settings", "getToPDFConfiguration");
            
            String url = config[0];
            String key = config[1];

            serverUrlValid = isServerUrl(url); 
            if (serverUrlValid)
            {
                savedServerUrl = url;
            }
            
            // Loading the stored values must not count as a user edit, so the connected state is
            // left as it is.
            setIgnoreConnectionTest(true);
            try
            {
                settingsRow.setValues(
                    new String[] {"TOPDF_URL", "TOPDF_AUTHKEY"},
                    new Object[] {url, key});
            }
            finally
            {
                setIgnoreConnectionTest(false);
            }
            
            // Set after the row values because doValueChanged selects a button for each changed
            // column. A value containing "<server>" selects the VisionX server button, and
            // anything else, null included, selects the own-server button.
            actionGroup.setSelectedButton(isServerUrl(url) ? visionXServerButton : ownServerButton);
        }
        
        if (debugEnabled)
        {
            originalLanguage = StringUtil.lowerCase(getWizardManager().<AbstractVisionX>getVisionX().getLanguage());
            
            Object[] values = languageCellEditor.getAllowedValues();
            
            // A language outside the list, for example "fr", is appended to the values and display
            // values, giving {"de","en","fr"} with "fr" shown as itself, so the setValue below
            // passes the allowed-values check. The index check keeps a repeated init from adding
            // it twice.
            if (ArrayUtil.indexOf(values, originalLanguage) < 0)
            {
                values = ArrayUtil.add(values, originalLanguage);
                String[] displayValues = ArrayUtil.add(languageCellEditor.getDisplayValues(), originalLanguage);
                languageCellEditor.setAllowedValues(values);
                languageCellEditor.setDisplayValues(displayValues);
                settingsRow.getRowDefinition().getColumnDefinition("LANGUAGE").setAllowedValues(values);
            }
            
            // Goes through doValueChanged, and applyLanguage changes nothing when the language is
            // already active.
            settingsRow.setValue("LANGUAGE", originalLanguage);
        }
        
        if (floatingLicense)
        {
            updateLicenseModeButton();
        }
        
        // With exactly one started wizard the page asks for 430 by 260; otherwise it asks for 150
        // by 240.
        if (getWizardFrame().getStartedWizardCount() == 1)
        {
            setPreferredSize(430, 260);
        }
        else
        {
            setPreferredSize(150, 240);
        }
    }
    
    @Override
    public void activatePage() throws Throwable
    {
        super.activatePage();
        
        // While the language editor is visible on this page, the frame's own language control is
        // hidden.
        if (!pdfMode && debugEnabled)
        {
            getWizardFrame().setLanguageVisible(false);
        }
    }
    
    @Override
    public void cancelPage() throws Throwable
    {
        super.cancelPage();
        
        // Language edits are applied live, so cancelling sets the language back to the value read
        // in init.
        applyLanguage(originalLanguage);
    }
    
    @Override
    protected void setTestConnectionVisible(boolean visible) throws Throwable
    {
        // Without the PDF feature the request is dropped and the base class never receives it.
        if (pdfEnabled)
        {
            super.setTestConnectionVisible(visible);
        }
    }
    
    @Override
    public void doValueChanged(DataRowEvent rowEvent) throws Throwable
    {
        super.doValueChanged(rowEvent);
        
        // Editing the URL switches the choice to the own-server button, and editing the key
        // switches it to the VisionX server button.
        if (rowEvent.isChangedColumnName("TOPDF_URL"))
        {
            actionGroup.setSelectedButton(ownServerButton);
            
            String url = rowEvent.getChangedDataRow().getValueAsString("TOPDF_URL");
            
            if (!isIgnoreConnectionTest())
            {
                // This expression is false within this branch, so any edit not made under the
                // ignore flag clears serverUrlValid.
                serverUrlValid = !rowEvent.isChangedColumnName("TOPDF_URL");
                
                //every change should trigger the validation
                setConnected(false);
            }
            
            // Gray marks a "<server>" value or the saved URL; any other text is shown in black.
            if (serverUrlValid ||
                CommonUtil.equals(savedServerUrl, url))
            {
                serverUrlEditor.setForeground(UIColor.gray);
            }
            else
            {
                serverUrlEditor.setForeground(UIColor.black);
            }
        }
        else if (rowEvent.isChangedColumnName("TOPDF_AUTHKEY"))
        {
            actionGroup.setSelectedButton(visionXServerButton);
            
            if (!isIgnoreConnectionTest())
            {
                setConnected(false);
            }
        }
        
        if (rowEvent.isChangedColumnName("LANGUAGE"))
        {
            applyLanguage(rowEvent.getChangedDataRow().getValueAsString("LANGUAGE"));
        }
    }
    
    private void applyLanguage(String lang)
    {
        // Only acts outside PDF mode with the debug feature, and only when the language differs
        // from the current one.
        if (!pdfMode && debugEnabled)
        {
            AbstractVisionX vx = getWizardManager().<AbstractVisionX>getVisionX();
            if (!CommonUtil.equals(vx.getLanguage(), lang))
            {
                vx.setLanguage(lang);
            }
        }
    }
    
    private boolean isServerUrl(String urlOrKey)
    {
        // A value counts as a server URL when it contains the literal text "<server>"; null does
        // not count.
        return urlOrKey != null && urlOrKey.indexOf("<server>") >= 0;
    }
    
    private void updateLicenseModeButton()
    {
        // The label offers the opposite of the current mode: offline shows "Request Online mode".
        if (getWizardManager().<AbstractVisionX>getVisionX().getLicenseInformation().isFloatingOffline())
        {
            licenseModeButton.setText("Request Online mode");
        }
        else
        {
            licenseModeButton.setText("Request Offline mode");
        }
    }
    
    public boolean isSaveInBackground()
    {
        // Saving runs in the background only when there is PDF configuration to save.
        return pdfEnabled;
    }
    
    public void processSave() throws Throwable
    {
        //when no pdf feature is available, there is nothing to save
        if (pdfEnabled && isConnected())
        {
            // Only the chosen kind is stored: the URL with a null key, or the key with a null URL.
            if (ownServerButton.isSelected())
            {
                getWizardManager().<AbstractVisionX>getVisionX().getConnection().
                    call("settings", "setToPDFConfiguration", settingsRow.getValue("TOPDF_URL"), null);
            }
            else
            {
                getWizardManager().<AbstractVisionX>getVisionX().getConnection().
                    call("settings", "setToPDFConfiguration", null, settingsRow.getValue("TOPDF_AUTHKEY"));
            }
        }
        
        // If the language now differs from the one at init, the wizard cache is cleared.
        if (!pdfMode &&
            debugEnabled &&
            !CommonUtil.equals(getWizardManager().<AbstractVisionX>getVisionX().getLanguage(), originalLanguage))
        {
            getWizardManager().clearWizardCache();
        }
    }
    
    public void doToggleFloatingLicenseMode() throws Throwable
    {
        AbstractVisionX vx = getWizardManager().<AbstractVisionX>getVisionX();
        
        // The license information is reset after the server action and before
        // updateLicenseModeButton, which reads isFloatingOffline from it.
        vx.getConnection().callAction("toggleFloatingLicenseMode");
        
        vx.resetLicenseInformation();
        
        updateLicenseModeButton();
    }
    
    /**
     * Bound by name to the Reset button's action in the constructor.
     */
    public void doResetGuides()
    {
        Guide.resetSettings(null);
    }
}
