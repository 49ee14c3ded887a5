/*
 * Shows the start details for the application chosen in the wizard and, in mobile device mode, a
 * QR code for the previewer app. The constructor builds a form of application name, plain and
 * optional SSL URL rows, a table of network interfaces and the QR area. Calling init registers
 * listeners on wizard data, and activatePage adds a row-selection listener on the interface data
 * book that finishPage or cancelPage removes again. Every event leads to updateUrls, which
 * rebuilds both URLs from the server base, the preview mode and the wizard data and then sizes the
 * page, and most events then call updateQRCode, which asks the server for a QR image of the
 * current URL. The previewMode field, the selected radio button and the toggle state are shared by
 * these paths, and the url field holds what getURL returns.
 */
package com.obnodor.visionx.wizards.preview;

import com.obnodor.apps.components.ActionGroup;
import com.obnodor.apps.projx.ProjX;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.rad.ui.swing.ext.WrappedInsetsBorder;
import com.obnodor.rad.ui.swing.impl.SwingFactory;
import com.obnodor.util.type.CodecUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.AbstractVisionX;
import com.obnodor.visionx.LaunchMode;
import com.obnodor.visionx.VisionXUtil;
import com.obnodor.visionx.util.HeadlessUtil;
import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardPage;

import java.awt.Font;
import java.awt.Insets;
import java.net.InetAddress;
import java.net.URI;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

import jvx.rad.genui.UIImage;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UICustomComponent;
import jvx.rad.genui.component.UIIcon;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.component.UIRadioButton;
import jvx.rad.genui.component.UITextField;
import jvx.rad.genui.component.UIToggleButton;
import jvx.rad.genui.control.UITable;
import jvx.rad.genui.layout.UIFlowLayout;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.event.DataBookEvent;

/**
 * Page with application details.
 * 
 */
public class PreviewInformationPage extends WizardPage
{
    /** The selected preview mode. */
    private PreviewMode previewMode = PreviewMode.Manual;
    /** Table with available network interfaces. */
    private UITable table;

    /** Label "Application". */
    private UILabel applicationLabel;
    /** Name of the application. */
    private UITextField applicationField;
    /** Label "URL". */
    private UILabel urlLabel;
    /** Label "URL (SSL)". */
    private UILabel urlSslLabel;
    /** Label network interface table. */
    private UILabel hostsLabel;
    /** Edit with startup URL. */
    private UITextField urlField;
    /** Edit with the full startup URL, shown instead of the startup URL on toggle. */
    private UITextField hiddenUrlField;
    /** Edit with startup SSL URL. */
    private UITextField urlSslField;
    /** Reload-Button for networkinterfaces. */
    private UIButton reloadButton;
    /** Toggle button for show or hide the application send URL. */
    private UIToggleButton toggleUrlButton;
    /** Radio button for no-SSL connection (http). */
    private UIRadioButton plainRadioButton;
    /** Radio button for SSL connection (https). */
    private UIRadioButton sslRadioButton;
    /** Label directly above the QR code. */
    private UILabel qrHintLabel;
    /** Image for the QR code. */
    private UIIcon qrCodeIcon;

    /** Editor pane which shows the url. */
    private JEditorPane urlPane;
    /** Editor pane which shows the ssl url. */
    private JEditorPane sslUrlPane;
    
    /** The form layout. */
    private UIFormLayout   formLayout;
    
    /** Group of the plain and SSL radio buttons. */
    private ActionGroup buttonGroup;
    /** The URL which is sent to the client. */
    private String url;
    /** The base preferred height of the page. */
    private int preferredHeight = 250;
    
    /**
     * Creates the information page.
     * 
     * @param wizard The parent wizard.
     * @throws Exception If the wizard page could not be created.
     */
    public PreviewInformationPage(Wizard wizard) throws Exception
    {
        super(wizard);
        
        applicationLabel = new UILabel("Application");
        applicationField = new UITextField();
        urlLabel = new UILabel("URL");
        urlSslLabel = new UILabel("URL (SSL)");
        urlField = new UITextField();
        hiddenUrlField = new UITextField();
        urlSslField = new UITextField();
        toggleUrlButton = new UIToggleButton();
        plainRadioButton = new UIRadioButton();
        sslRadioButton = new UIRadioButton();
        qrHintLabel = new UILabel("<html>Start VisionX Previewer app on your mobile device, open <b>Settings</b> and scan the following QR code.</html>");
        qrCodeIcon = new UIIcon();
        formLayout = new UIFormLayout();
        
        // A null pane means the plain text fields display the URLs; updateUrls, clearUrls and
        // doToggleURL check for null before using the panes.
        urlPane = null;
        sslUrlPane = null;
        
        setName("Start details");
        
        UILabel                 upperLabel           = new UILabel("Use following information to start the application manually.");
        
        applicationField.setColumns(10);
        applicationField.setEditable(false);
        urlField.setEditable(false);

        // The hidden field shares the cells of urlField and holds the full URL with its query
        // parameters; it is shown only while the toggle button is selected.
        hiddenUrlField.setEditable(false);
        hiddenUrlField.setVisible(false);
        
        // A zero minimum size lets the layout shrink the hint label, so its long HTML text does
        // not set a minimum width for the page.
        qrHintLabel.setMinimumSize(0, 0);
        
        setLayout(formLayout);
        
        int row = 0;
        // The post-increment gives the label row 0 as both top and bottom row and moves row to 1;
        // the right index -1 spans the label to the right edge.
        add(upperLabel, formLayout.getConstraints(0, row, -1, row++));
        
        // The gap is changed between groups of rows: 15 before the application row, 5 for the URL
        // rows, 0 for the hosts table, then 15 before the QR hint and 10 before the QR icon.
        formLayout.setVerticalGap(15);
        add(applicationLabel, formLayout.getConstraints(0, row));
        add(applicationField, formLayout.getLeftAlignedConstraints(1, row++));

        formLayout.setVerticalGap(5);
        
        // Remembered so the HTML panes can later be placed over the URL fields in exactly the same
        // row.
        int urlRow = row;
        
        // Right column index of the URL field: -2 leaves the last column for the radio button, and
        // debug mode uses -3 to also leave column -2 for the toggle button; the panes reuse this
        // value so they cover the same cells.
        int right = -2;
        
        add(urlLabel, formLayout.getConstraints(0, row));
        
        // The toggle button and hidden field are added only in debug mode, although updateUrls and
        // doToggleURL still set their visibility in every mode.
        if (VisionXUtil.isRuntimeDebugEnabled(getWizardManager()))
        {
            right = -3;
            
            // Both fields take the same cells; the toggle state decides which one is visible.
            add(urlField, formLayout.getConstraints(1, row, right, row));
            add(hiddenUrlField, formLayout.getConstraints(1, row, right, row));
            
            // Create the toggle-button for show/hide the URL
            toggleUrlButton.setFocusable(false);
            toggleUrlButton.setImage(UIImage.getImage("IMAGE_EYE_SHOW"));
            toggleUrlButton.eventAction().addListener(this, "doToggleURL");
            
            add(toggleUrlButton, formLayout.getVCenterConstraints(-2, row, -2, row));
            
            add(plainRadioButton, formLayout.getConstraints(-1, row, -1, row++));
        }
        else
        {
            add(urlField, formLayout.getConstraints(1, row, -2, row));
            add(plainRadioButton, formLayout.getConstraints(-1, row, -1, row++));
        }
        
        // The SSL row exists only when an embedded SSL server URL is present, and it starts hidden
        // until updateUrls finds an SSL URL for a mode that shows it.
        if (HeadlessUtil.getEmbeddedSSLServerURL() != null)
        {
            add(urlSslLabel, formLayout.getConstraints(0, row));
            add(urlSslField, formLayout.getConstraints(1, row, -2, row));
            add(sslRadioButton, formLayout.getConstraints(-1, row, -1, row++));
            
            urlSslLabel.setVisible(false);
            urlSslField.setVisible(false);
            sslRadioButton.setVisible(false);
            
            // Both branches use the same text, but row differs by one: after the label,
            // application and URL rows row is 3, so "t3=15,l2=15" without the SSL row and
            // "t4=15,l2=15" with it.
            formLayout.setAnchorConfiguration("t" + row + "=15,l2=15");
        }
        else
        {
            formLayout.setAnchorConfiguration("t" + row + "=15,l2=15");
        }
        
        // add networkinterface
        MemDataBook dbIPs = (MemDataBook)getDataBook("networkinterfaces");
        
        // Without interface rows the table, hostsLabel and reloadButton stay null, which is why
        // updateUrls checks each of them for null.
        if (dbIPs != null && dbIPs.getRowCount() > 0)
        {
            // add url pane, needed for the highlighted host
            if ((getResource() instanceof JComponent))
            {
                // The panes are built only when the page resource is a Swing JComponent, since
                // createUrlPane casts the text fields' resources to Swing types.
                urlPane = createUrlPane(urlField);
                
                // The pane lies over the cells of urlField; updateUrls then hides urlField and
                // shows the pane so the host can be shown in bold.
                add(new UICustomComponent(urlPane), formLayout.getConstraints(1, urlRow, right, urlRow));

                if (HeadlessUtil.getEmbeddedSSLServerURL() != null)
                {
                    sslUrlPane = createUrlPane(urlSslField);
                    
                    // With right at -3 in debug mode, right + 1 is -2, the same right edge as the
                    // SSL text field; otherwise it is -1.
                    add(new UICustomComponent(sslUrlPane), formLayout.getConstraints(1, urlRow + 1, right + 1, urlRow + 1));
                    
                    sslUrlPane.setVisible(false);
                }
            }
            
            table = new UITable();
            table.setDataBook(dbIPs);
            table.setTableHeaderVisible(false);
            table.setShowFocusRect(false);
            // A fixed preferred size of 200 by 80 keeps the interface list short inside the page.
            table.setPreferredSize(200, 80);
            
            hostsLabel = new UILabel("Alternative Hostnames/Addresses");
            hostsLabel.setVerticalAlignment(UILabel.ALIGN_TOP);
            
            reloadButton = new UIButton();
            reloadButton.setMargins(1, 2, 1, 2);
            reloadButton.setBorderOnMouseEntered(true);
            reloadButton.setBackground(null);
            reloadButton.setToolTipText("Reload");
            reloadButton.setFocusable(false);
            reloadButton.setImage(UIImage.getImage("RELOAD_SMALL"));
            // The reload action goes to the VisionX object, not to this page; a changed interface
            // list reaches this page only through its data book.
            reloadButton.eventAction().addListener(getWizardManager().getVisionX(), "doReloadNetworkInterfaces");

            add(hostsLabel, formLayout.getLeftAlignedConstraints(0, row));
            add(reloadButton, formLayout.getRightAlignedConstraints(-1, row));
            
            // Gap 0 puts the table directly under its label; the table spans all columns and row
            // ends one past it.
            formLayout.setVerticalGap(0);
            row++;
            add(table, formLayout.getConstraints(0, row, -1, row));
            row++;
        }

        UIFlowLayout buttonLayout = new UIFlowLayout();
        buttonLayout.setMargins(0, 0, 0, 0);
        buttonLayout.setHorizontalGap(10);
        
        //don't forget to add them to ButtonGroup
        buttonGroup = new ActionGroup();
        // Switching between plain and SSL rebuilds the QR code so it shows the chosen URL.
        buttonGroup.eventAction().addListener(this, "doCreateQRCode");
        buttonGroup.addButton(plainRadioButton);
        buttonGroup.addButton(sslRadioButton);
        
        formLayout.setVerticalGap(15);
        add(qrHintLabel, formLayout.getConstraints(0, row, -1, row++));
        
        formLayout.setVerticalGap(10);
        add(qrCodeIcon, formLayout.getHCenterConstraints(0, row, -1, row++));
        
        // Only a starting size; updateUrls recomputes the height from preferredHeight on each
        // call.
        setPreferredSize(500, preferredHeight);
    }

    @Override
    public boolean isFinishAllowed()
    {
        return isForwardAllowed();
    }
    
    @Override
    public boolean isForwardAllowed()
    {
        // The page never blocks moving on, and finishing follows the same rule.
        return true;
    }

    @Override
    public void activatePage() throws Throwable
    {
        super.activatePage();
        
        MemDataBook dbIPs = (MemDataBook)getDataBook("networkinterfaces");
        
        if (dbIPs != null)
        {
            // The listener is added on each activation and removed in finishPage and cancelPage,
            // so changing the selected interface rebuilds the URLs only while this page is in use.
            dbIPs.eventAfterRowSelected().addListener(this, "doChangeURL");
        }
    }
    
    @Override
    public void finishPage() throws Throwable
    {
        super.finishPage();

        MemDataBook dbIPs = (MemDataBook)getDataBook("networkinterfaces");

        if (dbIPs != null)
        {
            dbIPs.eventAfterRowSelected().removeListener(this, "doChangeURL");
        }
    }

    @Override
    public void cancelPage() throws Throwable
    {
        super.cancelPage();

        MemDataBook dbIPs = (MemDataBook)getDataBook("networkinterfaces");

        if (dbIPs != null)
        {
            dbIPs.eventAfterRowSelected().removeListener(this, "doChangeURL");
        }
    }
    
    /**
     * Initializes the page and its content.
     * 
     * @throws Throwable If the page could not be initialized.
     */
    public void init() throws Throwable
    {
        // reset pre-selected host
        MemDataBook dbIPs = (MemDataBook)getDataBook("networkinterfaces");
        
        if (dbIPs != null)
        {
            // Clearing the selection makes updateUrls fall back to the local host name instead of
            // an address picked in an earlier run.
            dbIPs.setSelectedRow(-1);
        }
        
        // Application changes go to doApplicationChanged, while technology and mobile display
        // changes go to doUpdate, which also recomputes what is visible.
        getWizardManager().eventWizardData("APPLICATION_DATAROW").addListener(this, "doApplicationChanged");
        getWizardManager().eventWizardData("PREVIEW_WEB_TECHNOLOGY").addListener(this, "doUpdate");
        getWizardManager().eventWizardData("PREVIEW_MOBILE_DISPLAY").addListener(this, "doUpdate");
        
        // Manual applies until a caller sets the real mode with setPreviewMode.
        previewMode = PreviewMode.Manual;
        
        // select the no-SSL option
        buttonGroup.setSelectedButton(plainRadioButton);

        // An unselected toggle shows the short URL first.
        toggleUrlButton.setSelected(false);
        
        // Without an application row in the wizard data this returns at once and leaves the fields
        // unchanged.
        updateUrls();
    }
    
    /**
     * Updates application url and ssl url.
     *
     * @exception ModelException if the application row could not be accessed.
     */
    private void updateUrls() throws ModelException
    {
        try
        {
            // Starting from the base height on each call keeps the extra 30 and 150 pixels from
            // adding up over repeated updates.
            int height = preferredHeight;
    
            IDataRow drRow = (IDataRow)getWizardData("APPLICATION_DATAROW");
            
            if (drRow == null)
            {
                // No application yet: nothing is cleared and the page size is not changed.
                return;
            }
            
            String sURL;
            String sSSLURL = null;
            String sName;
            String sLanguage;
            String sLangCode;
            boolean onlyLocalHost = false;
    
            ProjX visionX = getWizardManager().getVisionX();

            // check for external call via HTTP
            
            if (HeadlessUtil.getEmbeddedServerURL() != null)
            {
                // http is available
                onlyLocalHost = true;
                // With an embedded server both URLs come from it, and the page always offers
                // replacing the local host name.
                sURL = HeadlessUtil.getEmbeddedServerURL();
                sSSLURL = HeadlessUtil.getEmbeddedSSLServerURL();
            }
            else
            {
                // get server URL
                sURL = visionX.getLauncher().getParameter("Application.serverbase");
                
                // Only this branch reads the server base from the launcher, and sSSLURL stays null
                // here, so the SSL row stays hidden.
                AbstractVisionX weAbstractVisionX = getWizardManager().getVisionX();
                String sTmp = StringUtil.lowerCase(sURL);
                
                onlyLocalHost = (HeadlessUtil.getEmbeddedServerURL() != null) ||
                                (VisionXUtil.getLaunchMode(weAbstractVisionX) == LaunchMode.Direct) ||
                                sTmp != null && (sTmp.indexOf("//localhost/") > 0 || sTmp.indexOf("//localhost:") > 0);
            }
            
            // The host controls are shown only when the URL host is replaced, as picking another
            // interface only matters then.
            if (reloadButton != null)
            {
                reloadButton.setVisible(onlyLocalHost);
            }
            
            if (hostsLabel != null)
            {
                hostsLabel.setVisible(onlyLocalHost);
            }
            
            if (table != null)
            {
                table.setVisible(onlyLocalHost);
            }
            
            if (onlyLocalHost)
            {
                // replace 127.0.0.1 or localhost with real IP or host
                
                // use the selected address or the local host name
                String sNewHost = "";
                
                try
                {
                    // The ADDRESS of the selected interface row wins; with no selection the local
                    // host name is used.
                    IDataBook dbIPs = getDataBook("networkinterfaces");
                    
                    if (dbIPs != null && dbIPs.getSelectedRow() >= 0)
                    {
                        sNewHost = dbIPs.getValueAsString("ADDRESS");
                    }
                    else
                    {
                        sNewHost = InetAddress.getLocalHost().getHostName();
                    }
                    
                    sURL     = sURL.replace("localhost", sNewHost).replace("127.0.0.1", sNewHost);
                    
                    if (sSSLURL != null)
                    {
                        sSSLURL  = sSSLURL.replace("localhost", sNewHost).replace("127.0.0.1", sNewHost);
                    }
                }
                catch (Throwable t)
                {
                    // ignore
                }
            }
            
            // base URL of the server
            String sServerURL = sURL;
    
            // The mode paths below use this name; sServerURL above keeps the base after the host
            // replacement but before any path is added.
            sName = drRow.getValueAsString("NAME");
            
            if (previewMode == PreviewMode.Html5)
            {
                // The HTML5 path depends on the web technology: React gives base + "/app/ui/Shop/"
                // for an application named Shop, every other value base + "/app/web/ui/Shop/".
                WebTechnology webTechnology = (WebTechnology)getWizardData("PREVIEW_WEB_TECHNOLOGY");

                switch (webTechnology)
                {
                    case React:
                    {
                        sURL = sURL + "/app/ui/" + sName + "/";
                        
                        if (sSSLURL != null)
                        {
                            sSSLURL = sSSLURL + "/app/ui/" + sName + "/";
                        }
                    }
                    break;
                    
                    default:
                    {
                        sURL = sURL + "/app/web/ui/" + sName + "/";
                        
                        if (sSSLURL != null)
                        {
                            sSSLURL = sSSLURL + "/app/web/ui/" + sName + "/";
                        }
                    }
                    break;
                }
            }
            else if (previewMode == PreviewMode.Mobile)
            {
                // Device mode points at "/services/mobile", any other display value, null
                // included, at "/mobile".
                MobileDisplay display = (MobileDisplay)getWizardData("PREVIEW_MOBILE_DISPLAY");
                
                if (display == MobileDisplay.Device)
                {
                    sURL = sURL + "/services/mobile";

                    if (sSSLURL != null)
                    {
                        sSSLURL = sSSLURL + "/services/mobile";
                    }
                }
                else
                {
                    sURL = sURL + "/mobile";

                    if (sSSLURL != null)
                    {
                        sSSLURL = sSSLURL + "/mobile";
                    }
                }
            }
            else
            {
                // Desktop, Browser, Manual and Direct all use the path "/app/java/<name>/".
                sURL = sURL + "/app/java/" + sName + "/";

                if (sSSLURL != null)
                {
                    sSSLURL = sSSLURL + "/app/java/" + sName + "/";
                }
            }
    
            sLanguage = visionX.getLanguage();
            sLangCode = drRow.getValueAsString("LANG_CODE");
            
            // A LANG_CODE on the application row overrides the language of the VisionX object.
            sLanguage = sLangCode != null ? sLangCode : sLanguage; 
    
            String sTmpURL;

            if (previewMode == PreviewMode.Desktop)
            {
                // In Desktop mode "?jnlpapplet" is part of the shown URL, while the language only
                // goes into the full URL, for example base/app/java/Shop/?jnlpapplet&language=en.
                sURL = sURL + "?jnlpapplet";
                
                sTmpURL = sURL + "&language=" + sLanguage;

                if (sSSLURL != null)
                {
                    sSSLURL = sSSLURL + "?jnlpapplet";
                }
            }
            else if (previewMode == PreviewMode.Browser)
            {
                sTmpURL = sURL + "?language=" + sLanguage;
            }
            else if (previewMode == PreviewMode.Html5)
            {
                sTmpURL = sURL + "?language=" + sLanguage;
            }
            else if (previewMode == PreviewMode.Mobile)
            {
                MobileDisplay display = (MobileDisplay)getWizardData("PREVIEW_MOBILE_DISPLAY");
                
                if (display == MobileDisplay.Browser)
                {
                    // The browser client gets the service base through baseUrl, built from
                    // sServerURL since sURL already ends in "/mobile"; the value is URL-encoded
                    // because it is itself a URL inside a query parameter.
                    sTmpURL = sURL + "/?language=" + sLanguage + "&mobileOnly=true&appName=" + sName + "&baseUrl=" + CodecUtil.encodeURLParameter(sServerURL + "/services/mobile");
                }    
                else
                {
                    sTmpURL = sURL;
                }
            }
            else
            {
                // For Manual and Direct the full URL equals the shown URL, so the toggle button is
                // hidden further down.
                sTmpURL = sURL;
            }
    
            applicationField.setText(sName);
            
            // The text field always gets the plain URL even when a pane shows it, because
            // updateQRCode reads the URL from the field.
            urlField.setText(sURL);
            
            if (urlPane != null)
            {
                urlPane.setVisible(true);
                urlField.setVisible(false);
                
                try
                {
                    URI uDebug = new URI(sURL);
                    
                    // Each occurrence of the host is wrapped in bold tags; if the URL cannot be
                    // parsed or bolded, the pane shows the plain URL.
                    urlPane.setText("<html>" + sURL.replace(uDebug.getHost(), "<b>" + uDebug.getHost() + "</b>") + "</html>");
                }
                catch (Exception e)
                {
                    urlPane.setText(sURL);
                }
            }
            
            urlSslField.setText(sSSLURL);
            
            // The SSL row appears only for Mobile, Html5 and Browser with an SSL URL, and adds 30
            // pixels to the height.
            if ((previewMode == PreviewMode.Mobile || previewMode == PreviewMode.Html5 || previewMode == PreviewMode.Browser) && sSSLURL != null)
            {
                urlSslLabel.setVisible(true);
                
                if (sslUrlPane != null)
                {
                    sslUrlPane.setVisible(true);
                    urlSslField.setVisible(false);
                    
                    try
                    {
                        URI uDebug = new URI(sSSLURL);
                        
                        sslUrlPane.setText("<html>" + sSSLURL.replace(uDebug.getHost(), "<b>" + uDebug.getHost() + "</b>") + "</html>");
                    }
                    catch (Exception e)
                    {
                        urlPane.setText(sURL);
                    }
                }
                else
                {
                    urlSslField.setVisible(true);
                }    
                
                height += 30;
            }
            else
            {
                urlSslLabel.setVisible(false);
                urlSslField.setVisible(false);
                
                if (sslUrlPane != null)
                {
                    sslUrlPane.setVisible(false);
                }
            }
            
            // The toggle is offered only when the full URL adds parameters to the shown one.
            if (!sURL.equals(sTmpURL))
            {
                debug(sTmpURL);
                toggleUrlButton.setVisible(true);
            }
            else
            {
                toggleUrlButton.setVisible(false);
            }
            
            // Only one of the short and the full URL is visible, chosen by the current toggle
            // state, so a rebuild keeps what the user chose.
            hiddenUrlField.setText(sTmpURL);
            
            boolean bHidden = toggleUrlButton.isSelected();

            // With a pane in place urlField stays hidden and the pane stands for it.
            if (urlPane != null)
            {
                urlPane.setVisible(!bHidden);
                urlField.setVisible(false);
            }
            else
            {
                urlField.setVisible(!bHidden);
            }
            
            hiddenUrlField.setVisible(bHidden);
            
            // getURL returns the full URL, or null in mobile device mode, where the QR code
            // carries the URL instead.
            url = sTmpURL;
            
            if (previewMode == PreviewMode.Mobile && getWizardData("PREVIEW_MOBILE_DISPLAY") == MobileDisplay.Device)
            {
                url = null;
            }
            
            // For example SSL row plus QR code gives 250 + 30 + 150 = 430.
            if (isQRCodeVisible())
            {
                height += 150;
            }
            
            setPreferredSize(500, height);
        }
        catch (ModelException me)
        {
            // Each failure empties the fields and the QR image before being rethrown, so no stale
            // URL stays visible; the three catches cover every unchecked type as well as
            // ModelException.
            clearUrls();
            
            throw me;
        }
        catch (RuntimeException re)
        {
            clearUrls();
            
            throw re;
        }
        catch (Error err)
        {
            clearUrls();
            
            throw err;
        }
    }
    
    /**
     * Updates the QR-Code.
     * 
     * @throws Throwable if the qrcode could not be created.
     */
    private void updateQRCode() throws Throwable
    {
        // A hidden icon causes no server call.
        if (qrCodeIcon.isVisible())
        {
            // get the correct image from connection
            
            String sURL = null;
            // The URL is read from the text fields, which hold plain text even when the panes
            // display it.
            if (sslRadioButton.isSelected())
            {
                sURL = urlSslField.getText();
            }
            else
            {
                sURL = urlField.getText();
            }
            
            // The server object "qRGenerator" gets the text "Application: <name>" and "URL: <url>"
            // on two lines, with the label translated, and returns the image bytes.
            byte[] baQRCode = (byte[])getWizardManager().getVisionX().getConnection().call("qRGenerator", "createText", new Object[]{translate("Application") 
                                                                                                                                      + ": " + applicationField.getText() 
                                                                                                                                      + "\nURL: " + sURL});
            qrCodeIcon.setImage(new UIImage(baQRCode));
        }
    }
    
    /**
     * Clears all URL fields and the QR code.
     */
    private void clearUrls()
    {
        // clear fields
        applicationField.setText(null);
        // The SSL field is cleared too, whether or not its row is shown.
        urlField.setText(null);
        urlSslField.setText(null);
        
        // Removing the image keeps a QR code for an old URL from staying on screen.
        qrCodeIcon.setImage(null);
        
        if (urlPane != null)
        {
            urlPane.setText(null);
        }
        
        if (sslUrlPane != null)
        {
            sslUrlPane.setText(null);
        }

        url = null;
    }
    
    /**
     * Sets the visibility of the application name field.
     * 
     * @param visible <code>true</code> the application name field is visible, 
     *                <code>false</code> otherwise. 
     */
    public void setApplicationNameVisible(boolean visible)
    {
        applicationLabel.setVisible(visible);
        applicationField.setVisible(visible);
        
        if (visible)
        {
            // With the application row shown, the URL row is 5 below it; without it, 15 keeps the
            // same spacing the application row had from the upper label.
            formLayout.getConstraints(urlLabel).getTopAnchor().setPosition(5);
        }
        else
        {
            formLayout.getConstraints(urlLabel).getTopAnchor().setPosition(15);
        }
    }
    
    /**
     * Returns <code>true</code> if the application name field is visible, <code>false</code> otherwise.
     * 
     * @return <code>true</code> if the application name field is visible, <code>false</code> otherwise.
     */
    public boolean isApplicationNameVisible()
    {
        return applicationField.isVisible();
    }
    
    /**
     * Sets the visibility of the QR code
     * 
     * @param visible <code>true</code> the QR code is visible, 
     *                <code>false</code> otherwise. 
     */
    public void setQRCodeVisible(boolean visible)
    {
        // The hint and the image are switched together, so isQRCodeVisible, which reads the icon,
        // also stands for the hint.
        qrHintLabel.setVisible(visible);
        qrCodeIcon.setVisible(visible);
        
        // show radiobuttons if we have a ssl url
        plainRadioButton.setVisible(visible && urlSslLabel.isVisible());
        sslRadioButton.setVisible(visible && urlSslLabel.isVisible());
        
        // The server is asked for an image only while the page is active; a failure is wrapped as
        // RuntimeException because this setter declares no checked exception.
        if (visible && isActivated())
        {
            try
            {
                updateQRCode();
            }
            catch (Throwable t)
            {
                throw new RuntimeException(t);
            }
        }
    }
    
    /**
     * Returns whether the QR code is visible.
     * 
     * @return <code>true</code> if the QR code is visible, <code>false</code> otherwise.
     */
    public boolean isQRCodeVisible()
    {
        return qrCodeIcon.isVisible();
    }

    /**
     * Gets the URL wich must be sent to client.
     *  
     * @return the URL wich must be sent to client.
     */
    public String getURL()
    {
        return url;
    }
    
    /**
     * Sets the preview mode for the preview.
     * 
     * @param previewMode The preview mode for the preview.
     */
    public void setPreviewMode(PreviewMode previewMode)
    {
        // A null mode falls back to Manual, and the page is then rebuilt at once through doUpdate.
        if (previewMode == null)
        {
            this.previewMode = PreviewMode.Manual;
        }
        else
        {
            this.previewMode = previewMode;
        }
        
        try
        {
            doUpdate();
        }
        catch (Throwable th)
        {
            throw new RuntimeException(th);
        }
    }
    
    /**
     * Gets the selected preview mode.
     * 
     * @return The selected preview mode.
     */
    public PreviewMode getPreviewMode()
    {
        return previewMode;
    }
    
    /**
     * Creates an {@link JEditorPane}.
     * 
     * @param uiTextField UI component 
     * @return the editor pane
     */
    private JEditorPane createUrlPane(UITextField uiTextField)
    {
        JEditorPane editorPane;
        
        // The HTML content type lets updateUrls put bold tags around the host.
        editorPane = new JEditorPane(new HTMLEditorKit().getContentType(), "<html></html>");

        JComponent comp = (JComponent)uiTextField.getResource();
        
        // With the Mac look and feel a fresh text field border is wrapped with zero paint insets;
        // elsewhere the border of the given field is reused so the pane looks like that field.
        if (SwingFactory.isMacLaF())
        {
            // set standard border of JTextField
            WrappedInsetsBorder border = new WrappedInsetsBorder(new JTextField().getBorder());
            
            border.setPaintInsets(new Insets(0, 0, 0, 0));
            
            editorPane.setBorder(border);
        }
        else
        {
            // get the border of the current field
            editorPane.setBorder(comp.getBorder());
        }
        
        // Read-only and painted with the inactive text field background, like the non-editable URL
        // fields.
        editorPane.setEditable(false);
        // get background of disabled text field
        editorPane.setBackground(UIManager.getColor("TextField.inactiveBackground"));
        // Hidden until updateUrls shows it; the style rules added next copy the font family and
        // point size of the text field so the pane text matches the field.
        editorPane.setVisible(false);
        
        // now set the font to the same as the url text field uses it
        Font pnFont = ((JTextField)uiTextField.getResource()).getFont();
        
        ((HTMLDocument)editorPane.getDocument()).getStyleSheet().addRule("html { font-color: black;}");
        ((HTMLDocument)editorPane.getDocument()).getStyleSheet().addRule("body { font-family: " + pnFont.getFamily() + "; font-size: " + pnFont.getSize() + "pt;}");
        
        return editorPane;
    }

    // Event-Handling --------------------------------------------------------
    
    /**
     * Application changed event. Determines which app is selected.
     * 
     * @param name the name of the object.
     * @param oldValue old value.
     * @param newValue new value.
     * @throws Throwable all kind of exceptions
     */
    public void doApplicationChanged(String name, Object oldValue, Object newValue) throws Throwable
    {
        // The URLs are rebuilt before the QR code because the code reads the fields that
        // updateUrls fills.
        updateUrls();
        
        updateQRCode();
    }
    
    /**
     * Update URL and QR-code (if possible).
     * 
     * @throws Throwable If an error occurs during the update (even {@link RuntimeException} or {@link Error}). 
     */
    public void doUpdate() throws Throwable
    {
        // get the mobile display value
        MobileDisplay mobile = (MobileDisplay)getWizardData("PREVIEW_MOBILE_DISPLAY");
        
        // Only mobile device mode shows the application name, the QR code and the plain/SSL
        // choice.
        boolean bVisible = previewMode == PreviewMode.Mobile && mobile == MobileDisplay.Device;
        
        setApplicationNameVisible(bVisible);
        
        // The radio buttons set here depend on the SSL row of the previous update, so they are set
        // again after updateUrls, once the SSL row is known.
        setQRCodeVisible(bVisible);
        
        // update the URLs
        updateUrls();

        // show radiobuttons if we have a ssl url
        plainRadioButton.setVisible(bVisible && urlSslLabel.isVisible());
        sslRadioButton.setVisible(bVisible && urlSslLabel.isVisible());

        // check if we have a ssl url, but not selected
        String sURL = urlField.getText();
        if (bVisible && urlSslLabel.isVisible())
        {
            // The SSL choice is made when the plain URL contains neither "localhost" nor ".local",
            // or is null; with host pc1 SSL is chosen, with host pc1.local the current choice
            // stays, and this never switches back to plain.
            if ((sURL != null && sURL.indexOf("localhost") < 0 && sURL.indexOf(".local") < 0) || 
                 sURL == null)
            {
                // if no localhost, select the ssl url
                buttonGroup.setSelectedButton(sslRadioButton);
            }
        }

        // The QR code is built last so it uses the final radio choice.
        updateQRCode();
    }
    
    /**
     * Event of changing data row in table of network interfaces.
     * 
     * @param event of changing data row
     * @throws Throwable all kind of exceptions
     */
    public void doChangeURL(DataBookEvent event) throws Throwable
    {
        // A new interface changes the host in both URLs, so URLs and QR code are both rebuilt.
        updateUrls();
        
        updateQRCode();
    }
    
    /**
     * Event for calling <code>updateQRCode</code>.
     * For action group.
     *
     * @throws Throwable all kind of exceptions
     */
    public void doCreateQRCode() throws Throwable
    {
        updateQRCode();
    }
    
    /**
     * Toggle URL button clicked.
     */
    public void doToggleURL()
    {
        // Uses the same visibility rules as the end of updateUrls and also switches the eye icon
        // to match the new state.
        boolean bHidden = toggleUrlButton.isSelected();

        if (urlPane != null)
        {
            urlPane.setVisible(!bHidden);
            urlField.setVisible(false);
        }
        else
        {
            urlField.setVisible(!bHidden);
        }

        hiddenUrlField.setVisible(bHidden);
        
        if (bHidden)
        {
            toggleUrlButton.setImage(UIImage.getImage("IMAGE_EYE_HIDE"));
        }
        else
        {
            toggleUrlButton.setImage(UIImage.getImage("IMAGE_EYE_SHOW"));
        }
    }
}
