/*
 * Icon widget for one placed corner of a zone outline being drawn, shown in orange when it is the
 * starting corner and red otherwise.
 */
package com.norteto.ui.zones.visual.components;

import java.awt.Image;

import org.netbeans.api.visual.action.ActionFactory;
import org.netbeans.api.visual.widget.Scene;
import org.netbeans.api.visual.widget.general.IconNodeWidget;
import org.openide.util.ImageUtilities;

/**
 * Movable corner widget of a polygon being drawn.
 */
public final class CornerWidget extends IconNodeWidget {

    private final static Image imgNext = ImageUtilities.loadImage(
            "com/norteto/ui/zones/visual/icons/corner_red.png");
    private final static Image imgFirst = ImageUtilities.loadImage(
            "com/norteto/ui/zones/visual/icons/corner_orange.png");

    private final boolean first;

    public CornerWidget(Scene scene, boolean isFirst) {
        super(scene);
        this.first = isFirst;
        setImage(isFirst ? imgFirst : imgNext);

        // The move action lets the user drag the corner after placing it; callers may insert
        // further actions ahead of it.
        getActions().addAction(ActionFactory.createMoveAction());
    }

    public boolean isFirst() {
        return first;
    }
}
