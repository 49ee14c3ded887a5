package com.obnodor.store;

import com.obnodor.rad.server.GenericBean;

/**
 * Stand-in for the store manager's session of the vendor's marketplace store server (see
 * {@link Store}), as the store manager of VisionX uses it: the store's tables to edit.
 */
public class StoreManagerSession extends GenericBean
{
	/**
	 * Gets the category types.
	 * 
	 * @return the table
	 * @throws Exception if the store can't be created
	 */
	public StoreTable getCategoryTypes() throws Exception
	{
		return StoreSession.getStore().categoryTypes;
	}
	
	/**
	 * Gets the categories.
	 * 
	 * @return the table
	 * @throws Exception if the store can't be created
	 */
	public StoreTable getCategories() throws Exception
	{
		return StoreSession.getStore().categories;
	}
	
	/**
	 * Gets the solutions.
	 * 
	 * @return the table
	 * @throws Exception if the store can't be created
	 */
	public StoreTable getSolutions() throws Exception
	{
		return StoreSession.getStore().solutions;
	}
	
	/**
	 * Gets the versions of the solutions.
	 * 
	 * @return the table
	 * @throws Exception if the store can't be created
	 */
	public StoreTable getSolutionVersions() throws Exception
	{
		return StoreSession.getStore().solutionVersions;
	}
	
	/**
	 * Gets the solution groups.
	 * 
	 * @return the table
	 * @throws Exception if the store can't be created
	 */
	public StoreTable getGroups() throws Exception
	{
		return StoreSession.getStore().groups;
	}
	
	/**
	 * Gets the solutions of the groups.
	 * 
	 * @return the table
	 * @throws Exception if the store can't be created
	 */
	public StoreTable getGroupSolutions() throws Exception
	{
		return StoreSession.getStore().groupSolutions;
	}
	
	/**
	 * Gets the licenses.
	 * 
	 * @return the table
	 * @throws Exception if the store can't be created
	 */
	public StoreTable getLicenses() throws Exception
	{
		return StoreSession.getStore().licenses;
	}
	
	/**
	 * Gets the solutions of the licenses.
	 * 
	 * @return the table
	 * @throws Exception if the store can't be created
	 */
	public StoreTable getLiceSolu() throws Exception
	{
		return StoreSession.getStore().liceSolu;
	}
	
	/**
	 * Gets the groups of the licenses.
	 * 
	 * @return the table
	 * @throws Exception if the store can't be created
	 */
	public StoreTable getLiceSogr() throws Exception
	{
		return StoreSession.getStore().liceSogr;
	}
	
	/**
	 * Gets the languages.
	 * 
	 * @return the table
	 * @throws Exception if the store can't be created
	 */
	public StoreTable getLanguages() throws Exception
	{
		return StoreSession.getStore().languages;
	}
	
	/**
	 * Gets the texts to translate.
	 * 
	 * @return the table
	 * @throws Exception if the store can't be created
	 */
	public StoreTable getOriginalText() throws Exception
	{
		return StoreSession.getStore().originalText;
	}
	
	/**
	 * Gets the translated texts.
	 * 
	 * @return the table
	 * @throws Exception if the store can't be created
	 */
	public StoreTable getTranslatedText() throws Exception
	{
		return StoreSession.getStore().translatedText;
	}
	
}	// StoreManagerSession
