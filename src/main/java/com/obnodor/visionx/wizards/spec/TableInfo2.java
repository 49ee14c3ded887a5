package com.obnodor.visionx.wizards.spec;

/**
 * Data source, schema and name of a writeback table.
 */
class TableInfo2
{
	String dataSource;
	String schema;
	String name;
	
	/**
	 * The page that created this table info.
	 */
	final WorkScreenSelectionPage owner;
	
	TableInfo2 (WorkScreenSelectionPage pOwner)
	{
		owner = pOwner;
	}
}
