package com.obnodor.apps.components;

import com.obnodor.rad.application.ApplicationUtil;
import com.obnodor.rad.application.Dialog;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.Reflective;
import com.obnodor.util.type.CommonUtil;

import java.beans.Beans;
import java.util.HashMap;

import jvx.rad.application.ILauncher;
import jvx.rad.application.IWorkScreen;
import jvx.rad.application.IWorkScreenApplication;
import jvx.rad.application.genui.UILauncher;
import jvx.rad.application.genui.responsive.IResponsiveComponent;
import jvx.rad.application.genui.responsive.ResponsiveUtil;
import jvx.rad.application.genui.responsive.ResponsiveUtil.LayoutMode;
import jvx.rad.genui.UIColor;
import jvx.rad.genui.UIComponent;
import jvx.rad.genui.UIContainer;
import jvx.rad.genui.UIFactoryManager;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UIIcon;
import jvx.rad.genui.component.UIToggleButton;
import jvx.rad.genui.container.UIInternalFrame;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.container.UIScrollPanel;
import jvx.rad.genui.container.UISplitPanel;
import jvx.rad.genui.container.UITabsetPanel;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.genui.layout.UIFlowLayout;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataBook.SelectionMode;
import jvx.rad.model.IDataSource;
import jvx.rad.model.ModelException;
import jvx.rad.model.event.DataBookEvent;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.IDimension;
import jvx.rad.ui.IImage;
import jvx.rad.ui.IInsets;
import jvx.rad.ui.ILayout;
import jvx.rad.ui.Style;
import jvx.rad.ui.container.IDesktopPanel;
import jvx.rad.ui.container.IScrollPanel;
import jvx.rad.ui.container.ISplitPanel;
import jvx.rad.ui.container.ITabsetPanel;
import jvx.rad.ui.control.ITable;
import jvx.rad.ui.event.ActionHandler;
import jvx.rad.ui.event.TabsetHandler;
import jvx.rad.ui.event.UIActionEvent;
import jvx.rad.ui.event.UIMouseEvent;
import jvx.rad.ui.event.UITabsetEvent;
import jvx.rad.ui.event.type.tabset.ITabActivatedListener;
import jvx.rad.ui.event.type.tabset.ITabClosedListener;
import jvx.rad.ui.event.type.tabset.ITabDeactivatedListener;
import jvx.rad.ui.event.type.tabset.ITabMovedListener;
import jvx.rad.ui.layout.IBorderLayout;
import jvx.rad.util.ExceptionHandler;

/**
 * Panel that supports tabsets, splitpanels, cards and dialogs in forms.
 * This panel can automatically switch between several layouts modes:
 * <ul>
 * <li>{@link DisplayMode#Tabset}</li>
 * <li>{@link DisplayMode#Split}</li>
 * <li>{@link DisplayMode#MasterDetail}</li>
 * <li>{@link DisplayMode#Inline}</li>
 * <li>{@link DisplayMode#Popup}</li>
 * </ul>
 * 
 * Therefore it implements {@link IResponsiveComponent} and will automatically switch between those modes according to
 * the current responsive layout mode.
 */
public class MorphPanel extends UIPanel implements ITabsetPanel, ISplitPanel, IResponsiveComponent
{

  /**
   * Specifies the value of 'displayMode' property, controlling the morphing and responsive behavior of the MorphPanel.
   *
   */
  public enum DisplayMode
  {
    /**
     * Shows the detail pages in a popup dialog when navigating from the overview page.
     */
    Popup,
    /**
     * A 'Inline' display mode replaces the MorphPanel content when navigating from the overview page to a detail page.
     */
    Inline,
    /**
     * Shows the pages as tabs. Without tab header, only the selected page is shown.
     */
    Tabset,
    /**
     * Displays the first page and the other pages with a splitter in between. The other pages are shown as tabs, if
     * the tab header is visible.
     */
    Split,
    /**
     * Lays out the first page (e.g. a table) in the center and the selected detail page on the right side.
     */
    MasterDetail
  }

  /**
   * The Enum defining how a row of the overview table on the first page has to be selected to show the detail page.
   *
   */
  public enum NavigationMode
  {
    /**
     * Don't use this Table to jump to the detail page.
     */
    None,

    /**
     * A single click on a row of the table navigates to the detail page. A {@link NavigationTable} additionally
     * supports deleting selected rows.
     */
    SingleClick,
    /**
     * A double click on a row of the table navigates to the detail page.
     */
    DoubleClick;
  }

  /** Edit form & design-mode color definition. */
  public final static UIColor DESIGN_BACKGROUND = new UIColor(248, 219, 152);

  /** Edit form & design-mode color definition. */
  public final static UIColor COL_BUTTON_DESIGN = new UIColor(17, 34, 204);

  /** The factory default per {@link LayoutMode} specific components. */
  private static HashMap<LayoutMode, DisplayMode> hmpFactoryDefaultDisplayMode = new HashMap<>();

  /** The default per {@link LayoutMode} specific components. May be overwritten through static functions. */
  private static HashMap<LayoutMode, DisplayMode> hmpDefaultDisplayMode = new HashMap<>();

  /** The default per {@link LayoutMode} mapping initialization. May be overwritten through static functions. */
  private static HashMap<LayoutMode, Boolean> hmpDefaultNavigationVisibility = new HashMap<>();

  /** The default button mode. */
  private static Dialog.ButtonMode defaultButtonMode = Dialog.ButtonMode.OkCancel;

  /** The default setting for auto scrolling. */
  private static boolean bDefaultAutoScroll = true;

  /** Default Okbutton text. */
  private static String defaultOkButtonText = "Save";

  /** Default OkButton image. */
  private static IImage defaultOkButtonImage = UIImage.getImage("SAVE_SMALL");

  /** Default Cancelbutton text. */
  private static String defaultCancelButtonText = "Cancel";

  /** Default Cancelbutton image. */
  private static IImage defaultCancelButtonImage = null;

  /** Default Nextbutton text. */
  private static String defaultNextButtonText = "Next >";

  /** Default Nextbutton image. */
  private static IImage defaultNextButtonImage = null;

  /** Default Previousbutton text. */
  private static String defaultPreviousButtonText = "< Previous";

  /** Default Previousbutton image. */
  private static IImage defaultPreviousButtonImage = null;

  /** Mobile default cancel button text. */
  private static String defaultMobileCancelButtonText = "Cancel";

  /** Mobile default cancel button image. */
  private static IImage defaultMobileCancelButtonImage = null;

  /** Default button panel visible. */
  private static boolean defaultButtonPanelVisible = true;

  /** Default button panel top. */
  private static boolean defaultButtonPanelTop = false;

  /** Default navigation buttons visibility. */
  private static boolean defaultNextPreviousButtonVisible = true;

  /** The event handler to handle tab closed events. */
  private transient TabsetHandler<ITabClosedListener> eventTabClosed = null;

  /** The event handler to handle tab moved events. */
  private transient TabsetHandler<ITabMovedListener> eventTabMoved = null;

  /** The event handler to handle tab activated events. */
  private transient TabsetHandler<ITabActivatedListener> eventTabActivated = null;

  /** The event handler to handle tab deactivated events. */
  private transient TabsetHandler<ITabDeactivatedListener> eventTabDeactivated = null;

  /** The event handler to handle ok. */
  private transient ActionHandler eventOk = new ActionHandler();

  /** The event handler to handle cancel action. */
  private transient ActionHandler eventCancel = new ActionHandler();

  /** Event handler to handle next button pressed event. */
  private transient ActionHandler eventNext = new ActionHandler();

  /** Event handler to handle previous button pressed event. */
  private transient ActionHandler eventPrevious = new ActionHandler();

  /** Variable to store the images per page (may be null). */
  private transient ArrayUtil<IImage> images = new ArrayUtil<IImage>();

  /** Variable to store title per page. */
  private transient ArrayUtil<String> texts = new ArrayUtil<String>();

  /** Variable to store enabled per page. */
  private transient ArrayUtil<Boolean> enabled = new ArrayUtil<Boolean>();

  /** Variable to store closable per page. */
  private transient ArrayUtil<Boolean> closable = new ArrayUtil<Boolean>();

  /** Internal storage for components visible. */
  private transient ArrayUtil<Boolean> visible = new ArrayUtil<Boolean>();

  /** The display modes per LayoutMode. Initialized by a special default map. */
  private transient HashMap<LayoutMode, DisplayMode> hmpDisplayMode = new HashMap<>();

  /** The navigation visibility per LayoutMode. Initialized by a special default map. */
  private transient HashMap<LayoutMode, Boolean> hmpNavigationVisibility = new HashMap<>();

  /** The current display mode. */
  private transient DisplayMode currentDisplayMode;

  /** Flag if the display mode configuration should be ignored. */
  private transient boolean ignoreConfigureDisplayMode = false;

  /** Flag if the next navigation mode configuration should be skipped. */
  private transient boolean ignoreConfigureInlineOrPopupNavigationMode = false;

  /** Flag if the display mode has to be configured when notified. */
  private transient boolean doConfigureDisplayMode = true;

  /** The current tab header visibility. */
  private transient boolean currentTabHeaderVisible;

  /** Flag if the button panel is visible. */
  private transient boolean buttonPanelVisible = defaultButtonPanelVisible;

  /** Flag if buttons are on top of the panel. */
  private transient boolean buttonPanelTop = defaultButtonPanelTop;

  /** Flag if previous and next buttons are visible. */
  private transient boolean nextPreviousButtonVisible = defaultNextPreviousButtonVisible;

  /** Flag if manualButtonVisibility is active. */
  private transient boolean manualButtonVisibility = false;

  /** Flag if the selected row is deselected when selecting the first page. */
  private transient boolean deselectRowOnSelectingFirstPage = false;

  /** Flag if undo button press should call Restore method instead of Reload method. */
  private transient boolean restoreInsteadOfReload = true;

  /** current responsive mode. */
  protected transient LayoutMode currentResponsiveMode;

  /** The parent workscreen application. */
  private transient IWorkScreenApplication application = null;

  /** The parent workscreen. */
  private transient IWorkScreen workscreen = null;

  /** The button style for this panel. */
  private transient Dialog.ButtonMode buttonMode = defaultButtonMode;

  /** The popup size if differed from the detail page size. */
  private transient IDimension popupSize = null;

  /** The layout for the button navigation panel. */
  private transient UIFlowLayout layNavigation = new UIFlowLayout();

  /** The layout for the button navigation panel for design mode. */
  private transient UIFormLayout layNavigationDesign = new UIFormLayout();

  /** Container panel for buttons. */
  private transient UIPanel panNavigation = new UIPanel();

  /** OK Button. */
  private transient UIButton okButton = new UIButton();

  /** Cancel Button. */
  private transient UIButton cancelButton = new UIButton();

  /** Next Button. */
  private transient UIButton nextButton = new UIButton();

  /** Previous Button. */
  private transient UIButton previousButton = new UIButton();

  /** Layout for button panel. */
  private transient UIFormLayout layButton = new UIFormLayout();

  /** Container panel for cancel and navigation buttons. */
  private transient UIPanel panButton = new UIPanel();

  /** Margins for navigationpanel. */
  private transient IInsets insNavigationMargins = null;

  /** Margins for buttonpanel. */
  private transient IInsets insButtonMargins = null;

  /** Dummy image for design. */
  private transient UIIcon icoDummy = new UIIcon();

  /** Dummy image for design. */
  private transient UIIcon ico = new UIIcon(UIImage.getImage("/com/obnodor/apps/components/images/morph_orange.png"));

  /** Dummy image for design. */
  private transient UIIcon icoImageShadow = new UIIcon(UIImage.getImage("/com/obnodor/apps/components/images/morph_shadow.png"));

  /** The split panel for split pane view. */
  private transient UISplitPanel splitPanel = new UISplitPanel();

  /** The tabset panel for tabbed pane view in split pane. */
  private transient UITabsetPanel tabDetails = new UITabsetPanel();

  /** The details panel in master detail mode. */
  private transient UIPanel panMasterDetailsDetail = new UIPanel();

  /** The tabset panel for tabbed pane view. */
  private transient UITabsetPanel tabsetPanel = new UITabsetPanel();

  /** The internal frame for internal popup dialog. */
  private transient UIInternalFrame internFrame = null;

  /** The workscreen dialog instance. */
  private transient Dialog realDialog = null;

  /** The configured table for navigating to the detail pages. */
  private transient ITable configuredNavigationTable = null;

  /** The data book of the configured table. */
  private transient IDataBook configuredNavigationDataBook = null;

  /** To restore the selected row on canceling an insert the selected row is saved here. */
  private transient int selectedRowBeforeInsert = -1;

  /** <code>true</code> if the morph panel is responsive. */
  private transient Boolean responsive = null;

  /** Defines the navigation behaviour in inline and popup mode. */
  private transient NavigationMode inlineAndPopupNavigationMode = NavigationMode.DoubleClick;

  /** The selected index. */
  private transient int selectedIndex = -1;

  /** The divider position (for split mode). */
  private transient int dividerPosition = -1;

  /** The selection mode before configuring the table. */
  private transient IDataBook.SelectionMode originalSelectionMode;

  /** The "alwaysDispatchAfterRowSelectedEvent" flag before configuring the table. */
  private transient boolean originalAlwaysDispatchSelectionEvent;

  /** Flag if {@link #setAutoScroll(boolean)} is activated for this MorphPanel. */
  private transient boolean bAutoScroll = bDefaultAutoScroll;

  /** Flag if {@link MorphPanel#setSelectedIndexIntern(int)} was called. */
  private transient boolean bSetIndex = false;

  /** Flag if the next row selection should be ignored. */
  private transient boolean bIgnoreSelection = false;

  /** Flag if we are in design-time execution. */
  private transient boolean designMode = Beans.isDesignTime();

  /** Flag if we are in a mobile enivironment. */
  private transient boolean isMobileEnvironment;

  static
  {
    //some default setup for desktop, tablet and mobiles.
    hmpFactoryDefaultDisplayMode.put(LayoutMode.Full, DisplayMode.Tabset);
    hmpFactoryDefaultDisplayMode.put(LayoutMode.Small, DisplayMode.Inline);
    hmpFactoryDefaultDisplayMode.put(LayoutMode.Mini, DisplayMode.Inline);

    // The working defaults start as a copy of the factory defaults, so passing null to
    // setDefaultDisplayMode can restore them.
    hmpDefaultDisplayMode.putAll(hmpFactoryDefaultDisplayMode);

    // By default the tab header is shown only in Full mode.
    hmpDefaultNavigationVisibility.put(LayoutMode.Full, Boolean.TRUE);
    hmpDefaultNavigationVisibility.put(LayoutMode.Small, Boolean.FALSE);
    hmpDefaultNavigationVisibility.put(LayoutMode.Mini, Boolean.FALSE);
  }

  /**
   * Constructs the MorphPanel and initializes everything.
   */
  public MorphPanel()
  {
    try 
    {
      // The launcher is found reflectively through the factory. Any failure, e.g. no launcher,
      // counts as a non-mobile environment.
      UILauncher launcher = (UILauncher)((ILauncher)Reflective.call(getFactory(), "getLauncher")).getEventSource();
      
      isMobileEnvironment = launcher.isMobileEnvironment(); 
    }
    catch (Throwable e) 
    {
      isMobileEnvironment = false;
    }
    
    Style.addStyleNames(this, new String[] { "morphpanel" });

    // Instances copy the class-wide defaults at construction, so later changes to the static
    // defaults reach only panels created afterwards. The maps must be filled before getDisplayMode
    // and isTabHeaderVisible read them.
    hmpDisplayMode.putAll(hmpDefaultDisplayMode);
    currentDisplayMode = getDisplayMode();

    hmpNavigationVisibility.putAll(hmpDefaultNavigationVisibility);
    currentTabHeaderVisible = isTabHeaderVisible();

    layNavigation.setHorizontalGap(5);
    layNavigation.setVerticalGap(5);
    layNavigation.setComponentAlignment(UIFlowLayout.ALIGN_STRETCH);

    layNavigationDesign.setMargins(3, 5, 0, 5);
    layNavigationDesign.setHorizontalGap(0);
    layNavigationDesign.setVerticalGap(3);
    layNavigationDesign.setHorizontalAlignment(UIFormLayout.ALIGN_LEFT);
    layNavigationDesign.setVerticalAlignment(UIFormLayout.ALIGN_CENTER);
    layNavigationDesign.setNewlineCount(Integer.MAX_VALUE);

    panNavigation.setLayout(layNavigation);
    panNavigation.setStyle(new Style(new String[] { "morphpanel-navigationbar" }));

    panMasterDetailsDetail.setLayout(new UIBorderLayout());

    // the split view fills the two panels of the split panel
    splitPanel.setFirstComponent(new UIPanel(new UIBorderLayout()));
    splitPanel.setSecondComponent(new UIPanel(new UIBorderLayout()));

    layButton.setResponsive(false);

    panButton.setLayout(layButton);
    panButton.setStyle(new Style(new String[] { "morphpanel-buttonbar" }));
    panButton.add(cancelButton, layButton.getConstraints(0, 0));
    panButton.add(previousButton, layButton.getConstraints(1, 0));
    panButton.add(nextButton, layButton.getConstraints(-2, 0));
    panButton.add(okButton, layButton.getConstraints(-1, 0));

    tabsetPanel.eventTabActivated().addListener(new ITabActivatedListener()
    {
      public void tabActivated(UITabsetEvent pTabsetEvent)
      {
        // Maps the picked tab back to a page index, since the tabset holds only visible pages,
        // possibly inside scroll panels. A tab that cannot be mapped gives -1, which is clamped to
        // page 0.
        if (getComponentCount() > 0)
        {
          setSelectedIndex(Math.max(0, getIndexFromSelected(tabsetPanel.getUIResource())));
        }
      }
    });
    tabsetPanel.getUIResource().eventTabClosed().addListener(this, "doTabClosed");
    tabsetPanel.getUIResource().eventTabMoved().addListener(this, "doTabMoved");

    tabDetails.eventTabActivated().addListener(new ITabActivatedListener()
    {
      public void tabActivated(UITabsetEvent pTabsetEvent)
      {
        // tabDetails only holds pages from index 1 on, so at least two pages are needed.
        if (getComponentCount() > 1)
        {
          setSelectedIndex(Math.max(0, getIndexFromSelected(tabDetails.getUIResource())));
        }
      }
    });
    tabDetails.getUIResource().eventTabClosed().addListener(this, "doTabClosed");
    tabDetails.getUIResource().eventTabMoved().addListener(this, "doTabMoved");

    // Set through super because setLayout is a no-op on this class.
    super.setLayout(new UIBorderLayout());

    //action listener for buttons.
    okButton.setText(defaultOkButtonText);
    okButton.setImage(defaultOkButtonImage);
    okButton.setStyle(new Style(new String[] { "morphpanel-navigation-button", "morphpanel-navigation-button-save" }));
    okButton.eventAction().addListener(this, "doDialogOkPressed");

    if (isMobileEnvironment)
    {
      cancelButton.setText(defaultMobileCancelButtonText);
      cancelButton.setImage(defaultMobileCancelButtonImage);
    }
    else
    {
      cancelButton.setText(defaultCancelButtonText);
      cancelButton.setImage(defaultCancelButtonImage);
    }
    cancelButton.setStyle(new Style(new String[] { "morphpanel-navigation-button", "morphpanel-navigation-button-cancel" }));
    cancelButton.eventAction().addListener(this, "doDialogCancelPressed");

    nextButton.setText(defaultNextButtonText);
    nextButton.setImage(defaultNextButtonImage);
    nextButton.setStyle(new Style(new String[] { "morphpanel-navigation-button", "morphpanel-navigation-button-next" }));
    nextButton.eventAction().addListener(this, "doDialogNextPressed");

    previousButton.setText(defaultPreviousButtonText);
    previousButton.setImage(defaultPreviousButtonImage);
    previousButton.setStyle(new Style(new String[] { "morphpanel-navigation-button", "morphpanel-navigation-button-previous" }));
    previousButton.eventAction().addListener(this, "doDialogPreviousPressed");

    // default handlers of the events
    eventOk.setDefaultListener(this, "doSave");
    eventCancel.setDefaultListener(this, "doReload");
    eventNext.setDefaultListener(this, "doNext");
    eventPrevious.setDefaultListener(this, "doPrevious");

    configureNavigationPanelMargins();
    configureButtonPanelMargins();
  }

  /**
   * Override this, because we can not change it.
   */
  @Override
  public ILayout getLayout()
  {
    // Returns null, and setLayout ignores its argument: every display mode builds on the border
    // layout set in the constructor.
    return null;
  }

  /**
   * Override this, because we can not change it.
   */
  @Override
  public void setLayout(ILayout pLayout)
  {
  }

  /** {@inheritDoc} */
  @Override
  public void add(IComponent pComponent, Object pConstraints, int pIndex)
  {
    // Re-adding a page that is already present moves it, so the old entry is removed first.
    // Removal shifts later pages left by one, so a target past the old position is decreased.
    // Example: a page at 1 added at 3 is inserted at 2, just before the page that was at 3.
    int index = indexOf(pComponent);
    if (index >= 0)
    {
      remove(index);

      if (pIndex > index)
      {
        pIndex--;
      }
    }

    if (pIndex < 0)
    {
      // The constraints object is the page title and must be a String or null; any other type
      // fails the cast.
      texts.add((String)pConstraints);

      // Per-page values may already have been padded by setIconAt, setVisibleAt, setEnabledAt or
      // setClosableAt before notification. A list is only extended when it is shorter than texts,
      // so those presets are kept and line up with this page.
      if (images.size() < texts.size())
      {
        images.add(null);
      }

      if (visible.size() < texts.size())
      {
        visible.add(true);
      }

      if (enabled.size() < texts.size())
      {
        enabled.add(true);
      }

      if (closable.size() < texts.size())
      {
        closable.add(false);
      }
    }
    else
    {
      texts.add(pIndex, (String)pConstraints);

      if (images.size() < texts.size())
      {
        images.add(pIndex, null);
      }

      if (visible.size() < texts.size())
      {
        visible.add(pIndex, true);
      }

      if (enabled.size() < texts.size())
      {
        enabled.add(pIndex, true);
      }

      if (closable.size() < texts.size())
      {
        closable.add(pIndex, true);
      }
    }

    // Null constraints are passed on because the title is kept in texts and placement is decided
    // by configureDisplayMode.
    super.add(pComponent, null, pIndex);
  }

  /**
   * Adds a component to this container at a certain index.
   * 
   * @param pParentUIResource parent UI resource or null.
   * @param pParentUIResourceIndex parent ui resource index. -1 means not set.
   * @param pComponent the component
   * @param pConstraints the constraints or null
   * @param pIndex the index or -1 for appending to the container
   * @see #add(IComponent, Object, int)
   */
  @Override
  protected void addInternal(IContainer pParentUIResource, int pParentUIResourceIndex, UIComponent pComponent,
      Object pConstraints, int pIndex)
  {
    super.addInternal(pParentUIResource, -1, pComponent, pConstraints, pIndex);

    // Keeps selectedIndex on the same page when a page is inserted before or at it. Example: with
    // page 2 selected, an insert at 1 makes the selection 3. Appending (pIndex -1) never shifts
    // it.
    if (selectedIndex >= 0 && pIndex >= 0 && pIndex <= selectedIndex)
    {
      selectedIndex++;
    }

    // Once notified, every add rebuilds the whole layout. Before that it only marks the
    // configuration as pending.
    configureDisplayMode();
  }

  /** {@inheritDoc} */
  @Override
  public void remove(int pIndex)
  {
    // The five per-page lists must stay index-aligned with the pages, so each loses the same
    // index. selectedIndex is not shifted here; the configureDisplayMode that follows falls back
    // to page 0 if it now points past the end.
    super.remove(pIndex);

    images.remove(pIndex);
    texts.remove(pIndex);
    enabled.remove(pIndex);
    closable.remove(pIndex);
    visible.remove(pIndex);

    configureDisplayMode();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void beforeAddNotify(IComponent pComponent)
  {
    super.beforeAddNotify(pComponent);

    workscreen = ApplicationUtil.getWorkScreen(getParent());
    application = ApplicationUtil.getApplication(getParent());

    // Clearing the remembered mode defeats the equality guard in configureResponsiveMode, so the
    // mode of the new parent is always applied.
    currentResponsiveMode = null;
    configureResponsiveMode(ResponsiveUtil.getCurrentMode(this));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addNotify()
  {
    super.addNotify();

    if (!isBeforeNotified())
    {
      // if not notified before

      workscreen = ApplicationUtil.getWorkScreen(getParent());
      application = ApplicationUtil.getApplication(getParent());

      currentResponsiveMode = null;
      configureResponsiveMode(ResponsiveUtil.getCurrentMode(this));
    }
    // Settings changed before notification only set doConfigureDisplayMode; the deferred full
    // rebuild happens here, once. Otherwise only the table listeners are bound again.
    if (doConfigureDisplayMode)
    {
      configureDisplayMode();
      doConfigureDisplayMode = false;
    }
    else
    {
      configureInlineOrPopupNavigationMode();
    }

    ResponsiveUtil.addComponent(this);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void removeNotify()
  {
    super.removeNotify();

    // If the panel no longer counts as notified or before-notified at this point, only the detach
    // part of the method runs.
    configureInlineOrPopupNavigationMode();

    ResponsiveUtil.removeComponent(this);
  }

  /**
   * Returns the selected index.
   * 
   * @return Returns the selectedIndex.
   */
  @Override
  public int getSelectedIndex()
  {
    return selectedIndex;
  }

  /**
   * Sets the displayed panel
   * @param pIndex Index of the selected panel
   */
  @Override
  public void setSelectedIndex(int pIndex)
  {
    // Reselecting the current index is ignored. Internal code calls setSelectedIndexIntern
    // directly to force a re-layout with the same index.
    if (pIndex != selectedIndex)
    {
      // ignore the same index
      setSelectedIndexIntern(pIndex);
    }
  }

  /**
   * Gets the tab layout policy.
   *
   * @return the tab layout policy
   * @see #setTabLayoutPolicy(int)
   * @see UITabsetPanel#getTabLayoutPolicy()
   */
  public int getTabLayoutPolicy()
  {
    return tabsetPanel.getTabLayoutPolicy();
  }

  /**
   * Sets the tab layout policy which defines how additional tabs are shown in space limited scenarios.
   * 
   * @param pLayoutPolicy The layout policy
   * @see UITabsetPanel#setTabLayoutPolicy(int)
   */
  public void setTabLayoutPolicy(int pLayoutPolicy)
  {
    // Both tabsets get the value because Tabset mode uses tabsetPanel and Split mode uses
    // tabDetails. The getter reads tabsetPanel only.
    tabsetPanel.setTabLayoutPolicy(pLayoutPolicy);
    tabDetails.setTabLayoutPolicy(pLayoutPolicy);
  }

  /**
   * Returns the orientation of the split panel.
   * @return orientation of splitpanel
   */
  public int getOrientation()
  {
    return splitPanel.getOrientation();
  }

  /**
   * Sets orientation of the split panel.
   * @param pOrientation Orientation of panel
   */
  public void setOrientation(int pOrientation)
  {
    splitPanel.setOrientation(pOrientation);
  }

  /**
   * Returns the divider position of the split panel.
   * @return The divider position
   */
  public int getDividerPosition()
  {
    return splitPanel.getDividerPosition();
  }

  /**
   * Sets the divider position of the split panel.
   * @param pDividerPosition The divider position
   */
  public void setDividerPosition(int pDividerPosition)
  {
    // Stored so configureForSplit can re-apply it after every rebuild.
    dividerPosition = pDividerPosition;
    splitPanel.setDividerPosition(pDividerPosition);
  }

  /**
   * Returns the divider alignment of the split panel.
   * @return Current divider alignment
   */
  public int getDividerAlignment()
  {
    return splitPanel.getDividerAlignment();
  }

  /**
   * Sets the divider alignment of the split panel.
   * @param pDividerAlignment The alignment parameter
   */
  public void setDividerAlignment(int pDividerAlignment)
  {
    splitPanel.setDividerAlignment(pDividerAlignment);
  }

  /**
   * Returns the first part of the split panel.
   *
   * @return the first part of the split panel
   */
  public IComponent getFirstComponent()
  {
    if (getComponentCount() > 0)
    {
      return getComponent(0);
    }

    return null;
  }

  /**
   * Sets the first part of the split panel..
   *
   * @param pComponent Component for first part of split panel
   */
  public void setFirstComponent(IComponent pComponent)
  {
    if (getComponentCount() > 0)
    {
      // Replaces page 0; remove and add each rebuild the layout.
      remove(0);
    }

    add(pComponent, 0);
  }

  /**
   * Returns the second part of the split panel.
   *
   * @return the second part of the split panel
   */
  public IComponent getSecondComponent()
  {
    if (getComponentCount() > 1)
    {
      return getComponent(1);
    }

    return null;
  }

  /**
   * Sets the second part of the split panel.
   *
   * @param pComponent Component for second part of split panel
   */
  public void setSecondComponent(IComponent pComponent)
  {
    // With no pages, a placeholder UIPanel becomes page 0 so the new page lands at index 1. With
    // exactly one page, nothing is removed.
    if (getComponentCount() > 1)
    {
      remove(1);
    }
    else if (getComponentCount() == 0)
    {
      add(new UIPanel());
    }

    add(pComponent, 1);
  }

  /**
   * Returns the placement of the tabs
   * @return The actual placement of the tabs.
   */
  public int getTabPlacement()
  {
    return tabsetPanel.getTabPlacement();
  }

  /**
   * Sets the placement of the tabs in the panel.
   * @param pPlacement the placement of the tabs (top, left, bottom or right)
   */
  public void setTabPlacement(int pPlacement)
  {
    // Rebuilt only when the placement really changes, because the navigation margins depend on it.
    if (tabsetPanel.getTabPlacement() != pPlacement)
    {
      tabsetPanel.setTabPlacement(pPlacement);
      tabDetails.setTabPlacement(pPlacement);

      // the navigation panel margins depend on the placement
      configureNavigationPanelMargins();

      configureDisplayMode();
    }
  }

  /**
   * Returns if this panel contains draggable tabs or not.
   * <p>
   * NOTE: Tabs of the panel can be rearranged by the user if set to true.
   * @return <code>true</code> This panel contains draggable tabs
   *         <code>false</code> This panel does not contain draggable tabs
   */
  public boolean isDraggable()
  {
    return tabsetPanel.isDraggable();
  }

  /**
   * Sets all tabs of this panel to draggable or not draggable.
   * <p>
   * NOTE: Tabs of the panel can be rearranged via drag & drop with the mouse if true.
   * @param pDraggable <code>true</code>: Makes all tabs draggable.
   *                   <code>false</code>: Makes all tabs not draggable.
   */
  public void setDraggable(boolean pDraggable)
  {
    tabsetPanel.setDraggable(pDraggable);
    tabDetails.setDraggable(pDraggable);
  }

  /**
   * Check whether a tab is closable or not.
   * @param pTabPosition The position of the tab, which should be checked.
   * @return <code>true</code> The tab is closable.
   *         <code>false</code> The tab is not closable.
   */
  public boolean isClosableAt(int pTabPosition)
  {
    return closable.get(pTabPosition);
  }

  /**
   * Sets if a tab is closable or not.
   * @param pTabPosition The position of the tab, which should be set.
   * @param pClosable <code>true</code> Makes the tab closable.
   *                  <code>false</code> Makes the tab not closable.
   */
  @Override
  public void setClosableAt(int pTabPosition, boolean pClosable)
  {
    // allow setting values before the tabs are added
    if ( !isNotified() && pTabPosition >= getComponentCount())
    {
      // add missing values
      while (pTabPosition >= closable.size())
      {
        // Closable entries are padded with false; add keeps padded entries.
        closable.add(Boolean.FALSE);
      }
    }

    closable.set(pTabPosition, pClosable);

    configureDisplayMode();
  }

  /**
   * Check whether a tab is enabled or not.
   * @param pTabPosition The position of the tab, which should be checked.
   * @return <code>true</code> The tab is enabled.
   *         <code>false</code> The tab is disabled.
   */
  public boolean isEnabledAt(int pTabPosition)
  {
    return enabled.get(pTabPosition);
  }

  /**
   * Sets whether a tab is enabled or not.
   * @param pTabPosition The position of the tab, which should be set.
   * @param pEnabled <code>true</code> Enables the tab.
   *                 <code>false</code> Disables the tab.
   */
  @Override
  public void setEnabledAt(int pTabPosition, boolean pEnabled)
  {
    // allow setting values before the tabs are added
    if ( !isNotified() && pTabPosition >= getComponentCount())
    {
      // add missing values
      while (pTabPosition >= enabled.size())
      {
        // Example: setEnabledAt(2, false) before any page exists pads enabled to [true, true,
        // true] and then sets index 2 to false. The next three add calls keep these values. After
        // notification nothing is padded, so the index must already exist.
        enabled.add(Boolean.TRUE);
      }
    }

    enabled.set(pTabPosition, pEnabled);

    configureDisplayMode();
  }

  /**
   * Check whether a tab is visible or not.
   * @param pTabPosition The position of the tab, which should be checked.
   * @return <code>true</code> The tab is visible.
   *         <code>false</code> The tab is not visible.
   */
  public boolean isVisibleAt(int pTabPosition)
  {
    return visible.get(pTabPosition);
  }

  /**
   * Sets whether a tab is visible or not.
   * @param pTabPosition The position of the tab, which should be set.
   * @param pVisible <code>true</code> Shows the tab.
   *                 <code>false</code> Hides the tab.
   */
  public void setVisibleAt(int pTabPosition, boolean pVisible)
  {
    // allow setting values before the tabs are added
    if ( !isNotified() && pTabPosition >= getComponentCount())
    {
      // add missing values
      while (pTabPosition >= visible.size())
      {
        visible.add(Boolean.TRUE);
      }
    }

    visible.set(pTabPosition, pVisible);

    configureDisplayMode();
  }

  /**
   * Returns the assigned Icon at the given index, if no exists null.
   * @param pIndex the index
   * @return the Icon or null if not exists
   */
  @Override
  public IImage getIconAt(int pIndex)
  {
    return images.get(pIndex);
  }

  /**
   * Sets the icon for the specified tab.
   * @param pIndex - the tab index where the icon is to be displayed
   * @param pImage - the icon to be displayed in the tab
   */
  @Override
  public void setIconAt(int pIndex, IImage pImage)
  {
    // allow setting values before the tabs are added
    if ( !isNotified() && pIndex >= getComponentCount())
    {
      // add missing values
      while (pIndex >= images.size())
      {
        // Icons are padded with null.
        images.add(null);
      }
    }

    images.set(pIndex, pImage);

    configureDisplayMode();
  }

  /**
   * Returns the text associated with a tab.
   * @param pIndex The index of the tab.
   * @return The text of the tab.
   */
  @Override
  public String getTextAt(int pIndex)
  {
    return texts.get(pIndex);
  }

  /**
   * Sets the text of a tab.
   * @param pIndex The index of the tab.
   * @param pText The new text of the tab.
   */
  public void setTextAt(int pIndex, String pText)
  {
    texts.set(pIndex, pText);

    configureDisplayMode();
  }

  /**
   * Returns the navigation Keys status.
   * @return status (true if it is enabled or false if is disabled)
   */
  public boolean isNavigationKeysEnabled()
  {
    return tabsetPanel.isNavigationKeysEnabled();
  }

  /**
   * Sets the keyboard navigation for this tab panel.
   * @param pEnabled - boolean enabled or disabled
   */
  public void setNavigationKeysEnabled(boolean pEnabled)
  {
    tabsetPanel.setNavigationKeysEnabled(pEnabled);
    tabDetails.setNavigationKeysEnabled(pEnabled);
  }

  /**
   * Gets the event handler to be used, if a tab is closed.
   * @return The event handler to use.
   */
  @Override
  public TabsetHandler<ITabClosedListener> eventTabClosed()
  {
    // Created on first request. Until then setSelectedIndexIntern dispatches no tab events for
    // this panel.
    if (eventTabClosed == null)
    {
      eventTabClosed = new TabsetHandler<ITabClosedListener>(ITabClosedListener.class);
    }

    return eventTabClosed;
  }

  /**
   * Gets the event handler to be used, if a tab is moved.
   * @return The event handler to use.
   */
  @Override
  public TabsetHandler<ITabMovedListener> eventTabMoved()
  {
    if (eventTabMoved == null)
    {
      eventTabMoved = new TabsetHandler<ITabMovedListener>(ITabMovedListener.class);
    }

    return eventTabMoved;
  }

  /**
   * Gets the event handler to be used, if a tab is activated.
   * @return The event handler to use
   */
  public TabsetHandler<ITabActivatedListener> eventTabActivated()
  {
    if (eventTabActivated == null)
    {
      eventTabActivated = new TabsetHandler<ITabActivatedListener>(ITabActivatedListener.class);
    }
    return eventTabActivated;
  }

  /**
   * Gets the event handler to be used, if a tab is deactivated.
   *
   * @return The event handler to use
   */
  public TabsetHandler<ITabDeactivatedListener> eventTabDeactivated()
  {
    if (eventTabDeactivated == null)
    {
      eventTabDeactivated = new TabsetHandler<ITabDeactivatedListener>(ITabDeactivatedListener.class);
    }

    return eventTabDeactivated;
  }

  //****************************************************************
  // START IMPLEMENTATION IResponsiveComponent
  //****************************************************************

  /**
   * {@inheritDoc}
   */
  public Boolean isResponsive()
  {
    if (responsive == null)
    {
      // While unset, the value is taken from ResponsiveUtil.
      return ResponsiveUtil.isResponsive(this);
    }

    return responsive;
  }

  /**
   * {@inheritDoc}
   */
  public void setResponsive(Boolean pResponsive)
  {
    responsive = pResponsive;
  }

  /**
   * {@inheritDoc}
   */
  public boolean isResponsiveSet()
  {
    return responsive != null;
  }

  /**
   * {@inheritDoc}
   */
  public void responsiveModeChanged(LayoutMode pOld, LayoutMode pNew)
  {
    configureResponsiveMode(pNew);
  }

  /**
   * Implements the responsive process. The display mode and the tab header visibility are configured for the given
   * mode.
   * 
   * @param pMode the responsive mode.
   *
   * @see IResponsiveComponent#responsiveModeChanged(LayoutMode, LayoutMode)
   */
  protected void configureResponsiveMode(LayoutMode pMode)
  {
    // Nothing happens for non-responsive panels or when the mode did not change.
    if (isResponsive() && !CommonUtil.equals(currentResponsiveMode, pMode))
    {
      currentResponsiveMode = pMode;
      bSetIndex = false;

      // The two setters below would each trigger configureDisplayMode on their own. The flag
      // suppresses both, so the layout is rebuilt only once, by the call after them.
      ignoreConfigureDisplayMode = true;
      // valueOf needs the exact constant name, e.g. "Inline"; any other string throws
      // IllegalArgumentException.
      setCurrentDisplayMode(DisplayMode.valueOf(ResponsiveUtil.getResponsiveParameter(this, this, currentResponsiveMode, "displayMode", getDisplayModeSmall(), getDisplayModeMini())));

      // parseBoolean gives false for anything except "true" in any letter case, including null.
      setCurrentTabHeaderVisible(Boolean.parseBoolean(ResponsiveUtil.getResponsiveParameter(this, this, currentResponsiveMode, "tabHeaderVisible", isTabHeaderVisibleSmall(), isTabHeaderVisibleMini())));
      ignoreConfigureDisplayMode = false;
      configureDisplayMode();

      // bSetIndex was cleared above and is set by every setSelectedIndexIntern call. The current
      // page is reselected only when the rebuild did not already do so, no deferred configuration
      // is pending, and auto scrolling is on.
      if (!bSetIndex && bAutoScroll && !doConfigureDisplayMode)
      {
        setSelectedIndexIntern(getSelectedIndex());
      }
    }
  }

  //****************************************************************
  // END IMPLEMENTATION IResponsiveComponent
  //****************************************************************

  //****************************************************************
  // START UTILS
  //****************************************************************

  /**
   * Gets the workscreen application.
   *
   * @return the application
   */
  protected IWorkScreenApplication getApplication()
  {
    return application;
  }

  /**
   * Gets the work screen.
   *
   * @return the work screen
   */
  protected IWorkScreen getWorkScreen()
  {
    return workscreen;
  }

  /**
   * Gets the desktop panel to be used to show dialogs.
   *
   * @return the desktop panel
   */
  protected IDesktopPanel getDesktopPanel()
  {
    IContainer cont = getParent();
    // Uses the nearest desktop panel among the ancestors. Without one, the application's
    // getDesktopPane is called by reflection, and any failure there ends in IllegalStateException.
    while (cont != null && ! (cont instanceof IDesktopPanel))
    {
      cont = cont.getParent();
    }

    if (cont == null)
    {
      try
      {
        return (IDesktopPanel)Reflective.call(getApplication(), "getDesktopPane");
      }
      catch (Throwable e)
      {
        throw new IllegalStateException("No desktop pane available!");
      }
    }

    return (IDesktopPanel)cont;
  }

  /**
   * Gets the master table of the given component, which is used to navigate to the detail pages.
   *
   * @param pComponent the component to search the table from
   * @return the first table of the component
   * 
   * @see ApplicationUtil#getFirstTable(IComponent)
   * @see #setInlineAndPopupNavigationMode(NavigationMode)
   */
  protected ITable getMasterTable(IComponent pComponent)
  {
    return ApplicationUtil.getFirstTable(pComponent);
  }

  /**
   * Has overview page.
   *
   * @return true, if the first page of this MorphPanel is an overview page
   */
  protected boolean hasOverviewPage()
  {
    // An overview page exists only if navigation is not None and the first page contains a table.
    // Every treatment of page 0 as a list page depends on this.
    return inlineAndPopupNavigationMode != NavigationMode.None && getComponentCount() > 0 && getMasterTable(getComponent(0)) != null;
  }

  //****************************************************************
  // END UTILS
  //****************************************************************

  //****************************************************************
  // START CONFIGURE METHODS
  //****************************************************************

  /**
   * Gets the navigation panel.
   * 
   * @return the navigation panel
   * @see #getButtonPanel()
   */
  public UIPanel getNavigationPanel()
  {
    return panNavigation;
  }

  /**
   * Gets the button panel which contains the ok, cancel, next or previous button according to the current display mode.
   * 
   * @return the button panel
   * @see #getNavigationPanel()
   */
  public UIPanel getButtonPanel()
  {
    return panButton;
  }

  /**
   * Gets the default flag if the button panel is visible, the buttons OK and Cancel. Default is <code>true</code>.
   *
   * @return the default value if the button panel is visible, OK and Cancel
   */
  public static boolean isDefaultButtonPanelVisible()
  {
    return defaultButtonPanelVisible;
  }

  /**
   * Sets the default flag if the button panel is visible, the buttons OK and Cancel. Default is <code>true</code>.
   *
   * @param pButtonPanelVisible the value to set the default flag
   * @see #isDefaultButtonPanelVisible()
   */
  public static void setDefaultButtonPanelVisible(boolean pButtonPanelVisible)
  {
    defaultButtonPanelVisible = pButtonPanelVisible;
  }

  /**
   * Gets if the button panel is visible, the buttons OK and Cancel. Default is <code>true</code>.
   *
   * @return <code>true</code> if the button panel is visible, OK and Cancel - default
   */
  public boolean isButtonPanelVisible()
  {
    return buttonPanelVisible;
  }

  /**
   * Sets if the button panel is visible, the buttons OK and Cancel. Default is <code>true</code>.
   *
   * @param pVisible <code>true</code> if the button panel is visible, OK and Cancel - default
   */
  public void setButtonPanelVisible(boolean pVisible)
  {
    if (buttonPanelVisible != pVisible)
    {
      buttonPanelVisible = pVisible;

      configureDisplayMode();
    }
  }

  /**
   * Gets the default flag if the button panel could be navigated with next and previous button.
   *
   * @return the default value if the panel could be navigated with next and previous button
   */
  public static boolean isDefaultNextPreviousButtonVisible()
  {
    return defaultNextPreviousButtonVisible;
  }

  /**
   * Sets the default flag if the button panel could be navigated with next and previous button.
   *
   * @param pNextPreviousButtonVisible the value to set the default flag
   * @see #isDefaultNextPreviousButtonVisible()
   */
  public static void setDefaultNextPreviousButtonVisible(boolean pNextPreviousButtonVisible)
  {
    defaultNextPreviousButtonVisible = pNextPreviousButtonVisible;
  }

  /**
   * Gets if the button panel could be navigated with next and previous button. Default is <code>true</code>.
   *
   * @return <code>true</code> if the button panel is could be navigated with next and previous button - default
   */
  public boolean isNextPreviousButtonVisible()
  {
    return nextPreviousButtonVisible;
  }

  /**
   * Sets if the button panel could be navigated with next and previous button. Default is <code>true</code>.
   *
   * @param pVisible <code>true</code> if the next and previous buttons are visible - default
   */
  public void setNextPreviousButtonVisible(boolean pVisible)
  {
    if (nextPreviousButtonVisible != pVisible)
    {
      nextPreviousButtonVisible = pVisible;

      configureDisplayMode();
    }
  }

  /**
   * Flag to control the visibility of the ok, cancel, next and previous buttons. If this property is set to
   * <code>true</code> the visibility of the buttons is not changed automatically.
   *
   * @return Flag
   */
  public boolean isManualButtonVisibility()
  {
    return manualButtonVisibility;
  }

  /**
   * Sets the manual button visibility. If enabled, the visibility of the buttons is not changed automatically.
   *
   * @param pVisible boolean true or false
   */
  public void setManualButtonVisibility(boolean pVisible)
  {
    if (manualButtonVisibility != pVisible)
    {
      manualButtonVisibility = pVisible;
    }
  }

  /**
   * Flag to control deselection of rows. If this property is set to <code>true</code> the selected row in the table data book
   * of this morph panel is deselected when navigating back to the overview page.
   *
   * @return Flag
   */
  public boolean isDeselectRowOnSelectingFirstPage()
  {
    return deselectRowOnSelectingFirstPage;
  }

  /**
   * Sets if the selected row is deselected when navigating back to the overview page.
   *
   * @param pDeselectRowOnSelectingFirstPage - Flag if a row is deselected
   */
  public void setDeselectRowOnSelectingFirstPage(boolean pDeselectRowOnSelectingFirstPage)
  {
    deselectRowOnSelectingFirstPage = pDeselectRowOnSelectingFirstPage;
  }

  /**
   * Flag to control restore or reload method call. If this property is set to <code>false</code> the reload method is called on the
   * screen. Otherwise the data books are restored.
   *
   * @return Flag
   */
  public boolean isRestoreInsteadOfReload()
  {
    return restoreInsteadOfReload;
  }

  /**
   * Sets the restore on cancel flag.
   *
   * @param pRestoreInsteadOfReload true or false
   */
  public void setRestoreInsteadOfReload(boolean pRestoreInsteadOfReload)
  {
    restoreInsteadOfReload = pRestoreInsteadOfReload;
  }

  /**
   * Gets the default flag if the button panel is on top. Default is <code>false</code>.
   *
   * @return the default value if the button panel is on top
   */
  public static boolean isDefaultButtonPanelTop()
  {
    return defaultButtonPanelTop;
  }

  /**
   * Sets the default flag if the button panel is on top. Default is <code>false</code>.
   *
   * @param pButtonPanelTop the value to set the default flag
   * @see #isDefaultButtonPanelTop()
   */
  public static void setDefaultButtonPanelTop(boolean pButtonPanelTop)
  {
    defaultButtonPanelTop = pButtonPanelTop;
  }

  /**
   * Gets if the button panel is on top <code>true</code> or on bottom <code>false</code>.
   * Default is <code>false</code>.
   *
   * @return <code>true</code> if the button panel is on top,<code>false</code> if on buttom - default
   */
  public boolean isButtonPanelTop()
  {
    return buttonPanelTop;
  }

  /**
   * Sets if the button panel is on top <code>true</code> or on bottom <code>false</code>.
   * Default is <code>false</code>.
   *
   * @param pTop <code>true</code> if the button panel is on top,<code>false</code> if on buttom - default
   */
  public void setButtonPanelTop(boolean pTop)
  {
    if (buttonPanelTop != pTop)
    {
      buttonPanelTop = pTop;

      configureButtonPanelMargins();

      configureDisplayMode();
    }
  }

  /**
   * Implements set navigation panel margins.
   */
  private void configureNavigationPanelMargins()
  {
    // Explicit margins win. Otherwise a 10 pixel gap is put on the side facing the pages.
    if (insNavigationMargins == null)
    {
      switch (getTabPlacement())
      {
        case ITabsetPanel.PLACEMENT_LEFT :
          layNavigation.setMargins(0, 0, 0, 10);
          break;

        case ITabsetPanel.PLACEMENT_BOTTOM :
          layNavigation.setMargins(10, 0, 0, 0);
          break;

        case ITabsetPanel.PLACEMENT_RIGHT :
          layNavigation.setMargins(0, 10, 0, 0);
          break;

        default :
          layNavigation.setMargins(0, 0, 10, 0);
      }
    }
    else
    {
      layNavigation.setMargins(insNavigationMargins);
    }
  }

  /**
   * Implements set button panel margins.
   */
  private void configureButtonPanelMargins()
  {
    if (insButtonMargins == null)
    {
      // The button bar keeps a 10 pixel gap toward the page: below it when on top, above it when
      // at the bottom.
      if (buttonPanelTop)
      {
        layButton.setMargins(0, 0, 10, 0);
      }
      else
      {
        layButton.setMargins(10, 0, 0, 0);
      }
    }
    else
    {
      layButton.setMargins(insButtonMargins);
    }
  }

  /**
   * Gets the ok button of the dialog.
   * @return the ok button
   */
  public UIButton getOkButton()
  {
    return okButton;
  }

  /**
   * Gets the cancel button of the dialog.
   * @return the cancel button
   */
  public UIButton getCancelButton()
  {
    return cancelButton;
  }

  /**
   * @return the nextButton
   */
  public UIButton getNextButton()
  {
    return nextButton;
  }

  /**
   * @return the previousButton
   */
  public UIButton getPreviousButton()
  {
    return previousButton;
  }

  /**
   * Gets the ok button text.
   *
   * @return the okButton the default okButtonText
   */
  public static String getDefaultOkButtonText()
  {
    return defaultOkButtonText;
  }

  /**
   * Set the ok button text.
   *
   * @param pOkButtonText the okButton the default okButtonText to set
   */
  public static void setDefaultOkButtonText(String pOkButtonText)
  {
    defaultOkButtonText = pOkButtonText;
  }

  /**
   * @return the defaultOkButtonImage
   */
  public static IImage getDefaultOkButtonImage()
  {
    return defaultOkButtonImage;
  }

  /**
   * @param pOkButtonImage the defaultOkButtonImage to set
   */
  public static void setDefaultOkButtonImage(IImage pOkButtonImage)
  {
    defaultOkButtonImage = pOkButtonImage;
  }

  /**
   * Gets the cancel button text
   *
   * @return the cancelButton text
   */
  public static String getDefaultCancelButtonText()
  {
    return defaultCancelButtonText;
  }

  /**
   * Set the cancel button text.
   * @param pCancelButtonText -  the cancelButton text to set
   */
  public static void setDefaultCancelButtonText(String pCancelButtonText)
  {
    defaultCancelButtonText = pCancelButtonText;
  }

  /**
   * @return the defaultCancelButtonImage
   */
  public static IImage getDefaultCancelButtonImage()
  {
    return defaultCancelButtonImage;
  }

  /**
   * @param pCancelButtonImage the defaultCancelButtonImage to set
   */
  public static void setDefaultCancelButtonImage(IImage pCancelButtonImage)
  {
    defaultCancelButtonImage = pCancelButtonImage;
  }

  /**
   * @return the defaultNextButtonText
   */
  public static String getDefaultNextButtonText()
  {
    return defaultNextButtonText;
  }

  /**
   * @param pNextButtonText the defaultNextButtonText to set
   */
  public static void setDefaultNextButtonText(String pNextButtonText)
  {
    defaultNextButtonText = pNextButtonText;
  }

  /**
   * @return the defaultNextButtonImage
   */
  public static IImage getDefaultNextButtonImage()
  {
    return defaultNextButtonImage;
  }

  /**
   * @param pNextButtonImage the defaultNextButtonImage to set
   */
  public static void setDefaultNextButtonImage(IImage pNextButtonImage)
  {
    defaultNextButtonImage = pNextButtonImage;
  }

  /**
   * @return the defaultPreviousButtonText
   */
  public static String getDefaultPreviousButtonText()
  {
    return defaultPreviousButtonText;
  }

  /**
   * @param pPreviousButtonText the defaultPreviousButtonText to set
   */
  public static void setDefaultPreviousButtonText(String pPreviousButtonText)
  {
    defaultPreviousButtonText = pPreviousButtonText;
  }

  /**
   * @return the defaultPreviousButtonImage
   */
  public static IImage getDefaultPreviousButtonImage()
  {
    return defaultPreviousButtonImage;
  }

  /**
   * @param pPreviousButtonImage the defaultPreviousButtonImage to set
   */
  public static void setDefaultPreviousButtonImage(IImage pPreviousButtonImage)
  {
    defaultPreviousButtonImage = pPreviousButtonImage;
  }

  /**
   * @return the defaultMobileCancelButtonText
   */
  public static String getDefaultMobileCancelButtonText()
  {
    return defaultMobileCancelButtonText;
  }

  /**
   * @param pCancelButtonText the defaultMobileCancelButtonText to set
   */
  public static void setDefaultMobileCancelButtonText(String pCancelButtonText)
  {
    defaultMobileCancelButtonText = pCancelButtonText;
  }

  /**
   * @return the defaultMobileCancelButtonImage
   */
  public static IImage getDefaultMobileCancelButtonImage()
  {
    return defaultMobileCancelButtonImage;
  }

  /**
   * @param pCancelButtonImage the defaultMobileCancelButtonImage to set
   */
  public static void setDefaultMobileCancelButtonImage(IImage pCancelButtonImage)
  {
    defaultMobileCancelButtonImage = pCancelButtonImage;
  }

  /**
   * Gets the current navigation mode.
   *
   * @return the current navigation mode
   *
   * @see NavigationMode
   */
  public NavigationMode getInlineAndPopupNavigationMode()
  {
    return inlineAndPopupNavigationMode;
  }

  /**
   * Sets the current navigation mode.
   *
   * @param pNavigationMode the NavigationMode to set
   * Default is DoubleClick
   *
   * @see NavigationMode
   */
  public void setInlineAndPopupNavigationMode(NavigationMode pNavigationMode)
  {
    // The new mode takes effect right away by rebinding the navigation table.
    inlineAndPopupNavigationMode = pNavigationMode;

    configureInlineOrPopupNavigationMode();
  }

  /**
   * Implements the business logic of master detail navigation from the table to the detail pages.
   */
  protected void configureInlineOrPopupNavigationMode()
  {
    // Skipped while configureResponsiveMode applies several settings at once; the rebuild after
    // that calls this again.
    if (ignoreConfigureDisplayMode)
    {
      return;
    }

    // remember the formerly configured data book for resetting the selection
    IDataBook resetSelectedRowDataBook = configuredNavigationDataBook;

    // The previous table and data book are always detached first. Listeners are then never
    // registered twice, and the data book gets its own selection mode back.
    if (configuredNavigationTable != null)
    {
      configuredNavigationTable.eventMousePressed().removeListener(this);
      configuredNavigationTable.eventMouseReleased().removeListener(this);
      if (configuredNavigationTable instanceof NavigationTable)
      {
        ((NavigationTable)configuredNavigationTable).eventSelectionFinished().removeListener(this, "doDeleteSelected");
        ((NavigationTable)configuredNavigationTable).eventDelete().removeListener(this, "doDelete");
        configuredNavigationDataBook.notifyRepaintControls();
      }

      if (configuredNavigationDataBook != null && !designMode)
      {
        configuredNavigationDataBook.eventAfterReload().removeListener(this);
        configuredNavigationDataBook.eventAfterRowSelected().removeListener(this);
        configuredNavigationDataBook.eventAfterDeleted().removeListener(this);
        configuredNavigationDataBook.eventBeforeInserting().removeListener(this);
        configuredNavigationDataBook.eventBeforeRestore().removeListener(this);
        configuredNavigationDataBook.eventAfterInserting().removeListener(this);
        configuredNavigationDataBook.eventAfterRestore().removeListener(this);
        // The dispatch flag was only changed on mobile for a MemDataBook, so it is only put back
        // in that case.
        if (isMobileEnvironment && configuredNavigationDataBook instanceof MemDataBook)
        {
          ((MemDataBook)configuredNavigationDataBook).setAlwaysDispatchAfterRowSelectedEvent(originalAlwaysDispatchSelectionEvent);
        }
        configuredNavigationDataBook.setSelectionMode(originalSelectionMode);
      }

      configuredNavigationTable = null;
      configuredNavigationDataBook = null;
    }

    // Before-notified counts as well, so the table is already bound during beforeAddNotify.
    boolean isAnyNotified = isNotified() || isBeforeNotified();

    // No header and inline or popup
    if (isAnyNotified && !designMode && !currentTabHeaderVisible && (currentDisplayMode == DisplayMode.Popup || currentDisplayMode == DisplayMode.Inline) && hasOverviewPage() && getComponentCount() > 1)
    {
      // The table is bound only when there is no tab header, the mode is Inline or Popup, page 0
      // holds a table, and at least one detail page exists. In every other case it stays unbound.
      configuredNavigationTable = getMasterTable(getComponent(0));
      configuredNavigationDataBook = configuredNavigationTable.getDataBook();
      if (configuredNavigationDataBook != null)
      {
        // no deferred reset needed
        resetSelectedRowDataBook = null;
        // set selection mode to current row deselected
        originalSelectionMode = configuredNavigationDataBook.getSelectionMode();
        // With CURRENT_ROW_DESELECTED the table starts without a current row, so selecting a row
        // can act as a navigation request. originalSelectionMode is saved just above so detaching
        // can restore it.
        configuredNavigationDataBook.setSelectionMode(SelectionMode.CURRENT_ROW_DESELECTED);

        // force deselection on page 0 to ensure a better initial table state
        try
        {
          if (getSelectedIndex() == 0)
          {
            // A ModelException is only logged, so the listeners are still attached.
            configuredNavigationDataBook.setSelectedRow(-1);
          }
        }
        catch (ModelException e)
        {
          debug(e);
        }

        // Press and release both go to the same handler, which picks by event id: a single click
        // acts on release, a double click on press.
        configuredNavigationTable.eventMousePressed().addListener(this, "doMouseReleased");
        configuredNavigationTable.eventMouseReleased().addListener(this, "doMouseReleased");

        // The delete action of a NavigationTable is only offered with single-click navigation
        // while the overview page is shown. setSelectedIndexForInlineOrPopup adds or removes it as
        // pages change.
        if (configuredNavigationTable instanceof NavigationTable && inlineAndPopupNavigationMode == NavigationMode.SingleClick && getSelectedIndex() == 0)
        {
          ((NavigationTable)configuredNavigationTable).eventDelete().addListener(this, "doDelete");
          configuredNavigationDataBook.notifyRepaintControls();
        }

        // If we are in mobile environment we need to add a different listener
        // which is getting called if the selected row from the underlying datasource is changing
        if (isMobileEnvironment)
        {
          // On mobile, navigation follows row selection instead of clicks. Forcing the
          // after-row-selected event makes a tap on the row that is already selected navigate
          // again. The old flag is kept for the detach step.
          if (configuredNavigationDataBook instanceof MemDataBook)
          {
            // need to fire selection event even if value does not change
            originalAlwaysDispatchSelectionEvent = ((MemDataBook)configuredNavigationDataBook).isAlwaysDispatchAfterRowSelectedEvent();
            ((MemDataBook)configuredNavigationDataBook).setAlwaysDispatchAfterRowSelectedEvent(true);
          }

          configuredNavigationDataBook.eventAfterDeleted().addListener(this, "doAfterRowDeleted");

          configuredNavigationDataBook.eventAfterRowSelected().addListener(this, "doAfterRowSelected");
          configuredNavigationDataBook.eventAfterReload().addListener(this, "doAfterReload", 0);
        }
        // navigate to the detail page after inserting
        else
        {
          // On desktop, clicks are handled by the mouse listeners; only inserting a row opens the
          // detail page through this event.
          configuredNavigationDataBook.eventAfterInserting().addListener(this, "doAfterRowSelected");
        }
        // Registered in both environments, so a cancelled insert can reselect the row selected
        // before it.
        configuredNavigationDataBook.eventBeforeInserting().addListener(this, "doBeforeInserting", 0);
      }
    }

    // deferred resetting of row selection (if needed)
    if (isAnyNotified && !designMode && resetSelectedRowDataBook != null && resetSelectedRowDataBook.getSelectionMode() != SelectionMode.DESELECTED &&
        resetSelectedRowDataBook.getSelectionMode() != SelectionMode.CURRENT_ROW_DESELECTED && resetSelectedRowDataBook.getSelectionMode() != SelectionMode.CURRENT_ROW_DESELECTED_SETFILTER)
    {
      // Reached only for a data book that was not bound again above, whose restored selection mode
      // does not deselect. A row is selected so the forced deselection on page 0 does not leave it
      // without a current row.
      try
      {
        if (resetSelectedRowDataBook.getSelectedRow() <0)
        {
          // select the first row, if no row is selected
          resetSelectedRowDataBook.setSelectedRow(0);
        }
      }
      catch (ModelException e)
      {
        debug(e);
      }
    }
  }

  /**
   * Toggles the selection mode of the navigation table for deleting rows.
   *
   * @throws Throwable if toggling fails
   */
  public void doDelete() throws Throwable
  {
    if (configuredNavigationTable instanceof NavigationTable)
    {
      NavigationTable nav = (NavigationTable)configuredNavigationTable;

      // Toggles the row selection display of the table. doDeleteSelected is registered only when
      // it is switched on.
      boolean nextSelectionVisible = !nav.isSelectionVisible();
      nav.setSelectionVisible(nextSelectionVisible);

      if (nextSelectionVisible)
      {
        nav.eventSelectionFinished().addListener(this, "doDeleteSelected");
      }
    }
  }

  /**
   * Deletes the selected rows of the navigation table.
   *
   * @throws Exception if deleting fails
   */
  public void doDeleteSelected() throws Exception
  {
    if (configuredNavigationTable instanceof NavigationTable)
    {
      NavigationTable nav = (NavigationTable)configuredNavigationTable;

      int[] selected = nav.getSelectedRows();
      // Deletes from the last array entry down, because deleting a row shifts the rows after it.
      // With ascending indexes [1, 3], deleting 1 first would leave the second target at index 2
      // instead of 3.
      for (int i=selected.length-1; i>= 0; i--)
      {
        configuredNavigationDataBook.setSelectedRow(selected[i]);
        configuredNavigationDataBook.delete();
      }
    }
  }

  /**
   * Navigates to the detail page on single or double click in the navigation table.
   *
   * @param pEvent the mouse event
   *
   * @throws Throwable the throwable
   */
  public void doMouseReleased(UIMouseEvent pEvent) throws Throwable
  {
    // single click reacts on release, double click on press
    if (!pEvent.isPopupTrigger() && getSelectedIndex() == 0 && (inlineAndPopupNavigationMode == NavigationMode.SingleClick && pEvent.getClickCount() == 1 && pEvent.getId() == 502 || inlineAndPopupNavigationMode == NavigationMode.DoubleClick && pEvent.getClickCount() == 2 && pEvent.getId() == 501))
    {
      NavigationTable table = null;
      if (configuredNavigationTable instanceof NavigationTable)
      {
        table = (NavigationTable)configuredNavigationTable;
      }

      // Navigation needs a selected row and a detail page. With single click on a NavigationTable
      // it is blocked while rows are marked for deletion.
      if (configuredNavigationDataBook != null && getComponentCount() > 1 && configuredNavigationDataBook.getSelectedRow() >= 0
          // no navigation while rows are selected for deletion
          && (table == null || inlineAndPopupNavigationMode != NavigationMode.SingleClick || !table.isSelectionVisible()))
      {
        // Editing in the bound controls is cancelled before the overview page is left.
        configuredNavigationDataBook.cancelEditingControls();

        setSelectedIndex(1);
      }
    }
  }

  /**
   * Do before inserting.
   *
   * @param pEvent the p event
   *
   * @throws Throwable the throwable
   */
  public void doBeforeInserting(DataBookEvent pEvent) throws Throwable
  {
    // Remembers the row so doAfterRestore can reselect it when the new row is restored away. The
    // restore listener is one-shot and is removed either there or when the overview page is shown
    // again.
    if (!deselectRowOnSelectingFirstPage)
    {
      selectedRowBeforeInsert = configuredNavigationDataBook.getSelectedRow();
      configuredNavigationDataBook.eventAfterRestore().addListener(this, "doAfterRestore");
    }
  }

  /**
   * Do after restore.
   *
   * @param pEvent the p event
   *
   * @throws Throwable the throwable
   */
  public void doAfterRestore(DataBookEvent pEvent) throws Throwable
  {
    // Removed first, so later restores that are not tied to an insert do not change the selection.
    configuredNavigationDataBook.eventAfterRestore().removeListener(this);
    configuredNavigationDataBook.setSelectedRow(selectedRowBeforeInsert);
  }

  /**
   * Implements the business logic for triggering the changeover of the displayed UI component.
   *
   * @param pEvent the data book event
   *
   * @throws Throwable the throwable
   */
  public void doAfterRowSelected(DataBookEvent pEvent) throws Throwable
  {
    try
    {
      if (inlineAndPopupNavigationMode == NavigationMode.SingleClick || inlineAndPopupNavigationMode == NavigationMode.DoubleClick)
      {
        NavigationTable table = null;
        if (configuredNavigationTable instanceof NavigationTable)
        {
          table = (NavigationTable)configuredNavigationTable;
        }

        if (configuredNavigationDataBook != null && configuredNavigationDataBook.getSelectedRow() >= 0 &&
            // no navigation while rows are selected for deletion
            (table == null || inlineAndPopupNavigationMode != NavigationMode.SingleClick || !table.isSelectionVisible()) && !bIgnoreSelection)
        {
          // Only navigates from the overview page; selection changes while a detail page is open
          // do not switch pages.
          if (getSelectedIndex() == 0)
          {
            setSelectedIndex(1);
          }
        }
      }
    }
    finally
    {
      // bIgnoreSelection suppresses exactly one selection event and is cleared even if navigation
      // throws.
      bIgnoreSelection = false;
    }
  }

  /**
   * Ignores the next row selection after reload.
   *
   * @param pEvent the p event
   * @throws Throwable the throwable
   */
  public void doAfterReload(DataBookEvent pEvent) throws Throwable
  {
    // The selection event that follows a reload is not a user choice, so it must not open the
    // detail page.
    bIgnoreSelection = true;
    if (configuredNavigationDataBook != null)
    {
      configuredNavigationDataBook.getSelectedRow();
    }
  }
  
  /**
   * Navigates back to the overview page after a row was deleted.
   *
   * @param pEvent the data book event
   * @throws Throwable the throwable
   */
  public void doAfterRowDeleted(DataBookEvent pEvent) throws Throwable
  {
    // The selection change caused by the deletion is ignored. If a detail page is open, the panel
    // goes back to the overview.
    bIgnoreSelection = true;
    if ((inlineAndPopupNavigationMode == NavigationMode.SingleClick || inlineAndPopupNavigationMode == NavigationMode.DoubleClick) && configuredNavigationDataBook != null
        && getSelectedIndex() > 0)
    {
      setSelectedIndex(0);
    }
  }
  
  /**
   * Implements the processing of "SetSelectedIndex".
   * 
   * @param pIndex the index to be selected
   */
  protected void setSelectedIndexIntern(int pIndex)
  {
    bSetIndex = true;

    int oldSelectedIndex = selectedIndex;

    // The only way to reach -1 is when no pages are left. Every other out-of-range index throws.
    if (getComponentCount() == 0 && pIndex < 0)
    {
      selectedIndex = -1;
      pIndex = -1;
    }
    else if (pIndex < 0 || pIndex >= getComponentCount())
    {
      throw new IndexOutOfBoundsException("Index: " + pIndex + ", Tab count: " + getComponentCount());
    }

    // Deactivation is reported before the layout changes, with the old index and the requested
    // one.
    if (eventTabDeactivated != null && selectedIndex >= 0 && pIndex != selectedIndex)
    {
      eventTabDeactivated.dispatchEvent(new UITabsetEvent(this, UITabsetEvent.TABSET_DEACTIVATED, System.currentTimeMillis(), 0, oldSelectedIndex, pIndex));
    }

    // Cancel handling
    if (selectedIndex > 0 && pIndex == 0 && hasOverviewPage() && (currentDisplayMode == DisplayMode.Inline || currentDisplayMode == DisplayMode.Popup))
    {
      // Every return from a detail page to the overview in Inline or Popup mode fires cancel,
      // including the setSelectedIndex(0) that follows the ok handler. By default the data is then
      // restored or reloaded.
      if (!designMode)
      {
        fireEventCancel();
      }
    }

    selectedIndex = pIndex;

    // Before notification the index is only stored, and the next configureDisplayMode applies it.
    if ( !isNotified())
    {
      doConfigureDisplayMode = true;
    }
    else
    {

      if (realDialog != null)
      {
        // The dialog content is detached on every change. The dialog itself is kept only when
        // moving between detail pages in Popup mode, so the window is reused instead of reopened.
        realDialog.setComponent(null);

        if (pIndex == 0 || getComponentCount() == 0 || currentDisplayMode != DisplayMode.Popup)
        {
          getApplication().close(realDialog);
          realDialog = null;
        }
      }

      // The same rule applies to the internal frame used when openContent failed.
      if (internFrame != null)
      {
        internFrame.removeAll();

        if (pIndex == 0 || getComponentCount() == 0 || currentDisplayMode != DisplayMode.Popup)
        {
          internFrame.dispose();
          internFrame = null;
        }
      }

      if (getComponentCount() > 0)
      {
        switch (currentDisplayMode)
        {
          case Inline :
          case Popup :
            setSelectedIndexForInlineOrPopup(selectedIndex);
            break;

          case Split :
            setSelectedIndexForSplit(selectedIndex);
            break;

          case MasterDetail :
            setSelectedIndexForMasterDetail(selectedIndex);
            break;

          case Tabset :
          default :
            // always setup inline in design mode if no tabset available
            if (designMode && !isTabHeaderVisible())
            {
              setSelectedIndexForInlineOrPopup(selectedIndex);
            }
            else
            {
              setSelectedIndexForTabset(selectedIndex);
            }
        }
      }
    }

    // Uses selectedIndex after the mode-specific code, which may have moved it to another enabled
    // and visible page.
    if (eventTabActivated != null && selectedIndex >= 0 && oldSelectedIndex != selectedIndex)
    {
      eventTabActivated.dispatchEvent(new UITabsetEvent(this, UITabsetEvent.TABSET_ACTIVATED, System.currentTimeMillis(), 0, oldSelectedIndex, selectedIndex));
    }
  }

  /**
   * Implements configure display mode.
   */
  protected void configureDisplayMode()
  {
    if ( !isNotified())
    {
      doConfigureDisplayMode = true;
      if (isBeforeNotified())
      {
        // apply the inline popup details
        // not with process notify to reduce overhead
        configureInlineOrPopupNavigationMode();
        // The table was just bound here. The flag makes the next full rebuild skip binding it
        // again, exactly once.
        ignoreConfigureInlineOrPopupNavigationMode = true;
      }
    }
    else if ( !ignoreConfigureDisplayMode)
    {
      // The tabsets are emptied and refilled below, and their activation listeners would otherwise
      // call setSelectedIndex with indexes that are only valid mid-rebuild. Dispatch is turned
      // back on only by configureForTabset and configureForSplit.
      tabsetPanel.eventTabActivated().setDispatchEventsEnabled(false); //Turn off event dispatching during remove/add operations
      tabDetails.eventTabActivated().setDispatchEventsEnabled(false); //Turn off event dispatching during remove/add operations

      // Master-detail mode moves the north component of page 0 out of its panel. It has to be put
      // back before the containers are cleared, or page 0 would lose it.
      restoreNorthComponentIfNeeded();

      super.removeInternal(panNavigation);

      getUIResource().removeAll();
      panNavigation.removeAll();
      ((IContainer)((UIComponent)splitPanel.getFirstComponent()).getUIResource()).removeAll();
      ((IContainer)((UIComponent)splitPanel.getSecondComponent()).getUIResource()).removeAll();
      tabDetails.getUIResource().removeAll();
      tabsetPanel.getUIResource().removeAll();
      panMasterDetailsDetail.getUIResource().removeAll();

      panNavigation.setVisible(true);
      // always visible
      panButton.setVisible(true);

      if (designMode)
      {
        okButton.setName(getClass().getSimpleName() + ".Tab.Control");
        cancelButton.setName(getClass().getSimpleName() + ".Tab.Control");
        nextButton.setName(getClass().getSimpleName() + ".Tab.Control");
        previousButton.setName(getClass().getSimpleName() + ".Tab.Control");
      }

      switch (currentDisplayMode)
      {
        case Inline :
        case Popup :
          configureForInlineOrPopup();
          break;

        case Split :
          configureForSplit();
          break;

        case MasterDetail :
          configureForMasterDetail();
          break;

        case Tabset :
        default :
          // always setup inline in design mode if no tabset available
          if (designMode && !isTabHeaderVisible())
          {
            configureForInlineOrPopup();
          }
          else
          {
            configureForTabset();
          }
      }

      // Clamps the selection after a rebuild. No selection with pages present, or an index past
      // the end, falls back to page 0. The last branch reapplies the same index so the new layout
      // shows it.
      if (selectedIndex < 0 && getComponentCount() > 0)
      {
        setSelectedIndexIntern(0);
      }
      else if (getComponentCount() == 0)
      {
        setSelectedIndexIntern(-1);
      }
      else if (selectedIndex >= getComponentCount())
      {
        setSelectedIndexIntern(0);
      }
      else
      {
        setSelectedIndexIntern(selectedIndex);
      }

      if (ignoreConfigureInlineOrPopupNavigationMode)
      {
        ignoreConfigureInlineOrPopupNavigationMode = false;
      }
      else
      {
        configureInlineOrPopupNavigationMode();
      }

      if (!designMode)
      {
        if ( !currentTabHeaderVisible)
        {
          Style.addStyleNames(this, new String[] { "noheader", "nonavigation" });
        }
        else
        {
          Style.removeStyleNames(this, new String[] { "noheader", "nonavigation" });
        }

        for (DisplayMode dm : DisplayMode.values())
        {
          Style.removeStyleNames(this, new String[] { dm.toString().toLowerCase() });
        }

        Style.addStyleNames(this, new String[] { currentDisplayMode.toString().toLowerCase() });
      }
    }
  }

  /**
   * Implements the details layout for popup and inline mode.
   */
  @SuppressWarnings("deprecation")
  protected void configureForInlineOrPopup()
  {
    boolean showDesignNavigation;

    // Page 0 is always the first child of the panel resource. setSelectedIndexForInlineOrPopup
    // replaces child 0 to swap pages.
    if (getComponentCount() > 0)
    {
      getUIResource().add(getComponent(0).getComponentUIResource(), UIBorderLayout.CENTER);
    }

    showDesignNavigation = designMode && !isTabHeaderVisible();

    if (showDesignNavigation)
    {
      panNavigation.setLayout(layNavigationDesign);
    }
    else
    {
      panNavigation.setLayout(layNavigation);
    }

    if (getComponentCount() > 0)
    {
      UIToggleButton button;
      int i, count;

      i = 0;
      count = getComponentCount();

      for (; i < count; i++)
      {
        // Hidden pages get no button outside design mode, so button positions can differ from page
        // indexes. The action command carries the real page index.
        if (isVisibleAt(i) || designMode)
        {
          button = new UIToggleButton();
          button.setBorderOnMouseEntered(true);
          button.setFocusable(false);

          if (designMode)
          {
            button.setName(getClass().getSimpleName() + ".Tab.Control");
          }

          button.setImage(getIconAt(i));
          if (showDesignNavigation)
          {
            if (button.getImage() == null)
            {
              if (i == 0 && hasOverviewPage())
              {
                button.setImage(UIImage.getImage("FontAwesome.table;color=#3449b8"));
              }
              else
              {
                button.setImage(UIImage.getImage("FontAwesome.edit;color=#3449b8"));
              }
            }

            button.setForeground(COL_BUTTON_DESIGN);
            button.setBorderOnMouseEntered(true);

            button.setMargins(0, 3, 0, 3);
          }
          button.setText(getTextAt(i));
          button.setActionCommand(Integer.toString(i));
          button.setStyle(new Style(new String[] { "morphpanel-navigation-button", "morphpanel-navigation-button-navigate" }));

          button.eventAction().addListener(this, "doNavigationSelectIndex");
          panNavigation.add(button);

          // the button is enabled like the page
          button.setEnabled(enabled.get(i));
        }
      }
    }

    Object currentNavigationConstraint;

    if (showDesignNavigation)
    {
      currentNavigationConstraint = UIBorderLayout.NORTH;

      panNavigation.add(icoDummy, layNavigationDesign.getConstraints(0, 1));

      ico.setPreferredSize(0, panNavigation.getPreferredSize().getHeight() / 2);
      ico.setHorizontalAlignment(UIIcon.ALIGN_STRETCH);
      ico.setVerticalAlignment(UIIcon.ALIGN_STRETCH);
      
      icoImageShadow.setMaximumSize(Integer.MAX_VALUE, 0);
      icoImageShadow.setVerticalAlignment(UIIcon.ALIGN_STRETCH);
      icoImageShadow.setHorizontalAlignment(UIIcon.ALIGN_STRETCH);

      panNavigation.add(icoImageShadow, layNavigationDesign.getConstraints(layNavigationDesign.getTopAnchor(), layNavigationDesign.getLeftAnchor(), layNavigationDesign.getBottomAnchor(), layNavigationDesign.getRightAnchor()));
      
      panNavigation.add(ico, layNavigationDesign.getConstraints(null, layNavigationDesign.getLeftAnchor(), layNavigationDesign.getRowBottomAnchor(1), layNavigationDesign.getRightAnchor()));

      panNavigation.setBackground(DESIGN_BACKGROUND);
    }
    else
    {
      layNavigation.setHorizontalGap(5);

      panNavigation.setBackground(panButton.getBackground());

      switch (getTabPlacement())
      {
        case ITabsetPanel.PLACEMENT_LEFT :
          currentNavigationConstraint = UIBorderLayout.WEST;

          layNavigation.setHorizontalAlignment(UIFlowLayout.ALIGN_CENTER);
          layNavigation.setVerticalAlignment(UIFlowLayout.ALIGN_TOP);
          layNavigation.setOrientation(UIFlowLayout.VERTICAL);
          break;

        case ITabsetPanel.PLACEMENT_BOTTOM :
          currentNavigationConstraint = UIBorderLayout.SOUTH;

          layNavigation.setHorizontalAlignment(UIFlowLayout.ALIGN_CENTER);
          layNavigation.setVerticalAlignment(UIFlowLayout.ALIGN_CENTER);
          layNavigation.setOrientation(UIFlowLayout.HORIZONTAL);

          break;

        case ITabsetPanel.PLACEMENT_RIGHT :
          currentNavigationConstraint = UIBorderLayout.EAST;

          layNavigation.setHorizontalAlignment(UIFlowLayout.ALIGN_CENTER);
          layNavigation.setVerticalAlignment(UIFlowLayout.ALIGN_TOP);
          layNavigation.setOrientation(UIFlowLayout.VERTICAL);

          break;

        default :
          currentNavigationConstraint = UIBorderLayout.NORTH;

          layNavigation.setHorizontalAlignment(UIFlowLayout.ALIGN_CENTER);
          layNavigation.setVerticalAlignment(UIFlowLayout.ALIGN_CENTER);
          layNavigation.setOrientation(UIFlowLayout.HORIZONTAL);

          break;
      }
    }

    Object currentButtonConstraint;

    currentButtonConstraint = buttonPanelTop ? UIBorderLayout.NORTH : UIBorderLayout.SOUTH;

    panNavigation.setName(getName() + "-Intern-P_NAVIGATION");
    panButton.setName(getName() + "-Intern-P_BUTTON");

    // Both bars want the same border side, and a border-layout slot holds only one component, so
    // they are stacked in one panel with navigation above buttons. The identity comparison works
    // because both values come from the same UIBorderLayout constants.
    if (currentButtonConstraint == currentNavigationConstraint)
    {
      UIPanel combo = new UIPanel(new UIBorderLayout());
      combo.getUIResource().add((IComponent)panNavigation.getUIResource(), UIBorderLayout.NORTH);
      combo.getUIResource().add((IComponent)panButton.getUIResource(), UIBorderLayout.SOUTH);

      combo.setName(getName() + "-Intern-P_COMBO");

      getUIResource().add((IComponent)combo.getUIResource(), currentNavigationConstraint);
    }
    else
    {
      getUIResource().add((IComponent)panNavigation.getUIResource(), currentNavigationConstraint);
      getUIResource().add((IComponent)panButton.getUIResource(), currentButtonConstraint);
    }

    // register the panels as internal components
    super.addInternal(null, -1, panNavigation, null, -1);
    // super.addInternal bypasses this class's override, so selectedIndex is not shifted and
    // configureDisplayMode is not called recursively.
    super.addInternal(null, -1, panButton, null, -1);

    // The navigation bar shows only when the tab header is visible or the design navigation is in
    // use.
    panNavigation.setVisible(currentTabHeaderVisible || showDesignNavigation); // if tab header is visible, show navigation bar
  }

  /**
   * Implements the details layout for master detail mode.
   */
  @SuppressWarnings("deprecation")
  protected void configureForMasterDetail()
  {
    if (getComponentCount() > 0)
    {

      // The north part of page 0 is lifted above both master and detail, keeping the surrounding
      // margins except the bottom one. restoreNorthComponentIfNeeded puts it back on the next
      // rebuild.
      UIComponent<IComponent> northComponent = getNorthComponent();

      if (northComponent != null)
      {
        // get the margins of the surrounding layout
        IInsets margins = northComponent.getParent().getLayout().getMargins();

        // wrap the north component with the top, left and right margins
        UIBorderLayout layoutMargins = new UIBorderLayout();
        layoutMargins.setMargins(margins.getTop(), margins.getLeft(), 0, margins.getRight());
        UIPanel panelMargins = new UIPanel(layoutMargins);
        panelMargins.getUIResource().add(northComponent.getComponentUIResource(), UIBorderLayout.CENTER);

        panelMargins.setName(getName() + "-Intern-P_MARGINS");

        // add the north component above the whole panel
        getUIResource().add((IComponent)panelMargins.getUIResource(), UIBorderLayout.NORTH);
      }

      getUIResource().add(getComponent(0).getComponentUIResource(), UIBorderLayout.CENTER);

      if (designMode)
      {
        panNavigation.setLayout(layNavigationDesign);

        // Design buttons start at page 1, so button i - 1 belongs to page i.
        int i = 1; // ignore first
        int count = getComponentCount();

        UIToggleButton button;

        for (; i < count; i++)
        {
          button = new UIToggleButton();
          button.setName(getClass().getSimpleName() + ".Tab.Control");

          button.setForeground(UIColor.blue);

          button.setBorderOnMouseEntered(true);
          button.setFocusable(false);

          button.setMargins(0, 3, 0, 3);

          button.setText(getTextAt(i));
          button.setImage(getIconAt(i));

          if (button.getImage() == null)
          {
            button.setImage(UIImage.getImage("FontAwesome.edit;color=#3449b8"));
          }

          button.setActionCommand(Integer.toString(i));
          button.setStyle(new Style(new String[] { "morphpanel-navigation-button", "morphpanel-navigation-button-navigate" }));

          button.eventAction().addListener(this, "doNavigationSelectIndex");
          panNavigation.add(button);

          button.setEnabled(enabled.get(i));
        }

        panNavigation.add(icoDummy, layNavigationDesign.getConstraints(0, 1));
        ico.setPreferredSize(0, panNavigation.getPreferredSize().getHeight() / 2);
        ico.setHorizontalAlignment(UIIcon.ALIGN_STRETCH);
        ico.setVerticalAlignment(UIIcon.ALIGN_STRETCH);
        
        icoImageShadow.setMaximumSize(Integer.MAX_VALUE, 0);
        icoImageShadow.setVerticalAlignment(UIIcon.ALIGN_STRETCH);
        icoImageShadow.setHorizontalAlignment(UIIcon.ALIGN_STRETCH);

        panNavigation.add(icoImageShadow, layNavigationDesign.getConstraints(layNavigationDesign.getTopAnchor(), layNavigationDesign.getLeftAnchor(), layNavigationDesign.getBottomAnchor(), layNavigationDesign.getRightAnchor()));

        panNavigation.add(ico, layNavigationDesign.getConstraints(null, layNavigationDesign.getLeftAnchor(), layNavigationDesign.getRowBottomAnchor(1), layNavigationDesign.getRightAnchor()));
        panNavigation.setBackground(DESIGN_BACKGROUND);

        super.addInternal(null, -1, panNavigation, null, -1);
      }

      panMasterDetailsDetail.setName(getName() + "-Intern-P_DETAIL");
      getUIResource().add((IComponent)panMasterDetailsDetail.getUIResource(), UIBorderLayout.EAST);
    }
  }

  /**
   * Implements the details layout for tabsets.
   */

  protected void configureForTabset()
  {

    if (currentTabHeaderVisible)
    {
      // internalIndex counts only pages actually added as tabs, so icon, enabled and closable are
      // set by tab position. Example: with pages 0 to 3 and page 1 hidden, page 2 becomes tab 1.
      int i = 0, internalIndex = 0, count = getComponentCount();
      UIComponent comp;
      IImage image;

      for (; i < count; i++)
      {
        if (isVisibleAt(i) || designMode)
        {
          comp = getComponent(i);

          // The overview page is never wrapped in a scroll panel; other pages are wrapped only
          // when isAddScrollBar agrees.
          if (i <= 0 && hasOverviewPage() || !isAddScrollBar(comp, false)) // no scroll panel for the overview page
          {
            tabsetPanel.getUIResource().add(comp.getComponentUIResource(), translate(getTextAt(i)));
          }
          else
          {
            UIScrollPanel scroll = new UIScrollPanel(new UIBorderLayout());
            scroll.getUIResource().add(comp.getComponentUIResource(), UIBorderLayout.CENTER);
            scroll.setName(getName() + "-Intern-SCROLLP_DETAIL_T" + i);
            tabsetPanel.getUIResource().add((IComponent)scroll.getUIResource(), translate(getTextAt(i)));
          }

          image = images.get(i);
          if (image instanceof UIImage)
          {
            image = ((UIImage)image).getUIResource();
          }

          tabsetPanel.getUIResource().setIconAt(internalIndex, image);
          tabsetPanel.getUIResource().setEnabledAt(internalIndex, enabled.get(i));
          tabsetPanel.getUIResource().setClosableAt(internalIndex, closable.get(i));

          internalIndex++;
        }
      }

      tabsetPanel.setName(getName() + "-Intern-TP_MAIN");
      getUIResource().add((IComponent)tabsetPanel.getUIResource(), UIBorderLayout.CENTER);

      // In other modes dispatch stays off, since this tabset is not shown there.
      tabsetPanel.eventTabActivated().setDispatchEventsEnabled(true); //Turn event dispatching on again (add-remove operations are finished for this "round")
    }
  }

  /**
   * Implements the details layout for split mode.
   */
  @SuppressWarnings("deprecation")
  protected void configureForSplit()
  {
    UIComponent comp;

    if (getComponentCount() > 0)
    {
      ((IContainer)((UIComponent)splitPanel.getFirstComponent()).getUIResource()).add(getComponent(0).getComponentUIResource());
      getComponent(0).setVisible(true);
    }

    if (currentTabHeaderVisible)
    {
      UIScrollPanel scroll;
      int i, internalIndex, count;

      if (getComponentCount() > 1)
      {
        getComponent(1).setVisible(true);
      }

      // Detail tabs start at page 1; page 0 stays in the first half of the split.
      i = 1;
      internalIndex = 0;
      count = getComponentCount();

      for (; i < count; i++)
      {
        if (isVisibleAt(i) || designMode)
        {
          comp = getComponent(i);

          if (isAddScrollBar(comp, false))
          {
            scroll = new UIScrollPanel(new UIBorderLayout());
            scroll.getUIResource().add(comp.getComponentUIResource(), UIBorderLayout.CENTER);
            scroll.setName(getName() + "-Intern-SCROLLP_DETAIL_T" + i);
            tabDetails.getUIResource().add((IComponent)scroll.getUIResource(), translate(getTextAt(i)));
          }
          else
          {
            tabDetails.getUIResource().add(comp.getComponentUIResource(), translate(getTextAt(i)));
          }

          IImage image = images.get(i);
          if (image instanceof UIImage)
          {
            image = ((UIImage)image).getUIResource();
          }

          tabDetails.getUIResource().setIconAt(internalIndex, image);
          tabDetails.getUIResource().setEnabledAt(internalIndex, enabled.get(i));
          tabDetails.getUIResource().setClosableAt(internalIndex, closable.get(i));

          internalIndex++;
        }
      }

      tabDetails.setName(getName() + "-Intern-TP_DETAIL");
      ((IContainer)((UIComponent)splitPanel.getSecondComponent()).getUIResource()).add((IComponent)tabDetails.getUIResource());

      tabDetails.eventTabActivated().setDispatchEventsEnabled(true); //Turn event dispatching on again (add-remove operations are finished for this "round")
    }
    else if (designMode)
    {
      panNavigation.setLayout(layNavigationDesign);

      UIToggleButton button;
      int i = 1; // ignore first
      int count = getComponentCount();

      for (; i < count; i++)
      {
        button = new UIToggleButton();
        button.setName(getClass().getSimpleName() + ".Tab.Control");

        button.setForeground(UIColor.blue);

        button.setBorderOnMouseEntered(true);
        button.setFocusable(false);

        button.setMargins(0, 3, 0, 3);

        button.setText(getTextAt(i));
        button.setImage(getIconAt(i));

        if (button.getImage() == null)
        {
          button.setImage(UIImage.getImage("FontAwesome.edit;color=#3449b8"));
        }

        button.setActionCommand(Integer.toString(i));
        button.setStyle(new Style(new String[] { "morphpanel-navigation-button", "morphpanel-navigation-button-navigate" }));

        button.eventAction().addListener(this, "doNavigationSelectIndex");
        panNavigation.add(button);

        button.setEnabled(enabled.get(i));
      }

      panNavigation.add(icoDummy, layNavigationDesign.getConstraints(0, 1));
      ico.setPreferredSize(0, panNavigation.getPreferredSize().getHeight() / 2);
      ico.setHorizontalAlignment(UIIcon.ALIGN_STRETCH);
      ico.setVerticalAlignment(UIIcon.ALIGN_STRETCH);
      
      icoImageShadow.setMaximumSize(Integer.MAX_VALUE, 0);
      icoImageShadow.setVerticalAlignment(UIIcon.ALIGN_STRETCH);
      icoImageShadow.setHorizontalAlignment(UIIcon.ALIGN_STRETCH);

      panNavigation.add(icoImageShadow, layNavigationDesign.getConstraints(layNavigationDesign.getTopAnchor(), layNavigationDesign.getLeftAnchor(), layNavigationDesign.getBottomAnchor(), layNavigationDesign.getRightAnchor()));
      
      panNavigation.add(ico, layNavigationDesign.getConstraints(null, layNavigationDesign.getLeftAnchor(), layNavigationDesign.getRowBottomAnchor(1), layNavigationDesign.getRightAnchor()));
      panNavigation.setBackground(DESIGN_BACKGROUND);

      super.addInternal(null, -1, panNavigation, null, -1);
    }

    splitPanel.getFirstComponent().setName(getName() + "-Intern-SP_MAIN_FIRST");
    splitPanel.getSecondComponent().setName(getName() + "-Intern-SP_MAIN_SECOND");
    splitPanel.setName(getName() + "-Intern-SP_MAIN");

    getUIResource().add((IComponent)splitPanel.getUIResource(), UIBorderLayout.CENTER);
    // Re-applied because the split panel was just refilled. The stored value is -1 until
    // setDividerPosition is called.
    splitPanel.setDividerPosition(dividerPosition);
  }

  /**
   * Implements immanent logic for creating a scroll bar.
   * 
   * @param pComponent the component to add a scroll
   * @param pResponsiveModeCheck if <code>true</code>, this is within the responsive mode check
   * @return true, if scroll bar should be added
   */
  private boolean isAddScrollBar(IComponent pComponent, boolean pResponsiveModeCheck)
  {
    // A scroll panel is added only when auto scrolling is on and the page is not itself a scroll
    // panel. A border-layout container that already has a direct scroll panel child gets none
    // either.
    if (bAutoScroll && ! (pComponent instanceof IScrollPanel))
    {
      //is panel border layout?
      if (pComponent instanceof IContainer)
      {
        IContainer cont = (IContainer)pComponent;
        if (cont.getLayout() instanceof IBorderLayout)
        {
          int count = cont.getComponentCount();
          for (int i=0; i < count; i++)
          {
            if (cont.getComponent(i) instanceof IScrollPanel)
            {
              return false;
            }
          }
        }
      }

      return true;
    }
    return false;
  }

  /**
   * Implements details layout for layout mode popup and inline, for the selected index.
   *
   * @param pIndex the index of the selected in the morphpanel.
   */
  protected void setSelectedIndexForInlineOrPopup(int pIndex)
  {
    // The button bar stays hidden unless an Inline detail page is shown below.
    panButton.setVisible(false);

    UIComponent comp;

    if (getComponentCount() > 0)
    {

      if (pIndex <= 0 && hasOverviewPage())
      {

        if (configuredNavigationTable != null)
        {
          // A pending insert restore no longer applies once the overview is shown.
          configuredNavigationDataBook.eventAfterRestore().removeListener(this);

          if ( !currentTabHeaderVisible && (configuredNavigationDataBook != null) && isDeselectRowOnSelectingFirstPage())
          {
            // force deselection on page 0
            try
            {
              // Set before deselecting, so the resulting selection event does not navigate
              // straight back to a detail page.
              bIgnoreSelection = true;
              configuredNavigationDataBook.setSelectedRow( -1);
            }
            catch (ModelException e)
            {
              ExceptionHandler.raise(e);
            }
          }

          if (inlineAndPopupNavigationMode == NavigationMode.SingleClick && configuredNavigationTable instanceof NavigationTable)
          {
            ((NavigationTable)configuredNavigationTable).eventDelete().addListener(this, "doDelete");
            configuredNavigationDataBook.notifyRepaintControls();
          }

        }

        // In Popup mode page 0 stays in place. In Inline mode it replaces the detail content at
        // child 0.
        if (designMode || currentDisplayMode == DisplayMode.Inline)
        {
          getUIResource().remove(0);
          getUIResource().add(getComponent(0).getComponentUIResource(), UIBorderLayout.CENTER, 0);
        }
      }
      else
      {
        comp = getComponent(pIndex);

        if (inlineAndPopupNavigationMode == NavigationMode.SingleClick && configuredNavigationTable instanceof NavigationTable)
        {
          ((NavigationTable)configuredNavigationTable).eventDelete().removeListener(this, "doDelete");
          configuredNavigationDataBook.notifyRepaintControls();
        }

        comp.setVisible(true);

        UIContainer dialog;

        if (isAddScrollBar(comp, true))
        {
          dialog = new UIScrollPanel(new UIBorderLayout());
          dialog.setName(getName() + "-Intern-SCROLLP_DIALOG");
        }
        else
        {
          dialog = new UIPanel(new UIBorderLayout());
          dialog.setName(getName() + "-Intern-P_DIALOG");
        }

        if (currentDisplayMode == DisplayMode.Popup)
        {
          // Popup size order: the explicit popupSize first, then the page's own preferred size,
          // otherwise 800 x 600.
          if (popupSize != null)
          {
            // use absolute popup size from user
            dialog.setPreferredSize(popupSize);
          }
          else if (comp.isPreferredSizeSet())
          {
            // use the preferred size of the page
            dialog.setPreferredSize(comp.getPreferredSize());
          }
          else
          {
            // use default
            dialog.setPreferredSize(800, 600);
          }

          if (comp.isMaximumSizeSet())
          {
            dialog.setMaximumSize(comp.getMaximumSize());
          }

          if (comp.isMinimumSizeSet())
          {
            dialog.setMinimumSize(comp.getMinimumSize());
          }
        }

        if ( !manualButtonVisibility)
        {
          // enabling/disabling buttons
          int minDetailPages = hasOverviewPage() ? 2 : 1;
          // With an overview page the detail pages start at 1, so next and previous need at least
          // two detail pages. Example: overview plus pages 1 to 3. Page 1 shows cancel and next,
          // page 2 shows previous and next, and page 3 shows previous and ok.
          boolean nextPreviousVisible = !currentTabHeaderVisible && nextPreviousButtonVisible && getComponentCount() > minDetailPages;

          previousButton.setVisible(nextPreviousVisible && pIndex > minDetailPages - 1);
          nextButton.setVisible(nextPreviousVisible && pIndex < getComponentCount() - 1);
          // Cancel takes the place of previous and ok the place of next, so each side shows
          // exactly one button.
          cancelButton.setVisible( !previousButton.isVisible());
          okButton.setVisible( !nextButton.isVisible());
        }

        // Only Inline shows this panel's own button bar; Popup uses the dialog buttons.
        if (currentDisplayMode == DisplayMode.Inline)
        {
          panButton.setVisible(buttonPanelVisible);

          getUIResource().remove(0);
          ((IContainer)dialog.getUIResource()).add(comp.getComponentUIResource(), UIBorderLayout.CENTER);
          getUIResource().add(dialog.getUIResource(), UIBorderLayout.CENTER, 0);
        }
        else if (designMode)
        {
          // show the dialog inside the panel in design mode
          getUIResource().remove(0);
          ((IContainer)dialog.getUIResource()).add(comp.getComponentUIResource(), UIBorderLayout.CENTER);

          // In design mode the dialog is rendered inside the panel instead of in a window.
          Dialog realDesignDialog = createDisplayDialog(dialog);
          realDesignDialog.setName(getName() + "-Intern-DIALOG");
          getUIResource().add((IComponent)realDesignDialog.getUIResource(), UIBorderLayout.CENTER, 0);
        }
        else
        {
          // In Popup the overview stays visible behind the dialog.
          getComponent(0).setVisible(true);

          ((IContainer)dialog.getUIResource()).add(comp.getComponentUIResource(), UIBorderLayout.CENTER);

          Style.addStyleNames(dialog, new String[] { "dialogcontent" });

          String title = getTextAt(pIndex);

          // An open dialog is reused for the next detail page. An internal frame parent is packed
          // and recentred for the new content size.
          if (realDialog != null)
          {
            realDialog.setComponent(dialog);

            if (realDialog.getParent() instanceof UIInternalFrame)
            {
              // reshape dialog relative to new component size
              ((UIInternalFrame)realDialog.getParent()).pack();
              ((UIInternalFrame)realDialog.getParent()).centerRelativeTo(realDialog.getParent().getParent());
            }
          }
          else
          {
            realDialog = createDisplayDialog(dialog);

            realDialog.setName(getName() + "-Intern-DIALOG");

            try
            {
              // If the application cannot open the dialog, it goes into a modal internal frame on
              // the desktop panel instead. realDialog stays null in that case, so the button
              // rewiring below is skipped.
              getApplication().openContent(this, title, true, realDialog);
            }
            catch (Throwable e)
            {
              // fall back to an internal frame
              Dialog frameDialog = realDialog;
              realDialog = null;
              IDesktopPanel desktop = getDesktopPanel();
              if (internFrame == null)
              {
                internFrame = new UIInternalFrame(desktop);
                internFrame.setResizable(true);
                internFrame.setTitle(title);
                internFrame.setMaximizable(false);
                internFrame.setIconifiable(false);
                internFrame.setModal(true);

                Style.addStyleNames(internFrame, new String[] { "morphpanelframe" });
                internFrame.add(frameDialog, UIBorderLayout.CENTER);
                // Closing the frame calls the dialog's doCancel.
                internFrame.eventWindowClosing().addListener(frameDialog, "doCancel", 0);
                internFrame.pack();
                internFrame.centerRelativeTo(desktop);
                internFrame.setVisible(true);
              }
              else
              {
                internFrame.add(frameDialog, UIBorderLayout.CENTER);
                internFrame.pack();
                internFrame.centerRelativeTo(desktop);
              }
            }
          }

          if (realDialog != null)
          {
            // The dialog buttons are rewired on every page change to mirror the inline buttons: ok
            // acts as next, and cancel as previous, while those are the visible ones.
            realDialog.getOkButton().eventAction().removeAllListeners();
            realDialog.getCancelButton().eventAction().removeAllListeners();

            if (okButton.isVisible())
            {
              realDialog.getOkButton().setText(okButton.getText());
              realDialog.getOkButton().setImage(okButton.getImage());
              realDialog.getOkButton().eventAction().addListener(realDialog, "doOk");
            }
            else
            {
              realDialog.getOkButton().setText(nextButton.getText());
              realDialog.getOkButton().setImage(nextButton.getImage());
              realDialog.getOkButton().eventAction().addListener(this, "doDialogNextPressed");
            }

            if (cancelButton.isVisible())
            {
              realDialog.getCancelButton().setText(cancelButton.getText());
              realDialog.getCancelButton().setImage(cancelButton.getImage());
              realDialog.getCancelButton().eventAction().addListener(realDialog, "doCancel");
            }
            else
            {
              realDialog.getCancelButton().setText(previousButton.getText());
              realDialog.getCancelButton().setImage(previousButton.getImage());
              realDialog.getCancelButton().eventAction().addListener(this, "doDialogPreviousPressed");
            }
          }

          dialog.getParent().add(dialog, UIBorderLayout.CENTER);
        }
      }
    }

    // Per-page visibility is only maintained where the pages share this panel; Popup shows its
    // page in the dialog.
    if (designMode || currentDisplayMode == DisplayMode.Inline)
    {
      // visibility
      int i = 0;
      int count = getComponentCount();
      int navCount = panNavigation.getComponentCount();

      boolean selected;

      for (; i < count; i++)
      {
        selected = i == selectedIndex;
        getComponent(i).setVisible(selected);

        if (i < navCount)
        {
          ((UIToggleButton)panNavigation.getComponent(i)).setSelected(selected);
        }
      }
    }
  }

  /**
   * Implements the details layout for master detail layout mode for the selected index.
   *
   * @param pIndex the index of the selected table in the morphpanel.
   */
  protected void setSelectedIndexForMasterDetail(int pIndex)
  {
    UIComponent comp;

    if (getComponentCount() > 0)
    {
      // the master page is always visible
      getComponent(0).setVisible(true);
    }

    // The detail area is rebuilt when a detail page is chosen or when it is still empty. Selecting
    // page 0 keeps the last detail shown.
    if (getComponentCount() > 1 && (pIndex > 0 || panMasterDetailsDetail.getUIResource().getComponentCount() == 0))
    {
      panMasterDetailsDetail.getUIResource().removeAll();

      if (designMode)
      {
        //**************************************************
        // NAVIGATION IN MASTER DETAIL PANEL
        //**************************************************
        panNavigation.setName(getName() + "-Intern-P_NAVIGATION");
        panMasterDetailsDetail.getUIResource().add((IComponent)panNavigation.getUIResource(), UIBorderLayout.NORTH);
        //**************************************************
      }

      // Page 0 is the master, so the detail area falls back to page 1 while selectedIndex stays 0.
      if (pIndex < 1) // ensure layout
      {
        pIndex = 1;
      }

      comp = getComponent(pIndex);

      if (isAddScrollBar(comp, false))
      {
        UIScrollPanel scroll = new UIScrollPanel(new UIBorderLayout());
        scroll.getUIResource().add(comp.getComponentUIResource(), UIBorderLayout.CENTER);
        scroll.setName(getName() + "-Intern-SCROLLP_DETAIL");
        panMasterDetailsDetail.getUIResource().add((IComponent)scroll.getUIResource(), UIBorderLayout.CENTER);
      }
      else
      {
        panMasterDetailsDetail.getUIResource().add(comp.getComponentUIResource(), UIBorderLayout.CENTER);
      }

      int i = 1;
      int count = getComponentCount();
      int navCount = panNavigation.getComponentCount();

      boolean selected;

      for (; i < count; i++)
      {
        selected = i == Math.max(1, selectedIndex);
        getComponent(i).setVisible(selected);

        // Navigation buttons exist only in design mode and start at page 1, hence the offset.
        if (i - 1 < navCount)
        {
          ((UIToggleButton)panNavigation.getComponent(i - 1)).setSelected(selected);
        }
      }
    }
  }

  /**
   * Implements detail layout for split panel layout mode.
   *
   * @param pIndex the index of the selected one in the split panel for the second component
   */
  protected void setSelectedIndexForSplit(int pIndex)
  {
    UIComponent comp;

    if (getComponentCount() > 1)
    {

      if (currentTabHeaderVisible)
      {
        if (pIndex > 0)
        {
          int internalIndex = getInternalIndex(tabDetails.getUIResource(), pIndex);
          // A disabled or hidden page cannot become the selected tab. The page of the current tab
          // is kept instead, or page 0 if there is none.
          if (isEnabledAt(pIndex) && internalIndex >= 0)
          {
            tabDetails.getUIResource().setSelectedIndex(internalIndex);
          }
          else
          {
            // the page can't be selected, use the selected one
            selectedIndex = getIndexFromSelected(tabDetails.getUIResource());

            if (selectedIndex < 0)
            {
              selectedIndex = 0;
            }
          }

          // Moves to the nearest enabled and visible detail page; this may be -1 when none exists.
          int possibleIndex = getPossibleIndex(selectedIndex, 1);
          if (selectedIndex != possibleIndex)
          {
            selectedIndex = possibleIndex;

            tabDetails.getUIResource().setSelectedIndex(getInternalIndex(tabDetails.getUIResource(), selectedIndex));
          }
        }

        int i = 1;
        int count = getComponentCount();

        for (; i < count; i++)
        {
          getComponent(i).setVisible(i == Math.max(1, selectedIndex));
        }
      }
      else if (pIndex > 0 || ((IContainer)((UIComponent)splitPanel.getSecondComponent()).getUIResource()).getComponentCount() == 0)
      {
        ((IContainer)((UIComponent)splitPanel.getSecondComponent()).getUIResource()).removeAll();

        if (designMode)
        {
          //**************************************************
          // NAVIGATION IN SPLIT PANEL
          //**************************************************
          panNavigation.setName(getName() + "-Intern-P_NAVIGATION");
          ((IContainer)((UIComponent)splitPanel.getSecondComponent()).getUIResource()).add((IComponent)panNavigation.getUIResource(), UIBorderLayout.NORTH);
          //**************************************************
        }

        comp = getComponent(Math.max(1, pIndex));

        if (isAddScrollBar(comp, false))
        {
          UIScrollPanel scroll = new UIScrollPanel(new UIBorderLayout());
          scroll.getUIResource().add(comp.getComponentUIResource(), UIBorderLayout.CENTER);
          scroll.setName(getName() + "-Intern-SCROLLP_DETAIL");
          ((IContainer)((UIComponent)splitPanel.getSecondComponent()).getUIResource()).add((IComponent)scroll.getUIResource());
        }
        else
        {
          ((IContainer)((UIComponent)splitPanel.getSecondComponent()).getUIResource()).add(comp.getComponentUIResource());
        }

        int i = 1;
        int count = getComponentCount();
        int navCount = panNavigation.getComponentCount();

        boolean selected;

        for (; i < count; i++)
        {
          selected = i == Math.max(1, selectedIndex);
          getComponent(i).setVisible(selected);

          if (i - 1 < navCount)
          {
            ((UIToggleButton)panNavigation.getComponent(i - 1)).setSelected(selected);
          }
        }
      }
    }
  }

  /**
   * Gets the internal index.
   *
   * @param pTabsetPanel tabset panel
   * @param pIndex index within this component
   * @return the internal index
   */
  protected int getInternalIndex(ITabsetPanel pTabsetPanel, int pIndex)
  {
    // Negative indexes pass through, so "no selection" maps to "no tab".
    if (pIndex < 0)
    {
      return pIndex;
    }

    IComponent componentUIResource = getComponent(pIndex).getComponentUIResource();
    // A page may sit directly in the tabset or inside a scroll panel wrapper, so both identities
    // are compared.
    IComponent scrollPanel = (IComponent)componentUIResource.getParent();

    int i = 0;
    int count = pTabsetPanel.getComponentCount();

    for (; i < count; i++)
    {
      IComponent component = pTabsetPanel.getComponent(i);

      if (component == componentUIResource || component == scrollPanel)
      {
        return i;
      }
    }

    // -1 when the page is not a tab, e.g. because it is hidden.
    return -1;
  }

  /**
   * Gets the index from selected.
   *
   * @param pTabsetPanel the tabset panel
   * @return the index from selected
   */
  protected int getIndexFromSelected(ITabsetPanel pTabsetPanel)
  {
    return getIndexFromInternal(pTabsetPanel, pTabsetPanel.getSelectedIndex());
  }

  /**
   * Gets the index from internal.
   *
   * @param pTabsetPanel tabset panel
   * @param pInternalIndex the internal index
   * @return the index from internal
   */
  protected int getIndexFromInternal(ITabsetPanel pTabsetPanel, int pInternalIndex)
  {
    if (pInternalIndex >= 0)
    {
      IComponent component = pTabsetPanel.getComponent(pInternalIndex);
      IComponent innerComp = null;

      // Unwraps the scroll panel added by isAddScrollBar so the page inside it can be matched.
      if (component instanceof IScrollPanel)
      {
        IScrollPanel sp = (IScrollPanel)component;
        if (sp.getComponentCount() == 1)
        {
          innerComp = sp.getComponent(0);
        }
      }

      int i = 0;
      int count = getComponentCount();

      for (; i < count; i++)
      {
        IComponent componentUIResource = getComponent(i).getComponentUIResource();

        if (componentUIResource == component || componentUIResource == innerComp)
        {
          return i;
        }
      }
    }

    return -1;
  }

  /**
   * Gets the possible index.
   *
   * @param pIndex the index
   * @param pMinIndex the min index
   * @return the possible index
   */
  private int getPossibleIndex(int pIndex, int pMinIndex)
  {
    int iNewIndex = pIndex;

    int componentCount = getComponentCount();

    // Searches backward down to pMinIndex first, then forward from pIndex + 1. It returns -1 if no
    // page is both enabled and visible. Example: pages 0 to 4 with 1 and 2 disabled, pIndex 2,
    // minimum 1. Pages 2 and 1 fail, so the forward search returns 3.
    while (iNewIndex >= pMinIndex && ( !isEnabledAt(iNewIndex) || !isVisibleAt(iNewIndex)))
    {
      iNewIndex--;
    }

    if (iNewIndex < pMinIndex)
    {
      iNewIndex = pIndex + 1;

      while (iNewIndex < componentCount && ( !isEnabledAt(iNewIndex) || !isVisibleAt(iNewIndex)))
      {
        iNewIndex++;
      }

      if (iNewIndex >= componentCount)
      {
        return -1;
      }
    }

    return iNewIndex;
  }

  /**
   * Implements detail layout for tabset layout mode.
   *
   * @param pIndex the index for selecting in the tabset panel
   */
  protected void setSelectedIndexForTabset(int pIndex)
  {
    UIComponent comp;

    if (currentTabHeaderVisible)
    {

      if (pIndex >= 0)
      {
        int internalIndex = getInternalIndex(tabsetPanel.getUIResource(), pIndex);

        if (isEnabledAt(pIndex) && internalIndex >= 0)
        {
          tabsetPanel.getUIResource().setSelectedIndex(internalIndex);
        }
        else
        {
          // the page can't be selected, use the selected one
          selectedIndex = getIndexFromSelected(tabsetPanel.getUIResource());
        }
      }

      // After a fallback the page may still be hidden or disabled, so the nearest usable one is
      // picked.
      int possibleIndex = getPossibleIndex(selectedIndex, 0);
      if (selectedIndex != possibleIndex)
      {
        selectedIndex = possibleIndex;

        tabsetPanel.getUIResource().setSelectedIndex(getInternalIndex(tabsetPanel.getUIResource(), selectedIndex));
      }
    }
    else
    {
      getUIResource().removeAll();
      // Without a header, only the selected page is placed in the panel.
      comp = getComponent(pIndex);

      if (isAddScrollBar(comp, true))
      {
        UIScrollPanel scroll = new UIScrollPanel(new UIBorderLayout());
        scroll.getUIResource().add(comp.getComponentUIResource(), UIBorderLayout.CENTER);
        scroll.setName(getName() + "-Intern-SCROLLP_DETAIL");
        getUIResource().add((IComponent)scroll.getUIResource(), UIBorderLayout.CENTER);
      }
      else
      {
        getUIResource().add(comp.getComponentUIResource(), UIBorderLayout.CENTER);
      }
    }

    int i = 0;
    int count = getComponentCount();

    for (; i < count; i++)
    {
      getComponent(i).setVisible(i == selectedIndex);
    }
  }

  /**
   * Creates the display dialog for the last page.
   *
   * @param pContent the content of the dialog
   * @return the dialog
   */
  protected Dialog createDisplayDialog(IComponent pContent)
  {
    Dialog dialog = new Dialog(pContent);
    // Cleared so the dialog takes its size from its content, which carries the popup size.
    dialog.setPreferredSize(null);

    Style.addStyleNames(dialog, new String[] { "morphdialog" });
    if (designMode)
    {
      dialog.getOkButton().setName(getClass().getSimpleName() + ".Tab.Control");
      dialog.getCancelButton().setName(getClass().getSimpleName() + ".Tab.Control");
    }

    dialog.eventOk().addListener(this, "doDialogOkPressed");
    dialog.eventCancel().addListener(this, "doDialogCancelPressed");

    // A hidden button bar means no standard buttons in the dialog.
    if (buttonPanelVisible)
    {
      dialog.setButtonMode(buttonMode);
    }
    else
    {
      dialog.setButtonMode(Dialog.ButtonMode.Custom);
    }

    return dialog;
  }

  /**
   * Gets the north component of the first page or <code>null</code> if the first page is no border layout panel
   * or does not have one.
   *
   * @return the north component or <code>null</code> if not supported or not given.
   */
  private UIComponent getNorthComponent()
  {
    if (getComponentCount() > 0)
    {
      IComponent component = getComponent(0);

      if (component instanceof UIPanel)
      {
        UIPanel panel = (UIPanel)component;

        if (panel.getLayout() instanceof UIBorderLayout)
        {

          UIBorderLayout layout = (UIBorderLayout)panel.getLayout();

          for (IComponent childComponent : panel.getComponents())
          {
            // Only a UIPanel with a UIBorderLayout qualifies, and only its first child with the
            // NORTH constraint. A north child that is not a UIComponent yields null.
            if (UIBorderLayout.NORTH.equals(layout.getConstraints(childComponent)))
            {
              if (childComponent instanceof UIComponent)
              {
                return (UIComponent)childComponent;
              }

              return null;
            }
          }
        }
      }
    }
    return null;
  }

  /**
   * Restores the north component to its parent, if it was moved to another container.
   * 
   * @see #getNorthComponent()
   */
  private void restoreNorthComponentIfNeeded()
  {
    UIComponent<IComponent> northComponent = (UIComponent<IComponent>)getNorthComponent();

    // If the north component's resource is no longer in its parent's resource, master-detail mode
    // moved it. It is put back at its original index with the NORTH constraint.
    if (northComponent != null && northComponent.getComponentUIResource().getParent() != ((UIContainer)northComponent.getParent()).getUIResource())
    {
      ((IContainer)((UIContainer)northComponent.getParent()).getUIResource()).add(northComponent.getComponentUIResource(), UIBorderLayout.NORTH, northComponent.getParent().indexOf(northComponent));
    }
  }

  //****************************************************************
  // START DISPLAYMODE
  //****************************************************************

  /**
   * Gets the default displayMode for the MorphPanel for the given {@link LayoutMode}.
   *
   * @param pMode the {@link LayoutMode}.
   * @return the default displayMode for the given LayoutMode.
   *
   * @see #getDefaultDisplayMode()
   * @see #getDefaultDisplayModeMini()
   * @see #getDefaultDisplayModeSmall()
   */
  protected static DisplayMode getDefaultDisplayMode(LayoutMode pMode)
  {
    // Null means Full.
    return hmpDefaultDisplayMode.get(pMode != null ? pMode : LayoutMode.Full);
  }

  /**
   * Sets the default displayMode for the MorphPanel to the given parameter or resets to the factory default when
   * setting to <code>null</code>. The factory default is stored in {@link #hmpFactoryDefaultDisplayMode}.
   *
   * @param pMode the {@link LayoutMode} to set.
   * @param pDisplayMode the DisplayMode.
   *
   * @see #setDefaultDisplayMode(DisplayMode)
   * @see #setDefaultDisplayModeMini(DisplayMode)
   * @see #setDefaultDisplayModeSmall(DisplayMode)
   */
  protected static void setDefaultDisplayMode(LayoutMode pMode, DisplayMode pDisplayMode)
  {
    if (pMode == null)
    {
      pMode = LayoutMode.Full;
    }

    // Null resets the entry to the factory default of that layout mode; a null pMode means Full.
    hmpDefaultDisplayMode.put(pMode, (pDisplayMode != null ? pDisplayMode : hmpFactoryDefaultDisplayMode.get(pMode)));
  }

  /**
   * Gets the default displayMode for the MorphPanel, which relates to the default on desktop device. The factory
   * default is stored in {@link #hmpFactoryDefaultDisplayMode}.
   * 
   * @see #getDefaultDisplayMode(LayoutMode)
   * @see #getDefaultDisplayModeMini()
   * @see #getDefaultDisplayModeSmall()
   */
  public static DisplayMode getDefaultDisplayMode()
  {
    return getDefaultDisplayMode(LayoutMode.Full);
  }

  /**
   * Sets the default displayMode for the MorphPanel to the given parameter or resets to the factory default when
   * setting to <code>null</code>. The factory default is stored in {@link #hmpFactoryDefaultDisplayMode}.
   *
   * @param pDisplayMode the DisplayMode.
   * @see #setDefaultDisplayMode(LayoutMode, DisplayMode)
   */
  public static void setDefaultDisplayMode(DisplayMode pDisplayMode)
  {
    setDefaultDisplayMode(LayoutMode.Full, pDisplayMode);
  }

  /**
   * Gets the default displayMode for the MorphPanel for the small layout mode. The factory
   * default is stored in {@link #hmpFactoryDefaultDisplayMode}.
   * 
   * @see #getDefaultDisplayMode(LayoutMode)
   * @see #getDefaultDisplayMode()
   * @see #getDefaultDisplayModeMini()
   */
  public static DisplayMode getDefaultDisplayModeSmall()
  {
    return getDefaultDisplayMode(LayoutMode.Small);
  }

  /**
   * Sets the default displayMode for the MorphPanel to the given parameter or resets to the factory default when
   * setting to <code>null</code>. The factory default is stored in {@link #hmpFactoryDefaultDisplayMode}.
   *
   * @param pDisplayMode the DisplayMode.
   * @see #setDefaultDisplayMode(LayoutMode, DisplayMode)
   */
  public static void setDefaultDisplayModeSmall(DisplayMode pDisplayMode)
  {
    setDefaultDisplayMode(LayoutMode.Small, pDisplayMode);
  }

  /**
   * Gets the default displayMode for the MorphPanel for the mini layout mode. The factory
   * default is stored in {@link #hmpFactoryDefaultDisplayMode}.
   * 
   * @see #getDefaultDisplayMode(LayoutMode)
   * @see #getDefaultDisplayMode()
   * @see #getDefaultDisplayModeSmall()
   */
  public static DisplayMode getDefaultDisplayModeMini()
  {
    return getDefaultDisplayMode(LayoutMode.Mini);
  }

  /**
   * Sets the default displayMode for the MorphPanel to the given parameter or resets to the factory default when
   * setting to <code>null</code>. The factory default is stored in {@link #hmpFactoryDefaultDisplayMode}.
   *
   * @param pDisplayMode the DisplayMode.
   *
   * @see #setDefaultDisplayMode(LayoutMode, DisplayMode)
   */
  public static void setDefaultDisplayModeMini(DisplayMode pDisplayMode)
  {
    setDefaultDisplayMode(LayoutMode.Mini, pDisplayMode);
  }

  //************************
  //
  //************************

  /**
   * Gets the instance displayMode for the MorphPanel, which relates to the stored DisplayMode per device in
   * {@link #hmpDisplayMode}.
   *
   * @param pMode the {@link LayoutMode}.
   * @return the instance default value displayMode per {@link LayoutMode}.
   *
   * @see #getDisplayModeMini()
   * @see #getDisplayModeSmall()
   * @see #getDisplayMode()
   * @see #getCurrentDisplayMode()
   */
  protected DisplayMode getDisplayMode(LayoutMode pMode)
  {
    return hmpDisplayMode.get(pMode != null ? pMode : LayoutMode.Full);
  }

  /**
   * Sets the displayMode for the given {@link LayoutMode} to the given parameter or resets to the default
   * value when setting to <code>null</code>. The default is stored in {@link #hmpDefaultDisplayMode}.
   *
   * @param pMode the {@link LayoutMode} to set.
   * @param pDisplayMode the DisplayMode.
   *
   * @see #setDisplayModeMini(DisplayMode)
   * @see #setDisplayModeSmall(DisplayMode)
   * @see #setDisplayMode(DisplayMode)
   */
  protected void setDisplayMode(LayoutMode pMode, DisplayMode pDisplayMode)
  {
    if (pMode == null)
    {
      pMode = LayoutMode.Full;
    }

    // Null falls back to the class-wide default at call time. setCurrentDisplayMode(null) then
    // recomputes the mode for the active layout mode and rebuilds only if it changed.
    hmpDisplayMode.put(pMode, (pDisplayMode != null ? pDisplayMode : hmpDefaultDisplayMode.get(pMode)));
    setCurrentDisplayMode(null);
  }

  /**
   * Gets the displayMode of this MorphPanel for the full layout mode.
   * 
   * @see #getDisplayMode(LayoutMode)
   * @see #getDisplayModeMini()
   * @see #getDisplayModeSmall()
   */
  public DisplayMode getDisplayMode()
  {
    return getDisplayMode(LayoutMode.Full);
  }

  /**
   * Sets the displayMode for the full layout mode to the given parameter or resets to the default
   * value when setting to <code>null</code>. The default is stored in {@link #hmpDefaultDisplayMode}.
   *
   * @param pDisplayMode the DisplayMode.
   * @see #setDisplayMode(LayoutMode, DisplayMode)
   */
  public void setDisplayMode(DisplayMode pDisplayMode)
  {
    setDisplayMode(LayoutMode.Full, pDisplayMode);
  }

  /**
   * Gets the displayMode of this MorphPanel for the small layout mode.
   * 
   * @see #getDisplayModeMini()
   * @see #getDisplayMode()
   */
  public DisplayMode getDisplayModeSmall()
  {
    return getDisplayMode(LayoutMode.Small);
  }

  /**
   * Sets the displayMode for the small layout mode to the given parameter or resets to the default
   * value when setting to <code>null</code>. The default is stored in {@link #hmpDefaultDisplayMode}.
   *
   * @param pDisplayMode the DisplayMode.
   * @see #setDisplayMode(LayoutMode, DisplayMode)
   */
  public void setDisplayModeSmall(DisplayMode pDisplayMode)
  {
    setDisplayMode(LayoutMode.Small, pDisplayMode);
  }

  /**
   * Gets the displayMode of this MorphPanel for the mini layout mode.
   * 
   * @see #getDisplayModeSmall()
   * @see #getDisplayMode()
   */
  public DisplayMode getDisplayModeMini()
  {
    return getDisplayMode(LayoutMode.Mini);
  }

  /**
   * Sets the displayMode for the mini layout mode to the given parameter or resets to the default
   * value when setting to <code>null</code>. The default is stored in {@link #hmpDefaultDisplayMode}.
   *
   * @param pDisplayMode the DisplayMode.
   * @see #setDisplayMode(LayoutMode, DisplayMode)
   */
  public void setDisplayModeMini(DisplayMode pDisplayMode)
  {
    setDisplayMode(LayoutMode.Mini, pDisplayMode);
  }

  /**
   * Gets the current DisplayMode of the displayed local MorphPanel.
   * 
   * @see #getDisplayMode(LayoutMode)
   * @see #getDisplayModeMini()
   * @see #getDisplayModeSmall()
   * @see #getDisplayMode()
   */
  public DisplayMode getCurrentDisplayMode()
  {
    return currentDisplayMode;
  }

  /**
   * Sets the current DisplayMode of the MorphPanel. If <code>null</code>, the display mode for the
   * {@link #currentResponsiveMode} is used.
   *
   * @param pDisplayMode the DisplayMode to set.
   *
   * @see #getCurrentDisplayMode()
   */
  protected void setCurrentDisplayMode(DisplayMode pDisplayMode)
  {
    DisplayMode dmode = pDisplayMode;
    if (dmode == null)
    {
      // Without a known responsive mode, getDisplayMode treats null as Full.
      dmode = getDisplayMode(currentResponsiveMode);
    }

    if (currentDisplayMode != dmode)
    {
      currentDisplayMode = dmode;
      configureDisplayMode();
    }
  }

  //****************************************************************
  // END DISPLAYMODE
  //****************************************************************

  //****************************************************************
  // START TABHEADERVISIBLE
  //****************************************************************

  /**
   * Gets the default tab header visibility for the given {@link LayoutMode}.
   *
   * @see #hmpDefaultNavigationVisibility
   * @see #isDefaultTabHeaderVisible()
   * @see #isDefaultTabHeaderVisibleMini()
   * @see #isDefaultTabHeaderVisibleSmall()
   */
  protected static boolean isDefaultTabHeaderVisible(LayoutMode pMode)
  {
    return hmpDefaultNavigationVisibility.get(pMode != null ? pMode : LayoutMode.Full).booleanValue();
  }

  /**
   * Sets the default tab header visibility for the given {@link LayoutMode}. The default values are stored in
   * {@link #hmpDefaultNavigationVisibility}.<br>
   * Since this method works on static basis, it may affect all {@link MorphPanel} components.
   *
   * @param pMode the {@link LayoutMode} on that device.
   * @param pVisible the tab header visibility to set.
   * @see #setDefaultTabHeaderVisible(boolean)
   * @see #setDefaultTabHeaderVisibleMini(boolean)
   * @see #setDefaultTabHeaderVisibleSmall(boolean)
   */
  protected static void setDefaultTabHeaderVisible(LayoutMode pMode, boolean pVisible)
  {
    hmpDefaultNavigationVisibility.put((pMode != null ? pMode : LayoutMode.Full), pVisible);
  }

  /**
   * Gets the default value for the property 'tabHeaderVisible' of MorphPanels for the full layout mode.
   *
   * @see #hmpDefaultNavigationVisibility
   * @see #isDefaultTabHeaderVisibleMini()
   * @see #isDefaultTabHeaderVisibleSmall()
   */
  public static boolean isDefaultTabHeaderVisible()
  {
    return isDefaultTabHeaderVisible(LayoutMode.Full);
  }

  /**
   * Sets the default value for the property 'tabHeaderVisible' of MorphPanels for the full layout mode.
   * 
   * The visibility of the navigation header determines, if the pages are shown with tabs or navigation buttons, or
   * if only the selected page is shown.
   * 
   * @see #hmpDefaultNavigationVisibility
   * @see #setDefaultTabHeaderVisibleMini(boolean)
   * @see #setDefaultTabHeaderVisibleSmall(boolean)
   */
  public static void setDefaultTabHeaderVisible(boolean pVisible)
  {
    setDefaultTabHeaderVisible(LayoutMode.Full, pVisible);
  }

  /**
   * Gets the default value for the property 'tabHeaderVisible' of MorphPanels for the small layout mode.
   *
   * @see #hmpDefaultNavigationVisibility
   * @see #isDefaultTabHeaderVisibleMini()
   * @see #isDefaultTabHeaderVisible()
   */
  public static boolean isDefaultTabHeaderVisibleSmall()
  {
    return isDefaultTabHeaderVisible(LayoutMode.Small);
  }

  /**
   * Sets the default value for the property 'tabHeaderVisible' of MorphPanels for the small layout mode.
   *
   * @param pVisible the tab header visibility to set.
   * @see #setDefaultTabHeaderVisibleMini(boolean)
   * @see #setDefaultTabHeaderVisible(boolean)
   */
  public static void setDefaultTabHeaderVisibleSmall(boolean pVisible)
  {
    setDefaultTabHeaderVisible(LayoutMode.Small, pVisible);
  }

  /**
   * Gets the default value for the property 'tabHeaderVisible' of MorphPanels for the mini layout mode.
   *
   * @see #hmpDefaultNavigationVisibility
   * @see #isDefaultTabHeaderVisibleSmall()
   * @see #isDefaultTabHeaderVisible()
   */
  public static boolean isDefaultTabHeaderVisibleMini()
  {
    return isDefaultTabHeaderVisible(LayoutMode.Mini);
  }

  /**
   * Sets the default value for the property 'tabHeaderVisible' of MorphPanels for the mini layout mode.
   *
   * @param pVisible the tab header visibility to set.
   * @see #setDefaultTabHeaderVisibleSmall(boolean)
   * @see #setDefaultTabHeaderVisible(boolean)
   */
  public static void setDefaultTabHeaderVisibleMini(boolean pVisible)
  {
    setDefaultTabHeaderVisible(LayoutMode.Mini, pVisible);
  }

  /**
   * Gets the tab header visibility of this MorphPanel for the given {@link LayoutMode}.
   *
   * @param pMode the {@link LayoutMode} on that device.
   * @return the tab header visibility for the given {@link LayoutMode}.
   * @see #isTabHeaderVisible()
   * @see #isTabHeaderVisibleMini()
   * @see #isTabHeaderVisibleSmall()
   */
  protected boolean isTabHeaderVisible(LayoutMode pMode)
  {
    return hmpNavigationVisibility.get(pMode != null ? pMode : LayoutMode.Full).booleanValue();
  }

  /**
   * Sets the tab header visibility of this MorphPanel for the given {@link LayoutMode}.
   *
   * @param pMode the {@link LayoutMode} on that device.
   * @param pVisible the tab header visibility to set.
   * @see #setTabHeaderVisible(boolean)
   * @see #setTabHeaderVisibleMini(boolean)
   * @see #setTabHeaderVisibleSmall(boolean)
   */
  protected void setTabHeaderVisible(LayoutMode pMode, boolean pVisible)
  {
    LayoutMode lmode = pMode;

    if (lmode == null)
    {
      lmode = LayoutMode.Full;
    }

    hmpNavigationVisibility.put(lmode, pVisible);

    LayoutMode lmodeCurrent = currentResponsiveMode;

    if (lmodeCurrent == null)
    {
      lmodeCurrent = LayoutMode.Full;
    }

    // if associated, change the current visibility.
    if (lmode == lmodeCurrent)
    {
      setCurrentTabHeaderVisible(pVisible);
    }
  }

  /**
   * Gets the tab header visibility of this MorphPanel for the full layout mode.
   *
   * @see #isTabHeaderVisible(LayoutMode)
   * @see #isTabHeaderVisibleMini()
   * @see #isTabHeaderVisibleSmall()
   */
  public boolean isTabHeaderVisible()
  {
    return isTabHeaderVisible(LayoutMode.Full);
  }

  /**
   * Sets the tab header visibility of this MorphPanel for the full layout mode.
   *
   * @param pVisible the tab header visibility for desktop device to set.
   *
   * @see #setTabHeaderVisible(LayoutMode, boolean)
   */
  public void setTabHeaderVisible(boolean pVisible)
  {
    setTabHeaderVisible(LayoutMode.Full, pVisible);
  }

  /**
   * Gets the tab header visibility of this MorphPanel for the small layout mode.
   *
   * @see #isTabHeaderVisible(LayoutMode)
   * @see #isTabHeaderVisibleMini()
   * @see #isTabHeaderVisible()
   */
  public boolean isTabHeaderVisibleSmall()
  {
    return isTabHeaderVisible(LayoutMode.Small);
  }

  /**
   * Sets the tab header visibility of this MorphPanel for the small layout mode.
   *
   * @param pVisible the tab header visibility to set.
   *
   * @see #setTabHeaderVisible(LayoutMode, boolean)
   * @see #setTabHeaderVisible(boolean)
   */
  public void setTabHeaderVisibleSmall(boolean pVisible)
  {
    setTabHeaderVisible(LayoutMode.Small, pVisible);
  }

  /**
   * Gets the tab header visibility of this MorphPanel for the mini layout mode.
   *
   * @see #isTabHeaderVisible(LayoutMode)
   * @see #isTabHeaderVisibleSmall()
   * @see #isTabHeaderVisible()
   */
  public boolean isTabHeaderVisibleMini()
  {
    return isTabHeaderVisible(LayoutMode.Mini);
  }

  /**
   * Sets the tab header visibility of this MorphPanel for the mini layout mode.
   *
   * @param pVisible the tab header visibility to set.
   *
   * @see #setTabHeaderVisible(LayoutMode, boolean)
   * @see #setTabHeaderVisible(boolean)
   */
  public void setTabHeaderVisibleMini(boolean pVisible)
  {
    setTabHeaderVisible(LayoutMode.Mini, pVisible);
  }

  /**
   * Gets the current {@link #currentTabHeaderVisible} of the MorphPanel, this is the corresponding value from
   * {@link #hmpNavigationVisibility}.
   *
   * @return <code>true</code> if page header is visible at current Layout.
   * @see #isTabHeaderVisible(LayoutMode)
   * @see #isTabHeaderVisibleMini()
   * @see #isTabHeaderVisibleSmall()
   * @see #isTabHeaderVisible()
   * @see #getCurrentDisplayMode()
   */
  public boolean isCurrentTabHeaderVisible()
  {
    return currentTabHeaderVisible;
  }

  /**
   * Sets the current {@link #currentTabHeaderVisible} visibility of the MorphPanel.
   * 
   * @see #setTabHeaderVisible(LayoutMode, boolean)
   * @see #setTabHeaderVisibleMini(boolean)
   * @see #setTabHeaderVisibleSmall(boolean)
   * @see #setTabHeaderVisible(boolean)
   * @see #setCurrentDisplayMode(DisplayMode)
   */
  protected void setCurrentTabHeaderVisible(boolean pVisible)
  {
    if (currentTabHeaderVisible != pVisible)
    {
      currentTabHeaderVisible = pVisible;
      configureDisplayMode();
    }
  }

  //****************************************************************
  // END TABHEADERVISIBLE
  //****************************************************************

  /**
   * Gets the navigation panel margins.
   *
   * @return the navigationPanelMargins
   */
  public IInsets getNavigationPanelMargins()
  {
    if (insNavigationMargins != null)
    {
      return insNavigationMargins;
    }

    IInsets insTemp = layNavigation.getMargins();
    // Returns a new insets built from the layout's values, so changing it does not change the
    // layout.
    return UIFactoryManager.getFactory().createInsets(insTemp.getTop(), insTemp.getLeft(), insTemp.getBottom(), insTemp.getRight());
  }

  /**
   * Set the navigation panel margins. If no margins are set, the default margins depend on the placement of the tabs.
   *
   * @param pMargins the navigationPanelMargins to set
   */
  public void setNavigationPanelMargins(IInsets pMargins)
  {
    insNavigationMargins = pMargins;

    configureNavigationPanelMargins();

    if (isNotified())
    {
      // re-apply the layout
      panNavigation.setLayout(panNavigation.getLayout());
    }
  }

  /**
   * Set the navigation panel margins.
   *
   * @param pTop the top margin
   * @param pLeft the left margin
   * @param pBottom the bottom margin
   * @param pRight the right margin
   */
  public void setNavigationPanelMargins(int pTop, int pLeft, int pBottom, int pRight)
  {
    setNavigationPanelMargins(UIFactoryManager.getFactory().createInsets(pTop, pLeft, pBottom, pRight));
  }

  /**
   * Gets the button panel margins.
   *
   * @return the buttonPanelMargins
   */
  public IInsets getButtonPanelMargins()
  {
    if (insButtonMargins != null)
    {
      return insButtonMargins;
    }

    IInsets insTemp = layButton.getMargins();
    // Returns a new insets here too, not the layout's own instance.
    return UIFactoryManager.getFactory().createInsets(insTemp.getTop(), insTemp.getLeft(), insTemp.getBottom(), insTemp.getRight());
  }

  /**
   * Set the button panel margins. If no margins are set, the default margins depend on the position of the
   * button panel.
   *
   * @param pMargins the buttonPanelMargins to set
   */
  public void setButtonPanelMargins(IInsets pMargins)
  {
    insButtonMargins = pMargins;

    configureButtonPanelMargins();

    if (isNotified())
    {
      // re-apply the layout
      panButton.setLayout(panButton.getLayout());
    }
  }

  /**
   * Set the button panel margins.
   *
   * @param pTop the top margin
   * @param pLeft the left margin
   * @param pBottom the bottom margin
   * @param pRight the right margin
   */
  public void setButtonPanelMargins(int pTop, int pLeft, int pBottom, int pRight)
  {
    setButtonPanelMargins(UIFactoryManager.getFactory().createInsets(pTop, pLeft, pBottom, pRight));
  }

  /**
   * Gets the popup size.
   *
   * @return the popupSize
   */
  public IDimension getPopupSize()
  {
    return popupSize;
  }

  /**
   * Set the size for the popup dialog or internal frame.
   *
   * @param pPopupSize the popupSize to set
   */
  public void setPopupSize(IDimension pPopupSize)
  {
    popupSize = pPopupSize;
  }

  /**
   * Set the absolute size for the popup dialog or internal frame.
   *
   * @param pWidth the popup width
   * @param pHeight the popup height
   */
  public void setPopupSize(int pWidth, int pHeight)
  {
    setPopupSize(getFactory().createDimension(pWidth, pHeight));
  }

  /**
   * The default button mode of this panel. The initial button mode is ok and cancel.
   *
   * @return the default mode
   */
  public static Dialog.ButtonMode getDefaultButtonMode()
  {
    return defaultButtonMode;
  }

  /**
   * The default button mode of this panel to set. The initial button mode is ok and cancel.
   *
   * @param pButtonMode the mode to be set
   */
  public static void setDefaultButtonMode(Dialog.ButtonMode pButtonMode)
  {
    defaultButtonMode = pButtonMode;
  }

  /**
   * The button mode of this panel. The initial button mode is ok and cancel.
   *
   * @return the used mode
   */
  public Dialog.ButtonMode getButtonMode()
  {
    return buttonMode;
  }

  /**
   * The button mode of this panel to set. The initial button mode ist ok and cancel.
   *
   * @param pButtonMode the mode to be set
   */
  public void setButtonMode(Dialog.ButtonMode pButtonMode)
  {
    buttonMode = pButtonMode;

    configureDisplayMode();
  }

  /**
   * Enable or disable the tab at the index (if exists).
   *
   * @param pTabPosition the tab index
   * @param pEnabled enables or disables the tab
   */
  public void setEnabledAtIfExists(int pTabPosition, boolean pEnabled)
  {
    // Indexes past the end are ignored; negative indexes are not checked.
    if (pTabPosition < getComponentCount())
    {
      setEnabledAt(pTabPosition, pEnabled);
    }
  }

  /**
   * Set the text of the tab at the index (if exists).
   *
   * @param pTabPosition the tab index
   * @param pText the text to be displayed
   */
  public void setTextAtIfExists(int pTabPosition, String pText)
  {
    if (pTabPosition < getComponentCount())
    {
      setTextAt(pTabPosition, pText);
    }
  }

  /**
   * Select the index given.
   *
   * @param pIndex the index to be selected
   */
  public void setSelectedIndexIfExists(int pIndex)
  {
    // Indexes past the end are ignored; negative ones still reach the range check in
    // setSelectedIndexIntern.
    if (pIndex < getComponentCount())
    {
      setSelectedIndex(pIndex);
    }
  }

  /**
   * Set the image of the tab given at index (if exists).
   *
   * @param pIndex the tab index
   * @param pImage the tabs image
   */
  public void setIconAtIfExists(int pIndex, IImage pImage)
  {
    if (pIndex < getComponentCount())
    {
      setIconAt(pIndex, pImage);
    }
  }

  /**
   * Make the tab at the index closable (if exists).
   *
   * @param pTabPosition the tab index
   * @param pClosable <code>true</code> to make the tab closable
   */
  public void setClosableAtIfExists(int pTabPosition, boolean pClosable)
  {
    if (pTabPosition < getComponentCount())
    {
      setClosableAt(pTabPosition, pClosable);
    }
  }

  /**
   * Gets the default flag if the morph components should be automatically put into a scroll bar if required and no scroll bar is contained already
   * outside the morph compnent.
   * @return the bDefaultAutoScroll
   */
  public static boolean isDefaultAutoScroll()
  {
    return bDefaultAutoScroll;
  }

  /**
   * Sets the default flag if the morph components should be automatically put into a scroll bar if required and no scroll bar is contained already
   * outside the morph compnent.
   * @param pAutoScroll pAutoScroll the bDefaultAutoScroll to set
   */
  public static void setDefaultAutoScroll(boolean pAutoScroll)
  {
    bDefaultAutoScroll = pAutoScroll;
  }

  /**
   * Gets the flag if the morph components should be automatically put into a scroll bar if required and no scroll bar is contained already
   * outside the morph compnent.
   * @return the bAutoScroll
   */
  public boolean isAutoScroll()
  {
    return bAutoScroll;
  }

  /**
   * Sets the flag if the morph components should be automatically put into a scroll bar if required and no scroll bar is contained already
   * outside the morph compnent.
   * @param pAutoScroll pAutoScroll the bAutoScroll to set
   */
  public void setAutoScroll(boolean pAutoScroll)
  {
    bAutoScroll = pAutoScroll;
  }

  /**
   * Default event handler to handle ok. The default behavior is to save the workscreen.
   *
   * @return the event handler to use
   */
  public ActionHandler eventOk()
  {
    return eventOk;
  }

  /**
   * Default event handler to handle cancel. The default behavior is to restore or reload the workscreen.
   *
   * @return the event handler to use
   */
  public ActionHandler eventCancel()
  {
    return eventCancel;
  }

  /**
   * Event handler to handle the event of pressing the next button of the MorphPanel.
   *
   * @return the event handler to use
   */
  public ActionHandler eventNext()
  {
    return eventNext;
  }

  /**
   * Event handler to handle the event of pressing the previous button of the MorphPanel.
   *
   * @return the event handler to use
   */
  public ActionHandler eventPrevious()
  {
    return eventPrevious;
  }

  /**
   * Default ok handler. This function saves the workscreen, if available.
   *
   * @throws Throwable if saving fails
   *
   * @see MorphPanel#eventOk()
   */
  public void doSave() throws Throwable
  {
    final IWorkScreen workScreen = getWorkScreen();
    if (workScreen != null)
    {

      workScreen.save();
    }
  }

  /**
   * Default cancel handler. This function restores the data books or reloads the workscreen.
   *
   * @throws Throwable if is impossible to make a reload
   *
   * @see MorphPanel#eventCancel()
   * @see #isRestoreInsteadOfReload()
   */
  public void doReload() throws Throwable
  {
    final IWorkScreen workScreen = getWorkScreen();

    if (restoreInsteadOfReload)
    {
      if (configuredNavigationDataBook != null)
      {
        // Restore mode restores the navigation data book and its data source, then the screen's
        // data source found by reflection. Failures of that lookup, including a null work screen,
        // are only logged.
        configuredNavigationDataBook.restoreAllRows();

        if (configuredNavigationDataBook.getDataSource() != null)
        {
          configuredNavigationDataBook.getDataSource().restoreAllDataBooks();
        }
      }

      try
      {
        IDataSource dataSource = (IDataSource)Reflective.call(workScreen, "getDataSource");
        dataSource.restoreAllDataBooks();
      }
      catch (Throwable e)
      {
        error(e);
      }
    }
    else if (workScreen != null)
    {
      // Reload needs a work screen; without one nothing happens.
      workScreen.reload();
    }
  }

  /**
   * Default next handler. This function does nothing, if the current page is the last one.
   * Otherwise it navigates one page to the right and calls
   * {@link MorphPanel#setSelectedIndex(int)}.
   *
   * @throws Throwable if the current component change
   *
   * @see MorphPanel#eventNext()
   * @see MorphPanel#getSelectedIndex()
   * @see MorphPanel#setSelectedIndex(int)
   */
  public void doNext() throws Throwable
  {
    // No wrap-around at the last page.
    if (getSelectedIndex() < getComponentCount() - 1)
    {
      setSelectedIndex(getSelectedIndex() + 1);
    }
  }

  /**
   * Default previous handler. This function does nothing, if the current page is the first one.
   * Otherwise it navigates one page to the left and calls
   * {@link MorphPanel#setSelectedIndex(int)}.
   *
   * @throws Throwable if the current component change
   *
   * @see MorphPanel#eventPrevious()
   * @see MorphPanel#getSelectedIndex()
   * @see MorphPanel#setSelectedIndex(int)
   */
  public void doPrevious() throws Throwable
  {
    if (getSelectedIndex() > 0)
    {
      setSelectedIndex(getSelectedIndex() - 1);
    }
  }

  /**
   * The Ok dialog action handler. Fires the ok event (not in design mode) and navigates to the first page.
   *
   * @throws Throwable if handling the event fails
   */
  public void doDialogOkPressed() throws Throwable
  {
    if ( !designMode)
    {
      fireEventOk();
    }

    // Always returns to page 0. In Inline or Popup mode with an overview, leaving a detail page
    // this way also fires cancel in setSelectedIndexIntern.
    setSelectedIndex(0);
  }

  /**
   * The Cancel dialog action handler. Fires the cancel event (not in design mode) and navigates to the first page.
   *
   * @throws Throwable if handling the event fails
   */
  public void doDialogCancelPressed() throws Throwable
  {
    if ( !designMode)
    {
      fireEventCancel();
    }

    setSelectedIndex(0);
  }

  /**
   * The Next dialog action handler. Fires the next event.
   *
   * @throws Throwable if handling the event fails
   */
  public void doDialogNextPressed() throws Throwable
  {
    fireEventNext();
  }

  /**
   * The Previous dialog action handler. Fires the previous event.
   *
   * @throws Throwable if handling the event fails
   */
  public void doDialogPreviousPressed() throws Throwable
  {
    fireEventPrevious();
  }

  /**
   * The navigation tab press action.
   * @param pEvent the event
   */
  public void doNavigationSelectIndex(UIActionEvent pEvent)
  {
    // The action command holds the page index set when the buttons were built.
    int index = Integer.parseInt(pEvent.getActionCommand());

    ((UIToggleButton)pEvent.getSource()).setSelected(true);
    setSelectedIndex(index);
  }

  /**
   * The tab closed action handler. Maps the internal index to the page index, forwards the event and
   * removes the page.
   * @param pEvent the ui event
   */
  public void doTabClosed(UITabsetEvent pEvent)
  {
    // Tab positions differ from page indexes when pages are hidden, so the index is mapped first.
    // The forwarded event carries the page index as both old and new index.
    int oldIndex = getIndexFromInternal(((UITabsetPanel)pEvent.getSource()).getUIResource(), pEvent.getOldIndex());

    if (oldIndex >= 0)
    {
      if (eventTabClosed != null)
      {
        eventTabClosed.dispatchEvent(new UITabsetEvent(pEvent.getSource(), pEvent.getId(), pEvent.getWhen(), pEvent.getModifiers(), oldIndex, oldIndex));
      }

      // Listeners see the page before it is removed.
      remove(oldIndex);
    }
  }

  /**
   * The tab moved action handler. Maps the internal indexes to the page indexes, moves the page and
   * forwards the event.
   * @param pEvent the ui event
   */
  public void doTabMoved(UITabsetEvent pEvent)
  {
    int oldIndex = getIndexFromInternal(((UITabsetPanel)pEvent.getSource()).getUIResource(), pEvent.getOldIndex());
    // Both indexes are mapped from the tabset's state after the move.
    int newIndex = getIndexFromInternal(((UITabsetPanel)pEvent.getSource()).getUIResource(), pEvent.getNewIndex());

    if (oldIndex >= 0 && newIndex >= 0)
    {
      // Title, icon and flags are read before remove drops them from the lists, then set again at
      // the new index. Each setter rebuilds the layout again.
      UIComponent comp = getComponent(oldIndex);
      String text = texts.get(oldIndex);
      IImage image = images.get(oldIndex);
      Boolean vis = visible.get(oldIndex);
      Boolean en = enabled.get(oldIndex);
      Boolean clos = closable.get(oldIndex);

      remove(oldIndex);

      add(comp, text, newIndex);

      setIconAt(newIndex, image);
      setVisibleAt(newIndex, vis);
      setEnabledAt(newIndex, en);
      setClosableAt(newIndex, clos);

      if (eventTabMoved != null)
      {
        eventTabMoved.dispatchEvent(new UITabsetEvent(pEvent.getSource(), pEvent.getId(), pEvent.getWhen(), pEvent.getModifiers(), oldIndex, newIndex));
      }
    }
  }

  /**
   * Fire the ok event action. Without own listeners, the workscreen is saved.
   */
  public void fireEventOk()
  {
    if (eventOk != null)
    {
      eventOk.dispatchEvent(new UIActionEvent(this, UIActionEvent.ACTION_PERFORMED, System.currentTimeMillis(), 0, Dialog.ButtonMode.Ok.name()));
    }
  }

  /**
   * Fire the cancel event action. Without own listeners, the workscreen is restored or reloaded.
   */
  public void fireEventCancel()
  {
    if (eventCancel != null)
    {
      eventCancel.dispatchEvent(new UIActionEvent(this, UIActionEvent.ACTION_PERFORMED, System.currentTimeMillis(), 0, Dialog.ButtonMode.Cancel.name()));
    }
  }

  /**
   * Fire the next event action. Without own listeners, the next page is selected.
   */
  public void fireEventNext()
  {
    if (eventNext != null)
    {
      eventNext.dispatchEvent(new UIActionEvent(this, UIActionEvent.ACTION_PERFORMED, System.currentTimeMillis(), 0, nextButton.getActionCommand()));
    }
  }

  /**
   * Fire the previous event action. Without own listeners, the previous page is selected.
   */
  public void fireEventPrevious()
  {
    if (eventPrevious != null)
    {
      eventPrevious.dispatchEvent(new UIActionEvent(this, UIActionEvent.ACTION_PERFORMED, System.currentTimeMillis(), 0, previousButton.getActionCommand()));
    }
  }
}
