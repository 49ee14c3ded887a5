/*
 * Tibero handling builds on the Oracle manipulation and only adapts what differs. The constructor
 * checks the Tibero license feature, then rewrites the inherited view and table queries to use
 * Tibero's synonym column names. It also replaces the query that finds sequences behind insert
 * triggers. getIgnoreUserList supplies Tibero's own system users to leave out.
 */
package com.obnodor.visionx.persist.db;

import com.obnodor.visionx.ProductFeature;
import com.obnodor.visionx.server.object.LicenseAccess;

/**
 * The <code>TiberoDBManipulation</code> is the Tibero specific implementation of the <code>DBManipulation</code>.
 */
public class TiberoDBManipulation extends OracleDBManipulation
{	
	//-----------------------------------------------------------------------------------------------------------------------------------
	// Constructor
	//-----------------------------------------------------------------------------------------------------------------------------------

		/**
		 * Initializes a new instance of the <code>TiberoDBManipulation</code> class.
		 */
		public TiberoDBManipulation()
		{
			LicenseAccess.checkFeature(ProductFeature.Tibero);
			
			// synonym columns have different names in the Tibero system views
			sViewsBase = sViewsBase
									.replace("s.table_name", 	"s.org_object_name")
									.replace("s.table_owner",    "s.org_object_owner");
			
			// String.replace changes every occurrence and leaves the query as it is if the old
			// column names are absent.
			sTablesAndViewsBase = sTablesAndViewsBase
									.replace("s.table_name", 	"s.org_object_name")
									.replace("s.table_owner",    "s.org_object_owner");
			
			// Only BEFORE EACH ROW INSERT triggers count; LISTAGG joins their all_source lines in
			// line order into one text, trigger_body starts at the first 'begin' in any case, and
			// all_dependencies supplies the sequence the trigger uses. The two placeholders take
			// the table owner first, then the table name.
			sSequencesAndTriggers = "select t.table_owner, t.table_name, t.owner, t.trigger_name, substr(t.source, instr(lower(t.source), 'begin')) trigger_body, d.parent_obj_name sequence_name " +
                      				"from (select t.table_owner, " + 
                      				"t.table_name, " + 
                      				"t.owner, " + 
                      				"t.trigger_name, " + 
                      				"LISTAGG(als.text, ' ') WITHIN GROUP(order by als.line) source " + 
                      				"from all_triggers t, " + 
                      				"all_source als " + 
                      				"where t.triggering_event = 'INSERT' " + 
                      				"and t.trigger_type = 'BEFORE EACH ROW' " + 
                      				"and als.type = 'TRIGGER' " + 
                      				"and als.owner = t.owner " + 
                      				"and als.name = t.trigger_name " +
                      				"group by t.table_owner, t.table_name, t.owner, t.trigger_name) t, all_dependencies d " + 
                      				"where t.owner = d.owner " + 
                      				"and t.trigger_name = d.name " + 
                      			    "and d.parent_obj_type = 'SEQUENCE'" + 
                      			  	"and t.table_owner = ? " +
                      			  	"and t.table_name = ?"; 
		}
		
		@Override
		protected String getIgnoreUserList()
		{
			// The quoted, comma-separated names are the default list; the second argument is the
			// configuration path handed to loadUserIgnoreList.
			return loadUserIgnoreList("'SYS', 'OUTLN', 'PUBLIC', 'SYSCAT', 'SYSGIS', 'WMSYS'", "/server/db/tibero/user_ignore");
		} 
}
