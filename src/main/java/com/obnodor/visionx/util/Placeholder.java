package com.obnodor.visionx.util;

/**
 * Placeholder marker type.
 */
class Placeholder 
{
}
