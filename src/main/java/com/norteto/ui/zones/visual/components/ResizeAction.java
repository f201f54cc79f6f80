/*
 * Zooms the map's background picture by animating the image widget's preferred bounds, in one of
 * three modes chosen by factory method. A relative action multiplies the current size, and an
 * absolute one multiplies the image's own pixel size. A best-fit action sizes the picture to the
 * scroll pane's visible area while keeping its aspect ratio. A shared weak map remembers the last
 * target bounds for each image widget, so a zoom issued during a running animation builds on the
 * size it is heading to.
 */
package com.norteto.ui.zones.visual.components;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.AbstractAction;
import javax.swing.JScrollPane;

import org.netbeans.api.visual.animator.SceneAnimator;
import org.netbeans.api.visual.widget.ImageWidget;

public class ResizeAction extends AbstractAction {

    /**
     * Weak keys let widgets of closed maps be garbage collected without anyone removing their
     * entries here.
     */
    private static final Map<ImageWidget, Rectangle> animatorTargets =
            new WeakHashMap<ImageWidget, Rectangle>();

    private final double zoomFactor;
    private final ZoomType zoomType;
    private final VisualMapTopComponent component;
    /**
     * Only the best-fit mode reads the scroll pane; the other factories pass null.
     */
    private final JScrollPane scrollPane;

    private enum ZoomType {

        RELATIVE,
        ABSOLUTE,
        FITTING
    }

    private ResizeAction(double zoom, ZoomType zoomType, VisualMapTopComponent component,
            JScrollPane scroll) {
        this.zoomFactor = zoom;
        this.zoomType = zoomType;
        this.component = component;
        this.scrollPane = scroll;
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        Rectangle newBounds;
        int newWidth = -1;
        int newHeight = -1;
        VisualMapScene scene = (VisualMapScene) component.getScene();
        SceneAnimator animator = scene.getSceneAnimator();
        ImageWidget imageWidget = scene.getBackgroundWidget();
        // read the current targets (animatorTargets) and start the new animation as one step
        synchronized (animator) {
            switch (zoomType) {
                case RELATIVE: {
                    Rectangle base;
                    // During an animation the current bounds are only partway there, so the
                    // pending target is used instead: two quick 1.25 zooms from width 1000 give
                    // 1250 and then 1562.
                    if (animator.isAnimatingPreferredBounds(imageWidget)) {
                        base = animatorTargets.get(imageWidget);
                    } else {
                        base = imageWidget.getPreferredBounds();
                    }
                    newWidth = (int) (base.width * zoomFactor);
                    newHeight = (int) (base.height * zoomFactor);
                    break;
                }
                case ABSOLUTE: {
                    Image image = imageWidget.getImage();
                    // For example an 800x600 picture with factor 2.0 becomes 1600x1200, whatever
                    // the current zoom.
                    newWidth = (int) (image.getWidth(null) * zoomFactor);
                    newHeight = (int) (image.getHeight(null) * zoomFactor);
                    break;
                }
                case FITTING: {
                    int w = imageWidget.getImage().getWidth(null);
                    int h = imageWidget.getImage().getHeight(null);
                    Dimension viewport = viewportSize(scrollPane);
                    // Cross-multiplying compares aspect ratios without division: a 1600x900 image
                    // in an 800x600 viewport gives 960000 > 720000, so the width becomes 800 and
                    // the height 900*800/1600 = 450.
                    if (w * viewport.height > viewport.width * h) {
                        // image is relatively wider than visible area, so wrt width
                        newWidth = viewport.width;
                        newHeight = h * viewport.width / w;
                    } else {
                        // vice versa
                        newWidth = w * viewport.height / h;
                        newHeight = viewport.height;
                    }
                    break;
                }
                default:
                    throw new AssertionError();
            }
            newBounds = new Rectangle(newWidth, newHeight);
            animatorTargets.put(imageWidget, newBounds);
            animator.animatePreferredBounds(imageWidget, newBounds);
        }
    }

    /**
     * Takes the pane's full size and subtracts the viewport border thickness, measured as border
     * bounds minus viewport size, plus the insets of the pane and the viewport. Scroll bar widths
     * are not subtracted, so the result is the area the picture gets with no scroll bars showing.
     */
    private Dimension viewportSize(JScrollPane pane) {
        Dimension scrollSize = pane.getSize();
        Dimension viewportSize = pane.getViewport().getSize();
        Rectangle scrollBorder = pane.getViewportBorderBounds();
        Insets scrollInsets = pane.getInsets();
        Insets viewInsets = pane.getViewport().getInsets();
        return new Dimension(
                scrollSize.width - (scrollBorder.width - viewportSize.width)
                - scrollInsets.left - scrollInsets.right - viewInsets.left - viewInsets.right,
                scrollSize.height - (scrollBorder.height - viewportSize.height)
                - scrollInsets.top - scrollInsets.bottom - viewInsets.top - viewInsets.bottom);
    }

    public static ResizeAction relative(double zoomFactor, VisualMapTopComponent tc) {
        return new ResizeAction(zoomFactor, ZoomType.RELATIVE, tc, null);
    }

    public static ResizeAction absolute(double zoomFactor, VisualMapTopComponent tc) {
        return new ResizeAction(zoomFactor, ZoomType.ABSOLUTE, tc, null);
    }

    public static ResizeAction bestfit(VisualMapTopComponent tc, JScrollPane scroll) {
        return new ResizeAction(0.0, ZoomType.FITTING, tc, scroll);
    }
}
