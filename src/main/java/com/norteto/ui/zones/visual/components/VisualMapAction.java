/*
 * Context action for zone nodes that opens the visual map of the selected node and makes it the
 * active window. It reuses an open map window whose root cookie is equal, or creates a new window
 * when there is none.
 */
package com.norteto.ui.zones.visual.components;

import com.norteto.ui.zones.api.ZoneCookie;
import com.norteto.ui.zones.visual.api.VisualZones;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Action;

import org.openide.awt.ActionID;
import org.openide.awt.ActionRegistration;
import org.openide.nodes.Node;
import org.openide.util.Utilities;
import org.openide.windows.TopComponent;

/**
 * Injected action which opens or activates corresponding VisualMapTopComponent.
 */
@ActionID(category = "Zones", id = "com.norteto.ui.zones.visual.components.VisualMapAction")
@ActionRegistration(displayName = "#CTL_VisualMapAction")
public final class VisualMapAction implements ActionListener {

    /**
     * The constructor does nothing with the injected cookie; the node is read from the global
     * selection when the action runs.
     */
    public VisualMapAction(ZoneCookie context) {
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        Node node = Utilities.actionsGlobalContext().lookup(Node.class);
        TopComponent tc = VisualZones.findOrCreate(node);
        tc.open();
        tc.requestActive();
    }

    /**
     * Recognizes this action among others by the class name stored under the injectable key.
     */
    public static boolean is(Action a) {
        return VisualMapAction.class.getName().equals(a.getValue("injectable"));
    }

}
