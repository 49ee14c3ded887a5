package com.obnodor.visionx.server;

/**
 * An empty placeholder class.
 */
class Placeholder
{
}	// Placeholder
