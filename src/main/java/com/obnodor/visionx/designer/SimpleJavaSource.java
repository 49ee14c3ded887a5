/*
 * Keeps a model of one Java class source (its name, super class, interfaces, imports and named
 * field instances), evaluates stored Java expressions against it and turns live values back into
 * source text. execute hands the text to an Evaluator, which tokenizes it and evaluates while
 * parsing by recursive descent. Names are looked up in the fields map first and then as classes
 * through resolveClass, which tries the imports, the own class and package, the constant classes,
 * java.lang, on-demand imports, qualified names, nested types of the super types and the archive
 * list. Calls pick the cheapest matching public constructor or method. getValueSource goes the
 * other way, preferring a field name, then a constant, then a literal or constructor form. Class
 * resolution reads the imports, constant classes and names on every call, so these should be set
 * before evaluating.
 */
package com.obnodor.visionx.designer;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jvx.rad.genui.UIColor;
import jvx.rad.genui.UIDimension;
import jvx.rad.genui.UIFont;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.UIInsets;
import jvx.rad.genui.UIPoint;
import jvx.rad.genui.UIRectangle;
import jvx.rad.genui.celleditor.UIDateCellEditor;
import jvx.rad.genui.celleditor.UINumberCellEditor;
import jvx.rad.model.ColumnView;
import jvx.rad.model.reference.ReferenceDefinition;
import jvx.rad.type.bean.BeanType;
import jvx.rad.ui.IColor;
import jvx.rad.ui.IDimension;
import jvx.rad.ui.IFont;
import jvx.rad.ui.IImage;
import jvx.rad.ui.IInsets;
import jvx.rad.ui.IPoint;
import jvx.rad.ui.IRectangle;
import jvx.rad.ui.Style;
import jvx.rad.ui.celleditor.IDateCellEditor;
import jvx.rad.ui.celleditor.INumberCellEditor;

/**
 * The {@link SimpleJavaSource} is the designer's model of one Java class source: its class name,
 * super class, interfaces, imports and the named fields with their live instances. It runs the
 * Java expressions that the design stores (constructors, initializers and property values, e.g.
 * <code>new UIButton("OK")</code>, <code>UIImage.getImage("/x.png")</code>,
 * <code>rdbOrders.getRowDefinition()</code>) against those fields, and turns values back into Java
 * source text.
 */
public class SimpleJavaSource
{
	/** the default instances by class (a missing instance is stored as {@link #NO_INSTANCE}). */
	private static final Map<Class<?>, Object> DEFAULT_INSTANCES = new HashMap<Class<?>, Object>();
	
	/** the marker for classes without a default instance. */
	private static final Object NO_INSTANCE = new Object();
	
	/** the primitive types by name. */
	private static final Map<String, Class<?>> PRIMITIVES = new HashMap<String, Class<?>>();
	
	/** the named fields with their instances, in order of definition. */
	private Map<String, Object> fields = new LinkedHashMap<String, Object>();
	
	/** the imports. */
	private List<String> imports = new ArrayList<String>();
	
	/** the classes whose public constants can be used. */
	private List<Class<?>> constantClasses = new ArrayList<Class<?>>();
	
	/** the ignored property names by class. */
	private Map<Class<?>, List<String>> ignoredProperties = new LinkedHashMap<Class<?>, List<String>>();
	
	/** the fully qualified class names of the application archives. */
	private List<String> archiveClassList;
	
	/** the class loader for resolving classes. */
	private ClassLoader classLoader;
	
	/** the fully qualified class name of the source. */
	private String className;
	
	/** the fully qualified name of the super class. */
	private String superClassName;
	
	/** the interface names. */
	private String[] interfaceNames = new String[0];
	
	/**
	 * Maps the keyword names of the primitive types, void included, so resolveClass can return
	 * them without class loading; Class.forName does not find classes by these names.
	 */
	static
	{
		PRIMITIVES.put("boolean", boolean.class);
		PRIMITIVES.put("byte", byte.class);
		PRIMITIVES.put("char", char.class);
		PRIMITIVES.put("short", short.class);
		PRIMITIVES.put("int", int.class);
		PRIMITIVES.put("long", long.class);
		PRIMITIVES.put("float", float.class);
		PRIMITIVES.put("double", double.class);
		PRIMITIVES.put("void", void.class);
	}
	
	/**
	 * Creates a new, empty {@link SimpleJavaSource}.
	 */
	public SimpleJavaSource()
	{
	}
	
	//~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
	// Static methods
	//~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
	
	/**
	 * Gets the shared default instance of a class, created with its no-argument constructor. It
	 * holds the default property values of the class.
	 * 
	 * @param pClass the class
	 * @return the default instance, or <code>null</code> if the class can not be created
	 */
	public static Object getDefaultInstance(Class<?> pClass)
	{
		if (pClass == null)
		{
			return null;
		}
		
		// Lookup and creation run under one lock on the shared cache, so each class is
		// instantiated at most once across threads. Its constructor runs while the lock is held.
		synchronized (DEFAULT_INSTANCES)
		{
			Object oInstance = DEFAULT_INSTANCES.get(pClass);
			
			if (oInstance == null)
			{
				try
				{
					// Abstract classes and interfaces are cached as NO_INSTANCE at once, without
					// trying a constructor.
					if (Modifier.isAbstract(pClass.getModifiers()) || pClass.isInterface())
					{
						oInstance = NO_INSTANCE;
					}
					else
					{
						// Only a public no-argument constructor is used. A class without one, or
						// whose constructor throws, lands in the catch below.
						Constructor<?> con = pClass.getConstructor();
						
						oInstance = con.newInstance();
					}
				}
				catch (Throwable th)
				{
					oInstance = NO_INSTANCE;
				}
				
				// Failures are cached as well, so a failing constructor is not retried. The marker
				// is needed because a null map value could not be told apart from a missing entry.
				DEFAULT_INSTANCES.put(pClass, oInstance);
			}
			
			// The marker never leaves this method; callers get null instead.
			return oInstance == NO_INSTANCE ? null : oInstance;
		}
	}
	
	//~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
	// User-defined methods
	//~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
	
	/**
	 * Sets the class loader for resolving classes.
	 * 
	 * @param pClassLoader the class loader, <code>null</code> for the loader of this class
	 */
	public void setClassLoader(ClassLoader pClassLoader)
	{
		classLoader = pClassLoader;
	}
	
	/**
	 * Gets the class loader for resolving classes.
	 * 
	 * @return the class loader
	 */
	public ClassLoader getClassLoader()
	{
		// Falls back to the loader of this class when none is set, so Class.forName in loadClass
		// never receives a null loader.
		if (classLoader == null)
		{
			return SimpleJavaSource.class.getClassLoader();
		}
		
		return classLoader;
	}
	
	/**
	 * Sets the fully qualified class names of the application archives. Simple names of these
	 * classes can be resolved by {@link #getClassByName(String, boolean)}.
	 * 
	 * @param pArchiveClassList the class names
	 */
	public void setArchiveClassList(List<String> pArchiveClassList)
	{
		// The list is stored as given, not copied, so later changes by the caller are seen by
		// resolveClass.
		archiveClassList = pArchiveClassList;
	}
	
	/**
	 * Sets the fully qualified class name of the source.
	 * 
	 * @param pClassName the class name
	 */
	public void setClassName(String pClassName)
	{
		className = pClassName;
	}
	
	/**
	 * Sets the super class name of the source.
	 * 
	 * @param pSuperClassName the super class name
	 */
	public void setSuperClassName(String pSuperClassName)
	{
		superClassName = pSuperClassName;
	}
	
	/**
	 * Sets the implemented interfaces of the source.
	 * 
	 * @param pInterfaceNames the comma separated interface names, or <code>null</code>
	 */
	public void setInterfaceNames(String pInterfaceNames)
	{
		// Blank entries are dropped, e.g. " A, ,B " gives [A, B]. Null gives an empty array, so
		// interfaceNames is never null.
		List<String> liNames = new ArrayList<String>();
		
		if (pInterfaceNames != null)
		{
			for (String sName : pInterfaceNames.split(","))
			{
				sName = sName.trim();
				
				if (sName.length() > 0)
				{
					liNames.add(sName);
				}
			}
		}
		
		interfaceNames = liNames.toArray(new String[liNames.size()]);
	}
	
	/**
	 * Adds an import (a class name or a package with <code>.*</code>). An import that is already
	 * there is not added again; nested classes may be given with their binary name.
	 * 
	 * @param pImport the import
	 */
	public void addImport(String pImport)
	{
		if (pImport == null)
		{
			return;
		}
		
		String sImport = pImport.trim();
		
		// Whole import statements are accepted too, e.g. "import a.b.C;" is stored as a.b.C.
		if (sImport.startsWith("import "))
		{
			sImport = sImport.substring(7).trim();
		}
		
		if (sImport.endsWith(";"))
		{
			sImport = sImport.substring(0, sImport.length() - 1).trim();
		}
		
		// binary names of nested classes (Outer$Inner) are imported as Outer.Inner
		sImport = sImport.replace('$', '.');
		
		// Duplicates are checked after normalizing, so "a.B$C" and "import a.B.C;" count as the
		// same import.
		if (sImport.length() > 0 && !imports.contains(sImport))
		{
			imports.add(sImport);
		}
	}
	
	/**
	 * Removes all imports.
	 */
	public void removeAllImports()
	{
		imports.clear();
	}
	
	/**
	 * Gets the imports.
	 * 
	 * @return the imports in the order they were added
	 */
	public List<String> getImports()
	{
		// Returns the live list rather than a copy, so callers can change the imports through it.
		return imports;
	}
	
	/**
	 * Adds a class whose public static fields can be used as constants (by their simple class
	 * name and, in {@link #getValueSource(Object)}, as the source of equal values).
	 * 
	 * @param pClass the class
	 */
	public void addClassWithConstants(Class<?> pClass)
	{
		if (pClass != null && !constantClasses.contains(pClass))
		{
			constantClasses.add(pClass);
		}
	}
	
	/**
	 * Sets the properties of a class (and its sub classes) that are not set by the designer.
	 * 
	 * @param pClass the class
	 * @param pPropertyNames the property names
	 */
	public void setIgnorePropertyDefinition(Class<?> pClass, List<String> pPropertyNames)
	{
		// Null removes the definition for the class. Otherwise the names are copied, so later
		// changes to the caller's list have no effect.
		if (pPropertyNames == null)
		{
			ignoredProperties.remove(pClass);
		}
		else
		{
			// A second call for the same class replaces its list; the key keeps its first position
			// in the LinkedHashMap.
			ignoredProperties.put(pClass, new ArrayList<String>(pPropertyNames));
		}
	}
	
	/**
	 * Gets whether a property of an object is ignored by an ignore definition of its class or one of
	 * its super classes or interfaces.
	 * 
	 * @param pObject the object or its class
	 * @param pPropertyName the property name
	 * @return <code>true</code> if the property is ignored
	 */
	public boolean isPropertyIgnored(Object pObject, String pPropertyName)
	{
		if (pObject == null || pPropertyName == null)
		{
			return false;
		}
		
		// A Class argument is used directly, so the check also works before any instance exists.
		Class<?> clazz = pObject instanceof Class<?> ? (Class<?>)pObject : pObject.getClass();
		
		for (Map.Entry<Class<?>, List<String>> entry : ignoredProperties.entrySet())
		{
			// isAssignableFrom makes a definition for a super class or interface apply to every
			// subtype. All definitions are scanned, and any match ignores the property.
			if (entry.getKey().isAssignableFrom(clazz) && entry.getValue().contains(pPropertyName))
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Sets the instance of a field. The field is defined even if the value is <code>null</code>.
	 * 
	 * @param pFieldName the field name
	 * @param pValue the instance
	 */
	public void setFieldValue(String pFieldName, Object pValue)
	{
		// Putting an existing name keeps its place in the definition order and only replaces the
		// instance.
		fields.put(pFieldName, pValue);
	}
	
	/**
	 * Gets the instance of a field.
	 * 
	 * @param pFieldName the field name
	 * @return the instance, or <code>null</code> if the field is not defined or has no instance
	 */
	public Object getFieldValue(String pFieldName)
	{
		return fields.get(pFieldName);
	}
	
	/**
	 * Removes a field.
	 * 
	 * @param pFieldName the field name
	 */
	public void removeField(String pFieldName)
	{
		fields.remove(pFieldName);
	}
	
	/**
	 * Gets the names of all fields in order of definition.
	 * 
	 * @return the field names
	 */
	public String[] getFieldNames()
	{
		return fields.keySet().toArray(new String[fields.size()]);
	}
	
	/**
	 * Gets the name of the field that holds an instance (the same object, not an equal one).
	 * 
	 * @param pValue the instance
	 * @return the first field name with that instance, or <code>null</code>
	 */
	public String getFieldName(Object pValue)
	{
		if (pValue == null)
		{
			return null;
		}
		
		for (Map.Entry<String, Object> entry : fields.entrySet())
		{
			// Compares by identity, so an equal but separate object is not found. When one
			// instance sits in several fields, the earliest defined name is returned.
			if (entry.getValue() == pValue)
			{
				return entry.getKey();
			}
		}
		
		return null;
	}
	
	/**
	 * Gets a class by its simple or fully qualified name; simple names are resolved through the
	 * imports, the package of the source, <code>java.lang</code> and the constant classes.
	 * 
	 * @param pClassName the class name
	 * @return the class
	 * @throws IllegalArgumentException if no class has that name
	 */
	public Class<?> getClassByName(String pClassName)
	{
		return getClassByName(pClassName, false);
	}
	
	/**
	 * Gets a class by its simple or fully qualified name; simple names are resolved through the
	 * imports, the package of the source, <code>java.lang</code>, the constant classes and, if
	 * wanted, the classes of the application archives. Primitive types and arrays (<code>[]</code>)
	 * are supported.
	 * 
	 * @param pClassName the class name
	 * @param pSearchArchives <code>true</code> to resolve simple names also by the archive class list
	 * @return the class
	 * @throws IllegalArgumentException if no class has that name
	 */
	public Class<?> getClassByName(String pClassName, boolean pSearchArchives)
	{
		Class<?> clazz = resolveClass(pClassName, pSearchArchives);
		
		if (clazz == null)
		{
			// The unchecked exception carries a ClassNotFoundException as its cause, so callers
			// need no checked handling but can still see the class name.
			throw new IllegalArgumentException("Class not found: " + pClassName, new ClassNotFoundException(pClassName));
		}
		
		return clazz;
	}
	
	/**
	 * Runs a Java expression against the fields of this source.
	 * 
	 * @param pSource the expression, e.g. <code>new UILabel("Name")</code>
	 * @return the value of the expression, or <code>null</code> for an empty source
	 * @throws IllegalArgumentException if the expression is invalid or names an unknown class
	 * @throws RuntimeException if the expression throws an exception (checked exceptions are the
	 *                          cause of the runtime exception)
	 */
	public Object execute(String pSource)
	{
		if (pSource == null)
		{
			return null;
		}
		
		String sSource = pSource.trim();
		
		// Every trailing semicolon is stripped, e.g. "new UIButton();;" is evaluated as "new
		// UIButton()".
		while (sSource.endsWith(";"))
		{
			sSource = sSource.substring(0, sSource.length() - 1).trim();
		}
		
		// Text made only of spaces and semicolons yields null, not an error.
		if (sSource.length() == 0)
		{
			return null;
		}
		
		try
		{
			// The constructor tokenizes the whole text first, so an unterminated literal fails
			// here before anything is evaluated.
			Evaluator eval = new Evaluator(sSource);
			
			// Parsing and evaluation are one pass. Calls made earlier in the expression have
			// already run when a later token fails.
			Object result = eval.parseExpression();
			
			// Tokens left after a complete expression, e.g. the b in "a b", are rejected instead
			// of ignored.
			if (!eval.isEnd())
			{
				throw new IllegalArgumentException("Unexpected '" + eval.peek().text + "' in: " + pSource);
			}
			
			// A bare type name or an unresolved name at the top level is refused by unwrap.
			return unwrap(result);
		}
		catch (RuntimeException | Error e)
		{
			// Unchecked exceptions and errors pass through unchanged, so the blocks below only
			// ever see checked exceptions.
			throw e;
		}
		catch (ClassNotFoundException cnfe)
		{
			// Raised by parseNew when the type after new does not resolve.
			throw new IllegalArgumentException("Class not found: " + cnfe.getMessage(), cnfe);
		}
		catch (Throwable th)
		{
			// Any other checked exception keeps its message and becomes the cause. Examples are
			// NoSuchMethodException from a failed lookup, or an exception thrown by a called
			// constructor or method.
			throw new RuntimeException(th.getMessage(), th);
		}
	}
	
	/**
	 * Gets the source of the constructor that creates an object of the same class.
	 * 
	 * @param pObject the object
	 * @return the constructor source, e.g. <code>new UIButton()</code>
	 */
	public String getConstructorSource(Object pObject)
	{
		if (pObject == null)
		{
			return "null";
		}
		
		// Always the no-argument form, whatever the object's state. getValueSource uses it only
		// for objects with no property changed from the default instance.
		return "new " + getTypeSource(pObject.getClass()) + "()";
	}
	
	/**
	 * Gets the Java source for a value. Constants of the constant classes are used for values
	 * that are no literals.
	 * 
	 * @param pValue the value
	 * @return the source
	 * @throws IllegalArgumentException if the value has no source representation
	 */
	public String getValueSource(Object pValue)
	{
		return getValueSource(pValue, false);
	}
	
	/**
	 * Gets the Java source for a value.
	 * 
	 * @param pValue the value
	 * @param pUseConstantsForLiterals <code>true</code> to use a constant of the constant classes
	 *                                 also for strings, numbers and characters with an equal value
	 * @return the source
	 * @throws IllegalArgumentException if the value has no source representation
	 */
	public String getValueSource(Object pValue, boolean pUseConstantsForLiterals)
	{
		if (pValue == null)
		{
			return "null";
		}
		
		// Non-literals first try the field that holds this very instance, then a constant with an
		// equal value. Literals try constants only when the flag is set, and Booleans never do.
		boolean bLiteral = pValue instanceof String || pValue instanceof Number || pValue instanceof Character || pValue instanceof Boolean; 
		
		if (!bLiteral || pUseConstantsForLiterals)
		{
			if (!bLiteral)
			{
				String sField = getFieldName(pValue);
				
				// A field name counts only if isIdentifierPath accepts it; otherwise the value
				// falls through to the constant and literal forms.
				if (sField != null && isIdentifierPath(sField))
				{
					return sField;
				}
			}
			
			if (!(pValue instanceof Boolean))
			{
				String sConstant = findConstantDefinition(pValue, false);
				
				if (sConstant != null)
				{
					return sConstant;
				}
			}
		}
		
		// Each literal form is chosen so that execute reads it back as the same wrapper type. For
		// example, Long 5 gives "5L", Short 5 gives "(short)5" (read through a primitive cast) and
		// Float 1.5 gives "1.5f".
		if (pValue instanceof String)
		{
			return quote((String)pValue, '"');
		}
		else if (pValue instanceof Character)
		{
			return quote(pValue.toString(), '\'');
		}
		else if (pValue instanceof Boolean || pValue instanceof Integer)
		{
			return pValue.toString();
		}
		else if (pValue instanceof Long)
		{
			return pValue + "L";
		}
		else if (pValue instanceof Short)
		{
			return "(short)" + pValue;
		}
		else if (pValue instanceof Byte)
		{
			return "(byte)" + pValue;
		}
		else if (pValue instanceof Float)
		{
			return pValue + "f";
		}
		else if (pValue instanceof Double)
		{
			return pValue + "d";
		}
		else if (pValue instanceof BigDecimal || pValue instanceof BigInteger)
		{
			// Big numbers are written as a constructor call on their string form, e.g. new
			// BigDecimal("1.50"), which keeps the scale.
			return "new " + getTypeSource(pValue.getClass()) + "(" + quote(pValue.toString(), '"') + ")";
		}
		else if (pValue instanceof Class<?>)
		{
			// Array classes come out as e.g. String[].class, which parsePostfix reads back through
			// its array-type branch.
			return getTypeSource((Class<?>)pValue) + ".class";
		}
		else if (pValue instanceof Enum<?>)
		{
			// getDeclaringClass names the enum type even for a constant that has its own class
			// body.
			return getTypeSource(((Enum<?>)pValue).getDeclaringClass()) + "." + ((Enum<?>)pValue).name();
		}
		else if (pValue.getClass().isArray())
		{
			// Written as an initializer, e.g. new int[] {1, 2}. Elements are converted recursively
			// with the same flag, so one element without a source fails the whole array.
			StringBuilder sb = new StringBuilder();
			
			sb.append("new ");
			sb.append(getTypeSource(pValue.getClass()));
			sb.append(" {");
			
			int iLength = Array.getLength(pValue);
			
			for (int i = 0; i < iLength; i++)
			{
				if (i > 0)
				{
					sb.append(", ");
				}
				
				sb.append(getValueSource(Array.get(pValue, i), pUseConstantsForLiterals));
			}
			
			sb.append("}");
			
			return sb.toString();
		}
		else if (pValue instanceof IColor)
		{
			IColor color = (IColor)pValue;
			
			// Opaque colours use three arguments. Any other alpha adds a fourth, e.g. alpha 128
			// gives new UIColor(r, g, b, 128).
			if (color.getAlpha() == 255)
			{
				return "new " + getTypeSource(UIColor.class) + "(" + color.getRed() + ", " + color.getGreen() + ", " + color.getBlue() + ")";
			}
			
			return "new " + getTypeSource(UIColor.class) + "(" + color.getRed() + ", " + color.getGreen() + ", " + color.getBlue() + ", " + color.getAlpha() + ")";
		}
		else if (pValue instanceof IInsets)
		{
			IInsets ins = (IInsets)pValue;
			
			// Arguments are written in the order top, left, bottom, right.
			return "new " + getTypeSource(UIInsets.class) + "(" + ins.getTop() + ", " + ins.getLeft() + ", " + ins.getBottom() + ", " + ins.getRight() + ")";
		}
		else if (pValue instanceof IDimension)
		{
			IDimension dim = (IDimension)pValue;
			
			return "new " + getTypeSource(UIDimension.class) + "(" + dim.getWidth() + ", " + dim.getHeight() + ")";
		}
		else if (pValue instanceof IPoint)
		{
			IPoint point = (IPoint)pValue;
			
			return "new " + getTypeSource(UIPoint.class) + "(" + point.getX() + ", " + point.getY() + ")";
		}
		else if (pValue instanceof IRectangle)
		{
			IRectangle rect = (IRectangle)pValue;
			
			return "new " + getTypeSource(UIRectangle.class) + "(" + rect.getX() + ", " + rect.getY() + ", " + rect.getWidth() + ", " + rect.getHeight() + ")";
		}
		else if (pValue instanceof IFont)
		{
			IFont font = (IFont)pValue;
			
			return "new " + getTypeSource(UIFont.class) + "(" + quote(font.getName(), '"') + ", " + font.getStyle() + ", " + font.getSize() + ")";
		}
		else if (pValue instanceof IImage)
		{
			// An image is written as a getImage call with its name; without a name there is
			// nothing to pass, so this fails.
			String sName = ((IImage)pValue).getImageName();
			
			if (sName == null)
			{
				throw new IllegalArgumentException("An image without name has no source!");
			}
			
			return getTypeSource(UIImage.class) + ".getImage(" + quote(sName, '"') + ")";
		}
		else if (pValue.getClass() == ReferenceDefinition.class)
		{
			// These checks compare exact classes, so subclasses of ReferenceDefinition or
			// ColumnView skip these forms and reach the default-instance check at the end. The
			// referenced data book goes through getValueSource as well, so it comes out as its
			// field name when a field holds it.
			ReferenceDefinition ref = (ReferenceDefinition)pValue;
			
			return "new " + getTypeSource(ReferenceDefinition.class) + "(" + getValueSource(ref.getColumnNames(), pUseConstantsForLiterals) + ", " 
			       + getValueSource(ref.getReferencedDataBook(), pUseConstantsForLiterals) + ", " + getValueSource(ref.getReferencedColumnNames(), pUseConstantsForLiterals) + ")";
		}
		else if (pValue.getClass() == ColumnView.class)
		{
			return "new " + getTypeSource(ColumnView.class) + "(" + getValueSource(((ColumnView)pValue).getColumnNames(), pUseConstantsForLiterals) + ")";
		}
		else if (pValue instanceof IDateCellEditor && pValue instanceof UIDateCellEditor)
		{
			// Requires both the interface and UIDateCellEditor. The format is written with the
			// literal-constants flag, so it may appear as a constant, and a null format gives the
			// no-argument constructor.
			String sFormat = ((IDateCellEditor)pValue).getDateFormat();
			
			return "new " + getTypeSource(UIDateCellEditor.class) + "(" + (sFormat == null ? "" : getValueSource(sFormat, true)) + ")";
		}
		else if (pValue instanceof INumberCellEditor && pValue instanceof UINumberCellEditor)
		{
			String sFormat = ((INumberCellEditor)pValue).getNumberFormat();
			
			return "new " + getTypeSource(UINumberCellEditor.class) + "(" + (sFormat == null ? "" : getValueSource(sFormat, true)) + ")";
		}
		else if (pValue instanceof Style)
		{
			// Each style name is quoted and the names are joined, e.g. names a and b give new
			// Style("a", "b").
			return "new " + getTypeSource(Style.class) + "(" + String.join(", ", Arrays.stream(((Style)pValue).getStyleNames()).map(sName -> quote(sName, '"')).toArray(String[]::new)) + ")";
		}
		
		// An object that equals a new instance of its class is created by its constructor.
		Object oDefault = getDefaultInstance(pValue.getClass());
		
		// The cached default instance itself is excluded, and so is any object with a changed
		// property. Everything else of a creatable class is written as new X().
		if (oDefault != null && oDefault != pValue && getChangedPropertyNames(pValue).isEmpty())
		{
			return getConstructorSource(pValue);
		}
		
		throw new IllegalArgumentException("No source for value " + pValue + " (" + pValue.getClass().getName() + ")");
	}
	
	/**
	 * Gets the Java source of the current value of a property.
	 * 
	 * @param pObject the object
	 * @param pPropertyName the property name
	 * @return the source of the property value
	 * @throws IllegalArgumentException if the property does not exist or its value has no source
	 */
	public String getPropertyValueSource(Object pObject, String pPropertyName)
	{
		// BeanType reads properties by position, so the name is turned into its index first.
		BeanType type = BeanType.getBeanType(pObject);
		
		int iIndex = Arrays.asList(type.getPropertyNames()).indexOf(pPropertyName);
		
		if (iIndex < 0)
		{
			throw new IllegalArgumentException("Property " + pPropertyName + " does not exist in " + pObject.getClass().getName());
		}
		
		return getValueSource(type.get(pObject, iIndex));
	}
	
	/**
	 * Gets the names of the properties (with getter and setter) whose values differ from the values
	 * of the default instance of the object's class.
	 * 
	 * @param pObject the object
	 * @return a new, changeable list of property names
	 */
	public List<String> getChangedPropertyNames(Object pObject)
	{
		List<String> liChanged = new ArrayList<String>();
		
		if (pObject == null)
		{
			return liChanged;
		}
		
		BeanType type = BeanType.getBeanType(pObject);
		// The default is null for classes that can't be created; then every property that has a
		// value, is not the object itself and is reported as set counts as changed.
		Object oDefault = getDefaultInstance(pObject.getClass());
		
		String[] sNames = type.getPropertyNames();
		
		for (int i = 0; i < sNames.length; i++)
		{
			Object oValue;
			
			try
			{
				oValue = type.get(pObject, i);
			}
			catch (RuntimeException re)
			{
				// A getter that throws on the object leaves the property out of the result
				// entirely.
				continue;
			}
			
			Object oDefaultValue = null;
			
			if (oDefault != null)
			{
				try
				{
					oDefaultValue = type.get(oDefault, i);
				}
				catch (RuntimeException re)
				{
					// A getter that throws on the default instance is treated as a null default.
					oDefaultValue = null;
				}
			}
			
			// a property that refers to the object itself, as its default refers to the default (UIComponent), is not changed,
			// nor one that the object reports as not set (the calculated preferred size of a component) or transient (its parent)
			if (!Arrays.deepEquals(new Object[] {oValue}, new Object[] {oDefaultValue}) && (oValue != pObject || oDefaultValue != oDefault)
				&& isPropertySet(pObject, sNames[i]))
			{
				// Reached when the values differ under Arrays.deepEquals on one-element wrappers,
				// which compares arrays by content (two new int[] {1, 2} are equal) and handles
				// nulls. The pair must also not point at itself on both sides, and isPropertySet
				// must agree.
				liChanged.add(sNames[i]);
			}
		}
		
		return liChanged;
	}
	
	/**
	 * Gets whether a property is set, if the object tells it with <code>is&lt;Property&gt;Set</code> (as
	 * <code>isPreferredSizeSet</code> of a component). A transient property (<code>java.beans.Transient</code>,
	 * as the parent and bounds of a component) is not set, as for the encoders of <code>java.beans</code>.
	 * 
	 * @param pObject the object
	 * @param pPropertyName the property name
	 * @return <code>false</code> if the object reports the property as not set or it is transient, otherwise <code>true</code>
	 */
	private static boolean isPropertySet(Object pObject, String pPropertyName)
	{
		try
		{
			// The Introspector records a @Transient annotation on an accessor as the descriptor
			// attribute "transient", which is read here.
			for (PropertyDescriptor desc : Introspector.getBeanInfo(pObject.getClass()).getPropertyDescriptors())
			{
				if (desc.getName().equals(pPropertyName) && Boolean.TRUE.equals(desc.getValue("transient")))
				{
					return false;
				}
			}
			
			// Builds e.g. isPreferredSizeSet from preferredSize. getMethod finds only public
			// methods, and a missing one throws into the catch, so the property counts as set; an
			// empty name does the same through charAt.
			Method method = pObject.getClass().getMethod("is" + Character.toUpperCase(pPropertyName.charAt(0)) + pPropertyName.substring(1) + "Set");
			
			// Only an explicit false means not set; null or any other result counts as set.
			return !Boolean.FALSE.equals(method.invoke(pObject));
		}
		catch (Exception e)
		{
			return true;
		}
	}
	
	/**
	 * Finds a public static field of the constant classes, the imports or the super class that
	 * holds a value.
	 * 
	 * @param pValue the value
	 * @param pSameInstance <code>true</code> if the constant must hold the same instance,
	 *                      <code>false</code> if an equal value is enough
	 * @return the constant source, e.g. <code>UIColor.red</code>, or <code>null</code>
	 */
	public String findConstantDefinition(Object pValue, boolean pSameInstance)
	{
		if (pValue == null)
		{
			return null;
		}
		
		for (Class<?> clazz : constantClasses)
		{
			// getFields returns all public fields, inherited ones included. A constant is named by
			// its declaring class, not by the constant class that was searched.
			for (Field field : clazz.getFields())
			{
				int iModifiers = field.getModifiers();
				
				// Only static final fields count, so a changeable static field is never written as
				// a constant.
				if (Modifier.isStatic(iModifiers) && Modifier.isFinal(iModifiers))
				{
					try
					{
						Object oConstant = field.get(null);
						
						// a component's colour (of its toolkit) equals the UIColor constant of the same value
						if (oConstant == pValue || (!pSameInstance && oConstant != null 
								&& (oConstant.getClass() == pValue.getClass() || oConstant instanceof IColor) && oConstant.equals(pValue)))
						{
							// The first match in the order the classes were added wins, so when
							// two classes hold equal values the earlier one decides.
							return getTypeSource(field.getDeclaringClass()) + "." + field.getName();
						}
					}
					catch (Exception e)
					{
						// not readable, try next
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Gets the source name of a type: the simple name if it resolves to the same class, else the
	 * canonical name.
	 * 
	 * @param pClass the class
	 * @return the source name
	 */
	private String getTypeSource(Class<?> pClass)
	{
		if (pClass.isArray())
		{
			return getTypeSource(pClass.getComponentType()) + "[]";
		}
		
		if (pClass.isPrimitive())
		{
			return pClass.getName();
		}
		
		// The simple name is used only if resolving it gives back this very class. A name that an
		// import or the own package maps to another class falls back to a qualified form.
		if (pClass.getSimpleName().length() > 0 && resolveClass(pClass.getSimpleName(), false) == pClass)
		{
			// a class with constants is known by its simple name, the source needs its import
			if (constantClasses.contains(pClass))
			{
				// A constant class resolves by simple name through its own lookup step even
				// without an import. Adding it here puts it in the import list whenever such a
				// name is written out.
				addImport(pClass.getName());
			}
			
			return pClass.getSimpleName();
		}
		
		// Nested classes are written through their enclosing class, e.g. Outer.Inner. The
		// recursion lets the outer part be a simple name itself.
		if (pClass.getEnclosingClass() != null && pClass.getSimpleName().length() > 0)
		{
			return getTypeSource(pClass.getEnclosingClass()) + "." + pClass.getSimpleName();
		}
		
		String sName = pClass.getCanonicalName();
		
		// A class without a canonical name, such as an anonymous one, is written with its binary
		// name.
		return sName == null ? pClass.getName() : sName;
	}
	
	/**
	 * Gets whether a field name is a plain identifier path that can be used as an expression.
	 * 
	 * @param pName the field name
	 * @return <code>true</code> if the name is usable as source
	 */
	private static boolean isIdentifierPath(String pName)
	{
		// Tabs and line breaks are turned into spaces first, so "new" followed by any of them is
		// also caught.
		return !pName.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ').contains("new ");
	}
	
	/**
	 * Quotes a text as Java literal.
	 * 
	 * @param pText the text
	 * @param pQuote the quote character
	 * @return the literal
	 */
	private static String quote(String pText, char pQuote)
	{
		StringBuilder sb = new StringBuilder();
		
		sb.append(pQuote);
		
		for (int i = 0; i < pText.length(); i++)
		{
			char ch = pText.charAt(i);
			
			// The escapes follow Java literal syntax, matching what the tokenizer of Evaluator
			// reads back.
			switch (ch)
			{
				case '\n':
					sb.append("\\n");
					break;
				case '\r':
					sb.append("\\r");
					break;
				case '\t':
					sb.append("\\t");
					break;
				case '\b':
					sb.append("\\b");
					break;
				case '\f':
					sb.append("\\f");
					break;
				case '\\':
					sb.append("\\\\");
					break;
				case '"':
				case '\'':
					// Only the quote character in use is escaped, e.g. a ' inside a double-quoted
					// string stays as is.
					if (ch == pQuote)
					{
						sb.append('\\');
					}
					sb.append(ch);
					break;
				default:
					if (ch < 0x20)
					{
						sb.append(String.format("\\u%04x", Integer.valueOf(ch)));
					}
					else
					{
						sb.append(ch);
					}
			}
		}
		
		sb.append(pQuote);
		
		return sb.toString();
	}
	
	/**
	 * Loads a class by its fully qualified (binary or canonical) name.
	 * 
	 * @param pName the name
	 * @return the class or <code>null</code>
	 */
	private Class<?> loadClass(String pName)
	{
		String sName = pName;
		
		// Each failure turns the last remaining dot into $ and tries again. For example,
		// a.b.Outer.Inner is tried next as a.b.Outer$Inner and then as a.b$Outer$Inner, until a
		// load succeeds or no dot is left.
		while (true)
		{
			try
			{
				// initialize is false, so loading a class here does not run its static
				// initializers.
				return Class.forName(sName, false, getClassLoader());
			}
			catch (ClassNotFoundException | NoClassDefFoundError e)
			{
				// nested class: replace the last '.' with '$'
				int iPos = sName.lastIndexOf('.');
				
				// This also stops on a name that starts with its only dot.
				if (iPos <= 0)
				{
					return null;
				}
				
				sName = sName.substring(0, iPos) + "$" + sName.substring(iPos + 1);
			}
			catch (Throwable th)
			{
				// Any other load failure, e.g. a linkage error, ends the search with null.
				return null;
			}
		}
	}
	
	/**
	 * Resolves a class name.
	 * 
	 * @param pName the simple or qualified name, primitive type or array type
	 * @param pSearchArchives whether simple names are searched in the archive class list
	 * @return the class or <code>null</code>
	 */
	private Class<?> resolveClass(String pName, boolean pSearchArchives)
	{
		if (pName == null)
		{
			return null;
		}
		
		String sName = pName.trim();
		
		// Array suffixes are stripped one pair at a time, e.g. int[][] resolves int, then builds
		// int[] and int[][].
		if (sName.endsWith("[]"))
		{
			Class<?> component = resolveClass(sName.substring(0, sName.length() - 2), pSearchArchives);
			
			return component == null ? null : Array.newInstance(component, 0).getClass();
		}
		
		if (sName.length() == 0)
		{
			return null;
		}
		
		Class<?> primitive = PRIMITIVES.get(sName);
		
		if (primitive != null)
		{
			return primitive;
		}
		
		int iDot = sName.indexOf('.');
		
		// Only the first segment is matched against imports and class names. The rest, e.g. .Entry
		// in Map.Entry, is appended to the matched prefix.
		String sFirst = iDot < 0 ? sName : sName.substring(0, iDot);
		String sRest = iDot < 0 ? "" : sName.substring(iDot);
		
		// single type imports
		for (String sImport : imports)
		{
			// An import matches when its last segment equals the first segment, e.g. import
			// a.b.Map makes Map.Entry try a.b.Map.Entry. loadClass then turns that into
			// a.b.Map$Entry.
			if (sImport.equals(sFirst) || sImport.endsWith("." + sFirst))
			{
				Class<?> clazz = loadClass(sImport + sRest);
				
				if (clazz != null)
				{
					return clazz;
				}
			}
		}
		
		// the class itself and its package
		if (className != null)
		{
			// The source's own class name works like a single type import, so its nested types
			// resolve by Outer.Inner.
			if (className.equals(sFirst) || className.endsWith("." + sFirst))
			{
				Class<?> clazz = loadClass(className + sRest);
				
				if (clazz != null)
				{
					return clazz;
				}
			}
			
			int iPos = className.lastIndexOf('.');
			
			if (iPos > 0)
			{
				// Same package: the whole name, dots included, is appended to the package prefix.
				Class<?> clazz = loadClass(className.substring(0, iPos + 1) + sName);
				
				if (clazz != null)
				{
					return clazz;
				}
			}
		}
		
		// constant classes
		for (Class<?> clazz : constantClasses)
		{
			// Constant classes act like implicit imports of their simple names.
			if (clazz.getSimpleName().equals(sFirst))
			{
				Class<?> found = loadClass(clazz.getName() + sRest);
				
				if (found != null)
				{
					return found;
				}
			}
		}
		
		// java.lang and on demand imports
		Class<?> clazz = loadClass("java.lang." + sName);
		
		if (clazz != null)
		{
			return clazz;
		}
		
		// On-demand imports are tried only after java.lang, so a java.lang class wins over a class
		// of the same name in an imported package.
		for (String sImport : imports)
		{
			if (sImport.endsWith(".*"))
			{
				// Only the * is cut off and the dot stays, e.g. a.b.* with Foo gives a.b.Foo.
				clazz = loadClass(sImport.substring(0, sImport.length() - 1) + sName);
				
				if (clazz != null)
				{
					return clazz;
				}
			}
		}
		
		// fully qualified
		if (iDot > 0)
		{
			// A dotted name that matched nothing above is tried as fully qualified.
			clazz = loadClass(sName);
			
			if (clazz != null)
			{
				return clazz;
			}
		}
		
		// nested classes of the super class and interfaces
		if (iDot < 0)
		{
			// Simple names only. Public member classes of the super class and then of each
			// interface are searched; getClasses includes inherited public member classes.
			List<String> liOuter = new ArrayList<String>();
			
			if (superClassName != null)
			{
				liOuter.add(superClassName);
			}
			
			liOuter.addAll(Arrays.asList(interfaceNames));
			
			for (String sOuter : liOuter)
			{
				// A scope with the very name being searched is skipped, which keeps resolveClass
				// from recursing into itself with the same name.
				Class<?> outer = sOuter.equals(sName) ? null : resolveClass(sOuter, false);
				
				if (outer != null)
				{
					for (Class<?> inner : outer.getClasses())
					{
						if (inner.getSimpleName().equals(sName))
						{
							return inner;
						}
					}
				}
			}
		}
		
		// The archive list comes last and only on request. Entries match by their last segment
		// after a dot or $, and are loaded with $ turned into dots.
		if (pSearchArchives && archiveClassList != null)
		{
			for (String sClass : archiveClassList)
			{
				if (sClass.equals(sFirst) || sClass.endsWith("." + sFirst) || sClass.endsWith("$" + sFirst))
				{
					clazz = loadClass(sClass.replace('$', '.') + sRest);
					
					if (clazz != null)
					{
						return clazz;
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Gets the value of an evaluation result (references to types and packages are no values).
	 * 
	 * @param pResult the result
	 * @return the value
	 */
	private static Object unwrap(Object pResult)
	{
		// TypeRef and PackageRef are intermediate results of name parsing. Every place that needs
		// a real value passes results through here, so using a type or an unresolved name as a
		// value fails at that point.
		if (pResult instanceof TypeRef)
		{
			throw new IllegalArgumentException("Type " + ((TypeRef)pResult).type.getName() + " is no value!");
		}
		else if (pResult instanceof PackageRef)
		{
			throw new IllegalArgumentException("Unknown name: " + ((PackageRef)pResult).name);
		}
		
		return pResult;
	}
	
	/**
	 * Gets the wrapper class of a primitive type.
	 * 
	 * @param pClass the class
	 * @return the wrapper class or the class itself
	 */
	private static Class<?> box(Class<?> pClass)
	{
		if (!pClass.isPrimitive())
		{
			return pClass;
		}
		if (pClass == int.class)
		{
			return Integer.class;
		}
		if (pClass == long.class)
		{
			return Long.class;
		}
		if (pClass == double.class)
		{
			return Double.class;
		}
		if (pClass == float.class)
		{
			return Float.class;
		}
		if (pClass == boolean.class)
		{
			return Boolean.class;
		}
		if (pClass == char.class)
		{
			return Character.class;
		}
		if (pClass == short.class)
		{
			return Short.class;
		}
		if (pClass == byte.class)
		{
			return Byte.class;
		}
		// Only void reaches this line, as the other eight primitives are handled above.
		return Void.class;
	}
	
	/**
	 * Gets the rank of a numeric wrapper type for widening, or -1.
	 * 
	 * @param pClass the wrapper class
	 * @return the rank
	 */
	private static int numericRank(Class<?> pClass)
	{
		if (pClass == Byte.class)
		{
			return 1;
		}
		// char shares rank 2 with short; matchCost keeps a char from widening below int by a
		// separate rule.
		if (pClass == Short.class || pClass == Character.class)
		{
			return 2;
		}
		if (pClass == Integer.class)
		{
			return 3;
		}
		if (pClass == Long.class)
		{
			return 4;
		}
		if (pClass == Float.class)
		{
			return 5;
		}
		if (pClass == Double.class)
		{
			return 6;
		}
		return -1;
	}
	
	/**
	 * Gets how well a value matches a parameter type.
	 * 
	 * @param pType the parameter type
	 * @param pValue the value
	 * @return -1 if it does not match, 0 for an exact match, greater values for conversions
	 */
	private static int matchCost(Class<?> pType, Object pValue)
	{
		if (pValue == null)
		{
			// Null matches any reference parameter at cost 1 and no primitive one.
			return pType.isPrimitive() ? -1 : 1;
		}
		
		Class<?> boxed = box(pType);
		
		// Exact when the boxed parameter type is the value's class, so both int and Integer take
		// an Integer at cost 0.
		if (boxed == pValue.getClass())
		{
			return 0;
		}
		// A subclass or interface match costs 1.
		if (boxed.isInstance(pValue))
		{
			return 1;
		}
		
		int iFrom = numericRank(pValue.getClass());
		int iTo = numericRank(boxed);
		
		// Widening only targets primitive parameters, and the cost grows with the rank distance.
		// For example, an Integer costs 1 + 6 - 3 = 4 for a double parameter and 2 for a long one.
		// A Character needs at least int, and a boxed parameter such as Double takes no Integer.
		if (pType.isPrimitive() && iFrom > 0 && iTo > iFrom && !(pValue instanceof Character && iTo < 3))
		{
			return 1 + iTo - iFrom;
		}
		
		return -1;
	}
	
	/**
	 * Converts a value to a (primitive) type.
	 * 
	 * @param pType the target type
	 * @param pValue the value
	 * @return the converted value
	 */
	private static Object convert(Class<?> pType, Object pValue)
	{
		// Reference parameters get the value unchanged, except the numeric wrapper types Byte to
		// Double, which convert like their primitives.
		if (pValue == null || !pType.isPrimitive() && !(Number.class.isAssignableFrom(pType) && numericRank(pType) > 0))
		{
			return pValue;
		}
		
		Class<?> boxed = box(pType);
		
		if (boxed.isInstance(pValue))
		{
			return pValue;
		}
		
		Number num;
		
		// A char converts through its code, e.g. 'A' for a long parameter gives Long 65.
		if (pValue instanceof Character)
		{
			num = Integer.valueOf(((Character)pValue).charValue());
		}
		else if (pValue instanceof Number)
		{
			num = (Number)pValue;
		}
		else
		{
			// Non-numeric values, e.g. a Boolean, are returned as they are.
			return pValue;
		}
		
		if (boxed == Integer.class)
		{
			return Integer.valueOf(num.intValue());
		}
		if (boxed == Long.class)
		{
			return Long.valueOf(num.longValue());
		}
		if (boxed == Double.class)
		{
			return Double.valueOf(num.doubleValue());
		}
		if (boxed == Float.class)
		{
			return Float.valueOf(num.floatValue());
		}
		if (boxed == Short.class)
		{
			return Short.valueOf(num.shortValue());
		}
		if (boxed == Byte.class)
		{
			return Byte.valueOf(num.byteValue());
		}
		if (boxed == Character.class)
		{
			// Narrowing to char keeps the low 16 bits of the int value.
			return Character.valueOf((char)num.intValue());
		}
		return pValue;
	}
	
	/**
	 * Prepares the arguments of a call for a method or constructor.
	 * 
	 * @param pExecutable the method or constructor
	 * @param pArgs the arguments
	 * @return the converted arguments, or <code>null</code> if they don't match
	 */
	private static Object[] prepareArguments(Executable pExecutable, Object[] pArgs)
	{
		Class<?>[] types = pExecutable.getParameterTypes();
		
		// The fixed-arity match is tried first, so a varargs method also accepts a ready array in
		// the last position when the counts match.
		if (types.length == pArgs.length)
		{
			boolean bMatch = true;
			
			for (int i = 0; i < types.length && bMatch; i++)
			{
				bMatch = matchCost(types[i], pArgs[i]) >= 0;
			}
			
			if (bMatch)
			{
				Object[] result = new Object[pArgs.length];
				
				for (int i = 0; i < types.length; i++)
				{
					result[i] = convert(types[i], pArgs[i]);
				}
				
				return result;
			}
		}
		
		// Otherwise the trailing arguments are packed for varargs. For example, f(String,
		// Object...) with ("a", 1, 2) gets ["a", Object[] {1, 2}], and with only "a" the array is
		// empty.
		if (pExecutable.isVarArgs() && pArgs.length >= types.length - 1)
		{
			Class<?> component = types[types.length - 1].getComponentType();
			
			Object[] result = new Object[types.length];
			
			for (int i = 0; i < types.length - 1; i++)
			{
				if (matchCost(types[i], pArgs[i]) < 0)
				{
					return null;
				}
				
				result[i] = convert(types[i], pArgs[i]);
			}
			
			Object varArgs = Array.newInstance(component, pArgs.length - types.length + 1);
			
			for (int i = types.length - 1, j = 0; i < pArgs.length; i++, j++)
			{
				if (matchCost(component, pArgs[i]) < 0)
				{
					return null;
				}
				
				Array.set(varArgs, j, convert(component, pArgs[i]));
			}
			
			result[types.length - 1] = varArgs;
			
			return result;
		}
		
		return null;
	}
	
	/**
	 * Gets the total cost of a call.
	 * 
	 * @param pExecutable the method or constructor
	 * @param pArgs the arguments
	 * @return the cost
	 */
	private static int callCost(Executable pExecutable, Object[] pArgs)
	{
		Class<?>[] types = pExecutable.getParameterTypes();
		
		// A varargs candidate whose argument count differs from its parameter count costs 100
		// extra. Argument costs are summed over the positions both lists share, and negative costs
		// count as 0.
		int iCost = pExecutable.isVarArgs() && types.length != pArgs.length ? 100 : 0;
		
		for (int i = 0; i < Math.min(types.length, pArgs.length); i++)
		{
			iCost += Math.max(0, matchCost(types[i], pArgs[i]));
		}
		
		return iCost;
	}
	
	/**
	 * Creates an instance of a class.
	 * 
	 * @param pClass the class
	 * @param pArgs the constructor arguments
	 * @return the instance
	 * @throws Throwable if no constructor matches or the constructor fails
	 */
	private static Object construct(Class<?> pClass, Object[] pArgs) throws Throwable
	{
		Constructor<?> best = null;
		Object[] bestArgs = null;
		int iBestCost = Integer.MAX_VALUE;
		
		// getConstructors lists only public constructors. A later candidate replaces the best only
		// when it is strictly cheaper, so the first of equal-cost candidates wins.
		for (Constructor<?> con : pClass.getConstructors())
		{
			Object[] args = prepareArguments(con, pArgs);
			
			if (args != null)
			{
				int iCost = callCost(con, pArgs);
				
				if (iCost < iBestCost)
				{
					best = con;
					bestArgs = args;
					iBestCost = iCost;
				}
			}
		}
		
		if (best == null)
		{
			// This is a checked exception, which execute wraps in a RuntimeException.
			throw new NoSuchMethodException("No constructor of " + pClass.getName() + " for " + pArgs.length + " arguments!");
		}
		
		try
		{
			return best.newInstance(bestArgs);
		}
		catch (InvocationTargetException ite)
		{
			// The reflection wrapper is removed, so the constructor's own exception reaches
			// execute.
			throw ite.getCause();
		}
	}
	
	/**
	 * Calls a method.
	 * 
	 * @param pClass the class whose methods are searched
	 * @param pTarget the object or <code>null</code> for static methods
	 * @param pName the method name
	 * @param pArgs the arguments
	 * @return the result
	 * @throws Throwable if no method matches or the method fails
	 */
	private static Object invoke(Class<?> pClass, Object pTarget, String pName, Object[] pArgs) throws Throwable
	{
		Method best = null;
		Object[] bestArgs = null;
		int iBestCost = Integer.MAX_VALUE;
		
		for (Method method : pClass.getMethods())
		{
			// Instance methods are candidates only when there is a target; static methods are
			// candidates in both cases.
			if (method.getName().equals(pName) && (pTarget != null || Modifier.isStatic(method.getModifiers())))
			{
				Object[] args = prepareArguments(method, pArgs);
				
				if (args != null)
				{
					int iCost = callCost(method, pArgs);
					
					if (iCost < iBestCost)
					{
						best = method;
						bestArgs = args;
						iBestCost = iCost;
					}
				}
			}
		}
		
		if (best == null)
		{
			throw new NoSuchMethodException("No method " + pName + " of " + pClass.getName() + " for " + pArgs.length + " arguments!");
		}
		
		// Method.invoke refuses a public method of a non-public declaring class from outside its
		// package, so access is requested first. trySetAccessible returns false instead of
		// throwing when it can't.
		if (!Modifier.isPublic(best.getDeclaringClass().getModifiers()))
		{
			best.trySetAccessible();
		}
		
		try
		{
			return best.invoke(pTarget, bestArgs);
		}
		catch (InvocationTargetException ite)
		{
			throw ite.getCause();
		}
	}
	
	/**
	 * Gets a public field value.
	 * 
	 * @param pClass the class
	 * @param pTarget the object or <code>null</code> for static fields
	 * @param pName the field name
	 * @return the field or <code>null</code> if not found
	 */
	private static Field findField(Class<?> pClass, Object pTarget, String pName)
	{
		try
		{
			// getField finds public fields only, inherited ones included. An instance field is
			// returned only when there is a target.
			Field field = pClass.getField(pName);
			
			if (pTarget != null || Modifier.isStatic(field.getModifiers()))
			{
				return field;
			}
		}
		catch (NoSuchFieldException e)
		{
			// not found
		}
		
		return null;
	}
	
	//****************************************************************************************
	// Subclass definition
	//****************************************************************************************
	
	/**
	 * A reference to a type (for static member access).
	 */
	private static final class TypeRef
	{
		/** the type. */
		private Class<?> type;
		
		/**
		 * Creates a new type reference.
		 * 
		 * @param pType the type
		 */
		private TypeRef(Class<?> pType)
		{
			type = pType;
		}
	}
	
	/**
	 * A reference to a (part of a) package name.
	 */
	private static final class PackageRef
	{
		/** the name. */
		private String name;
		
		/**
		 * Creates a new package reference.
		 * 
		 * @param pName the name
		 */
		private PackageRef(String pName)
		{
			name = pName;
		}
	}
	
	/**
	 * A token of an expression.
	 */
	private static final class Token
	{
		/** token kinds. */
		private static final int IDENT = 0, NUMBER = 1, STRING = 2, CHAR = 3, SYMBOL = 4, END = 5;
		
		/** the kind. */
		private int kind;
		
		/** the source text (the unescaped text for strings and chars). */
		private String text;
		
		/**
		 * Creates a new token.
		 * 
		 * @param pKind the kind
		 * @param pText the text
		 */
		private Token(int pKind, String pText)
		{
			kind = pKind;
			text = pText;
		}
		
		/**
		 * Gets whether this is the given symbol.
		 * 
		 * @param pSymbol the symbol
		 * @return <code>true</code> if it is the symbol
		 */
		private boolean is(String pSymbol)
		{
			return kind == SYMBOL && text.equals(pSymbol);
		}
		
		/**
		 * Gets whether this is the given identifier or keyword.
		 * 
		 * @param pName the name
		 * @return <code>true</code> if it is the name
		 */
		private boolean isIdent(String pName)
		{
			return kind == IDENT && text.equals(pName);
		}
	}
	
	/**
	 * The {@link Evaluator} parses one expression and evaluates it while parsing.
	 */
	private final class Evaluator
	{
		/** the tokens. */
		private List<Token> tokens = new ArrayList<Token>();
		
		/** the current position. */
		private int pos = 0;
		
		/**
		 * Creates a new evaluator.
		 * 
		 * @param pSource the expression
		 */
		private Evaluator(String pSource)
		{
			// All tokens are built up front and an END token is appended, so the parser can always
			// peek one token.
			tokenize(pSource);
		}
		
		/**
		 * Splits the source into tokens.
		 * 
		 * @param pSource the source
		 */
		private void tokenize(String pSource)
		{
			int i = 0;
			int iLength = pSource.length();
			
			while (i < iLength)
			{
				char ch = pSource.charAt(i);
				
				if (Character.isWhitespace(ch))
				{
					i++;
				}
				else if (Character.isJavaIdentifierStart(ch))
				{
					int iStart = i;
					
					while (i < iLength && Character.isJavaIdentifierPart(pSource.charAt(i)))
					{
						i++;
					}
					
					// Keywords such as new, null and true are IDENT tokens as well; parseName
					// tells them apart.
					tokens.add(new Token(Token.IDENT, pSource.substring(iStart, i)));
				}
				else if (Character.isDigit(ch) || (ch == '.' && i + 1 < iLength && Character.isDigit(pSource.charAt(i + 1))))
				{
					// A number may start with a dot when a digit follows, e.g. .5; otherwise the
					// dot becomes a member-access symbol.
					int iStart = i;
					
					if (ch == '0' && i + 1 < iLength && (pSource.charAt(i + 1) == 'x' || pSource.charAt(i + 1) == 'X'))
					{
						// After 0x only hex digits and underscores are consumed, so a hex literal
						// never takes the exponent branch.
						i += 2;
						
						while (i < iLength && (Character.digit(pSource.charAt(i), 16) >= 0 || pSource.charAt(i) == '_'))
						{
							i++;
						}
					}
					else
					{
						// The decimal part takes digits, dots, underscores and e/E, and a sign
						// only right after e or E. So 1.5e-3 is one token, while 1-3 is three.
						while (i < iLength && (Character.isDigit(pSource.charAt(i)) || pSource.charAt(i) == '.' || pSource.charAt(i) == '_'
								|| ((pSource.charAt(i) == 'e' || pSource.charAt(i) == 'E'))
								|| ((pSource.charAt(i) == '+' || pSource.charAt(i) == '-') && (pSource.charAt(i - 1) == 'e' || pSource.charAt(i - 1) == 'E'))))
						{
							i++;
						}
					}
					
					// At most one type suffix is taken, so 10L and 2.5f are single tokens.
					if (i < iLength && "lLfFdD".indexOf(pSource.charAt(i)) >= 0)
					{
						i++;
					}
					
					tokens.add(new Token(Token.NUMBER, pSource.substring(iStart, i)));
				}
				else if (ch == '"' || ch == '\'')
				{
					StringBuilder sb = new StringBuilder();
					
					i++;
					
					while (i < iLength && pSource.charAt(i) != ch)
					{
						char c = pSource.charAt(i++);
						
						if (c == '\\' && i < iLength)
						{
							char esc = pSource.charAt(i++);
							
							switch (esc)
							{
								case 'n':
									sb.append('\n');
									break;
								case 't':
									sb.append('\t');
									break;
								case 'r':
									sb.append('\r');
									break;
								case 'b':
									sb.append('\b');
									break;
								case 'f':
									sb.append('\f');
									break;
								// \s stands for a space, as in Java.
								case 's':
									sb.append(' ');
									break;
								case 'u':
									while (i < iLength && pSource.charAt(i) == 'u')
									{
										i++;
									}
									sb.append((char)Integer.parseInt(pSource.substring(i, i + 4), 16));
									i += 4;
									break;
								default:
									// Octal escapes take up to three digits counting the first,
									// e.g. \101 reads three digits and \0 reads one.
									if (esc >= '0' && esc <= '7')
									{
										int iStart = i - 1;
										
										while (i < iLength && i - iStart < 3 && pSource.charAt(i) >= '0' && pSource.charAt(i) <= '7')
										{
											i++;
										}
										
										sb.append((char)Integer.parseInt(pSource.substring(iStart, i), 8));
									}
									else
									{
										// Any other escaped character stands for itself, which
										// covers backslash and both quote characters.
										sb.append(esc);
									}
							}
						}
						else
						{
							sb.append(c);
						}
					}
					
					// The loop also ends at the end of the source; reaching it without a closing
					// quote is an error.
					if (i >= iLength)
					{
						throw new IllegalArgumentException("Unterminated literal in: " + pSource);
					}
					
					i++;
					
					// A char token holds the full unescaped text; parsePrimary uses only its first
					// character.
					tokens.add(new Token(ch == '"' ? Token.STRING : Token.CHAR, sb.toString()));
				}
				else
				{
					String sSymbol = null;
					
					// Two-character operators are checked before falling back to one character, so
					// <= is one token. >> is one token too, which skipTypeArguments counts as two
					// closing brackets.
					for (String sOp : new String[] {"==", "!=", "<=", ">=", "&&", "||", "<<", ">>"})
					{
						if (pSource.startsWith(sOp, i))
						{
							sSymbol = sOp;
							break;
						}
					}
					
					if (sSymbol == null)
					{
						sSymbol = String.valueOf(ch);
					}
					
					i += sSymbol.length();
					
					tokens.add(new Token(Token.SYMBOL, sSymbol));
				}
			}
			
			tokens.add(new Token(Token.END, ""));
		}
		
		/**
		 * Gets whether all tokens were used.
		 * 
		 * @return <code>true</code> at the end
		 */
		private boolean isEnd()
		{
			return peek().kind == Token.END;
		}
		
		/**
		 * Gets the current token.
		 * 
		 * @return the token
		 */
		private Token peek()
		{
			return tokens.get(pos);
		}
		
		/**
		 * Gets a token ahead.
		 * 
		 * @param pOffset the offset
		 * @return the token
		 */
		private Token peek(int pOffset)
		{
			// Offsets past the end are clamped to the END token.
			return tokens.get(Math.min(pos + pOffset, tokens.size() - 1));
		}
		
		/**
		 * Gets the current token and moves on.
		 * 
		 * @return the token
		 */
		private Token next()
		{
			Token token = tokens.get(pos);
			
			// next never moves past END, so reading at the end keeps returning it.
			if (token.kind != Token.END)
			{
				pos++;
			}
			
			return token;
		}
		
		/**
		 * Moves on if the current token is the symbol.
		 * 
		 * @param pSymbol the symbol
		 * @return <code>true</code> if the symbol was there
		 */
		private boolean accept(String pSymbol)
		{
			if (peek().is(pSymbol))
			{
				pos++;
				
				return true;
			}
			
			return false;
		}
		
		/**
		 * Expects a symbol.
		 * 
		 * @param pSymbol the symbol
		 */
		private void expect(String pSymbol)
		{
			if (!accept(pSymbol))
			{
				throw new IllegalArgumentException("'" + pSymbol + "' expected but '" + peek().text + "' found!");
			}
		}
		
		/**
		 * Expects an identifier.
		 * 
		 * @return the identifier
		 */
		private String expectIdent()
		{
			Token token = next();
			
			if (token.kind != Token.IDENT)
			{
				throw new IllegalArgumentException("Identifier expected but '" + token.text + "' found!");
			}
			
			return token.text;
		}
		
		/**
		 * Parses an expression (with the conditional operator).
		 * 
		 * @return the value
		 * @throws Throwable if evaluation fails
		 */
		private Object parseExpression() throws Throwable
		{
			Object value = parseBinary(0);
			
			// Only the chosen branch is evaluated. The other is skipped token by token, so any
			// call inside it never runs.
			if (accept("?"))
			{
				// Any condition other than Boolean.TRUE, including null or a non-boolean, selects
				// the false branch.
				boolean bCondition = Boolean.TRUE.equals(unwrap(value));
				
				// The true branch is parsed with parseExpression, so a nested conditional inside
				// it is consumed whole before the colon.
				Object oTrue = bCondition ? parseExpression() : skipExpression();
				expect(":");
				Object oFalse = bCondition ? skipExpression() : parseExpression();
				
				return bCondition ? oTrue : oFalse;
			}
			
			return value;
		}
		
		/**
		 * Skips the tokens of an expression without evaluating it.
		 * 
		 * @return <code>null</code>
		 */
		private Object skipExpression()
		{
			int iDepth = 0;
			int iOpen = 0;
			
			while (true)
			{
				Token token = peek();
				
				// Stops at a comma, closing bracket or unmatched colon at depth 0 and leaves that
				// token for the caller.
				if (token.kind == Token.END 
					|| (iDepth == 0 && (token.is(",") || token.is(")") || token.is("]") || token.is("}") || (token.is(":") && iOpen == 0))))
				{
					return null;
				}
				
				if (token.is("(") || token.is("[") || token.is("{"))
				{
					iDepth++;
				}
				else if (token.is(")") || token.is("]") || token.is("}"))
				{
					iDepth--;
				}
				else if (iDepth == 0 && token.is("?"))
				{
					// Conditionals nested inside the skipped branch are counted, so their colons
					// are passed over instead of ending the skip.
					iOpen++;
				}
				else if (iDepth == 0 && token.is(":"))
				{
					iOpen--;
				}
				
				next();
			}
		}
		
		/** the binary operators by precedence level. */
		private final String[][] levels = {
			{"||"}, {"&&"}, {"|"}, {"^"}, {"&"}, {"==", "!="}, {"<", ">", "<=", ">="}, {"<<", ">>"}, {"+", "-"}, {"*", "/", "%"}
		};
		
		/**
		 * Parses binary operators from a precedence level on.
		 * 
		 * @param pLevel the level
		 * @return the value
		 * @throws Throwable if evaluation fails
		 */
		private Object parseBinary(int pLevel) throws Throwable
		{
			// Levels run from the loosest operator (||) to the tightest (* / %). Past the last
			// level the operand is a unary expression.
			if (pLevel >= levels.length)
			{
				return parseUnary();
			}
			
			// The left operand comes from the next tighter level, and the loop folds same-level
			// operators from left to right, e.g. 8 - 3 - 2 gives (8 - 3) - 2 = 3.
			Object left = parseBinary(pLevel + 1);
			
			boolean bFound = true;
			
			while (bFound)
			{
				bFound = false;
				
				for (String sOp : levels[pLevel])
				{
					if (peek().is(sOp))
					{
						next();
						
						// Both sides are evaluated before the operator is applied, so && and ||
						// here evaluate their right side as well.
						Object right = parseBinary(pLevel + 1);
						
						left = binary(sOp, unwrap(left), unwrap(right));
						
						bFound = true;
						break;
					}
				}
			}
			
			return left;
		}
		
		/**
		 * Evaluates a binary operation.
		 * 
		 * @param pOp the operator
		 * @param pLeft the left value
		 * @param pRight the right value
		 * @return the result
		 */
		private Object binary(String pOp, Object pLeft, Object pRight)
		{
			// Concatenation is checked first and folds left to right, so "a" + 1 + 2 gives "a12"
			// while 1 + 2 + "a" gives "3a".
			if ("+".equals(pOp) && (pLeft instanceof String || pRight instanceof String))
			{
				return String.valueOf(pLeft) + String.valueOf(pRight);
			}
			if ("==".equals(pOp) || "!=".equals(pOp))
			{
				boolean bEqual;
				
				// Numbers compare by double value, so 1 == 1.0 is true and an Integer 3 equals a
				// Long 3.
				if (pLeft instanceof Number && pRight instanceof Number)
				{
					bEqual = ((Number)pLeft).doubleValue() == ((Number)pRight).doubleValue();
				}
				else if (pLeft instanceof Boolean || pLeft instanceof Character)
				{
					bEqual = pLeft.equals(pRight);
				}
				else
				{
					// Other values, strings included, compare by reference as in Java.
					bEqual = pLeft == pRight;
				}
				
				return Boolean.valueOf("==".equals(pOp) ? bEqual : !bEqual);
			}
			if (pLeft instanceof Boolean && pRight instanceof Boolean)
			{
				boolean bLeft = ((Boolean)pLeft).booleanValue();
				boolean bRight = ((Boolean)pRight).booleanValue();
				
				switch (pOp)
				{
					case "&&":
					case "&":
						return Boolean.valueOf(bLeft && bRight);
					case "||":
					case "|":
						return Boolean.valueOf(bLeft || bRight);
					case "^":
						return Boolean.valueOf(bLeft ^ bRight);
					default:
						break;
				}
			}
			
			Number left = toNumber(pLeft);
			Number right = toNumber(pRight);
			
			if (left == null || right == null)
			{
				throw new IllegalArgumentException("Operator " + pOp + " can not be used for " + pLeft + " and " + pRight);
			}
			
			// The result type follows Java's numeric promotion. The rank is at least int (3), so
			// byte + byte gives an Integer; any long operand gives Long, float gives Float and
			// double gives Double.
			int iRank = Math.max(3, Math.max(numericRank(left.getClass()), numericRank(right.getClass())));
			
			switch (pOp)
			{
				case "<":
					return Boolean.valueOf(left.doubleValue() < right.doubleValue());
				case ">":
					return Boolean.valueOf(left.doubleValue() > right.doubleValue());
				case "<=":
					return Boolean.valueOf(left.doubleValue() <= right.doubleValue());
				case ">=":
					return Boolean.valueOf(left.doubleValue() >= right.doubleValue());
				default:
					break;
			}
			
			// Float arithmetic is done in double and narrowed to float when the highest rank is
			// float.
			if (iRank >= 5)
			{
				double dLeft = left.doubleValue();
				double dRight = right.doubleValue();
				double dResult;
				
				switch (pOp)
				{
					case "+":
						dResult = dLeft + dRight;
						break;
					case "-":
						dResult = dLeft - dRight;
						break;
					case "*":
						dResult = dLeft * dRight;
						break;
					case "/":
						dResult = dLeft / dRight;
						break;
					case "%":
						dResult = dLeft % dRight;
						break;
					default:
						throw new IllegalArgumentException("Operator " + pOp + " can not be used for floating point values");
				}
				
				return iRank == 5 ? (Object)Float.valueOf((float)dResult) : (Object)Double.valueOf(dResult);
			}
			
			long lLeft = left.longValue();
			long lRight = right.longValue();
			long lResult;
			
			switch (pOp)
			{
				case "+":
					lResult = lLeft + lRight;
					break;
				case "-":
					lResult = lLeft - lRight;
					break;
				case "*":
					lResult = lLeft * lRight;
					break;
				case "/":
					// Integer division by zero throws ArithmeticException from the long division.
					lResult = lLeft / lRight;
					break;
				case "%":
					lResult = lLeft % lRight;
					break;
				case "|":
					lResult = lLeft | lRight;
					break;
				case "&":
					lResult = lLeft & lRight;
					break;
				case "^":
					lResult = lLeft ^ lRight;
					break;
				case "<<":
					// An int shift goes through int, so the distance is masked as for int, e.g. 1
					// << 32 gives 1.
					lResult = iRank == 4 ? lLeft << lRight : (long)((int)lLeft << lRight);
					break;
				case ">>":
					lResult = lLeft >> lRight;
					break;
				default:
					throw new IllegalArgumentException("Operator " + pOp + " can not be used for " + pLeft + " and " + pRight);
			}
			
			// Int results are cut with (int), so 2147483647 + 1 wraps to -2147483648 as in Java
			// int arithmetic.
			return iRank == 4 ? (Object)Long.valueOf(lResult) : (Object)Integer.valueOf((int)lResult);
		}
		
		/**
		 * Gets a value as number.
		 * 
		 * @param pValue the value
		 * @return the number or <code>null</code>
		 */
		private Number toNumber(Object pValue)
		{
			if (pValue instanceof Character)
			{
				// Chars take part in arithmetic by their code, so 'a' + 1 gives an Integer.
				return Integer.valueOf(((Character)pValue).charValue());
			}
			if (pValue instanceof Number)
			{
				return (Number)pValue;
			}
			return null;
		}
		
		/**
		 * Parses unary operators and casts.
		 * 
		 * @return the value
		 * @throws Throwable if evaluation fails
		 */
		private Object parseUnary() throws Throwable
		{
			// Unary minus keeps Integer, Long, Float and Double. Anything else, e.g. a char or
			// short, goes through 0 - x and becomes an Integer.
			if (accept("-"))
			{
				Object value = unwrap(parseUnary());
				
				if (value instanceof Integer)
				{
					return Integer.valueOf(-((Integer)value).intValue());
				}
				if (value instanceof Long)
				{
					return Long.valueOf(-((Long)value).longValue());
				}
				if (value instanceof Float)
				{
					return Float.valueOf(-((Float)value).floatValue());
				}
				if (value instanceof Double)
				{
					return Double.valueOf(-((Double)value).doubleValue());
				}
				
				return binary("-", Integer.valueOf(0), value);
			}
			if (accept("+"))
			{
				return unwrap(parseUnary());
			}
			if (accept("!"))
			{
				// A non-boolean operand fails with ClassCastException from the cast.
				return Boolean.valueOf(!((Boolean)unwrap(parseUnary())).booleanValue());
			}
			// ~x is computed as x ^ -1.
			if (accept("~"))
			{
				return binary("^", unwrap(parseUnary()), Integer.valueOf(-1));
			}
			
			// A ( may start a cast or a parenthesised expression; tryCast decides, and rewinds
			// when it is not a cast.
			if (peek().is("("))
			{
				Class<?> castType = tryCast();
				
				if (castType != null)
				{
					Object value = unwrap(parseUnary());
					
					if (castType.isPrimitive())
					{
						// Primitive casts convert numerically, e.g. (int) 2.9 gives 2 through
						// intValue.
						return convert(castType, value);
					}
					// Reference casts only check the type, and null passes every reference cast.
					if (value != null && !castType.isInstance(value))
					{
						throw new ClassCastException(value.getClass().getName() + " can not be cast to " + castType.getName());
					}
					
					return value;
				}
			}
			
			return parsePostfix(parsePrimary());
		}
		
		/**
		 * Reads a cast, if the tokens are one.
		 * 
		 * @return the cast type, or <code>null</code> if it is no cast (nothing read)
		 */
		private Class<?> tryCast()
		{
			int iStart = pos;
			
			// The ( is consumed only tentatively; pos is reset at the end if no cast is found.
			next();
			
			StringBuilder sbType = new StringBuilder();
			
			if (peek().kind == Token.IDENT)
			{
				sbType.append(next().text);
				
				// Reads a dotted type name, then skips type arguments and collects [] pairs, e.g.
				// (java.util.List<String>[]).
				while (peek().is(".") && peek(1).kind == Token.IDENT)
				{
					next();
					sbType.append('.').append(next().text);
				}
				
				skipTypeArguments();
				
				while (peek().is("[") && peek(1).is("]"))
				{
					next();
					next();
					sbType.append("[]");
				}
				
				if (accept(")"))
				{
					Token token = peek();
					
					// A cast counts only when an operand starts right after the closing
					// parenthesis. Since + and - are not in this set, (a) - b stays a subtraction.
					boolean bOperand = token.kind == Token.IDENT || token.kind == Token.NUMBER || token.kind == Token.STRING 
									   || token.kind == Token.CHAR || token.is("(") || token.is("!") || token.is("~");
					
					if (bOperand)
					{
						String sType = sbType.toString();
						
						// A field of that name wins over a class, so the parentheses are read as a
						// grouped expression instead.
						if (!fields.containsKey(sType))
						{
							Class<?> clazz = resolveClass(sType, true);
							
							if (clazz != null)
							{
								return clazz;
							}
						}
					}
				}
			}
			
			pos = iStart;
			
			return null;
		}
		
		/**
		 * Skips type arguments like <code>&lt;String, List&lt;Object&gt;&gt;</code>.
		 */
		private void skipTypeArguments()
		{
			// Counts angle brackets, with >> closing two levels. For example, <String,
			// List<Object>> reaches depth 0 at the >> token.
			if (peek().is("<"))
			{
				int iDepth = 0;
				
				do
				{
					Token token = next();
					
					if (token.is("<"))
					{
						iDepth++;
					}
					else if (token.is(">"))
					{
						iDepth--;
					}
					else if (token.is(">>"))
					{
						iDepth -= 2;
					}
					else if (token.kind == Token.END)
					{
						throw new IllegalArgumentException("Unterminated type arguments!");
					}
				}
				while (iDepth > 0);
			}
		}
		
		/**
		 * Parses a primary expression.
		 * 
		 * @return the value, a {@link TypeRef} or a {@link PackageRef}
		 * @throws Throwable if evaluation fails
		 */
		private Object parsePrimary() throws Throwable
		{
			Token token = next();
			
			switch (token.kind)
			{
				case Token.STRING:
					return token.text;
				case Token.CHAR:
					return Character.valueOf(token.text.charAt(0));
				case Token.NUMBER:
					return parseNumber(token.text);
				case Token.SYMBOL:
					if (token.is("("))
					{
						// A parenthesised expression; tryCast has already ruled out a cast at this
						// point.
						Object value = parseExpression();
						
						expect(")");
						
						return value;
					}
					throw new IllegalArgumentException("Unexpected '" + token.text + "'");
				case Token.IDENT:
					return parseName(token.text);
				default:
					throw new IllegalArgumentException("Unexpected end of expression!");
			}
		}
		
		/**
		 * Parses a number literal.
		 * 
		 * @param pText the literal
		 * @return the number
		 */
		private Number parseNumber(String pText)
		{
			// Underscores are removed first, so 1_000 reads as 1000.
			String sText = pText.replace("_", "");
			
			char chSuffix = Character.toLowerCase(sText.charAt(sText.length() - 1));
			
			boolean bHex = sText.startsWith("0x") || sText.startsWith("0X");
			
			if (chSuffix == 'l')
			{
				sText = sText.substring(0, sText.length() - 1);
				
				// Hex longs parse unsigned, so 0xFFFFFFFFFFFFFFFFL gives -1L as in Java.
				return bHex ? Long.valueOf(Long.parseUnsignedLong(sText.substring(2), 16)) : Long.valueOf(sText);
			}
			if (bHex)
			{
				// Hex is decided before the f and d suffixes because those letters are hex digits.
				// Hex ints parse unsigned too, e.g. 0xFFFFFFFF gives -1.
				return Integer.valueOf(Integer.parseUnsignedInt(sText.substring(2), 16));
			}
			if (chSuffix == 'f')
			{
				return Float.valueOf(sText.substring(0, sText.length() - 1));
			}
			if (chSuffix == 'd')
			{
				return Double.valueOf(sText.substring(0, sText.length() - 1));
			}
			if (sText.indexOf('.') >= 0 || sText.indexOf('e') >= 0 || sText.indexOf('E') >= 0)
			{
				return Double.valueOf(sText);
			}
			// A leading 0 means octal, e.g. 017 gives 15; a lone 0 stays decimal.
			if (sText.length() > 1 && sText.startsWith("0"))
			{
				return Integer.valueOf(Integer.parseInt(sText.substring(1), 8));
			}
			
			// A plain decimal int; Integer.valueOf throws NumberFormatException for values beyond
			// the int range.
			return Integer.valueOf(sText);
		}
		
		/**
		 * Evaluates a name at the start of an expression.
		 * 
		 * @param pName the identifier
		 * @return the value, a {@link TypeRef} or a {@link PackageRef}
		 * @throws Throwable if evaluation fails
		 */
		private Object parseName(String pName) throws Throwable
		{
			switch (pName)
			{
				case "null":
					return null;
				case "true":
					return Boolean.TRUE;
				case "false":
					return Boolean.FALSE;
				case "this":
					// this is simply the field named "this" and is null when no such field is set.
					return fields.get("this");
				case "new":
					return parseNew();
				default:
					break;
			}
			
			Object oThis = fields.get("this");
			
			// A name followed directly by ( is a method of the this object, looked up on its
			// runtime class.
			if (peek().is("("))
			{
				// unqualified method call on this
				Object[] args = parseArguments();
				
				// The arguments have already been evaluated when a missing instance is reported.
				if (oThis == null)
				{
					throw new IllegalArgumentException("Method " + pName + " can not be called without instance!");
				}
				
				return invoke(oThis.getClass(), oThis, pName, args);
			}
			
			// Design fields shadow classes, so a field named like a class hides that class as a
			// name.
			if (fields.containsKey(pName))
			{
				return fields.get(pName);
			}
			
			// Classes come before the public fields of this and the static fields of the super
			// types.
			Class<?> clazz = resolveClass(pName, true);
			
			if (clazz != null)
			{
				return new TypeRef(clazz);
			}
			
			// fields and constants of this, its super class and interfaces and the constant classes
			if (oThis != null)
			{
				Field field = findField(oThis.getClass(), oThis, pName);
				
				if (field != null)
				{
					return field.get(oThis);
				}
			}
			
			List<Class<?>> liScopes = new ArrayList<Class<?>>();
			
			// The super types are resolved from their names, not from the class of this, so their
			// static fields are found even without a this instance.
			if (superClassName != null)
			{
				liScopes.add(resolveClass(superClassName, false));
			}
			
			for (String sInterface : interfaceNames)
			{
				liScopes.add(resolveClass(sInterface, false));
			}
			
			for (Class<?> scope : liScopes)
			{
				if (scope != null)
				{
					Field field = findField(scope, null, pName);
					
					if (field != null)
					{
						return field.get(null);
					}
				}
			}
			
			// Anything else is taken as the start of a package name. parsePostfix extends it with
			// each .name until a class loads, and unwrap rejects it if it is used as a value.
			return new PackageRef(pName);
		}
		
		/**
		 * Parses the arguments of a call, starting at <code>(</code>.
		 * 
		 * @return the arguments
		 * @throws Throwable if evaluation fails
		 */
		private Object[] parseArguments() throws Throwable
		{
			expect("(");
			
			List<Object> liArgs = new ArrayList<Object>();
			
			if (!accept(")"))
			{
				do
				{
					// Each argument is unwrapped, so a bare type name as an argument fails.
					liArgs.add(unwrap(parseExpression()));
				}
				while (accept(","));
				
				expect(")");
			}
			
			return liArgs.toArray();
		}
		
		/**
		 * Parses an object or array creation after <code>new</code>.
		 * 
		 * @return the new object
		 * @throws Throwable if evaluation fails
		 */
		private Object parseNew() throws Throwable
		{
			// Reads a dotted type name and then skips type arguments, e.g. new
			// java.util.ArrayList<String>().
			StringBuilder sbType = new StringBuilder(expectIdent());
			
			while (accept("."))
			{
				sbType.append('.').append(expectIdent());
			}
			
			skipTypeArguments();
			
			Class<?> clazz = resolveClass(sbType.toString(), true);
			
			if (clazz == null)
			{
				throw new ClassNotFoundException(sbType.toString());
			}
			
			// Each bracket pair adds a dimension, with or without a size, e.g. new int[2][] gives
			// sizes [2] and 2 dimensions.
			if (peek().is("["))
			{
				List<Integer> liSizes = new ArrayList<Integer>();
				int iDimensions = 0;
				
				while (accept("["))
				{
					if (!accept("]"))
					{
						liSizes.add(Integer.valueOf(((Number)unwrap(parseExpression())).intValue()));
						expect("]");
					}
					
					iDimensions++;
				}
				
				Class<?> arrayType = clazz;
				
				for (int i = 0; i < iDimensions; i++)
				{
					// One array level is added per bracket pair, e.g. int with 2 dimensions gives
					// int[][].
					arrayType = Array.newInstance(arrayType, 0).getClass();
				}
				
				if (peek().is("{"))
				{
					// An initializer ignores any sizes and takes its length from its elements.
					return parseArrayInitializer(arrayType);
				}
				
				if (liSizes.isEmpty())
				{
					throw new IllegalArgumentException("Array dimension missing!");
				}
				
				int[] iSizes = new int[liSizes.size()];
				
				for (int i = 0; i < iSizes.length; i++)
				{
					iSizes[i] = liSizes.get(i).intValue();
				}
				
				// Array.newInstance with a size array adds one level per size, so one level is
				// stripped per size given. For example, int[][] with sizes [2] gives an int[2][]
				// of null rows.
				Class<?> component = arrayType;
				
				for (int i = 0; i < iSizes.length; i++)
				{
					component = component.getComponentType();
				}
				
				return Array.newInstance(component, iSizes);
			}
			
			Object[] args = parseArguments();
			
			if (peek().is("{"))
			{
				// The constructor arguments have already been evaluated when the body is found.
				throw new IllegalArgumentException("Anonymous classes are not supported: " + sbType);
			}
			
			return construct(clazz, args);
		}
		
		/**
		 * Parses an array initializer <code>{a, b}</code>.
		 * 
		 * @param pArrayType the array type
		 * @return the array
		 * @throws Throwable if evaluation fails
		 */
		private Object parseArrayInitializer(Class<?> pArrayType) throws Throwable
		{
			expect("{");
			
			Class<?> component = pArrayType.getComponentType();
			
			List<Object> liValues = new ArrayList<Object>();
			
			while (!peek().is("}"))
			{
				// Nested braces build sub-arrays only when the component type is an array itself.
				if (peek().is("{") && component.isArray())
				{
					liValues.add(parseArrayInitializer(component));
				}
				else
				{
					// Elements are converted to the component type, e.g. 1 in a long[] becomes 1L.
					// Array.set throws IllegalArgumentException for values that still don't fit.
					liValues.add(convert(component, unwrap(parseExpression())));
				}
				
				// A trailing comma is allowed: {1, 2,} gives two elements, because the loop
				// condition sees the closing brace next.
				if (!accept(","))
				{
					break;
				}
			}
			
			expect("}");
			
			Object array = Array.newInstance(component, liValues.size());
			
			for (int i = 0; i < liValues.size(); i++)
			{
				Array.set(array, i, liValues.get(i));
			}
			
			return array;
		}
		
		/**
		 * Parses member access, calls and array access after a primary expression.
		 * 
		 * @param pValue the value of the primary expression
		 * @return the value
		 * @throws Throwable if evaluation fails
		 */
		private Object parsePostfix(Object pValue) throws Throwable
		{
			Object value = pValue;
			
			while (true)
			{
				if (accept("."))
				{
					String sName = expectIdent();
					
					// On a package prefix, each .name is tried as a class, e.g. java, then
					// java.util, then java.util.List. The value stays a PackageRef until one of
					// them loads.
					if (value instanceof PackageRef)
					{
						String sQualified = ((PackageRef)value).name + "." + sName;
						
						Class<?> clazz = loadClass(sQualified);
						
						value = clazz != null ? new TypeRef(clazz) : new PackageRef(sQualified);
					}
					else if (value instanceof TypeRef)
					{
						Class<?> type = ((TypeRef)value).type;
						
						if ("class".equals(sName))
						{
							// X.class yields the Class object itself, which is a real value.
							value = type;
						}
						else if ("this".equals(sName))
						{
							// Outer.this yields the field named this, whatever the type is.
							value = fields.get("this");
						}
						else if (peek().is("("))
						{
							// A static call: with a null target, instance methods are not
							// candidates.
							value = invoke(type, null, sName, parseArguments());
						}
						else
						{
							Field field = findField(type, null, sName);
							
							if (field != null)
							{
								value = field.get(null);
							}
							else
							{
								Class<?> inner = null;
								
								// Public member classes are scanned, and the last one with a
								// matching simple name wins.
								for (Class<?> candidate : type.getClasses())
								{
									if (candidate.getSimpleName().equals(sName))
									{
										inner = candidate;
									}
								}
								
								if (inner == null)
								{
									throw new NoSuchFieldException(type.getName() + "." + sName);
								}
								
								value = new TypeRef(inner);
							}
						}
					}
					else
					{
						if (value == null)
						{
							// A member call or field read on null throws NullPointerException
							// naming the member.
							throw new NullPointerException("Access to " + sName + " on null!");
						}
						
						if (peek().is("("))
						{
							value = invoke(value.getClass(), value, sName, parseArguments());
						}
						else if (value.getClass().isArray() && "length".equals(sName))
						{
							// Array length is handled here because arrays have no reflective
							// length field.
							value = Integer.valueOf(Array.getLength(value));
						}
						else if (value == fields.get("this") && fields.containsKey(sName))
						{
							// On the this object, design fields take precedence over its real
							// public fields, so this.name gives the instance held under that name.
							value = fields.get(sName);
						}
						else
						{
							Field field = findField(value.getClass(), value, sName);
							
							if (field == null)
							{
								throw new NoSuchFieldException(value.getClass().getName() + "." + sName);
							}
							
							value = field.get(value);
						}
					}
				}
				else if (peek().is("[") && !(value instanceof TypeRef) && !(value instanceof PackageRef))
				{
					// Indexing applies only to values, not to types or packages. Array.get throws
					// for a non-array or an index out of range.
					next();
					
					int iIndex = ((Number)unwrap(parseExpression())).intValue();
					
					expect("]");
					
					value = Array.get(value, iIndex);
				}
				else if (value instanceof TypeRef && peek().is("[") && peek(1).is("]"))
				{
					// array type, e.g. String[].class
					next();
					next();
					
					// Turns a type into its array type, e.g. the String in String[].class.
					value = new TypeRef(Array.newInstance(((TypeRef)value).type, 0).getClass());
				}
				else
				{
					return value;
				}
			}
		}
	}
	
}	// SimpleJavaSource
