package com.obnodor.visionx.server.http;

/**
 * An empty class without members.
 */
class EmptyMarker
{

}
