package com.obnodor.rad.server.http.rest.bean.request.api.legacy;

import com.obnodor.rad.server.http.rest.bean.application.ui.legacy.table.Cell;
import com.obnodor.rad.server.http.rest.bean.application.ui.legacy.table.PrimaryKey;

import java.util.List;

/**
 * The {@code TableActionRequest} is used for table/tree related actions.
 */
public class TableActionRequest extends ActionRequest
{
    /**
     * Sets the table component id.
     * 
     * @param pId the component id
     */
    public void setTableComponentId(String pId)
    {
        // The table component id is kept separate from the action so the row can be tied to its
        // table.
        put("tableComponentId", pId);
    }
    
    /**
     * Gets the table component id.
     * @return the table component id
     */
    public String getTableComponentId()
    {
        return getString("tableComponentId");
    }
    
    /**
     * Sets the cells of the primary key to identify the row.
     * 
     * @param pCells the cells of the primary key
     * @deprecated use {@link #setPrimaryKey(PrimaryKey)}
     */
    @Deprecated
    public void setPrimaryKeyCells(List<Cell> pCells)
    {
        put("primaryKeyCells", pCells);
    }
    
    /**
     * Sets the primary key.
     * 
     * @param pKey the primary key
     */
    public void setPrimaryKey(PrimaryKey pKey)
    {
        put("primaryKey", pKey);
    }
    
    /**
     * Gets the primary key. If only the deprecated primary key cells are set,
     * the key is created from them and stored.
     * @return the primary key
     */
    public PrimaryKey getPrimaryKey()
    {
        // Reading the new key first lets a stored PrimaryKey take precedence over the deprecated
        // cell list.
        PrimaryKey pk = get(PrimaryKey.class, "primaryKey");
        
        if (pk == null)
        {
            @SuppressWarnings("unchecked")
            List<Cell> liCells = (List<Cell>)get(Cell.class, "primaryKeyCells");
            
            if (liCells != null)
            {
                pk = PrimaryKey.create(liCells);
                
                // The built key is cached under "primaryKey", while the old cells are kept as
                // well.
                setPrimaryKey(pk);
            }
        }
        
        // The result is null when neither a key nor any cells were supplied.
        return pk;
    }
}
