package com.obnodor.visionx.persist.db;

import com.obnodor.util.type.StringUtil;

import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.util.TablesNamesFinder;

/**
 * Helper class to convert all unquoted table names to upper case. 
 */
class TableNameUpperCaser extends TablesNamesFinder
{
	final DBManipulation dbManipulation;
	
	/**
	 * Initializes a new instance of the <code>TableNameUpperCaser</code> class.
	 * 
	 * @param pDBManipulation deliver some context
	 */
	TableNameUpperCaser(DBManipulation pDBManipulation)
	{		
		dbManipulation = pDBManipulation;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void visit(Table pTable)
	{
		String name = pTable.getName();		
		// Names that start with the open quote character keep their case; with no quote character
		// every name is upper-cased.
		if (   name != null 
			&& (   StringUtil.isEmpty(dbManipulation.dbAccess.getOpenQuoteCharacter())
				|| !name.trim().startsWith(dbManipulation.dbAccess.getOpenQuoteCharacter())))
		{
			pTable.setName(name.toUpperCase());
		}
		// The superclass visit still runs so table names keep being collected.
		super.visit(pTable);
	}
}
