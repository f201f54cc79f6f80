package com.norteto.ui.zones.visual.components;

import com.norteto.ui.zones.api.ColorCookie;
import com.norteto.ui.zones.api.PolygonCookie;
import com.norteto.ui.zones.api.ZoneCookie;
import com.norteto.ui.zones.visual.api.VisualZones;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.nodes.NodeTransfer;
import org.openide.util.datatransfer.PasteType;
import org.openide.util.lookup.AbstractLookup;
import org.openide.util.lookup.InstanceContent;
import org.openide.util.lookup.Lookups;
import org.openide.util.lookup.ServiceProvider;

/**
 * Test zone: a ZoneCookie with its node, whose paste type adds a dropped or copied node anew at
 * the location that the transferable carries.
 */
final class TestZone implements ZoneCookie {

    static final DataFlavor POINT = new DataFlavor(Point2D.Double.class, null);

    final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    final Map<Node, Point2D.Double> locations = new HashMap<Node, Point2D.Double>();
    final Map<Node, Point2D.Double[]> corners = new HashMap<Node, Point2D.Double[]>();
    final List<Dimension> sizes = new ArrayList<Dimension>();
    final Children.Array children = new Children.Array();
    final Node node;
    Action[] actions = {};
    Image image = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
    Dimension size;
    boolean editable = true;
    boolean closable = true;

    TestZone(String name) {
        node = new AbstractNode(children, Lookups.singleton(this)) {
            @Override
            protected void createPasteTypes(final Transferable t, List<PasteType> types) {
                final Node n = NodeTransfer.node(t, NodeTransfer.DND_COPY_OR_MOVE + NodeTransfer.CLIPBOARD_COPY);
                if (n != null) {
                    types.add(new PasteType() {
                        @Override
                        public Transferable paste() {
                            try {
                                if (t.isDataFlavorSupported(POINT)) {
                                    locations.put(n, (Point2D.Double) t.getTransferData(POINT));
                                }
                            } catch (Exception ex) {
                                throw new IllegalStateException(ex);
                            }
                            if (n.getParentNode() != null) {
                                n.getParentNode().getChildren().remove(new Node[] {n});
                            }
                            children.add(new Node[] {n});
                            return null;
                        }
                    });
                }
            }

            @Override
            public Action[] getActions(boolean context) {
                return actions;
            }
        };
        node.setName(name);
    }

    /** Adds a device at the given place, or a polygon child with the given corners. */
    Child add(String name, boolean polygon, Point2D.Double location, Point2D.Double... corners) {
        Child child = new Child(name, polygon, new InstanceContent());
        locations.put(child, location);
        this.corners.put(child, corners);
        children.add(new Node[] {child});
        return child;
    }

    void fire(String property) {
        pcs.firePropertyChange(property, null, property);
    }

    public Image getBackgroundImage() {
        return image;
    }

    public void setBackgroundImage(URI picture) {
        image = picture == null ? null : image;
    }

    public Dimension getBackgroundSize() {
        return size;
    }

    public void setBackgroundSize(Dimension size) {
        this.size = size;
        sizes.add(size);
    }

    public boolean isEditable() {
        return editable;
    }

    public boolean canCloseVisualMap() {
        return closable;
    }

    public boolean areIconsOpaque() {
        return false;
    }

    public boolean areLabelsVisible() {
        return true;
    }

    public boolean makesPolygon(Node child) {
        return child.getLookup().lookup(PolygonCookie.class) != null;
    }

    public Point2D.Double getLocation(Node child) {
        return locations.get(child);
    }

    public void setLocation(Node child, double x, double y) {
        Point2D.Double location = new Point2D.Double(x, y);
        locations.put(child, location);
        ((Child) child).fire("location", location);
    }

    public Point2D.Double[] getCornersPolygon(Node child) {
        return corners.get(child);
    }

    public void setCornersPolygon(Node child, Point2D.Double[] corners) {
        this.corners.put(child, corners);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(listener);
    }

    /** A device, or with polygon a child zone drawn as a polygon. */
    static final class Child extends AbstractNode implements PolygonCookie, ColorCookie {

        boolean hasPolygon;

        Child(String name, boolean polygon, InstanceContent content) {
            super(Children.LEAF, new AbstractLookup(content));
            if (polygon) {
                content.add(this);
            }
            setName(name);
        }

        void fire(String property, Object value) {
            firePropertyChange(property, null, value);
        }

        public boolean hasPolygon() {
            return hasPolygon;
        }

        public void setHasPolygon(boolean hasPolygon) {
            this.hasPolygon = hasPolygon;
        }

        public Transferable simulateDrag() {
            return NodeTransfer.transferable(this, NodeTransfer.DND_MOVE);
        }

        public Color getColor() {
            return Color.GREEN;
        }

        public boolean inAlarm() {
            return false;
        }
    }

    /** Answers every dialog with answer and keeps what it was shown. */
    @ServiceProvider(service = DialogDisplayer.class)
    public static final class Dialogs extends DialogDisplayer {

        static final List<NotifyDescriptor> shown = new ArrayList<NotifyDescriptor>();
        static Object answer = NotifyDescriptor.OK_OPTION;

        public Object notify(NotifyDescriptor descriptor) {
            shown.add(descriptor);
            return answer;
        }

        public java.awt.Dialog createDialog(DialogDescriptor descriptor) {
            throw new UnsupportedOperationException();
        }
    }

    /** Runs on the EDT, after everything that was posted there before. */
    static void edt(Runnable r) throws Exception {
        EventQueue.invokeAndWait(r);
    }

    /** Opens the zone's map as the action does and waits until its scene is built. */
    static VisualMapTopComponent open(TestZone zone) throws Exception {
        final VisualMapTopComponent[] tc = new VisualMapTopComponent[1];
        edt(() -> {
            tc[0] = (VisualMapTopComponent) VisualZones.findOrCreate(zone.node);
            tc[0].open();
        });
        scene(tc[0], null);
        return tc[0];
    }

    /** Waits until the map shows a scene other than old. */
    static VisualMapScene scene(VisualMapTopComponent tc, Object old) throws Exception {
        for (int i = 0; i < 500; i++) {
            edt(() -> { });
            if (tc.getScene() != null && tc.getScene() != old) {
                edt(() -> tc.getScene().validate());
                return (VisualMapScene) tc.getScene();
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no scene");
    }
}
