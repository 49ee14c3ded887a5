/*
 * Walks a JDT syntax tree and keeps in lastStatement the last variable declaration statement, or
 * the parent of the last assignment, that the walk reaches.
 */
package com.obnodor.visionx.persist.ast;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;

final class LastStatementVisitor extends ASTVisitor
{
	final LifeCycleObjectSource source;
	
	ASTNode lastStatement;

	public LastStatementVisitor(LifeCycleObjectSource source)
	{
        this.source = source;
	}
	
	@Override
	public boolean visit(VariableDeclarationStatement node)
	{
		lastStatement = node;
		// Returning false skips the declaration's children, so an assignment inside its
		// initializer cannot replace the declaration as lastStatement.
		return false;
	}
	
	@Override
	public boolean visit(Assignment node)
	{
		lastStatement = node.getParent();
		return true;
	}
}
