/*
 * Callback that receives the IValidator being validated. It may throw any Throwable.
 */
package com.obnodor.apps.components.event;

import com.obnodor.apps.components.IValidator;

import java.io.Serializable;

public interface IValidationListener extends Serializable
{
	void validate(IValidator source) throws Throwable;
}
