package com.obnodor.visionx.server.http.rest;

/**
 * An empty class without members.
 */
class Placeholder
{

}
