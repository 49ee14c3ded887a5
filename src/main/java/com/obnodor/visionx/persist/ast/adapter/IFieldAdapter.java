/*
 * Hooks that turn syntax nodes into field rows and keep them in step with the source. parse
 * reports whether it took the node as a field. The two locate methods pick anchor rows for new
 * fields and their initializers, and the before and after callbacks run around each insert, update
 * and delete.
 */
package com.obnodor.visionx.persist.ast.adapter;

import com.obnodor.rad.model.mem.DataRow;
import com.obnodor.visionx.persist.ast.JavaSource;

import org.eclipse.jdt.core.dom.ASTNode;

public interface IFieldAdapter
{
	/**
	 * LifeCycleObjectFieldAdapter casts node to MethodDeclaration, so an implementation may accept
	 * only one kind of node.
	 */
	boolean parse(ASTNode node, JavaSource source) throws Exception;

	DataRow locateInsert(DataRow row, JavaSource source) throws Exception;
	
	DataRow locateInsertInitializer(DataRow row, JavaSource source) throws Exception;

	void beforeInsert(DataRow row, ASTNode node, JavaSource source) throws Exception;
	void afterInsert(DataRow newRow, JavaSource source) throws Exception;
	
	void beforeUpdate(DataRow oldRow, DataRow newRow, ASTNode node, JavaSource source) throws Exception;
	void afterUpdate(DataRow oldRow, DataRow newRow, JavaSource source) throws Exception;

	void beforeDelete(DataRow oldRow, ASTNode node, JavaSource source) throws Exception;
	void afterDelete(DataRow oldRow, JavaSource source) throws Exception;
}
