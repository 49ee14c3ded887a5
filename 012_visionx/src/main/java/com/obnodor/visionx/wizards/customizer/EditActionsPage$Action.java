package com.obnodor.visionx.wizards.customizer;

import com.obnodor.apps.components.FilterEditor;
import com.obnodor.apps.components.NavigationTable;
import com.obnodor.apps.components.TableContent;
import com.obnodor.rad.application.Application;
import com.obnodor.rad.application.Dialog;
import com.obnodor.rad.model.Filter;
import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.action.IParameter;

import java.awt.Container;
import java.util.List;

import jvx.rad.application.ApplicationUtil;
import jvx.rad.application.IApplication;
import jvx.rad.application.IWorkScreenApplication;
import jvx.rad.genui.UIColor;
import jvx.rad.genui.UIDimension;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.celleditor.UICellEditor;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UIIcon;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.container.UIScrollPanel;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.genui.layout.UIFlowLayout;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.SortDefinition;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.condition.ICondition;
import jvx.rad.model.event.DataRowEvent;
import jvx.rad.model.reference.ReferenceDefinition;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IImage;
import jvx.rad.ui.celleditor.ILinkedCellEditor;
import jvx.rad.ui.component.ILabel;
import jvx.rad.ui.control.IEditor;
import jvx.rad.ui.layout.IFormLayout;

/**
 * Configuration panel of a single action the user can modify. It is bound to an {@link IDataRow} to hold what the user has set.
 * An action is either a pre-defined action from the actions data book or user defined code.
 * <br><br>
 * Public protocol:
 * <ul>
 * <li>{@link #getLevel()} to get the level of the action</li>
 * <li>{@link #setLevel(int)} to set the level of the action, a level of 0 denotes the root (first) level</li>
 * <li>{@link #showError(boolean)} to show or hide the error marker of the action</li>
 * <li>{@link #getSource()} to get the source of the action</li>
 * <li>{@link #isEmpty()} to check if the the action is empty</li>
 * </ul>
 */
public class EditActionsPage$Action extends UIPanel
{

	/** The data book providing the pre-defined actions the user can use instead of declaring a custom action through scripting code. */
	IDataBook dataBook = null;
	
	/** The data row holding the values of this action. */
	IDataRow dataRow;
	
	/** The border layout of this panel. */
	private UIBorderLayout borderLayout = new UIBorderLayout();

	/** The form layout is set on the inner {@link #editorPanel} to arrange all the visual controls starting at left to right. */
	private UIFormLayout formLayout = new UIFormLayout();
	/** Contains all visual controls which form the visual action. */
	private UIPanel editorPanel = new UIPanel();
	/** Draws the level stripes to the left. */
	private UIPanel levelPanel = new UIPanel();
	/** Marked with the error color if the action is erroneous. */
	private UIPanel leftMarker = new UIPanel();
	/** Marked with the error color if the action is erroneous. */
	private UIPanel rightMarker = new UIPanel();
	/** Shows an icon describing the action type. */
	private UIIcon typeIcon = new UIIcon();
	/** Shows a hint for the action. */
	private UILabel hintLabel = new UILabel();
	/** Edits the label of the action. */
	private UIEditor labelEditor = new UIEditor();
	/** Opens a table content dialog allowing users to select an existing action to embed. */
	private UIButton chooserButton = new UIButton();
	/** Toggles between the label and the action source code, which can be shown for information purpose. */
	private UIButton toggleSourceButton = new UIButton();
	/** Replaces the {@link #labelEditor} for sourceless types and shows the type name. */
	private UILabel userDefinedLabel = new UILabel();
	/** The array of input controls for each parameter, if any. */
	IComponent[] parameterEditors = new IComponent[100];
	/** The array of labels showing the parameter titles. */
	private ILabel[] parameterLabels = new ILabel[100];
	/** Deletes the action. */
	private UIButton deleteButton = new UIButton();
	
	/** Set to <code>true</code> when the action was loaded while events were initializing, so it gets reloaded later. */
	boolean reloadPending = false;

	/** The current nesting level. */
	private int level;

	/** The page that owns this action. */
	final EditActionsPage page;


	/**
	 * Constructs a new action panel initialized with the given values. An action is either an embedded action, a code block or a user-defined action,
	 * depending on the given type.
	 * 
	 * @param page the page that owns the action.
	 * @param dataBook the data book defining the available actions and there parameters.
	 * @param level the nesting level of the action.
	 * @param type the type of the new action.
	 * @throws Exception if the action can't be initialized.
	 */
	public EditActionsPage$Action(EditActionsPage page, IDataBook dataBook, int level, String type) throws Exception
	{
		// Sourceless types start with an empty source, so the main constructor runs loadFromBook
		// and shows the type name; all other types get null and only load parameter editors.
		this(page, dataBook, level, type, EditActionsPage.isSourcelessType(type) ? "" : null);
	}

	/**
	 * Constructs a new action panel initialized with the given values. An action is either an embedded action, a code block or a user-defined action,
	 * depending on the given type.
	 * 
	 * @param page the page that owns the action.
	 * @param dataBook the data book defining the available actions and there parameters.
	 * @param level the nesting level of the action.
	 * @param type the type of the new action.
	 * @param source the action's source, or <code>null</code>, if none.
	 * @throws Exception if the action can't be initialized.
	 */
	public EditActionsPage$Action(EditActionsPage page, IDataBook dataBook, int level, String type, String source) throws Exception
	{
		// The page and data book must be set before setType and setLevel run, because the rest of
		// construction reads both.
		this.page = page;
		this.dataBook = dataBook;
		
		//create the data row for this action panel
		dataRow = dataBook.createEmptyDataRow(null);

		UIFlowLayout levelPanelLayout  = new UIFlowLayout();
		levelPanelLayout.setMargins(0, 0, 0, 0);
		levelPanelLayout.setHorizontalGap(0);
		levelPanelLayout.setVerticalAlignment(3);
		
		levelPanel.setLayout(levelPanelLayout);
		levelPanel.setBackground(null);

		// The type is written before the source, because loadFromBook later reads TYPE to filter
		// the book and to detect sourceless types.
		setType(type);
		setLevel(level);

		// A null source leaves SOURCE empty, which is what routes construction to
		// refreshParameters instead of loadFromBook.
		dataRow.setValue("SOURCE", source); 
		
		//create action type icon, fixed size
		typeIcon.setName(".Drag");
		typeIcon.setMinimumSize(0, 20);

		//create vertical markers
		leftMarker.setBackground(null);
		rightMarker.setBackground(null);
		rightMarker.setPreferredSize(5, 5);
		
		//create hint label
		hintLabel.setForeground(UIColor.gray);
		hintLabel.setPreferredSize(0, 0);
		hintLabel.setVerticalAlignment(1);

		labelEditor.setDataRow(dataRow);
		labelEditor.setColumnName("LABEL");
		labelEditor.setMinimumSize(185, 0);
		
		//create 3-dot chooser button
		chooserButton.setMargins(1, 3, 1, 2);
		chooserButton.setFocusable(false);
		chooserButton.setText("...");
		chooserButton.eventAction().addListener(this, "doOpenChooser");
		
		//toggle active source / label over button
		toggleSourceButton.setMargins(0, 2, 0, 2);
		toggleSourceButton.setFocusable(false);
		toggleSourceButton.setImage(EditActionsPage.eyeIcon);
		toggleSourceButton.eventAction().addListener(this, "doToggleShowSource");
		toggleSourceButton.setVisible(false);
				
		//create delete button to remove the action
		deleteButton.setImage(UIImage.getImage("/com/obnodor/visionx/action/images/delete.png"));
		deleteButton.setPressedImage(UIImage.getImage("/com/obnodor/visionx/action/images/delete_over.png"));
		deleteButton.setMouseOverImage(UIImage.getImage("/com/obnodor/visionx/action/images/delete_over.png"));
		deleteButton.setFocusable(false);
		deleteButton.setMargins(0, 0, 0, 0);
		deleteButton.setBorderOnMouseEntered(true);
		deleteButton.eventAction().addListener(page, "doDelete");

		formLayout.setMargins(5, 5, 0, 5);
		formLayout.setVerticalGap(2);
		// Anchor l2 is widened to 3 and l3 to 8, which puts fixed gaps around the chooser column;
		// t1=0 pulls the first editor row flush to the top.
		formLayout.setAnchorConfiguration("l2=3,l3=8,t1=0");
		
		editorPanel.setLayout(formLayout);

		//add fixed components to the left
		editorPanel.add(typeIcon, formLayout.getTopAlignedConstraints(0, 1));
		editorPanel.add(hintLabel, formLayout.getConstraints(1, 0));
		editorPanel.add(labelEditor, formLayout.getTopAlignedConstraints(1, 1));
		editorPanel.add(chooserButton, formLayout.getTopAlignedConstraints(2, 1));
		// The toggle button shares column 2 with the chooser button; refreshParameters and
		// configureUserDefinedCode keep at most one of them visible.
		editorPanel.add(toggleSourceButton, formLayout.getTopAlignedConstraints(2, 1));
		editorPanel.add(deleteButton, formLayout.getTopAlignedConstraints(-1, 1));
		
		// Both markers span from row 1 to the bottom edge, forming thin vertical bars beside the
		// controls that showError colours.
		editorPanel.add(leftMarker, formLayout.getConstraints(0, 1, 0, -1));
		editorPanel.add(rightMarker, formLayout.getConstraints(0, -1, -1, -1));
		
		//adjust button layout constraints so they align with the editors borders
		IFormLayout.IConstraints labelEditorConstraints = (IFormLayout.IConstraints)formLayout.getConstraints(labelEditor); 
		
		IFormLayout.IConstraints chooserButtonConstraints = (IFormLayout.IConstraints)formLayout.getConstraints(chooserButton); 
		// The chooser button copies the label editor's top and bottom anchors, so it takes exactly
		// the editor's height.
		chooserButtonConstraints.setTopAnchor(formLayout.createAnchor(labelEditorConstraints.getTopAnchor()));
		chooserButtonConstraints.setBottomAnchor(formLayout.createAnchor(labelEditorConstraints.getBottomAnchor()));

		IFormLayout.IConstraints deleteButtonConstraints = (IFormLayout.IConstraints)formLayout.getConstraints(deleteButton); 
		deleteButtonConstraints.setTopAnchor(formLayout.createAnchor(labelEditorConstraints.getTopAnchor()));
		deleteButtonConstraints.setBottomAnchor(formLayout.createAnchor(labelEditorConstraints.getBottomAnchor()));

		IFormLayout.IConstraints toggleShowButtonConstraints = (IFormLayout.IConstraints)formLayout.getConstraints(toggleSourceButton); 
		toggleShowButtonConstraints.setTopAnchor(formLayout.createAnchor(labelEditorConstraints.getTopAnchor()));
		toggleShowButtonConstraints.setBottomAnchor(formLayout.createAnchor(labelEditorConstraints.getBottomAnchor()));
		
		//configure layout arrangement
		borderLayout.setMargins(0, 0, 0, 0);
		this.setLayout(borderLayout);
		this.setBackground(null);
		
		this.add(editorPanel, "Center");
		
		//add level panel to the west
		this.add(levelPanel, "West");
		
		//load attributes from given data book
		if (source == null)
		{
			// With no source there is nothing to match against the book, so only the parameter
			// editors are built.
			refreshParameters(dataBook);
		}
		else
		{
			loadFromBook(dataBook);
		}
		
		//register listener
		dataRow.eventValuesChanged().addListener(this, "doValueChanged");
	}


	/**
	 * Switches the editor to show the source code of the action or its label.
	 * 
	 * @throws Exception If the data book fails in any way.
	 */
	public void doToggleShowSource() throws Exception
	{
		// Only the bound column changes; both columns live in the same data row, so nothing is
		// lost when switching back.
		if ("LABEL".equals(labelEditor.getColumnName()))
		{
			labelEditor.setColumnName("SOURCE");
			toggleSourceButton.setImage(EditActionsPage.eyeSlashIcon);
		}
		else
		{
			labelEditor.setColumnName("LABEL");
			toggleSourceButton.setImage(EditActionsPage.eyeIcon);
		}
	}
	

	/**
	 * Retrieves the action's type.
	 * 
	 * @return the value of the <code>TYPE</code> column, or "do" if it can't be read.
	 */
	public Object getType()
	{
		try
		{
			return dataRow.getValue("TYPE");
		}
		catch (ModelException e)
		{
			// A failed read reports "do", the same type that isEmpty treats as a blank action.
			return "do";
		}
	}

	/**
	 * Returns the source of the action.
	 * 
	 * @return the action's source, or <code>null</code> if it can't be read.
	 */
	public String getSource()
	{
		try
		{
			return dataRow.getValueAsString("SOURCE");
		}
		catch (ModelException e)
		{
			return null;
		}
	}
	
	/**
	 * Sets the type of the action.
	 * 
	 * @param type the type of the action.
	 * @throws ModelException If the data row refused to set it.
	 */
	public void setType(Object type) throws ModelException
	{
		dataRow.setValue("TYPE", type);
		// Types with no image in typeImages leave the icon without an image.
		typeIcon.setImage((IImage)EditActionsPage.typeImages.get(type));
	}

	/**
	 * Gets the current nesting level of the action, where 0 means the action is a root level action.
	 * 
	 * @return the current 0-based nesting level of the action.
	 */
	public int getLevel()
	{
		return level;
	}

	/**
	 * Sets the level of the action, where 0 means it is on the root level.
	 * 
	 * @param level the new nesting level of the action.
	 */
	public void setLevel(int level)
	{
		this.level = level;

		//set background of this action by level, the stripes should alternate depending on level 
		editorPanel.setBackground(EditActionsPage.stripeColors[this.level % EditActionsPage.stripeColors.length]);

		//remove all panels from the left
		levelPanel.removeAll();

		UIPanel levelStripePanel;
		// One 26 pixel stripe is added per level, so level 0 has no stripes and level 2 is
		// indented by 52 pixels.
		for (int i = 0; i < this.level; i++)
		{
			//create new stripe for a level use the same color as the background of the action

			levelStripePanel = new UIPanel();
			levelStripePanel.setPreferredSize(26, 1);
			levelStripePanel.setBackground(EditActionsPage.stripeColors[i % EditActionsPage.stripeColors.length]);
			
			levelPanel.add(levelStripePanel);
		}
	}

	/**
	 * Marks the actions left / right border to indicate an error or resets it.
	 * 
	 * @param isErroneous <code>true</code> if the action is erroneous and should be marked, <code>false</code> to reset state to normal, no error.
	 */
	public void showError(boolean isErroneous)
	{
		// A null background makes the markers blend into the editor panel again.
		UIColor value = isErroneous ? EditActionsPage.dropIndicatorColor : null;
		leftMarker.setBackground(value);
		rightMarker.setBackground(value);
	}

	
	/**
	 * Updates the action if the label changes and reloads the list of embedded action's parameters for the user to enter.
	 * 
	 * @param valuesChangedEvent the event indicating that a value of the data row has changed.
	 * @throws Exception if the embedded parameters cannot be loaded.
	 */
	public void doValueChanged(DataRowEvent valuesChangedEvent) throws Exception
	{
		// Only a LABEL change rebuilds parameters, but every change still invalidates the action
		// at the end.
		if (valuesChangedEvent.isChangedColumnName("LABEL"))
		{
			//copy current values into array so they can be restored on failure
			Object[] oldValues = dataRow.getValues((String[])null);

			// The original data row carries the values of the action that was picked, and its
			// parameters are merged into this row.
			IDataRow sourceDataRow = (IDataRow)valuesChangedEvent.getOriginalDataRow();

			int paramCount = 0;
			
			String typeColumnName = "PARAMTYPE_" + paramCount;
			
			//if the action has the same amount of parameters as the selected one, the param sources shouldn't be destroyed
			boolean isPureFilterContentChange = dataRow.equals(sourceDataRow, new String[] { "PARAMCOUNT" });
			

			//while we have a parameter type reference to a parameter
			while (paramCount < 100 && 
				   page.parameterTypes.get(dataRow.getValue(typeColumnName)) != null) 
			{
				//check on the following parameters too, if they're duplicate
				if (!dataRow.equals(sourceDataRow, new String[] { typeColumnName, "PARAMCLASS_" + paramCount }))
				{
					isPureFilterContentChange = false;
				}
				else 
				{
					//copy parameter attributes from the source data row
					String[] valueColumnName = new String[] {
						"PARAMLABEL_" + paramCount,
						"PARAMSOURCE_" + paramCount 
					};
					// Label and source are copied only for parameters whose type and class match,
					// so entered values survive a compatible change.
					dataRow.setValues(valueColumnName, sourceDataRow.getValues(valueColumnName));
				}

				paramCount++;
				
				typeColumnName = "PARAMTYPE_" + paramCount;				
			}
			
			//all parameters matched, so copy the remaining parameters of the source data row
			if (isPureFilterContentChange)
			{
				// Continues from the first index not yet handled, adding any extra parameters the
				// source row defines beyond the current ones.
				while (paramCount < 100 && 
					   page.parameterTypes.get(sourceDataRow.getValue(typeColumnName)) != null) 
				{
					String[] valueColumnName = new String[] {
						"PARAMTITLE_" + paramCount,
						"PARAMTYPE_" + paramCount,
						"PARAMCLASS_" + paramCount,
						"PARAMMANDATORY_" + paramCount,
						"PARAMLABEL_" + paramCount,
						"PARAMSOURCE_" + paramCount
					};
					dataRow.setValues(valueColumnName, sourceDataRow.getValues(valueColumnName));

					paramCount++;
					
					typeColumnName = "PARAMTYPE_" + paramCount;				
				}
			}
			
			try
			{
				//reload re-built parameter editors
				refreshParameters(dataBook);
			}
			catch (Throwable error)
			{
				//something went wrong, reset the data row back to what it was before with the originally copied values
				dataRow.setValues((String[])null, oldValues);
				refreshParameters(dataBook);
			}

			//notify parent of the change
			page.updateEmptyAction(page.actionsScrollPanel.indexOf(this) + 1, getLevel());
		}
		page.invalidateAction();
	}


	/**
	 * Reloads the parameter editors and layout for the current {@link #dataRow}.
	 * 
	 * @param dataBook the book containing the rows to apply to the active parameters when selecting a new action.
	 * @throws Exception If the given data book fails for some reason.
	 */
	final void refreshParameters(IDataBook dataBook) throws Exception
	{
		// While the page is initializing events nothing is rebuilt; loadFromBook sets
		// reloadPending so the load is done again later.
		if (! page.initializingEvents)
		{
			if (reloadPending)
			{
				//the action was loaded while events were initializing, so load it again
				reloadPending = false;
				loadFromBook(dataBook);
			}
			else
			{
				labelEditor.setToolTipText(dataRow.getValueAsString("DESCRIPTION"));
				// The chooser is hidden for "try" actions and for user defined code, which have no
				// pre-defined action to pick.
				chooserButton.setVisible(!"try".equals(getType()) && !isUserDefinedCode());

				for (int i = 0; i < parameterEditors.length; ++i)
				{
					//look up the parameter type of the column
					IParameter parameter = (IParameter)page.parameterTypes.get(dataRow.getValue("PARAMTYPE_" + i));
		
					// Every slot is removed first, so editors of the previous action do not stay
					// behind when the new one has fewer parameters.
					editorPanel.remove(parameterEditors[i]);

					if (parameter != null)
					{
						//create the parameter editor
						parameterEditors[i] = parameter.createParameterEditor(page.getWizardManager(), dataRow, i);
						
						parameterEditors[i].setToolTipText(dataRow.getValueAsString("PARAMDESCRIPTION_" + i));

						//apply a default minimum size
						if (!parameterEditors[i].isMinimumSizeSet())
						{
							parameterEditors[i].setMinimumSize(new UIDimension(155, 0));
						}
						
						// The check compares by identity, so only the Boolean.TRUE instance marks
						// a parameter as mandatory.
						if (Boolean.TRUE == dataRow.getValue("PARAMMANDATORY_" + i))
						{
							parameterEditors[i].setBackground(UIColor.controlMandatoryBackground);
						}
						else
						{
							parameterEditors[i].setBackground(null);
						}
						
						// Parameter editors start at column 3, after the icon, label editor and
						// button columns; their titles sit in row 0 above them.
						editorPanel.add(parameterEditors[i], formLayout.getTopAlignedConstraints(3 + i, 1));
						
						// Labels are created once for each slot and then reused, so repeated
						// refreshes do not add duplicate labels.
						if (parameterLabels[i] == null)
						{
							//create and add a new label containing the title
							UILabel parameterLabel = new UILabel();
							parameterLabel.setTranslationEnabled(false);
							parameterLabel.setForeground(UIColor.gray);
							parameterLabel.setMaximumSize(Integer.MAX_VALUE, 14);
							parameterLabel.setVerticalAlignment(1);
							parameterLabels[i] = parameterLabel; //cache label for later use
							editorPanel.add(parameterLabels[i], formLayout.getConstraints(3 + i, 0));
						}

						//set the title of the parameter
						parameterLabels[i].setText(dataRow.getValueAsString("PARAMTITLE_" + i));
						// A null title collapses the label to zero size but keeps it in the
						// layout, so its slot stays reserved.
						if (parameterLabels[i].getText() == null)
						{
							//no label -> hide it, but keep it
							parameterLabels[i].setPreferredSize(new UIDimension(0, 0));
						}
						else
						{
							//label defined, show it
							parameterLabels[i].setPreferredSize(null);
						}
						parameterLabels[i].setToolTipText(dataRow.getValueAsString("PARAMDESCRIPTION_" + i));
						parameterLabels[i].setVisible(true);
					}
					else
					{
						parameterEditors[i] = null;
						//deactivate unused parameter label but keep it
						if (parameterLabels[i] != null)
						{
							parameterLabels[i].setVisible(false);
						}
					}
				}
				
				//refresh after adding / removing components
				((Container)getResource()).validate();
			}
		}
	}


	/**
	 * Loads the label, parameters and sources to the {@link #dataRow} based on the action's source.
	 * <br><br>
	 * Sourceless types show their type name instead of the label editor. Otherwise the given book is filtered by the current type and
	 * searched for a command definition matching the source. If none matches, the action is configured as user defined code.
	 * 
	 * @param bookOfPreRecordedActions the book defining the pre-defined actions.
	 * @throws Exception If the data book or the data row fails.
	 */
	private void loadFromBook(IDataBook bookOfPreRecordedActions) throws Exception
	{
		if (EditActionsPage.isSourcelessType(getType()))
		{
			// The label editor's constraints are reused, so the type name label takes over its
			// exact cell.
			Object constraints = formLayout.getConstraints(labelEditor);
			editorPanel.remove(labelEditor);
			userDefinedLabel.setText(StringUtil.formatInitCap(getType().toString()));
			editorPanel.add(userDefinedLabel, constraints);

			configureUserDefinedCode();
		}
		else
		{
			if (page.initializingEvents)
			{
				//reload later, when events are initialized
				reloadPending = true;
			}
			
			//search for a parameter match in the available commands of the current type
			ICondition matchingSource = new Equals(dataRow, "TYPE").clone();
			// The filter is only replaced when its text differs, so repeated loads do not refilter
			// the shared book.
			if (bookOfPreRecordedActions.getFilter() == null || 
				!matchingSource.toString().equals(bookOfPreRecordedActions.getFilter().toString())) //filter by current TYPE
			{
				bookOfPreRecordedActions.setFilter(matchingSource);
			}

			//order search by parse order
			if (bookOfPreRecordedActions.getSort() == null || !"PARSEORDER".equals(bookOfPreRecordedActions.getSort().getColumns()[0]))
			{
				bookOfPreRecordedActions.setSort(new SortDefinition(new String[] { "PARSEORDER" }));
			}

			// The source is compacted before matching so that formatting differences do not
			// prevent a match.
			String compactedSource = EditActionsPage.compactSource(getSource());
			
			List parameters = null;
			// The loop stops at the first match; a match that fails to refresh resets parameters
			// to null and scanning goes on.
			for (int i = 0; i < bookOfPreRecordedActions.getRowCount() && 
					parameters == null; i++)
			{
				IDataRow recordedAction = bookOfPreRecordedActions.getDataRow(i);
				
				//try to get the parameters of the source by the command definition
				parameters = EditActionsPage.getParameter(compactedSource, recordedAction.getValueAsString("COMMANDDEFINITION"));

				if (parameters != null)
				{
					//match found: load label into the data row
					dataRow.setValues(EditActionsPage.linkColumnNames, recordedAction.getValues(EditActionsPage.linkColumnNames));
					//load parameter sources, too
					for (int j = 0; j < parameters.size(); j++)
					{
						dataRow.setValue("PARAMSOURCE_" + j, parameters.get(j));
					}
					
					try
					{
						//reload re-built parameter editors
						refreshParameters(dataBook);
					}
					catch (Exception rt)
					{
						debug(rt);
						parameters = null;
						// A failed refresh clears the copied link columns, so the next candidate,
						// or user defined code, starts from empty values.
						dataRow.setValues(EditActionsPage.linkColumnNames, null); //reset to empty values
					}
				}
			}
			
			// No row matched, or every match failed to refresh: the raw source is kept as user
			// defined code.
			if (parameters == null)
			{
				//no pre-defined action matches
				configureUserDefinedCode();
			}
		}
	}

	/**
	 * Sets the label to <code>User defined code</code> and configures the label editor to be readable but not editable.
	 * 
	 * @throws Exception If the data row or the refresh of the parameters fails.
	 */
	public void configureUserDefinedCode() throws Exception
	{
		// isUserDefinedCode compares against this same translated text, so both must use the same
		// key.
		dataRow.setValue("LABEL", page.translate("User defined code"));
		
		labelEditor.setCellEditor(EditActionsPage.textCellEditor);
		labelEditor.setEnabled(false);
		// A null source hides the label editor and its toggle button, as happens for sourceless
		// types.
		labelEditor.setVisible(getSource() != null);
		toggleSourceButton.setVisible(labelEditor.isVisible());

		//refresh parameters and layout
		refreshParameters(dataBook);
	}

	/**
	 * Gets the active or selected action label.
	 * 
	 * @return the label of the displayed action.
	 * @throws ModelException If accessing the data row fails for some reason.
	 */
	public String getLabel() throws ModelException
	{
		return dataRow.getValueAsString("LABEL");
	}

	/**
	 * Compares the current set label of the action with a translation of <code>User defined code</code>
	 * and returns if they are equal.
	 * 
	 * @return <code>true</code>, if the label is equal to user defined code, <code>false</code> if not.
	 * @throws ModelException If accessing the data row fails.
	 */
	public boolean isUserDefinedCode() throws ModelException
	{
		// Detection relies on the label text, so an action whose label equals this translation
		// also counts as user defined code.
		return page.translate("User defined code").equals(getLabel());
	}
	

	/**
	 * Checks if the action is empty, meaning its type is <code>"do"</code> and it has no label.
	 * 
	 * @return <code>true</code> if the action is empty, <code>false</code> otherwise.
	 */
	public boolean isEmpty()
	{
		try
		{
			// A failed read counts as empty, so broken rows are handled like blank slots.
			return "do".equals(getType()) && getLabel() == null;
		}
		catch (ModelException mex)
		{
			//treat as empty on failure
			return true;
		}
	}
	
	
	/**
	 * Gets the editor panel.
	 * 
	 * @return the panel containing all controls of this part of the entire action editor.
	 */
	public UIPanel getEditorPanel()
	{
		return editorPanel;
	}


	/**
	 * Commits pending UI edits to the data row.
	 * 
	 * @throws ModelException If the pending editing can not be saved.
	 */
	public void saveEditingControls() throws ModelException
	{
		dataRow.saveEditingControls();
	}

	/**
	 * Generates an additional {@link ICondition} for the given linked cell editor.
	 * 
	 * @param linkedCellEditor the cell editor containing the search column mapping.
	 * @param localDataRow the local data row providing the values to search for.
	 * @return the search condition if there is one, <code>null</code> if the given editor doesn't provide one.
	 */
	public ICondition getSearchCondition(ILinkedCellEditor linkedCellEditor, IDataRow localDataRow)
	{
		ICondition additionalCondition = null;
		// An editor without a search column mapping adds no restriction and returns null.
		if (linkedCellEditor.getSearchColumnMapping() != null)
		{
			String[] columnNames = linkedCellEditor.getSearchColumnMapping().getColumnNames();
			String[] referencedColumnNames = linkedCellEditor.getSearchColumnMapping().getReferencedColumnNames();
			for (int i = 0; i < columnNames.length; ++i)
			{
				// Each mapped column is matched by equality against the local row, and all matches
				// are joined with AND.
				ICondition condition = new Equals(localDataRow, columnNames[i], referencedColumnNames[i]);
				
				if (additionalCondition == null)
				{
					additionalCondition = condition;
				}
				else
				{
					additionalCondition = additionalCondition.and(condition);
				}
			}
		}
		return additionalCondition;
	}

	
	/**
	 * Opens the chooser dialog later, via {@link #doOpenChooserIntern()}.
	 * 
	 * @throws Throwable If the call can not be scheduled.
	 */
	public void doOpenChooser() throws Throwable
	{
		// Opening is deferred, so the button's action event finishes before the modal dialog is
		// built.
		invokeLater(this, "doOpenChooserIntern");
	}
	
	/**
	 * Opens the chooser to select a pre-defined action to adopt into this action. <br>
	 * <br>
	 * Confirming the dialog copies the referenced column values of the selected row to the local data row.
	 * 
	 * @throws Throwable If the table lookup dialog can not be composed or opened.
	 */
	public void doOpenChooserIntern() throws Throwable
	{
		// The label editor must currently use a linked cell editor; the text cell editor of user
		// defined code would fail this cast.
		ReferenceDefinition selectedChoiceReferenceDefinition = ((ILinkedCellEditor)labelEditor.getCurrentCellEditor()).getLinkReference();
		IDataBook localChoicesDataBook = selectedChoiceReferenceDefinition.getReferencedDataBook();
		// The shared choices book is set read only while browsing, so selections cannot edit it.
		localChoicesDataBook.setReadOnly(true);
		localChoicesDataBook.getRowDefinition().getColumnDefinition("LABEL").setLabel(translate("Action"));

		//keep old filter to be able to restore it on exit
		ICondition localChoicesBookOldFilter = localChoicesDataBook.getFilter();
		
		
		//construct a detail panel we can add to the content as south panel
		UIFormLayout detailPanelLayout = new UIFormLayout();
		detailPanelLayout.setAnchorConfiguration("r0=15,b-1=0");
		
		UIPanel mainPanel = new UIPanel();
		mainPanel.setLayout(detailPanelLayout);
		
		UIScrollPanel detailPane = new UIScrollPanel();
		detailPane.setLayout(new UIBorderLayout());
		detailPane.add(mainPanel, "Center");
		detailPane.setPreferredSize(475, 215);
		
		//create the content
		TableContent content = new TableContent();
		//enlarge fixed gap between inner content panels
		((UIBorderLayout)content.getLayout()).setVerticalGap(5);
		
		//table content display all columns
		content.setPreferredSize(475, 490);
		content.setToolBarVisible(false);
		content.setButtonBarVisible(false);
		content.setDataBook(localChoicesDataBook);
		
		//restrict the shown options by the search column mapping of the editor
		content.setAdditionalCondition(getSearchCondition((ILinkedCellEditor)labelEditor.getCurrentCellEditor(), labelEditor.getDataRow()));

		content.add(detailPane, "South");

		// This relies on TableContent's inner structure: the first child holds the filter panel,
		// and the filter panel's second child is the search editor.
		UIPanel filterPanel = (UIPanel)((UIPanel)content.getComponent(0)).getComponent(0);
		UIFormLayout filterPanelLayout = (UIFormLayout)filterPanel.getLayout();

		FilterEditor searchEditor = (FilterEditor)(Object)filterPanel.getComponent(1);
		searchEditor.setSavingImmediate(true);
		searchEditor.setFullTextFilterColumnNames(Filter.getFilterableColumnNames(localChoicesDataBook, null));

		NavigationTable navigationTable = (NavigationTable)(Object)content.getComponent(1);
		
		//group box
		FilterEditor groupEditor = new FilterEditor();
		groupEditor.setDataRow(localChoicesDataBook);
		groupEditor.setColumnName("GROUP");
		groupEditor.setFilterType(1);
		((ILinkedCellEditor)UICellEditor.getCellEditor((IEditor)groupEditor.getUIResource())).setAdditionalCondition(new Equals("TYPE", getType()));
		
		filterPanel.add(new UILabel(translate("Category")), filterPanelLayout.getConstraints(0, 1));
		filterPanel.add(groupEditor, filterPanelLayout.getConstraints(1, 1, -1, 1));

		/*
		 * clean up all dependencies after it's closed
		 */
		content.eventNotifyDestroy().addListener(
			new ContentDestroyListener(this, localChoicesDataBook, content, groupEditor, localChoicesBookOldFilter));
		Dialog resultDialog = new Dialog(content);
		resultDialog.setButtonMode(Dialog.ButtonMode.OkCancel);
		resultDialog.eventOk().addListener(new ReferenceValuesRunnable(this, localChoicesDataBook, selectedChoiceReferenceDefinition));
		
		//forward double click to the Ok event
		navigationTable.eventMouseClicked().addListener(
				new DoubleClickOkListener(this, localChoicesDataBook, resultDialog));
		
		// The listener is added at index 0, the same index ContentDestroyListener removes when the
		// dialog closes.
		localChoicesDataBook.eventAfterRowSelected().addListener(
								new ActionDetailsUpdater(this, resultDialog, mainPanel, localChoicesDataBook, detailPanelLayout, detailPane), 
								0);

		//show label ordered
		localChoicesDataBook.setSort(new SortDefinition(new String[] { "LABEL" }));

		//select the row matching the current label
		localChoicesDataBook.setSelectedRow(localChoicesDataBook.searchNext(new Equals(dataRow, "LABEL", false)));
		
		IApplication application = (IApplication)ApplicationUtil.getApplication(this);
		String title = translate("Statements");
		if (application instanceof IWorkScreenApplication)
		{
			((IWorkScreenApplication)application).openContent(this, title, true, resultDialog);
		}
		else if (application instanceof Application)
		{
			Dialog.openInternalFrame((Application)application, title, true, resultDialog);
		}
		else
		{
			// Only work screen and plain applications can host the dialog; any other application
			// type is rejected.
			throw new UnsupportedOperationException("Can't open content without supported application!");
		}
	}
}
