/*
 * Registers import declarations with the source model and leaves every insert, update and delete
 * callback empty. parse takes the node's printed form, cuts out the text between the import
 * keyword and the semicolon, and hands the trimmed name together with the node to
 * JavaSource.addImport.
 */
package com.obnodor.visionx.persist.ast.adapter;

import com.obnodor.rad.model.mem.DataRow;
import com.obnodor.visionx.persist.ast.JavaSource;

import org.eclipse.jdt.core.dom.ImportDeclaration;

/**
 * This adapter handles import declarations.
 */
public class StandardImportAdapter implements IImportAdapter
{
	/**
     * {@inheritDoc}
     */
	public void parse(ImportDeclaration pImportDcl, JavaSource pSource) throws Exception
	{
		String lStr = pImportDcl.toString();
		
		int lStart = lStr.indexOf("import");
		
		// If the printed form has no import keyword or no semicolon, nothing is registered.
		if (lStart >= 0)
		{
			// The semicolon search starts right after the six letters of "import".
			int lE = lStr.indexOf(';', lStart + 6);
			
			if (lE >= 0)
			{
				// Skipping seven characters drops "import" and one space, so "import
				// java.util.List;" yields "java.util.List", while "import static a.B.c;" keeps its
				// prefix as "static a.B.c".
				pSource.addImport(lStr.substring(lStart + 7, lE).trim(), pImportDcl);
			}
		}
	}

    /**
     * {@inheritDoc}
     */
	public DataRow locateInsert(DataRow pXRow, JavaSource pSource) throws Exception
	{
        // No insert position is located; callers always receive null.
        return null;
	}

	//****************************************************************
	// Implementation of IImportAdapter
	//****************************************************************
	
    /**
     * {@inheritDoc}
     */
	public void beforeInsert(DataRow pXRow, ImportDeclaration pImportDcl, JavaSource pSource) throws Exception
	{
		//nothing to do in this case
	}

    /**
     * {@inheritDoc}
     */
	public void afterInsert(DataRow pXRow, JavaSource pSource) throws Exception
	{
	}

    /**
     * {@inheritDoc}
     */
	public void beforeUpdate(DataRow pXOldRow, DataRow pXRow, ImportDeclaration pImportDcl, JavaSource pSource) throws Exception
	{
	}

    /**
     * {@inheritDoc}
     */
	public void afterUpdate(DataRow pXOldRow, DataRow pXRow, JavaSource pSource) throws Exception
	{
        //nothing to do
	}

    /**
     * {@inheritDoc}
     */
	public void beforeDelete(DataRow pXRow, ImportDeclaration pImportDcl, JavaSource pSource) throws Exception
	{
        //nothing to do
	}

    /**
     * {@inheritDoc}
     */
	public void afterDelete(DataRow pXRow, JavaSource pSource) throws Exception
	{
        //nothing to do
	}
}
