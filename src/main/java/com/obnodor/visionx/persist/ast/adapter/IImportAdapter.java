/*
 * Hooks that turn import declarations into import rows and keep them in step with the source.
 * parse reads one declaration into the JavaSource and locateInsert picks the anchor row for a new
 * import. The before and after callbacks run around each insert, update and delete of an import
 * row.
 */
package com.obnodor.visionx.persist.ast.adapter;

import com.obnodor.rad.model.mem.DataRow;
import com.obnodor.visionx.persist.ast.JavaSource;

import org.eclipse.jdt.core.dom.ImportDeclaration;

public interface IImportAdapter
{
	void parse(ImportDeclaration importDeclaration, JavaSource source) throws Exception;

	DataRow locateInsert(DataRow row, JavaSource source) throws Exception;
	
	void beforeInsert(DataRow newRow, ImportDeclaration importDeclaration, JavaSource source) throws Exception;
	void afterInsert(DataRow newRow, JavaSource source) throws Exception;
	
	void beforeUpdate(DataRow oldRow, DataRow newRow, ImportDeclaration importDeclaration, JavaSource source) throws Exception;
	void afterUpdate(DataRow oldRow, DataRow newRow, JavaSource source) throws Exception;

	void beforeDelete(DataRow oldRow, ImportDeclaration importDeclaration, JavaSource source) throws Exception;
	void afterDelete(DataRow oldRow, JavaSource source) throws Exception;
}
