package com.obnodor.visionx.server.loader;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A bounded cache of names, owned by an {@link AppClassLoader}.
 */
class ResourceNameCache extends LinkedHashMap<String, String> {

    final AppClassLoader classLoader;

    ResourceNameCache(final AppClassLoader _classLoader) {
        this.classLoader = _classLoader;
    }

    /**
     * Never store more than 1000 entries.
     */
    @Override
    protected boolean removeEldestEntry(final Map.Entry<String, String> eldest) {
        // Returning true makes the map drop its eldest entry after an insert, so the cache never
        // holds more than 1000 names.
        return size() > 1000;
    }
}
