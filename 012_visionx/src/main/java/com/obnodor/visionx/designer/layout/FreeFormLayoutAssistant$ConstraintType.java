package com.obnodor.visionx.designer.layout;

/**
 * The <code>ConstraintType</code> represents a constraint type.
 */
public enum FreeFormLayoutAssistant$ConstraintType
{
	/** the constraint is a default constraint */
	DEFAULT_CONSTRAINT, 
	/** the constraint is a horizontal center constraint */
	HCENTER_CONSTRAINT, 
	/** the constraint is a vertical center constraint */
	VCENTER_CONSTRAINT, 
	/** the constraint is a center constraint */
	CENTER_CONSTRAINT, 
	/** the constraint is a left constraint */
	LEFT_CONSTRAINT, 
	/** the constraint is a top constraint */
	TOP_CONSTRAINT, 
	/** the constraint is a right constraint */
	RIGHT_CONSTRAINT, 
	/** the constraint is a bottom constraint */
	BOTTOM_CONSTRAINT
}
