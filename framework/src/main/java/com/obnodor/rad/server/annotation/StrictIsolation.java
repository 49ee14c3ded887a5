package com.obnodor.rad.server.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a life-cycle object that has only access to its own kind: it does not reach the objects of
 * its parent life-cycle objects, and the sub sessions of its session may only use life-cycle
 * objects of its own class or of sub classes.
 */
@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface StrictIsolation
{
	// marker
}	// StrictIsolation
