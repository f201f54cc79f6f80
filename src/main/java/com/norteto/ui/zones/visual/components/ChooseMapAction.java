/*
 * Lets the user pick a GIF, JPEG or PNG file and makes it the background picture of the map window
 * the action was built for. The chooser opens in the directory remembered under a module
 * preference key, and each approved choice stores the picked file's parent directory there for
 * next time. The picture goes to the ZoneCookie of the window's root node as a URI, and the stored
 * background size is reset to null at the same time.
 */
package com.norteto.ui.zones.visual.components;

import com.norteto.ui.zones.api.ZoneCookie;

import java.awt.event.ActionEvent;
import java.io.File;
import java.net.URI;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.openide.util.NbBundle;
import org.openide.util.NbPreferences;
import org.openide.windows.WindowManager;

/**
 * Action which shows ChooseMap dialog.
 */
final class ChooseMapAction extends AbstractAction {

    private final static String LAST_PICTURE_DIR = "last-picture-dir";
    private static final long serialVersionUID = 1L;

    VisualMapTopComponent component;

    public ChooseMapAction(VisualMapTopComponent tc) {
        super();
        this.component = tc;
        putValue(Action.NAME, NbBundle.getMessage(ChooseMapAction.class, "CTL_CHOOSEMAP"));
        putValue(Action.SHORT_DESCRIPTION, NbBundle.getMessage(ChooseMapAction.class,
                "CTL_CHOOSEMAP_TOOLTIP"));
        putValue("iconBase", "com/norteto/ui/zones/visual/icons/picture_add.png");
    }

    public void actionPerformed(ActionEvent ae) {
        JFileChooser chooser = new JFileChooser(defaultDirectory());
        FileNameExtensionFilter filter = new FileNameExtensionFilter(
                "JPEG, GIF and PNG Images", "gif", "jpg", "png", "jpeg");
        chooser.setFileFilter(filter);
        int returnVal = chooser.showOpenDialog(WindowManager.getDefault().getMainWindow());
        // Cancelling the dialog leaves both the cookie and the remembered directory untouched.
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File pictureFile = chooser.getSelectedFile();
            NbPreferences.forModule(ChooseMapAction.class).put(
                    LAST_PICTURE_DIR, pictureFile.getParent());
            URI picture = pictureFile.toURI();
            ZoneCookie cookie = component.getExplorerManager().getRootContext()
                    .getLookup().lookup(ZoneCookie.class);
            cookie.setBackgroundImage(picture);
            cookie.setBackgroundSize(null);
        }
    }

    /**
     * Yields null when the stored path does not name an existing directory, so JFileChooser starts
     * in its own default directory instead.
     */
    private File defaultDirectory() {
        String defaultPicturesDir =
                NbPreferences.forModule(ChooseMapAction.class).get(LAST_PICTURE_DIR, "");
        File defaultDirectory = new File(defaultPicturesDir);
        return defaultDirectory.isDirectory() ? defaultDirectory : null;
    }
}
