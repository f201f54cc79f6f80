/*
 * Draws one zone of the map as a filled polygon. Its corners come from the ZoneCookie of the zone
 * node's parent, stored as fractions of the picture and converted to pixels with the scene's
 * scale. The widget registers as a dependency of the background widget, so each revalidation of
 * the background rebuilds the shape, and it unregisters when removed. An optional ColorCookie on
 * the node supplies the fill color and an alarm flag, which a weakly held listener updates before
 * repainting the scene.
 */
package com.norteto.ui.zones.visual.components;

import com.norteto.ui.zones.api.ColorCookie;
import com.norteto.ui.zones.api.ZoneCookie;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.netbeans.api.visual.widget.Widget;
import org.openide.nodes.Node;
import org.openide.util.WeakListeners;

public class PolygonWidget extends Widget {

    private final Node node;
    private final Widget background;
    private final ZoneCookie zoneCookie;
    private Polygon polygon;
    private Color color;
    private boolean alarm;
    private final PropertyChangeListener colorListener = new CookieColorListener();
    private final BackgroundListener backgroundListener = new BackgroundListener();

    public PolygonWidget(VisualMapScene scene, Node node) {
        super(scene);
        this.node = node;
        this.background = scene.getBackgroundWidget();
        // The cookie must be assigned before makeShape runs, since makeShape reads the corners
        // through it.
        zoneCookie = node.getParentNode()
                .getLookup().lookup(ZoneCookie.class);
        assert zoneCookie != null;

        polygon = makeShape();
        ColorCookie cookie = node.getLookup().lookup(ColorCookie.class);
        if (cookie != null) {
            // The cookie holds only a weak reference to the listener, while this widget holds it
            // strongly through the colorListener field.
            cookie.addPropertyChangeListener(WeakListeners.propertyChange(colorListener, node));
            color = cookie.getColor();
            alarm = cookie.inAlarm();
        }
        background.addDependency(backgroundListener);
        this.setToolTipText(node.getDisplayName());
    }

    @Override
    protected void notifyRemoved() {
        background.removeDependency(backgroundListener);
    }

    @Override
    protected Rectangle calculateClientArea() {
        return polygon.getBounds();
    }

    @Override
    public boolean isHitAt(Point localLocation) {
        return super.isHitAt(localLocation) && polygon.contains(localLocation);
    }

    @Override
    protected void paintWidget() {
        Graphics2D g = getGraphics();
        g.setPaint(getForeground());
        // Without a ColorCookie color, the fill is blue with alpha 24 out of 255, leaving the
        // picture visible beneath.
        g.setPaint(color != null ? color : new Color(0, 0, 255, 24));
        g.fillPolygon(polygon);
        // An alarm adds a 5-pixel red outline over the fill.
        if (alarm) {
            g.setColor(Color.RED);
            g.setStroke(new BasicStroke(5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER));
            g.drawPolygon(polygon);
        }
    }

    private Polygon makeShape() {
        VisualMapScene scene = (VisualMapScene) getScene();
        Dimension pictureDimension = scene.getScale();
        Point2D.Double[] absolute = zoneCookie.getCornersPolygon(node);
        Point[] relative = Coordinates.toRelative(absolute, pictureDimension);
        Polygon shape = new Polygon();
        for (Point point : relative) {
            shape.addPoint((int)point.getX(), (int)point.getY());
        }
        return shape;
    }

    private class BackgroundListener implements Dependency {

        @Override
        public void revalidateDependency() {
            // Reading the scale again on each background change keeps zone corners on the same
            // picture spots after a zoom.
            polygon = makeShape();
            revalidate();
        }
    }

    private class CookieColorListener implements PropertyChangeListener {

        @Override
        public void propertyChange(PropertyChangeEvent pce) {
            // Only the arm and alarm properties change state, but every event still triggers a
            // repaint.
            if ("arm".equals(pce.getPropertyName())) {
                color = (Color)pce.getNewValue();
            }
            if ("alarm".equals(pce.getPropertyName())) {
                alarm = (Boolean)pce.getNewValue();
            }
            getScene().repaint();
            if (!getScene().isValidated()) {
                getScene().validate();
            }
        }
    }
}
