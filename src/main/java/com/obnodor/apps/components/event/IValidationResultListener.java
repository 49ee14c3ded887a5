/*
 * Callback that receives a ValidationResult. Implementations may throw any Throwable, and
 * listeners are Serializable.
 */
package com.obnodor.apps.components.event;

import com.obnodor.apps.components.ValidationResult;

import java.io.Serializable;

public interface IValidationResultListener extends Serializable
{
	void validate(ValidationResult pResult) throws Throwable;
}
