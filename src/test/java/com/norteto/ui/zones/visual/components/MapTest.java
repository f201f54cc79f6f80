/*
 * Tests open a map of TestZone.site and check what its scene shows and how it follows changes.
 * They cover a picture given by the zone or chosen in a file dialog, icon and polygon widgets at
 * their stored fractions, node, location and colour events, and the zone's "editable" event. Each
 * pixel place is a fraction times the scene's scale, which is the picture's 200x100 unless noted.
 * After a new picture or a new editable state, the checks wait through TestZone.scene for a scene
 * other than the one shown before.
 */
package com.norteto.ui.zones.visual.components;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.Test;
import org.netbeans.api.visual.widget.general.IconNodeWidget;
import org.openide.NotifyDescriptor;
import org.openide.nodes.Node;

/** The map's picture and children, and how it follows the zone (jobs 2, 3, 11 and 13). */
public class MapTest {

    @Test
    public void showsPictureDevicesAndPolygons() throws Exception {
        TestZone site = TestZone.site();
        VisualMapScene scene = (VisualMapScene) TestZone.open(site).getScene();
        // The scene shows the zone's own Image object.
        assertSame(site.image, scene.getBackgroundWidget().getImage());
        // The device at (0.25, 0.5) of 200x100 is placed at (50, 50).
        assertEquals(new Point(50, 50), scene.findWidget(site.child(0)).getPreferredLocation());
        assertTrue(scene.findWidget(site.child(1)) instanceof PolygonWidget);
        // The hall's corners (0,0), (0.5,0) and (0.5,0.5) span 100x50 pixels from the origin.
        assertEquals(new Rectangle(0, 0, 100, 50), scene.findWidget(site.child(1)).getBounds());
        // The map marks the child through setHasPolygon once its polygon is shown.
        assertTrue(site.child(1).hasPolygon);
    }

    @Test
    public void withoutPictureWarnsAndUsesDefaultScale() throws Exception {
        TestZone site = TestZone.site();
        site.image = null;
        // The dialog list is static, so it is emptied before this test's warning is read as its
        // first entry.
        TestZone.Dialogs.shown.clear();
        VisualMapScene scene = (VisualMapScene) TestZone.open(site).getScene();
        assertEquals(NotifyDescriptor.WARNING_MESSAGE, TestZone.Dialogs.shown.get(0).getMessageType());
        // Without a picture the scale is 1024x768, so the device at (0.25, 0.5) sits at (256,
        // 384).
        assertEquals(new Dimension(1024, 768), scene.getScale());
        assertEquals(new Point(256, 384), scene.findWidget(site.child(0)).getPreferredLocation());
    }

    @Test
    public void chosenPictureReplacesBackgroundAndClearsSize() throws Exception {
        TestZone site = TestZone.site();
        site.size = new Dimension(300, 150);
        VisualMapTopComponent tc = TestZone.open(site);
        File picture = File.createTempFile("map", ".png");
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", picture);
        // Uses invokeLater rather than TestZone.edt because the file dialog is modal and would
        // block invokeAndWait until it closed.
        SwingUtilities.invokeLater(() -> tc.getActionMap().get("chooseMap").actionPerformed(null));
        JFileChooser chooser = null;
        // Looks for the showing dialog whose content holds a file chooser, for at most 500 tries
        // of 10 ms.
        for (int i = 0; chooser == null && i < 500; i++) {
            Thread.sleep(10);
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && w instanceof JDialog
                        && ((JDialog) w).getContentPane().getComponent(0) instanceof JFileChooser) {
                    chooser = (JFileChooser) ((JDialog) w).getContentPane().getComponent(0);
                }
            }
        }
        JFileChooser shown = chooser;
        TestZone.edt(() -> {
            // Selecting and approving on the EDT takes the place of a user choosing the 400x300
            // file.
            shown.setSelectedFile(picture);
            shown.approveSelection();
        });
        // Waits for a scene other than the one shown before the picture was chosen.
        VisualMapScene scene = TestZone.scene(tc, tc.getScene());
        // The scale follows the new picture's natural 400x300 rather than the stored 300x150, so
        // the device at (0.25, 0.5) moves to (100, 150).
        assertEquals(new Dimension(400, 300), scene.getScale());
        assertEquals(new Point(100, 150), scene.findWidget(site.child(0)).getPreferredLocation());
    }

    @Test
    public void followsNodeAndColorEvents() throws Exception {
        TestZone site = TestZone.site();
        VisualMapScene scene = (VisualMapScene) TestZone.open(site).getScene();
        TestZone.Child device = site.child(0);
        IconNodeWidget icon = (IconNodeWidget) scene.findWidget(device);
        Image before = icon.getImageWidget().getImage();
        // The icon, the display name and the location change outside the EDT, and the widget must
        // follow all three.
        device.setIconBaseWithExtension("com/norteto/ui/zones/visual/icons/zone.png");
        device.setDisplayName("Camera");
        site.setLocation(device, 0.5, 0.25);
        BufferedImage painted = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
        TestZone.edt(() -> {
            // Only the fired values change the colours; the child's own getters still answer green
            // and no alarm.
            site.child(1).fire("arm", Color.BLUE);
            site.child(1).fire("alarm", true);
            scene.validate();
            Graphics2D g = painted.createGraphics();
            // Paints the scene into a 200x100 picture so colours can be read at known pixels.
            scene.paint(g);
            g.dispose();
        });
        assertNotSame(before, icon.getImageWidget().getImage());
        assertEquals("Camera", icon.getLabelWidget().getLabel());
        assertEquals(new Point(100, 25), icon.getPreferredLocation());
        // (60, 20) lies inside the hall's triangle (0,0), (100,0), (100,50), so it shows the armed
        // blue.
        assertEquals(Color.BLUE.getRGB(), painted.getRGB(60, 20));
        // (100, 25) lies on the triangle's right edge and is expected red while the alarm is on.
        assertEquals(Color.RED.getRGB(), painted.getRGB(100, 25));
        TestZone.edt(() -> {
            TestZone.Child added = site.add("Added", false, new Point2D.Double(0.75, 0.75));
            // A child added to the zone gets a widget at once, (0.75, 0.75) of 200x100 being (150,
            // 75); removing the child drops the widget.
            assertEquals(new Point(150, 75), scene.findWidget(added).getPreferredLocation());
            site.children.remove(new Node[] {added});
            assertNull(scene.findWidget(added));
        });
    }

    @Test
    public void readOnlyZoneLocksEditingUntilEditable() throws Exception {
        TestZone site = TestZone.site();
        site.editable = false;
        VisualMapTopComponent tc = TestZone.open(site);
        VisualMapScene scene = (VisualMapScene) tc.getScene();
        // These actions change the picture or its size, and all of them are disabled while the
        // zone is read-only.
        String[] edits = {"chooseMap", "deleteMap", "bgZoomIn", "bgZoomOut", "bgZoomOrig", "bgZoomFit"};
        for (String key : edits) {
            assertFalse(key, tc.getActionMap().get(key).isEnabled());
        }
        // View zoom does not change the zone, so it stays enabled.
        assertTrue(tc.getActionMap().get("zoomIn").isEnabled());
        TestZone.edt(() -> TestZone.drag(scene, site.child(0), 40, 20));
        // The drag is ignored, so the stored place is unchanged.
        assertEquals(new Point2D.Double(0.25, 0.5), site.locations.get(site.child(0)));
        site.editable = true;
        site.fire("editable");
        // Waits until the map has replaced its scene after the "editable" event.
        TestZone.scene(tc, scene);
        for (String key : edits) {
            assertTrue(key, tc.getActionMap().get(key).isEnabled());
        }
    }
}
