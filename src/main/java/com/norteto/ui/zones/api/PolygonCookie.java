package com.norteto.ui.zones.api;

import java.awt.datatransfer.Transferable;
import java.io.IOException;

import org.openide.nodes.Node;

/**
 * A zone that is drawn as a polygon on its parent's map.
 */
public interface PolygonCookie extends Node.Cookie {

    /** @return true while the polygon is shown on the map */
    boolean hasPolygon();

    void setHasPolygon(boolean hasPolygon);

    /**
     * @return a transferable of this node that the parent zone's paste types accept, even after
     * the node was destroyed
     */
    Transferable simulateDrag() throws IOException;
}
