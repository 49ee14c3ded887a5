package com.obnodor.rad.server.http.rest.bean.request.api.legacy;

import com.obnodor.rad.server.http.rest.bean.application.ui.legacy.table.Cell;
import com.obnodor.rad.server.http.rest.bean.application.ui.legacy.table.PrimaryKey;
import com.obnodor.rad.server.http.rest.bean.request.api.ComponentRequest;

import java.util.List;

/**
 * Command for fetching table information on the server.
 */
public class GetTableRequest extends ComponentRequest
{
    /**
     * Sets the primary key cells.
     * 
     * @param pCells the primary key cells
     * @deprecated use {@link #setMasterPrimaryKey(PrimaryKey)}
     */
    @Deprecated
    public void setMasterPrimaryKeyCells(List<Cell> pCells)
    {
        put("masterPrimaryKeyCells", pCells);
    }
    
    /**
     * Sets the master primary key.
     * 
     * @param pKey the master primary key
     */
    public void setMasterPrimaryKey(PrimaryKey pKey)
    {
        put("masterPrimaryKey", pKey);
    }
    
    /**
     * Gets the master primary key. If only the deprecated primary key cells are set,
     * the key is created from them and stored.
     * @return the master primary key
     */
    public PrimaryKey getMasterPrimaryKey()
    {
        // Reading the new key first lets a stored PrimaryKey take precedence over the deprecated
        // cell list.
        PrimaryKey pk = get(PrimaryKey.class, "masterPrimaryKey");
        
        if (pk == null)
        {
            // The cast of the typed get to a list is unchecked, so it assumes the stored cells are
            // a List.
            @SuppressWarnings("unchecked")
            List<Cell> liCells = (List<Cell>)get(Cell.class, "masterPrimaryKeyCells");
            
            if (liCells != null)
            {
                pk = PrimaryKey.create(liCells);
                
                // Storing the built key means later calls return it directly without rebuilding it
                // from the cells.
                setMasterPrimaryKey(pk);
            }
        }
        
        // The result is null when neither the key nor the cells were set.
        return pk;
    }
}
