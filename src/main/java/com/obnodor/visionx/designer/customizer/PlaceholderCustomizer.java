package com.obnodor.visionx.designer.customizer;

/**
 * Package-private class that declares no fields, constructors or methods.
 */
class PlaceholderCustomizer
{
}
