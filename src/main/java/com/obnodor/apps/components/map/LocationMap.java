package com.obnodor.apps.components.map;

import com.obnodor.rad.model.mem.MemDataBook;

import java.math.BigDecimal;

import jvx.rad.genui.UIComponent;
import jvx.rad.genui.component.UIMap;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.datatype.BigDecimalDataType;
import jvx.rad.model.datatype.StringDataType;
import jvx.rad.model.event.DataRowEvent;
import jvx.rad.model.event.IDataRowListener;
import jvx.rad.model.ui.IEditorControl;
import jvx.rad.ui.component.IEditable;
import jvx.rad.ui.component.IMap;

/**
 * The <code>LocationMap</code> is a graphic element, which shows a location on a map.
 * The location is bound to a column of a <code>IDataRow</code> as a string in the
 * format "latitude, longitude". If the <code>LocationMap</code> is editable, the
 * location can be changed by selecting a point in the map.
 */
public class LocationMap extends UIComponent<IMap> implements IEditorControl, IEditable, Runnable
{

	/** the used map-component */
	private UIMap map;
	
	/** <code>IDataBook</code> for saving the binding*/
	private MemDataBook pointData = new MemDataBook();

	/** the depth of the zoom */
	private int zoomLevel=16;

	/** the row from the binding */
	private IDataRow dataRow;
	
	/** the column name from the binding */
	private String columnName;
	
	/** if the location can be edited */
	private boolean editable=true;
	
	/** flag, if reset the view */
	private boolean resetViewLocationAndZoom=false;
	
	/** flag, if the next call of notify repaint is the first one */
	private boolean firstNotifyRepaintCall=true;
	
	/** flag, if the repaint should be ignored */
	private boolean ignoreRepaint=false;
	
	/**
	 * Creates a new <code>LocationMap</code>.
	 */
	public LocationMap() 
	{
		// Wraps a newly created UIMap.
		this (new UIMap());
	}
	
	/**
	 * Creates a new <code>LocationMap</code>.
	 * 
	 * @param pMap the component, which gets wrapped.
	 */
	protected LocationMap(UIMap pMap) 
	{
		super(pMap);
		map=pMap;
		try
		{
			// A single-row book holds the marker position; the map reads it and writes the user's
			// clicked point back into it.
			pointData.setName("points");
			// Precision 20 with scale 17 leaves three integer digits, enough for longitudes up to
			// 180.
			pointData.getRowDefinition().addColumnDefinition(new ColumnDefinition("LATITUDE", new BigDecimalDataType(20, 17)));
			pointData.getRowDefinition().addColumnDefinition(new ColumnDefinition("LONGITUDE", new BigDecimalDataType(20, 17)));
			pointData.getRowDefinition().addColumnDefinition(new ColumnDefinition("MARKER_IMAGE", new StringDataType()));
			pointData.open();
			// When the user picks a point, the value is written back to the bound column as "lat,
			// lon", e.g. "48.2, 16.3".
			pointData.eventValuesChanged().addListener(new IDataRowListener()
			{
				public void valuesChanged(DataRowEvent pDataRowEvent) throws Throwable
				{
					if (dataRow!=null && columnName!=null)
					{
						// Writing to the bound row fires a repaint notification; the flag
						// suppresses it so the map does not re-read its own change.
						ignoreRepaint=true;
						try
						{
							dataRow.setValue(columnName, pointData.getValue("LATITUDE").toString()+", "+pointData.getValue("LONGITUDE").toString());
						}
						finally
						{
							ignoreRepaint=false;
						}
					}
				}
			});
			// Creates the one row that every later read and write uses.
			pointData.insert(false);
			pointData.saveSelectedRow();
			map.setPointsDataBook(pointData);
		} 
		catch (ModelException ex) 
		{
			error(ex);
		}
	}

	/**
	 * Runs at most once per burst of repaints; clearing the flag first lets the next notifyRepaint
	 * schedule a new run.
	 */
	public void run() 
	{
	    firstNotifyRepaintCall=true;
	    
		// Skips the refresh while the component is not attached.
		if (isNotified())
			cancelEditing();
	}

	/**
	 * {@inheritDoc}
	 */
	public void notifyRepaint() 
	{
		// Coalesces repeated notifications into one deferred refresh.
		if (firstNotifyRepaintCall && !ignoreRepaint)
		{
			firstNotifyRepaintCall=false;
			invokeLater(this);
		}
	}

	
	/**
	 * Nothing to save, because point selection writes directly to the bound row.
	 */
	public void saveEditing() throws ModelException {}
	
	/**
	 * {@inheritDoc}
	 */
	public void cancelEditing() 
	{
		if (dataRow!=null && columnName!=null)
		{
			// Disabled so that loading the marker does not trigger the listener that writes back
			// to the bound row.
			pointData.eventValuesChanged().setDispatchEventsEnabled(false);
			try
			{
				BigDecimal latitude=null;
				BigDecimal longitude=null;
				// A null value clears the marker, because both coordinates stay null.
				String value=dataRow.getValueAsString(columnName);
				
				// Get the latitude and longitude
				if (value != null) 
				{
					// The first comma separates the two parts; text before it is the latitude and
					// text after it is the longitude.
					int index = value.indexOf(',');
				
					if (index < 0) 
						throw new ModelException("The format has to be Longitude, Latitude (eg: 11.111111, 11.111111)!");
				
					// Create values and set marker
					try
					{
						latitude = new BigDecimal(value.substring(0, index).trim());
						longitude = new BigDecimal(value.substring(index + 1).trim());
					
						// The map is recentred only after a bind, a row change or an explicit
						// reset request, not on every repaint.
						if (resetViewLocationAndZoom)
						{
							map.setZoomLevel(zoomLevel);
							map.setCenter(map.createLocation(latitude.doubleValue(), longitude.doubleValue()));
						}
					} 
					catch (Exception ex) 
					{
						// On any parse failure the marker is left unchanged, because the exception
						// skips the setValue calls below.
						latitude=null;
						longitude=null;
						throw new ModelException("The format has to be Longitude, Latitude (eg: 11.111111, 11.111111)!", ex);
					}
				}

				pointData.setValue("LATITUDE", latitude);
				pointData.setValue("LONGITUDE", longitude);
				pointData.saveSelectedRow();
				
				// Selection requires the component to be enabled and editable and the column to be
				// writable.
				boolean selectionEnabled =isEnabled() && isEditable() && !dataRow.getRowDefinition().getColumnDefinition(columnName).isReadOnly();
				
				if (selectionEnabled)
				{
					if (dataRow instanceof IDataBook)
					{
						IDataBook dataBook=(IDataBook)dataRow;
						
						selectionEnabled=selectionEnabled && dataBook.isUpdateAllowed();
						
						if (selectionEnabled)
						{
							if (dataBook.getReadOnlyChecker()!=null)
							{
								try
								{
									// A failing read-only checker leaves selection enabled.
									selectionEnabled=!dataBook.getReadOnlyChecker().isReadOnly(dataBook, dataBook.getDataPage(), dataBook, columnName, dataBook.getSelectedRow(), -1);
								}
								catch (Throwable e)
								{
									//neither own check, nor dataresponse feedback is possible
								}
							}	
						}
					}
				}
				
				map.setPointSelectionEnabled(selectionEnabled);
			}
			catch (ModelException ex)
			{
				error(ex);
			}
			finally
			{
				// Always re-enabled, and the pending reset is always consumed, even when parsing
				// failed.
				pointData.eventValuesChanged().setDispatchEventsEnabled(true);
				resetViewLocationAndZoom=false;
			}
		}
	}

	/**
	 * Gets the selected <code>DataRow</code>.
	 * 
	 * @return the selected <code>DataRow</code>
	 */
	public IDataRow getDataRow() 
	{
		return dataRow;
	}

	/**
	 * Sets the <code>DataRow</code> to bind.
	 * 
	 * @param dataRow the <code>DataRow</code> binding
	 * @throws ModelException if there is an error binding the <code>DataRow</code>
	 */
	public void setDataRow(IDataRow dataRow) throws ModelException 
	{
		// Detaches from the old binding before switching so no listeners are left on the previous
		// row.
		uninstallListeners();
		this.dataRow = dataRow;
		installListeners();
	}

	/**
	 * Gets the selected column.
	 * 
	 * @return the selected column
	 */
	public String getColumnName() 
	{
		return columnName;
	}

	/**
	 * Sets the column to bind.
	 * 
	 * @param columnName the name of the column binding
	 * @throws ModelException if there is an error binding the column
	 */
	public void setColumnName(String columnName) throws ModelException 
	{
		// Listeners are keyed by column name, so they must be removed before the name changes.
		uninstallListeners();
		this.columnName=columnName;
		installListeners();
	}

	/**
	 * Checks if you can edit the <code>LocationMap</code>.
	 * 
	 * @return true if you can edit the <code>LocationMap</code>, otherwise false
	 */
	public boolean isEditable() 
	{
		return editable;
	}

	/**
	 * Sets if the <code>LocationMap</code> can be edited.
	 * 
	 * @param editable true if the <code>LocationMap</code> can be edited
	 */
	public void setEditable(boolean editable) 
	{
		this.editable=editable;
		notifyRepaint();
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void addNotify() 
	{
		// Listeners are installed only once the component is attached, because installListeners
		// checks isNotified.
		super.addNotify();
		installListeners();
	}

	/**
	 * {@inheritDoc}
	 */
	public void removeNotify() 
	{
		super.removeNotify();
		uninstallListeners();
	}
	
	/**
	 * Resets the position and the zoom depth.
	 */
	public void resetViewLocationAndZoom()
	{
		resetViewLocationAndZoom=true;
		notifyRepaint();
	}
	
    /**
     * Installs listeners.
     */
    private void installListeners() 
    {
		// Binding requires attachment plus both a row and a column; otherwise this does nothing.
		if (isNotified() && dataRow!=null && columnName!=null)
		{
			dataRow.addControl(this);
			// A change to the value or a new row selection recentres the map on the new location.
			dataRow.eventValuesChanged(columnName).addListener(this, "resetViewLocationAndZoom");
			
			if (dataRow instanceof IDataBook)
			{
				((IDataBook)dataRow).eventAfterRowSelected().addListener(this, "resetViewLocationAndZoom");
			}
			
			// Initial binding loads and centres the map immediately.
			resetViewLocationAndZoom=true;
			cancelEditing();
		}
    }
    
    /**
     * Uninstalls listeners.
     */
    private void uninstallListeners() 
    {
		// No isNotified check here, so removing listeners that were never added must be tolerated.
		if (dataRow!=null && columnName!=null)
		{
			dataRow.removeControl(this);
			dataRow.eventValuesChanged(columnName).removeListener(this, "resetViewLocationAndZoom");
			if (dataRow instanceof IDataBook)
			{
				((IDataBook)dataRow).eventAfterRowSelected().removeListener(this, "resetViewLocationAndZoom");
			}
		}
    }
    
    /**
     * Returns the zoom level used by this map.
     * 
     * @return the zoom level of this map as integer
     */
    public int getZoomLevel()
    {
    	return zoomLevel;
    }
    
    /**
     * Sets the zoom level used by this map.
     * 
     * @param pZoomLevel new zoom level
     */
    public void setZoomLevel(int pZoomLevel)
    {
    	zoomLevel=pZoomLevel;
    	
		notifyRepaint();
    }

}
