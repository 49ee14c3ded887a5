package com.obnodor.visionx.persist.ast;

import com.obnodor.util.type.StringUtil;

import java.util.List;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.StringLiteral;

/**
 * The <code>FieldRenamer</code> visitor renames all occurrences of a field
 * within methods and fields (internal use) of the current java source file.
 * <p>
 * For renaming, the visitor has to know the return expression of the field's generation method.
 * <p>
 * <code>
 * MyDataBook myDataBook = (MyDataBook)get("myDataBook");<br>
 * if (myDataBook == null)<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;{<br>	
 * &nbsp;&nbsp;&nbsp;&nbsp;myDataBook = ...<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;put("myDataBook", myDataBook);<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;}<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;return myDataBook;
 * </code>
 */
final class FieldRenamer extends ASTVisitor
{
	/** The new name of the field. */
	private String newPart;
	
	/** The old name of the field. */
	private String oldPart;
	
	/** The current return expression name of the generation method. */
	private String fullName;
	
	/** The current parsed java file. */
	final LifeCycleObjectSource owner;
	
	/**
	 * Constructs a new <code>FieldRenamer</code> for parsing a java file.
	 * 
	 * @param pOwner the current parsed java file
	 * @param pFullName the current return expression name (localname) of the generation method
	 * @param pOldPart the old name of the field
	 * @param pNewPart the new name of the field
	 */
	public FieldRenamer (LifeCycleObjectSource pOwner, String pFullName, String pOldPart, String pNewPart)
	{
		owner = pOwner;
		fullName = pFullName;
		oldPart = pOldPart;
		newPart = pNewPart;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
    public boolean visit(SimpleName pNode)
    {
	   // Renaming only applies when the local name contains the old field name; otherwise children
	   // are not visited either.
	   boolean lReturn = fullName.contains(oldPart);
       if (lReturn)
       {
           if (pNode.getFullyQualifiedName().equals(fullName))
           {
               // Every identifier equal to the local name is replaced, with the old part swapped
               // for the new one. Example: "myBook" with old "book" and new "list" becomes
               // "myList".
               owner.getASTRewrite().replace(pNode, owner.newSimpleName(fullName.replace(oldPart, newPart)), null);
           }
           
           lReturn = true;
       }
       
       return lReturn;
    }
	
	/**
	 * {@inheritDoc}
	 */
    @Override
	public boolean visit(MethodInvocation pNode)
	{
		boolean lReturn = true;

		String lMethodName = pNode.getName().getIdentifier();

		if (lMethodName.equals("get") || lMethodName.equals("put"))
		{
			List lArgs = pNode.arguments();
			
			if (lArgs != null && lArgs.size() >= 1)
			{
				String lCurrLocalName = ((Expression)lArgs.get(0)).toString();
				
				// This is a substring match, so a key that merely contains the old name is also
				// rewritten.
				if (lArgs.get(0) instanceof StringLiteral && lCurrLocalName.contains(StringUtil.firstCharLower(oldPart)))
				{
		            //replace the key literal of get/put with the renamed one
					StringLiteral literal = owner.getCompilationUnit().getAST().newStringLiteral();
					// The surrounding quotes of the literal are stripped, then every occurrence of
					// the old name is replaced.
					literal.setLiteralValue(lCurrLocalName.substring(1, lCurrLocalName.length()-1).replace(StringUtil.firstCharLower(oldPart), StringUtil.firstCharLower(newPart)));
					owner.getASTRewrite().replace((ASTNode)lArgs.get(0), literal, null);
				}
			}
		}		

		return lReturn;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
    public boolean visit(Assignment pNode)
    {
		// An assignment whose left side is the local name is replaced with the renamed local
		// name.
		if (pNode.getLeftHandSide().toString().equals(fullName))
		{
		    owner.getASTRewrite().replace(pNode.getLeftHandSide(), owner.newSimpleName(fullName.replace(oldPart, newPart)), null);
		}

		return true;
    }
}
