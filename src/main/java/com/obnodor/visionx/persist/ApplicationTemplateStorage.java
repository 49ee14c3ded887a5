/*
 * Offers the application templates listed in templates.xml of the templates directory as a
 * read-only in-memory table. Rows are loaded only when the licence includes the Templates feature
 * and the file exists. Each template gets SORT 1, and a '(Standard)' row for ProjX with SORT 0 is
 * added whenever at least one template was found. The default sort on SORT and then DISPLAYNAME
 * puts that standard row first. Inserts, updates and deletes are all refused.
 */
package com.obnodor.visionx.persist;

import com.obnodor.apps.projx.ProjX;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.rad.persist.AbstractMemStorage;
import com.obnodor.util.xml.XmlNode;
import com.obnodor.util.xml.XmlWorker;
import com.obnodor.visionx.ProductFeature;
import com.obnodor.visionx.server.AppManager;
import com.obnodor.visionx.server.object.LicenseAccess;

import java.io.File;
import java.math.BigDecimal;
import java.util.List;

import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.ColumnView;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.SortDefinition;
import jvx.rad.model.condition.ICondition;
import jvx.rad.model.datatype.BigDecimalDataType;
import jvx.rad.model.datatype.StringDataType;
import jvx.rad.model.event.DataBookEvent;

/**
 * The <code>ApplicationTemplateStorage</code> lists the application templates from the templates
 * configuration file. It's not allowed to edit them.
 */
public class ApplicationTemplateStorage extends AbstractMemStorage
{
	/**
	 * Creates a new instance of <code>ApplicationTemplateStorage</code> and sets the default sort.
	 */
	public ApplicationTemplateStorage()
	{
		super();
		
		setDefaultSort(new SortDefinition("SORT", "DISPLAYNAME"));
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public RowDefinition getRowDefinition() throws ModelException
	{
		RowDefinition rdef = new RowDefinition();

		rdef.addColumnDefinition(new ColumnDefinition("DISPLAYNAME", new StringDataType()));
		rdef.addColumnDefinition(new ColumnDefinition("CLASSNAME", new StringDataType()));
		rdef.addColumnDefinition(new ColumnDefinition("NAME", new StringDataType()));
		rdef.addColumnDefinition(new ColumnDefinition("SORT", new BigDecimalDataType()));

		// CLASSNAME identifies a row; DISPLAYNAME and CLASSNAME may not be null.
		rdef.setPrimaryKeyColumnNames(new String[] {"CLASSNAME"});
		rdef.getColumnDefinition(0).setNullable(false);
		rdef.getColumnDefinition(1).setNullable(false);
		
		// The view shows name columns and the class, leaving SORT to the default ordering.
		rdef.setColumnView(null, new ColumnView(new String[] {"DISPLAYNAME", "NAME", "CLASSNAME"}));
		
		return rdef;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void loadData(MemDataBook pDataBook, ICondition pCondition) throws ModelException
	{
		// Reopening clears earlier rows, so without the feature or the file the table is empty.
		pDataBook.close();
		pDataBook.open();
		
		if (LicenseAccess.getInstance().hasFeature(ProductFeature.Templates))
		{
			try
			{
				File cfgFile = new File(AppManager.getVisionX().getTemplatesDir(), "/templates.xml");
				if (cfgFile.exists())
				{
					XmlWorker xw = new XmlWorker();
					XmlNode  xrn = xw.read(cfgFile);
					
					// Each template element under /templates/application becomes one row; its
					// child values are read by relative paths.
					List<XmlNode> applications = xrn.getNodes("/templates/application/template");
				    if (applications != null)
				    {
				    	for (XmlNode application : applications)
						{
				    		pDataBook.insert(false);
						    pDataBook.setValues(new String[] {"DISPLAYNAME", "CLASSNAME", "NAME", "SORT"}, 
						    						new Object[] {application.getNodeValue("/displayName"), 
						    						      application.getNodeValue("/class"), 
						    						      application.getNodeValue("/name"), 
						    						      BigDecimal.valueOf(1)});
						}
				    }
				    
				    // The standard entry is offered only next to real templates; with none the
				    // table stays empty.
				    if (pDataBook.getRowCount() > 0)
				    {
					    pDataBook.insert(false);
					    pDataBook.setValues(new String[] {"DISPLAYNAME", "NAME", "CLASSNAME", "SORT"}, 
					    						new Object[] {"(Standard)", null, ProjX.class.getName(), BigDecimal.valueOf(0)});
				    	
				    }
				}
			}
			catch (Exception e)
			{
				// XML and data book errors are passed on as a ModelException.
				throw new ModelException(e);
			}
		}
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public void insert(DataBookEvent pEvent) throws ModelException
	{
		throw new ModelException("Inserting application template is not supported!");
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void update(DataBookEvent pEvent) throws ModelException
	{
		throw new ModelException("Updating application template is not supported!");
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void delete(DataBookEvent pEvent) throws ModelException
	{
		throw new ModelException("Deleting application template is not supported!");
	}
}
