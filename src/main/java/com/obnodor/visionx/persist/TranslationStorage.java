package com.obnodor.visionx.persist;

import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.util.FileSearch;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.util.type.FileUtil;
import com.obnodor.visionx.server.AppManager;
import com.obnodor.visionx.server.ServerConnector;
import com.obnodor.visionx.server.http.TranslationPreviewSystemMessagesProvider;
import com.obnodor.visionx.util.SharedUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.ColumnView;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.datatype.StringDataType;
import jvx.rad.model.event.DataBookEvent;

import nu.studer.java.util.OrderedProperties;

/**
 * Storage for all basic actions withing application translation files.
 * This means the translation*.xml files.
 */
public class TranslationStorage extends AbstractManagedStorage {

	/**
	 * Cache for application translation files.
	 * Avoids file search for each new loaded translation.
	 */
	private Hashtable<String, File> fileCache = null;
	
	/**
	 * Names of applications where transactions are active.
	 */
	private Set<String> transactions = new HashSet<String>();
	
	/**
	 * {@inheritDoc}
	 */
	public RowDefinition getRowDefinition() throws ModelException {
		// The key is application, language code and source text, so one text has at most one
		// translation per language.
		RowDefinition rdDefault = new RowDefinition();
		
		rdDefault.addColumnDefinition(new ColumnDefinition("APPL_ID", new StringDataType()));
		rdDefault.addColumnDefinition(new ColumnDefinition("DEFAULT", new StringDataType()));
		rdDefault.addColumnDefinition(new ColumnDefinition("LANG_CODE", new StringDataType()));
		rdDefault.addColumnDefinition(new ColumnDefinition("LANGUAGE", new StringDataType()));
		rdDefault.addColumnDefinition(new ColumnDefinition("TEXT", new StringDataType()));
		rdDefault.addColumnDefinition(new ColumnDefinition("TRANSLATION", new StringDataType()));
		rdDefault.addColumnDefinition(new ColumnDefinition("PATH", new StringDataType()));
		
		rdDefault.getColumnDefinition(0).setNullable(false);
		rdDefault.getColumnDefinition(3).setNullable(false);
		rdDefault.getColumnDefinition(4).setNullable(false);
		
		// DEFAULT is "Y" only for the file without a language suffix; loadData always sets it
		// explicitly.
		rdDefault.getColumnDefinition(1).setDefaultValue("N");
		
		rdDefault.setPrimaryKeyColumnNames(new String[] {"APPL_ID", "LANG_CODE", "TEXT"});
		rdDefault.setColumnView(null, new ColumnView(new String[] {"APPL_ID", "DEFAULT", "LANG_CODE",
									"LANGUAGE", "TEXT", "TRANSLATION"}));

		return rdDefault;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void loadData(AppManager pAMParam, MemDataBook pMDBParam) throws ModelException {
		FileSearch fsTranslations = new FileSearch();
		
		// Define search path for translation files.
		// !*/.* means file excluded for search if contains /. at start
		String[] sAdaptedSearchPath = new String[] {"!*/.*", "*/translation*.xml"};

		fsTranslations.search(pAMParam.getClientSourceDir(), true, sAdaptedSearchPath);

		String sApplName = pAMParam.getApplicationName();
		OrderedProperties opTranslation = new OrderedProperties();
		
		// Length of the source dir path, used to cut the file path down to its package folder.
		int iBasePathLength = pAMParam.getClientSourceDir().getAbsolutePath().length();
		String sDefaultPackage = LifeCycleObjectStorage.getPackage(pAMParam);
		if (sDefaultPackage != null)
		{
			// Turns e.g. "com.app" into "/com/app/" so it matches the separator-normalised package
			// path taken from each file.
			sDefaultPackage = "/" + sDefaultPackage.replace(".", "/") + "/";
		}
		
		for(String sFile : fsTranslations.getFoundFiles())
		{
			String sFileName = FileUtil.getName(sFile);
			String sPackage = sFile.substring(iBasePathLength, sFile.length() - sFileName.length()).replace("\\", "/");
			
			// With a known default package, translation files in other packages are skipped and
			// logged; with none, every file found is read. The root holds the application's default
			// translation ("/translation.xml", as the new application's files place it).
			if (sDefaultPackage == null || sPackage.equals(sDefaultPackage) || sPackage.equals("/"))
			{
				String sLanguage = FileUtil.removeExtension(sFileName);
				int iPos;
				// "translation_de" gives language code "de"; "translation" has no underscore, so
				// the code stays null and the row is the default.
				iPos = sLanguage.indexOf("_");
				String sLangCode = null;
				if (iPos >= 0)
				{
					sLangCode = sLanguage.substring(iPos + 1);
				}
				
				String sLangNormal = SharedUtil.getLanguage(sLangCode);
				
				FileInputStream translationStream = null;
				try
				{ 
					translationStream = new FileInputStream(sFile);
					
					// Each file gets a new properties object, or entries from the previous file would be
					// inserted again.
					opTranslation = new OrderedProperties();

					opTranslation.loadFromXML(translationStream);
					for (Map.Entry<String, String> entry : opTranslation.entrySet()) {
						pMDBParam.insert(false);
						pMDBParam.setValues(
								new String[] {"APPL_ID", "DEFAULT", "LANG_CODE", "LANGUAGE", "TEXT", "TRANSLATION", "PATH"}, 
								new Object[] {sApplName,
											  sLangCode == null ? "Y" : "N",
											  sLangCode,
											  sLangNormal,
											  entry.getKey(),
											  entry.getValue(),
											  sFile
											  });						
					}
					
				}
				catch (Exception e)
				{
					throw new ModelException("Can't load translation '" + sFile + "'!", e);
				}
				finally
				{
					if (translationStream != null)
					{
						try
						{
							translationStream.close();
						}
						catch (Exception e)
						{
							//ignore
						}
					}
				}
			}
			else
			{
				debug("Application '", sApplName, "' contains multiple translation files! Ignored: '", sFile, "' because it's in the wrong default package! Expected package '", sDefaultPackage, "'");
			}
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void insert(AppManager pAMParam, DataBookEvent pDBEParam) throws ModelException {
		IDataRow idrRow = pDBEParam.getChangedDataBook();
		String sLangCode = idrRow.getValueAsString("LANG_CODE");
		// The file is resolved before the row changes, so even a row with no effective change gets
		// LANGUAGE and PATH filled.
		File fleTranslation = resolveFile(pAMParam, sLangCode);
		OrderedProperties opLanguage = loadProperties(fleTranslation);
		
		if (applyRow(opLanguage, idrRow)) {
			saveProperties(fleTranslation, opLanguage);
			pAMParam.updateResources();
			pAMParam.notifyMobileResourceChanged();
		}
		
		idrRow.setValues(new String[] {"LANGUAGE", "PATH"}, 
				new Object[]{SharedUtil.getLanguage(sLangCode), fleTranslation.getAbsolutePath()}); 
		
		// Runs even when nothing was saved; during a transaction refreshCache does nothing and
		// endTransaction does the update.
		refreshCache(pAMParam.getApplicationName());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void update(AppManager pAMParam, DataBookEvent pDBEParam) throws ModelException {
		IDataRow idrOldRow = pDBEParam.getOriginalDataRow();
		IDataRow idrNewRow = pDBEParam.getChangedDataBook();
		
		String sOldLangCode = idrOldRow.getValueAsString("LANG_CODE");
		String sNewLangCode = idrNewRow.getValueAsString("LANG_CODE");
		String sOldLang = idrOldRow.getValueAsString("TEXT");
		String sNewLang = idrNewRow.getValueAsString("TEXT");
		
		File fleTarget = resolveFile(pAMParam, sNewLangCode);
		File fleSource = resolveFile(pAMParam, sOldLangCode);
		
		// When the language changes, the old key is removed from the old file first, so the text
		// does not stay in two languages.
		if (!fleTarget.equals(fleSource))
		{
			OrderedProperties opLanguage = loadProperties(fleSource);
			opLanguage.removeProperty(sOldLang);
			saveProperties(fleSource, opLanguage);			
		}
		
		OrderedProperties opLanguage = loadProperties(fleTarget);
		// Renaming the text removes the old key from the target before the new one is written.
		if (sOldLang != null && !sOldLang.equals(sNewLang))
		{
			opLanguage.removeProperty(sOldLang);
		}
		
		if (applyRow(opLanguage, idrNewRow))
		{
			saveProperties(fleTarget, opLanguage);
			pAMParam.updateResources();
			pAMParam.notifyMobileResourceChanged();
			refreshCache(pAMParam.getApplicationName());
		}
		
		if (!fleTarget.equals(fleSource))
		{
			idrNewRow.setValues(new String[] {"LANGUAGE", "PATH"}, 
					new Object[]{SharedUtil.getLanguage(sNewLangCode), fleTarget.getAbsolutePath()});
		}

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void delete(AppManager pAMParam, DataBookEvent pDBEParam) throws ModelException {
		IDataRow idrDeleteRow = pDBEParam.getOriginalDataRow();
		
		String sOldLangCode = idrDeleteRow.getValueAsString("LANG_CODE");
		File fleSource = resolveFile(pAMParam, sOldLangCode);
		OrderedProperties opLanguage = loadProperties(fleSource);
		boolean isChanged = false;
		String sOldLang = idrDeleteRow.getValueAsString("TEXT");
		if (sOldLang != null && opLanguage.containsProperty(sOldLang))
		{
			opLanguage.removeProperty(sOldLang);
			isChanged = true;
		}
		
		if (isChanged)
		{
			saveProperties(fleSource, opLanguage);
			// Delete only marks the application modified, while insert and update reload resources
			// through updateResources.
			pAMParam.setModified();
			pAMParam.notifyMobileResourceChanged();
			refreshCache(pAMParam.getApplicationName());
		}
	}

	//#########################################################################
	//#   PRIVATE METHODS
	//#########################################################################
	
	/**
	 * Returns the translation file of the given language code.
	 * First search for the file in application source path. If file
	 * could not be found a new file will be created at first found
	 * project path of application dir.
	 * 
	 * Class will avoid file search for each translation file and cache existings files.
	 * 
	 * @param pAMParam application manager
	 * @param psLangCode language code
	 * @return the translation file for given language code
	 */
	private File resolveFile(AppManager pAMParam, String psLangCode){
		String sResFileName;
		
		//Check for empty language code and use default file name in this case without underline
		if (psLangCode == null || psLangCode.trim().length() == 0) {
			sResFileName = "translation.xml";
		} else {
			sResFileName = "translation_" + psLangCode.toLowerCase() + ".xml";
		}
		
		if (fileCache != null){
			// Cache key is application name plus file name; a cached File is returned even if it
			// has since been deleted on disk.
			File fleResFile  = fileCache.get(pAMParam.getApplicationName() + sResFileName);;
			if (fleResFile != null) {
				return fleResFile;
			}
		} else {
			fileCache = new Hashtable<String, File>();
		}
		
		FileSearch fsTmpSearch = new FileSearch();
		fsTmpSearch.search(pAMParam.getClientSourceDir(), true, new String[] {"!*/.*", "*/" + sResFileName});
		List<String> lsFiles = fsTmpSearch.getFoundFiles();
		File fleResFile;
		if (lsFiles.size() == 0) {
			//search for the default translation.xml to get the app. directory 
			fsTmpSearch.search(pAMParam.getClientSourceDir(), true, new String[] {"!*/.*", "*/translation.xml"});
			if (fsTmpSearch.getFoundFiles().isEmpty())
			{
				// without the default translation.xml, application.xml marks the directory
				fsTmpSearch.search(pAMParam.getClientSourceDir(), true, new String[] {"*/application.xml"});
			}
			lsFiles = fsTmpSearch.getFoundFiles();
			// Exactly one translation.xml (or application.xml) puts the new file beside it; none or
			// several fall through to the Java-file search.
			if(lsFiles.size() == 1) {
				File fleApplConfig = new File(lsFiles.get(0));
				File fleAppDir = fleApplConfig.getParentFile();
				fleResFile = new File(fleAppDir, sResFileName);
				fileCache.put(pAMParam.getApplicationName() + sResFileName, fleResFile);
				return fleResFile;
			} else {
				//No application.xml was found so the source dir. most be a single java application
				fleResFile = FileSearch.searchFirstFile(pAMParam.getClientSourceDir(), new String[] {"!*/.*", "*.java"});
				//really no native android app? 
				if (fleResFile == null) {
					// No Java file at all: the file goes straight into the client source dir.
					fleResFile = new File(pAMParam.getClientSourceDir(), sResFileName);
					fileCache.put(pAMParam.getApplicationName() + sResFileName, fleResFile);
					return fleResFile;
				}
				//the translation file is placed next to the first found java file
				fleResFile = new File(fleResFile.getParentFile(), sResFileName);
			}
		} else {
			fleResFile = new File(lsFiles.get(0));
		}
		fileCache.put(pAMParam.getApplicationName() + sResFileName, fleResFile);
		return fleResFile;
	}
	
	/**
	 * Loads properties for a given translation file.
	 * 
	 * @param pfleLang translation file
	 * @return {@link OrderedProperties} loaded data
	 * @throws ModelException if error occurs.
	 */
	private OrderedProperties loadProperties(File pfleLang) throws ModelException {
		FileInputStream fisdummy = null;
		OrderedProperties opLanguage = new OrderedProperties();
		
		// A missing file yields empty properties, so a new language starts out empty.
		if (pfleLang.exists()) { 
			try { 
				fisdummy = new FileInputStream(pfleLang);
				opLanguage.loadFromXML(fisdummy);	
			} catch (IOException ioe) {
				// The original IOException is not attached as a cause.
				throw new ModelException("Can't read language file '" + pfleLang.getAbsolutePath() + "'!");
			} finally {
				if (fisdummy != null) {
					try {
						fisdummy.close();
					}
					catch (Exception e) {
						//ignore
					}
				}
			}			
		}
		
		return opLanguage;
	}
	
	/**
	 * Saves the properties given by <code>pOPNewProps</code> to 
	 * the translation file.
	 * 
	 * @param pfleLangFile translation file
	 * @param pOPNewProps properties to store
	 * @throws ModelException iff save failed 
	 */
	private void saveProperties(File pfleLangFile, OrderedProperties pOPNewProps) throws ModelException {
		boolean doSave = true;
		
		FileOutputStream fosSave = null;
		// An empty set deletes the file instead of writing an empty one; writing happens only if
		// the delete reports failure.
		if (pOPNewProps.size() == 0) {
			doSave = !FileUtil.delete(pfleLangFile, new String[] {});
		}
		
		if (doSave) {
			try {
				fosSave = new FileOutputStream(pfleLangFile);
				pOPNewProps.storeToXML(fosSave, null, "UTF-8");
			} catch (IOException ioe) {
				throw new ModelException("Can't save language file '" + pfleLangFile.getAbsolutePath() + "'!");
			} finally {
				if (fosSave != null) {
					try {
						fosSave.close();
					}
					catch (Exception e) {
						//ignore
					}
				}
			}
		}
	}
	
	/**
	 * Applies a changed or new row to the translation properties table.
	 * 
	 * @param pOPProperties table with string translations
	 * @param pIDRRow changed or new row
	 * @return <code>true</code> if table has changed, <code>false</code> if not
	 * @throws ModelException iff translation will failed.
	 */
	private boolean applyRow(OrderedProperties pOPProperties, IDataRow pIDRRow) throws ModelException {
		String sText;
		String sTranslation;
		boolean isChanged = false;
		
		sText = pIDRRow.getValueAsString("TEXT"); 
		sTranslation = pIDRRow.getValueAsString("TRANSLATION");
		
		if (sText != null)
		{
			// An empty or null translation means delete the key, so no empty translations are
			// stored.
			if (sTranslation != null && sTranslation.length() > 0)
			{
				String sDBValue = pOPProperties.getProperty(sText);
				// sTranslation is never null here, so the nvl default never applies.
				String sNewValue = CommonUtil.nvl(sTranslation, "");
				if (!CommonUtil.equals(sDBValue, sNewValue))
				{
					pOPProperties.setProperty(sText, sNewValue);
					isChanged = true;
				}
			}
			else
			{
				if (pOPProperties.containsProperty(sText))
				{
					pOPProperties.removeProperty(sText);
					isChanged = true;
				}
			}
		}
		
		return isChanged;
	}
	
	/**
	 * Refreshes the caches in the runtime for the given application.
	 * Updates only if there is no translation transaction active because 
	 * of the performance.
	 * 
	 * @param pApplicationName name of the application
	 */
	private void refreshCache(String pApplicationName) {
		// Within an open transaction the cache refresh waits until endTransaction.
		if (!transactions.contains(pApplicationName)) {
			updateCache(pApplicationName);
		}
	}

	/**
	 * Updates all caches related to the translation of the given application.
	 * 
	 * @param pApplicationName name of the application
	 */
	public static void updateCache(String pApplicationName) {
		ServerConnector.sendClearMessagesProviderCache(pApplicationName);
		TranslationPreviewSystemMessagesProvider.clearCache(pApplicationName);
	}

	/**
	 * {@inheritDoc}
	 */
	public void beginTransaction(String pApplicationName)
	{
		transactions.add(pApplicationName);
	}

	/**
	 * {@inheritDoc}
	 */
	public void endTransaction(String pApplicationName)
	{
		// The cache is updated before the name is removed, and the finally ensures the transaction
		// ends even if the update throws.
		try
		{
			updateCache(pApplicationName);
		}
		finally
		{
			transactions.remove(pApplicationName);
		}
	}
}
