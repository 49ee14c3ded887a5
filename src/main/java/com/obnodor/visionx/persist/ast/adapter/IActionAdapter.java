/*
 * Hooks that turn method declarations into action rows and keep them in step with the source.
 * parse reads a declaration into the JavaSource, and locateInsert picks the row a new action is
 * positioned against. The paired before and after callbacks run around each insert, update and
 * delete of an action row.
 */
package com.obnodor.visionx.persist.ast.adapter;

import com.obnodor.rad.model.mem.DataRow;
import com.obnodor.visionx.persist.ast.JavaSource;

import org.eclipse.jdt.core.dom.MethodDeclaration;

public interface IActionAdapter
{
	void parse(MethodDeclaration methodDeclaration, JavaSource source, boolean privateMembers) throws Exception;

	/**
	 * May return null, as StandardActionAdapter always does.
	 */
	DataRow locateInsert(DataRow row, JavaSource source) throws Exception;
	
	void beforeInsert(DataRow newRow, MethodDeclaration methodDeclaration, JavaSource source) throws Exception;
	void afterInsert(DataRow newRow, JavaSource source) throws Exception;

	void beforeUpdate(DataRow oldRow, DataRow newRow, MethodDeclaration methodDeclaration, JavaSource source) throws Exception;
	void afterUpdate(DataRow oldRow, DataRow newRow, JavaSource source) throws Exception;
	
	void beforeDelete(DataRow oldRow, MethodDeclaration methodDeclaration, JavaSource source) throws Exception;
	void afterDelete(DataRow oldRow, JavaSource source) throws Exception;
}
