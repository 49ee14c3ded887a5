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
		displayValues = (String[])ArrayUtil.add(displayValues, id);
		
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
}
