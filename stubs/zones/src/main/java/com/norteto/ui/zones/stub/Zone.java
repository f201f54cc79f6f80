/*
 * Stand-in for the application's zones module: a zone of the sample site, with its map picture,
 * its children and their places on the map.
 */
package com.norteto.ui.zones.stub;

import com.norteto.ui.zones.api.ZoneCookie;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.geom.Point2D;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.openide.nodes.Node;

/**
 * A zone. Its children are devices (plain items) and zones; those made areas are drawn as
 * polygons on this zone's map, the others as icons.
 */
final class Zone extends Item implements ZoneCookie {

    /* Fired to the node's listeners when the children change. */
    static final String PROP_CHILDREN = "children";

    final List<Item> children = new ArrayList<Item>();
    final Map<Item, Point2D.Double> locations = new HashMap<Item, Point2D.Double>();
    final Map<Item, Point2D.Double[]> corners = new HashMap<Item, Point2D.Double[]>();
    final PropertyChangeSupport support = new PropertyChangeSupport(this);

    /* Drawn as a polygon on the parent's map. */
    final boolean area;
    final Color color;
    boolean alarm;
    boolean hasPolygon;
    boolean editable = true;
    private URI picture;
    private Dimension size;

    Zone(String name, boolean area, Color color) {
        super(name);
        this.area = area;
        this.color = color;
    }

    /** Adds the item anew, taking it from where it was, at the given place when there is one. */
    void add(Item item, Point2D.Double location) {
        if (item.parent != null) {
            item.parent.remove(item);
        }
        item.parent = this;
        children.add(item);
        if (location != null) {
            locations.put(item, location);
        }
        support.firePropertyChange(PROP_CHILDREN, null, item);
    }

    void remove(Item item) {
        children.remove(item);
        locations.remove(item);
        corners.remove(item);
        item.parent = null;
        support.firePropertyChange(PROP_CHILDREN, item, null);
    }

    /** @return true for this zone and its ancestors */
    boolean isWithin(Item item) {
        Zone zone = this;
        while (zone != null && zone != item) {
            zone = zone.parent;
        }
        return zone != null;
    }

    private static Item item(Node child) {
        return child.getLookup().lookup(Item.class);
    }

    public Image getBackgroundImage() {
        try {
            return picture == null ? null : ImageIO.read(picture.toURL());
        } catch (IOException | IllegalArgumentException ex) {
            return null;
        }
    }

    public void setBackgroundImage(URI picture) {
        this.picture = picture;
        support.firePropertyChange("backgroundImage", null, picture);
    }

    public Dimension getBackgroundSize() {
        return size;
    }

    public void setBackgroundSize(Dimension size) {
        this.size = size;
    }

    public boolean isEditable() {
        return editable;
    }

    void setEditable(boolean editable) {
        this.editable = editable;
        support.firePropertyChange("editable", !editable, editable);
    }

    public boolean canCloseVisualMap() {
        return true;
    }

    public boolean areIconsOpaque() {
        return false;
    }

    public boolean areLabelsVisible() {
        return true;
    }

    public boolean makesPolygon(Node child) {
        return item(child) instanceof Zone && ((Zone) item(child)).area;
    }

    /** A child never placed stands on a grid by its index. */
    public Point2D.Double getLocation(Node child) {
        Item item = item(child);
        Point2D.Double location = locations.get(item);
        if (location == null) {
            int index = Math.max(children.indexOf(item), 0);
            location = new Point2D.Double(0.1 + 0.2 * (index % 5), 0.1 + 0.2 * (index / 5 % 5));
        }
        return location;
    }

    public void setLocation(Node child, double x, double y) {
        Point2D.Double location = new Point2D.Double(x, y);
        locations.put(item(child), location);
        ((ZoneNode) child).fire("location", location);
    }

    public Point2D.Double[] getCornersPolygon(Node child) {
        Point2D.Double[] polygon = corners.get(item(child));
        return polygon == null ? new Point2D.Double[0] : polygon;
    }

    public void setCornersPolygon(Node child, Point2D.Double[] polygon) {
        if (polygon == null) {
            corners.remove(item(child));
        } else {
            corners.put(item(child), polygon);
        }
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        support.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        support.removePropertyChangeListener(listener);
    }
}
