/*
 * Hooks that read property calls made on a field, such as setter calls, into field-property rows
 * and keep them in step with the source. parse gets the statement already split into binding,
 * description, called method name and argument expressions. locateInsert picks the anchor for a
 * new property row, and the callbacks run around each insert, update and delete.
 */
package com.obnodor.visionx.persist.ast.adapter;

import com.obnodor.rad.model.mem.DataRow;
import com.obnodor.visionx.persist.ast.JavaSource;

import java.util.List;

import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionStatement;

public interface IFieldPropertyAdapter
{
	/**
	 * In the shown implementations the parameter named methodDeclaration carries the called
	 * method's name, such as setTitle or open.
	 */
	boolean parse(ExpressionStatement node, String binding, String description, String methodDeclaration, List<Expression> propertyValues, JavaSource source) throws Exception;

	DataRow locateInsert(DataRow row, JavaSource source) throws Exception;
	
	boolean isInResult(String originType);
	
	void beforeInsert(DataRow newRow, DataRow filterRow, ExpressionStatement node, JavaSource source) throws Exception;
	void afterInsert(DataRow newRow, DataRow filterRow, JavaSource source) throws Exception;

	void beforeUpdate(DataRow oldRow, DataRow newRow, ExpressionStatement nodeOld, ExpressionStatement nodeNew, JavaSource source) throws Exception;
	void afterUpdate(DataRow oldRow, DataRow newRow, JavaSource source) throws Exception;

	void beforeDelete(DataRow filterRow, ExpressionStatement node, JavaSource source) throws Exception;
	void afterDelete(DataRow filterRow, JavaSource source) throws Exception;
}
