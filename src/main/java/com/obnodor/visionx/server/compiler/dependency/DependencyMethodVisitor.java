package com.obnodor.visionx.server.compiler.dependency;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * The {@link DependencyMethodVisitor} searches in all methods of a class for type references and sets the types in the
 * responsible {@link ClassInfo} object.
 * 
 */
class DependencyMethodVisitor extends MethodVisitor
{

	/** {@link ClassInfo} to set for the result. */
	private ClassInfo info;

	/**
	 * Creates a new instance of {@link DependencyMethodVisitor}.
	 * 
	 * @param pClassInfo
	 *            {@link ClassInfo} to manipulate.
	 */
	public DependencyMethodVisitor(ClassInfo pClassInfo)
	{
		super(Opcodes.ASM9);
		// The info is fixed at construction; if it is null, every callback below throws
		// NullPointerException.
		info = pClassInfo;
	}

	/**
	 * Calls the {@link ClassInfo} to search for references.
	 * 
	 * @param pOpcode
	 *            the opcode of the type instruction to be visited. This opcode is either GETSTATIC, PUTSTATIC or
	 *            GETFIELD, PUTFIELD.
	 * @param pOwner
	 *            the internal name of the field's owner class (see getInternalName).
	 * @param pName
	 *            the field's name.
	 * @param pDescription
	 *            the field's descriptor (see {@link Type}).
	 */
	@Override
	public void visitFieldInsn(int pOpcode, String pOwner, String pName, String pDescription)
	{
		// Only the field's type is recorded, not the class that owns the field.
		info.addReferencedType(Type.getType(pDescription));
	}

	/**
	 * Visiting a local variable.
	 * 
	 * @param pName
	 *            the name of a local variable.
	 * @param pDescription
	 *            the type descriptor of this local variable.
	 * @param pSignature
	 *            the type signature of this local variable. May be <tt>null</tt> if the local variable type does not use
	 *            generic types.
	 * @param pStart
	 *            the first instruction corresponding to the scope of this local variable (inclusive).
	 * @param pEnd
	 *            the last instruction corresponding to the scope of this local variable (exclusive).
	 * @param pIndex
	 *            the local variable's index.
	 */
	@Override
	public void visitLocalVariable(String pName, String pDescription, String pSignature, Label pStart, Label pEnd, int pIndex)
	{
		info.addReferencedType(Type.getType(pDescription));
	}

	/**
	 * Visiting a method call to another {@link Class}. The arguments and return value are extracted from the method
	 * descritpion (see {@link Type}).
	 * 
	 * @param pOpcode
	 *            the opcode of the type instruction to be visited. This opcode is either OPCODE INVOKEVIRTUAL,
	 *            INVOKESPECIAL, INVOKESTATIC or INVOKEINTERFACE.
	 * @param pOwner
	 *            the internal name of the method's owner class (see getInternalName for details).
	 * @param pName
	 *            the method's name.
	 * @param pDescription
	 *            the method's descriptor (see {@link Type}).
	 * @param pIsInterface
	 *            if the method's owner class is an interface.
	 */
	@Override
	public void visitMethodInsn(int pOpcode, String pOwner, String pName, String pDescription, boolean pIsInterface)
	{
		// make a reference for the returned type
		Type rType = Type.getReturnType(pDescription);
		// Only the return and argument types are recorded; the owner class of the called method is
		// not.
		info.addReferencedType(rType);

		for (Type type : Type.getArgumentTypes(pDescription))
		{
			info.addReferencedType(type);
		}
	}

	/**
	 * Creates the {@link Type} for multi dimensional a arrays.
	 * 
	 * @param pDescription
	 *            the array's descriptor, as described in the ClassFile Structure specification.
	 * @param pNumDimensions
	 *            the number of dimensions of the array to allocate.
	 */
	@Override
	public void visitMultiANewArrayInsn(String pDescription, int pNumDimensions)
	{
		// The full array descriptor is used; addReferencedType strips the dimensions.
		info.addReferencedType(Type.getType(pDescription));
	}

	/**
	 * Calls the {@link ClassInfo} to add the referenced {@link Type}.
	 * 
	 * @param pParameter
	 *            the parameter index. This index is the same as the one used in the corresponding
	 *            {@link #visitParameterAnnotation} method calls.
	 * @param pDescription
	 *            the class descriptor of the annotation class.
	 * @param pVisible
	 *            <tt>true</tt> if the annotation is visible at runtime.
	 * @return <tt>null</tt> (not used.)
	 */
	@Override
	public AnnotationVisitor visitParameterAnnotation(int pParameter, String pDescription, boolean pVisible)
	{
		// The annotation descriptor is added as a type, so the annotation class itself becomes a
		// dependency.
		info.addReferencedType(Type.getType(pDescription));
		return null;
	}

	/**
	 * Adds the exception {@link Type} from the try-catch block to the {@link ClassInfo}.
	 * 
	 * @param pStart
	 *            the beginning of the exception handler's scope (inclusive).
	 * @param pEnd
	 *            the end of the exception handler's scope (exclusive).
	 * @param pHandler
	 *            the beginning of the exception handler's code.
	 * @param pType
	 *            the internal name of the type of exceptions handled by the handler, or null to catch any exceptions
	 *            (for "finally" blocks).
	 */
	@Override
	public void visitTryCatchBlock(Label pStart, Label pEnd, Label pHandler, String pType)
	{
		// A null type marks a finally or catch-all handler and carries no class to record.
		if (pType != null)
		{
			info.addReferencedType(Type.getObjectType(pType));
		}
	}

	/**
	 * Calls the {@link ClassInfo} to add a reference class {@link Type}.
	 * 
	 * @param pOpcode
	 *            the opcode of the type instruction to be visited. This opcode is either NEW, ANEWARRAY, CHECKCAST or
	 *            INSTANCEOF.
	 * @param pType
	 *            the operand of the instruction to be visited. This operand must be the internal name of an object or
	 *            array class (see getInternalName).
	 */
	@Override
	public void visitTypeInsn(int pOpcode, String pType)
	{
		// For ANEWARRAY the operand may itself be an array descriptor; Type.getObjectType handles
		// both forms.
		info.addReferencedType(Type.getObjectType(pType));
	}

}
