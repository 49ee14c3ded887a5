package com.obnodor.visionx.persist.ast.util;

import com.obnodor.util.ArrayUtil;
import com.obnodor.util.log.LoggerFactory;
import com.obnodor.util.type.FileUtil;
import com.obnodor.util.type.ResourceUtil;
import com.obnodor.util.type.StringUtil;

import java.util.HashMap;
import java.util.List;

import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ImportDeclaration;
import org.eclipse.jdt.core.dom.MarkerAnnotation;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.NormalAnnotation;
import org.eclipse.jdt.core.dom.PackageDeclaration;
import org.eclipse.jdt.core.dom.ParameterizedType;
import org.eclipse.jdt.core.dom.QualifiedName;
import org.eclipse.jdt.core.dom.SimpleType;
import org.eclipse.jdt.core.dom.SingleMemberAnnotation;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.TypeDeclaration;

/**
 * An abstract syntax tree visitor class to search all imports needed by the search type.
 */
public class TypeSearchASTVisitor extends ASTVisitor  
{	
    /** list for full qualified class names. */
	private ArrayUtil<String> usedTypes = new ArrayUtil<>();
	
    /** all imports, excluding static imports. */
	private ArrayUtil<String> imports = new ArrayUtil<>();
	
	/** names of all declared types. */
	private ArrayUtil<String> declaredTypes = new ArrayUtil<>();
	
    /** map for already visited type names. */
	private HashMap<String, Boolean> visitedNames = new HashMap<>();
	
    /** core imports, which are always needed. */
	private static ArrayUtil<String> coreImports;
	
	/**
	 * Automatically filling coreImports from file.
	 */
	static
	{
		try
		{
			// The resource is read as UTF-8 and split on CRLF, so each line of the file becomes
			// one entry; lines separated only by LF stay joined.
			coreImports = StringUtil.separateList(new String(FileUtil.getContent(
			    ResourceUtil.getResourceAsStream("/com/obnodor/visionx/persist/ast/util/coreimports.txt")), 
		        "UTF-8"), "\r\n", true);
		}
		catch (Exception e)
		{
			// Any failure to load the list is logged and replaced by an empty list, so
			// optimizeImports still runs but can add no core imports.
			LoggerFactory.getInstance(TypeSearchASTVisitor.class).error(e);
			coreImports = new ArrayUtil<>(0);
		}
	}
	
	/** the package of the last package declaration read. */
	private String packageName;

	/**
     * 
     * {@inheritDoc}
     */
    public boolean visit(PackageDeclaration pDecl)
	{		
		// Kept for optimizeImports, which tries types in this package before giving up on them;
		// with several package declarations the last one wins.
		packageName = pDecl.getName().getFullyQualifiedName();
		
		return super.visit(pDecl);
	}
	
    /**
     * 
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
	public boolean visit(TypeDeclaration tDecl) 
	{		
    	String tName = tDecl.getName().getFullyQualifiedName(); 
		
		// Duplicate type names are stored once, since a visitor may see the same name from nested
		// or repeated declarations.
		if (!declaredTypes.contains(tName))
		{
			declaredTypes.add(tName);
		}
		
		return super.visit(tDecl);
	}
	
    /**
     * 
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
	public boolean visit(ParameterizedType declaration) 
	{
		Type type = declaration.getType();
		// Only the raw type is taken here; the type arguments are reached when the visitor
		// descends into this node.
		addSimpleType(type);
		
		return super.visit(declaration);
	}
	
    /**
     * 
     * {@inheritDoc}
     */
    public boolean visit(SimpleType simpleType) 
	{
		addSimpleType(simpleType);
		
		return super.visit(simpleType);
	}
	
    /**
     * 
     * {@inheritDoc}
     */
    public boolean visit(QualifiedName name) 
	{
		// The full name serves as the cache key, so each qualified name is checked against the
		// imports only once.
		resolveImport(name.getFullyQualifiedName(), name.getQualifier());
		
		return super.visit(name);
	}
	
    /**
     * 
     * {@inheritDoc}
     */
    public boolean visit(MarkerAnnotation node) 
	{
		addName(node.getTypeName());
		
		return super.visit(node);
	}
	
    /**
     * 
     * {@inheritDoc}
     */
    public boolean visit(NormalAnnotation node) 
	{
		addName(node.getTypeName());
		
		return super.visit(node);
	}
	
    /**
     * 
     * {@inheritDoc}
     */
    public boolean visit(SingleMemberAnnotation node) 
	{
		addName(node.getTypeName());
		
		return super.visit(node);
	}
	
    /**
     * 
     * {@inheritDoc}
     */
    public boolean visit(ImportDeclaration declaration) 
	{
		// Static imports are skipped, so they never appear in getImports or in the optimized
		// result.
		if (!declaration.isStatic())
		{
			String fqn = declaration.getName().getFullyQualifiedName();
			if (declaration.isOnDemand())
			{
				// On-demand imports are stored with ".*" appended, which is what the wildcard
				// checks later rely on.
				fqn += ".*";
			}
			
			if (!imports.contains(fqn))
			{
				imports.add(fqn);
			}
		}
		
		return super.visit(declaration);
	}
	
    /**
     * 
     * {@inheritDoc}
     */
    public boolean visit(MethodInvocation methodInvocation)
	{
		Expression expression = methodInvocation.getExpression();
		if (expression instanceof Name)
		{
			// The "MI:" prefix keeps method-call receivers in their own cache entries, separate
			// from plain qualified names with the same text.
			resolveImport("MI:" + ((Name)expression).getFullyQualifiedName(), (Name)expression);
		}
		
		return super.visit(methodInvocation);
	}
	
	/**
	 * Add only a simple type.
	 * 
	 * @param type the type.
	 */
	private void addSimpleType(Type type)
	{
		// Arrays, primitives and other type forms are ignored; a null type is tolerated.
		if (type != null && type.isSimpleType())
		{			
			addName(((SimpleType)type).getName());
		}
	}
	
	/**
	 * Add a name to type array.
	 * 
	 * @param name the name.
	 */
	@SuppressWarnings("unchecked")
	private void addName(Name name)
	{
		String fqn = name.getFullyQualifiedName();
		
		if (!usedTypes.contains(fqn))
		{
			usedTypes.add(fqn);
		}
	}
	
	/**
	 * Add a type name to the {@link #usedTypes}.
	 * 
	 * @param fqn the name
	 */
	@SuppressWarnings("unchecked")
	private void addType(String fqn)
	{
		if (!usedTypes.contains(fqn))
		{
			usedTypes.add(fqn);
		}
	}
	
	/**
	 * Check for an import.
	 * 
	 * @param findID the id.
	 * @param node the node
	 */
	@SuppressWarnings("unchecked")
	private void resolveImport(String findID, Name node)
	{
		// A name already looked up is not checked again, whether it was found or not.
		if (visitedNames.containsKey(findID))
		{
			return;
		}
		
		try
		{
			boolean found = false;
			
			String fqn = node.getFullyQualifiedName();
			String posFix = "." + fqn;
			
			String type;
			
			int size = imports.size();
			
			for (int i = 0; i < size && !found; i++)
			{
				type = imports.get(i);
				
				// An explicit import counts when it ends in "." plus the name, e.g.
				// "java.util.List" for "List".
				if (type.endsWith(posFix))
				{
					addType(fqn);				

					found = true;
				}
				else if (type.endsWith("*"))
				{
					try
					{
						// Strips ".*" and asks the class loader whether the class exists, without
						// initializing it; any failure, including linkage errors, just means this
						// wildcard does not match.
						Class.forName(type.substring(0, type.length() - 2) + posFix, false, getClass().getClassLoader());
						
						addType(fqn);				
						found = true;					
					}
					catch (Throwable ex)
					{
						//ignore...
					}
				}
			}
			
			// The result is cached so the class loader is not asked again for the same name.
			visitedNames.put(findID, Boolean.valueOf(found));			
		}
		catch (Exception e)
		{
			// Any unexpected error marks the name as not found so it is not retried.
			visitedNames.put(findID, Boolean.FALSE);
		}
	}
	
    /**
     * Gets all used types in this TypeDeclaration, simple name without package info, without imports or Fully qualified.
     * 
     * @return all used types in this TypeDeclaration.
     */
	public String[] getUsedTypes()
	{
		return usedTypes.toArray(new String[usedTypes.size()]);
	}
	
	/**
	 * Gets all collected imports, static imports are ignored.
	 * 
	 * @return all imports of the compilationunit
	 */
	public String[] getImports()
	{
		return imports.toArray(new String[imports.size()]);
	}
	
	/**
	 * Optimizes the imports.
	 * This method also uses the current classloader to search unknown classes.
	 * 
	 * @return a list containing the optimized imports
	 * @see #optimizeImports(ClassLoader)
	 */
	public List<String> optimizeImports()
	{
		return optimizeImports(null);
	}
	
	/**
	 * Optimizes the imports, that means all unnecessary and wildcard (*) imports are removed.
	 * 
	 * @param pClassLoader the classloader to use
	 * @return a list containing the optimized imports
	 */
    public List<String> optimizeImports(ClassLoader pClassLoader)
    {
    	ArrayUtil<String> removedTypes = new ArrayUtil<>();
    	ArrayUtil<String> newImports = new ArrayUtil<>();
    	
    	//all types without package info...
    	String[] usedTypes = getUsedTypes();
    	
    	ArrayUtil<String> simpleTypes = new ArrayUtil<>();
    	
    	int pos;
    	String usedType;
    	for (int i = 0; i < usedTypes.length; i++)
    	{
    		usedType = usedTypes[i];
    		// Only names without a dot are matched against imports; qualified uses need no import.
    		if (usedType.indexOf('.') < 0)
    		{
    			//Check of class name: check of $ is needed if it is an inner class...
    			if ((pos = usedType.indexOf('$')) >= 0)
    			{
    				// For an inner class such as "Outer$Inner" only "Outer" needs importing.
    				usedType = usedType.substring(0, pos);
    			}
    			
    			simpleTypes.add(usedType);
    		}
    	}
    	
    	String[] localUsedTypes = simpleTypes.toArray(new String[simpleTypes.size()]);
    	    	
    	String type;
    	
    	for (String imp : imports)
    	{
			type = imp;
    		
    		// Single-type imports directly under java.lang (dot search from index 10, just after
    		// "java.lang.") are dropped as implicit; subpackages such as java.lang.reflect are
    		// kept.
    		if (type.startsWith("java.lang.") && type.indexOf('.', 10) <= 0)
    		{
    			//not valid any more
    			removedTypes.add(type);    				
    		}
    		else if (type.endsWith("*"))
    		{
    			// Every wildcard is dropped and replaced by explicit imports for used names found
    			// through it.
    			removedTypes.add(type);
    			
    			String className;
    			//now check if one is used...
    			for (int i = 0; i < localUsedTypes.length; i++)
    			{
    				className = localUsedTypes[i];
    				
    				// Drops only the "*" and keeps the dot, e.g. "java.util.*" with "List" gives
    				// "java.util.List".
    				type = (imp.substring(0, imp.length() - 1) + className);	    				
    				try
    				{
    					Class.forName(type, false, pClassLoader != null ? pClassLoader : getClass().getClassLoader());
    					
    					//class exists
    					newImports.add(type);	    					
    				}
    				catch (ClassNotFoundException e)
    				{
    					//class does not exist - so the import is not necessary
    				}
    				catch (Throwable e)
    				{
    					// Any error other than ClassNotFoundException means the class was located,
    					// so the import is kept.
    					newImports.add(type);	    					    					
    				}    				
    			}
    		}
    		else
    		{
				boolean found = false;

				//keep the import if a used type matches it
				
    			for (int i = 0; i < localUsedTypes.length && !found; i++)
    			{
    				// A single-type import stays only if some used simple name matches its last
    				// segment.
    				found = (imp.endsWith("." + localUsedTypes[i]));
    			}
    			
    			if (!found)
    			{
    				//not valid
    				removedTypes.add(imp);    				
    			}
    		}
    	}
    	
    	ArrayUtil<String> optimizedImports = new ArrayUtil<>(imports);
    	
    	optimizedImports.removeAll(removedTypes);
    	
    	for (String imp : imports)
    	{
			// Wildcards are removed again in case removeAll left them in place.
			if (imp.endsWith("*"))
			{
				//remove from here...
		    	optimizedImports.remove(imp);
			}
    	}
    	
    	//now add all type imports...
    	optimizedImports.addAll(newImports);
    	
    	//now check if each usedType exists within an import...
    	for (int i = 0; i < localUsedTypes.length; i++)
    	{
    		usedType = localUsedTypes[i];
    		
			boolean found = false;
    		int j = 0;
    		int size = optimizedImports.size();
    		// The leading dot keeps "List" from matching an import such as "x.ArrayList".
    		String posFix = "." + usedType;
			String typeName;
			
    		while (j < size && !found)
    		{
    			typeName = optimizedImports.get(j);
    			
    			found = typeName.endsWith(posFix);
    			j++;
    		}
    		
    		if (!found)
    		{
    			//check the package of the compilation unit, then the plain type name
    			if (packageName != null)
    			{
    				typeName = packageName + posFix;
    				
    				try
    				{
    					// Types from the compilation unit's own package need no import; the given
    					// loader is used, falling back to this class's loader.
    					Class.forName(typeName, false, pClassLoader != null ? pClassLoader : getClass().getClassLoader());
    					
    					//class found
    					found = true;
    				}
    				catch (ClassNotFoundException e)
    				{
    					try
    					{
    						// A name that loads without a package needs no import either.
    						Class.forName(usedType, false, pClassLoader != null ? pClassLoader : getClass().getClassLoader());
    						
    						found = true;
    					}
    					catch (ClassNotFoundException e2)
    					{
    						//we do not know the class
    					}
    					catch (Throwable t)
    					{
    						//ok, we seem to have found the class
    						found = true;
    					}
    				}
    				catch (Throwable th)
    				{
    					// Errors other than ClassNotFoundException mean the class exists, so no
    					// import is added.
    					found = true;
    				}
    			}
    			
    			if (!found)
    			{
    				//check core imports
        			for (int e = 0, eSize = coreImports.size(); e < eSize && !found; e++)
        			{
        				// As a last resort the first core import ending in the name is added;
        				// unknown names stay without an import.
        				if (coreImports.get(e).endsWith(posFix))
        				{
        					found = true;
        					
        					optimizedImports.add(coreImports.get(e));
        					
        					break;
        				}
        			}
    			}
    		}
    	}
    	
    	return optimizedImports;
    }
}
