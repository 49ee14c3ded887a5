/*
 * Declares an empty package-private class with no members.
 */
package com.obnodor.visionx.server.security.tunnel;

class TunnelMarker
{
}
