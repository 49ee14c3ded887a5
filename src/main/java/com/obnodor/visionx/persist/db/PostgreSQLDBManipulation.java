/*
 * Adapts the generic schema-manipulation layer to PostgreSQL. The constructor fills the inherited
 * type map and SQL templates, and the overrides add PostgreSQL-specific steps around the base
 * operations. Auto-increment columns are emulated with three objects per column: a sequence, a
 * plpgsql trigger function that fills the column from that sequence when NEW holds null, and a
 * BEFORE INSERT row trigger. createTriggerAndSequence builds them, dropTriggerAndSequence removes
 * them, and getAutoIncrementColumns finds them again by parsing the function sources that the
 * version-dependent trigger query returns. Schemas map onto whole databases, and a static cache
 * shared by all instances holds foreign keys between disableTableConstraints and
 * enableTableConstraints.
 */
package com.obnodor.visionx.persist.db;

import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.rad.persist.jdbc.DBAccess;
import com.obnodor.rad.persist.jdbc.ForeignKey;
import com.obnodor.rad.persist.jdbc.Key;
import com.obnodor.rad.persist.jdbc.Name;
import com.obnodor.rad.persist.jdbc.PostgreSQLDBAccess;
import com.obnodor.rad.persist.jdbc.ServerColumnMetaData;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.util.xml.XmlNode;
import com.obnodor.visionx.util.SharedUtil;

import java.math.BigDecimal;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.List;

/**
 * Represents SQL Database manipulation methods to Postgres databases.
 */
public class PostgreSQLDBManipulation extends DBManipulation
{
  /** the list of foreign key references. */
  private static Hashtable<String, List<ForeignKey>> foreignKeyCache = new Hashtable<String, List<ForeignKey>>();

  /* settings for creating trigger and sequence */

  /** the trigger query. */
  private static String legacyTriggerQuery =
              "SELECT t.event_object_schema" +
                  " ,t.event_object_table" +
                  " ,t.trigger_schema" +
                  " ,t.trigger_name" +
                  " ,p.proname" +
                  " ,p.prosrc" +
             " FROM information_schema.triggers t" +
                 "     ,pg_proc p" +
            " WHERE t.action_statement = 'EXECUTE PROCEDURE ' || p.proname || '()'" +
              " AND t.event_manipulation = 'INSERT'" +
              " AND t.action_orientation = 'ROW'" +
              " AND t.condition_timing   = 'BEFORE'" +
              " AND event_object_schema = ?" +
              " AND t.event_object_table = ? ";

  /** the trigger query. */
  private static String triggerQuery =
          "SELECT t.event_object_schema" +
              " ,t.event_object_table" +
              " ,t.trigger_schema" +
              " ,t.trigger_name" +
              " ,p.proname" +
              " ,p.prosrc" +
         " FROM information_schema.triggers t" +
             "     ,pg_proc p" +
        " WHERE t.action_statement like '% ' || p.proname || '()'" +
          " AND t.event_manipulation = 'INSERT'" +
          " AND t.action_orientation = 'ROW'" +
          " AND t.action_timing   = 'BEFORE'" +
          " AND event_object_schema = ?" +
          " AND t.event_object_table = ? ";

  /** the query to determine the next start value. */
  private static String startValueQuery =
          "SELECT COALESCE(MAX(@COLUMN_NAME), 0) + 1 start_value" +
          " FROM @TABLE_NAME ";

  /** the create sequence sql string. */
  private static String createSequenceSql =
          "CREATE SEQUENCE seq_@TABLE_NAME_@COLUMN_NAME" +
                       " MINVALUE 0" +
                       " MAXVALUE 9999999999999999" +
                       " START WITH @START_VALUE" +
                       " INCREMENT BY 1 ";

  /** the create trigger sql string. */
  private static String createTriggerSql =
          "CREATE TRIGGER tr_@TABLE_NAME_br_i" +
                 " BEFORE INSERT" +
                    " ON @QUOTED_TABLE_NAME" +
                   " FOR EACH ROW" +
               " EXECUTE PROCEDURE func_@TABLE_NAME_br_i();";

  /** the create function sql string. */
  private static String createFunctionSql =
          "CREATE OR REPLACE FUNCTION func_@TABLE_NAME_br_i()" +
                                    " RETURNS TRIGGER AS $BODY$\n" +
                                    "BEGIN\n" +
                                    "\tIF (NEW.@QUOTED_COLUMN_NAME IS NULL) THEN\n" +
                                    "\t\tNEW.@QUOTED_COLUMN_NAME := NEXTVAL('seq_@TABLE_NAME_@COLUMN_NAME');\n" +
                                    "\tEND IF;\n" +
                                    "\t\n" +
                                    "\tRETURN NEW;\n" +
                                    "END;\n" +
                                    "$BODY$ " +
                               "LANGUAGE plpgsql;\n";

  /** the drop trigger sql string. */
  private static String dropTriggerSql = "DROP TRIGGER tr_@TABLE_NAME_br_i ON @QUOTED_TABLE_NAME";

  /** the drop function sql string. */
  private static String dropFunctionSql = "DROP FUNCTION func_@TABLE_NAME_br_i()";

  /** the drop sequence sql string. */
  private static String dropSequenceSql = "DROP SEQUENCE seq_@TABLE_NAME_@COLUMN_NAME";

  /** the alter sequence sql string. */
  private static String alterSequenceSql = "ALTER SEQUENCE seq_@TABLE_NAME_@COLUMN_NAME RESTART WITH @START_VALUE";

  
  /** the create database sql string. */
  private static String createDatabaseSql = "CREATE DATABASE @DATABASE WITH OWNER=@OWNER CONNECTION LIMIT=-1";
  
  /** the drop database sql string. */
  private static String dropDatabaseSql = "DROP DATABASE @DATABASE";
  
  /**
   * Creates a new instance of <code>PostgreSQLDBManipulation</code>.
   */
  public PostgreSQLDBManipulation()
  {
    // The base constructor runs first, and every statement after it overwrites or extends
    // inherited settings, so the values set here take precedence over any base defaults.
    super();

    // Maps the framework's data type names to PostgreSQL column types. LongDataType and both
    // BigDecimal variants share DECIMAL, and booleans are stored as a single character rather than
    // a native boolean.
    htDataTypes.put("StringDataType", "VARCHAR");
    htDataTypes.put("ClobDataType", "TEXT");
    htDataTypes.put("BigDecimalDataType", "DECIMAL");
    htDataTypes.put("BigDecimalDataTypeFlat", "DECIMAL");
    htDataTypes.put("LongDataType", "DECIMAL");
    // TIMESTAMP(0) stores no fractional seconds, so sub-second parts of written timestamps are not
    // kept.
    htDataTypes.put("TimestampDataType", "TIMESTAMP(0)");
    htDataTypes.put("BooleanDataType", "CHAR(1)");
    // Binary values go into BYTEA, PostgreSQL's variable-length byte string type.
    htDataTypes.put("BinaryDataType", "BYTEA");
    
    // PostgreSQL specific
    sDropPK = "ALTER TABLE @TABLE_NAME DROP CONSTRAINT @CONSTRAINT_NAME";
    // Empty because auto increment is not part of the column definition here; the sequence and
    // trigger built by createTriggerAndSequence provide it instead.
    sAutoIncrement = "";

    // @USER_NAME and @PASSWORD are plain-text placeholders, and the password sits inside single
    // quotes in the statement. VALID UNTIL 'infinity' means the login never expires, and NOINHERIT
    // stops the role from inheriting privileges of roles it belongs to.
    auCreateUser.add("CREATE USER @USER_NAME ENCRYPTED PASSWORD '@PASSWORD' NOINHERIT VALID UNTIL 'infinity'");
    // Admin rights are three separate ALTER USER statements: permission to create databases,
    // permission to create roles, and switching the role back to INHERIT.
    auGrantAsAdmin.add("ALTER USER @USER_NAME CREATEDB");
    auGrantAsAdmin.add("ALTER USER @USER_NAME CREATEROLE");
    auGrantAsAdmin.add("ALTER USER @USER_NAME INHERIT");

    sDropSchema = "DROP SCHEMA @SCHEMA_NAME CASCADE";

    // Lists the login names of every non-superuser account, sorted by name; 't' is the text form
    // PostgreSQL uses for a true boolean.
    sSelectUsers = "SELECT USENAME USERNAME FROM PG_CATALOG.PG_USER U WHERE U.USESUPER != 't' ORDER BY U.USENAME";

    // view source
    final String viewSourceExpr =
                             "(select replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(" +
                             "replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(regexp_replace(regexp_replace(regexp_replace(" +
                             "v.view_definition,'::numeric(\\([0-9]+(,[0-9]+)?\\))?', '', 'g'), '::character( varying)?(\\([0-9]+\\))?', '', 'g'), " +
                             "'::timestamp(\\([0-9]+\\))?( with(out)? time zone)?', '', 'g'), '::text', ''), '::real', ''), '::date', ''), '::boolean', ''), '::bpchar', ''), " +
                             "'NULL(10,0)', 'cast(NULL as decimal(10,0))'), 'null(10,0)', 'cast(NULL as decimal(10,0))'), " +
                             "'date_part(''millenium'',', 'extract(millenium from '), 'date_part(''century'',', 'extract(century from '), " +
                             "'date_part(''decade'',', 'extract(decade from '), 'date_part(''year'',', 'extract(year from '), " +
                             "'date_part(''quarter'',', 'extract(quarter from '), 'date_part(''month'',', 'extract(month from '), 'date_part(''week'',', 'extract(week from '), " +
                             "'date_part(''doY'',', 'extract(doY from '), 'date_part(''dow'',', 'extract(dow from '), " +
                             "'date_part(''day'',', 'extract(day from '), 'date_part(''hour'',', 'extract(hour from '), 'date_part(''minute'',', 'extract(minute from '), " +
                             "'date_part(''second'',', 'extract(second from '), 'date_part(''epoch'',', 'extract(epoch from '), 'date_part(''milliseconds'',', 'extract(milliseconds from '), " +
                             "'date_part(''microseconds'',', 'extract(microseconds from '), 'date_part(''timezone'',', 'extract(timezone from '), 'date_part(''timezone_hour'',', 'extract(timezone_hour from '), " +
                             "'date_part(''timezone_minute'',', 'extract(timezone_minute from ') " +
                             "view_definition " +
                             "FROM information_schema.views v " +
                             "WHERE v.table_schema = n.nspname and v.table_name = c.relname) ";

    // The ignore list is spliced into both catalog queries below as the body of a NOT IN ( )
    // clause, so it must be SQL text of quoted, comma-separated schema names.
    final String sIgnoreUserList = getIgnoreUserList();

    // Lists views with schema, name and a normalised source. viewSourceExpr is a correlated
    // subquery on information_schema.views that strips casts such as ::numeric(10,2), ::text or
    // ::timestamp without time zone, rewrites NULL(10,0) into cast(NULL as decimal(10,0)), and
    // turns each date_part('x', call into extract(x from; e.g. date_part('year', d) becomes
    // extract(year from  d). Wrapping the select as x lets outer conditions use the aliased column
    // names.
    sViewsBase = "SELECT * " +
                 "FROM (SELECT n.nspname SCHEMA_NAME ,c.relname VIEW_NAME " +
                       "," + viewSourceExpr + "as TEXT " +
                       "FROM pg_catalog.pg_namespace n " +
                           ",pg_catalog.pg_class c " +
                       "LEFT JOIN pg_catalog.pg_user u ON u.usesysid = c.relowner " +
                       "WHERE c.relnamespace = n.oid " +
                       "AND c.relkind  = 'v' " +
                       "AND n.nspname not in (" + sIgnoreUserList + ")) x ";

     // Same catalog join for tables (relkind r) and views (relkind v). REMARKS comes from the
     // object's own comment, objsubid 0, never a column comment, and the text column carries the
     // normalised view source only for views while tables get null there.
     sTablesAndViewsBase = "SELECT * " + 
                           "FROM (SELECT NULL TABLE_CAT " +
                                       ", n.nspname TABLE_SCHEM " +
                                       ", c.relname TABLE_NAME " +
                                       ", CASE c.relkind " +
                                            "    WHEN 'r' THEN 'TABLE' " +
                                            "    WHEN 'v' THEN 'VIEW' " +
                                         "END TABLE_TYPE " +
                                       ", d.description REMARKS " +
                                       ", case c.relkind when 'v' THEN " +viewSourceExpr+" end as text " +
                                       "FROM pg_catalog.pg_namespace n " +
                                          "   , pg_catalog.pg_class c " +
                                       "LEFT JOIN pg_catalog.pg_description d ON (c.oid = d.objoid AND d.objsubid = 0)                        " + 
                                       "\tLEFT JOIN pg_catalog.pg_class dc ON (d.classoid=dc.oid AND dc.relname='pg_class')            " +             
                                       "\t\t\t\tLEFT JOIN pg_catalog.pg_namespace dn ON (dn.oid=dc.relnamespace AND dn.nspname='pg_catalog')                            " +                                          
                                       "LEFT JOIN pg_catalog.pg_user u ON u.usesysid = c.relowner " +
                                       "WHERE c.relnamespace = n.oid " + 
                                       "  and c.relkind in ('r','v') " + 
                                       "  and n.nspname not in (" + sIgnoreUserList + ")) x ";
     
    // Suffix appended where a query needs just one row.
    sTablesAndViewLimit = "LIMIT 1";

    // Starts out null; changeColumnType sets it to one ALTER statement before each base call and
    // resets it in its finally block.
    sModifyColumn = null;
    
    sCreateSchema = null;
    // Schema create and drop templates are cleared, while createSchema and dropSchema in this
    // class work on whole databases instead.
    sDropSchema = null;
    
    sUniqueTableName = "visionx";
  }
  
  /**
   * Opens this searchable session.
   *
   * @throws Exception if an unexpected error occurs.
   */
  public void open() throws Exception
  {
    super.open();
    
    // Once the base open has run, a PostgreSQL access object is told not to create the
    // track_meta_data_change trigger; other access types are left untouched.
    if (dbAccess instanceof PostgreSQLDBAccess)
    {
      ((PostgreSQLDBAccess)dbAccess).setCreateTrackMetaDataChangeTrigger(false);
    }
  }

  /**
   * {@inheritDoc}
   */
  public void createTable(String pSchema, String pTable, MemDataBook pChanges) throws Exception
  {
    // The table must exist before the loop, because the start value query selects from it and the
    // trigger is created ON it.
    super.createTable(pSchema, pTable, pChanges);

    // Walks every change row; setSelectedRow moves the book's cursor so the getValue calls read
    // that row.
    for (int i = 0, cnt = pChanges.getRowCount(); i < cnt; i++)
    {
      pChanges.setSelectedRow(i);

      // Each row flagged AUTO_INCREMENT gets its own sequence, trigger function and trigger, all
      // named after the column in NAME.
      if ((Boolean)pChanges.getValue("AUTO_INCREMENT"))
      {
        createTriggerAndSequence(pSchema, pTable, (String)pChanges.getValue("NAME"));
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  public void createTable(String pSchema, String pTable, List<XmlNode> pColumns, boolean isExport)
                   throws Exception
  {
    // Same order as the data book variant: the base creates the table first, then triggers are
    // added for it.
    super.createTable(pSchema, pTable, pColumns, isExport);

    // Read once and passed to getXmlNodeName for every column, so all generated object names use
    // the same case handling.
    boolean lowerCased = isLowerCaseDatabase();

    for (int i = 0, cnt = pColumns.size(); i < cnt; i++)
    {
      XmlNode column = pColumns.get(i);
      // Boolean.valueOf gives false for a missing node or any value other than true in any case,
      // so only columns whose auto_increment node reads true get a trigger.
      if (Boolean.valueOf(column.getNodeValue("auto_increment")))
      {
        createTriggerAndSequence(pSchema, pTable, getXmlNodeName(column, lowerCased));
      }
    }
  }

  /**
   * Drops the given table.
   *
   * @param pSchema name of the user where the scripts should be executed
   * @param pTable  name of the table to be dropped
   * @throws Exception if an SQL error occurs
   */
  public void dropTable(String pSchema, String pTable) throws Exception
  {
    // Auto-increment objects are found only through the primary key columns, so a table without a
    // primary key has none dropped here, except track_meta_data_change, which is handled by name.
    Key pk = getPK(pSchema, pTable);

    if (pk != null)
    {
      Name[] names = pk.getColumns();

      if (names != null)
      {
        for (int i = 0; i < names.length; i++)
        {
          // A failure for one key column is only logged, so the remaining columns and the table
          // drop still run. For a key column without a matching trigger function,
          // dropTriggerAndSequence drops nothing.
          try
          {
            dropTriggerAndSequence(pSchema, pTable, names[i].getRealName());
          }
          catch (Exception ex)
          {
            logger.debug(ex);
          }
        }
      }
    }
    else if (DBAccess.removeQuotes(pTable).equals("track_meta_data_change"))
    {
      // A null column is accepted only here, because the track_meta_data_change branch of
      // dropTriggerAndSequence never reads it.
      dropTriggerAndSequence(pSchema, pTable, null);      
    }

    // Runs after the cleanup because dropping the table also removes its triggers, after which the
    // trigger query could no longer find the function and sequence to drop.
    super.dropTable(pSchema, pTable);
  }

  /**
   * {@inheritDoc}
   */
  public void addColumn(String pSchema, String pTable, String pColumn, String pType, Boolean pIsNullable,
                        Boolean pIsAutoIncrement, BigDecimal pSize, BigDecimal pDecimals, BigDecimal pPrecision, String pDefaultValue)
    throws Exception
  {
    super.addColumn(pSchema, pTable, pColumn, pType, pIsNullable, pIsAutoIncrement, pSize, pDecimals, pPrecision, pDefaultValue);

    // pIsAutoIncrement is unboxed, so it must not be null. The new column is still empty, so
    // COALESCE(MAX(col), 0) + 1 gives a start value of 1.
    if (pIsAutoIncrement.booleanValue())
    {
      // create sequence and trigger for the auto increment column
      createTriggerAndSequence(pSchema, pTable, pColumn);
    }
  }

  /**
   * {@inheritDoc}
   */
  public void addFK(String pSchema, String pTable, ForeignKey pFK) throws Exception
  {
    // Checks for a foreign key constraint with the same name in the schema. The name is lowercased
    // because PostgreSQL stores unquoted names in lower case, and the first letter F of
    // constraint_type matches FOREIGN KEY.
    List lExistingConstraints =
      dbAccess.executeQuery("select c.constraint_name" +
                            " from information_schema.table_constraints c" +
                            " where substr(c.constraint_type, 1, 1) = 'F'" +
                            " and c.table_schema = ?" +
                            " and c.constraint_name = ?",
                            new Object[]{pSchema, pFK.getFKName().toLowerCase()});


    // A duplicate name raises an SQLException before any DDL runs, so the base never attempts the
    // ALTER.
    if (lExistingConstraints.size() > 0)
    {
      throw new SQLException("ForeignKey with name " + pSchema + "." + pFK.getFKName() + " already exists!");
    }

    super.addFK(pSchema, pTable, pFK);
  }
  
  /**
  * {@inheritDoc}
  */
  public void changeColumnType(String pSchema, String pTable, String pColumn,
                        String pType, String pOldType, Boolean pIsNullable,
                        Boolean pIsNewNullable, Boolean pIsAutoIncrement,
                        Boolean pIsNewAutoIncrement, BigDecimal pSize,
                        BigDecimal pNewSize, BigDecimal pDecimals,
                        BigDecimal pNewDecimals, BigDecimal pPrecision,
                        BigDecimal pNewPrecision, String pDefaultValue,
                        String pNewDefaultValue) throws Exception
  {
    // The base changeColumnType is called once for each kind of change, each time with
    // sModifyColumn holding the single ALTER statement for that change. The steps run in order:
    // default, nullability, type, auto increment. The finally block resets the template even when
    // a step throws, so no leftover statement stays for later callers.
    try
    {
      // Default removed: an old value exists and the new one is null.
      if (pDefaultValue != null && pNewDefaultValue == null)
      {
        sModifyColumn = "ALTER TABLE @TABLE_NAME ALTER COLUMN @COLUMN_NAME DROP DEFAULT";

        super.changeColumnType(pSchema, pTable, pColumn, pType, pOldType,
                               pIsNullable, pIsNewNullable,
                               pIsAutoIncrement, pIsNewAutoIncrement,
                               pSize, pNewSize,
                               pDecimals, pNewDecimals,
                               pPrecision, pNewPrecision,
                               pDefaultValue, pNewDefaultValue);

        // Reassigning the local old value marks the default as applied, so the type step below
        // builds its definition with the new default as both old and new value.
        pDefaultValue = pNewDefaultValue;
      }
      else if ((pDefaultValue == null && pNewDefaultValue != null)
               || (pDefaultValue != null && pNewDefaultValue != null && !pDefaultValue.equals(pNewDefaultValue)))
      {
         // Default added or changed. The new default is appended as raw SQL text, so a string
         // default must arrive already quoted, e.g. 'abc' rather than abc.
         sModifyColumn = "ALTER TABLE @TABLE_NAME ALTER COLUMN @COLUMN_NAME SET DEFAULT " + pNewDefaultValue;

        super.changeColumnType(pSchema, pTable, pColumn, pType, pOldType,
                               pIsNullable, pIsNewNullable,
                               pIsAutoIncrement, pIsNewAutoIncrement,
                               pSize, pNewSize,
                               pDecimals, pNewDecimals,
                               pPrecision, pNewPrecision,
                               pDefaultValue, pNewDefaultValue);

        pDefaultValue = pNewDefaultValue;
      }

      // Compared with equals on Boolean, so pIsNullable must not be null; pIsNewNullable is
      // unboxed in the branch below.
      if (!pIsNullable.equals(pIsNewNullable))
      {
        if (pIsNewNullable)
        {
          // the column is now nullable
          sModifyColumn = "ALTER TABLE @TABLE_NAME ALTER COLUMN @COLUMN_NAME DROP NOT NULL";
          super.changeColumnType(pSchema, pTable, pColumn, pType, pOldType,
                                 pIsNullable, pIsNewNullable,
                                 pIsAutoIncrement, pIsNewAutoIncrement,
                                 pSize, pNewSize,
                                 pDecimals, pNewDecimals,
                                 pPrecision, pNewPrecision,
                                 pDefaultValue, pNewDefaultValue);
        }
        else
        {
          sModifyColumn = "ALTER TABLE @TABLE_NAME ALTER COLUMN @COLUMN_NAME SET NOT NULL";
          super.changeColumnType(pSchema, pTable, pColumn, pType, pOldType,
                                 pIsNullable, pIsNewNullable,
                                 pIsAutoIncrement, pIsNewAutoIncrement,
                                 pSize, pNewSize,
                                 pDecimals, pNewDecimals,
                                 pPrecision, pNewPrecision,
                                 pDefaultValue, pNewDefaultValue);
        }

        // Marks nullability as applied so the type definition below uses the current nullability
        // for both its old and new arguments.
        pIsNullable = pIsNewNullable;
      }

      // Null-aware comparison of type, size, decimals and precision: any difference, including
      // null to value or value to null, leads to the ALTER TYPE step.
      if (!pType.equals(pOldType) ||
          (pSize == null && pNewSize != null) ||
          (pSize != null && pNewSize == null) ||
          (pSize != null && pNewSize != null && !pSize.equals(pNewSize)) ||
          (pDecimals == null && pNewDecimals != null) ||
          (pDecimals != null && pNewDecimals == null) ||
          (pDecimals != null && pNewDecimals != null && !pDecimals.equals(pNewDecimals)) ||
          (pPrecision == null && pNewPrecision != null) ||
          (pPrecision != null && pNewPrecision == null) ||
          (pPrecision != null && pNewPrecision != null && !pPrecision.equals(pNewPrecision)))
      {
        // Builds a full column definition with nullability, auto increment and default passed as
        // unchanged pairs, then deletes every occurrence of the column name from it so the type
        // text remains after TYPE; e.g. if the definition is the column name followed by
        // VARCHAR(50), the statement ends in TYPE  VARCHAR(50).
        sModifyColumn = "ALTER TABLE @TABLE_NAME ALTER @COLUMN_NAME TYPE " + createColumnDefinition(pColumn,
                                                                                                     pType,
                                                                                                     pOldType,
                                                                                                     pIsNullable,
                                                                                                     pIsNullable,
                                                                                                     pIsAutoIncrement,
                                                                                                     pIsAutoIncrement,
                                                                                                     pSize,
                                                                                                     pNewSize,
                                                                                                     pDecimals,
                                                                                                     pNewDecimals,
                                                                                                     pPrecision,
                                                                                                     pNewPrecision,
                                                                                                     pDefaultValue,
                                                                                                     pDefaultValue,
                                                                                                     null)
                                                                                 .replace(pColumn, "");
        super.changeColumnType(pSchema, pTable, pColumn, pType, pOldType,
                               pIsNullable, pIsNewNullable,
                               pIsAutoIncrement, pIsNewAutoIncrement,
                               pSize, pNewSize,
                               pDecimals, pNewDecimals,
                               pPrecision, pNewPrecision,
                               pDefaultValue, pNewDefaultValue);
      }

      // Auto increment is switched last, after any type change. Turning it on computes the
      // sequence start from the column's current maximum plus one, e.g. 43 when the maximum is 42.
      if (pIsAutoIncrement.booleanValue() != pIsNewAutoIncrement.booleanValue())
      {
        if (pIsNewAutoIncrement)
        {
          // the column is now auto increment
          createTriggerAndSequence(pSchema, pTable, pColumn);
        }
        else
        {
          // the column is no longer auto increment
          dropTriggerAndSequence(pSchema, pTable, pColumn);
        }
      }
    }
    finally
    {
      sModifyColumn = null;
    }
  }

  /**
   * Drops the column from the database, '@COLUMN_NAME' is replaced on runtime with the
   * correct column name.
   *
   * @param pSchema name of the user where the scripts should be executed
   * @param pTable name of the table containing the column
   * @param pColumn name of the column to be dropped
   * @throws Exception if an SQL error occurs
   */
  public void dropColumn(String pSchema, String pTable, String pColumn) throws Exception
  {
    // The column is dropped first. dropTriggerAndSequence then finds the trigger function through
    // its source text, which is still stored after the column is gone.
    super.dropColumn(pSchema, pTable, pColumn);

    dropTriggerAndSequence(pSchema, pTable, pColumn);
  }

  /**
   * {@inheritDoc}
   */
  public ServerColumnMetaData[] getColumns(String pSchema, String pTable) throws Exception
  {
    // getAutoIncrementColumns lowercases the function source, so it returns lower-case names; the
    // metadata names are lowercased for the same comparison, and every matching column is flagged.
    ServerColumnMetaData[] columnMD = super.getColumns(pSchema, pTable);

    String[] columns = getAutoIncrementColumns(pSchema, pTable);
    for (int i = 0; columns != null && i < columns.length; i++)
    {
      for (int j = 0; j < columnMD.length; j++)
      {
        if (columnMD[j].getName().toLowerCase().equals(columns[i]))
        {
          columnMD[j].setAutoIncrement(true);
        }
      }
    }

    return columnMD;
  }



  /**
   * {@inheritDoc}
   */
  public UserAndUrl createUserAndSchema(String pSchema, String pPassword) throws Exception
  {
    // Creates the user with an empty schema argument, then a database named pSchema. The returned
    // user name may already be lowercased by createUser.
    UserAndUrl userAndUrl = createUser(pSchema, pPassword, "");

    createDatabase(pSchema);

    String user = userAndUrl.getUserName();

    ArrayUtil commands = new ArrayUtil();

    // Database-level rights: PUBLIC loses all rights and the new user gains them, with both
    // placeholders filled by plain text replacement.
    commands.add("REVOKE ALL ON DATABASE @DATABASE FROM public");
    commands.add("GRANT ALL ON DATABASE @DATABASE TO @USER_NAME");

    for (int i = 0, size = commands.size(); i < size; i++)
    {
      dbAccess.executeStatement(((String)commands.get(i)).replace("@DATABASE", pSchema).replace("@USER_NAME", user));
    }

    // The list is reused for schema-level grants, which only take effect inside the new database.
    commands.clear();

    commands.add("REVOKE ALL ON SCHEMA public FROM PUBLIC");
    commands.add("GRANT ALL ON SCHEMA public TO @USER_NAME");

    // Schema grants apply to the database the session is connected to, so a separate connection is
    // opened with the current admin credentials on a URL built from the current one and the user
    // name. This local variable hides the field inside the method, and the finally block closes
    // it.
    DBAccess dbAccess = DBAccess.getDBAccess(SharedUtil.getJdbcUrl(getUrl(), user),
                                             getUsername(),
                                             getPassword());
    dbAccess.open();

    try
    {
      for (int i = 0, size = commands.size(); i < size; i++)
      {
        dbAccess.executeStatement(((String)commands.get(i)).replace("@DATABASE", pSchema).replace("@USER_NAME", user));
      }
    }
    finally
    {
      CommonUtil.close(dbAccess);
    }

    // modify the URL for possible connections
    userAndUrl.setUrl(SharedUtil.getJdbcUrl(getUrl(), DBAccess.removeQuotes(userAndUrl.getUserName()), false));

    // The URL was rebuilt with the user name without quotes, so clients connect through it.
    return userAndUrl;
  }

  /**
   * {@inheritDoc}
   */
  public void dropSchema(String pSchema) throws Exception
  {
    // A schema is a whole database here, so this drops the database and everything inside it.
    dropDatabase(pSchema);
  }

  /**
   * {@inheritDoc}
   */
  public void createSchema(String pSchema) throws Exception
  {
    // Creates a database owned by the current login, in the same way as createUserAndSchema.
    createDatabase(pSchema);
  }

  /**
   * {@inheritDoc}
   */
  public void dropUserAndSchema(String pSchema) throws Exception
  {
    try
    {
      // If the base drop fails, the user alone is dropped as a fallback, and the first failure is
      // only logged. If that fallback also fails, the original exception ex0 is rethrown and ex1
      // is discarded.
      super.dropUserAndSchema(pSchema);
    }
    catch (Exception ex0)
    {
      logger.debug(ex0);

      try
      {
        dropUser(pSchema);
      }
      catch (Exception ex1)
      {
        throw ex0;
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  public UserAndUrl createUser(String pUserName, String pPassword, String pSchema)
                           throws Exception
  {
    // The returned name is adjusted so later statements and URLs use the name as PostgreSQL stores
    // it; e.g. MyUser becomes myuser, while a quoted name keeps its case.
    UserAndUrl userAndUrl = super.createUser(pUserName, pPassword, pSchema);

    if (!DBAccess.isQuoted(pUserName))
    {
      // Postgres converts user names to lower characters without quotes
      userAndUrl.setUserName(pUserName.toLowerCase());
    }

    return userAndUrl;
  }

  /**
   * {@inheritDoc}
   */
  public void setAutoIncrementToMaxValue(String pSchema, String pTable) throws Exception
  {
    // For each auto-increment column, restarts its sequence at the column's current maximum plus
    // one, so the next NEXTVAL in the trigger does not repeat a value already in the table, e.g.
    // after loading data.
    String[] columns = getAutoIncrementColumns(pSchema, pTable);
    for (int i = 0; columns != null && i < columns.length; i++)
    {
      PreparedStatement stat = null;
      ResultSet result = null;

      try
      {
        // Unquoted identifiers are lowercased to match PostgreSQL's catalog, and quoted ones keep
        // their case with the quotes removed; e.g. MySchema becomes myschema, while "MySchema"
        // becomes MySchema.
        String schema = DBAccess.removeQuotes(pSchema);
        
        if (schema.equals(pSchema))
        {
          schema = schema.toLowerCase();
        }
        
        String table = DBAccess.removeQuotes(pTable);

        if (table.equals(pTable))
        {
          table = table.toLowerCase();
        }

        // The start-value query and ALTER SEQUENCE run once for each trigger row found for the
        // table, so with several matching triggers the same sequence is restarted once per row
        // with the same value.
        stat = dbAccess.getPreparedStatement(getTriggerQuery());
        stat.setString(1, schema);
        stat.setString(2, table);
        result = stat.executeQuery();

        while (result.next())
        {
          List lResult = null;

          try
          {
            // COALESCE(MAX(col), 0) + 1 yields 43 when the maximum is 42, and 1 for an empty table
            // or an all-null column.
            lResult = dbAccess.executeSql(startValueQuery.replace("@COLUMN_NAME", columns[i])
                                                         .replace("@TABLE_NAME",
                                                                  concatWithSchema(pSchema, pTable)));
          }
          catch (Exception ex)
          {
            // ignore, the sequence is not changed without a start value
          }

          if (lResult != null && lResult.size() == 1)
          {
            // value exists, modify sequence
            String startValue = lResult.get(0).toString();

            // The sequence name is built from the unquoted, case-adjusted table and column names,
            // in the same way createTriggerAndSequence names it, e.g. seq_orders_id for table
            // orders and column id.
            String column = DBAccess.removeQuotes(columns[i]);
            if (column.equals(columns[i]))
            {
              column = column.toLowerCase();
            }

            dbAccess.executeStatement(alterSequenceSql.replace("@COLUMN_NAME", column)
                                                      .replace("@TABLE_NAME", table)
                                                      .replace("@START_VALUE", startValue));
          }
        }
      }
      finally
      {
        CommonUtil.close(result, stat, result);
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  public void copyData(String pSchema, String pTable, String pFromColumn, String[] pFKColumns,
                       String pToSchema, String pToTable, String pToColumn, String[] pFkColumnsTo)
                throws Exception
  {
    // Builds an UPDATE ... FROM statement that copies pFromColumn of the source rows, aliased f,
    // into pToColumn of every target row whose foreign key columns match. pFKColumns and
    // pFkColumnsTo are paired by index, so pFkColumnsTo needs at least as many entries.
    StringBuilder statement = new StringBuilder("UPDATE " + concatWithSchema(pToSchema, pToTable) + " SET " +
                                                pToColumn + " = f." + pFromColumn + " FROM " +
                                                concatWithSchema(pSchema, pTable) + " f WHERE ");

    for (int i = 0; i < pFKColumns.length; i++)
    {
      // Conditions are joined with AND, so every column pair has to match for a row to be updated.
      if (i > 0)
      {
        statement.append(" AND ");
      }
      
      statement.append("f.")
               .append(pFKColumns[i])
               .append(" = ")
               .append(concatWithSchema(pToSchema, pToTable, pFkColumnsTo[i]));
    }

    dbAccess.executeStatement(statement.toString());
  }
  
  /**
   * {@inheritDoc}
   */
  public boolean isDefaultLowerCase()
  {
    // PostgreSQL folds unquoted identifiers to lower case.
    return true;
  }
  
  /**
   * {@inheritDoc}
   */
  protected void formatExportView(Name pName, XmlNode pXMLView)
  {
    // Only views with unquoted names get their exported source passed through formatView; quoted
    // ones keep the source as stored.
    if (!pName.isQuoted())
    {
      pXMLView.setNode("/source", formatView(pXMLView.getNodeValue("/source")));
    }
  }
  
  /**
   * {@inheritDoc}
   */
  public void enableTableConstraints(String pSchema, String pTable) throws Exception
  {
    // Re-adds the foreign keys that disableTableConstraints saved under the same schema-qualified
    // key, through addFK, so each one is checked for a duplicate name first. The entry is removed
    // only after all keys were added, so a throwing addFK leaves it in the cache; for a table
    // never disabled, the loop is skipped.
    String id = concatWithSchema(pSchema, pTable);
    List lFKs = foreignKeyCache.get(id);
    
    for (int i = 0; lFKs != null && i < lFKs.size(); i++)
    {
      addFK(pSchema, pTable, (ForeignKey)lFKs.get(i));
    }
    
    foreignKeyCache.remove(id);
  }
  
  /**
   * {@inheritDoc}
   */
  public void disableTableConstraints(String pSchema, String pTable) throws Exception
  {
    // Each foreign key is appended to the static list only after its drop succeeds, so if a drop
    // throws, the keys already removed can still be restored by enableTableConstraints.
    List lFKs = getFKs(pSchema, pTable);
    
    for (int i = 0; i < lFKs.size(); i++)
    {
      ForeignKey fk = (ForeignKey)lFKs.get(i);
      
      dropFK(pSchema, pTable, fk.getFKName());

      String id = concatWithSchema(pSchema, pTable);
      
      List lSavedFKs = foreignKeyCache.get(id);

      if (lSavedFKs == null)
      {
        lSavedFKs = new ArrayUtil();
      }
      
      lSavedFKs.add(fk);
      
      foreignKeyCache.put(id, lSavedFKs);
    }
  }
  
  /**
   * {@inheritDoc}
   */
  public void deleteTableData(String pSchema, String[] pTables) throws Exception
  {
    // Removes track_meta_data_change, compared in any case, from the list before the base delete;
    // a null array is passed on unchanged.
    String[] TABLES = pTables;

    if (pTables != null)
    {
      ArrayUtil auTables = new ArrayUtil();

      for (int i = 0; i < pTables.length; i++)
      {
        if (!"track_meta_data_change".equalsIgnoreCase(TABLES[i]))
        {
          auTables.add(TABLES[i]);
        }
      }
      TABLES = (String[])auTables.toArray(new String[auTables.size()]);
    }

    super.deleteTableData(pSchema, TABLES);
  }  

  /**
   * {@inheritDoc}
   */
  protected boolean canExportTable(Name pTable)
  {
    // track_meta_data_change is excluded from export, and through the three methods below also
    // from structure import, data import and data deletion; the name test ignores case.
    return !"track_meta_data_change".equalsIgnoreCase(pTable.getName());
  }

  /**
   * {@inheritDoc}
   */
  protected boolean canImportTableStructure(Name pTable)
  {
    return canExportTable(pTable);
  }

  /**
   * {@inheritDoc}
   */
  protected boolean canImportTableData(Name pTable)
  {
    return canExportTable(pTable);
  }

  /**
   * {@inheritDoc}
   */
  protected boolean canDeleteTableData(Name pTable)
  {
    return canExportTable(pTable);
  }

  /**
   * {@inheritDoc}
   */
  protected String getConstantIgnoreUserList()
  {
    // The two catalog schemas as single-quoted, comma-separated names, the form of an SQL IN list.
    return "'information_schema', 'pg_catalog'";
  }

  /**
   * Creates a sequence, a trigger function and a trigger for an auto increment column.
   *
   * @param pSchema name of the user
   * @param pTable major table
   * @param pPKColumn the auto increment column
   * @throws Exception if an SQL error occurred
   */
  private void createTriggerAndSequence(String pSchema, String pTable, String pPKColumn) throws Exception
  {
    // The order matters: first the start value, then the sequence, then the function that calls
    // NEXTVAL on it, then the trigger that executes the function.
    long lStart = System.currentTimeMillis();

    List lResult = null;

    try
    {
      // The start value is the maximum plus one; e.g. a maximum of 42 gives 43, and an empty table
      // gives 1.
      lResult = dbAccess.executeSql(startValueQuery.replace("@COLUMN_NAME", pPKColumn)
                                                   .replace("@TABLE_NAME",
                                                            concatWithSchema(pSchema, pTable)));
    }
    catch (Exception ex)
    {
      // ignore, nothing is created without a start value
    }

    if (lResult != null && lResult.size() == 1)
    {
      String startValue = lResult.get(0).toString();

      // Two name forms are used: the unquoted, case-adjusted names build object names such as
      // seq_orders_id, func_orders_br_i and tr_orders_br_i, while the original pPKColumn goes into
      // the function body where the column is referenced, so a quoted column keeps its quotes
      // there.
      String sActualPKColumn = DBAccess.removeQuotes(pPKColumn);
      
      if (sActualPKColumn.equals(pPKColumn))
      {
        sActualPKColumn = sActualPKColumn.toLowerCase();
      }
      
      String sActualTable = DBAccess.removeQuotes(pTable);

      if (sActualTable.equals(pTable))
      {
        sActualTable = sActualTable.toLowerCase();
      }
      
      // This lets the function and trigger still be created when creating the sequence fails, for
      // example when a sequence with that name already exists; that sequence then keeps its
      // current position.
      try
      {
        dbAccess.executeStatement(createSequenceSql.replace("@COLUMN_NAME", sActualPKColumn)
                                                   .replace("@TABLE_NAME", sActualTable)
                                                   .replace("@START_VALUE", startValue));
      }
      catch (SQLException sqlEx)
      {
        // errors while creating the sequence are only logged
        logger.debug(sqlEx);
      }

      // CREATE OR REPLACE lets this step succeed when the function already exists. Unlike the
      // sequence step, a failure here or in the trigger step is passed to the caller.
      dbAccess.executeStatement(createFunctionSql.replace("@QUOTED_COLUMN_NAME", pPKColumn)
                                                 .replace("@COLUMN_NAME", sActualPKColumn)
                                                 .replace("@TABLE_NAME", sActualTable));

      // The trigger is attached to the schema-qualified table as the caller wrote it, while its
      // name uses the adjusted table name.
      dbAccess.executeStatement(createTriggerSql.replace("@COLUMN_NAME", sActualPKColumn)
                                                .replace("@TABLE_NAME", sActualTable)
                                                .replace("@QUOTED_TABLE_NAME", concatWithSchema(pSchema, pTable)));
    }

    logger.debug("createTriggerAndSequence() time=" + (System.currentTimeMillis() - lStart));
  }

  /**
   * Drops the trigger, the trigger function and the sequence of an auto increment column.
   * For the table track_meta_data_change, its event trigger and function are dropped.
   *
   * @param pSchema name of the user
   * @param pTable name of the table
   * @param pPKColumn the auto increment column
   * @throws Exception if an SQL error occurred
   */
  public void dropTriggerAndSequence(String pSchema, String pTable, String pPKColumn) throws Exception
  {
    long lStart = System.currentTimeMillis();

    // The table name is unquoted and, if it was written without quotes, lowercased, so the
    // track_meta_data_change test and the object names below match what createTriggerAndSequence
    // produced.
    String sActualTable = DBAccess.removeQuotes(pTable);

    if (sActualTable.equals(pTable))
    {
      sActualTable = sActualTable.toLowerCase();
    }

    if (sActualTable.equals("track_meta_data_change"))
    {
      try
      {
        // The event trigger and its function are dropped independently, and each failure, for
        // example when the object does not exist, is only logged so the caller can go on.
        dbAccess.executeStatement("drop event trigger track_meta_data_change");
      }
      catch (Exception ex)
      {
        logger.debug(ex);
      }
      
      try
      {
        dbAccess.executeStatement("drop function track_meta_data_change() cascade");
      }
      catch (Exception ex)
      {
        logger.debug(ex);
      }

    }
    else
    {      
      // Outside the track_meta_data_change case, a column is required because the function source
      // and sequence name are derived from it.
      if (pPKColumn == null)
      {
        throw new IllegalArgumentException("Column name is not set. It's required for user-defined tables!");
      }
      
      String sActualPKColumn = DBAccess.removeQuotes(pPKColumn);
      
      if (sActualPKColumn.equals(pPKColumn))
      {
        sActualPKColumn = sActualPKColumn.toLowerCase();
      }
  
      // the expected function source, compared with the sources of the existing trigger functions
      String sProcSrc = createFunctionSql.replace("@COLUMN_NAME", sActualPKColumn)
                                         .replace("@TABLE_NAME", sActualTable)
                                         .replace("@QUOTED_COLUMN_NAME", pPKColumn)
                                         .replace("$BODY$ LANGUAGE plpgsql;\n", "")
                                         .toLowerCase();
  
      PreparedStatement stat = null;
      ResultSet result = null;
      
      try
      {
        // Finds the BEFORE INSERT row triggers of the table whose function name appears in the
        // action statement, using schema and table in catalog form.
        stat = dbAccess.getPreparedStatement(getTriggerQuery());
        
        String schema = DBAccess.removeQuotes(pSchema);

        if (schema.equals(pSchema))
        {
          schema = schema.toLowerCase();
        }

        stat.setString(1, schema);
        stat.setString(2, sActualTable);
        
        result = stat.executeQuery();
  
        while (result.next())
        {
          // pg_proc.prosrc holds only the function body between the $BODY$ markers. sProcSrc is
          // the full template text without its closing part, so it ends with the body the template
          // produces. endsWith therefore matches only the function created for this table and
          // column, and other trigger functions are left in place.
          String sCompareSql = result.getString("PROSRC").toLowerCase();
          
          if (sProcSrc.endsWith(sCompareSql))
          {
            // The trigger is dropped before its function because PostgreSQL refuses to drop a
            // function a trigger still uses. Here ON takes pTable as given, without a schema.
            dbAccess.executeStatement(dropTriggerSql.replace("@TABLE_NAME", sActualTable)
                                                    .replace("@QUOTED_TABLE_NAME", pTable));
            
            dbAccess.executeStatement(dropFunctionSql.replace("@TABLE_NAME", sActualTable));
            
            dbAccess.executeStatement(dropSequenceSql.replace("@COLUMN_NAME", sActualPKColumn)
                                                     .replace("@TABLE_NAME", sActualTable));
          }
        }
      }
      finally
      {
        CommonUtil.close(result, stat);
      }
    }

    logger.debug("dropTriggerAndSequence() time=" + (System.currentTimeMillis() - lStart));
  }

   /**
   * Returns the column names of all auto increment columns in a table. This is done by
   * parsing the source of the table-corresponding trigger. So naming conventions have
   * to be observed.
   *
   * @param pSchema schema of the the table
   * @param pTable name of the table
   * @return the names of all trigger columns of this table
   * @throws Exception if an SQL error occurred
   */
  public String[] getAutoIncrementColumns(String pSchema, String pTable) throws Exception
  {
    long lStart = System.currentTimeMillis();

    ArrayUtil auTriggerColumns = new ArrayUtil();

    PreparedStatement stat = null;
    ResultSet result = null;
    
    try
    {
      // Schema and table are put into catalog form: unquoted names are lowercased, quoted ones
      // lose their quotes.
      String schema = DBAccess.removeQuotes(pSchema);
      
      if (schema.equals(pSchema))
      {
        schema = schema.toLowerCase();
      }

      String table = DBAccess.removeQuotes(pTable);

      if (table.equals(pTable))
      {
        table = table.toLowerCase();
      }

      stat = dbAccess.getPreparedStatement(getTriggerQuery());

      stat.setString(1, schema);
      stat.setString(2, table);
      
      result = stat.executeQuery();

      while (result.next())
      {
        // Spaces are removed from the lowercased source so the parse does not depend on spacing;
        // e.g. NEW.id := NEXTVAL(...) becomes new.id:=nextval(...).
        String procSource = StringUtil.removeCharacters(result.getString("prosrc").toLowerCase(), new char[]{' '});

        int index = 0;
        
        // For each nextval( found, the column is the text between the last new. and the last :=
        // before it. E.g. in if(new.idisnull)then new.id:=nextval('seq_t_id'), the last new. is
        // the one in the assignment, giving id; removeDBSpecificQuotes then strips quotes around a
        // name such as "id".
        while (index >= 0)
        {
          index = procSource.indexOf("nextval(", index + 1);
          
          if (index >= 0)
          {
            int i = procSource.substring(0, index).lastIndexOf("new.");
            int j = procSource.substring(0, index).lastIndexOf(":=");

            if (i >= 0 && j >= 0)
            {
              auTriggerColumns.add(getDBAccess().removeDBSpecificQuotes(procSource.substring(i + 4, j)));
            }
          }
        }
      }

      logger.debug("getAutoIncrementColumns() time=" + (System.currentTimeMillis() - lStart));
    }
    finally
    {
      CommonUtil.close(result, stat);
    }

    // Never null: a table without matching triggers gives an empty array.
    return (String[])auTriggerColumns.toArray(new String[auTriggerColumns.size()]);
  }
  
  /**
   * Returns the trigger query used for metadata evaluation.
   * 
   * @return the trigger query used for metadata evaluation
   * 
   * @throws SQLException if the version cannot be determined
   */
  private String getTriggerQuery() throws SQLException
  {
    // Chosen on every call from the connected server's version. 9.1 and later, such as 9.6 or 12,
    // use triggerQuery, which matches any action statement ending in a space and the function name
    // with (), e.g. ... func_t_br_i(). Earlier servers use legacyTriggerQuery, which needs the
    // exact text EXECUTE PROCEDURE func_t_br_i().
    DatabaseMetaData meta = dbAccess.getConnection().getMetaData();
    
    // For Postgres version 9.1 the scheme information_schema.triggers is enhanced with a new column
    // called "action_timing", for this reason the metadata query has to be adopted.
    if (meta.getDatabaseMajorVersion() == 9 && meta.getDatabaseMinorVersion() >= 1
        || meta.getDatabaseMajorVersion() > 9)
    {
      return triggerQuery;
    }
    
    return legacyTriggerQuery;
  }
  
  /**
   * Creates a new database.
   *
   * @param pDatabase name of the database to create
   * @throws Exception if a SQL error occurs
   */
  protected void createDatabase(String pDatabase) throws Exception
  {
    // The current login becomes the owner, and CONNECTION LIMIT=-1 means no connection limit. The
    // database name is inserted as raw text, so any quoting is up to the caller.
    dbAccess.executeStatement(createDatabaseSql.replace("@DATABASE", pDatabase)
                                               .replace("@OWNER", getUsername()));
  }
  
  /**
   * Drops a database.
   *
   * @param pDatabase name of the database to drop
   * @throws Exception if a SQL error occurs
   */
  protected void dropDatabase(String pDatabase) throws Exception
  {
    // close(pDatabase) is called before the DROP; PostgreSQL refuses to drop a database that still
    // has active connections.
    close(pDatabase);

    dbAccess.executeStatement(dropDatabaseSql.replace("@DATABASE", pDatabase));
  }
}
