package com.obnodor.visionx.components;

import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.VisionXUtil;
import com.obnodor.visionx.wizard.WizardManager;

import java.awt.BorderLayout;

import jvx.rad.genui.UIColor;
import jvx.rad.genui.UIContainer;
import jvx.rad.genui.UILayout;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.container.UIGroupPanel;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.event.DataRowEvent;
import jvx.rad.util.ExceptionHandler;

/**
 * This class provides a component bundling all pieces needed to select an image:
 * <ul>
 * <li>An image selector for selecting and displaying the image</li>
 * <li>An optional color selector for selecting a background color for the image</li>
 * </ul>
 * 
 * The components are optionally shown in a group panel with a title.
 */
public final class ImageSelectorGroup extends UIPanel
{
	/** The data book. */
	private IDataBook dataBook;

	/** The column used to store the background color. */
	private String backgroundColumn;

	/** The column used to store the actual image file name. */
	private String imageColumn;

	/** The color selector, may be null if no colors should be selectable. */
	private ColorSelector colorSelector;

	/** The control used to load and display the image. */
	private ImageSelector imageSelector;

	/** The group title. */
	private String groupTitle;
	
	/** The size in which the image will be displayed. */
	private int imageSize;

	/** WizardManager held for any possible subwizards. */
	private WizardManager wizardManager;

	/** Whether this control (and thus color, image etc.) uses a color column. */
	private boolean hasBackgroundColumn;

	/** Whether to add a border and label to this selector. Defaults to true. */
	private boolean groupVisible = true;

	/** Whether the image and color can be changed. Defaults to true. */
	private boolean editable = true;
	
	/**
	 * Creates a new ImageSelector for the given dataBook and imageColumn.
	 *
	 * @param wizardManager
	 *            WizardManager holding this selector, may be null if no sub wizards will need to be opened
	 * @param groupTitle
	 *            The group title/image label, may be null
	 * @param imageSize
	 *            The available space for image display
	 * @param dataBook
	 *            The data book to be used
	 * @param imageColumn
	 *            the name of the image column
	 * @param backgroundColor
	 *            the name of the column holding the background color, may be null in case no
	 *            per image color is used
	 * @throws ModelException
	 *             If anything fails
	 */
	public ImageSelectorGroup(WizardManager wizardManager, String groupTitle, int imageSize, IDataBook dataBook, String imageColumn, String backgroundColor) throws ModelException
	{
		// The layout is set in rebuild, which runs only once the component is added to a parent.
		super((UILayout)null);
		
		this.groupTitle = groupTitle;
		this.dataBook = dataBook;
		this.imageSize = imageSize;
		this.backgroundColumn = backgroundColor;
		this.imageColumn = imageColumn;
		this.wizardManager = wizardManager;
		
		// An empty color column name counts as none, so no color selector or listener is set up.
		hasBackgroundColumn = !StringUtil.isEmpty(this.backgroundColumn);
	}

	@Override
	public void addNotify()
	{
		super.addNotify();
		
		try
		{
			// Running rebuild here makes every re-add to a parent rebuild the content.
			rebuild();
		}
		catch (ModelException e)
		{
			ExceptionHandler.show(e);
		}
	}
	
	/**
	 * Determines whether the image selector of this group is editable.
	 * 
	 * @return true if the image selector is editable.
	 */
	public boolean isEditable()
	{
		return editable;
	}
	
	/**
	 * Attempts to set all components contained in this group editable.
	 * 
	 * @param editable
	 * 			true to enable editing for all group components
	 * 			false to disable editing
	 */
	public void setEditable(boolean editable)
	{
		this.editable = editable;
		
		if (colorSelector != null)
		{
			colorSelector.setEditable(editable);
		}
		// Before the component is added, only the flag is stored; rebuild applies it later.
		if (imageSelector != null)
		{
			imageSelector.setEditable(editable);
		}
	}
	
	/**
	 * Rebuilds the user interface with the current settings.
	 * 
	 * @throws ModelException
	 * 			Any exceptions that may occur during rebuilding
	 */
	private void rebuild() throws ModelException
	{
		// Should this control be connected to a background column
		if (hasBackgroundColumn)
		{
			// Remove the value listener of a previous build
			this.dataBook.eventValuesChanged(this.backgroundColumn).removeListener(this);
		}

		setBackground(null);

		// Drop the content of a previous build, which is built anew below
		removeAll();

		UIContainer container = this;
		UIFormLayout layout = new UIFormLayout();

		// If border and title enabled, add border and title around container
		if (this.groupVisible)
		{
			// In group mode the content goes into a titled group panel placed in this panel's
			// center.
			container = new UIGroupPanel(this.groupTitle);
			container.setBackground(null);

			// Controller needs a layout *and* be itself contained in a panel
			setLayout(new UIBorderLayout());
			add(container, BorderLayout.CENTER);
		}
		else
		{
			layout.setMargins(0, 0, 0, 0);
		}

		container.setLayout(layout);

		// Add embedded image selector component
		this.imageSelector = new ImageSelector(this.wizardManager, this.imageSize, this.dataBook, this.imageColumn);
		this.imageSelector.setBackground(null);

		int rows = 0;

		// Add label if desired and no border was added or add directly if no border is wished
		if (!this.groupVisible && !StringUtil.isEmpty(this.groupTitle))
		{
			// Without a group border, a non-empty title becomes a label in row 0 and the image
			// selector moves to row 1.
			container.add(new UILabel(this.groupTitle), layout.getTopAlignedConstraints(rows++, 0));
		}

		container.add(this.imageSelector, layout.getConstraints(rows, 0, -1, 0));

		// Add color selector if wished and refresh color every time the column content changes
		if (this.hasBackgroundColumn)
		{
			this.colorSelector = new ColorSelector(this.wizardManager, this.dataBook, this.backgroundColumn);
			this.colorSelector.setBackground(null);
			// The color selector always takes row 1.
			container.add(this.colorSelector, layout.getConstraints(0, 1, -1, 1));

			// Refresh the image background color each time the value of the color column changes
			this.dataBook.eventValuesChanged(this.backgroundColumn).addListener(this, "doRefreshImageBackground");
			
			// Enforce refresh to perform initial coloring of image box
			doRefreshImageBackground(this.dataBook);
		}
		
		setEditable(this.editable);
	}

	/**
	 * Sets whether to show everything in a group panel with the title as border label. If not, a non-empty
	 * title is shown as a label in front of the image selector.
	 * 
	 * @param enabled
	 *            whether to show everything in a group border
	 */
	public void setGroupVisible(boolean enabled)
	{
		this.groupVisible = enabled;
		
		// Before the component is added, only the flag is stored; addNotify applies it later.
		if (isNotified())
		{
			try
			{
				rebuild();
			}
			catch (ModelException e)
			{
				ExceptionHandler.show(e);
			}
		}
	}

	/**
	 * Whether a border and a title for the group panel is set.
	 * 
	 * @return true if everything is shown in a group panel with the title as border label
	 */
	public boolean isGroupVisible()
	{
		return this.groupVisible;
	}
	
	/**
	 * Refresh the image background color with each new event.
	 * 
	 * @param dataRowEvent 
	 * 			The event holding the affected datarow
	 */
	public void doRefreshImageBackground(DataRowEvent dataRowEvent) throws ModelException
	{
		doRefreshImageBackground(dataRowEvent.getChangedDataRow());
	}

	/**
	 * Refresh the image background color from the given data row.
	 * 
	 * @param dataSource 
	 * 			The data row to load the color from
	 */
	public void doRefreshImageBackground(IDataRow dataSource) throws ModelException
	{
		String color = dataSource.getValueAsString(this.backgroundColumn);
		
		// Without a stored color the image box returns to the default thumbnail background.
		if (color != null)
		{
			this.imageSelector.setImageBackground(UIColor.createColor(color));
		}
		else
		{
			this.imageSelector.setImageBackground(VisionXUtil.COLOR_APP_THUMBNAIL_BACKGROUND);
		}
	}
}
