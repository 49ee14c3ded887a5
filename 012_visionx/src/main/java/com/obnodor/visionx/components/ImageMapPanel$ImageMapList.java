package com.obnodor.visionx.components;

import com.obnodor.rad.model.remote.RemoteDataBook;
import com.obnodor.util.type.FileUtil;

import java.awt.Font;
import java.util.HashMap;
import java.util.Map;

import jvx.rad.genui.UIColor;
import jvx.rad.genui.UIFont;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.UIInsets;
import jvx.rad.genui.component.UIIcon;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.container.UIScrollPanel;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.IChangeableDataRow;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.event.DataRowEvent;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IContainer;

/**
 * Map panel, view and edit list of image mappings.
 * To do this this component needs a valid dataBook, the source, target and mapping column names.
 */
final class ImageMapList extends UIScrollPanel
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
