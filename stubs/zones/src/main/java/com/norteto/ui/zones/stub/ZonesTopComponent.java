/*
 * Stand-in for the application's zones module: the explorer window showing the sample site.
 */
package com.norteto.ui.zones.stub;

import java.awt.BorderLayout;

import javax.swing.ActionMap;
import javax.swing.text.DefaultEditorKit;

import org.openide.explorer.ExplorerManager;
import org.openide.explorer.ExplorerUtils;
import org.openide.explorer.view.BeanTreeView;
import org.openide.util.NbBundle;
import org.openide.windows.TopComponent;

/**
 * The site as a tree; its selection is the application's selection, and its nodes can be
 * dragged onto a map.
 */
@TopComponent.Description(preferredID = "ZonesTopComponent",
        persistenceType = TopComponent.PERSISTENCE_NEVER)
@TopComponent.Registration(mode = "explorer", openAtStartup = true)
public final class ZonesTopComponent extends TopComponent implements ExplorerManager.Provider {

    private static final long serialVersionUID = 1L;

    private final ExplorerManager manager = new ExplorerManager();

    public ZonesTopComponent() {
        setName(NbBundle.getMessage(ZonesTopComponent.class, "CTL_ZonesTopComponent"));
        setLayout(new BorderLayout());
        add(new BeanTreeView(), BorderLayout.CENTER);
        ActionMap map = getActionMap();
        map.put(DefaultEditorKit.cutAction, ExplorerUtils.actionCut(manager));
        map.put(DefaultEditorKit.copyAction, ExplorerUtils.actionCopy(manager));
        map.put(DefaultEditorKit.pasteAction, ExplorerUtils.actionPaste(manager));
        map.put("delete", ExplorerUtils.actionDelete(manager, true));
        associateLookup(ExplorerUtils.createLookup(manager, map));
        manager.setRootContext(Site.root());
    }

    public ExplorerManager getExplorerManager() {
        return manager;
    }

    @Override
    protected void componentActivated() {
        ExplorerUtils.activateActions(manager, true);
    }

    @Override
    protected void componentDeactivated() {
        ExplorerUtils.activateActions(manager, false);
    }
}
