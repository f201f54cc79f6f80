package com.norteto.ui.zones.api;

import org.openide.nodes.Node;

/**
 * Turns a zone node into an ID and back, so open maps survive a restart. Instances are found in
 * the default lookup.
 */
public interface ZonePersistenceProvider {

    /** @return the zone's ID, or null when this provider does not know the node */
    String serialize(Node zone);

    /** @return the zone with that ID, or null when this provider does not know it */
    Node deserialize(String id);
}
