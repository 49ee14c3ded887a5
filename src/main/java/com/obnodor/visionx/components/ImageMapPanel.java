package com.obnodor.visionx.components;

import com.obnodor.apps.components.ActionGroup;
import com.obnodor.apps.components.FilterEditor;
import com.obnodor.apps.components.SelectionEditor;
import com.obnodor.rad.model.remote.RemoteDataBook;
import com.obnodor.util.ArrayUtil;
import com.obnodor.visionx.wizard.WizardManager;

import java.awt.BorderLayout;

import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.Border;

import jvx.rad.genui.UIColor;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.component.UIRadioButton;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.IDataBook;
import jvx.rad.model.ModelException;
import jvx.rad.model.condition.And;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.condition.ICondition;
import jvx.rad.model.condition.Not;
import jvx.rad.ui.component.IToggleActionComponent;
import com.obnodor.util.type.FileUtil;
import java.awt.Font;
import java.util.HashMap;
import java.util.Map;
import jvx.rad.genui.UIFont;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.UIInsets;
import jvx.rad.genui.component.UIIcon;
import jvx.rad.genui.container.UIScrollPanel;
import jvx.rad.model.IChangeableDataRow;
import jvx.rad.model.IDataRow;
import jvx.rad.model.event.DataRowEvent;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IContainer;

/**
 * The <code>ImageMapPanel</code> handles the replacement of images via a list
 * oriented view that allows the user to create custom mappings for images.
 * 
 * To use this panel, the <code>addMapping()</code> method needs to be called
 * with the databook that should be viewed and the source, replacement and
 * mapping column names. Multiple mappings can be added; they can be chosen
 * via a selection editor that is only shown if more than one mapping exists.
 */
public class ImageMapPanel extends UIPanel
{
	/** WizardManager needed for some components. */
	WizardManager wizardManager;
	
	/** Filter panel on top of map panel. */
	private UIPanel filterPanel;
	
	/** Filter panel layout. */
	private UIFormLayout formLayout;
		
	/** Option selection group. */
	private ActionGroup optionGroup;

	/** Type selection group. */
	private ActionGroup typeGroup;
	
	/** Filter editor. */
	private FilterEditor filterEditor;
	
	/** Actual mapping pane holding the replacement rows. */
	private ImageMapList mappingList;

	/** Label for device selection. */
	private UILabel deviceLabel;
	
	/** Label for filter selection. */
	private UILabel searchLabel;

	/** Toggle button to display all entries. */
	private UIRadioButton allOptionButton;

	/** Toggle button to display all entries with image mapping not null. */
	private UIRadioButton alreadyReplacedButton;
	
	/** Toggle button to display all entries with image mapping null. */
	private UIRadioButton notReplacedButton;
	
	/** Toggle button to display all entries. */
	private UIRadioButton allTypeButton;

	/** Toggle button to display all entries of type custom. */
	private UIRadioButton applicationImageButton;
	
	/** Toggle button to display all entries of type predefined. */
	private UIRadioButton imageLibraryButton;
	
	/** Display selection box for all inserted mapping. */
	private SelectionEditor mappingSelector;

	/*
	 * Component creation
	 */
	/**
	 * Create the mapping panel.
	 * 
	 * @param wizardManager
	 * 			Parent wizard manager in case the mapping panel will need to
	 * 			display additional dialogs
	 * @throws ModelException
	 * 			If building the components fails
	 */
	public ImageMapPanel(WizardManager wizardManager) throws ModelException
	{
		this.wizardManager = wizardManager;
		
		buildComponents();
	}

	/**
	 * Creates all components.
	 */
	private void buildComponents() throws ModelException
	{
		searchLabel = new UILabel("Search");
		
		this.filterEditor = new FilterEditor();
		// Each typed character re-filters the selected databook without an explicit search action.
		this.filterEditor.setAutoSearch(true);
		this.filterEditor.setPreferredSize(150, 0);
		
		this.allOptionButton = new UIRadioButton("All");
		
		this.alreadyReplacedButton = new UIRadioButton("Already replaced");
		
		this.notReplacedButton = new UIRadioButton("Not replaced");

		// The three option buttons are mutually exclusive; index 0 ("All") is preselected so the
		// first filter run adds no replaced/not replaced condition.
		this.optionGroup = new ActionGroup(new IToggleActionComponent[] {this.allOptionButton, this.alreadyReplacedButton, this.notReplacedButton});
		this.optionGroup.setSelectedIndex(0);
		// Any change of option re-runs doUpdateFilters, which rebuilds the whole additional
		// condition from the current button states.
		this.optionGroup.eventAction().addListener(this, "doUpdateFilters");
		
		this.allTypeButton = new UIRadioButton("All");
		
		this.applicationImageButton = new UIRadioButton("Application images");
		
		this.imageLibraryButton = new UIRadioButton("Image library");

		this.typeGroup = new ActionGroup(new IToggleActionComponent[] {this.allTypeButton, this.applicationImageButton, this.imageLibraryButton});
		// Index 0 ("All") means no TYPE condition is added until another type button is chosen.
		this.typeGroup.setSelectedIndex(0);
		this.typeGroup.eventAction().addListener(this, "doUpdateFilters");

		this.deviceLabel = new UILabel("Device");
		
		this.mappingSelector = new SelectionEditor();
		// Selecting a mapping rebinds the filter editor and the list; addMapping triggers this for
		// the first entry added.
		this.mappingSelector.eventSelectionChanged().addListener(this, "doMappingChange");
		
		this.formLayout = new UIFormLayout();
		this.formLayout.setMargins(0, 0, 10, 0);
		
		this.filterPanel = new UIPanel();
		this.filterPanel.setBackground(null);
		this.filterPanel.setLayout(this.formLayout);
		
		this.filterPanel.add(this.searchLabel, 			this.formLayout.getConstraints(0, 0));
		
		// Gaps on the form layout apply to constraints created afterwards, so each gap is set just
		// before the row or column that should use it.
		this.formLayout.setVerticalGap(10);
		this.filterPanel.add(new UILabel("Option"), 	this.formLayout.getConstraints(0, 1));
		this.formLayout.setHorizontalGap(10);
		this.filterPanel.add(this.allOptionButton,			this.formLayout.getConstraints(1, 1));
		this.formLayout.setHorizontalGap(12);
		this.filterPanel.add(this.alreadyReplacedButton, 	this.formLayout.getConstraints(2, 1));
		this.filterPanel.add(this.notReplacedButton, 		this.formLayout.getConstraints(3, 1));
		
		this.formLayout.setVerticalGap(2);
		this.filterPanel.add(new UILabel("Image type"), this.formLayout.getConstraints(0, 2));
		this.formLayout.setHorizontalGap(10);
		this.filterPanel.add(this.allTypeButton,		this.formLayout.getConstraints(1, 2));
		this.formLayout.setHorizontalGap(12);
		this.filterPanel.add(this.applicationImageButton,this.formLayout.getConstraints(2, 2));
		this.filterPanel.add(this.imageLibraryButton,	this.formLayout.getConstraints(3, 2));
		
		this.formLayout.setHorizontalGap(5);
		// Negative column indexes count from the right edge, so the device label and selector sit
		// at the far right of the search row.
		this.filterPanel.add(this.deviceLabel, 			this.formLayout.getConstraints(-2, 0));
		this.filterPanel.add(this.mappingSelector,		this.formLayout.getConstraints(-1, 0));
		this.formLayout.setHorizontalGap(10);

		// The search field spans from column 1 to the third-last column so it stops before the
		// device label; addMapping re-adds it with a wider span when only one mapping exists.
		this.filterPanel.add(this.filterEditor, 		this.formLayout.getConstraints(1, 0, -3, 0));
		
		this.mappingList = new ImageMapList(this);
		this.mappingList.setBackground(UIColor.white);
		
		// The border is only replaced when the list is backed by a Swing scroll pane, so the list
		// border matches a text field border.
		if (this.mappingList.getResource() instanceof JScrollPane)
		{
			JTextField field = new JTextField();
			Border border = field.getBorder();
			
			// A text field border with a left inset above 1 is replaced by ImageMapFieldBorder
			// instead of being used directly.
			if (border.getBorderInsets(field).left > 1)
			{
				border = new ImageMapFieldBorder(this, field);
			}
			
			((JScrollPane)this.mappingList.getResource()).setBorder(border);
		}
		
		setBackground(null);
		setLayout(new UIBorderLayout());

		add(this.filterPanel, 				BorderLayout.NORTH);
		add(this.mappingList, 				BorderLayout.CENTER);
	}
	
	/**
	 * Add an additional mapping for the panel to handle.
	 * 
	 * @param id
	 * 			The display name to be used for the mapping
	 * @param dataBook
	 * 			The databook to load image mappings from
	 * @param sourceColumn
	 * 			The column used for the original image
	 * @param targetColumn
	 * 			The column used for the replacement image
	 * @param mappingColumn
	 * 			The column used for storing the mapping information
	 */
	public void addMapping(String id, IDataBook dataBook, String sourceColumn, String targetColumn, String mappingColumn)
	{
		// Memory filtering lets the filter editor filter already loaded rows instead of requesting
		// data from the server again.
		if (dataBook instanceof RemoteDataBook)
		{
			((RemoteDataBook)dataBook).setMemFilter(true);
		}
		
		MappingEntry entry = new MappingEntry(dataBook, sourceColumn, targetColumn, mappingColumn);

		// Add entry to selection list of mapping selector
		String[] displayValues = this.mappingSelector.getDisplayValues();
		
		// The selector holds no display values before the first mapping, so an empty array is the
		// starting point for the append.
		if (displayValues == null)
		{
			displayValues = new String[0];
		}
		
		// Display values and allowed values are appended in the same order, so index n of one
		// names entry n of the other.
		displayValues = ArrayUtil.add(displayValues, id);
		
		this.mappingSelector.setDisplayValues(displayValues);
		
		Object[] allowedValues = ArrayUtil.add(mappingSelector.getAllowedValues(), entry);
		
		this.mappingSelector.setAllowedValues(allowedValues);
		
		// Only the first mapping becomes selected automatically; later ones are only added to the
		// choices.
		if (this.mappingSelector.getSelectedValue() == null)
		{
			this.mappingSelector.setSelectedValue(entry);
		}
		
		// Hide components if only 1 entry, show them if more than one
		boolean multiple = displayValues.length != 1;
		
		this.mappingSelector.setVisible(multiple);
		this.deviceLabel.setVisible(multiple);
		
		// Re-adding the filter editor replaces its constraints: with one mapping it stretches to
		// the right edge (-1), otherwise it stops before the device selector (-3).
		if (!multiple)
		{
			this.filterPanel.add(this.filterEditor, 		this.formLayout.getConstraints(1, 0, -1, 0));
		}
		else
		{
			this.filterPanel.add(this.filterEditor, 		this.formLayout.getConstraints(1, 0, -3, 0));
		}
	}
	
	/**
	 * Set the editor's view to the currently selected mapping.
	 * 
	 * @throws ModelException
	 *             The exception that occured if loading the databook failed
	 */
	public void doMappingChange(Object selectedInstance) throws ModelException
	{
		if (selectedInstance instanceof MappingEntry)
		{
			MappingEntry entry = (MappingEntry)selectedInstance;
			
			// The search text is kept and written back after rebinding, so switching mappings
			// keeps the current search.
			Object value = this.filterEditor.getValue();
			
			this.filterEditor.setDataRow(entry.getDataBook());
			// Full-text search covers the mapping, source and replacement columns of the newly
			// selected entry.
			this.filterEditor.setFullTextFilterColumnNames(new String[] {entry.getMappingColumn(), entry.getSourceColumn(), entry.getReplacementColumn()});
			this.filterEditor.setValue(value);
			
			this.mappingList.setDataBinding(entry);
			
			// Forces imagemapping filters to be set up for the newly selected image mapping entry
			doUpdateFilters();
		}
	}
	
	/**
	 * Update the filter editor with a new filter each time a button is selected.
	 * 
	 * @throws ModelException
	 * 			The exception that occured if loading the databook failed
	 */
	public void doUpdateFilters() throws ModelException
	{
		// Nothing is filtered until a mapping is selected; the selected value is always a
		// MappingEntry because only those are added as allowed values.
		MappingEntry mappingEntry = (MappingEntry)this.mappingSelector.getSelectedValue();
		
		if (mappingEntry != null)
		{
			// A fresh And is built on every call, so earlier option and type conditions never pile
			// up; with both groups on "All" it holds no subconditions.
			ICondition filterCondition = new And();
			
			if (this.alreadyReplacedButton.isSelected())
			{
				// "Already replaced" keeps rows whose MAPPING column is not null.
				filterCondition.and(new Not(new Equals("MAPPING", null)));
			}
			else
			if (this.notReplacedButton.isSelected())
			{
				filterCondition.and(new Equals("MAPPING", null));
			}
			
			if (this.applicationImageButton.isSelected())
			{
				// TYPE values CUSTOM and PREDEFINED correspond to the "Application images" and
				// "Image library" buttons.
				filterCondition.and(new Equals("TYPE", "CUSTOM"));
			}
			else
			if (this.imageLibraryButton.isSelected())
			{
				filterCondition.and(new Equals("TYPE", "PREDEFINED"));
			}
			
			this.filterEditor.setAdditionalCondition(filterCondition);
			// The new condition takes effect only once the filter is applied to the databook.
			FilterEditor.applyFilter(mappingEntry.getDataBook());
		}
	}

	/**
	 * Map panel, view and edit list of image mappings.
	 * To do this this component needs a valid dataBook, the source, target and mapping column names.
	 */
	static final class ImageMapList extends UIScrollPanel
	{

		/** The panel owning this list. */
		private final ImageMapPanel owner;

		/** Databook to show. */
		private IDataBook dataBook;

		/** Maps the data row indexes to the displayed list rows. */
		private Map<Integer, Integer> rowIndexByDataRow = new HashMap<Integer, Integer>();

		/** Form layout to have set constraints. */
		private UIFormLayout formLayout;

		/** Original image column. */
		private String sourceColumn;

		/** Replacement for original image on device. */
		private String replacementColumn;

		/** Storage for image mapping path. */
		private String mappingColumn;

		/*
		 * ======================================================
		 * Constructor section + Components creation.
		 * ======================================================
		 */
		/**
		 * Creates a new list for the given panel.
		 *
		 * @param owner
		 *            The panel owning this list
		 */
		public ImageMapList(ImageMapPanel owner)
		{
			// The owner supplies the wizard manager passed to each ImageSelector row.
			this.owner = owner;
			initLayout();
		}

		/**
		 * Creates and initializes the UIFormLayout for proper control alignment.
		 */
		private void initLayout()
		{
			formLayout = new UIFormLayout();
			// Zero gaps and margins let header and row panels join with no space between them.
			formLayout.setHorizontalGap(0);
			formLayout.setMargins(0, 0, 0, 0);
			formLayout.setVerticalGap(0);
			this.setLayout(formLayout);
		}

		/**
		 * Binds the list to the databook and columns of the given mapping entry and refreshes it.
		 *
		 * @param pMappingEntry
		 *            The mapping entry holding the databook and the column names
		 * @throws ModelException
		 *             If anything fails
		 */
		public void setDataBinding(MappingEntry pMappingEntry) throws ModelException
		{
			// Remove listeners from last databook
			if (dataBook != null)
			{
				// Listeners of the previous databook are removed with the old replacement column
				// before the fields are overwritten; otherwise the old databook would keep refreshing
				// this list.
				dataBook.eventAfterReload().removeListener(this, "doRefresh");
				dataBook.eventValuesChanged(replacementColumn).removeListener(this, "doMappingChanged");
			}

			// Add listeners to new databook
			dataBook = pMappingEntry.getDataBook();
			sourceColumn = pMappingEntry.getSourceColumn();
			replacementColumn = pMappingEntry.getReplacementColumn();
			mappingColumn = pMappingEntry.getMappingColumn();

			// A reload rebuilds the whole list, and a change of the replacement value only toggles
			// that row's arrow.
			dataBook.eventAfterReload().addListener(this, "doRefresh");
			dataBook.eventValuesChanged(replacementColumn).addListener(this, "doMappingChanged");

			// Perform initial load of replacement options
			doRefresh();
		}

		/**
		 * Adds the table header denoting the original image column and the replacement image column.
		 */
		private void addHeader()
		{
			UILabel originalLabel = new UILabel("Original");
			originalLabel.setFont(UIFont.getDefaultFont().deriveFont(Font.BOLD, 12));

			// A local layout here shadows the list's own formLayout field, which is used below for
			// placement in the list.
			UIFormLayout formLayout = new UIFormLayout();
			formLayout.setMargins(5, 10, 5, 0);
			UIPanel headerPanel = new UIPanel(formLayout);
			headerPanel.setBackground(UIColor.controlReadOnlyBackground);
			headerPanel.setMinimumSize(320, 0);
			headerPanel.add(originalLabel, formLayout.getConstraints(0, 0, -1, 0));

			UILabel replacementLabel = new UILabel("Replacement");
			replacementLabel.setFont(UIFont.getDefaultFont().deriveFont(Font.BOLD, 12));

			formLayout = new UIFormLayout();
			formLayout.setMargins(5, 2, 5, 0);
			UIPanel replacementHeaderPanel = new UIPanel(formLayout);
			replacementHeaderPanel.setBackground(null);
			replacementHeaderPanel.setMinimumSize(300, 0);
			replacementHeaderPanel.add(replacementLabel, formLayout.getConstraints(0, 0, -1, 0));

			UIPanel spacerPanel = new UIPanel();
			spacerPanel.setBackground(UIColor.white);
			spacerPanel.setMinimumSize(20, 0);
			spacerPanel.setPreferredSize(20, 0);
			spacerPanel.setSize(20, 0);

			// The header uses list row 0 with three cells, so mapping rows begin at row 1 and child
			// index 3*row+n stays valid.
			this.add(headerPanel, this.formLayout.getConstraints(0, 0));
			this.add(spacerPanel, this.formLayout.getConstraints(1, 0));
			this.add(replacementHeaderPanel, this.formLayout.getConstraints(2, 0));
		}

		/**
		 * Adds image panels to the current scroll area.
		 *
		 * @param dataRowIndex
		 *            The row for which the image panels are added
		 * @param addRowIndex
		 *            The last list row that has been used
		 * @return the last list row that has been used after adding
		 * @throws ModelException
		 *             If anything fails
		 */
		private int addMappingRow(int dataRowIndex, int addRowIndex) throws ModelException
		{
			// Each row gets its own selector bound to a fixed data row, so it does not follow the
			// databook's selected row.
			ImageSelector source = new ImageSelector(owner.wizardManager, 64, this.dataBook, dataRowIndex, this.sourceColumn);

			// Don't add invalid (e.g. non existing) images
			if (!source.hasImage())
			{
				// Rows with no loadable source image are skipped: no list row and no entry in
				// rowIndexByDataRow.
				return addRowIndex;
			}

			source.setBackground(null);
			source.setEditable(false);
			source.setMinimumSize(300, 0);

			UIIcon arrow = new UIIcon(UIImage.getImage("/com/obnodor/visionx/components/images/arrow_right.png"));

			ImageSelector result = new ImageSelector(owner.wizardManager, 64, this.dataBook, dataRowIndex, this.replacementColumn);
			result.setBackground(null);
			result.setMinimumSize(300, 0);

			// Each list row adds exactly three children (source, arrow, replacement), which
			// doMappingChanged relies on; row 3 uses child indexes 9, 10 and 11.
			addRowIndex++;

			this.add(wrapInPanel(source, UIColor.controlReadOnlyBackground, new UIInsets(5, 10, 5, 10)), this.formLayout.getConstraints(0, addRowIndex));
			this.add(arrow, formLayout.getConstraints(1, addRowIndex));
			this.add(wrapInPanel(result, null, new UIInsets(5, 2, 5, 10)), this.formLayout.getConstraints(2, addRowIndex));

			// The arrow is shown only when a replacement is already set.
			if (dataBook.getDataRow(dataRowIndex).getValue(replacementColumn) == null)
			{
				arrow.setVisible(false);
			}

			result.setImageBackground(UIColor.white);

			// Records where this data row landed; skipped rows mean data row 4 could be list row 2.
			this.rowIndexByDataRow.put(dataRowIndex, addRowIndex);

			return addRowIndex;
		}

		/**
		 * Embeds the given component into a panel, sets background and insets and returns the panel.
		 *
		 * @param component
		 *            The component to embedd into the panel
		 * @param background
		 *            The panels background color, null defaults to no background
		 * @param insets
		 *            The insets added around the component
		 * @return The embedding panel
		 */
		private IContainer wrapInPanel(IComponent component, UIColor background, UIInsets insets)
		{
			UIFormLayout formLayout = new UIFormLayout();
			formLayout.setMargins(insets);
			UIPanel constraintPanel = new UIPanel();
			constraintPanel.setBackground(background);
			constraintPanel.setLayout(formLayout);
			// Spanning to -1,-1 stretches the component to fill the panel inside the given insets.
			constraintPanel.add(component, formLayout.getConstraints(0, 0, -1, -1));

			return constraintPanel;
		}

		/**
		 * Shows or hides the arrow icon depending on the contents of
		 * the replacement column.
		 *
		 * @param dataRowEvent
		 *            The event raised by the databook
		 */
		public void doMappingChanged(DataRowEvent dataRowEvent) throws ModelException
		{
			IDataRow dataRow = dataRowEvent.getChangedDataRow();
			int row = ((IChangeableDataRow) dataRow).getRowIndex();
			// Only data rows that received a list row are in the map; any other row has no entry and
			// unboxing null would throw.
			int addRow = this.rowIndexByDataRow.get(row);

			// With three children per list row plus the header row, the arrow is child 3*addRow+1 and
			// the wrapped replacement selector is 3*addRow+2.
			IComponent arrow = this.getComponent(3 * addRow + 1);
			ImageSelector replacementSelector = (ImageSelector) ((UIPanel) this.getComponent(3 * addRow + 2)).getComponent(0);

			// A replacement equal to the source counts as no replacement: the arrow hides and the
			// replacement is cleared.
			if (dataRow.getValue(this.replacementColumn) != null && !dataRow.getValue(this.sourceColumn)
					.equals(dataRow.getValue(this.replacementColumn)))
			{
				arrow.setVisible(true);
			}
			else
			{
				arrow.setVisible(false);
				replacementSelector.doClearImage();
			}
		}

		/**
		 * Updates the list after any changes on the databook occured, removing any image entries before doing
		 * so.
		 */
		public void doRefresh() throws ModelException
		{
			// The header is re-added first so it takes child indexes 0 to 2 ahead of all mapping rows.
			this.removeAll();
			this.addHeader();

			this.rowIndexByDataRow.clear();

			// Pending changes are stored before the loop because it selects rows and writes values.
			this.dataBook.saveAllRows();

			try
			{
				// Writeback is turned off so the mapping name values set in the loop are not sent back
				// to the server.
				if (this.dataBook instanceof RemoteDataBook)
				{
					((RemoteDataBook) this.dataBook).setWritebackEnabled(false);
				}

				int rows = 0;

				try
				{
					// Add all images in this databook
					for (int row = 0; row < this.dataBook.getRowCount(); row++)
					{
						// rows carries the last used list row; skipped images leave it unchanged, so
						// list rows stay consecutive.
						rows = addMappingRow(row, rows);
						this.dataBook.setSelectedRow(row);
						// The mapping column is reduced to the plain file name of the image mapping
						// for its current value.
						this.dataBook.setValue(this.mappingColumn, FileUtil.getName(UIImage.getImageMapping(this.dataBook.getValueAsString(this.mappingColumn))));
					}
				}
				finally
				{
					// Saving in finally stores whatever was changed even when a row fails part way
					// through.
					this.dataBook.saveAllRows();
				}
			}
			finally
			{
				if (this.dataBook instanceof RemoteDataBook)
				{
					((RemoteDataBook) this.dataBook).setWritebackEnabled(true);
				}

				// The loop moved the selection; restoring it returns the user to the row selected
				// before the refresh.
				this.dataBook.restoreSelectedRow();
			}
		}
	}

}
