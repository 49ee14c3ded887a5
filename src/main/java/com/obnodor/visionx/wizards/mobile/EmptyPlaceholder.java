/*
 * An empty package-private class with no members or behavior.
 */
package com.obnodor.visionx.wizards.mobile;

class EmptyPlaceholder
{

}
