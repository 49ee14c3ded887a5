/*
 * Serves four DBStorage objects for maintaining text translations: languages, original texts,
 * translated texts, and a combined translation view. Each getter creates its storage on first call
 * and caches it in its own field. On creation the getter sets the shared DBAccess, resolves the
 * table name through DBObjects using the current session configuration, and opens the storage.
 * Later calls return the same open instance. Because of this, the data source must be set before
 * the first getter runs.
 */
package com.obnodor.apps.server.object;

import com.obnodor.rad.persist.jdbc.DBAccess;
import com.obnodor.rad.persist.jdbc.DBStorage;
import com.obnodor.rad.server.annotation.Accessible;
import com.obnodor.rad.server.config.DBObjects;

import jvx.rad.server.SessionContext;

/**
 * The <code>DBTranslator</code> provide translation functionality to translate 
 * text in lifecycle objects in the users language.<br>
 * <br> 
 * The translation needs {@link DBStorage}s with all informations about the languages, the
 * original text and the translations.<br>
 * The table for the languages is LANGUAGES.<br>
 * The table to store the text which should be replaced in the lifecycle objects is ORIGINALTEXT.
 * It is automatically linked to the WORKSCREENS table.<br>
 * A database view (V_TRANSLATEDTEXT) defining a join from languages, original texts and translation 
 * is needed to merge all things together.<br>
 * The translated text table (TRANSLATEDTEXT) stores the translated texts. The {@link DBStorage}
 * of the view V_TRANSLATEDTEXT writes back to the table TRANSLATEDTEXT and allows to translate 
 * texts in all available languages.<br>
 * <br>
 * The runtime bean can be injected as remote bean after a user logs in.
 * 
 * @see IWorkScreenAccess
 */
public class DBTranslator
{

	/** the {@link DBStorage} with languages. */
	private DBStorage dbsLanguages;
	
	/** the {@link DBStorage} with original texts. */
	private DBStorage dbsOriginalText;
	
	/** the {@link DBStorage} with translated texts. */
	private DBStorage dbsTranslatedText;
	
	/** the {@link DBStorage} with translations. */
	private DBStorage dbsTranslations;
	
	/** the {@link DBAccess} used to connect to the used database. */
	private DBAccess dataSource;
	
	/**
	 * Set the {@link DBAccess}.
	 * 
	 * @param pDataSource the {@link DBAccess} to work with
	 */
	public void setDBDataSource(DBAccess pDataSource)
	{
		// Storages created before this call keep the DBAccess they were built with; only storages
		// created afterwards use the new one.
		dataSource = pDataSource;
	}
	
	/**
	 * Get the {@link DBAccess}.
	 * 
	 * @return the {@link DBAccess} to work with
	 */
	public DBAccess getDBDataSource()
	{
		return dataSource;
	}
	
	/**
	 * Get the {@link DBStorage} with all languages.
	 * 
	 * @return the {@link DBStorage} for languages
	 * @throws Exception if anything went wrong
	 */
	@Accessible
	public DBStorage getLanguages() throws Exception
	{
		// The first call builds and opens the storage, and later calls return the cached instance.
		// If open throws, the field still holds the unopened storage, and later calls return it
		// without opening it again.
		if (dbsLanguages == null)
		{
			dbsLanguages = new DBStorage();
			dbsLanguages.setDBAccess(getDBDataSource());
			// The logical name "LANGUAGES" is mapped through DBObjects for the current session's
			// configuration. This means a SessionContext must be active when the storage is first
			// created.
			dbsLanguages.setWritebackTable(DBObjects.getTableName(SessionContext.getCurrentSessionConfig(), "LANGUAGES"));
			
			dbsLanguages.open();
		}
		
		return dbsLanguages;
	}
	
	/**
	 * Get the {@link DBStorage} with all original texts.
	 * 
	 * @return the {@link DBStorage} for original text
	 * @throws Exception if anything went wrong
	 */
	@Accessible
	public DBStorage getOriginalText() throws Exception
	{
		if (dbsOriginalText == null)
		{
			dbsOriginalText = new DBStorage();
			dbsOriginalText.setDBAccess(getDBDataSource());
			dbsOriginalText.setWritebackTable(DBObjects.getTableName(SessionContext.getCurrentSessionConfig(), "ORIGINALTEXT"));
			// Links the original text columns WOSC_ID, WOSC_CLASSNAME and WOSC_TEXT to the ID,
			// CLASSNAME and TEXT columns of WORKSCREENS, in that order. This link must be set
			// before open.
			dbsOriginalText.createAutomaticLinkReference(new String[]{"WOSC_ID", "WOSC_CLASSNAME", "WOSC_TEXT"}, 
					                                     "WORKSCREENS", new String[]{"ID", "CLASSNAME", "TEXT"});
			
			dbsOriginalText.open();
		}
		
		return dbsOriginalText;
	}
	
	/**
	 * Get the {@link DBStorage} with all translated text.
	 * 
	 * @return the {@link DBStorage} for translated texts
	 * @throws Exception if anything went wrong
	 */
	@Accessible
	public DBStorage getTranslatedText() throws Exception
	{
		if (dbsTranslatedText == null)
		{
			dbsTranslatedText = new DBStorage();
			dbsTranslatedText.setDBAccess(getDBDataSource());
			// Reads and writes TRANSLATEDTEXT directly, unlike getTranslations, which reads the
			// joined view.
			dbsTranslatedText.setWritebackTable(DBObjects.getTableName(SessionContext.getCurrentSessionConfig(), "TRANSLATEDTEXT"));
			dbsTranslatedText.open();
		}
		
		return dbsTranslatedText;
	}
	
	/**
	 * Get the {@link DBStorage} with all translations.
	 * 
	 * @return the {@link DBStorage} for translations
	 * @throws Exception if anything went wrong
	 */
	@Accessible
	public DBStorage getTranslations() throws Exception
	{
		if (dbsTranslations == null)
		{
			dbsTranslations = new DBStorage();
			dbsTranslations.setDBAccess(getDBDataSource());
			// Rows are selected from the V_TRANSLATEDTEXT view, while changes are written back to
			// TRANSLATEDTEXT. Both names are resolved with the same session configuration.
			dbsTranslations.setFromClause(DBObjects.getTableName(SessionContext.getCurrentSessionConfig(), "V_TRANSLATEDTEXT"));
			dbsTranslations.setWritebackTable(DBObjects.getTableName(SessionContext.getCurrentSessionConfig(), "TRANSLATEDTEXT"));

			dbsTranslations.open();
		}
	
		return dbsTranslations;
	}
	
}	// DBTranslator
