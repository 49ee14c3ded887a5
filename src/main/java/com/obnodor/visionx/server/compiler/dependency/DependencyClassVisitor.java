package com.obnodor.visionx.server.compiler.dependency;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * The {@link DependencyClassVisitor} extends the {@link ClassVisitor} of the ASM framework to find out all types
 * which are referenced in a class.
 * 
 */
class DependencyClassVisitor extends ClassVisitor
{

	/** {@link ClassInfo} to contain the result data. */
	private ClassInfo info;

	/** {@link DependencyMethodVisitor} to extended search inside a class method. */
	private DependencyMethodVisitor methodVisitor;

	/**
	 * Creates a new instance.
	 * 
	 * @param pClassInfo
	 *            {@link ClassInfo} to fill. Can be <code>null</code>.
	 */
	public DependencyClassVisitor(ClassInfo pClassInfo)
	{
		// The ASM9 API level must be supported by the ASM library on the classpath, or the
		// constructor throws.
		super(Opcodes.ASM9);
		info = pClassInfo;

		// Use a method visitor to inspect a method to get all types which are
		// referenced in a method.
		methodVisitor = new DependencyMethodVisitor(info);
	}

	/**
	 * Extracts the basic information from a class description line as well as the superclass from which the class is
	 * derived and the implemented interfaces.
	 * 
	 * @param pVersion
	 *            the class version
	 * @param pAccess
	 *            the class's access flags (see {@link Opcodes#ACC_PUBLIC}, {@link Opcodes#ACC_FINAL}, etc.)
	 * @param pName
	 *            the internal name of the class, see getInternalName.
	 * @param pSignature
	 *            the signature of this class. May be <tt>null</tt> if the class is not a generic one, and does not
	 *            extend or implement generic classes or interfaces.
	 * @param pSuperName
	 *            the internal of name of the super class (see getInternalName). For interfaces, the super class is
	 *            {@link Object}. May be <tt>null</tt>, but only for the {@link Object} class.
	 * @param pInterfaces
	 *            the internal names of the class's interfaces (see getInternalName). May be <tt>null</tt>.
	 */
	@Override
	public void visit(int pVersion, int pAccess, String pName, String pSignature, String pSuperName, String[] pInterfaces)
	{
		// visit is always the first callback, so creating the info here makes it available to all
		// later class-level callbacks.
		if (info == null)
		{
			// if no ClassInfo was set, create one for the internal className.
			info = new ClassInfo(Type.getObjectType(pName).getClassName());
			methodVisitor = new DependencyMethodVisitor(info);
		}

		// Create a type for the super class and add it to the reference.
		info.addReferencedType(Type.getObjectType(pSuperName));

		// handle interfaces
		if (pInterfaces != null)
		{
			for (String iname : pInterfaces)
			{
				info.addReferencedType(Type.getObjectType(iname));
			}
		}
	}

	/**
	 * Enhances the {@link ClassInfo} set in construction with the type of the field.
	 * 
	 * @param pAccess
	 *            the field's access flags (see {@link Opcodes#ACC_PUBLIC}, {@link Opcodes#ACC_PRIVATE},
	 *            {@link Opcodes#ACC_PROTECTED}, {@link Opcodes#ACC_STATIC}, {@link Opcodes#ACC_FINAL},
	 *            {@link Opcodes#ACC_VOLATILE}, {@link Opcodes#ACC_TRANSIENT} or {@link Opcodes#ACC_SYNTHETIC}).
	 * @param pName
	 *            the field's name.
	 * @param pDescription
	 *            the field's descriptor.
	 * @param pSignature
	 *            the field's signature. May be <tt>null</tt> if the field's type does not use generic types.
	 * @param pValue
	 *            the field's initial value. This parameter can be a Integer, a Float, a Long, a Double, a String or
	 *            <tt>null</tt> if the field does not have an initial value (only static fields).
	 * @return null, because a {@link FieldVisitor} is not necessary.
	 */
	@Override
	public FieldVisitor visitField(int pAccess, String pName, String pDescription, String pSignature, Object pValue)
	{
		// Uses the erased descriptor, so generic type arguments from the signature are not
		// recorded.
		info.addReferencedType(Type.getType(pDescription));

		// Returning null means field annotations and attributes are not inspected.
		return null;
	}

	/**
	 * Enhances the {@link ClassInfo} set in construction with the inner class.
	 * 
	 * @param pName
	 *            the internal name of the inner class (see getInternalName).
	 * @param pOuterName
	 *            the internal name of the class to which the inner class belongs (see getInternalName). May be
	 *            <tt>null</tt>.
	 * @param pInnerName
	 *            the (simple) name of the inner class inside its enclosing class. May be <tt>null</tt> for anonymous
	 *            inner classes.
	 * @param pAccess
	 *            the access flags of the inner class as originally declared in the enclosing class.
	 */
	@Override
	public void visitInnerClass(String pName, String pOuterName, String pInnerName, int pAccess)
	{
		// Visited for every inner class entry in the class file, including the enclosing class
		// when this class is itself nested.
		info.addReferencedType(Type.getObjectType(pName));
	}

	/**
	 * Extracts the {@link Type}s which are necessary for the arguments of a method.
	 * 
	 * @param pAccess
	 *            the method's access flags (see {@link Opcodes}. This parameter also indicates if the method is
	 *            synthetic and/or deprecated.
	 * @param pName
	 *            the method's name.
	 * @param pDescription
	 *            the method's descriptor (see {@link Type}).
	 * @param pSignature
	 *            the method's signature. May be <tt>null</tt> if the method parameters, return type and exceptions do
	 *            not use generic types.
	 * @param pExceptions
	 *            the internal names of the method's exceptions. May be <tt>null</tt>.
	 * 
	 * @return {@link DependencyMethodVisitor} to visit the inside of the method.
	 */
	@Override
	public MethodVisitor visitMethod(int pAccess, String pName, String pDescription, String pSignature, String[] pExceptions)
	{
		// inspect the methods arguments
		for (Type t : Type.getArgumentTypes(pDescription))
		{
			// Arguments, return type and declared exceptions come from the descriptor only;
			// generic parameters in pSignature are ignored.
			info.addReferencedType(t);
		}

		// inpsect the returning value
		info.addReferencedType(Type.getReturnType(pDescription));

		// check exceptions
		if (pExceptions != null)
		{
			for (String exep : pExceptions)
			{
				info.addReferencedType(Type.getObjectType(exep));
			}
		}

		// return visitor to find out the types inside the method definitions.
		return methodVisitor;
	}

	/**
	 * Enchanges the {@link ClassInfo} if the class name is a local or annomymous class.
	 * 
	 * @param pOwner
	 *            internal name of the type that declares this class.
	 * @param pName
	 *            the name of the method that contains this class, or <tt>null</tt> if this class is not defined in a
	 *            method.
	 * @param pDescription
	 *            the descriptor of the method that contains this class, or <tt>null</tt> if this class is not defined in
	 *            a method.
	 */
	@Override
	public void visitOuterClass(String pOwner, String pName, String pDescription)
	{
		// Only the enclosing method's argument types are added; the owner class and return type
		// are not recorded.
		if (pDescription != null)
		{
			for (Type t : Type.getArgumentTypes(pDescription))
			{
				info.addReferencedType(t);
			}
		}
	}

	/**
	 * Getter for {@link ClassInfo}.
	 * 
	 * @return The {@link ClassInfo}.
	 */
	public ClassInfo getClassInfo()
	{
		return info;
	}
}
