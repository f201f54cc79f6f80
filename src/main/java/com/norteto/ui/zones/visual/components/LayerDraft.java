/*
 * Collects the corners and edges the user places while outlining a new zone and decides when the
 * outline is closed. Corner requests add CornerWidget children, and edge requests join the last
 * two corners, which the source and target fields track and addWidget advances. Clicking the
 * starting corner once at least three corners exist runs the first supplied paste type, which is
 * how a finished outline is handed on.
 */
package com.norteto.ui.zones.visual.components;

import java.awt.Point;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.netbeans.api.visual.action.ActionFactory;
import org.netbeans.api.visual.action.SelectProvider;
import org.netbeans.api.visual.anchor.AnchorFactory;
import org.netbeans.api.visual.widget.LayerWidget;
import org.netbeans.api.visual.widget.Scene;
import org.netbeans.api.visual.widget.Widget;
import org.openide.util.Exceptions;
import org.openide.util.datatransfer.PasteType;

/**
 * A layer widget for drawing and storing new polygon.
 */
public final class LayerDraft extends LayerWidget {

    private final Scene scene;
    private final PasteType[] pasteTypes;
    /**
     * first marks the corner that completes the draft; source and target are the two corners the
     * next edge will join.
     */
    private Widget first;
    private Widget source;
    private Widget target;
    /**
     * Counts every corner drawn so far; nothing in this class lowers it.
     */
    private int countCorners;

    LayerDraft(Scene scene, PasteType[] pasteTypes) {
        super(scene);
        assert pasteTypes != null;
        this.scene = scene;
        this.pasteTypes = pasteTypes;
        countCorners = 0;
    }

    /**
     * Worked order: corner A sets first and source to A; corner B sets target to B; an edge then
     * joins A-B and moves source to B with target cleared; corner C sets target to C, and the next
     * edge joins B-C.
     */
    private void addWidget(Widget widget) {
        assert widget != null && (widget instanceof CornerWidget || widget instanceof EdgeWidget);
        if (widget instanceof CornerWidget) {
            if (!thereIsFirstCorner()) {
                this.first = widget;
                source = widget;
            } else {
                target = widget;
            }
        } else {
            source = target;
            target = null;
        }
        addChild(widget);
    }

    /**
     * A first corner counts only while the layer still has children, so an emptied layer makes the
     * next corner the new first one.
     */
    boolean thereIsFirstCorner() {
        return getChildren().size() > 0 && first != null;
    }

    /**
     * Corner locations come back in the order they were added, with edges skipped.
     */
    Point[] getCorners() {
        List<Point> corners = new ArrayList<Point>();
        for (Widget widget : getChildren()) {
            if (widget instanceof CornerWidget) {
                corners.add(widget.getPreferredLocation());
            }
        }
        return corners.toArray(new Point[corners.size()]);
    }

    void draw(String actionType, Point location) {
        assert actionType.equals("Corner") || actionType.equals("Edge");
        Widget widget;
        if (actionType.equals("Corner")) {
            widget = new CornerWidget(scene, !thereIsFirstCorner());
            // The select action goes in at index 0 so a click on a corner reaches it before the
            // move action the corner installs itself.
            widget.getActions().addAction(0, ActionFactory.createSelectAction(new SelectCornerProvider()));
            widget.setPreferredLocation(location);
            countCorners++;
        } else {
            widget = new EdgeWidget(scene);
            ((EdgeWidget) widget).setSourceAnchor(AnchorFactory.createRectangularAnchor(source));
            ((EdgeWidget) widget).setTargetAnchor(AnchorFactory.createRectangularAnchor(target));
        }
        addWidget(widget);

        scene.repaint();
        if (!scene.isValidated()) {
            scene.validate();
        }
    }

    private class SelectCornerProvider implements SelectProvider {

        public boolean isAimingAllowed(Widget widget, Point point, boolean invertSelection) {
            return false;
        }

        public boolean isSelectionAllowed(Widget widget, Point point, boolean invertSelection) {
            return true;
        }

        public void select(Widget widget, Point point, boolean invertSelection) {
            if (widget.equals(first)) {
                // More than two corners is the fewest that encloses an area; clicks on any other
                // corner do nothing.
                if (countCorners > 2 && pasteTypes.length > 0) {
                    try {
                        pasteTypes[0].paste();
                    } catch (IOException ex) {
                        Exceptions.printStackTrace(ex);
                    }
                }
            }
        }
    }
}
