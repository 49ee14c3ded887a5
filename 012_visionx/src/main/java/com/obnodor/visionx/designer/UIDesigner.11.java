package com.obnodor.visionx.designer;
import com.obnodor.apps.components.StackPanel;
import com.obnodor.apps.components.layout.AdvancedFormLayout;
import com.obnodor.apps.projx.IWorkScreenLoader;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.util.type.StringUtil;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import jvx.rad.genui.UIColor;
import jvx.rad.genui.UIComponent;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.condition.And;
import jvx.rad.model.condition.Equals;
import jvx.rad.type.bean.IBean;
import jvx.rad.ui.IColor;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.IDimension;
import jvx.rad.ui.IImage;
import jvx.rad.ui.container.ISplitPanel;
import jvx.rad.ui.container.ITabsetPanel;
import jvx.rad.ui.menu.IMenu;
import jvx.rad.ui.menu.IPopupMenu;
import jvx.rad.util.IObjectStore;

/**
 * The <code>UIDesigner</code> is the meta UI designer.
 */
public class UIDesigner extends UIPanel implements IWorkScreenLoader, ICustomizerListener, IDesignPanelListener
{
	/** the property names that may hold a name. */
	private static final String[] namePropertyNames = {"name", "title", "class", "generator", "text", "label", ""};
	
	/** a <code>null</code> string constant. */
	private static final String nullString = null;
	
	/** the transparent color. */
	private static final UIColor transparentColor = new UIColor(0, true);
	
	/** object store names that are used by the designer and are not stored in the design. */
	private static final String[] designPropertyNames = {"fieldName", "TRIGGERS", "DESIGN_TIME", "dividerPosition",
			"additionalLayoutSize", "preferredLayoutSize", "minimumLayoutSize", "ignorerecreate", "ignoreMinimumSize",
			"ignoreBackground", "replacedEditor", "recreate", "ignoreMouseEvents", "temporary"};
	
	/** the border layout. */
	private UIBorderLayout borderLayout = new UIBorderLayout();
	
	/** the stack panel. */
	private StackPanel stackPanel = new StackPanel();
	
	/** the book of the design properties. */
	private IDataBook propertyBook = null;
	
	/** the book of the design events. */
	private IDataBook eventBook = null;
	
	/** the book of the design actions. */
	private IDataBook actionBook = null;
	
	/** the book of the design imports. */
	private IDataBook importBook = null;
	
	/** the component that replaces the last selected component. */
	private IComponent replacedComponent = null;
	
	/** the component that is replaced by the replaced component. */
	private IComponent lastSelectedComponent = null;
 
	/**
	 * Merges imports from source into designer.
	 * 
	 * @param pSource the source of the current edited design file
	 * @exception ModelException if SELECT, INSERT, UPDATE or DELETE on imports book failed
	 */
	public void mergeImports(SimpleJavaSource pSource) throws ModelException
	{
		List         lImportsInSource = pSource.getImports();
		List         lImportsInDesign;
		String       lImport;
		
		importBook.fetchAll();
		lImportsInDesign = new ArrayUtil(lImportsInSource);
		
		// This runs bottom to top so a delete does not shift rows still to visit.
		for (int i = importBook.getRowCount() - 1; i >= 0; i--)
		{
			importBook.setSelectedRow(i);
			lImport = importBook.getValueAsString("IMPORT");
			if (lImportsInSource.contains(lImport))
			{
				// Only one occurrence is removed, so an import listed twice in the source stays in
				// the list and is inserted.
				lImportsInDesign.remove(lImport);
			}
			else // import not found in source -> delete from design
			{
				debug("Delete import ", lImport);
				importBook.delete();
			}
		}
		
		// What remains are source imports that have no design row yet.
		for (int i = 0; i < lImportsInDesign.size(); i++)
		{
			lImport = (String)lImportsInDesign.get(i);
			debug("Insert import ", lImport);
			importBook.insert(false);
			importBook.setValue("IMPORT", lImport);
		}
		// All inserts and deletes are saved in one call at the end.
		importBook.saveAllRows();
	}
	
	/**
	 * Gets the complete name of a component, prefix + . + name.
	 * 
	 * @param pPrefix specifies the prefix
	 * @param pName specifies the name of a component within pPrefix
	 * @return complete name, pName if pPrefix is <code>null</code> and concatenation of both otherwise
	 */
	public String getCompleteName(String pPrefix, String pName)
	{
		// A null prefix returns pName unchanged; for example, ("panel", "button") gives
		// "panel.button".
		if (pPrefix == null)
		{
			return pName;
		}
		else
		{
			return pPrefix + "." + pName;
		}
	}
	
	/**
	 * Calculate the field name from complete name.
	 * 
	 * @param pFieldCompleteName the complete name, field name or complete method name
	 * @return field name or <code>null</code> if pFieldCompleteName is <code>null</code>
	 */
	public String getFieldName(String pFieldCompleteName)
	{
		int lDot;
		
		if (pFieldCompleteName == null)
		{
			return null;
		}
		
		// The last segment is taken; for example, "a.b.c" gives "c" and "button" gives "button".
		lDot = pFieldCompleteName.lastIndexOf('.');
		if (lDot < 0)
		{
			return pFieldCompleteName;
		}
		else
		{
			return pFieldCompleteName.substring(lDot + 1);
		}
	}
	
	/**
	 * Calculate the method from complete method name.
	 * 
	 * @param pFieldCompleteName the complete name, field name or complete method name
	 * @return method name or <code>null</code> if pFieldCompleteName is <code>null</code> or method name not present
	 */
	public String getMethodName(String pFieldCompleteName)
	{
		if (pFieldCompleteName == null)
		{
			return null;
		}
		
		// The text before the first dot is taken; for example, "a.b.c" gives "a", and a name
		// without a dot gives null.
		int lFirstDot = pFieldCompleteName.indexOf('.');
		if (lFirstDot < 0)
		{
			return null;
		}
		else
		{
			return pFieldCompleteName.substring(0, lFirstDot);
		}
	}

	/**
	 * Updates the design data of the specified object.
	 * <p>
	 * Compare properties in design with that of specified object. 
	 * Add, delete and change properties in design where appropriate.
	 * 
	 * @param pDesignObject the design object
	 * @param pSource the source of the object or some other sources
	 * @param pCompleteName if pSource specifies more than one source, pCompleteName is the field name of the source of the design object
	 * @exception ModelException if accessing the design books failed
	 */
	private void updateDesignSource(Object pDesignObject, SimpleJavaSource pSource, String pCompleteName) throws ModelException
	{
		List               lChangedProperties;        
		String             lPropertyName;
		String             lPropertyValueSource;
		String             lPropertyValueSavedInDesign;
		
		lChangedProperties = pSource.getChangedPropertyNames(pDesignObject);
		// "name" is kept as a property only for data books, data rows and UIComponents. For every
		// other type it is dropped from the changed list.
		if ((pDesignObject instanceof IDataBook) || (pDesignObject instanceof IDataRow) || (pDesignObject instanceof UIComponent))
		{
			// IDataRow always has cell editor -> no name property for this class
			// IDataBook for IBean, always instance of IDataBook but handled as IBean -> no name property for this class
		}
		else
		{
			lChangedProperties.remove("name");
		}
		
		if (pDesignObject instanceof IComponent)
		{
			IComponent lDesignComponent = (IComponent)pDesignObject;
			IContainer lParent = lDesignComponent.getParent();
			
			// bounds are stored for components in containers without layout manager
			if ( (lParent != null) && !(lParent instanceof ISplitPanel) && !(lParent instanceof ITabsetPanel) && !(lParent instanceof IPopupMenu) && !(lParent instanceof IMenu) && (lParent.getLayout() == null))
			{
				// Bounds are stored only when the parent has no layout and is not a split, tabset,
				// popup menu or menu.
				lChangedProperties.add("bounds");
			}
			
			// erase "minimumSize" from changed properties if "minimumSize" has same value like the ignored "minimumSize"
			if (lDesignComponent.isMinimumSizeSet() && lDesignComponent instanceof UIComponent)
			{
				IDimension lMinimumSize = lDesignComponent.getMinimumSize();
				IDimension lIgnoreMinimumSize = (IDimension)((UIComponent)lDesignComponent).getObject("ignoreMinimumSize");
				// A minimum size equal to the stored ignore marker is treated as unchanged. Any
				// other size clears the marker, so the size is stored from then on.
				if ( lIgnoreMinimumSize != null && lMinimumSize.getWidth() == lIgnoreMinimumSize.getWidth() && lMinimumSize.getHeight() == lIgnoreMinimumSize.getHeight())
				{
					lChangedProperties.remove("minimumSize");
				}
				else
				{
					// the minimum size was modified, don't ignore modified size
					((UIComponent)lDesignComponent).putObject("ignoreMinimumSize", null);
				}
			}
			
			if (lDesignComponent.isBackgroundSet() && lDesignComponent instanceof UIComponent)
			{
				IColor lBackground = lDesignComponent.getBackground();
				IColor[] lIgnoreBackground = (IColor[])((UIComponent)lDesignComponent).getObject("ignoreBackground");
				
				// Only the first element of the ignoreBackground array is compared with the
				// current background.
				if (lIgnoreBackground != null && lIgnoreBackground[0].equals(lBackground))
				{
					lChangedProperties.remove("background");
				}
				else
				{
					((UIComponent)lDesignComponent).putObject("ignoreBackground", null);
				}
			}
		}
		
		// update changed properties and delete designer properties that are not in source anymore
		propertyBook.fetchAll();
		for (int i = propertyBook.getRowCount() - 1; i >= 0; i--) // browse from bottom to top that delete is working
		{
			propertyBook.setSelectedRow(i);
			lPropertyName = propertyBook.getValueAsString("PROPERTY_NAME");
			
			// The row named after the object itself is skipped here and in the insert loop.
			if (!lPropertyName.equals(pCompleteName))
			{
				if (pSource.isPropertyIgnored(pDesignObject, lPropertyName))
				{
					// ignore property setting
				}
				else
				{
					// The remove call runs before the ignore check, so a changed property whose
					// value is ignored is still taken out of the list. It then falls through to
					// the branches below and, unless it has a special name, its design row is
					// deleted.
					if (lChangedProperties.remove(lPropertyName) && !(isIgnoreValue(pDesignObject, lPropertyName)))
					{
						// get the changed value
						try
						{
							lPropertyValueSource = pSource.getPropertyValueSource(pDesignObject, lPropertyName);
							lPropertyValueSavedInDesign = (String)propertyBook.getValue("PROPERTY_VALUE1");
							
							// The comparison ignores whitespace, so a formatting-only difference
							// does not rewrite the stored value.
							if (!removeWhiteSpaceInStatement(lPropertyValueSource).equals(removeWhiteSpaceInStatement(lPropertyValueSavedInDesign)))
							{
								// property value changed, synchronize with source
								debug("Update ", lPropertyName, " from ", lPropertyValueSavedInDesign, " to ", lPropertyValueSource);
								propertyBook.setValue("PROPERTY_VALUE1", lPropertyValueSource);
							}
						}
						catch (RuntimeException pEx)
						{
							error(pEx);
						}
					}
					else if (lPropertyName.equals("putObject") || lPropertyName.equals("labelText") || lPropertyName.equals("labelToolTipText") || lPropertyName.equals("iconAt"))
					{
						// special name for named object storage, checked explicitly below
						// or label text for named component
						// or label tool tip text for named component
						// or icon image of tab index
					}
					else // no changed property with that name
					{
						// designer property not used anymore
						debug("Delete ", lPropertyName);
						propertyBook.delete();
					}
				}
			}
		}

		// insert the remaining changed properties into the design
		for (int i = 0; i < lChangedProperties.size(); i++)
		{
			lPropertyName = (String)lChangedProperties.get(i);
			if (!lPropertyName.equals(pCompleteName))
			{
				if (pSource.isPropertyIgnored(pDesignObject, lPropertyName) || isIgnoreValue(pDesignObject, lPropertyName))
				{
					// ignore property setting
				}
				else // changed property with unknown name, add to property book
				{
					try
					{
						lPropertyValueSource = pSource.getPropertyValueSource(pDesignObject, lPropertyName);
						debug("Insert ", lPropertyName, " is ", lPropertyValueSource);
						propertyBook.insert(false);
						propertyBook.setValue("PROPERTY_NAME", lPropertyName);
						propertyBook.setValue("PROPERTY_VALUE1", lPropertyValueSource);
					}
					catch (RuntimeException pEx)
					{
						error(pEx);
					}
				}
			}
		}
		
		// special handling for object storage
		if (pDesignObject instanceof IObjectStore)
		{
			IObjectStore lObjectStore = (IObjectStore)pDesignObject;
			String       lName;
			String       lQuotedName;
			String       lObjectSourceValue;
			Object       lValue;
			IObjectStore lDefaultObjectStore;
			boolean      lSetToDefaultValue;
			
			// get default value instance
			Class lDesignObjectClass = lObjectStore.getClass();
			// Walk up the superclasses while the default instance is an IBean, so defaults are
			// compared against a plain instance. If no object store is found, no value counts as a
			// default.
			Object lDefaultDesignSourceObject = SimpleJavaSource.getDefaultInstance(lDesignObjectClass);
			while (lDefaultDesignSourceObject instanceof IBean)
			{
				lDesignObjectClass = lDesignObjectClass.getSuperclass();
				lDefaultDesignSourceObject = SimpleJavaSource.getDefaultInstance(lDesignObjectClass);
			}
			if (lDefaultDesignSourceObject instanceof IObjectStore)
			{
				lDefaultObjectStore = (IObjectStore)lDefaultDesignSourceObject;
			}
			else
			{
				lDefaultObjectStore = null;
			}
			
			// add and change missing or modified object store items
			for (Iterator i = lObjectStore.getObjectNames().iterator(); i.hasNext();)
			{
				lName = (String)i.next();
				lValue = lObjectStore.getObject(lName);
				// Without a default store, no value is treated as a default.
				lSetToDefaultValue = lDefaultObjectStore == null ? false : lValue.equals(lDefaultObjectStore.getObject(lName));
				// Designer-internal names, names starting with # and values equal to the default
				// are never written to the design.
				if (ArrayUtil.contains(designPropertyNames, lName) || lName.startsWith("#") || lSetToDefaultValue)   // skip designer properties, #name and default values
				{
				}
				else
				{
					// For the name foo this gives "foo" with the quotes included.
					lQuotedName = "\"" + lName + "\"";
					lObjectSourceValue = pSource.getValueSource(lName);
					// An existing putObject row matches when PROPERTY_VALUE1 holds either the
					// quoted literal name or the value source of the name, so both spellings are
					// recognised.
					int lRow = propertyBook.searchNext(new Equals("PROPERTY_NAME", "putObject").and(new Equals("PROPERTY_VALUE1", lQuotedName).or(new Equals("PROPERTY_VALUE1", lObjectSourceValue))));
					lPropertyValueSource = pSource.getValueSource(lValue);
					if (lRow < 0) // missing object store property, add change to design file
					{
						debug("Insert putObject ", lObjectSourceValue, ", ", lPropertyValueSource);
						propertyBook.insert(false);
						propertyBook.setValue("PROPERTY_NAME", "putObject");
						propertyBook.setValue("PROPERTY_VALUE1", lObjectSourceValue);
						propertyBook.setValue("PROPERTY_VALUE2", lPropertyValueSource);
					}
					else
					{
						propertyBook.setSelectedRow(lRow);
						if (CommonUtil.equals(removeWhiteSpaceInStatement(propertyBook.getValueAsString("PROPERTY_VALUE1")), removeWhiteSpaceInStatement(lObjectSourceValue)) &&
									CommonUtil.equals(removeWhiteSpaceInStatement(propertyBook.getValueAsString("PROPERTY_VALUE2")), removeWhiteSpaceInStatement(lPropertyValueSource)))
						{
							// no update required if same value
						}
						else
						{
							debug("Update putObject ", lObjectSourceValue, ", ", lPropertyValueSource);
							// Only the value is rewritten. PROPERTY_VALUE1 keeps whichever name
							// spelling the row was matched by.
							propertyBook.setValue("PROPERTY_VALUE2", lPropertyValueSource);
						}
					}
				}
			}
			
			// remove missing object store items
			for (int i = propertyBook.getRowCount() - 1; i >= 0; i--)
			{
				propertyBook.setSelectedRow(i);
				lPropertyName = propertyBook.getValueAsString("PROPERTY_NAME");
				if (lPropertyName.equals("putObject"))
				{
					// PROPERTY_VALUE1 holds a source expression, so it is executed to get the
					// object name back before the store is checked.
					lName = (String)pSource.execute(propertyBook.getValueAsString("PROPERTY_VALUE1"));
					lValue = lObjectStore.getObject(lName);
					// True only when the value is non-null, a default store exists and the value
					// equals its default. Rows inserted above have non-default values and survive
					// this pass.
					lSetToDefaultValue = !(lValue == null || lDefaultObjectStore == null || !lValue.equals(lDefaultObjectStore.getObject(lName)));
					if (lValue == null || lSetToDefaultValue) // delete name if value no more present in source or set to default
					{
						debug("Delete putObject ", lName);
						propertyBook.delete();
					}
				}
			}
		}
		
		// process label text and label tool tip text values of AdvancedFormLayout
		if (pDesignObject instanceof AdvancedFormLayout)
		{
			AdvancedFormLayout lLayout = (AdvancedFormLayout)pDesignObject;
			IComponent lComponent;
			String     lFieldName;
			And        lSearch;
			String     lValue;
			int        lRow;
			Collection lComponents;
			
        	// update and add missing label texts to design file
        	lComponents = lLayout.getLabelTextComponents();
        	for (Iterator i = lComponents.iterator(); i.hasNext();)
        	{
        		lComponent = (IComponent)i.next();
        		
        		// a replaced component is stored with the name of the last selected component
        		lFieldName = pSource.getFieldName(lComponent == replacedComponent ? lastSelectedComponent : lComponent);
        		if (lFieldName == null)
        		{
        			// This is the fallback name when the source has no field for the component.
        			lFieldName = getCompleteName(lComponent == replacedComponent ? lastSelectedComponent : lComponent);
        		}
        		
        		// A component without a name cannot be keyed in the design, so its label text is
        		// not stored.
        		if (lFieldName == null) // no check of label text if component not part of design file
        		{
        		}
        		else
        		{
        			lSearch = new Equals("PROPERTY_NAME", "labelText").and(new Equals("PROPERTY_VALUE1", lFieldName));
        			lRow = propertyBook.searchNext(lSearch);
        			lValue = pSource.getValueSource(lLayout.getLabelText(lComponent));
        			if (lRow < 0) // missing label text entry in design file, insert and update design file
        			{
        				debug("Insert AdvancedFormLayout.setLabelText ", lFieldName, ", ", lValue);
        				propertyBook.insert(false);
        				propertyBook.setValue("PROPERTY_NAME", "labelText");
        				propertyBook.setValue("PROPERTY_VALUE1", lFieldName);
        				propertyBook.setValue("PROPERTY_VALUE2", lValue);
        			}
        			else // check for updates
        			{
        				propertyBook.setSelectedRow(lRow);
        				// The field name already matched the search, so in practice only a change
        				// in the label value triggers the update.
        				if (CommonUtil.equals(removeWhiteSpaceInStatement(propertyBook.getValueAsString("PROPERTY_VALUE1")), removeWhiteSpaceInStatement(lFieldName)) &&
	                                	CommonUtil.equals(removeWhiteSpaceInStatement(propertyBook.getValueAsString("PROPERTY_VALUE2")), removeWhiteSpaceInStatement(lValue)))
        				{
        					// no update required if same value
        				}
        				else
        				{
        					debug("Update AdvancedFormLayout.setLabelText ", lFieldName, ", ", lValue);
        					propertyBook.setValue("PROPERTY_VALUE1", lFieldName);
        					propertyBook.setValue("PROPERTY_VALUE2", lValue);
        				}
        			}
        		}
        	}
        	
        	// delete missing label texts
        	for (int i = propertyBook.getRowCount() - 1; i >= 0; i--)
        	{
        		propertyBook.setSelectedRow(i);
        		lPropertyName = propertyBook.getValueAsString("PROPERTY_NAME");
        		if (lPropertyName.equals("labelText"))
        		{
        			lFieldName = propertyBook.getValueAsString("PROPERTY_VALUE1");
        			lComponent = (IComponent)pSource.getFieldValue(lFieldName);
        			
        			if (lComponent == null || lLayout.getLabelText(lComponent) == null)
        			{
        				debug("Delete AdvancedFormLayout.setLabelText ", lFieldName);
        				propertyBook.delete();
        			}
        		}
        	}
        	
        	// update and add missing label tool tip texts to design file
        	lComponents = lLayout.getLabelToolTipTextComponents();
        	for (Iterator i = lComponents.iterator(); i.hasNext();)
        	{
        		lComponent = (IComponent)i.next();
        		
        		// a replaced component is stored with the name of the last selected component
        		lFieldName = pSource.getFieldName(lComponent == replacedComponent ? lastSelectedComponent : lComponent);
        		if (lFieldName == null)
        		{
        			lFieldName = getCompleteName(lComponent == replacedComponent ? lastSelectedComponent : lComponent);
        		}
        		
        		if (lFieldName == null) // no check of label tool tip text if component not part of design file
        		{
        		}
        		else
        		{
        			lSearch = new Equals("PROPERTY_NAME", "labelToolTipText").and(new Equals("PROPERTY_VALUE1", lFieldName));
        			lRow = propertyBook.searchNext(lSearch);
        			lValue = pSource.getValueSource(lLayout.getLabelToolTipText(lComponent));
        			if (lRow < 0) // missing label tool tip text entry in design file, insert and update design file
        			{
        				debug("Insert AdvancedFormLayout.setLabelToolTipText ", lFieldName, ", ", lValue);
        				propertyBook.insert(false);
        				propertyBook.setValue("PROPERTY_NAME", "labelToolTipText");
        				propertyBook.setValue("PROPERTY_VALUE1", lFieldName);
        				propertyBook.setValue("PROPERTY_VALUE2", lValue);
        			}
        			else // check for updates
        			{
        				propertyBook.setSelectedRow(lRow);
        				if (CommonUtil.equals(removeWhiteSpaceInStatement(propertyBook.getValueAsString("PROPERTY_VALUE1")), removeWhiteSpaceInStatement(lFieldName)) &&
	                                	CommonUtil.equals(removeWhiteSpaceInStatement(propertyBook.getValueAsString("PROPERTY_VALUE2")), removeWhiteSpaceInStatement(lValue)))
        				{
        					// no update required if same value
        				}
        				else
        				{
        					debug("Update AdvancedFormLayout.setLabelToolTipText ", lFieldName, ", ", lValue);
        					propertyBook.setValue("PROPERTY_VALUE1", lFieldName);
        					propertyBook.setValue("PROPERTY_VALUE2", lValue);
        				}
        			}
        		}
        	}
        	
        	// delete missing label tool tip texts
        	for (int i = propertyBook.getRowCount() - 1; i >= 0; i--)
        	{
        		propertyBook.setSelectedRow(i);
        		lPropertyName = propertyBook.getValueAsString("PROPERTY_NAME");
        		if (lPropertyName.equals("labelToolTipText"))
        		{
        			lFieldName = propertyBook.getValueAsString("PROPERTY_VALUE1");
        			lComponent = (IComponent)pSource.getFieldValue(lFieldName);
        			
        			if (lComponent == null || lLayout.getLabelToolTipText(lComponent) == null)
        			{
        				debug("Delete AdvancedFormLayout.setLabelToolTipText ", lFieldName);
        				propertyBook.delete();
        			}
        		}
        	}
		}
		
	   if (pDesignObject instanceof ITabsetPanel)
	   {
         ITabsetPanel lTabset = (ITabsetPanel)pDesignObject;
         IImage lImage;
         String lIndex;
         String lValue;
         int    lRow;
         
         // examine all tab entries, add or delete store entries
         for (int i = 0; i < lTabset.getComponentCount(); i++)
         {
         	lImage = lTabset.getIconAt(i);
         	// The tab index is the key in PROPERTY_VALUE1; for example, tab 2 is stored as "2".
         	lIndex = String.valueOf(i);
         	lValue = pSource.getValueSource(lImage);
         	And lSearch = new Equals("PROPERTY_NAME", "iconAt").and(new Equals("PROPERTY_VALUE1", lIndex));
         	lRow = propertyBook.searchNext(lSearch);
         	// A row is inserted only for a tab that has an icon. An existing row for a tab without
         	// an icon is deleted below.
         	if (lRow < 0 && lImage != null)
         	{
         		debug("Insert ITabsetPanel.setIconAt ", lIndex, ", ", lValue);
         		propertyBook.insert(false);
         		propertyBook.setValue("PROPERTY_NAME", "iconAt");
         		propertyBook.setValue("PROPERTY_VALUE1", lIndex);
         		propertyBook.setValue("PROPERTY_VALUE2", lValue);
         	}
         	else if (lRow >= 0)
         	{
         		propertyBook.setSelectedRow(lRow);
         		if (lImage == null)
         		{
             		debug("Delete ITabsetPanel.setIconAt ", lIndex);
         			propertyBook.delete();
         		}
         		else if (!CommonUtil.equals(removeWhiteSpaceInStatement(propertyBook.getValueAsString("PROPERTY_VALUE2")), removeWhiteSpaceInStatement(lValue)))
         		{
         			debug("Update ITabsetPanel.setIconAt ", lIndex, ", ", lValue);
         			propertyBook.setValue("PROPERTY_VALUE2", lValue);
         		}
         	}
         }
	   }
	   
		// Any failure while syncing events and actions is logged only, so imports are still merged
		// and all books are still saved.
		try
		{
	      // find all designer listeners of pDesignObject
	      List lDesignerListeners;
	      List lChangedListeners;
	      
	      lDesignerListeners = DesigntimeListenerInfo.getDesigntimeListenerInfo(pDesignObject);      
	      
	      lChangedListeners = new ArrayList();
	      
	      // delete events without listener, collect the listeners of the remaining events
	      eventBook.fetchAll();
	      // Listeners that match an event row are moved from lDesignerListeners to
	      // lChangedListeners. Whatever is left in lDesignerListeners has no event row yet and is
	      // inserted below.
	      for (int i = eventBook.getRowCount() - 1; i >= 0; i--)
	      {
	         eventBook.setSelectedRow(i);
	         DesigntimeListenerInfo lExternalListener = DesigntimeListenerInfo.getDesigntimeListenerInfo(lDesignerListeners, eventBook.getValueAsString("EVENT"), eventBook.getValueAsString("ACTION"));
	         if (lExternalListener == null)
	         {
	         	debug("Delete event ", eventBook.getValueAsString("EVENT"), ", ", eventBook.getValueAsString("ACTION"));
	         	eventBook.delete();
	         }
	         else
	         {
	            lChangedListeners.add(lExternalListener);
	            lDesignerListeners.remove(lExternalListener);
	         }
	      }
	      
	      // insert events for the listeners that are not in the design
	      Iterator lIteratorListeners = lDesignerListeners.iterator();
	      while (lIteratorListeners.hasNext())
	      {
	         DesigntimeListenerInfo lExternalListener = (DesigntimeListenerInfo)lIteratorListeners.next();
	         lChangedListeners.add(lExternalListener);
	         String lObjectName = pSource.getFieldName(pDesignObject);
	         String lEvent = lExternalListener.getEvent();
	         String lMethodName;
	         if (pDesignObject instanceof ITabsetPanel)
	         {
	            // For tabsets and data rows the event is part of the method name, so several
	            // events on one object get distinct actions.
	            lMethodName = StringUtil.formatMethodName(StringUtil.convertToMethodName("do", lObjectName), lEvent);
	         }
	         else if (pDesignObject instanceof IDataRow)
	         {
	            // The "rdb" prefix is stripped before the method name is built. For example,
	            // rdbOrders uses Orders.
	            if (lObjectName.startsWith("rdb"))
	            {
	               lObjectName = lObjectName.substring(3);
	            }
	            lMethodName = StringUtil.formatMethodName(StringUtil.convertToMethodName("do", lObjectName), lEvent);
	         }
	         else
	         {
	            lMethodName = StringUtil.convertToMethodName("do", lObjectName);
	         }
	         // The action is stored as a value source; it is executed back into a method name in
	         // the next loop.
	         lExternalListener.setAction(pSource.getValueSource(lMethodName));
         	debug("Insert event ", lExternalListener.getEvent(), ", ", lExternalListener.getAction());
	         eventBook.insert(false);
	         eventBook.setValue("EVENT", lExternalListener.getEvent());
	         eventBook.setValue("ACTION", lExternalListener.getAction());
	      }
	      
	      lIteratorListeners = lChangedListeners.iterator();
	      while (lIteratorListeners.hasNext())
	      {
	         DesigntimeListenerInfo lExternalListener = (DesigntimeListenerInfo)lIteratorListeners.next();
	         String lMethodName = (String)pSource.execute(lExternalListener.getAction());
	         String lDescription = lExternalListener.getDescription();
	         String lParameters = lExternalListener.getParameters();
	         String lSource = DesigntimeListenerInfo.getSourceInsideBlock(lExternalListener.getSource());
	         String lException = lExternalListener.getException();
	         List   lImports = lExternalListener.getImports();
	         
	         int lRow = actionBook.searchNext(new Equals("NAME", lMethodName));
	         if (lRow < 0)
	         {
	            // insert new action
         		debug("Insert action ", lMethodName);
	            actionBook.insert(false);
	            actionBook.setValue("NAME", lMethodName);
	         }
	         else // update existing action
	         {
	            actionBook.setSelectedRow(lRow);
	            String lSourceInside = DesigntimeListenerInfo.getSourceInsideBlock(actionBook.getValueAsString("SOURCE"));
	            if (CommonUtil.equals(removeWhiteSpaceInStatement(actionBook.getValueAsString("DESCRIPTION")), removeWhiteSpaceInStatement(lDescription)) &&
	                CommonUtil.equals(removeWhiteSpaceInStatement(actionBook.getValueAsString("PARAMETERS")), removeWhiteSpaceInStatement(lParameters)) &&
	                CommonUtil.equals(removeWhiteSpaceInStatement(lSourceInside), removeWhiteSpaceInStatement(lSource)) &&
	                CommonUtil.equals(removeWhiteSpaceInStatement(actionBook.getValueAsString("EXCEPTION")), removeWhiteSpaceInStatement(lException)))
	            {
	            	// no update required if same value
	            	continue;
	            }
	            else
	            {
	            	debug("Update action ", lMethodName);
	            }
	         }
	         
	         // merge imports if required
	         if (lImports != null)
	         {
	            Iterator lIteratorImports = lImports.iterator();
	            while (lIteratorImports.hasNext())
	            {
	               String lImportLine = (String)lIteratorImports.next();               
	               // Listener imports are added to the source, not to the import book.
	               // mergeImports copies them across later.
	               pSource.addImport(lImportLine);
	            }
	         }
	         
	         actionBook.setValue("DESCRIPTION", lDescription);
	         actionBook.setValue("PARAMETERS", lParameters);
	         actionBook.setValue("SOURCE", lSource);
	         actionBook.setValue("EXCEPTION", lException);
	      }
		}
	   catch (Throwable pEx)
	   {
	   	error(pEx);
	   }
		
	   // This must run after the event loop, because listener imports are added to pSource there
	   // and only reach the import book here. mergeImports saves the import book itself.
	   mergeImports(pSource);
		debug("Merge imports done");
		
		// Property, event and action rows are saved only after every pass has finished.
		propertyBook.saveAllRows();
		eventBook.saveAllRows();
		actionBook.saveAllRows();
	}
}
