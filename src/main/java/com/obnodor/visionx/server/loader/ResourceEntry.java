package com.obnodor.visionx.server.loader;

import java.net.URL;
import java.security.cert.Certificate;
import java.util.jar.Manifest;

/**
 * Holds what is known about one loaded resource; loadedClass is volatile so other threads see the
 * class once it is set.
 */
final class ResourceEntry {
    /**
     * The last modified date of the source.
     */
    long lastModified = -1L;

    /**
     * The binary content of the resource.
     */
    byte[] binaryContent = null;

    /**
     * The class loaded from this entry.
     */
    volatile Class<?> loadedClass = null;

    /**
     * The source URL from which this class was loaded.
     */
    URL source = null;

    /**
     * The local repository URL from which this class was loaded.
     */
    URL codeBase = null;

    /**
     * The manifest for this package.
     */
    Manifest manifest = null;

    /**
     * The certificates used to sign this class.
     */
    Certificate[] certificates = null;
}
