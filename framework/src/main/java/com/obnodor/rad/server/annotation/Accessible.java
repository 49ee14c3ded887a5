package com.obnodor.rad.server.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a getter of a server object that is no life-cycle object as accessible by object name:
 * the object name <code>object.name</code> reaches the result of <code>object.getName()</code>.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Accessible
{
	// marker
}	// Accessible
