package com.obnodor.visionx.server.security;

import com.obnodor.rad.server.GenericBean;
import com.obnodor.rad.server.annotation.StrictIsolation;

/**
 * Defines a lifecycle object that has only access to its own kind.
 */
@StrictIsolation
public class IsolatedLCO extends GenericBean
{



}
