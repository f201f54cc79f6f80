/*
 * Stand-in for the application's zones module: the sample site built at start-up, and the IDs
 * of its zones for the window system.
 */
package com.norteto.ui.zones.stub;

import com.norteto.ui.zones.api.ZonePersistenceProvider;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.net.URI;
import java.net.URISyntaxException;

import org.openide.nodes.Node;
import org.openide.util.lookup.ServiceProvider;

/**
 * A zone's ID is its path of names from the site's root, e.g. "Site/Building A".
 */
@ServiceProvider(service = ZonePersistenceProvider.class)
public final class Site implements ZonePersistenceProvider {

    private static Node root;

    /** @return the node of the sample site's root zone, built on first use */
    static synchronized Node root() {
        if (root == null) {
            root = new ZoneNode(build());
        }
        return root;
    }

    private static Point2D.Double at(double x, double y) {
        return new Point2D.Double(x, y);
    }

    private static Zone build() {
        Zone site = new Zone("Site", false, null);
        Zone hall = new Zone("Hall", true, new Color(0, 128, 255, 64));
        Zone building = new Zone("Building A", false, null);
        Zone room = new Zone("Room 1", true, new Color(255, 128, 0, 64));
        try {
            URI picture = Site.class.getResource("site.png").toURI();
            site.setBackgroundImage(picture);
            building.setBackgroundImage(picture);
        } catch (URISyntaxException ex) {
            throw new IllegalStateException(ex);
        }
        site.add(new Item("Camera 1"), at(0.2, 0.2));
        site.add(new Item("Sensor 1"), at(0.6, 0.2));
        site.add(hall, at(0.1, 0.5));
        site.corners.put(hall, new Point2D.Double[] {at(0.1, 0.5), at(0.5, 0.5), at(0.5, 0.9), at(0.1, 0.9)});
        site.add(building, at(0.75, 0.6));
        building.add(new Item("Camera 2"), at(0.3, 0.2));
        building.add(room, at(0.5, 0.5));
        building.corners.put(room, new Point2D.Double[] {at(0.5, 0.5), at(0.9, 0.5), at(0.7, 0.9)});
        return site;
    }

    public String serialize(Node zone) {
        if (zone.getLookup().lookup(Zone.class) == null) {
            return null;
        }
        StringBuilder id = new StringBuilder(zone.getName());
        for (Node n = zone.getParentNode(); n != null; n = n.getParentNode()) {
            id.insert(0, n.getName() + "/");
        }
        return id.toString();
    }

    public Node deserialize(String id) {
        String[] names = id.split("/");
        Node node = root().getName().equals(names[0]) ? root() : null;
        for (int i = 1; node != null && i < names.length; i++) {
            node = node.getChildren().findChild(names[i]);
        }
        return node;
    }
}
