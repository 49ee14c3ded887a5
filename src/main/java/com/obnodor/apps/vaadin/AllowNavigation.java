package com.obnodor.apps.vaadin;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a tab set whose tabs take part in the browser navigation (history) of the web menu even
 * if tab set navigation is switched off.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AllowNavigation
{
}	// AllowNavigation
