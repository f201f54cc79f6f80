/*
 * Image widget whose picture is stretched to its preferred bounds, which is what lets the map
 * background be zoomed. The constructor sets the bounds to the image's own pixel size. Painting
 * scales the graphics by the ratio of bounds to image size, and when an image is present the
 * client area and getSize report the preferred bounds once they are set.
 */
package com.norteto.ui.zones.visual.components;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;

import org.netbeans.api.visual.widget.ImageWidget;
import org.netbeans.api.visual.widget.Scene;

public class ResizableImageWidget extends ImageWidget {
    
    private static final Dimension DEFAULT_SIZE = new Dimension(1024, 768);
    
    public ResizableImageWidget(Scene scene, Image image) {
        super(scene, image);
        if (image != null) {
            int imageWidth = image.getWidth(null);
            int imageHeight = image.getHeight(null);
            setPreferredBounds(new Rectangle(imageWidth, imageHeight));
        }
    }

    @Override
    protected void paintWidget() {
        Graphics2D gr = super.getGraphics();
        AffineTransform transformOriginal = gr.getTransform();
        if (getImage() != null && isPreferredBoundsSet()) {
            Image image = getImage();
            int imageWidth = image.getWidth(null);
            int imageHeight = image.getHeight(null);
            Rectangle bounds = getPreferredBounds();
            double scaleX = (double) bounds.width / (double) imageWidth;
            double scaleY = (double) bounds.height / (double) imageHeight;
            // For an 800x600 image with 400x300 bounds both factors are 0.5, so the image is drawn
            // at half size.
            gr.scale(scaleX, scaleY);
        }
        super.paintWidget();
        // Restoring the transform keeps the scaling from carrying over to whatever paints after
        // this widget.
        gr.setTransform(transformOriginal);
    }

    @Override
    protected Rectangle calculateClientArea() {
        Rectangle bounds;
        if (getImage() != null && isPreferredBoundsSet()) {
            bounds = getPreferredBounds();
        } else {
            bounds = super.calculateClientArea();
        }
        return bounds;
    }
    
    public Dimension getSize() {
        Dimension dim;
        if (getImage() != null && isPreferredBoundsSet()) {
            Rectangle bounds = getPreferredBounds();
            dim = new Dimension(bounds.width, bounds.height);
        }
        else if (getImage() == null) {
            dim = DEFAULT_SIZE;
        }
        else {
            int w = getImage().getWidth(null);
            int h = getImage().getHeight(null);
            dim = new Dimension(w, h);
        }
        return dim;
    }
}
