package jvx.rad.ui;

import jvx.rad.model.ui.ICellEditor;
import jvx.rad.ui.celleditor.ICheckBoxCellEditor;
import jvx.rad.ui.celleditor.IChoiceCellEditor;
import jvx.rad.ui.celleditor.IDateCellEditor;
import jvx.rad.ui.celleditor.IImageViewer;
import jvx.rad.ui.celleditor.ILinkedCellEditor;
import jvx.rad.ui.celleditor.INumberCellEditor;
import jvx.rad.ui.celleditor.ITextCellEditor;
import jvx.rad.ui.component.IButton;
import jvx.rad.ui.component.ICheckBox;
import jvx.rad.ui.component.IIcon;
import jvx.rad.ui.component.ILabel;
import jvx.rad.ui.component.IMap;
import jvx.rad.ui.component.IPasswordField;
import jvx.rad.ui.component.IPopupMenuButton;
import jvx.rad.ui.component.IRadioButton;
import jvx.rad.ui.component.ITextArea;
import jvx.rad.ui.component.ITextField;
import jvx.rad.ui.component.IToggleButton;
import jvx.rad.ui.container.IDesktopPanel;
import jvx.rad.ui.container.IFrame;
import jvx.rad.ui.container.IGroupPanel;
import jvx.rad.ui.container.IInternalFrame;
import jvx.rad.ui.container.IPanel;
import jvx.rad.ui.container.IScrollPanel;
import jvx.rad.ui.container.ISplitPanel;
import jvx.rad.ui.container.ITabsetPanel;
import jvx.rad.ui.container.IToolBar;
import jvx.rad.ui.container.IToolBarPanel;
import jvx.rad.ui.control.ICellFormat;
import jvx.rad.ui.control.IChart;
import jvx.rad.ui.control.IEditor;
import jvx.rad.ui.control.IGauge;
import jvx.rad.ui.control.ITable;
import jvx.rad.ui.control.ITree;
import jvx.rad.ui.layout.IBorderLayout;
import jvx.rad.ui.layout.IFlowLayout;
import jvx.rad.ui.layout.IFormLayout;
import jvx.rad.ui.layout.IGridLayout;
import jvx.rad.ui.menu.ICheckBoxMenuItem;
import jvx.rad.ui.menu.IMenu;
import jvx.rad.ui.menu.IMenuBar;
import jvx.rad.ui.menu.IMenuItem;
import jvx.rad.ui.menu.IPopupMenu;
import jvx.rad.ui.menu.ISeparator;

/**
 * The <code>IFactory</code> creates the platform dependent resources (components, layouts, colors, fonts, images ...) behind the platform independent UI, and runs code in the UI thread of its platform.
 */
public interface IFactory
{
	/**
	 * Gets a property of the factory (settings of the platform, e.g. the look and feel).
	 * 
	 * @param pName the name
	 * @return a property of the factory (settings of the platform, e.g. the look and feel)
	 */
	public Object getProperty(String pName);

	/**
	 * Sets a property of the factory (settings of the platform, e.g. the look and feel); <code>null</code> removes the property.
	 * 
	 * @param pName the name
	 * @param pValue the value
	 */
	public void setProperty(String pName, Object pValue);

	/**
	 * Runs the given code later in the UI thread.
	 * 
	 * @param pRunnable the runnable
	 */
	public void invokeLater(Runnable pRunnable);

	/**
	 * Runs the given code in the UI thread and waits until it is done. Called in the UI thread, the code runs at once.
	 * 
	 * @param pRunnable the runnable
	 * @throws Exception if it fails
	 */
	public void invokeAndWait(Runnable pRunnable) throws Exception;

	/**
	 * Starts the given code in a new thread, an {@link InvokeLaterThread} whose UI work runs in the UI thread of this factory.
	 * 
	 * @param pRunnable the runnable
	 * @return the started thread
	 */
	public Thread invokeInThread(Runnable pRunnable);

	/**
	 * Creates a color from one value, packed as alpha in bits 24-31, red in bits 16-23, green in bits 8-15 and blue in bits 0-7.
	 * 
	 * @param pRGBA the r g b a
	 * @return a color from one value, packed as alpha in bits 24-31, red in bits 16-23, green in bits 8-15 and blue in bits 0-7
	 */
	public IColor createColor(int pRGBA);

	/**
	 * Gets a color of the platform by its name, or <code>null</code> if the platform does not know the name.
	 * 
	 * @param pName the name
	 * @return a color of the platform by its name, or <code>null</code> if the platform does not know the name
	 */
	public IColor getSystemColor(String pName);

	/**
	 * Creates a font.
	 * 
	 * @param pName the name
	 * @param pStyle the style
	 * @param pSize the size
	 * @return a font
	 */
	public IFont createFont(String pName, int pStyle, int pSize);

	/**
	 * Gets the default font of the platform's components.
	 * 
	 * @return the default font of the platform's components
	 */
	public IFont getDefaultFont();

	/**
	 * Gets the names of the font families of the platform.
	 * 
	 * @return the names of the font families of the platform
	 */
	public String[] getAvailableFontFamilyNames();

	/**
	 * Creates a dimension.
	 * 
	 * @param pWidth the width
	 * @param pHeight the height
	 * @return a dimension
	 */
	public IDimension createDimension(int pWidth, int pHeight);

	/**
	 * Creates a point.
	 * 
	 * @param pX the x
	 * @param pY the y
	 * @return a point
	 */
	public IPoint createPoint(int pX, int pY);

	/**
	 * Creates a rectangle.
	 * 
	 * @param pX the x
	 * @param pY the y
	 * @param pWidth the width
	 * @param pHeight the height
	 * @return a rectangle
	 */
	public IRectangle createRectangle(int pX, int pY, int pWidth, int pHeight);

	/**
	 * Creates insets.
	 * 
	 * @param pTop the top
	 * @param pLeft the left
	 * @param pBottom the bottom
	 * @param pRight the right
	 * @return insets
	 */
	public IInsets createInsets(int pTop, int pLeft, int pBottom, int pRight);

	/**
	 * Gets a predefined cursor: one of the <code>*_CURSOR</code> types of {@link ICursor}.
	 * 
	 * @param pType the type
	 * @return a predefined cursor: one of the <code>*_CURSOR</code> types of {@link ICursor}
	 */
	public ICursor getPredefinedCursor(int pType);

	/**
	 * Gets a custom cursor of the platform by its name, or <code>null</code> if the platform does not know the name.
	 * 
	 * @param pName the name
	 * @return a custom cursor of the platform by its name, or <code>null</code> if the platform does not know the name
	 */
	public ICursor getSystemCustomCursor(String pName);

	/**
	 * Gets an image by its name (a resource path), or <code>null</code> if there is no such image. Loaded images are cached.
	 * 
	 * @param pImageName the image name
	 * @return an image by its name (a resource path), or <code>null</code> if there is no such image. Loaded images are cached
	 */
	public IImage getImage(String pImageName);

	/**
	 * Creates an image from image data (e.g. PNG or JPG bytes). With a name, the image is cached, so that {@link #getImage(String)} finds it by that name.
	 * 
	 * @param pImageName the image name
	 * @param pData the data
	 * @return an image from image data (e.g. PNG or JPG bytes). With a name, the image is cached, so that {@link #getImage(String)} finds it by that name
	 */
	public IImage createImage(String pImageName, byte[] pData);

	/**
	 * Gets the image name that is registered for a mapping name (a logical image name such as a button image), or <code>null</code>.
	 * 
	 * @param pMappingName the mapping name
	 * @return the image name that is registered for a mapping name (a logical image name such as a button image), or <code>null</code>
	 */
	public String getImageMapping(String pMappingName);

	/**
	 * Registers the image name for a mapping name (<code>null</code> removes the mapping).
	 * 
	 * @param pMappingName the mapping name
	 * @param pImageName the image name
	 */
	public void setImageMapping(String pMappingName, String pImageName);

	/**
	 * Gets the registered mapping names.
	 * 
	 * @return the registered mapping names
	 */
	public String[] getImageMappingNames();

	/**
	 * Creates a border layout.
	 * 
	 * @return a border layout
	 */
	public IBorderLayout createBorderLayout();

	/**
	 * Creates a flow layout.
	 * 
	 * @return a flow layout
	 */
	public IFlowLayout createFlowLayout();

	/**
	 * Creates a form layout.
	 * 
	 * @return a form layout
	 */
	public IFormLayout createFormLayout();

	/**
	 * Creates a grid layout.
	 * 
	 * @param pColumns the columns
	 * @param pRows the rows
	 * @return a grid layout
	 */
	public IGridLayout createGridLayout(int pColumns, int pRows);

	/**
	 * Creates a label.
	 * 
	 * @return a label
	 */
	public ILabel createLabel();

	/**
	 * Creates a button.
	 * 
	 * @return a button
	 */
	public IButton createButton();

	/**
	 * Creates a toggle button.
	 * 
	 * @return a toggle button
	 */
	public IToggleButton createToggleButton();

	/**
	 * Creates a check box.
	 * 
	 * @return a check box
	 */
	public ICheckBox createCheckBox();

	/**
	 * Creates a radio button.
	 * 
	 * @return a radio button
	 */
	public IRadioButton createRadioButton();

	/**
	 * Creates a button that opens a popup menu.
	 * 
	 * @return a button that opens a popup menu
	 */
	public IPopupMenuButton createPopupMenuButton();

	/**
	 * Creates a text field.
	 * 
	 * @return a text field
	 */
	public ITextField createTextField();

	/**
	 * Creates a password field.
	 * 
	 * @return a password field
	 */
	public IPasswordField createPasswordField();

	/**
	 * Creates a text area.
	 * 
	 * @return a text area
	 */
	public ITextArea createTextArea();

	/**
	 * Creates an icon.
	 * 
	 * @return an icon
	 */
	public IIcon createIcon();

	/**
	 * Creates a map.
	 * 
	 * @return a map
	 */
	public IMap createMap();

	/**
	 * Creates a component around a platform component of the caller (an empty one when <code>null</code> is given).
	 * 
	 * @param pComponent the component
	 * @return a component around a platform component of the caller (an empty one when <code>null</code> is given)
	 */
	public IComponent createCustomComponent(Object pComponent);

	/**
	 * Creates a container around a platform container of the caller (an empty one when <code>null</code> is given).
	 * 
	 * @param pContainer the container
	 * @return a container around a platform container of the caller (an empty one when <code>null</code> is given)
	 */
	public IContainer createCustomContainer(Object pContainer);

	/**
	 * Creates a panel.
	 * 
	 * @return a panel
	 */
	public IPanel createPanel();

	/**
	 * Creates a group panel.
	 * 
	 * @return a group panel
	 */
	public IGroupPanel createGroupPanel();

	/**
	 * Creates a scroll panel.
	 * 
	 * @return a scroll panel
	 */
	public IScrollPanel createScrollPanel();

	/**
	 * Creates a split panel.
	 * 
	 * @return a split panel
	 */
	public ISplitPanel createSplitPanel();

	/**
	 * Creates a tabset panel.
	 * 
	 * @return a tabset panel
	 */
	public ITabsetPanel createTabsetPanel();

	/**
	 * Creates a tool bar.
	 * 
	 * @return a tool bar
	 */
	public IToolBar createToolBar();

	/**
	 * Creates a tool bar panel.
	 * 
	 * @return a tool bar panel
	 */
	public IToolBarPanel createToolBarPanel();

	/**
	 * Creates a desktop panel.
	 * 
	 * @return a desktop panel
	 */
	public IDesktopPanel createDesktopPanel();

	/**
	 * Creates a frame.
	 * 
	 * @return a frame
	 */
	public IFrame createFrame();

	/**
	 * Creates an internal frame in the given desktop.
	 * 
	 * @param pDesktop the desktop
	 * @return an internal frame in the given desktop
	 */
	public IInternalFrame createInternalFrame(IDesktopPanel pDesktop);

	/**
	 * Creates a menu bar.
	 * 
	 * @return a menu bar
	 */
	public IMenuBar createMenuBar();

	/**
	 * Creates a menu.
	 * 
	 * @return a menu
	 */
	public IMenu createMenu();

	/**
	 * Creates a menu item.
	 * 
	 * @return a menu item
	 */
	public IMenuItem createMenuItem();

	/**
	 * Creates a menu item with a check mark.
	 * 
	 * @return a menu item with a check mark
	 */
	public ICheckBoxMenuItem createCheckBoxMenuItem();

	/**
	 * Creates a popup menu.
	 * 
	 * @return a popup menu
	 */
	public IPopupMenu createPopupMenu();

	/**
	 * Creates a separator.
	 * 
	 * @return a separator
	 */
	public ISeparator createSeparator();

	/**
	 * Creates an editor.
	 * 
	 * @return an editor
	 */
	public IEditor createEditor();

	/**
	 * Creates a table.
	 * 
	 * @return a table
	 */
	public ITable createTable();

	/**
	 * Creates a tree.
	 * 
	 * @return a tree
	 */
	public ITree createTree();

	/**
	 * Creates a chart.
	 * 
	 * @return a chart
	 */
	public IChart createChart();

	/**
	 * Creates a gauge.
	 * 
	 * @return a gauge
	 */
	public IGauge createGauge();

	/**
	 * Creates a cell format (<code>null</code> values for the defaults).
	 * 
	 * @param pBackground the background
	 * @param pForeground the foreground
	 * @param pFont the font
	 * @param pImage the image
	 * @param pLeftIndent the left indent
	 * @return a cell format (<code>null</code> values for the defaults)
	 */
	public ICellFormat createCellFormat(IColor pBackground, IColor pForeground, IFont pFont, IImage pImage, int pLeftIndent);

	/**
	 * Creates a check box cell editor.
	 * 
	 * @return a check box cell editor
	 */
	public ICheckBoxCellEditor createCheckBoxCellEditor();

	/**
	 * Creates a choice cell editor.
	 * 
	 * @return a choice cell editor
	 */
	public IChoiceCellEditor createChoiceCellEditor();

	/**
	 * Creates a date cell editor.
	 * 
	 * @return a date cell editor
	 */
	public IDateCellEditor createDateCellEditor();

	/**
	 * Creates an image viewer.
	 * 
	 * @return an image viewer
	 */
	public IImageViewer createImageViewer();

	/**
	 * Creates a linked cell editor.
	 * 
	 * @return a linked cell editor
	 */
	public ILinkedCellEditor createLinkedCellEditor();

	/**
	 * Creates a number cell editor.
	 * 
	 * @return a number cell editor
	 */
	public INumberCellEditor createNumberCellEditor();

	/**
	 * Creates a text cell editor.
	 * 
	 * @return a text cell editor
	 */
	public ITextCellEditor createTextCellEditor();

	/**
	 * Gets the cell editor used for values of the given class (or of its nearest super class) when a column sets none.
	 * 
	 * @param pClass the class
	 * @return the cell editor used for values of the given class (or of its nearest super class) when a column sets none
	 */
	public ICellEditor getDefaultCellEditor(Class<?> pClass);

	/**
	 * Sets the cell editor used for values of the given class when a column sets none (<code>null</code> removes it).
	 * 
	 * @param pClass the class
	 * @param pCellEditor the cell editor
	 */
	public void setDefaultCellEditor(Class<?> pClass, ICellEditor pCellEditor);
}
