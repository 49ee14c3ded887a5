/*
 * Lists kinds of design-time listeners, each mapped to the name of the handler method that
 * getMethodName returns.
 */
package com.obnodor.visionx.designer.customizer;

enum DesigntimeListenerKind
{
	ACTION("doEditAction"),
	DATAROW("doEditValuesChanged"),
	DATABOOK("doEditDataBookEvent"),
	/**
	 * Uses the same method name as DATABOOK, so the method name alone does not tell these two
	 * kinds apart.
	 */
	ADDITIONAL_DATABOOK("doEditDataBookEvent"),
	FRAME("doEditDataSourceWorkScreen"),
	VALIDATOR("doEditValidate"),
	TABSET("doEditTabActivated"),
	CALCULATED_FIELD("doEditValueChanged");
	
	private String methodName;

	private DesigntimeListenerKind(String pMethodName)
	{
		methodName = pMethodName;
	}
	
	public String getMethodName()
	{
		return methodName;
	}
}
