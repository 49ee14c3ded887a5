package com.obnodor.visionx.wizards.customizer;

import com.obnodor.rad.model.remote.RemoteDataBook;
import com.obnodor.rad.ui.swing.impl.SwingImage;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.util.type.FileUtil;
import com.obnodor.util.type.ImageUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.AbstractVisionX;
import com.obnodor.visionx.DropManager;
import com.obnodor.visionx.VisionX;
import com.obnodor.visionx.VisionXUtil;
import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardPage;
import com.obnodor.visionx.wizards.ColorChooserWizard;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JSlider;

import jvx.rad.genui.IFontAwesome;
import jvx.rad.genui.UIColor;
import jvx.rad.genui.UIComponent;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UICustomComponent;
import jvx.rad.genui.component.UIIcon;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.component.UITextField;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.container.UIScrollPanel;
import jvx.rad.genui.container.UITabsetPanel;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.genui.layout.UIFlowLayout;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.io.FileHandle;
import jvx.rad.io.IFileHandle;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.condition.Equals;
import jvx.rad.ui.IColor;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.IImage;
import jvx.rad.ui.component.IButton;
import jvx.rad.ui.event.UIActionEvent;
import jvx.rad.ui.event.UIKeyEvent;
import jvx.rad.ui.event.UIMouseEvent;

/**
 * Page to choose an image.
 * 
 * @see Wizard
 * @see WizardPage
 */
public class ImageChooserPage extends WizardPage
{

  /** The image databook. */
  private RemoteDataBook imageBook;

  /** The external image databook. */
  private IDataBook externalImageBook;

  /** The form layout. */
  private UIFormLayout formLayout = new UIFormLayout();

  /** The main tabset panel. */
  private UITabsetPanel tabsetPanel = new UITabsetPanel();

  /** The application image panel. */
  private UIScrollPanel applicationImagesPanel;

  /** The library image panel. */
  private UIScrollPanel libraryImagesPanel;

  /** The font awesome image panel. */
  private UIScrollPanel fontAwesomeScrollPanel;

  /** The external images panel. */
  private UIPanel externalImagesPanel = new UIPanel();

  /** Label to describe search field. */
  private UILabel searchLabel = new UILabel();

  /** The search field. */
  private UITextField searchField = new UITextField();

  /** Upload button. */
  private UIButton uploadButton = new UIButton();

  /** The size slider. */
  JSlider sizeSlider = new JSlider(0, 8, 64, 16);

  /** The actual page for fontawesome selection. */
  private UIPanel fontAwesomePage = new UIPanel();

  /** The border layout for the fontawesomepanel. */
  private UIBorderLayout borderLayout = new UIBorderLayout();

  /** The icon to show the selected color. */
  private UIIcon colorIcon = new UIIcon();

  /** The search string as were used during the last call to {@link #refreshImages()}. */
  private String previousSearchText;

  /** The current directory of the images. */
  private String currentDirectory;

  /** The selected panel. */
  private UIPanel selectedPanel = null;

  /** Size of the actual selected icon. */
  int iconSize = 16;

  /** Color of the actual selected icon. */
  private IColor selectedColor = UIColor.black;

  /**
   * Creates a new instance of <code>ImageChooserPage</code>.
   * 
   * @param pWizard A wizard.
   */
  public ImageChooserPage(Wizard pWizard)
  {
    // Wires the page's controls, builds the tab layout and fetches the "images" and
    // "externalImages" books, which every refresh and upload below relies on.
    super(pWizard);

    setName("Choose Image");

    // The cast is needed because the page uses mem filter and writeback switches on this book.
    imageBook = (RemoteDataBook)getWizardManager().getDataBook("images");
    externalImageBook = getWizardManager().getDataBook("externalImages");

    searchLabel.setText("Search");

    searchField.eventKeyReleased().addListener(this, "doKeyReleased");

    uploadButton.setBackground(null);
    uploadButton.eventAction().addListener(this, "doUpload");

    applicationImagesPanel = createScrollPanel();
    libraryImagesPanel = createScrollPanel();
    fontAwesomeScrollPanel = createScrollPanel();

    UIBorderLayout bl = new UIBorderLayout();
    bl.setMargins(0, 0, 0, 0);
    externalImagesPanel.setLayout(bl);
    externalImagesPanel.setPreferredSize(applicationImagesPanel.getPreferredSize());

    sizeSlider.setMajorTickSpacing(4);
    sizeSlider.setMinorTickSpacing(1);
    sizeSlider.setSnapToTicks(true);
    sizeSlider.setPaintTicks(true);
    sizeSlider.setPaintLabels(true);
    sizeSlider.setFocusable(false);
    // The slider runs from 8 to 64 and starts at 16, the same default that iconSize and
    // doClearColor use, so a size of 16 adds no size suffix to icon names.
    sizeSlider.addChangeListener(new ImageSliderChangeListener(this));

    colorIcon.eventMouseClicked().addListener(this, "doShowColor");

    VisionXUtil.setShowHandCursorOnMouseOver(colorIcon);

    UIBorderLayout blColor = new UIBorderLayout();
    blColor.setMargins(1, 1, 1, 1);

    UIPanel colorPanel = new UIPanel();
    colorPanel.setLayout(blColor);
    colorPanel.setBackground(UIColor.gray);
    colorPanel.setPreferredSize(26, 26);
    colorPanel.add(colorIcon, "Center");

    UIButton btnReset = new UIButton();
    btnReset.setMargins(2, 1, 1, 1);
    btnReset.setToolTipText("Reset");
    btnReset.setImage(UIImage.getImage("/com/obnodor/visionx/designer/images/reset.png"));
    btnReset.setFocusable(false);
    btnReset.setBackground(null);
    btnReset.setBorderOnMouseEntered(true);
    btnReset.eventAction().addListener(this, "doClearColor");

    UIFormLayout flSliderPanel = new UIFormLayout();
    flSliderPanel.setMargins(5, 3, 10, 5);

    UICustomComponent uiSlider = new UICustomComponent(sizeSlider);

    UIPanel sliderPanel = new UIPanel();
    sliderPanel.setLayout(flSliderPanel);
    sliderPanel.add(btnReset, flSliderPanel.getConstraints(flSliderPanel.createAnchor(flSliderPanel.getTopMarginAnchor(), 6),
                                                           null, null, flSliderPanel.getRightMarginAnchor()));
    // The color swatch is anchored 20 pixels left of the reset button, and the slider ends 12
    // pixels left of the swatch, so the reset button must be added first.
    sliderPanel.add(colorPanel, flSliderPanel.getConstraints(flSliderPanel.createAnchor(flSliderPanel.getTopMarginAnchor(), 3),
                                                             null, null,
                                                             flSliderPanel.createAnchor(flSliderPanel.getConstraints(btnReset).getLeftAnchor(),
                                                                                                                     -20)));
    sliderPanel.add(uiSlider, flSliderPanel.getConstraints(flSliderPanel.getTopMarginAnchor(),
                                                           flSliderPanel.getLeftMarginAnchor(),
                                                           flSliderPanel.getBottomMarginAnchor(),
                                                           flSliderPanel.createAnchor(flSliderPanel.getConstraints(colorPanel).getLeftAnchor(),
                                                                                      -12)));

    fontAwesomePage.setLayout(borderLayout);
    fontAwesomePage.add(sliderPanel, "North");
    fontAwesomePage.add(fontAwesomeScrollPanel, "Center");

    tabsetPanel.add(applicationImagesPanel, "Application images");
    tabsetPanel.add(libraryImagesPanel, "Image library");

    //New FontAwesomePage
    tabsetPanel.add(fontAwesomePage, "Font Awesome");

    setLayout(formLayout);
    add(searchLabel, formLayout.getConstraints(0, 0));
    add(searchField, formLayout.getConstraints(1, 0, -2, 0));
    add(uploadButton, formLayout.getVCenterConstraints(-1, 0));
    add(tabsetPanel, formLayout.getConstraints(0, 1, -1, -1));

    setPreferredSize(571, 330);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void activatePage()
  {
    // Clears per-visit state so a directory from an earlier visit is never reused before the
    // images are read again.
    currentDirectory = null;

    searchField.setText("");

    sizeSlider.setValue(iconSize);
    colorIcon.setBackground(selectedColor);

    // In don't-save mode uploads stay in memory only, so the mem filter is turned on to keep those
    // rows across later refreshes.
    if (isDontSave()) 
    {
      uploadButton.setText("Choose Image...");
      imageBook.setMemFilter(true);
    }
    else 
    {
      uploadButton.setText("Add Image...");
    }

    // Forces a reload so the page starts from the current contents of the book.
    refreshImages(true);

    AbstractVisionX visionX = getWizardManager().getVisionX();

    if (visionX instanceof VisionX) 
    {
      DropManager dropManager = ((VisionX)visionX).getDropManager();

      // Dropping an image file on the page or on the search field goes through the same path as
      // the upload button.
      dropManager.addTarget(this, this, "doAfterUpload", "png", "jpg", "gif", "bmp", "tif");
      dropManager.addTarget(searchField, this, "doAfterUpload", "png", "jpg", "gif", "bmp", "tif");
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void cancelPage() throws Throwable
  {
    // Drop targets added in activatePage are removed here and in finishPage so they do not outlive
    // the page.
    AbstractVisionX visionX = getWizardManager().getVisionX();

    if (visionX instanceof VisionX) 
    {
      ((VisionX)visionX).getDropManager().removeAllTargets();
    }

    super.cancelPage();

    // Undoes the mem filter set in activatePage. This must come after the super call, as in
    // finishPage.
    if (isDontSave()) 
    {
      imageBook.setMemFilter(false);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isFinishAllowed() throws Exception
  {
    // Finishing needs a selected thumbnail; every refresh clears the selection.
    return selectedPanel != null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void finishPage() throws Throwable
  {
    AbstractVisionX visionX = getWizardManager().getVisionX();

    if (visionX instanceof VisionX) 
    {
      ((VisionX)visionX).getDropManager().removeAllTargets();
    }

    super.finishPage();

    if (isDontSave()) 
    {
      imageBook.setMemFilter(false);
    }
  }

  /**
   * Creates a new scroll panel.
   *
   * @return the new scroll panel.
   */
  private UIScrollPanel createScrollPanel()
  {
    // Thumbnails wrap from the top left with no gaps, so each one's own 4 pixel margins are the
    // only space between them.
    UIFlowLayout flowLayout = new UIFlowLayout();
    flowLayout.setHorizontalAlignment(UIFlowLayout.ALIGN_LEFT);
    flowLayout.setVerticalAlignment(UIFlowLayout.ALIGN_TOP);
    flowLayout.setComponentAlignment(UIFlowLayout.ALIGN_STRETCH);
    flowLayout.setHorizontalGap(0);
    flowLayout.setVerticalGap(0);
    flowLayout.setAutoWrap(true);

    UIScrollPanel scrollPanel = new UIScrollPanel(flowLayout);
    scrollPanel.setBackground(UIColor.white);
    scrollPanel.setPreferredSize(380, 218);

    return scrollPanel;
  }

  /**
   * Gets the binary data of the selected image.
   * 
   * @return The binary data of the selected image or <code>null</code> if no image is selected.
   */
  public IImage getSelectedImage()
  {
    if (selectedPanel == null)
    {
      return null;
    }
    else
    {
      // Uploaded or external images are stored on the panel, because a lookup by name alone would
      // not find them; other images are loaded by name.
      UIImage image = (UIImage)selectedPanel.getObject("image");
      if (image != null)
      {
        return image;
      }
      return UIImage.getImage(selectedPanel.getName());
    }
  }

  /**
   * Gets the resourcename of the selected image.
   * 
   * @return the resourcename of the selected image or <code>null</code> if no image is selected.
   */
  public String getSelectedImageName()
  {
    if (selectedPanel == null)
    {
      return null;
    }
    else
    {
      return selectedPanel.getName();
    }
  }

  /**
   * Refreshes the images.
   */
  public void refreshImages()
  {
    refreshImages(false);
  }

  /**
   * Refreshes the images.
   *
   * @param forceReload if <code>true</code> forces the image book to reload its data.
   */
  public void refreshImages(boolean forceReload)
  {
    // The selected tab indices are read before the panels are emptied and restored in the finally
    // block, so a refresh, even one that fails partway, keeps the user on the same tab.
    int selectedIndex = tabsetPanel.getSelectedIndex();
    int externalDirectoryIndex = -1;

    //if external directory is used, a second tabpanel is in externalImagesPanel
    if (externalImagesPanel.getComponentCount() > 0 && externalImagesPanel.getComponent(0) instanceof UITabsetPanel)
    {
      externalDirectoryIndex = ((UITabsetPanel)externalImagesPanel.getComponent(0)).getSelectedIndex();
    }

    try
    {
      applicationImagesPanel.removeAll();
      libraryImagesPanel.removeAll();
      fontAwesomeScrollPanel.removeAll();
      externalImagesPanel.removeAll();

      // Every thumbnail is rebuilt, so the old selection no longer refers to a shown panel.
      selectedPanel = null;

      ArrayUtil<String> extensionFilter;
      String filter = (String)getWizardData("IMAGECHOOSER_FILETYPES");

      if (filter != null)
      {
        filter = filter.toLowerCase();

        // For example, "PNG,gif" gives the list png and gif; extensions are compared in lower
        // case.
        extensionFilter = StringUtil.separateList(filter, ",", true);
      }
      else
      {
        extensionFilter = null;
      }

      String[] mapNames = UIImage.getImageMappingNames();

      Arrays.sort(mapNames);

      for (String mapName : mapNames)
      {
        if (matchesFilter(extensionFilter, UIImage.getImageMapping(mapName)))
        {
          libraryImagesPanel.add(createImageComponent(mapName, false));
        }
      }

      try
      {
        // With the mem filter on, the book keeps unsaved in-memory rows, so it is only reloaded
        // when the caller forces it.
        if (!imageBook.isMemFilter() || forceReload)
        {
          imageBook.reload();
          imageBook.fetchAll();
        }

        currentDirectory = null;

        IDataRow row;
        String resourceName;
        UIImage image;

        for (int idx = 0; idx < imageBook.getRowCount(); idx++)
        {
          row = imageBook.getDataRow(idx);

          resourceName = row.getValueAsString("RESOURCENAME");

          // The directory of the first row is taken as the application image directory.
          // processResourceUpdate uses it to place bare file names.
          if (currentDirectory == null)
          {
            currentDirectory = FileUtil.getDirectory(resourceName);
          }

          if (matchesFilter(extensionFilter, resourceName))
          {
            // Rows saved in don't-save mode carry their image in TEMP_THUMBNAIL. The full image is
            // kept on the panel so getSelectedImage can return it.
            image = (UIImage)row.getValue("TEMP_THUMBNAIL");
            if (image != null)
            {
              UIComponent uiPanel = createThumbnailPanel(null, resourceName, resizeImage(image,
                                                                                         64,
                                                                                         64,
                                                                                         true),
                                                         true);
              uiPanel.putObject("image", image);

              applicationImagesPanel.add(uiPanel);
            }
            else
            {
              applicationImagesPanel.add(createImageComponent(resourceName, true));
            }
          }
        }
      }
      catch (ModelException me)
      {
        error(me);
      }

      try
      {
        Field[] fields = IFontAwesome.class.getDeclaredFields();
        Field field;
        String name;

        for (int idx = 0; idx < fields.length; idx++)
        {
          field = fields[idx];

          name = (String)field.get(null);

          // Names that already contain ";" are skipped. Size and color parameters are added only
          // when they differ from the defaults of 16 and black, so the default name stays plain.
          if (!name.contains(";") && matchesFilter(null, UIImage.getImageMapping(name)))
          {
            if (iconSize != 16)
            {
              name += ";size=" + iconSize;
            }

            if (!UIColor.black.equals(selectedColor))
            {
              name += ";color=" + UIColor.toHex(selectedColor);
            }

            fontAwesomeScrollPanel.add(createImageComponent(name, false));
          }
        }
      }
      catch (Exception e)
      {
        error(e);
      }

      try
      {
        externalImageBook.reload();
        externalImageBook.fetchAll();

        ArrayUtil<String> libNames = new ArrayUtil<String>();
        HashMap<String, IContainer> containerMap = new HashMap<String, IContainer>();

        IDataRow row;
        UIComponent uiPanel;
        String libName;
        String resourceName;
        IContainer container;

        int count = externalImageBook.getRowCount();

        for (int idx = 0; idx < count; idx++)
        {
          row = externalImageBook.getDataRow(idx);

          libName = row.getValueAsString("LIBNAME");
          // One scroll panel is kept per library, created the first time its name appears. A
          // library whose images are all filtered out still gets a panel.
          container = containerMap.get(libName);

          if (container == null)
          {
            container = createScrollPanel();
            libNames.add(libName);
            containerMap.put(libName, container);
          }

          resourceName = row.getValueAsString("FILENAME");

          if (matchesFilter(extensionFilter, resourceName))
          {
            uiPanel = createThumbnailPanel(row.getValueAsString("NAME"),
                                           null,
                                           new UIImage(resourceName, (byte[])row.getValue("IMAGE")),
                                           false);
            // The row index is stored on the panel so processResourceUpdate can find the data row
            // again. It is only valid until the next reload of the external book.
            uiPanel.putObject("ROW", idx);

            container.add(uiPanel);
          }
        }

        // With several libraries, a nested tabset shows one tab per library, sorted by name. With
        // one library its panel is shown directly, and with none the external tab is removed.
        if (libNames.size() > 1)
        {
          Collections.sort(libNames);

          UITabsetPanel tabPanel = new UITabsetPanel();
          tabPanel.setTabPlacement(UITabsetPanel.PLACEMENT_LEFT);

          IContainer subPanel;

          for (Iterator<String> it = libNames.iterator(); it.hasNext();)
          {
            libName = it.next();

            subPanel = containerMap.get(libName);
            tabPanel.add(subPanel, libName);
          }

          tabPanel.setSelectedIndex(0);

          externalImagesPanel.add(tabPanel);

          tabsetPanel.add(externalImagesPanel, "External images");
        }
        else if (libNames.size() > 0)
        {
          externalImagesPanel.add(containerMap.get(libNames.get(0)));

          tabsetPanel.add(externalImagesPanel, "External images");
        }
        else
        {
          tabsetPanel.remove(externalImagesPanel);
        }
      }
      catch (ModelException e)
      {
        error(e);
      }

      // Stored so doKeyReleased refreshes only when the search text has really changed.
      previousSearchText = searchField.getText();
    }
    finally
    {
      tabsetPanel.setSelectedIndexIfExists(selectedIndex);

      if (externalDirectoryIndex >= 0)
      {
        if (externalImagesPanel.getComponentCount() > 0 && externalImagesPanel.getComponent(0) instanceof UITabsetPanel)
        {
          ((UITabsetPanel)externalImagesPanel.getComponent(0)).setSelectedIndexIfExists(externalDirectoryIndex);
        }
      }
    }

    notifyRepaint();
  }

  /**
   * Tests if an image should be shown.
   *
   * @param extensionFilter file extension filters or null.
   * @param resourceName the resource name to test.
   * @return <code>true</code> if image matches filters, <code>false</code> if not.
   */
  private boolean matchesFilter(List<String> extensionFilter, String resourceName)
  {
    // Resources under a "/visionx/" path are hidden unless they lie under "/app/visionx/".
    if (resourceName != null && resourceName.contains("/visionx/"))
    {
      if (!resourceName.startsWith("/app/visionx/"))
      {
        return false;
      }
    }

    String ext;

    if (extensionFilter != null)
    {
      ext = FileUtil.getExtension(resourceName);
      if (ext != null)
      {
        ext = ext.toLowerCase();
      }
      else
      {
        // A name with no extension gets "?", so it fails any filter unless "?" is listed. When no
        // filter is given, ext stays null and every extension passes.
        ext = "?";
      }
    }
    else
    {
      ext = null;
    }

    // The search text matches anywhere in the name, ignoring case. For example, "arr" matches
    // "/images/Arrow.png".
    return (StringUtil.isEmpty(searchField.getText()) || StringUtil.like(resourceName.toLowerCase(),
                                                                         "*" + searchField.getText()
                                                                                      .toLowerCase() + "*"))
           && (extensionFilter == null
               || ext == null
               || extensionFilter.indexOf(ext) >= 0);
  }

  /**
   * Creates an image component.
   *
   * @param resourceName name of the resource.
   * @param deletable if <code>true</code> a delete button will be displayed on mouse over and the image is specially highlighted.
   * @return the image component.
   */
  private IComponent createImageComponent(String resourceName, boolean deletable)
  {
    IImage image;
    // Font Awesome images are used as they are because their size comes from the name. All other
    // images are scaled to fit 64x64.
    if (VisionXUtil.isFontAwesome(resourceName))
    {
      image = UIImage.getImage(resourceName);
    }
    else
    {
      image = resizeImage(UIImage.getImage(resourceName), 64, 64, true);
    }

    return createThumbnailPanel(null, resourceName, image, deletable);
  }

  /**
   * Creates a complete thumbnail panel. This includes also the image itself, a text describing the image and a delete button.
   *
   * @param imageText the text to display.
   * @param resourceName name of the resource (used for delete button).
   * @param image the image to display.
   * @param deletable if <code>true</code> a delete button will be displayed on mouse over and the image is specially highlighted.
   * @return the thumbnail panel.
   */
  private UIComponent createThumbnailPanel(String imageText, String resourceName, IImage image, boolean deletable)
  {
    UIIcon uiIcon = new UIIcon();
    uiIcon.setPreferredSize(64, 64);
    uiIcon.setHorizontalAlignment(UIIcon.ALIGN_CENTER);
    uiIcon.setVerticalAlignment(UIIcon.ALIGN_CENTER);
    uiIcon.setBackground(null);
    uiIcon.setImage(image);

    UILabel uiLabel = new UILabel();
    uiLabel.setHorizontalAlignment(UILabel.ALIGN_CENTER);
    uiLabel.setText(imageText != null ? VisionXUtil.formatImageName(imageText)
                                      : VisionXUtil.formatImageName(image));
    uiLabel.setPreferredSize(80, 20);
    uiLabel.setToolTipText(uiLabel.getText());

    UIFormLayout uiLayout = new UIFormLayout();
    uiLayout.setMargins(4, 4, 4, 4);
    uiLayout.setVerticalGap(0);

    UIButton uiButton = new UIButton();
    uiButton.setMargins(0, 0, 0, 0);
    uiButton.setBorderPainted(false);
    uiButton.setImage(UIImage.getImage("/com/obnodor/rad/ui/swing/ext/images/tabclose.png"));
    uiButton.setMouseOverImage(UIImage.getImage("/com/obnodor/rad/ui/swing/ext/images/tabclose_over.png"));
    uiButton.setPressedImage(UIImage.getImage("/com/obnodor/rad/ui/swing/ext/images/tabclose_press.png"));
    uiButton.eventAction().addListener(this, "doDelete");
    uiButton.setVisible(false);

    // The panel name is the resource name, or the image name when none is given, as for external
    // images. The selection methods return this name.
    String name = resourceName != null ? resourceName : image.getImageName();

    // Only deletable panels get an action command. doHighlight shows the delete button only when
    // the command is set, and doDelete uses it as the resource name.
    if (deletable)
    {
      uiButton.setActionCommand(name);
    }

    UIPanel uiPanel = new UIPanel();
    uiPanel.setName(name);
    uiPanel.setLayout(uiLayout);
    uiPanel.setBackground(null);
    // The order of adds matters: the four spacers must be components 0 to 3, which
    // setContainerColor colors as the selection border, and the button must be component 4, which
    // doHighlight looks up by index.
    uiPanel.add(createSpacer(), uiLayout.getConstraints(uiLayout.getTopAnchor(),
                                                        uiLayout.getLeftAnchor(),
                                                        null,
                                                        uiLayout.getRightAnchor()));
    uiPanel.add(createSpacer(), uiLayout.getConstraints(null,
                                                        uiLayout.getLeftAnchor(),
                                                        uiLayout.getBottomAnchor(),
                                                        uiLayout.getRightAnchor()));
    uiPanel.add(createSpacer(), uiLayout.getConstraints(uiLayout.getTopAnchor(),
                                                        uiLayout.getLeftAnchor(),
                                                        uiLayout.getBottomAnchor(),
                                                        null));
    uiPanel.add(createSpacer(), uiLayout.getConstraints(uiLayout.getTopAnchor(),
                                                        null,
                                                        uiLayout.getBottomAnchor(),
                                                        uiLayout.getRightAnchor()));
    uiPanel.add(uiButton, uiLayout.getConstraints(uiLayout.getTopAnchor(),
                                                  null,
                                                  null,
                                                  uiLayout.getRightAnchor()));
    // The icon fills all rows but the last, and the label sits in the last row.
    uiPanel.add(uiIcon, uiLayout.getConstraints(0, 0, -1, -2));
    uiPanel.add(uiLabel, uiLayout.getConstraints(0, -1, -1, -1));
    uiPanel.eventMouseEntered().addListener(this, "doHighlight");
    uiPanel.eventMouseExited().addListener(this, "doHighlight");

    uiLabel.eventMouseEntered().addListener(this, "doHighlight");
    uiLabel.eventMouseExited().addListener(this, "doHighlight");

    uiButton.eventMouseEntered().addListener(this, "doHighlight");
    uiButton.eventMouseExited().addListener(this, "doHighlight");

    uiPanel.eventMousePressed().addListener(this, "doSelect");
    uiLabel.eventMousePressed().addListener(this, "doSelect");

    return uiPanel;
  }

  /**
   * Creates a spacer used to define the area where the image border is shown.
   *
   * @return the spacer component.
   */
  private IComponent createSpacer()
  {
    UIPanel uiPanel = new UIPanel(null);
    uiPanel.setBackground(null);
    uiPanel.setPreferredSize(1, 1);
    return uiPanel;
  }

  /**
   * Sets the color for all the different spacer components (thus creates a border around the center image).
   *
   * @param uiContainer the component stack.
   * @param color the color to set.
   */
  private void setContainerColor(IContainer uiContainer, IColor color)
  {
    // Only works on panels built by createThumbnailPanel, whose first four components are the
    // border spacers.
    uiContainer.getComponent(0).setBackground(color);
    uiContainer.getComponent(1).setBackground(color);
    uiContainer.getComponent(2).setBackground(color);
    uiContainer.getComponent(3).setBackground(color);
  }

  /**
   * Resizes the given image centered.
   *
   * @param pSourceImage the image to resize.
   * @param pDestWidth target width.
   * @param pDestHeight target height.
   * @param pKeepAspectRatio keep the aspect ratio.
   * @return the new image
   * @throws IllegalArgumentException if the image resource is not an {@link ImageIcon}.
   */
  public static IImage resizeImage(IImage pSourceImage, int pDestWidth, int pDestHeight, boolean pKeepAspectRatio)
  {
    // A null image gives null, so callers can pass the result of a failed lookup.
    if (pSourceImage == null)
    {
      return null;
    }

    // Get the image
    if (pSourceImage.getResource() instanceof ImageIcon)
    {
      return new SwingImage(pSourceImage.getImageName(),
                            ImageUtil.getScaledIcon((ImageIcon)pSourceImage.getResource(),
                                                    pDestWidth,
                                                    pDestHeight,
                                                    pKeepAspectRatio));
    }
    // Unsupported image resource
    else
    {
      // Only Swing ImageIcon resources can be scaled here; any other resource type throws.
      throw new IllegalArgumentException("Only Awt Images are supported!");
    }
  }

  /**
   * Signals the server to clear its cache for a given image resource. This call must be done in any code which saves image resources to
   * the image directory/database!
   * 
   * @param pResourceName resource name of the image resource.
   * @throws Throwable if technical problem occurs.
   */
  private void clearServerImageCache(String pResourceName) throws Throwable
  {
    Object[] params = new Object[] { pResourceName };

    getWizardManager().getVisionX().getConnection().call("resourceAccess", "clearImageCache", params);
  }

  /**
   * Saves the uploaded image.
   * 
   * @throws Throwable if technical problem occurs.
   */
  private void saveUploadedImage() throws Throwable
  {
    String name = (String)getWizardData("UPLOADED_FILENAME");
    // An existing row with the same resource name is overwritten, and the client and server image
    // caches are cleared first so the old image is not shown again.
    int index = imageBook.searchNext(new Equals("RESOURCENAME", name));

    if (index >= 0)
    {
      imageBook.setSelectedRow(index);

      UIImage.clearImage(name);

      // Clear server cache
      clearServerImageCache(name);
    }
    else
    {
      imageBook.insert(false);
    }

    IFileHandle fh = (IFileHandle)getWizardData("UPLOADED_IMAGE");

    imageBook.setValue("RESOURCENAME", name);
    imageBook.setValue("IMAGE", FileUtil.getContent(fh.getInputStream()));

    if (isDontSave()) 
    {
      // In don't-save mode the row is stored only in the book's memory, with the image in
      // TEMP_THUMBNAIL. Writeback is turned back on even if the save fails.
      imageBook.setWritebackEnabled(false);

      try
      {
        imageBook.setValue("TEMP_THUMBNAIL", new UIImage(name, (byte[])imageBook.getValue("IMAGE")));
        imageBook.saveSelectedRow();
      }
      finally 
      {
        imageBook.setWritebackEnabled(true);
      }
    }
    else
    {
      imageBook.saveSelectedRow();
    }
  }

  /**
   * Method called during action performed.
   * 
   * @param pSelectedSource the source to select.
   * @throws Throwable if any technical problem occurs.
   */
  private void selectImage(IComponent pSelectedSource) throws Throwable
  {
    // The border is moved from the old selection to the new one. A label forwards the click to its
    // parent thumbnail panel.
    if (selectedPanel != null)
    {
      setContainerColor(selectedPanel, null);
    }

    UIPanel oldPanel = selectedPanel;

    if (pSelectedSource instanceof UILabel)
    {
      selectedPanel = (UIPanel)pSelectedSource.getParent();
    }
    else
    {
      selectedPanel = (UIPanel)pSelectedSource;
    }

    if (selectedPanel != null)
    {
      setContainerColor(selectedPanel, UIColor.gray);
    }

    // Pressing the already selected thumbnail again finishes the wizard, so a second press on one
    // image chooses it.
    if (oldPanel == selectedPanel)
    {
      getWizardFrame().finishWizard();
    }

    notifyRepaint();
  }

  /**
   * Whether to save uploaded image in database.
   * 
   * @return Whether to save uploaded image in database.
   */
  private boolean isDontSave()
  {
    return Boolean.TRUE.equals(getWizardData("IMAGECHOOSER_DONTSAVE"));
  }

  /**
   * Method to be called if the selected external resource is modified.
   *
   * @throws Throwable if any technical problem occurs.
   */
  public void processResourceUpdate() throws Throwable
  {
    if (selectedPanel != null)
    {
      Integer row = (Integer)selectedPanel.getObject("ROW");

      if (row != null)
      {
        IDataRow dataRow = externalImageBook.getDataRow(row);

        String fileName = dataRow.getValueAsString("FILENAME");
        String name = fileName;

        // A bare file name is placed in the application image directory. Without one, it goes
        // under the package path: package "com.app" and "logo.png" give
        // "/com/app/images/logo.png".
        if (fileName.indexOf("/") < 0)
        {
          if (currentDirectory != null)
          {
            name = currentDirectory + "/" + fileName;
          }
          else
          {
            String appName = getWizardManager().getDataBook("applications").getValueAsString("PACKAGE");

            if (!StringUtil.isEmpty(appName))
            {
              String dir = "/" + StringUtil.replace(appName, ".", "/");

              name = dir + "/images/" + fileName;
            }
          }
        }

        setWizardData("UPLOADED_IMAGE", new FileHandle(fileName, (byte[])dataRow.getValue("IMAGE")));
        setWizardData("UPLOADED_FILENAME", name);

        // The data is passed through the same wizard data keys that an upload uses, so
        // saveUploadedImage handles both.
        saveUploadedImage();

        // The panel is renamed so the selection reports the resource name it was saved under.
        selectedPanel.setName(name);
      }
    }
  }

  /**
   * Method called during key release.
   *
   * @param pEvent UI event.
   */
  public void doKeyReleased(UIKeyEvent pEvent)
  {
    // Key releases that do not change the text, such as arrow keys, do not trigger a rebuild.
    if (!CommonUtil.equals(searchField.getText(), previousSearchText))
    {
      refreshImages();
    }
  }

  /**
   * Method for color chooser button mouse pressed.
   * 
   * @throws Throwable if any technical problem occurs.
   */
  public void doShowColor() throws Throwable
  {
    HashMap params = new HashMap();
    params.put("COLORCHOOSER_COLOR", getForeground());

    // The new color is read back when the color chooser window closes.
    getWizardManager().showWizard(ColorChooserWizard.class, params, false).eventWizardFrameClosed().addListener(this, "doChangeColor");
  }

  /**
   * Method for change icon color.
   * 
   * @throws Throwable if any technical problem occurs.
   */
  public void doChangeColor() throws Throwable
  {
    // Check if selection was made
    IColor color = (IColor)getWizardManager().getWizardData("COLORCHOOSER_COLOR");

    // A null result means the chooser was closed without a choice, so the current color is kept.
    if (color != null)
    {
      selectedColor = color;
      colorIcon.setBackground(selectedColor);

      refreshImages();
    }
  }

  /**
   * Method for fontawesome reset button mouse pressed.
   */
  public void doClearColor()
  {
    // Restores the defaults of size 16 and black, which produce plain icon names.
    iconSize = 16;
    sizeSlider.setValue(iconSize);

    selectedColor = UIColor.black;
    colorIcon.setBackground(selectedColor);

    refreshImages();
  }

  /**
   * Method used to set highlight color of thumbnail panel.
   *
   * @param pEvent UI event.
   */
  public void doHighlight(UIMouseEvent pEvent)
  {
    // highlight while the mouse is over the thumbnail
    boolean highlight = pEvent.getId() == UIMouseEvent.MOUSE_ENTERED;
    IContainer uiPanel;
    UIButton uiButton;

    // The source may be the thumbnail panel, its delete button, or its label, and each leads to
    // the same panel and button.
    if (pEvent.getSource() instanceof IContainer)
    {
      uiPanel = (IContainer)pEvent.getSource();
      uiButton = (UIButton)uiPanel.getComponent(4);
    }
    else if (pEvent.getSource() instanceof IButton)
    {
      uiButton = (UIButton)pEvent.getSource();
      uiPanel = uiButton.getParent();
    }
    else
    {
      uiPanel = pEvent.getSource().getParent();
      uiButton = (UIButton)uiPanel.getComponent(4);
    }

    uiButton.setVisible(highlight && !StringUtil.isEmpty(uiButton.getActionCommand()));

    if (highlight)
    {
      uiPanel.setBackground(UIColor.controlMandatoryBackground);
    }
    else
    {
      uiPanel.setBackground(null);
    }
  }

  /**
   * Method called during mouse pressed.
   *
   * @param pEvent UI event.
   * @throws Throwable if any technical problem occurs.
   */
  public void doSelect(UIMouseEvent pEvent) throws Throwable
  {
    selectImage(pEvent.getSource());
  }

  /**
   * Method for upload button mouse pressed.
   * 
   * @throws Throwable if any technical problem occurs.
   */
  public void doUpload() throws Throwable
  {
    getWizardManager().getVisionX().getLauncher().getFileHandle(this, "doAfterUpload", "Choose an image");
  }

  /**
   * Method for image chooser result.
   * 
   * @param pHandle result.
   * @throws Throwable if any technical problem occurs.
   */
  public void doAfterUpload(IFileHandle pHandle) throws Throwable
  {
    String fileName;

    boolean isDontSave = isDontSave();

    // In don't-save mode every upload is named "thumbnail." plus its extension, and the replace
    // question is skipped.
    if (isDontSave) 
    {
      fileName = "thumbnail." + FileUtil.getExtension(pHandle.getFileName());
    }
    else
    {
      // With no images yet, the path is built from the application package. Otherwise the file
      // goes next to the first image: "/com/app/images/a.png" and "b.png" give
      // "/com/app/images/b.png".
      if (imageBook.getRowCount() == 0)
      {
        Object app = getWizardManager().getDataBook("applications").getValueAsString("PACKAGE");

        fileName = "/" + StringUtil.replace((String)app, ".", "/") + "/images/" + pHandle.getFileName();
      }
      else
      {
        fileName = imageBook.getDataRow(0).getValueAsString("RESOURCENAME");
        fileName = fileName.substring(0, fileName.lastIndexOf('/') + 1) + pHandle.getFileName();
      }
    }

    setWizardData("UPLOADED_IMAGE", pHandle);
    setWizardData("UPLOADED_FILENAME", fileName);

    int index;

    if (isDontSave) 
    {
      index = -1;
    }
    else
    {
      index = imageBook.searchNext(new Equals("RESOURCENAME", fileName));
    }

    // A name that already exists asks for confirmation before it is overwritten, and doSaveImage
    // runs only if the user agrees.
    if (index < 0)
    {
      doSaveImage();
    }
    else
    {
      getWizardManager().getVisionX().showQuestion(this, "Should current " + pHandle.getFileName() + " be replaced?", "doSaveImage");
    }
  }

  /**
   * Saves uploaded image.
   * 
   * @throws Throwable
   *           if any technical problem occurs.
   */
  public void doSaveImage() throws Throwable
  {
    saveUploadedImage();

    // Switches to the application tab, where the uploaded image is shown, before rebuilding the
    // thumbnails.
    tabsetPanel.setSelectedIndex(0);
    refreshImages();

    String fileName = (String)getWizardData("UPLOADED_FILENAME");

    if (fileName != null)
    {
      int index = imageBook.searchNext(new Equals("RESOURCENAME", fileName));

      if (index >= 0)
      {
        // Picks the thumbnail by its panel name, because filters may hide some rows.
        for (int i = 0; i < applicationImagesPanel.getComponentCount(); i++)
        {
          if (fileName.equals(applicationImagesPanel.getComponent(i).getName()))
          {
            selectImage(applicationImagesPanel.getComponent(i));
            break;
          }
        }
      }
    }
  }

  /**
   * Method for delete application image call.
   * 
   * @param pEvent the action event.
   * @throws Throwable Any thrown exceptions.
   */
  public void doDelete(UIActionEvent pEvent) throws Throwable
  {
    int index = imageBook.searchNext(new Equals("RESOURCENAME", pEvent.getActionCommand()));

    if (index >= 0)
    {
      imageBook.setSelectedRow(index);

      // Rows held only in memory, marked by TEMP_THUMBNAIL, are removed locally with writeback
      // off. Rows saved to the server also need their client and server caches cleared.
      if (imageBook.getValue("TEMP_THUMBNAIL") != null) 
      {
        imageBook.setWritebackEnabled(false);

        try
        {
          imageBook.delete();
          imageBook.saveSelectedRow();
        }
        finally 
        {
          imageBook.setWritebackEnabled(true);
        }
      }
      else
      {
        String fileName = pEvent.getActionCommand();

        imageBook.delete();
        imageBook.saveSelectedRow();

        // Clear client and server cache
        UIImage.clearImage(fileName);

        clearServerImageCache(fileName);
      }

      refreshImages();
    }
  }
  
}   // ImageChooserPage
