package com.norteto.ui.zones.api;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.geom.Point2D;
import java.beans.PropertyChangeListener;
import java.net.URI;

import org.openide.nodes.Node;

/**
 * Zone held in a node's lookup: its map picture and the places of its children on it. Locations
 * and corners are fractions of the picture's size. Fires "backgroundImage" and "editable".
 */
public interface ZoneCookie extends Node.Cookie {

    /** @return the map picture, or null when there is none */
    Image getBackgroundImage();

    /** @param picture the new map picture, or null to remove it */
    void setBackgroundImage(URI picture);

    /** @return the stored size of the picture, or null for its natural size */
    Dimension getBackgroundSize();

    void setBackgroundSize(Dimension size);

    boolean isEditable();

    boolean canCloseVisualMap();

    boolean areIconsOpaque();

    boolean areLabelsVisible();

    /** @return true when the child is drawn as a polygon, not as an icon */
    boolean makesPolygon(Node child);

    /** @return the child's place, never null for a child on the map */
    Point2D.Double getLocation(Node child);

    /** Stores the child's place and fires the node property "location". */
    void setLocation(Node child, double x, double y);

    /** @return the child's corners, empty when it has none */
    Point2D.Double[] getCornersPolygon(Node child);

    /** @param corners the child's corners, or null to clear them */
    void setCornersPolygon(Node child, Point2D.Double[] corners);

    void addPropertyChangeListener(PropertyChangeListener listener);
}
