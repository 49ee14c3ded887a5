package com.obnodor.report.persist;

import com.obnodor.rad.persist.AbstractStorage;
import com.obnodor.rad.persist.bean.IAllFetched;
import com.obnodor.report.AbstractDataNode;

import java.util.List;

import jvx.rad.model.SortDefinition;
import jvx.rad.model.condition.CompareCondition;
import jvx.rad.model.condition.ICondition;
import jvx.rad.model.condition.Not;
import jvx.rad.model.condition.OperatorCondition;
import jvx.rad.persist.DataSourceException;
import jvx.rad.server.ISession;
import jvx.rad.server.SessionContext;
import jvx.rad.type.bean.Bean;
import jvx.rad.type.bean.BeanType;
import jvx.rad.type.bean.IBean;

/**
 * Report node that pages rows from an AbstractStorage in blocks of iReadAhead rows, keeping only
 * the current block in liRows.
 */
public class StorageNode extends AbstractDataNode
{
    
    /**
     * the storage
     */
    private AbstractStorage storage;
    
    /**
     * the current result of the filter condition
     */
    private List<IBean> liRows = null;
    
    /**
     * the filter condition
     */
    private ICondition condFilter = null;
    
    /**
     * the clone of the filter condition
     */
    private ICondition condCurrent = null;
    
    /**
     * the sort definition
     */
    private SortDefinition sort = null;
    
    /**
     * the current beantype
     */
    private BeanType beanType;
    
    /**
     * the fetched rows
     */
    private int iFetchedRows = 0;
    
    /**
     * the current row
     */
    private int iCurrentRow = -1;
    
    /**
     * the first row in the result
     */
    private int iOffset = -1;
    
    /**
     * fetch ahead size
     */
    private int iReadAhead = 500;
    
    /**
     * fetch all readed first
     */
    private boolean bFetchAll = false;
    
    /**
     * are all rows fetched?
     */
    private boolean bIsAllFetched = false;
    
    /**
     * Creates a new <code>StorageNode</code>.
     * 
     * @param pStorage the storage
     */
    public StorageNode(AbstractStorage pStorage)
    {
        storage = pStorage;
    }
    
    /**
     * Creates a new <code>StorageNode</code>.
     * 
     * @param pStorageName the {@link AbstractStorage} name
     * @throws Throwable if the obejct could not be found
     */
    public StorageNode(String pStorageName) throws Throwable
    {
        ISession session = SessionContext.getCurrentSession();
        
        if (session == null)
        {
            throw new RuntimeException("SessionContext is not initialized!");
        }
        
        // A ClassCastException is thrown if the session object with this name is not an
        // AbstractStorage.
        storage = (AbstractStorage)session.get(pStorageName);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean initialize() throws Exception
    {
        if (condFilter != null)
        {
            // DynamicValue resolution works on the clone, so condFilter keeps its placeholders and
            // a later initialize resolves them again with the current parameters.
            condCurrent = condFilter.clone();
            
            initFilter(condCurrent);
        }
        else
        {
            condCurrent = null;
        }
        
        // Positions restart at "before the first row"; liRows is replaced by the first fetch in
        // next.
        iOffset = -1;
        iCurrentRow = -1;
        iFetchedRows = 0;
        bIsAllFetched = false;
        
        return true;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void reset()
    {
        liRows = null;
        condCurrent = null;
        iFetchedRows = 0;
        iCurrentRow = -1;
        iOffset = -1;
        bIsAllFetched = false;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean next()
    {
        // Fast path: move within the buffered block while it has rows left. The first call always
        // fetches because iCurrentRow is -1.
        if (iCurrentRow >= 0 && iCurrentRow + 1 < iFetchedRows)
        {
            iCurrentRow++;
            
            return true;
        }
        
        try
        {
            // Still advance, so iCurrentRow ends one past the last row once the data is exhausted.
            if (bIsAllFetched)
            {
                iCurrentRow++;
                
                return false;
            }
            
            // iOffset is the absolute index of liRows[0], e.g. with 500 rows per block, the second
            // fetch gives iOffset 500, and row 500 maps to list index 0.
            iOffset = iFetchedRows;
            
            // A count of -1 requests all remaining rows in one call.
            liRows = storage.fetchBean(condCurrent, sort, iFetchedRows, bFetchAll ? -1 : iReadAhead);
            
            iFetchedRows = iFetchedRows + liRows.size();
            iCurrentRow++;
            
            // The end is reached if all rows were requested, fewer than requested came back (e.g.
            // 320 of 500) or the storage marks the list as complete.
            bIsAllFetched = bFetchAll || liRows.size() < iReadAhead || liRows instanceof IAllFetched;
            
            // False when the fetched block is empty.
            return iCurrentRow < iFetchedRows;
        }
        catch (DataSourceException dse)
        {
            // A storage error is passed on to the caller.
            throw new RuntimeException(dse);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected IBean getRow()
    {
        // Only valid after next returned true; the absolute row is mapped into the current block.
        return liRows.get(iCurrentRow - iOffset);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected IBean createEmptyBean()
    {
        // Built once and cached; if the storage cannot create an empty bean, an empty BeanType is
        // used instead of failing.
        if (beanType == null)
        {
            try
            {
                beanType = storage.createEmptyBean().getBeanType();
            }
            catch (Exception e)
            {
                beanType = new BeanType();
            }
        }
        
        return new Bean(beanType);
    }
    
    /**
     * Replaces a {@link DynamicValue} to a real value.
     * 
     * @param pCondition the condition
     */
    private void initFilter(ICondition pCondition)
    {
        // Walks Not and operator conditions recursively; only CompareCondition values are
        // replaced.
        if (pCondition instanceof Not)
        {
            initFilter(((Not)pCondition).getCondition());
        }
        else if (pCondition instanceof OperatorCondition)
        {
            OperatorCondition ocon = (OperatorCondition)pCondition;
            
            ICondition[] conds = ocon.getConditions();
            
            for (int i = 0; i < conds.length; i++)
            {
                initFilter(conds[i]);
            }
        }
        else if (pCondition instanceof CompareCondition)
        {
            CompareCondition coc = (CompareCondition)pCondition;
            
            Object oValue = coc.getValue();
            
            if (oValue instanceof DynamicValue)
            {
                String sParam = ((DynamicValue)oValue).getParameterName();
                
                // Resolution order: the node's own parameter, then the value of the parent's
                // current row, else null.
                if (isParameterSet(sParam))
                {
                    coc.setValue(evalParameter(sParam));
                }
                else if (getParent() != null)
                {
                    coc.setValue(getParent().get(sParam));
                }
                else
                {
                    coc.setValue(null);
                }
            }
        }
    }
    
    /**
     * Defines the filter condition for this node.
     * 
     * @param pCondition the filter condition
     */
    public void setFilter(ICondition pCondition)
    {
        condFilter = pCondition;
    }
    
    /**
     * Gets the filter condition.
     * 
     * @return the filter condition
     */
    public ICondition getFilter()
    {
        return condFilter;
    }
    
    /**
     * Defines the sort order.
     * 
     * @param pSort the sort order
     */
    public void setSort(SortDefinition pSort)
    {
        sort = pSort;
    }
    
    /**
     * Gets the sort order.
     *  
     * @return the sort order
     */
    public SortDefinition getSort()
    {
        return sort;
    }
    
    /**
     * Sets the fetch all behavior.
     * 
     * @param pFetchAll fetch all or not
     */
    public void setFetchAll(boolean pFetchAll)
    {
        bFetchAll = pFetchAll;
    }
    
    /**
     * Gets the fetch all behavior.
     * 
     * @return fetch all or not
     */
    public boolean isFetchAll()
    {
        return bFetchAll;
    }
    
    /**
     * Defines the number of rows to fetch per step.
     * 
     * @param pCount the read ahead count
     */
    public void setReadAheadCount(int pCount)
    {
        // Ignored while fetch-all is set; otherwise it is both the block size and the threshold
        // that detects the last block.
        iReadAhead = pCount;
    }
    
    /**
     * Gets the number of rows to fetch per step.
     * 
     * @return the read ahead count
     */
    public int getReadAheadCount()
    {
        return iReadAhead;
    }
    
}
