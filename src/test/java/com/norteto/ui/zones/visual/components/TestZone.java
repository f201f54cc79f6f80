/*
 * A test double of a zone. TestZone keeps a map picture, its stored size, the places and corners
 * of its children, and the editable and closable flags in plain fields and maps that tests read
 * and write directly. Its node, a Child, carries it in its lookup so a map can be opened on that
 * node. Child serves both as that zone node and as its children (devices or polygon zones) and
 * fires node properties on demand. Dialogs answers notifications without showing them, and the
 * static helpers run work on the EDT, send mouse events to a scene and wait for a map's scene to
 * be built.
 */
package com.norteto.ui.zones.visual.components;

import com.norteto.ui.zones.api.ColorCookie;
import com.norteto.ui.zones.api.PolygonCookie;
import com.norteto.ui.zones.api.ZoneCookie;
import com.norteto.ui.zones.visual.api.VisualZones;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.Action;
import javax.swing.JComponent;

import org.netbeans.api.visual.widget.Widget;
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
import org.openide.util.lookup.ServiceProvider;

/**
 * Test zone: a ZoneCookie with its node, whose paste type adds a dropped or copied node anew at
 * the location that the transferable carries.
 */
final class TestZone implements ZoneCookie {

    /**
     * When a transferable offers this Point2D.Double flavour, paste stores its value as the pasted
     * node's location.
     */
    static final DataFlavor POINT = new DataFlavor(Point2D.Double.class, null);

    /**
     * Fires the zone's own events, such as "backgroundImage" and "editable", to the listeners
     * added through addPropertyChangeListener.
     */
    final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    /**
     * Places are fractions of the picture's size, keyed by child node.
     */
    final Map<Node, Point2D.Double> locations = new HashMap<Node, Point2D.Double>();
    /**
     * Corners per child, stored as given: an empty array for a device, and null after clearing.
     */
    final Map<Node, Point2D.Double[]> corners = new HashMap<Node, Point2D.Double[]>();
    /**
     * The children of the zone node, and so the children shown on the map.
     */
    final Children.Array children = new Children.Array();
    final Child node;
    /**
     * The default 200x100 picture sets the scale that the tests' pixel numbers assume; null means
     * no picture.
     */
    Image image = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
    /**
     * Null means the picture's natural size.
     */
    Dimension size;
    boolean editable = true;
    boolean closable = true;

    TestZone(String name) {
        // Passing this makes the node's children the zone's children and puts the zone in the
        // node's lookup; the node is not a polygon.
        node = new Child(name, false, this, new InstanceContent());
    }

    /** The paste type of the zone's node: adds the node anew at the location it carries. */
    void paste(final Transferable t, List<PasteType> types) {
        // Accepts a node that is moved, copied or cut; any other transferable gets no paste type.
        final Node n = NodeTransfer.node(t, NodeTransfer.DND_COPY_OR_MOVE | NodeTransfer.CLIPBOARD_CUT);
        if (n != null) {
            types.add(new PasteType() {
                @Override
                public Transferable paste() {
                    try {
                        // Without a carried point, the node keeps whatever place locations already
                        // holds for it.
                        if (t.isDataFlavorSupported(POINT)) {
                            locations.put(n, (Point2D.Double) t.getTransferData(POINT));
                        }
                    } catch (Exception ex) {
                        // A failure to read the point stops the paste before the node is added.
                        throw new IllegalStateException(ex);
                    }
                    // Adds the same node object that was transferred, so tests can compare it with
                    // the nodes they dropped.
                    children.add(new Node[] {n});
                    // Returning null leaves the clipboard as it is.
                    return null;
                }
            });
        }
    }

    /** A site of 200x100 with a device at (50,50) and a child zone drawn as a polygon. */
    static TestZone site() {
        TestZone site = new TestZone("Site");
        // The device gets an empty array of corners, matching the getCornersPolygon rule of empty
        // for none.
        site.add("Device", false, new Point2D.Double(0.25, 0.5));
        // The hall's location is (0, 0), and its corners (0,0), (0.5,0) and (0.5,0.5) make a
        // 100x50 triangle on the 200x100 picture.
        site.add("Hall", true, new Point2D.Double(0, 0),
                new Point2D.Double(0, 0), new Point2D.Double(0.5, 0), new Point2D.Double(0.5, 0.5));
        return site;
    }

    Child child(int index) {
        // The index follows the order of adding, so in site 0 is the device and 1 is the hall.
        return (Child) children.getNodeAt(index);
    }

    /** Adds a device at the given place, or a polygon child with the given corners. */
    Child add(String name, boolean polygon, Point2D.Double location, Point2D.Double... corners) {
        // Children made here are leaves with no zone in their lookup.
        Child child = new Child(name, polygon, null, new InstanceContent());
        locations.put(child, location);
        this.corners.put(child, corners);
        children.add(new Node[] {child});
        return child;
    }

    void fire(String property) {
        // The old value is null and the new value is the property name, so the two always differ
        // and the event is delivered.
        pcs.firePropertyChange(property, null, property);
    }

    public Image getBackgroundImage() {
        return image;
    }

    public void setBackgroundImage(URI picture) {
        try {
            // ImageIO.read decodes the file. A failure to read becomes an IllegalStateException
            // before any event fires.
            image = picture == null ? null : ImageIO.read(new File(picture));
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
        fire("backgroundImage");
    }

    public Dimension getBackgroundSize() {
        return size;
    }

    public void setBackgroundSize(Dimension size) {
        // No event is fired; the new size is only seen at the next getBackgroundSize.
        this.size = size;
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
        // True only for a Child made with polygon, since only that one adds itself to its lookup.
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
        // No event fires.
        this.corners.put(child, corners);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(listener);
    }

    /** A device, or with polygon a child zone drawn as a polygon. */
    static final class Child extends AbstractNode implements PolygonCookie, ColorCookie {

        /**
         * Non-null only for a zone's own node; devices and polygon children leave it null.
         */
        final TestZone zone;
        /**
         * Empty by default; tests replace it to give the popup menu items.
         */
        Action[] actions = {};
        /**
         * Null by default, so a node has no preferred action until a test sets one.
         */
        Action preferred;
        /**
         * Set by the map through setHasPolygon.
         */
        boolean hasPolygon;

        Child(String name, boolean polygon, TestZone zone, InstanceContent content) {
            // A zone node's children are the zone's Children.Array; any other Child is a leaf.
            super(zone == null ? Children.LEAF : zone.children, new AbstractLookup(content));
            if (polygon) {
                // Putting the node in its own lookup exposes it as PolygonCookie and ColorCookie,
                // which makesPolygon checks.
                content.add(this);
            }
            if (zone != null) {
                // Exposes the zone as ZoneCookie in the node's lookup.
                content.add(zone);
            }
            this.zone = zone;
            setName(name);
        }

        @Override
        protected void createPasteTypes(Transferable t, List<PasteType> types) {
            // Only a zone node takes pastes; other nodes offer nothing.
            if (zone != null) {
                zone.paste(t, types);
            }
        }

        @Override
        public boolean canDestroy() {
            // Lets the delete action and destroy go ahead.
            return true;
        }

        @Override
        public Action[] getActions(boolean context) {
            return actions;
        }

        @Override
        public Action getPreferredAction() {
            return preferred;
        }

        void fire(String property, Object value) {
            // Tests use this for "edit", "arm", "alarm" and "location", and the value may be null,
            // as it is for "edit".
            firePropertyChange(property, null, value);
        }

        public boolean hasPolygon() {
            return hasPolygon;
        }

        public void setHasPolygon(boolean hasPolygon) {
            this.hasPolygon = hasPolygon;
        }

        public Transferable simulateDrag() {
            // A fresh move transferable of this node on each call.
            return NodeTransfer.transferable(this, NodeTransfer.DND_MOVE);
        }

        public Color getColor() {
            // Always green and never in alarm; tests change colours only through "arm" and "alarm"
            // events.
            return Color.GREEN;
        }

        public boolean inAlarm() {
            return false;
        }
    }

    /** Answers every dialog with answer and keeps what it was shown. */
    @ServiceProvider(service = DialogDisplayer.class)
    public static final class Dialogs extends DialogDisplayer {

        /**
         * Static and shared by all tests, so tests clear it before reading what one map showed.
         */
        static final List<NotifyDescriptor> shown = new ArrayList<NotifyDescriptor>();
        /**
         * Static, so an answer set by one test stays for later tests until it is set again.
         */
        static Object answer = NotifyDescriptor.OK_OPTION;

        public Object notify(NotifyDescriptor descriptor) {
            shown.add(descriptor);
            // Returns at once without showing anything.
            return answer;
        }

        public java.awt.Dialog createDialog(DialogDescriptor descriptor) {
            // Only notify is supported.
            throw new UnsupportedOperationException();
        }
    }

    /** Runs on the EDT, after everything that was posted there before. */
    static void edt(Runnable r) throws Exception {
        // invokeAndWait throws an Error when called on the EDT, so this is for test threads only;
        // exceptions thrown in r come back wrapped in an InvocationTargetException.
        EventQueue.invokeAndWait(r);
    }

    /** Opens the zone's map as the action does and waits until its scene is built. */
    static VisualMapTopComponent open(TestZone zone) throws Exception {
        final VisualMapTopComponent[] tc = new VisualMapTopComponent[1];
        edt(() -> {
            // The result is cast to VisualMapTopComponent, the window opened for the zone's node.
            tc[0] = (VisualMapTopComponent) VisualZones.findOrCreate(zone.node);
            tc[0].open();
        });
        // Waits for the first scene, whatever it is.
        scene(tc[0], null);
        return tc[0];
    }

    /** Sends a mouse event of the given button at a point of the scene to the scene's view. */
    static void mouse(VisualMapScene scene, int id, Point at, int clicks, int button) {
        JComponent view = scene.getView();
        // Converts scene coordinates to view coordinates, so the event hits the widget drawn there
        // at any zoom.
        Point p = scene.convertSceneToView(at);
        // BUTTON1 gets the button-1 mask and any other button gets the button-3 mask. Only BUTTON3
        // is flagged as popup trigger. dispatchEvent handles the event at once, so callers run
        // this on the EDT.
        view.dispatchEvent(new MouseEvent(view, id, System.currentTimeMillis(),
                button == MouseEvent.BUTTON1 ? InputEvent.BUTTON1_DOWN_MASK : InputEvent.BUTTON3_DOWN_MASK,
                p.x, p.y, clicks, button == MouseEvent.BUTTON3, button));
    }

    /** Presses, releases and clicks button 1 at a point of the scene. */
    static void click(VisualMapScene scene, Point at, int clicks) {
        // The same click count goes on all three events, so a count of 2 makes a double click.
        mouse(scene, MouseEvent.MOUSE_PRESSED, at, clicks, MouseEvent.BUTTON1);
        mouse(scene, MouseEvent.MOUSE_RELEASED, at, clicks, MouseEvent.BUTTON1);
        mouse(scene, MouseEvent.MOUSE_CLICKED, at, clicks, MouseEvent.BUTTON1);
    }

    /** Drags the node's widget by (dx, dy) with button 1. */
    static void drag(VisualMapScene scene, Node node, int dx, int dy) {
        Point from = center(scene.findWidget(node));
        Point to = new Point(from.x + dx, from.y + dy);
        mouse(scene, MouseEvent.MOUSE_PRESSED, from, 1, MouseEvent.BUTTON1);
        // A single drag event jumps straight to the target point.
        mouse(scene, MouseEvent.MOUSE_DRAGGED, to, 1, MouseEvent.BUTTON1);
        mouse(scene, MouseEvent.MOUSE_RELEASED, to, 1, MouseEvent.BUTTON1);
    }

    /** @return the centre of a widget in scene coordinates */
    static Point center(Widget widget) {
        Rectangle bounds = widget.getBounds();
        // Bounds are in the widget's own coordinates, so the centre is converted to the scene;
        // half pixels are cut off.
        return widget.convertLocalToScene(new Point((int) bounds.getCenterX(), (int) bounds.getCenterY()));
    }

    /** Waits until the map shows a scene other than old. */
    static VisualMapScene scene(VisualMapTopComponent tc, Object old) throws Exception {
        // Tries up to 500 times with 10 ms between tries, about five seconds.
        for (int i = 0; i < 500; i++) {
            // An empty EDT task first lets posted work finish building the scene.
            edt(() -> { });
            if (tc.getScene() != null && tc.getScene() != old) {
                // Validates the new scene so that widget bounds and locations are ready to read.
                edt(() -> tc.getScene().validate());
                return (VisualMapScene) tc.getScene();
            }
            Thread.sleep(10);
        }
        // No new scene appeared within the time.
        throw new AssertionError("no scene");
    }
}
