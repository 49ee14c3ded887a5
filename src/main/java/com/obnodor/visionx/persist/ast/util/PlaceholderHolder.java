/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.obnodor.visionx.persist.ast.util;

class PlaceholderHolder
{
}
