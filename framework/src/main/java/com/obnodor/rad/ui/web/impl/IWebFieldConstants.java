package com.obnodor.rad.ui.web.impl;

/**
 * The names of the properties and objects that the web components use, shared by the web
 * implementation and its clients.
 */
public interface IWebFieldConstants
{
	/** the property with the unique id of a component. */
	public static final String ID = "id";
	
	/** the property with the name of a component. */
	public static final String NAME = "name";
	
	/** the property with the client class name of a component. */
	public static final String CLASSNAME = "className";
	
	/** the property with the id of the parent component. */
	public static final String PARENT = "parent";
	
	/** the property with the index in the parent. */
	public static final String INDEXOF = "indexOf";
	
	/** the property with the layout constraints in the parent. */
	public static final String CONSTRAINTS = "constraints";
	
	/** the property with the layout of a container. */
	public static final String LAYOUT = "layout";
	
	/** the property that marks a removed component. */
	public static final String REMOVE = "~remove";
	
	/** the property that marks a destroyed component. */
	public static final String DESTROY = "~destroy";
	
	/** the property with the visibility. */
	public static final String VISIBLE = "visible";
	
	/** the property with the enabled state. */
	public static final String ENABLED = "enabled";
	
	/** the property with the data row name of a control. */
	public static final String DATAROW = "dataRow";
	
	/** the property with the data book name of a control. */
	public static final String DATABOOK = "dataBook";
	
	/** the property with the column name of an editor. */
	public static final String COLUMNNAME = "columnName";
	
	/** the object with the name of a data row. */
	public static final String DATAROW_NAME = "#name";
	
	/** the object with the cached name of a data row. */
	public static final String DATAROW_NAME_CACHED = "#name#cached";
	
}	// IWebFieldConstants
