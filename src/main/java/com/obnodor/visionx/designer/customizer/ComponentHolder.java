/*
 * Groups a random UUID string, created when the holder is built, with a title, an image and a
 * component in one mutable holder.
 */
package com.obnodor.visionx.designer.customizer;

import java.util.UUID;

import jvx.rad.ui.IComponent;
import jvx.rad.ui.IImage;

final class ComponentHolder
{

	String uuid = UUID.randomUUID().toString();
	String title;
	IImage image;
	IComponent component;
}
