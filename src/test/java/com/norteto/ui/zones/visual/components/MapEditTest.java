/*
 * Tests put children on a site map by dropping nodes through the scene's accept provider, by
 * dragging icons, and by clicking corners into the draft layer, then check the fractions stored in
 * TestZone and the widgets shown. A dropped zone stays out of the site until its polygon is
 * closed. An "edit" event from a polygon child takes it out again until its corners are redrawn.
 * The site is 200x100 pixels, so a scene point (x, y) is stored as (x / 200, y / 100).
 */
package com.norteto.ui.zones.visual.components;

import static org.junit.Assert.*;

import java.awt.Point;
import java.awt.geom.Point2D;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.netbeans.api.visual.action.AcceptProvider;
import org.netbeans.api.visual.action.ConnectorState;
import org.netbeans.api.visual.action.WidgetAction;
import org.netbeans.api.visual.widget.Widget;
import org.openide.nodes.Node;
import org.openide.nodes.NodeTransfer;
import org.openide.util.lookup.InstanceContent;

/** Placing, moving and drawing children on the map (jobs 7 to 10). */
public class MapEditTest {

    /** Drops the node on the scene through the scene's own accept action. */
    private static void drop(VisualMapScene scene, Node node, Point at) {
        // The accept action is found by its class name, and its provider is read from the private
        // field "provider", so the test calls the same provider that the scene uses for real
        // drops.
        for (WidgetAction action : scene.getActions().getActions()) {
            if (action.getClass().getSimpleName().equals("AcceptAction")) {
                AcceptProvider provider;
                try {
                    Field field = action.getClass().getDeclaredField("provider");
                    field.setAccessible(true);
                    provider = (AcceptProvider) field.get(action);
                } catch (ReflectiveOperationException ex) {
                    throw new IllegalStateException(ex);
                }
                // First checks that the provider takes a node moved by drag and drop, then drops
                // it at the given scene point.
                assertEquals(ConnectorState.ACCEPT, provider.isAcceptable(scene, at,
                        NodeTransfer.transferable(node, NodeTransfer.DND_MOVE)));
                provider.accept(scene, at, NodeTransfer.transferable(node, NodeTransfer.DND_MOVE));
            }
        }
    }

    private static List<Widget> draft(VisualMapScene scene) {
        // While a polygon is being drawn, the draft layer is expected as the scene's last child;
        // null means no drawing is in progress.
        Widget top = scene.getChildren().get(scene.getChildren().size() - 1);
        return top instanceof LayerDraft ? top.getChildren() : null;
    }

    private static Point2D.Double at(double x, double y) {
        return new Point2D.Double(x, y);
    }

    @Test
    public void droppedDeviceIsPastedAtDropPoint() throws Exception {
        TestZone site = TestZone.site();
        VisualMapScene scene = (VisualMapScene) TestZone.open(site).getScene();
        TestZone.Child device = new TestZone.Child("Sensor", false, null, new InstanceContent());
        TestZone.edt(() -> drop(scene, device, new Point(150, 25)));
        // Dropped at (150, 25) of 200x100, the device is stored as (0.75, 0.25) by the site's
        // paste type, and its widget sits at the same scene point.
        assertEquals(at(0.75, 0.25), site.locations.get(device));
        assertEquals(new Point(150, 25), scene.findWidget(device).getPreferredLocation());
    }

    @Test
    public void draggedIconStoresItsLocation() throws Exception {
        TestZone site = TestZone.site();
        VisualMapScene scene = (VisualMapScene) TestZone.open(site).getScene();
        TestZone.edt(() -> TestZone.drag(scene, site.child(0), 40, 20));
        // The device starts at (50, 50); dragged by (40, 20) it reaches (90, 70), stored as (0.45,
        // 0.7).
        assertEquals(at(0.45, 0.7), site.locations.get(site.child(0)));
    }

    @Test
    public void droppedZoneIsPastedWhenItsPolygonCloses() throws Exception {
        TestZone site = TestZone.site();
        VisualMapScene scene = (VisualMapScene) TestZone.open(site).getScene();
        TestZone.Child zone = new TestZone.Child("Yard", true, null, new InstanceContent());
        TestZone.edt(() -> {
            drop(scene, zone, new Point(100, 50));
            // A dropped zone is not pasted yet; the drop point becomes its first corner.
            assertNull(zone.getParentNode());
            TestZone.click(scene, new Point(180, 50), 1);
            // Validation lays out the new corner before the draft's widget is clicked.
            scene.validate();
            // Clicking the draft's first widget tries to close the polygon.
            TestZone.click(scene, TestZone.center(draft(scene).get(0)), 1);
            assertNull("two corners make no polygon", zone.getParentNode());
            // A third corner at (180, 90) lets the next click close it.
            TestZone.click(scene, new Point(180, 90), 1);
            scene.validate();
            TestZone.click(scene, TestZone.center(draft(scene).get(0)), 1);
        });
        // After closing, the zone is pasted into the site and the draft layer is removed. Its
        // corners are stored as fractions: (100,50), (180,50) and (180,90) become (0.5,0.5),
        // (0.9,0.5) and (0.9,0.9).
        assertSame(site.node, zone.getParentNode());
        assertNull(draft(scene));
        assertEquals(Arrays.asList(at(0.5, 0.5), at(0.9, 0.5), at(0.9, 0.9)),
                Arrays.asList(site.corners.get(zone)));
        assertTrue(scene.findWidget(zone) instanceof PolygonWidget);
    }

    @Test
    public void editEventRedrawsPolygon() throws Exception {
        TestZone site = TestZone.site();
        VisualMapScene scene = (VisualMapScene) TestZone.open(site).getScene();
        TestZone.Child hall = site.child(1);
        // The event alone makes the map take the hall out and start a draft from its stored
        // corners.
        TestZone.edt(() -> hall.fire("edit", null));
        TestZone.edt(() -> {
            assertNull(hall.getParentNode());
            // The stored corners (0,0), (0.5,0) and (0.5,0.5) are redrawn in pixels of 200x100.
            assertEquals(Arrays.asList(new Point(0, 0), new Point(100, 0), new Point(100, 50)),
                    Arrays.asList(((LayerDraft) draft(scene).get(0).getParentWidget()).getCorners()));
            TestZone.click(scene, new Point(0, 100), 1);
            scene.validate();
            TestZone.click(scene, TestZone.center(draft(scene).get(0)), 1);
        });
        assertSame(site.node, hall.getParentNode());
        // The click at (0, 100) added a fourth corner, stored as (0, 1).
        assertEquals(4, site.corners.get(hall).length);
        assertEquals(at(0, 1), site.corners.get(hall)[3]);
    }

    @Test
    public void closedMapLeavesEditEventAlone() throws Exception {
        TestZone site = TestZone.site();
        VisualMapTopComponent tc = TestZone.open(site);
        // After the map closes it must no longer react to the child's "edit" event, so the hall
        // keeps its parent.
        TestZone.edt(() -> tc.close());
        TestZone.Child hall = site.child(1);
        TestZone.edt(() -> hall.fire("edit", null));
        TestZone.edt(() -> assertSame(site.node, hall.getParentNode()));
    }
}
