package com.norteto.ui.zones.visual.components;

import com.norteto.ui.zones.api.ZoneCookie;
import com.norteto.ui.zones.api.ZonePersistenceProvider;

import java.util.Iterator;

import org.openide.nodes.Node;
import org.openide.util.Lookup;

/**
 * Serialization/deserialization utility class.
 */
final class VisualMapPersistence {

    public static String PERSISTENCE_PROP = "zone-data";

    private VisualMapPersistence() {
    }

    /**
     * Serialize node to raw data in <code>String</code> format.
     * Passed <code>Node</code> must have a ZoneCookie in its lookup.
     */
    public static String serialize(Node node) {
        // Providers are tried in lookup order and the first non-null result wins. Returns null
        // when the node lacks a ZoneCookie or no provider handles it.
        String rawData = null;
        if (node.getLookup().lookup(ZoneCookie.class) != null) {
            Iterator<? extends ZonePersistenceProvider> iterator =
                    Lookup.getDefault().lookupAll(ZonePersistenceProvider.class).iterator();
            while (iterator.hasNext()
                    && (rawData = iterator.next().serialize(node)) == null) {
                ;
            }
        }
        return rawData;
    }

    /**
     * Deserialize raw data provided in <code>String</code> format
     * to the classic <code>Node</code>.
     */
    public static Node deserialize(String rawData) {
        Node node = null;
        Iterator<? extends ZonePersistenceProvider> iterator =
                Lookup.getDefault().lookupAll(ZonePersistenceProvider.class).iterator();
        // Moves to the next provider while the result is null or has no ZoneCookie. Returns null
        // when no provider gives a node with a ZoneCookie.
        while (iterator.hasNext()
                && ((node = iterator.next().deserialize(rawData)) == null
                || node.getLookup().lookup(ZoneCookie.class) == null)) {
            node = null;
        }
        return node;
    }
}
