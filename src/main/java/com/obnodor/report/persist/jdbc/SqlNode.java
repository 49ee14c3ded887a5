/*
 * Builds one SELECT from the configured columns, FROM text, where conditions and sort definitions,
 * binds the collected values as JDBC parameters and walks the ResultSet for the report. initialize
 * prepares and runs the statement once and refuses while a statement is still open, so reset has
 * to close the statement and result before another run. next moves the cursor, getRow copies the
 * current row into one reused Bean, and createEmptyBean derives a bean type from the explicit
 * columns or from a metadata query on the FROM clause. A DynamicValue in a where condition is
 * replaced by the set parameter, else by the parent node's value, else by null.
 */
package com.obnodor.report.persist.jdbc;

import com.obnodor.report.AbstractDataNode;
import com.obnodor.report.persist.DynamicValue;
import com.obnodor.util.ArrayUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import jvx.rad.type.bean.Bean;
import jvx.rad.type.bean.BeanType;
import jvx.rad.type.bean.IBean;

/**
 * <code>SqlNode</code> is a report node that fetches the result by using {@link Connection}. 
 */
public class SqlNode extends AbstractDataNode
{
    /**
     * the query column definition, null is "*"
     */
    private String[] sQueryColumns;
    
    /**
     * the "from" table or subquery
     */
    private String sFrom;
    
    /**
     * the where condition
     */
    private List<Where> liWhere;
    
    /**
     * the sort definition
     */
    private List<Sort> liSort;
    
    /**
     * will be add DISTINCT after SELECT
     */
    private boolean bDistinct;
    
    /**
     * the used connection
     */
    private Connection connection;
    
    /** the current statement */
    private PreparedStatement stmt;
    
    /** the current result */
    private ResultSet resultSet;
    
    /** the reused row bean */
    private Bean bnRow;
    
    /** the bean type for empty beans */
    private BeanType beanType;
    
    /**
     * Creates a new <code>SqlNode</code>.
     * 
     * @param pConnection the connection
     */
    public SqlNode(Connection pConnection) throws SQLException
    {
        // With no FROM text, initialize returns false until setFrom supplies one.
        this(pConnection, null);
    }
    
    /**
     * Creates a new <code>SqlNode</code>.
     * 
     * @param pConnection the connection
     * @param pFrom the from clause
     */
    public SqlNode(Connection pConnection, String pFrom) throws SQLException
    {
        // The node only creates statements on this connection and never closes the connection
        // itself.
        connection = pConnection;
        
        setFrom(pFrom);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean initialize() throws Exception
    {
        // A non-null stmt means a query from an earlier initialize is still open, so nothing is
        // rebuilt and the open result is kept; reset sets stmt back to null.
        if (stmt != null)
        {
            return false;
        }
        
        // Without a FROM text no query can be built, so there is nothing to initialize.
        if (getFrom() == null)
        {
            return false;
        }
        
        StringBuilder query = new StringBuilder();
        
        // Stays null when there are no where conditions; the logging and binding steps below check
        // for that.
        ArrayUtil<Object> auParams = null;
        
        query.append("SELECT ");
        
        if (isDistinct())
        {
            query.append("DISTINCT ");
        }
        
        // Null columns select everything with "*"; for example, columns {"ID", "NAME"} give
        // "SELECT ID, NAME".
        if (sQueryColumns == null)
        {
            query.append("*");
        }
        else
        {
            for (int i = 0; i < sQueryColumns.length; i++)
            {
                if (i > 0)
                {
                    query.append(", ");
                }
                
                query.append(sQueryColumns[i]);
            }
        }
        
        // The FROM text is inserted verbatim; it is not bound as a parameter.
        query.append(" FROM ");
        // getFromClause wraps a text that starts with SELECT or WITH in parentheses with the alias
        // q.
        query.append(getFromClause());
        
        if (liWhere != null)
        {
            // The capacity is one value per condition, but an Equal with a list can add several
            // values, and an IS NULL adds none.
            auParams = new ArrayUtil<Object>(liWhere.size());
            
            query.append(" WHERE ");
            
            int anz = liWhere.size();
            
            // Conditions are joined only with AND, in the order they were added.
            for (int i = 0; i < anz; i++)
            {
                if (i > 0)
                {
                    query.append(" AND ");
                }
                
                Where where = liWhere.get(i);
                
                // The column text is written as given, followed directly by the operator text.
                query.append(where.getColumn());
                
                Object oValue = where.getValue();
                
                // The placeholder is resolved each time the query is built, so a changed parameter
                // or parent row gives a new value on the next run.
                if (oValue instanceof DynamicValue)
                {
                    String sParamName = ((DynamicValue)oValue).getParameterName();
                    
                    if (isParameterSet(sParamName))
                    {
                        oValue = evalParameter(sParamName);
                    }
                    else if (getParent() != null)
                    {
                        oValue = getParent().get(sParamName);
                    }
                    else
                    {
                        // With neither a parameter nor a parent, the value is null: Equal turns
                        // this into IS NULL, while the other operators bind null.
                        oValue = null;
                    }
                }
                
                Where.Operator op = where.getOperator();
                
                switch (op)
                {
                    case Equal:
                    {
                        // A List is turned into an array so both take the same IN path below.
                        if (oValue instanceof List<?>)
                        {
                            oValue = ((List<?>)oValue).toArray(new Object[((List<?>)oValue).size()]);
                        }
                        
                        if (oValue instanceof Object[])
                        {
                            Object[] values = (Object[])oValue;
                            
                            query.append(" IN (");
                            
                            // An empty array gives "IN (NULL)", which matches no row because a
                            // comparison with NULL is never true.
                            if (values.length == 0)
                            {
                                query.append("NULL");
                            }
                            else
                            {
                                for (int j = 0; j < values.length; j++)
                                {
                                    if (j > 0)
                                    {
                                        query.append(", ");
                                    }
                                    
                                    // Null elements are written as a literal NULL and not bound,
                                    // so the count of "?" always equals the size of auParams; for
                                    // example, {1, null, 3} gives "IN (?, NULL, ?)" with the
                                    // parameters 1 and 3.
                                    if (values[j] == null)
                                    {
                                        query.append("NULL");
                                    }
                                    else
                                    {
                                        query.append("?");
                                        
                                        auParams.add(values[j]);
                                    }
                                }
                            }
                            
                            query.append(")");
                        }
                        else if (oValue == null)
                        {
                            // IS NULL is used because "= NULL" never matches a row in SQL.
                            query.append(" IS NULL");
                        }
                        else
                        {
                            query.append(" = ?");
                            auParams.add(oValue);
                        }
                        
                        break;
                    }
                    case Like:
                        // The value is bound as it is, so any LIKE wildcards must already be in
                        // the value.
                        query.append(" like ?");
                        auParams.add(oValue);
                        break;
                    case Smaller:
                        query.append(" < ?");
                        auParams.add(oValue);
                        break;
                    case SmallerOrEqual:
                        query.append(" <= ?");
                        auParams.add(oValue);
                        break;
                    case Greater:
                        query.append(" > ?");
                        auParams.add(oValue);
                        break;
                    case GreaterOrEqual:
                        query.append(" >= ?");
                        auParams.add(oValue);
                        break;
                    // Every current Operator constant is handled above.
                    default:
                        throw new IllegalArgumentException("Unsupported operator: " + op);
                }
            }
        }
        
        // A null list means no sort definitions and no ORDER BY clause.
        if (liSort != null)
        {
            query.append(" ORDER BY ");
            
            int anz = liSort.size();
            
            for (int i = 0; i < anz; i++)
            {
                if (i > 0)
                {
                    query.append(", ");
                }
                
                Sort sort = liSort.get(i);
                
                query.append(sort.getColumn());
                
                Sort.SortOrder order = sort.getOrder();
                
                // Every current SortOrder constant is handled, so the default branch is not
                // reached with them.
                switch (order)
                {
                    case Ascending:
                        query.append(" ASC");
                        break;
                    case Descending:
                        query.append(" DESC");
                        break;
                    default:
                        throw new IllegalArgumentException("Unsupported sort order: " + order);
                }
            }
        }
        
        // The parameters are logged only when at least one was collected.
        if (auParams != null && !auParams.isEmpty())
        {
            info(query, "; PARAMS = ", auParams);
        }
        else
        {
            info(query);
        }
        
        // The query is logged before it is prepared, so a query that fails to prepare has already
        // been logged.
        stmt = connection.prepareStatement(query.toString());
        
        if (auParams != null)
        {
            int anz = auParams.size();
            
            for (int i = 0; i < anz; i++)
            {
                // JDBC parameter indexes start at 1, and auParams holds the values in the same
                // order as the "?" marks, because both were appended in the same pass.
                stmt.setObject(i + 1, auParams.get(i));
            }
        }
        
        // The result stays open for next and getRow until reset closes it.
        resultSet = stmt.executeQuery();
        
        return true;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void reset()
    {
        // The result is closed before its statement, each in its own try, so a failure or a null
        // field in one does not skip the other; the finally blocks null both fields so initialize
        // can run again.
        try
        {
            resultSet.close();
        }
        catch (Throwable e)
        {
            //ignore any error
        }
        finally
        {
            resultSet = null;
        }

        try
        {
            stmt.close();
        }
        catch (Throwable e)
        {
            //ignore any error
        }
        finally
        {
            stmt = null;
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean next()
    {
        try
        {
            // An SQL error is passed on to the caller.
            return resultSet.next(); 
        }
        catch (SQLException sqle)
        {
            // next cannot declare SQLException, so it is wrapped in an unchecked exception.
            throw new RuntimeException(sqle);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected IBean getRow()
    {
        // One bean is reused for every row, so a caller that keeps a returned row sees its values
        // overwritten by the next getRow.
        if (bnRow == null)
        {
            bnRow = new Bean();
        }
        
        try
        {
            ResultSetMetaData rsmd = resultSet.getMetaData();
    
            int anz = rsmd.getColumnCount();
            
            String sName;
            
            for (int i = 1; i <= anz; i++)
            {
                // Values are looked up by name and not by index, so columns with the same name end
                // up under one key.
                sName = rsmd.getColumnName(i);
                
                bnRow.put(sName, resultSet.getObject(sName));
            }
            
            return bnRow;
        }
        catch (SQLException sqle)
        {
            throw new RuntimeException(sqle);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected IBean createEmptyBean()
    {
        // The bean type is built only once and then reused by every later call.
        if (beanType == null)
        {
            if (sQueryColumns != null)
            {
                // The property names are the column texts exactly as they were set.
                beanType = new BeanType(sQueryColumns);
            }
            else
            {
                Statement stmtMetaData = null;
                ResultSet resMetaData = null;
                
                try
                {
                    stmtMetaData = connection.createStatement();
                    
                    // Only the metadata of this result is used; none of its rows are read.
                    resMetaData = stmtMetaData.executeQuery("select * from " + getFromClause());
                    
                    ResultSetMetaData rsmd = resMetaData.getMetaData();
                    
                    ArrayUtil<String> liProperties = new ArrayUtil<String>();
                    
                    String sName;
                    
                    for (int i = 1; i <= rsmd.getColumnCount(); i++)
                    {
                        sName = rsmd.getColumnName(i);
                        
                        // Duplicate column names, such as an ID column that appears twice in a
                        // join, are added only once.
                        if (liProperties.indexOf(sName) < 0)
                        {
                            liProperties.add(sName);
                        }
                    }
                    
                    beanType = new BeanType(liProperties.toArray(new String[liProperties.size()]));
                }
                catch (Exception e)
                {
                    // If the metadata query fails, an empty bean type is used, so a bean is still
                    // returned.
                    beanType = new BeanType();
                }
                finally
                {
                    // The metadata result is closed before its statement, and close errors are
                    // ignored so that both are attempted.
                    if (resMetaData != null)
                    {
                        try
                        {
                            resMetaData.close();
                        }
                        catch (Exception e)
                        {
                            //ignore any error
                        }
                    }
                    
                    if (stmtMetaData != null)
                    {
                        try
                        {
                            stmtMetaData.close();
                        }
                        catch (Exception e)
                        {
                            //ignore any error
                        }
                    }
                }
            }
        }
        
        // Unlike getRow, each call returns a new bean.
        return new Bean(beanType);
    }
    
    /**
     * Sets the <code>SELECT DISTINCT</code> behavior.
     * 
     * @param pDistinct add distinct modifier or not
     */
    public void setDistinct(boolean pDistinct)
    {
        bDistinct = pDistinct;
    }
    
    /**
     * Has the <code>SELECT DISTINCT</code> modifier?
     * 
     * @return distinct modifier or not
     */
    public boolean isDistinct()
    {
        return bDistinct;
    }
    
    /**
     * Defines the select column modifier. If not set "*" will be used.
     * 
     * @param pQueryColumns the select columns
     */
    public void setQueryColumns(String... pQueryColumns)
    {
        // Called with no arguments, this stores an empty array rather than null, so "*" is not
        // used and the select list stays empty.
        sQueryColumns = pQueryColumns;
    }
    
    /**
     * Gets the select columns modifier.
     * 
     * @return the select columns
     */
    public String[] getQueryColumns()
    {
        return sQueryColumns;
    }
    
    /**
     * Defines the <code>FROM</code> clausel that can be a table or a subquery.
     * 
     * @param pFrom the value for the from clausel
     */
    public void setFrom(String pFrom)
    {
        // A null FROM text makes initialize return false.
        sFrom = pFrom;
    }
    
    /**
     * Gets the value for the <code>from</code> clausel.
     * 
     * @return the <code>from</code> clausel
     */
    public String getFrom()
    {
        return sFrom;
    }
    
    /**
     * Gets the <code>from</code> clausel for the query: a table name as it is, a subquery in
     * parentheses with an alias, because a derived table needs one (e.g. on PostgreSQL).
     * 
     * @return the <code>from</code> clausel
     */
    private String getFromClause()
    {
        String sFromClause = getFrom().trim();
        
        // The match ignores case and spans lines; "select a from t" becomes "(select a from t) q",
        // while "customers" or "selections" stay unchanged because of the word boundary.
        if (sFromClause.matches("(?is)(select|with)\\b.*"))
        {
            return "(" + sFromClause + ") q";
        }
        
        return sFromClause;
    }
    
    /**
     * Adds an additional where condition.
     *  
     * @param pWhere the condition
     */
    public void addWhereCondition(Where pWhere)
    {
        if (liWhere == null)
        {
            // The list is created only when needed, because null means that no WHERE clause is
            // written.
            liWhere = new ArrayUtil<Where>();
        }
        
        liWhere.add(pWhere);
    }
    
    /**
     * Removes an additional where condition.
     *  
     * @param pWhere the condition
     */
    public void removeWhereCondition(Where pWhere)
    {
        if (liWhere == null)
        {
            return;
        }
        
        liWhere.remove(pWhere);
        
        // Resetting to null when the list is empty keeps initialize from writing a WHERE with no
        // condition after it.
        if (liWhere.isEmpty())
        {
            liWhere = null;
        }
    }
    
    /**
     * Gets all where conditions.
     * 
     * @return all where conditions
     */
    public List<Where> getWhere()
    {
        // Returns the internal list itself, or null when there are no conditions.
        return liWhere;
    }
    
    /**
     * Adds an additional sort definition.
     *  
     * @param pSort the sort definition
     */
    public void addSortDefinition(Sort pSort)
    {
        if (liSort == null)
        {
            liSort = new ArrayUtil<Sort>();
        }
        
        liSort.add(pSort);
    }
    
    /**
     * Removes an additional sort definition.
     *  
     * @param pSort the sort definition
     */
    public void removeSortDefinition(Sort pSort)
    {
        if (liSort == null)
        {
            return;
        }
        
        liSort.remove(pSort);
        
        // Resetting to null when the list is empty keeps initialize from writing an ORDER BY with
        // no column after it.
        if (liSort.isEmpty())
        {
            liSort = null;
        }
    }
    
    /**
     * Gets all sort definitions.
     * 
     * @return all sort definitions
     */
    public List<Sort> getSortDefinition()
    {
        // Returns the internal list itself, or null when there are no sort definitions.
        return liSort;
    }
    
}
