/*
 * Removes the background picture of one map window after the user confirms in a dialog. The dialog
 * offers OK and Cancel; only an explicit OK reaches the ZoneCookie of the window's root node,
 * where both the picture and the stored background size are set to null.
 */
package com.norteto.ui.zones.visual.components;

import com.norteto.ui.zones.api.ZoneCookie;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.util.NbBundle;

/**
 * Action which deletes the current background image.
 */
final class DeleteMapAction extends AbstractAction {

    private static final long serialVersionUID = 1L;

    private final VisualMapTopComponent component;

    public DeleteMapAction(VisualMapTopComponent tc) {
        super();
        this.component = tc;
        putValue(Action.NAME, NbBundle.getMessage(DeleteMapAction.class, "CTL_DELETEMAP"));
        putValue(Action.SHORT_DESCRIPTION, NbBundle.getMessage(DeleteMapAction.class,
                "CTL_DELETEMAP_TOOLTIP"));
        putValue("iconBase", "com/norteto/ui/zones/visual/icons/picture_delete.png");
    }

    public void actionPerformed(ActionEvent ae) {
        NotifyDescriptor.Confirmation confirmation = new NotifyDescriptor.Confirmation(
                NbBundle.getMessage(DeleteMapAction.class, "DELETEMAP_CONFIRM_MSG"),
                NbBundle.getMessage(DeleteMapAction.class, "DELETEMAP_CONFIRM_TITLE"),
                NotifyDescriptor.OK_CANCEL_OPTION, NotifyDescriptor.QUESTION_MESSAGE);
        Object option = DialogDisplayer.getDefault().notify(confirmation);
        // Because the test is OK_OPTION.equals, Cancel, closing the dialog or any other returned
        // value all leave the map unchanged.
        if (NotifyDescriptor.OK_OPTION.equals(option)) {
            ZoneCookie cookie = component.getExplorerManager().getRootContext()
                    .getLookup().lookup(ZoneCookie.class);
            // Both values are cleared together, matching how choosing a new picture also resets
            // the size.
            cookie.setBackgroundImage(null);
            cookie.setBackgroundSize(null);
        }
    }
}
