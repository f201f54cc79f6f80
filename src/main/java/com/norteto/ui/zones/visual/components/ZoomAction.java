/*
 * Changes the zoom of the component's graph scene by starting a zoom animation on the scene's
 * animator. The three static factories choose the mode: relative multiplies the current zoom by
 * the rate, absolute uses the rate directly, and best fit computes a factor from the scroll pane
 * and the scene's scale. Only best fit supplies a scroll pane; the other two pass null, which is
 * never read in those modes.
 */
package com.norteto.ui.zones.visual.components;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JScrollPane;

import org.netbeans.api.visual.animator.SceneAnimator;
import org.netbeans.api.visual.graph.GraphScene;

final class ZoomAction extends AbstractAction {

    private enum ZoomType { RELATIVE, ABSOLUTE, FITTING }

    private static final long serialVersionUID = 1L;

    private final double rate;
    private final ZoomType zoomType;
    private final VisualMapTopComponent component;
    private final JScrollPane scrollPane;

    private ZoomAction(double rate, ZoomType zoomType, VisualMapTopComponent component, JScrollPane scrollPane) {
        this.component = component;
        this.rate = rate;
        this.zoomType = zoomType;
        this.scrollPane = scrollPane;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        GraphScene scene = this.component.getScene();
        SceneAnimator sceneAnimator = scene.getSceneAnimator();
        // Holding the animator's lock keeps reading the current zoom and starting the new
        // animation together as one step.
        synchronized (sceneAnimator) {
            // During an animation the target is used rather than the midway value, so quick
            // repeated clicks compound: from 1.0 animating toward 1.5, another 1.5 step aims at
            // 2.25.
            double currentZoom = sceneAnimator.isAnimatingZoomFactor() ?
                        sceneAnimator.getTargetZoomFactor() : scene.getZoomFactor();
            double newZoom;
            if (ZoomType.RELATIVE.equals(this.zoomType)) {
                newZoom = currentZoom * rate;
            } else if (ZoomType.ABSOLUTE.equals(this.zoomType)) {
                newZoom = rate;
            } else if (ZoomType.FITTING.equals(this.zoomType)) {
                newZoom = fittingFactor(this.component, this.scrollPane);
            } else {
                newZoom = currentZoom;
            }
            sceneAnimator.animateZoomFactor(newZoom);
        }
    }

    /**
     * Zoom factor at which the whole scene fits into the visible viewport area.
     */
    private double fittingFactor(VisualMapTopComponent component, JScrollPane pane) {
        // Requires the scene to be a VisualMapScene, or the cast fails.
        Dimension scale = ((VisualMapScene) component.getScene()).getScale();
        Dimension paneSize = pane.getSize();
        Dimension viewportSize = pane.getViewport().getSize();
        Rectangle viewportBorderBounds = pane.getViewportBorderBounds();
        Insets paneInsets = pane.getInsets();
        Insets viewportInsets = pane.getViewport().getInsets();
        // Subtracts the space that scroll bars or headers take, meaning the border bounds minus
        // the viewport size, and both sets of insets.
        Dimension usable = new Dimension(paneSize.width - (viewportBorderBounds.width - viewportSize.width) - paneInsets.left - paneInsets.right - viewportInsets.left - viewportInsets.right,
                paneSize.height - (viewportBorderBounds.height - viewportSize.height) - paneInsets.top - paneInsets.bottom - viewportInsets.top - viewportInsets.bottom);
        double widthRatio = (double) usable.width / scale.width;
        double heightRatio = (double) usable.height / scale.height;
        // The smaller ratio lets both axes fit: usable 800x600 with scale 1600x800 gives 0.5
        // against 0.75, so 0.5.
        return widthRatio < heightRatio ? widthRatio : heightRatio;
    }

    public static ZoomAction relative(double rate, VisualMapTopComponent component) {
        return new ZoomAction(rate, ZoomType.RELATIVE, component, null);
    }

    public static ZoomAction absolute(double rate, VisualMapTopComponent component) {
        return new ZoomAction(rate, ZoomType.ABSOLUTE, component, null);
    }

    public static ZoomAction bestfit(VisualMapTopComponent component, JScrollPane pane) {
        // Fitting mode ignores the rate.
        return new ZoomAction(0, ZoomType.FITTING, component, pane);
    }

}
