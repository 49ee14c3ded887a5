package com.obnodor.rad.server.http.rest.util;

import com.obnodor.rad.ui.web.impl.IWebFieldConstants;

/**
 * Mobile specific field constants.
 * 
 */
public interface IMobileFieldConstants extends IWebFieldConstants
{
	/** name readAheadLimit */
	public static final String NAME_READ_AHEAD_LIMIT = "#readAheadLimit";
	
	/** name closedListener */
	public static final String CLOSED_LISTENER = "#closedListener#";
	
	/** name initialized content */
	public static final String INITIALIZED_CONTENT = "#initalized#content";
	
	/** name initialized dataprovider */
	public static final String INITIALIZED_DATAPROVIDER = "#initalized#dataProvider";
	
	/** name initialized parameters */
	public static final String INITIALIZED_PARAMETERS = "#initalized#parameters";
	
	// Sidebar and quickbar
	/** Item group. */
	public static final String ITEM_GROUP = "#group";
	
	/**
	 * Key for the side bar text of an item.
	 */
	public static final String ITEM_SIDEBARTEXT = "#sideBarText";

	/**
	 * Key for the quick bar text of an item.
	 */
	public static final String ITEM_QUICKBARTEXT = "#quickBarText";

	/**
	 * Key for the flat flag of an item.
	 */
	public static final String ITEM_FLAT = "#flat";

	// preload data
	/** Preload metadata. */
	public static final String PRELOAD_METADATA = "#preload#metadata";
	/** Preload data. */
	public static final String PRELOAD_DATA = "#preload#data";

	// fetch
	/** Last fetch data. */
	public static final String FETCH_DATA = "#fetch#data";

	/** Last fetch to parameter. */
	public static final String FETCH_TO = "#fetch#last_to";

	/** Last fetch columns parameter. */
	public static final String FETCH_COLUMNS = "#fetch#last_columns";

	/** Meta data of last fetch. */
	public static final String META_DATA = "#meta#data";

	/** PreloadData do not have bound controls */
	public static final String PRELOAD_NOCONTROLS = "#preload#nocontrols";

	/** Read full tree only even if tree could be moved. */ 
	public static final String MOBILE_FULLTREE = "MOBILE_FULLTREE";
	
	/** Login response. */
	public static final String LOGIN_RESPONSE = "#login#response";
	
	/**
	 * Unlike most keys here, this one has no leading "#".
	 */
	public static final String COLUMNLABELS = "columnLabels";

	/** First data fetch of this content. */
	public static final String MARK_FIRST_FETCH = "#mark#firstFetch";
	
	/** This layer contains an application. */
	public static final String MARK_APPLICATION = "#mark#application";
	
	/** This layer contains a screen. */
	public static final String MARK_SCREEN = "#mark#screen";
	
	/** This content contains content. */
	public static final String MARK_CONTENT = "#mark#content";
	
	/** The screen has been analyzed. */
	public static final String MARK_SCREEN_ANALYZED = "#mark#screenAnalyzed";
}	// IMobileFieldConstants
