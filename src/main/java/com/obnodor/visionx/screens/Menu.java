/*
 * Session subclass that adds nothing to the inherited behaviour.
 */
package com.obnodor.visionx.screens;

import com.obnodor.visionx.Session;

public class Menu extends Session
{
}
