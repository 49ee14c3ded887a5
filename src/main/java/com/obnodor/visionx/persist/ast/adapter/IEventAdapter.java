/*
 * Hooks that read event registrations out of expression statements and keep event rows in step
 * with the source. parse gets the statement already split into binding, description, method name
 * and argument expressions. locateInsert picks the anchor row for a new event, and the before and
 * after callbacks run around each insert, update and delete.
 */
package com.obnodor.visionx.persist.ast.adapter;

import com.obnodor.rad.model.mem.DataRow;
import com.obnodor.visionx.persist.ast.JavaSource;

import java.util.List;

import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionStatement;

public interface IEventAdapter
{
	/**
	 * Returns whether the statement was taken as an event; StandardEventAdapter returns false for
	 * statements whose description or arguments it does not recognise.
	 */
	boolean parse(ExpressionStatement methodInvocation, String binding, String description, String name, List<Expression> params, JavaSource source) throws Exception;

	DataRow locateInsert(DataRow row, JavaSource source) throws Exception;
	
	void beforeInsert(DataRow newRow, DataRow filterRow, ExpressionStatement methodInvocation, JavaSource source) throws Exception;
	void afterInsert(DataRow inserted, DataRow locatorRow, JavaSource source) throws Exception;
	
	void beforeUpdate(DataRow oldRow, DataRow newRow, ExpressionStatement methodInvocationOld, ExpressionStatement methodInvocationNew, JavaSource source) throws Exception;
	void afterUpdate(DataRow oldRow, DataRow newRow, JavaSource source) throws Exception;

	void beforeDelete(DataRow oldRow, ExpressionStatement methodInvocation, JavaSource source) throws Exception;
	void afterDelete(DataRow oldRow, JavaSource source) throws Exception;
}
