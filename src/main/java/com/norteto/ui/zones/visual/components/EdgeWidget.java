/*
 * Plain red line between two corners of a zone outline being drawn, with no arrowheads at either
 * end.
 */
package com.norteto.ui.zones.visual.components;

import java.awt.Color;

import org.netbeans.api.visual.anchor.AnchorShape;
import org.netbeans.api.visual.widget.ConnectionWidget;
import org.netbeans.api.visual.widget.Scene;
import org.netbeans.api.visual.widget.Widget;

/**
 * Edge connecting two corners of a polygon being drawn.
 */
public final class EdgeWidget extends ConnectionWidget {

    public EdgeWidget(Scene scene) {
        super(scene);
        setLineColor(Color.red);
        setSourceAnchorShape(AnchorShape.NONE);
        setTargetAnchorShape(AnchorShape.NONE);
    }

    /**
     * Returns the widget the source anchor was built on; the anchor must already be set, as the
     * draft layer does before adding the edge.
     */
    public Widget getSource() {
        return getSourceAnchor().getRelatedWidget();
    }

    public Widget getTarget() {
        return getTargetAnchor().getRelatedWidget();
    }
}
