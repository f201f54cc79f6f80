/*
 * Gets a visual map for one zone from TestZone.open, then checks that its root is the zone's node,
 * that findOrCreate returns that same map, that create gives a different one, and that a plain
 * leaf node is refused.
 */
package com.norteto.ui.zones.visual.components;

import static org.junit.Assert.*;

import com.norteto.ui.zones.visual.api.VisualZones;

import org.junit.Test;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;

public class VisualZonesTest {

    @Test
    public void opensOneViewPerZone() throws Exception {
        TestZone zone = new TestZone("Site");
        VisualMapTopComponent tc = TestZone.open(zone);
        assertSame(zone.node, tc.getExplorerManager().getRootContext());
        assertSame(tc, VisualZones.findOrCreate(zone.node));
        assertNotSame(tc, VisualZones.create(zone.node));
        try {
            // Reaching fail means findOrCreate accepted a plain leaf node instead of throwing
            // IllegalArgumentException.
            VisualZones.findOrCreate(new AbstractNode(Children.LEAF));
            fail("a node without ZoneCookie");
        } catch (IllegalArgumentException expected) {
        }
    }
}
