package com.obnodor.visionx.persist;

/**
 * The {@code ResourceData} is a wrapping class for resource data.
 */
final class ResourceData
{
  /** The resource name. */
  String name;
  
  /** The resource data. */
  byte[] data;
}
