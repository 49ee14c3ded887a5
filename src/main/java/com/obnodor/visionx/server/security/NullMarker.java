package com.obnodor.visionx.server.security;

/**
 * An empty class without members.
 */
class NullMarker
{
    // Do nothing
}
