package com.obnodor.visionx.wizards.workscreen;

import com.obnodor.rad.model.remote.RemoteDataBook;
import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.VisionXUtil;
import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardPage;
import com.obnodor.visionx.wizards.WizardUtil;

import jvx.rad.genui.celleditor.UILinkedCellEditor;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.condition.ICondition;
import jvx.rad.model.condition.LikeIgnoreCase;
import jvx.rad.model.event.DataRowEvent;
import jvx.rad.model.reference.ReferenceDefinition;
import jvx.rad.ui.ILayout;

/**
 * Wizard page for the title, file name, description and template of a work screen.
 */
public class WorkScreenInfoPage extends WizardPage
{
	private UILabel templateLabel = new UILabel();
	private UILabel warningLabel = new UILabel();
	private UIFormLayout formLayout = new UIFormLayout();
	private UILabel titleLabel = new UILabel();
	private UIEditor titleEditor = new UIEditor();
	private UILabel fileLabel = new UILabel();
	private UIEditor templateEditor = new UIEditor();
	private UIEditor nameEditor = new UIEditor();
	private UILabel descriptionLabel = new UILabel();
	private UIEditor descriptionEditor = new UIEditor();
	
	private RemoteDataBook workScreensBook;
	private RemoteDataBook workScreenMembersBook; 
	private RemoteDataBook memberPropertiesBook; 
	private RemoteDataBook importsBook; 
	private IDataBook dbWorkScreensBook;
	private IDataBook dataSourcesBook;
	private IDataBook applicationsBook;
	private IDataBook templatesBook;
	private IDataBook lifeCycleObjectsBook;
	
	private RemoteDataBook workScreensCopy;
	private IDataRow templateRow;
	
	/**
	 * Creates an instance of {@link WorkScreenInfoPage}.
	 * @param aWizard the wizard.
	 */
	public WorkScreenInfoPage(Wizard aWizard) throws Exception
	{
		super(aWizard);
		setName("Screen Infos");

		workScreensBook = (RemoteDataBook)getDataBook("workScreens");
		workScreenMembersBook = (RemoteDataBook)getDataBook("workScreenMembers");
		memberPropertiesBook  = (RemoteDataBook)getDataBook("workScreenMemberProperties");
		importsBook = (RemoteDataBook)getDataBook("workScreenImports");
		lifeCycleObjectsBook = getDataBook("lifeCycleObjects");
		dataSourcesBook = getDataBook("dataSources");
		dbWorkScreensBook = getDataBook("dBWorkScreens");
		applicationsBook = getDataBook("applications");
		templatesBook = getDataBook("workScreenTemplates");
		// A separate copy, so the name lookups in workscreensStartsWith do not move the selection
		// of workScreensBook.
		workScreensCopy = duplicateDataBook(workScreensBook);
		// A detached row that holds the chosen template; it is not a row of templatesBook.
		templateRow = templatesBook.createEmptyDataRow(null);
		// Registers this page as a control of the template row.
		templateRow.addControl(this);
		
		// Define the default editor for NAME_TRANSLATED 
		UILinkedCellEditor translatedCellEditor = new UILinkedCellEditor(new ReferenceDefinition(
			new String[]{
				"TEMPLATE_MASTER", 
				"TEMPLATE",
				"CLASSNAME", 
				"SUPERCLASS",
				"NAME", 
				"NAME_TRANSLATED"
			}, 
			templatesBook,  
			new String[]{
				"TEMPLATE_MASTER",
				"TEMPLATE", 
				"CLASSNAME", 
				"SUPERCLASS",
				"NAME", 
				"NAME_TRANSLATED"
			}));
		templateRow.getRowDefinition().getColumnDefinition("NAME_TRANSLATED").getDataType().setCellEditor(translatedCellEditor);
		
		templateLabel.setText("Template");
		warningLabel.setForeground(VisionXUtil.COLOR_WARNING);
		templateEditor.setDataRow(templateRow);
		templateEditor.setColumnName("NAME_TRANSLATED");
		titleLabel.setText("Title");
		titleEditor.setDataRow(workScreensBook);
		titleEditor.setColumnName("TEXT");
		titleEditor.setSavingImmediate(true);
		fileLabel.setText("File");
		nameEditor.setDataRow(workScreensBook);
		nameEditor.setColumnName("NAME");
		descriptionLabel.setText("Description");
		descriptionEditor.setDataRow(workScreensBook);
		descriptionEditor.setColumnName("DESCRIPTION");
		
		formLayout.setHorizontalAlignment(UIFormLayout.ALIGN_LEFT);
		formLayout.setVerticalAlignment(UIFormLayout.ALIGN_TOP);
		setLayout((ILayout)formLayout);
				
		add(templateLabel, formLayout.getConstraints(0, 0, 0, 0));
		add(templateEditor, formLayout.getLeftAlignedConstraints(1, 0, -1, 0));
		add(warningLabel, formLayout.getLeftAlignedConstraints(1, 1, -1, 1));
		add(titleLabel, formLayout.getConstraints(0, 2, 0, 2));
		add(titleEditor, formLayout.getConstraints(1, 2, -1, 2));
		add(fileLabel, formLayout.getConstraints(0, 3, 0, 3));
		add(nameEditor, formLayout.getConstraints(1, 3, -1, 3));
		add(descriptionLabel, formLayout.getConstraints(0, 4, 0, 4));
		add(descriptionEditor, formLayout.getConstraints(1, 4, -1, -1));
	}
	
	/**
	 * @see WizardPage#getErrorMessage()
	 */
	public String getErrorMessage() throws Throwable
    {
	    // Checks run in order and only the first failing one is reported; null means the page is
	    // valid.
	    String newScreenName = workScreensBook.getValueAsString("NAME");
	    
		if (workScreensBook.getValue("TEXT") == null)
		{
			return "\"Title\" may not be empty!";
		}
		else if (workScreensBook.getValue("NAME") == null)
		{
			return "\"Name\" may not be empty!";
		}
		else if (newScreenName != null)
		{
			if ("WorkScreen".equals(newScreenName))
			{
				return "Application screen name should have a prefix before the text 'WorkScreen'!";
			}
			else if (isScreenNameTaken(newScreenName))
			{
				return "Application screen with the name \"" + newScreenName + "\" already exists!";
			}
			else if (isNameSameAsSuperclass())
			{
				return "Name can't be the same as a reserved/template name!";
			}
		}
		
		return null;
	}
	
	/**
	 * Registers the value-changed listener on the work screens data book.
	 * @throws Throwable
	 */
	public void activatePage() throws Throwable
	{
		workScreensBook.eventValuesChanged().addListener(this, "doValueChangedWorkScreens");
	}
	
	/**
	 * Removes the value-changed listener from the work screens data book.
	 * @throws Throwable
	 */
	public void finishPage() throws Throwable
	{
		workScreensBook.eventValuesChanged().removeListener(this, "doValueChangedWorkScreens");
	}
	
	/**
	 * Removes the value-changed listener from the work screens data book.
	 * @throws Throwable
	 */
	public void cancelPage() throws Throwable
	{
		workScreensBook.eventValuesChanged().removeListener(this, "doValueChangedWorkScreens");
	}
	
	/**
	 * Takes the title from the title editor and convert it into a camel case 
	 * with the fist letter capitalized. Also adds the text "WorkScreen" at the end.
	 * 
	 * @param aDataRowEvent
	 * @throws ModelException
	 */
	public void doValueChangedWorkScreens(DataRowEvent aDataRowEvent) throws ModelException
	{
		if (aDataRowEvent.isChangedColumnName("TEXT"))
		{
			String title = aDataRowEvent.getChangedDataRow().getValueAsString("TEXT");
			
			// charAt(0) throws on an empty title.
			if (title != null && Character.isLowerCase(title.charAt(0)))
			{
				// Uppercase the first letter
				title = title.substring(0,1).toUpperCase() + title.substring(1);
			}

			// Writing NAME fires this handler again for NAME, and the block below normalizes it.
			workScreensBook.setValue("NAME", title);
		}

		if (aDataRowEvent.isChangedColumnName("TEXT") || aDataRowEvent.isChangedColumnName("NAME"))
		{
		    // Convert to "clean" CamelCase
			String name = workScreensBook.getValueAsString("NAME");
			// Examples: "customer" with the suffix added gives "CustomerWorkScreen"; an empty
			// result gives "WorkScreen".
			name = VisionXUtil.formatObjectName(name);
			
			if (StringUtil.isEmpty(name))
			{
				name = "WorkScreen";
			}
			else if (!name.endsWith("WorkScreen"))
			{
				name += "WorkScreen";
			}
			
			// Uppercase the first letter
			if (Character.isLowerCase(name.charAt(0)))
			{
				name = name.substring(0,1).toUpperCase() + name.substring(1);
			}
			
			// Remove the suffix from the screen's reserved/template name 
			// to avoid field conflicts in the screen definition 
			String tempName = name.substring(0, name.length() - "WorkScreen".length());
			boolean isReserved = true;
			
			try
			{
				// "Parent" is always treated as reserved without a lookup.
				if (!"Parent".equals(tempName))
				{
					// An exception means no class of that name is known, so the name is free; if
					// the call returns, the name is taken.
					getWizardManager().getDesigner().getDefaultSimpleJavaSource().getClassByName(tempName, true);
				}
			}
			catch (Exception e)
			{
				isReserved = false;
			}
			
			if (isReserved)
			{
				// Example: a reserved "Order" becomes "OrdersWorkScreen".
				name = tempName + "sWorkScreen";
			}

			// Apply the name and the class name
			workScreensBook.setValue("NAME", name);
			workScreensBook.setValue("CLASSNAME", getPackagePrefix() + "screens." + name);

			String description = workScreensBook.getValueAsString("DESCRIPTION");
			
			if (description != null)
			{
				// Finds the first word containing "workscreen", ignoring case, and widens it to
				// the surrounding spaces. Example: "The FooWorkScreen manages" replaces
				// "FooWorkScreen".
				int beginIndex = description.toLowerCase().indexOf("workscreen");
				if (beginIndex >= 0)
				{
					int endIndex = beginIndex + "workscreen".length();

					while (beginIndex >= 0 && description.charAt(beginIndex) != ' ')
				    {
						beginIndex--;
				    }
					
					beginIndex++;
					
					while (endIndex < description.length() && description.charAt(endIndex) != ' ')
				    {
						endIndex++;
				    }
					
					// String.replace changes every occurrence of that word, not only the first.
					workScreensBook.setValue("DESCRIPTION", description.replace(description.substring(beginIndex, endIndex), name));
				}
			}
		}
	}
	
	/**
	 * Initializes the page if "Create screen" has been chosen by the user.
	 * @throws ModelException if the data book cannot supply requested rows/values/metadata.
	 */
	public void initCreateWorkscreen() throws ModelException
	{
		translate(templatesBook, new String[]{"NAME"}, new String[]{"NAME_TRANSLATED"});

		// Template controls are shown only when templates exist; the inner row-count check repeats
		// this condition.
		boolean visible = templatesBook.getRowCount() > 0;
		templateLabel.setVisible(visible);
		warningLabel.setVisible(false);
		templateEditor.setVisible(visible);
		
		if (visible)
		{
			if (templatesBook.getRowCount() > 0)
			{
				templatesBook.setSelectedRow(0);
				
				String customMessage = templatesBook.getValueAsString("CUSTOM_MESSAGE");
				
				if (customMessage != null)
				{
					warningLabel.setText(customMessage);
					warningLabel.setVisible(true);
				}
			}			
			int standardTemplateRow = templatesBook.searchNext(new Equals("NAME", "(Standard)"));
			if (standardTemplateRow >= 0)
			{
				templateRow.setValues(new String[] {
						"TEMPLATE_MASTER",
						"TEMPLATE",
						"NAME",
						"NAME_TRANSLATED", 
						"CLASSNAME",
						"SUPERCLASS" }, 
				templatesBook.getDataRow(standardTemplateRow).getValues(new String[] {
						"TEMPLATE_MASTER", 
						"TEMPLATE", 
						"NAME", 
						"NAME_TRANSLATED", 
						"CLASSNAME", 
						"SUPERCLASS" }));
			}
			else
			{
				// No "(Standard)" template, so the template row keeps no selection.
				templateRow.setValues(null, null);
			}
		}
		
		// Refresh the copy used for the name lookup.
		workScreensCopy.reload();
		workScreensCopy.fetchAll();
		
		String packageName = (String)getWizardData("SCREEN_NAME");
		String title = (String)getWizardData("SCREEN_TITLE");
		String description = (String)getWizardData("SCREEN_DESCRIPTION");

		title = title != null ? title : translate("New");
		      
		// Example: "New" with "NewWorkScreen" taken gives "New2".
		int count = workscreensStartsWith(title);
		if (count > 0)
		{
			title = title + count;
		} 
		
		// The listener is active only during insert, so setting TEXT derives NAME and CLASSNAME.
		workScreensBook.eventValuesChanged().addListener(this, "doValueChangedWorkScreens"); 
		
		workScreensBook.insert(false);
		workScreensBook.setValue("TEXT", title);
		if (packageName != null)
		{
			// A given SCREEN_NAME overrides the derived NAME and is normalized by the handler.
			workScreensBook.setValue("NAME", packageName);
		}
		description = description != null ? description : 
			translate("The " + workScreensBook.getValueAsString("NAME") + " manages ...");
		workScreensBook.setValue("DESCRIPTION", description);
		
		workScreensBook.eventValuesChanged().removeListener(this, "doValueChangedWorkScreens"); 
		
		// Select security manager database
		if (dataSourcesBook.getSelectedRow() < 0)
		{
			int row = dataSourcesBook.searchNext(new Equals("SECURITYMANAGER", "Y"));
			// Sets -1 when no security manager source exists.
			dataSourcesBook.setSelectedRow(row);
		}
	}
	
	/**
	 * Initializes the page if "Edit Screen" has been chosen by the user.
	 * @throws ModelException if the data book cannot supply requested rows/values/metadata.
	 */
	public void initEditWorkscreen() throws ModelException
	{
	    templateLabel.setVisible(false);
	    templateEditor.setVisible(false);
	    
		// Select security manager database
	    dataSourcesBook.setSelectedRow(dataSourcesBook.searchNext(new Equals("SECURITYMANAGER", "Y")));
	    
		// Take the title from the matching screen entry.
	    int row = dbWorkScreensBook.searchNext(new Equals(workScreensBook, "CLASSNAME"));
		
	    if (row >= 0)
	    {
			workScreensBook.setValue("TEXT", dbWorkScreensBook.getDataRow(row).getValue("TEXT"));
			// Saves the TEXT change locally only, without writing it to the server.
			workScreensBook.setWritebackEnabled(false);
			workScreensBook.saveSelectedRow();
			workScreensBook.setWritebackEnabled(true);
	    }
	}
	
	/**
	 * Checks if there are already WorkScreens existing in the workscreens table.
	 * 
	 * @param aTitle The title to be taken as prefix together with the text "WorkScreen".
	 * @return The number to append to the title, or 0 if the name is not used yet.
	 * @throws ModelException
	 */
	public int workscreensStartsWith(String aTitle) throws ModelException
	{
		int count = 0;
		String text = "WorkScreen";
		
		Equals condition = new Equals("NAME", aTitle + text);
		int index = 0;
		// The numbering skips 1: first hit gives 2, then 3, and so on, until a free name is found;
		// 0 means the plain name is free.
		while (index >= 0)
		{
			index = workScreensCopy.searchNext(condition);
			if (index >= 0)
			{
				count++;
				if (count == 1)
				{
					count++;
				}
				
				condition.setValue(aTitle + count + text);
			}
		}
		
		return count;
	}
	
	private boolean isScreenNameTaken(String aName) throws ModelException
	{
		ICondition condition;
		ICondition classNameEqual;
		boolean contains = false;

		if (VisionXUtil.isServerOSCaseSensitive(getWizardManager().getVisionX()))
		{
			condition = new Equals("NAME", aName);
			classNameEqual = new Equals("CLASSNAME", workScreensBook.getValueAsString("CLASSNAME"));
		}
		else
		{
			condition = new LikeIgnoreCase("NAME", aName);
			classNameEqual = new LikeIgnoreCase("CLASSNAME", workScreensBook.getValueAsString("CLASSNAME"));
		}

		// Searches from the first match on, so a single match is the current row itself; a second
		// match means the name is taken.
		int row = workScreensBook.searchNext(condition, 0);
		
		if (workScreensBook.searchNext(condition, row + 1) >= 0)
		{
			contains = true;
		}
		else
		{
			int row2 = dbWorkScreensBook.searchNext(classNameEqual);
			// A new screen may not reuse an existing class name; an edited one may match its own
			// entry once but not twice.
			if (workScreensBook.isInserting() && row2 >= 0 ||
				dbWorkScreensBook.searchNext(classNameEqual, row2 + 1) >= 0)
			{
				contains = true;
			}
		}
		
		return contains;
	}
	
	private boolean isNameSameAsSuperclass() throws ModelException
	{
		String superclass = templateRow.getValueAsString("SUPERCLASS");
		
		if (superclass != null)
		{
			// Keeps the simple class name after the last dot, or the whole value if there is no
			// dot.
			superclass = superclass.substring(superclass.lastIndexOf('.') + 1);
		}
		
		String name = workScreensBook.getValueAsString("NAME");
		
		if (name != null && name.equals(superclass))
		{
			return true;
		}
		
		return false;
	}

	/**
	 * Stores the selected template with the work screen and adds
	 * the screen entry.
	 * 
	 * @throws ModelException if the data book cannot supply requested rows/values/metadata.
	 */
	public void processCreateWorkScreen() throws ModelException
	{
		// Copies the template into the screen row before saving, so both are stored together.
		workScreensBook.setValues(
			new String[]{"TEMPLATE", "TEMPLATE_CLASSNAME"}, 
			templateRow.getValues(new String[]{"TEMPLATE", "CLASSNAME"}));
		workScreensBook.saveSelectedRow();
		
		// Select security manager database
		dataSourcesBook.setSelectedRow(dataSourcesBook.searchNext(new Equals("SECURITYMANAGER", "Y")));

		// Add a screen to the VisionX menu
		WizardUtil.addDBWorkScreen(getWizardManager(), workScreensBook.getValueAsString("TEXT"), 
				workScreensBook.getValueAsString("CLASSNAME"), applicationsBook.getValueAsString("TITLE"), "Administrator");
	}
	
	/**
	 * Saves the updated work screen and updates the screen entry and
	 * the LifeCycleObject with the new title, name and class name.
	 * 
	 * @throws ModelException if the data book cannot supply requested rows/values/metadata.
	 */
	public void processUpdateWorkScreen() throws ModelException
	{
		if (workScreensBook.isUpdating())
		{
			// Read before saving, because the menu and life-cycle lookups below need the old class
			// name.
			IDataRow dataRow = workScreensBook.getOriginalDataRow();
			
			workScreensBook.saveSelectedRow();
			// Reloads the dependent books after the save.
			workScreenMembersBook.reload();
			memberPropertiesBook.reload();
			importsBook.reload();
			
			// The title and the names that the designer wrote into the screen's source follow as well
			workScreenMembersBook.setSelectedRow(workScreenMembersBook.searchNext(new Equals("NAME", "this")));
			
			for (String property : new String[] {"title", "name", "defaultName", "rootName"})
			{
				int row3 = memberPropertiesBook.searchNext(new Equals("PROPERTY_NAME", property));
				
				if (row3 >= 0)
				{
					memberPropertiesBook.setSelectedRow(row3);
					memberPropertiesBook.setValue("PROPERTY_VALUE1", getWizardManager().getDesigner().getDefaultSimpleJavaSource().getValueSource(
							workScreensBook.getValue("title".equals(property) ? "TEXT" : "NAME")));
					memberPropertiesBook.saveSelectedRow();
				}
			}
			
			dataSourcesBook.setSelectedRow(dataSourcesBook.searchNext(new Equals("SECURITYMANAGER", "Y")));
			
			// Change the screen entry as well 
			int row = dbWorkScreensBook.searchNext(new Equals(dataRow, "CLASSNAME"));
			
			if (row >= 0)
			{
				dbWorkScreensBook.setSelectedRow(row);
				dbWorkScreensBook.setValue("TEXT", workScreensBook.getValue("TEXT"));
				dbWorkScreensBook.setValue("CLASSNAME", workScreensBook.getValue("CLASSNAME"));
				dbWorkScreensBook.saveSelectedRow();
			}
			
			// Also change the name of the LifeCycleObject accordingly
			int row2 = lifeCycleObjectsBook.searchNext(new Equals("CLASSNAME", 
					VisionXUtil.removeWorkScreenSuffix(dataRow.getValueAsString("CLASSNAME"))));
			
			if (row2 >= 0)
			{
				String name = VisionXUtil.removeWorkScreenSuffix(workScreensBook.getValueAsString("NAME"));
				
				lifeCycleObjectsBook.setSelectedRow(row2);
				lifeCycleObjectsBook.setValue("NAME", name);
				lifeCycleObjectsBook.setValue("CLASSNAME", VisionXUtil.removeWorkScreenSuffix(workScreensBook.getValueAsString("CLASSNAME")));
				lifeCycleObjectsBook.saveSelectedRow();
			}
		}
	}
	
	/**
	 * Creates a new LifeCycleObject with a description which
	 * explains for what purpose it has been created.
	 * 
	 * @throws ModelException if the data book cannot supply requested rows/values/metadata.
	 */
	public void processCreateLifeCycleObject() throws ModelException
	{
		String name = VisionXUtil.removeWorkScreenSuffix(workScreensBook.getValueAsString("NAME"));
		// Loads all rows before inserting, so the new row is added to the full row set.
		lifeCycleObjectsBook.reload();
		lifeCycleObjectsBook.fetchAll();
		lifeCycleObjectsBook.insert(false);
		lifeCycleObjectsBook.setValue("NAME", name);
		lifeCycleObjectsBook.setValue("CLASSNAME", VisionXUtil.removeWorkScreenSuffix(workScreensBook.getValueAsString("CLASSNAME")));
		lifeCycleObjectsBook.setValue("TYPE", "W");
		lifeCycleObjectsBook.setValue("DESCRIPTION", "The " + name + " class is the life-cycle object for " + 
				                      workScreensBook.getValueAsString("NAME") + ".");
		lifeCycleObjectsBook.saveSelectedRow();
	}

	/**
	 * Updates the VisionX menu.
	 * 
	 */
	public void processUpdateMenu() throws Exception
	{
		WizardUtil.updateMenu(getWizardManager());
	}
	
	/**
	 * Opens the work screen form.
	 */
	public void processOpenScreen() throws Exception
	{
		WizardUtil.openScreen(getWizardManager(), workScreensBook.getValueAsString("CLASSNAME"));
	}
	
	/**
	 * Closes the work screen form.
	 */
	public boolean processCloseScreen() throws Exception
	{
		// Only an edited screen has an open form; it is found by its old class name.
		boolean updating = workScreensBook.isUpdating();
		if (updating)
		{
			IDataRow originalRow = workScreensBook.getOriginalDataRow();
			WizardUtil.closeScreen(getWizardManager(), originalRow.getValueAsString("CLASSNAME"));
		}
		
		return updating;
	}
	
	/**
	 * Returns the package name followed by a dot or an empty string,
	 * that is: without package name.
	 * 
	 * @return The package name of the application.
	 */
	private String getPackagePrefix() throws ModelException
	{
		// Example: "com.app" gives "com.app.", so the class name becomes "com.app.screens.X".
		String prefix = applicationsBook.getValueAsString("PACKAGE");
		if (prefix != null)
		{
			prefix += ".";
		}
		else
		{
			prefix = "";
		}
		
		return prefix;
	}
}
