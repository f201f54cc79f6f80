/*
 * Tests drive a map window opened on TestZone through its action map, simulated mouse events and
 * its persistence methods, then check the zone's stored picture and size, the scene's zoom,
 * selection, popup menu, opened or closed windows and the restored root node. Ids sits in the
 * default lookup, so the window's persistence finds zones by the names put in its static map. That
 * map and TestZone.Dialogs.answer are static and keep their values from one test to the next.
 * Actions run on the EDT through TestZone.edt, and animated ones go through run, which waits for
 * the animation before the checks read sizes.
 */
package com.norteto.ui.zones.visual.components;

import static org.junit.Assert.*;

import com.norteto.ui.zones.api.ZonePersistenceProvider;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.junit.Test;
import org.netbeans.api.visual.animator.SceneAnimator;
import org.openide.NotifyDescriptor;
import org.openide.filesystems.FileUtil;
import org.openide.nodes.Node;
import org.openide.util.lookup.ServiceProvider;
import org.openide.windows.TopComponent;

/** The map window's actions, selection, closing and persistence (jobs 4 to 6, 12 and 14 to 16). */
public class MapActionsTest {

    /** Knows the zones put in ids. */
    @ServiceProvider(service = ZonePersistenceProvider.class)
    public static final class Ids implements ZonePersistenceProvider {

        /**
         * Static, so a zone put here by one test stays known to later tests in the same JVM.
         */
        static final Map<String, Node> ids = new HashMap<String, Node>();

        public String serialize(Node zone) {
            // The ID is the node's name, but only for nodes held as values here. deserialize looks
            // the name up as a key, so a node should be stored under its own name, as "Site" is.
            return ids.containsValue(zone) ? zone.getName() : null;
        }

        public Node deserialize(String id) {
            return ids.get(id);
        }
    }

    /** Runs an action of the map window and waits until its animation ends. */
    private static void run(VisualMapTopComponent tc, String key) throws Exception {
        // Passes a null event, since the actions are run here only for their effect.
        TestZone.edt(() -> tc.getActionMap().get(key).actionPerformed(null));
        VisualMapScene scene = (VisualMapScene) tc.getScene();
        SceneAnimator animator = scene.getSceneAnimator();
        // Polls at most 300 times 10 ms, about three seconds, while either the zoom factor or the
        // background widget's preferred bounds is animating. After that the test goes on, and its
        // asserts fail if the animation had not ended.
        for (int i = 0; i < 300 && (animator.isAnimatingZoomFactor()
                || animator.isAnimatingPreferredBounds(scene.getBackgroundWidget())); i++) {
            Thread.sleep(10);
        }
        // Validation lays out the widgets at their final sizes, so preferred locations read
        // afterwards match the finished animation.
        TestZone.edt(() -> scene.validate());
    }

    /** Gives the map window a known size and returns its visible area. */
    private static Dimension viewport(VisualMapTopComponent tc) throws Exception {
        // The scroll pane is taken as the window's second child component.
        JScrollPane pane = (JScrollPane) tc.getComponent(1);
        TestZone.edt(() -> {
            // A fixed 500x400 window gives the viewport, and so the fit results, the same size on
            // each run.
            SwingUtilities.getWindowAncestor(tc).setSize(500, 400);
            SwingUtilities.getWindowAncestor(tc).validate();
        });
        // Read after invokeAndWait has returned, so the layout done on the EDT is already
        // finished.
        return pane.getViewport().getSize();
    }

    /**
     * Each run of the returned "Inspect" action adds one to runs[0], so one array can count
     * several such actions.
     */
    private static AbstractAction counter(final int[] runs) {
        return new AbstractAction("Inspect") {
            public void actionPerformed(ActionEvent e) {
                runs[0]++;
            }
        };
    }

    @Test
    public void deleteMapAsksFirst() throws Exception {
        TestZone site = TestZone.site();
        site.size = new Dimension(300, 150);
        VisualMapTopComponent tc = TestZone.open(site);
        // With Cancel as the answer the confirmation is refused, and the picture and the stored
        // size must stay.
        TestZone.Dialogs.answer = NotifyDescriptor.CANCEL_OPTION;
        TestZone.edt(() -> tc.getActionMap().get("deleteMap").actionPerformed(null));
        assertNotNull(site.image);
        assertEquals(new Dimension(300, 150), site.size);
        TestZone.Dialogs.answer = NotifyDescriptor.OK_OPTION;
        // The asserts run in the same EDT task as the action, right after it returns.
        TestZone.edt(() -> {
            tc.getActionMap().get("deleteMap").actionPerformed(null);
            assertNull(site.image);
            assertNull(site.size);
        });
    }

    @Test
    public void resizesBackgroundAndStoresSize() throws Exception {
        TestZone site = TestZone.site();
        site.size = new Dimension(100, 50);
        VisualMapTopComponent tc = TestZone.open(site);
        VisualMapScene scene = (VisualMapScene) tc.getScene();
        Dimension viewport = viewport(tc);
        run(tc, "bgZoomIn");
        // bgZoomIn scales the stored 100x50 by 1.25 to 125 by 62.5, which is stored as 62.
        assertEquals(new Dimension(125, 62), site.size);
        // The device at (0.25, 0.5) of 125x62 lands at (31.25, 31) and is drawn at (31, 31).
        assertEquals(new Point(31, 31), scene.findWidget(site.child(0)).getPreferredLocation());
        run(tc, "bgZoomOrig");
        // bgZoomOrig goes back to the picture's natural 200x100, not to the stored 100x50.
        assertEquals(new Dimension(200, 100), site.size);
        run(tc, "bgZoomFit");
        // Fit fills the viewport in one direction and stays inside it in the other, keeping the
        // 2:1 ratio within 0.05 for rounding.
        assertTrue(site.size.width == viewport.width && site.size.height <= viewport.height
                || site.size.height == viewport.height && site.size.width <= viewport.width);
        assertEquals(2.0, site.size.width / (double) site.size.height, 0.05);
    }

    @Test
    public void zoomsView() throws Exception {
        VisualMapTopComponent tc = TestZone.open(TestZone.site());
        Dimension viewport = viewport(tc);
        run(tc, "zoomIn");
        assertEquals(1.25, tc.getScene().getZoomFactor(), 1e-9);
        run(tc, "zoomOut");
        assertEquals(1.0, tc.getScene().getZoomFactor(), 1e-9);
        run(tc, "zoomFit");
        // The fit zoom is the smaller of the two ratios of viewport to the 200x100 scene, so the
        // whole scene shows.
        assertEquals(Math.min(viewport.width / 200.0, viewport.height / 100.0),
                tc.getScene().getZoomFactor(), 1e-9);
        run(tc, "zoomOrig");
        assertEquals(1.0, tc.getScene().getZoomFactor(), 1e-9);
    }

    @Test
    public void selectsShowsMenuAndOpensChildMap() throws Exception {
        TestZone site = TestZone.site();
        TestZone hall = new TestZone("Inner");
        // The map action is taken from the layer where it is registered, and VisualMapAction.is
        // must recognise that instance.
        Action open = FileUtil.getConfigObject(
                "Actions/Zones/com-norteto-ui-zones-visual-components-VisualMapAction.instance", Action.class);
        assertTrue(VisualMapAction.is(open));
        int[] runs = {0};
        // The hall's popup menu starts with the counting action and also holds the map action.
        hall.node.actions = new Action[] {counter(runs), open};
        // Both nodes get a counting preferred action, so runs[0] shows which double click ran one.
        hall.node.preferred = counter(runs);
        site.child(0).preferred = counter(runs);
        site.locations.put(hall.node, new Point2D.Double(0.75, 0.5));
        site.children.add(new Node[] {hall.node});
        VisualMapTopComponent tc = TestZone.open(site);
        VisualMapScene scene = (VisualMapScene) tc.getScene();
        TestZone.edt(() -> {
            tc.requestActive();
            Point icon = TestZone.center(scene.findWidget(hall.node));
            // A right press, flagged as popup trigger by TestZone.mouse, must show the hall's
            // popup menu with the counting action as its first item.
            TestZone.mouse(scene, MouseEvent.MOUSE_PRESSED, icon, 1, MouseEvent.BUTTON3);
            JPopupMenu menu = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
            assertEquals("Inspect", ((JMenuItem) menu.getComponent(0)).getText());
            // Clears the menu selection before the clicks that follow.
            MenuSelectionManager.defaultManager().clearSelectedPath();
            TestZone.click(scene, TestZone.center(scene.findWidget(site.child(0))), 2);
            // Double-clicking the device runs its preferred action once.
            assertEquals(1, runs[0]);
            TestZone.click(scene, icon, 2);
            // Double-clicking the hall selects it. Because its actions hold the map action, the
            // count below stays at 1, and the hall's own map opens instead of its preferred
            // action.
            assertArrayEquals(new Node[] {hall.node}, tc.getExplorerManager().getSelectedNodes());
        });
        // An empty EDT task lets the events posted by the double click run before the checks.
        TestZone.edt(() -> { });
        assertEquals(1, runs[0]);
        TopComponent hallMap = TopComponent.getRegistry().getActivated();
        // The window now activated must show the hall as its root.
        assertSame(hall.node, ((VisualMapTopComponent) hallMap).getExplorerManager().getRootContext());
    }

    @Test
    public void closesWithItsAncestorAndOnlyWhenAllowed() throws Exception {
        TestZone site = TestZone.site();
        TestZone hall = new TestZone("Wing");
        site.locations.put(hall.node, new Point2D.Double(0.75, 0.5));
        site.children.add(new Node[] {hall.node});
        // The site refuses to be closed through canCloseVisualMap.
        site.closable = false;
        VisualMapTopComponent siteMap = TestZone.open(site);
        VisualMapTopComponent hallMap = TestZone.open(hall);
        assertFalse(siteMap.canClose());
        // The window also sets the window system's client property that disables closing.
        assertEquals(Boolean.TRUE, siteMap.getClientProperty("netbeans.winsys.tc.closing_disabled"));
        assertTrue(hallMap.canClose());
        // Destroying the site, an ancestor of the hall, must close the hall's open map once the
        // posted EDT work has run.
        site.node.destroy();
        TestZone.edt(() -> { });
        assertFalse(hallMap.isOpened());
    }

    @Test
    public void editDeleteRemovesSelectedNode() throws Exception {
        TestZone site = TestZone.site();
        VisualMapTopComponent tc = TestZone.open(site);
        Node device = site.child(0);
        TestZone.edt(() -> {
            tc.requestActive();
            // A single click selects the device, and the "delete" action then works on that
            // selection.
            TestZone.click((VisualMapScene) tc.getScene(), TestZone.center(tc.getScene().findWidget(device)), 1);
            tc.getActionMap().get("delete").actionPerformed(null);
        });
        TestZone.edt(() -> { });
        // The node is taken out of the site's children, and its widget is gone from the scene.
        assertNull(device.getParentNode());
        assertNull(tc.getScene().findWidget(device));
    }

    @Test
    public void persistsZoneById() throws Exception {
        TestZone site = TestZone.site();
        Ids.ids.put("Site", site.node);
        VisualMapTopComponent tc = TestZone.open(site);
        // Only windows left open are stored between sessions.
        assertEquals(TopComponent.PERSISTENCE_ONLY_OPENED, tc.getPersistenceType());
        Properties p = new Properties();
        // writeProperties stores the ID that Ids gives ("Site"), and a fresh window reads it back
        // to the same node.
        tc.writeProperties(p);
        VisualMapTopComponent restored = new VisualMapTopComponent();
        restored.readProperties(p);
        assertSame(site.node, restored.getExplorerManager().getRootContext());
        // An ID that no provider knows makes readProperties throw IllegalStateException.
        p.setProperty(VisualMapPersistence.PERSISTENCE_PROP, "Nowhere");
        try {
            new VisualMapTopComponent().readProperties(p);
            fail("unknown zone");
        } catch (IllegalStateException expected) {
        }
    }
}
