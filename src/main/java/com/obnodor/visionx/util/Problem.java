/*
 * Holds one compiler diagnostic: its kind, source file, line, character range, message and a
 * sortable priority. It is built either from explicit values, with no character range, or from an
 * Eclipse JDT IProblem, which supplies all of them. equals and hashCode both cover all seven
 * fields, and priority is the only field that can change after construction.
 */
package com.obnodor.visionx.util;

import com.obnodor.util.type.CommonUtil;

import org.eclipse.jdt.core.compiler.IProblem;

public class Problem
{
	/** the kind of a problem */
	public enum Type
	{
		Other,
		Warning,
		Error;
	}
	
	private Type type = null;
	
	private String fileName = null;
	
	/**
	 * Source line number; start and end are character offsets and are -1 when no range is known.
	 */
	private int line;
	
	private int start;
	
	private int end;
	
	/**
	 * Defaults to 0 when no priority is given to a constructor.
	 */
	private int priority;
	
	private String message = null;

	public Problem(Type pType, String pFileName, int pLine, String pMessage)
	{
		this(pType, pFileName, pLine, pMessage, 0);
	}
	
	public Problem(Type pType, String pFileName, int pLine, String pMessage, int pPriority)
	{
		type = pType;
		fileName = pFileName;
		line = pLine;
		message = pMessage;
		// A -1 range marks a problem created without source offsets.
		start = -1;
		end = -1;
		priority = pPriority;
	}
	
	public Problem(IProblem pProblem)
	{
		this(pProblem, 0);
	}
	
	public Problem(IProblem pProblem, int pPriority)
	{
		// isWarning is tested first, so a problem flagged as both warning and error becomes
		// Warning; neither flag gives Other.
		if (pProblem.isWarning())
		{
			type = Type.Warning;
		}
		else if (pProblem.isError())
		{
			type = Type.Error;
		}
		else
		{
			type = Type.Other;
		}
		
		// JDT gives the file name as a char array, which is turned into a String here.
		fileName = new String(pProblem.getOriginatingFileName());
		line = pProblem.getSourceLineNumber();
		message = pProblem.getMessage();
		start = pProblem.getSourceStart();
		end = pProblem.getSourceEnd();
		priority = pPriority;
	}
	
	public String toString()
	{
		StringBuilder sbText = new StringBuilder();
		
		sbText.append("(");
		sbText.append(type);
		sbText.append(") ");
		sbText.append(message);
		sbText.append("\n  Line: ");
		sbText.append(line);
		sbText.append("\n  Start: ");
		sbText.append(start);
		sbText.append("\n  End: ");
		sbText.append(end);
		sbText.append("\n  Priority: ");
		sbText.append(priority);
		sbText.append("\n  File: ");
		sbText.append(fileName);
		
		return sbText.toString();
	}
	
	/**
	 * Combines the same fields that equals compares, so equal problems always hash alike.
	 */
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + line;
		result = prime * result + ((fileName == null) ? 0 : fileName.hashCode());
		result = prime * result + ((message == null) ? 0 : message.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		result = prime * result + start;
		result = prime * result + end;
		result = prime * result + priority;
		
		return result;
	}

	public boolean equals(Object pObj)
	{
		if (pObj instanceof Problem)
		{
			Problem problem = (Problem)pObj;
			
			// Priority is part of equality, so two identical diagnostics with priorities 0 and 1
			// are not equal.
			return line == problem.line && start == problem.start && end == problem.end && 
				   priority == problem.priority && CommonUtil.equals(message, problem.message) && CommonUtil.equals(type, problem.type) &&
				   CommonUtil.equals(fileName, problem.fileName); 
		}
		
		return false;
	}
	
	public Type getType()
	{
		return type;
	}

	public String getFileName()
	{
		return fileName;
	}

	public int getLine()
	{
		return line;
	}

	public int getStart()
	{
		return start;
	}

	public int getEnd()
	{
		return end;
	}

	public String getMessage()
	{
		return message;
	}

	/**
	 * Changing the priority changes both equals and hashCode, so a Problem already stored in a
	 * hash-based set or used as a map key should not be given a new priority.
	 */
	public void setPriority(int pPriority)
	{
		this.priority = pPriority;
	}
	
	public int getPriority()
	{
		return priority;
	}
}
