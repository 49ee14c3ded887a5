package com.obnodor.visionx;

import com.obnodor.util.log.LoggerFactory;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.components.overlay.IMarker;
import com.obnodor.visionx.components.overlay.OverlayContent;
import com.obnodor.visionx.components.overlay.OverlayContent.Position;
import com.obnodor.visionx.components.overlay.paint.PaintableObject;

import java.awt.Font;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Properties;

import javax.swing.SwingConstants;

import jvx.rad.application.ILauncher;
import jvx.rad.genui.UIColor;
import jvx.rad.genui.UIFont;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.component.UIIcon;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.ui.IAlignmentConstants;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IFont;
import jvx.rad.ui.component.IActionComponent;
import jvx.rad.ui.container.IPanel;
import jvx.rad.ui.event.type.mouse.IMouseClickedListener;
import jvx.rad.ui.layout.IFormLayout;
import jvx.rad.util.EventHandler;
import jvx.rad.util.IRunnable;

/**
 * The <code>Guide</code> implements a guide or tour management.
 * 
 */
public final class Guide
{
    /** The tour for the first usage of <i>VisionX</i>. */
    public static final String TOUR_FIRSTSTART = "firstStart";

    /** The tour that shows the first displayed screen of <i>VisionX</i>. */
    public static final String TOUR_AFTER_FIRST_SCREEN = "afterFirstScreen";

    /** The tour that shows what steps to do when exiting the application. */
    public static final String TOUR_AFTER_EXIT_APPLICATION = "afterExitApplication";

    /** The tour that shows how to configure the application. */
    public static final String TOUR_CONFIGURE_APPLICATION = "configureApplication";

    /** The tour that shows what steps to do after creating a new project. */
    public static final String TOUR_AFTER_NEW_APPLICATION = "afterNewApplication";

    /** The tour that shows what possibilities of the designer is available. */
    public static final String TOUR_DESIGNER_OVERVIEW = "designerOverview";

    /** The tour that shows how to go on after the creation of the demo project. */
    public static final String TOUR_SECOND_APPLICATION_START = "secondApplicationStart";

    /** The color of the separator. */
    private static final UIColor separatorColor = new UIColor(139, 113, 99);

    /** The color of links. */
    private static final UIColor linkColor = new UIColor(100, 159, 205);
    
    /** The font to use for headers. */
    private static IFont headerFont = UIFont.getDefaultFont().deriveFont(Font.BOLD, 20);
    
    /** The font to use for standard rows. */
    private static IFont textFont = UIFont.getDefaultFont().deriveFont(Font.BOLD, 14);

    /** The font to use for links. */
    private static IFont linkFont = UIFont.getDefaultFont().deriveFont(Font.BOLD, 16);

    /** The font to use for separator titles. */
    private static IFont separatorFont = UIFont.getDefaultFont().deriveFont(Font.BOLD, 13);
    
    /** A Properties file with tour ids ('set' means the tour was finished and therefore it won't be shown automatically again). */
    private static Properties settings;
    
    /** The current VisionX instance that shows a tour (or created it). */
    private VisionX visionX;

    /** The current name of the tour. */
    private String tourName;
    
    /** The current Guide instance that shows a tour currently, otherwise null. */
    private static Guide current;
    
    /** A singleton stop action without effect. */
    private static IRunnable stopAction;
    
    /** The current overlay for the guide. */
    private OverlayContent overlay;
    
    /**
     * Internal constructor of the concrete <code>Guide</code> instance.
     * @param pVisionX the current VisionX instance that creates the tour
     * @param pTourName the name of the tour (see TOUR_* constants above)
     */
    private Guide(VisionX pVisionX, String pTourName)
    {
        // The overlay is shared with the VisionX instance, so a Guide never owns it exclusively;
        // it only borrows it until the hide event ends the tour.
        visionX = pVisionX;
        tourName = pTourName;
        overlay = visionX.getOverlayContent();
        // Listeners left over from an earlier tour must be dropped first, otherwise hiding this
        // tour would also run their doStop and mark the wrong tour as done.
        removeForeignListeners((EventHandler)overlay.eventHide());
        overlay.setMarkerMaskVisible(true);
        overlay.setPosition(OverlayContent.Position.Right);
        // Clearing after setup makes every tour start from an empty overlay, whatever the previous
        // tour left in it.
        overlay.clear();
    }
    
    /**
     * Only public static create of a <code>Guide</code>.
     * @param pVisionX the current VisionX instance that creates the tour
     * @param pTourName the name of the tour (see TOUR_* constants above)
     * @return the concrete <code>Guide</code> instance or null if the given tour was already executed till the end
     * @see #isDone(String)
     */
    public static Guide create(VisionX pVisionX, String pTourName)
    {
        return create(pVisionX, pTourName, false);
    }
    
    /**
     * Only protected static create of a <code>Guide</code>.
     * @param pVisionX the current VisionX instance that creates the tour
     * @param pTourName the name of the tour (see TOUR_* constants above)
     * @param pForce if true than always a Guide is created!
     * @return the concrete <code>Guide</code> instance or null if the given tour was already executed till the end
     * @see #isDone(String)
     */
    protected static Guide create(VisionX pVisionX, String pTourName, boolean pForce)
    {
        // Outside the desktop environment no tour is ever shown; a finished tour is only shown
        // again when forced.
        if (!pVisionX.isDesktopEnvironment() ||
            (!pForce && isDone(pTourName)))
        {
            return null;
        }
        
        // Only one tour may run at a time, so a running tour is hidden before the new one takes
        // over the shared overlay.
        if (current != null)
        {
            current.stop();
        }
        
        return new Guide(pVisionX, pTourName);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void finalize() throws Throwable
    {
        // Detaches from the overlay so a collected Guide no longer receives hide events, and
        // clears the static reference if it still points here.
        if (overlay != null)
        {
            overlay.eventHide().removeListener(this);
            overlay = null;
        }
        
        if (current == this)
        {
            current = null;
        }
        
        super.finalize();
    }
    
    /**
     * Gets the current tour name.
     * @return the name of the tour
     */
    public String getTourName()
    {
        return tourName;
    }
    
    /**
     * Returns the current active <code>Guide</code>.
     * @return the current Guide like it was created by the VisionX instance, or null if no Guide is in creation mode
     */
    public static Guide getCurrent()
    {
        return current;
    }
    
    /**
     * Stops the current Guide when running.
     */
    public static void stopCurrent()
    {
        if (current != null)
        {
            current.stop();
        }
    }
    
    /**
     * The current launcher.
     * @return the current launcher
     */
    static ILauncher currentLauncher()
    {
        if (current != null)
        {
            // The launcher is only reachable through a running tour; with no current Guide this
            // returns null.
            return current.visionX.getLauncher();
        }
        return null;
    }
    
    /**
     * Gets the current overlay.
     * @return the current overlay
     */
    public OverlayContent getOverlay()
    {
        return overlay;
    }
    
    /**
     * Adds the given template into the overlay.
     * @param pTemplate a Template
     */
    public void start(Guide.Template pTemplate)
    {
        // The template content is added on top of whatever the overlay holds; the constructor
        // cleared it beforehand.
        overlay.addContent(pTemplate.content);
        start();
    }

    /**
     * Starts the current tour.
     * @see #stop()
     */
    public void start()
    {
        overlay.setVisible(true);
        // doStop is wired only when starting, so a Guide that was created but never started is not
        // marked as done when the overlay hides.
        overlay.eventHide().addListener(this, "doStop");
        current = this;
    }
    
    /**
     * Stop the current tour.
     * @see #start()
     */
    public void stop()
    {
        // Hiding fires the overlay hide event, which reaches doStop; that is where the tour is
        // recorded as done and current is cleared.
        overlay.setVisible(false);
    }

    /**
     * Checks whether already done (means the guide was finished till the end).
     * @param pTourName the name of the tour (see const in this class)
     * @return true if already done or if the settings are not available
     */
    public static boolean isDone(String pTourName)
    {
        // Settings are read lazily and kept in the static field, so the file is read at most once
        // until a reset clears the field.
        loadSettings();
        
        if (settings == null)
        {
            // An unreadable settings file counts every tour as done, so no tour is shown
            // automatically after an I/O failure.
            return true;
        }
        
        // A missing key parses as false, so a tour not yet in the file is treated as not done.
        return Boolean.parseBoolean(settings.getProperty(pTourName));
    }
    
    /**
     * Loads the tour config file.
     */
    private static void loadSettings()
    {
        if (settings == null)
        {
            InputStream in = null;
            
            try
            {
                File file = getSettingsFile();
                // A missing file is not an error: it yields empty settings, meaning no tour has
                // been done yet.
                if (file.exists())
                {
                    in = new FileInputStream(file);
                    settings = new Properties(); 
                    settings.load(in);
                }
                else
                {
                    settings = new Properties();
                }
            }
            catch (Exception e)
            {
                // Leaving settings null makes isDone return true and stops saving until the next
                // load succeeds.
                settings = null;
                
                LoggerFactory.getInstance(Guide.class).error(e);
            }
            finally
            {
                CommonUtil.close(in);
            }
        }
    }
    
    /**
     * Saves the tour config file.
     */
    private static void saveSettings()
    {
        if (settings != null)
        {
            OutputStream out = null;
            
            try
            {
                File file = getSettingsFile();
                out = new FileOutputStream(file);
                // The store overwrites the whole file, so every entry held in memory is written
                // back each time.
                settings.store(out, IVersion.NAME + " v" + IVersion.VERSION);
            }
            catch (Exception e)
            {
                LoggerFactory.getInstance(Guide.class).error(e);
            }
            finally
            {
                CommonUtil.close(out);
            }
        }
    }

    /**
     * Resets the settings file (means the guide info).
     * @param pTourName the name of the tour (see const in this class) or null if all should be reset
     */
    public static void resetSettings(String pTourName)
    {
        // With null, deleting the file resets all tours at once; only if the delete fails does the
        // code fall back to writing false for every known key.
        if (pTourName == null && getSettingsFile().delete())
        {
            settings = null;
            return;
        }
        
        loadSettings();
        
        if (settings != null)
        {
            if (pTourName != null)
            {
                // A reset entry is kept as false rather than removed; isDone treats both the same
                // way.
                settings.setProperty(pTourName, Boolean.FALSE.toString());
            }
            else
            {
                Enumeration<Object> e = settings.keys();
                
                while (e.hasMoreElements())
                {
                    settings.setProperty((String)e.nextElement(), Boolean.FALSE.toString());
                }
            }
            
            saveSettings();
        }
    }

    /**
     * Returns the settings file for tour configuration.
     * @return the settings file
     */
    private static File getSettingsFile()
    {
        return new File(System.getProperty("user.home"), "visionx_guide.properties");
    }
    
    /**
     * Event method from the overlay when hiding it
     * @param pSender the sender
     */
    public void doStop(OverlayContent pSender)
    {
        // Removing the listener first keeps a later hide of the shared overlay from marking this
        // tour done a second time.
        pSender.eventHide().removeListener(this);
        
        // With no settings available, the tour ends without being recorded, so it would be offered
        // again on a later run.
        if (settings != null)
        {
            settings.setProperty(tourName, Boolean.TRUE.toString());
            saveSettings();
        }
        
        overlay = null;
        // current is cleared only here and in finalize; stop alone does not clear it until the
        // hide event arrives.
        current = null;
    }
    
    /**
     * Creates the header / title label for a tour page.
     * @param pText the text for the header
     * @return the header
     */
    public static UILabel createHeader(String pText)
    {
        UILabel header = new UILabel(pText);
        header.setVerticalAlignment(SwingConstants.TOP);
        header.setForeground(new UIColor(255, 153, 8));
        header.setFont(headerFont);
        return header;
    }

    /**
     * Creates a text label.
     * @param pText the text for the label
     * @return the label
     */
    public static UILabel createText(String pText)
    {
        UILabel label = new UILabel(pText);
        label.setVerticalAlignment(SwingConstants.TOP);
        label.setForeground(UIColor.white);
        label.setFont(textFont);
        return label;
    }

    /**
     * Creates an icon from a visual overlay element.
     * @param pMarker the marker / element
     * @return the icon
     */
    public static UIIcon createIcon(IMarker pMarker)
    {
        return createIcon(pMarker, (IActionComponent)null);
    }

    /**
     * Creates an icon from a visual overlay element.
     * @param pMarker the marker / element
     * @param pRunnable a runnable that will be executed when clicking on the marker
     * @return the icon
     */
    public static UIIcon createIcon(IMarker pMarker, IRunnable pRunnable)
    {
        // A null runnable yields a plain icon with no mouse handling.
        return (pRunnable == null ? createMarkerIcon(pMarker, (IMouseClickedListener)null) : createMarkerIcon(pMarker, new RunnableMouseListener(pRunnable)));
    }
    
    /**
     * Creates an icon from a visual overlay element.
     * @param pMarker the marker / element
     * @param pInvokeTarget a button or link that is triggered when clicking on the marker
     * @return the icon
     */
    public static UIIcon createIcon(IMarker pMarker, IActionComponent pInvokeTarget)
    {
        return (pInvokeTarget == null ? createMarkerIcon(pMarker, (IMouseClickedListener)null) : createMarkerIcon(pMarker, new ActionMouseListener(pInvokeTarget)));
    }

    /**
     * Creates an icon from a visual overlay element.
     * @param pMarker the marker / element
     * @param pMouseListener a MouseClickListener that decides how to handle each event
     * @return the icon
     */
    private static UIIcon createMarkerIcon(IMarker pMarker, IMouseClickedListener pMouseListener)
    {
        // The cast needs every marker passed here to also be a PaintableObject, otherwise a
        // ClassCastException is thrown.
        UIIcon icon = new UIIcon(((PaintableObject)pMarker).createImage());
        if (pMouseListener != null)
        {
            // One listener handles click, enter and exit, so hover feedback and the click action
            // stay together.
            LauncherMouseListener l = new LauncherMouseListener(pMouseListener);
            icon.eventMouseClicked().addListener(l);
            icon.eventMouseEntered().addListener(l);
            icon.eventMouseExited().addListener(l);
        }
        return icon;
    }

    /**
     * Creates an horizontal separator line without text in the middle.
     * @return the separator panel
     */
    public static UIPanel createSeparator()
    {
        return createSeparator(null);
    }
    
    /**
     * Creates an horizontal separator line with text in the middle.
     * @param pText the text / title in the middle (optional)
     * @return the separator panel
     */
    public static UIPanel createSeparator(String pText)
    {
        UIFormLayout lay = new UIFormLayout();
        lay.setMargins(0, 0, 0, 0);
        UIPanel pan = new UIPanel();
        pan.setBackground(null);
        pan.setLayout(lay);
        
        UIIcon icn = new UIIcon();
        icn.setImage(UIImage.getImage("/com/obnodor/visionx/components/images/overlay/separator_line.png"));
        icn.setHorizontalAlignment(IAlignmentConstants.ALIGN_STRETCH);
        icn.setVerticalAlignment(SwingConstants.TOP);
        
        if (!StringUtil.isEmpty(pText))
        {
            UIIcon icn2 = new UIIcon();
            icn2.setImage(UIImage.getImage("/com/obnodor/visionx/components/images/overlay/separator_line.png"));
            icn2.setHorizontalAlignment(IAlignmentConstants.ALIGN_STRETCH);
            icn2.setVerticalAlignment(SwingConstants.TOP);

            UILabel lbl = new UILabel(pText);
            lbl.setVerticalAlignment(SwingConstants.TOP);
            lbl.setForeground(separatorColor);
            lbl.setFont(separatorFont);
            
            // The label is centred first, so its own anchors can bound the two line images on its
            // left and right.
            pan.add(lbl, lay.getHCenterConstraints(0, 0, -1, 0));
            
            IFormLayout.IConstraints con = lay.getConstraints(lbl);
            
            // The left line runs from the panel's left edge to one horizontal gap before the
            // label; the right line mirrors this after the label.
            pan.add(icn, lay.getConstraints(lay.getTopAnchor(), lay.createAnchor(lay.getLeftAnchor()),
                                            lay.getBottomAnchor(), lay.createAnchor(con.getLeftAnchor(), -lay.getHorizontalGap())));
            pan.add(icn2, lay.getConstraints(lay.getTopAnchor(), lay.createAnchor(con.getRightAnchor(), lay.getHorizontalGap()),
                                             lay.getBottomAnchor(), lay.createAnchor(lay.getRightAnchor(), 0)));
        }
        else
        {
            pan.add(icn, lay.getConstraints(0, 0, -1, 0));
        }
        return pan;
    }

    /**
     * Creates a panel to hold a tour page.
     * @return the prepared panel
     */
    public static UIPanel createPanel()
    {
        UIFormLayout lay = new UIFormLayout();
        lay.setMargins(0, 0, 0, 0);
        UIPanel pan = new UIPanel(lay);
        pan.setBackground(null);
        return pan;
    }
    
    /**
     * Adds something to the given panel that uses a <code>UIFormLayout</code>.
     * @param pPanel the container
     * @param pComponent the component to add
     * @param pTopStart the anchor / start point of the top-location
     * @param pLeftStart the anchor / start point of the left-location
     * @param pBottomEnd the anchor / end point of the bottom-location
     * @param pRightEnd the anchor / end point of the right-location
     */
    public static void add(IPanel pPanel, IComponent pComponent, int pLeftStart, int pTopStart, int pRightEnd, int pBottomEnd)
    {
        UIFormLayout lay = (UIFormLayout)pPanel.getLayout();
        pPanel.add(pComponent, lay.getConstraints(pLeftStart, pTopStart, pRightEnd, pBottomEnd));
    }

    /**
     * Adds something to the given panel that uses a <code>UIFormLayout</code>.
     * @param pPanel the container
     * @param pComponent the component to add
     * @param pTopStart the anchor / start point of the top-location
     * @param pLeftStart the anchor / start point of the left-location
     * @param pBottomEnd the anchor / end point of the bottom-location
     * @param pRightEnd the anchor / end point of the right-location
     * @param pVGap the vertical gap to use while adding the component
     */
    public static void add(IPanel pPanel, IComponent pComponent, int pLeftStart, int pTopStart, int pRightEnd, int pBottomEnd, int pVGap)
    {
        UIFormLayout lay = (UIFormLayout)pPanel.getLayout();
        int vGap = lay.getVerticalGap();
        // The layout's vertical gap is changed only while this component's constraints are
        // created, then restored, so later adds keep the old gap.
        lay.setVerticalGap(pVGap);
        pPanel.add(pComponent, lay.getConstraints(pLeftStart, pTopStart, pRightEnd, pBottomEnd));
        lay.setVerticalGap(vGap);
    }

    /**
     * Adds something to the given panel that uses a <code>UIFormLayout</code>.
     * @param pPanel the container
     * @param pComponent the component to add
     * @param pTopStart the anchor / start point of the top-location
     * @param pLeftStart the anchor / start point of the left-location
     */
    public static void add(IPanel pPanel, IComponent pComponent, int pLeftStart, int pTopStart)
    {
        UIFormLayout lay = (UIFormLayout)pPanel.getLayout();
        pPanel.add(pComponent, lay.getConstraints(pLeftStart, pTopStart));
    }

    /**
     * Adds something to the given panel that uses a <code>UIFormLayout</code>.
     * @param pPanel the container
     * @param pComponent the component to add
     * @param pTopStart the anchor / start point of the top-location
     * @param pLeftStart the anchor / start point of the left-location
     * @param pVGap the vertical gap to use while adding the component
     */
    public static void add(IPanel pPanel, IComponent pComponent, int pLeftStart, int pTopStart, int pVGap)
    {
        // Works the same way as the four-anchor overload: the gap is set temporarily and then
        // restored.
        UIFormLayout lay = (UIFormLayout)pPanel.getLayout();
        int vGap = lay.getVerticalGap();
        lay.setVerticalGap(pVGap);
        pPanel.add(pComponent, lay.getConstraints(pLeftStart, pTopStart));
        lay.setVerticalGap(vGap);
    }
    
    /**
     * Creates a template for a Guide.
     * @param pTourName the name of the tour
     * @param pRowCount the number of content rows (separators are displayed inbetween)
     * @param pSeparatorTitle the title for the separator lines inbetween
     * @return the template / panel with empty content
     */
    public static Guide.Template createTemplate(String pTourName, int pRowCount, String pSeparatorTitle)
    {
        return createTemplate(pTourName, pRowCount, 0, pSeparatorTitle);
    }
    
    /**
     * Creates a template for a Guide.
     * @param pTourName the name of the tour
     * @param pRowCount the number of content rows (separators are displayed inbetween)
     * @param pRowCountAdditional the number of additional content rows from the bottom (separators are displayed inbetween)
     * @param pSeparatorTitle the title for the separator lines inbetween
     * @return the template / panel with empty content
     */
    public static Guide.Template createTemplate(String pTourName, int pRowCount, int pRowCountAdditional, String pSeparatorTitle)
    {
        Guide.Template template = new Guide.Template();
        
        // add all default elements, e.g. title and separators
        template.content = createPanel();
        // Rows are placed on the form layout grid: row 0 is the title, and content panels and
        // separators alternate downwards from row 1.
        template.content.setMinimumSize(250, 600);
        template.content.setMaximumSize(350, 4000);
        template.title = createHeader(pTourName);
        add(template.content, template.title, 0, 0, -1, 0);
        
        int row = 1;
        
        template.panel = new UIPanel[pRowCount];
        template.separator = new UIPanel[template.panel.length];
        // inserts the different pages
        for (int i = 0; i < template.panel.length; i++)
        {
            template.panel[i] = createPanel();
            // The first content row gets a larger gap of 35 so it stands apart from the title;
            // later rows use 16.
            add(template.content, template.panel[i], 0, row, -1, row, (i == 0 ? 35 : 16)); // uneven rows (1, 3, ...) = content
            if (i == template.panel.length - 1) // last element gets a separator without title
            {
                template.separator[i] = createSeparator();
            }
            else
            {
                template.separator[i] = createSeparator(pSeparatorTitle);
            }
            add(template.content, template.separator[i], 0, row + 1, -1, row + 1, 16); // even rows (2, 4, ...) = separators
            row += 2;
        }

        // The additional rows are anchored from the bottom using negative row indices, starting at
        // -1.
        row = -1;
        
        if (pRowCountAdditional > 0)
        {
            template.additional = new UIPanel[pRowCountAdditional];
            template.separatorAdditional = new UIPanel[template.additional.length];
            // Filling from the highest index down keeps additional[0] as the topmost of the bottom
            // rows, because each step moves one row pair further up.
            for (int i = template.additional.length - 1; i >= 0; i--)
            {
                template.additional[i] = createPanel();
                // With 2 additional rows: additional[1] sits at row -1 and its separator at -2;
                // additional[0] sits at row -3 and its separator at -4.
                add(template.content, template.additional[i], 0, row, -1, row, (i == 0 ? 16 : 35)); // uneven rows (-1, -3, ...) = content
                // The separator without a title belongs to index 0, which is the highest of the
                // bottom rows.
                if (i == 0) // last element gets a separator without title
                {
                    template.separatorAdditional[i] = createSeparator();
                }
                else
                {
                    template.separatorAdditional[i] = createSeparator(pSeparatorTitle);
                }
                add(template.content, template.separatorAdditional[i], 0, row - 1, -1, row - 1, 16); // even rows (-2, -4, ...) = separators
                row -= 2;
            }
        }
        
        return template;
    }
    
    /**
     * Creates a link with hyperlink features (hover color, launcher etc).
     * @param pText the visible part
     * @param pLink the href
     * @return a label acts as a link with hyperlink features
     */
    public static UILabel createLink(String pText, String pLink)
    {
        return createLink(pText, pLink, linkFont, linkColor, null);
    }
    
    /**
     * Creates a link with hyperlink features (hover color, launcher etc).
     * @param pText the visible part / plain text (html will be added)
     * @param pLink the href
     * @param pFont the font to use
     * @param pColor the color of the link
     * @param pLauncher the launcher to use, or null
     * @return a label acts as a link with hyperlink features
     */
    public static UILabel createLink(String pText, String pLink, IFont pFont, UIColor pColor, ILauncher pLauncher)
    {
        // The empty one-pixel second table row gives room below the text, and the bottom padding
        // of -2 pulls the text down towards it.
        UILabel lblLink = new UILabel("<html>" + 
                                      "<table style=\"padding: 0; margin: 0\" cellpadding=\"0\" cellspacing=\"0\">" +
                                      "<tr>" +
                                      "<td style=\"padding: 0 0 -2 0; margin: 0;\">" + pText + "</td>" +
                                      "</tr>" +
                                      "<tr style=\"height: 1; background: none;\">" +
                                      "<td style=\"height: 1;\"></td>" +
                                      "</tr>" +
                                      "</table>" +
                                      "</html>");
        lblLink.setVerticalAlignment(SwingConstants.TOP);
        
        lblLink.setFont(pFont);
        lblLink.setForeground(pColor);
        
        // The listener receives the colour, the launcher and the link, so hover and click
        // behaviour stay tied to this label.
        HyperlinkMouseListener hml = new HyperlinkMouseListener(pColor, pLauncher, pLink);
        lblLink.eventMouseEntered().addListener(hml);
        lblLink.eventMouseExited().addListener(hml);
        lblLink.eventMouseClicked().addListener(hml);
        return lblLink;
    }
    
    /**
     * Creates a stop action for actions that should be ignored in the periode when a tour is shown.
     * @return a singleton IRunnable that has no effect
     */
    public static IRunnable createStopAction()
    {
        // The instance is created lazily and shared, so every caller gets the same no-op object;
        // this is not synchronized.
        if (stopAction == null)
        {
            stopAction = new NoOpRunnable();
        }
        
        return stopAction;
    }
    
    /**
     * Removes all (foreign) listeners from the given handler that do not belong to {@link VisionX}.<br>
     * e.g. when creating a guide, we must ensure that overlay.eventHide isn't in use by other classes.
     * @param pEventHandler the event handler
     */
    static void removeForeignListeners(EventHandler pEventHandler)
    {
        Object[] lsnr = pEventHandler.getListeners();
        for (int i = 0; i < lsnr.length; i++)
        {
            // Listeners are identified by their text form: only those whose description points to
            // a public VisionX method survive, and all others are removed.
            if (lsnr[i].toString().indexOf(" -> public void com.obnodor.visionx.VisionX") < 0)
            {
                pEventHandler.removeListener(lsnr[i]);
            }
        }
    }

	/**
	 * A template with default content (panels) that is the base for every Guide.<br>
	 * Each content panel is followed by a separator line; the last separator has no title.
	 */
	public static class Template
	{
	    /** The content panel. */
	    public UIPanel content;
    
	    /** The title of the tour. */ 
	    public UILabel title;
    
	    /** The content of the tour. */
	    public UIPanel[] panel;
    
	    /** The additional content of the tour (from bottom). */
	    public UIPanel[] additional;

	    /** The separator lines between content elements. */
	    public UIPanel[] separator;
    
	    /** The separator lines between additional content elements. */
	    public UIPanel[] separatorAdditional;
	}

}
