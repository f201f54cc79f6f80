/*
 * Shows the children of a zone node on a zoomable visual map scene drawn over the zone's
 * background image. The explorer manager's root context is the zone. Setting it fires
 * ExplorerListener, which watches the node and its ancestors for destruction, titles the window,
 * subscribes to the zone's ZoneCookie and calls refreshScene. refreshScene loads the background in
 * a SwingWorker and then swaps a new scene into the scroll pane. Toolbar buttons are bound to
 * view-zoom, background-resize, choose-map and delete-map actions, and all but the view-zoom ones
 * follow the cookie's editable flag. Window persistence stores the zone's serialized id and
 * restores it by setting the root context.
 */
package com.norteto.ui.zones.visual.components;

import com.norteto.ui.zones.api.ZoneCookie;

import java.awt.BorderLayout;
import java.awt.Image;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.netbeans.api.settings.ConvertAsProperties;
import org.netbeans.api.visual.graph.GraphScene;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.awt.Actions;
import org.openide.explorer.ExplorerManager;
import org.openide.explorer.ExplorerUtils;
import org.openide.nodes.Node;
import org.openide.nodes.NodeAdapter;
import org.openide.nodes.NodeEvent;
import org.openide.nodes.NodeListener;
import org.openide.nodes.NodeOp;
import org.openide.util.NbBundle;
import org.openide.util.Utilities;
import org.openide.util.WeakListeners;
import org.openide.windows.TopComponent;

/**
 * Top component which displays visual map (holding zone's children).
 */
@ConvertAsProperties(
    dtd = "-//com.norteto.ui.zones.visual.components//VisualMapTopComponent//EN",
    autostore = false
)
@TopComponent.Description(
    preferredID = "VisualMapTopComponent",
    iconBase = "com/norteto/ui/zones/visual/icons/zone.png"
)
public final class VisualMapTopComponent extends TopComponent 
                                         implements ExplorerManager.Provider
{  	
    /* Serial version UID. */
    private static final long serialVersionUID = 1L;
    
    /* Explorer manager. */
    private final ExplorerManager mgr = new ExplorerManager();
    
    /* Node listener. */
    private final NodeListener nodeListener = new AutoClose();
    
    /* Cookie listener. */
    private final PropertyChangeListener cookieListener = new CookieListener();
    
    /* List of actions related to editing the zone. */
    private final List<Action> editActions = new ArrayList<Action>();
    
    /* Visual scene. */
    private VisualMapScene scene;
    
    /* The newest background load; an older one that finishes later is dropped. */
    private SwingWorker<Image, Void> loader;
    
    // UI.
    private JButton btnBgZoomFit;
    private JButton btnBgZoomIn;
    private JButton btnBgZoomOrig;
    private JButton btnBgZoomOut;
    private JButton btnChooseMap;
    private JButton btnDeleteMap;
    private JButton btnZoomFit;
    private JButton btnZoomIn;
    private JButton btnZoomOrig;
    private JButton btnZoomOut;
    private JToolBar.Separator jSeparator1;
    private JToolBar pnlNorth;
    private JScrollPane scrollPane;
    
    /**
     * Constructor.
     */
    public VisualMapTopComponent() 
    {
    	// This must run first because the actions below are connected to buttons it creates, and
    	// those button fields are still null before it runs.
    	initComponents();
        
        // The same map is later passed to ExplorerUtils.createLookup, so every key registered here
        // is exposed through the window's lookup as well as bound to a button.
        final ActionMap actionMap = getActionMap();
    	
    	// Zoom controls.
        Action action = ZoomAction.relative(1.25, this);
        // Actions.connect reads NAME, SHORT_DESCRIPTION and the "iconBase" resource path, so these
        // values set the button's text, tooltip and icon.
        action.putValue(Action.NAME, NbBundle.getMessage(getClass(), "CTL_ZOOMIN"));
        action.putValue(Action.SHORT_DESCRIPTION, NbBundle.getMessage(getClass(), "CTL_ZOOMIN_TOOLTIP"));
        action.putValue("iconBase", "com/norteto/ui/zones/visual/icons/zoom_in.png");
        actionMap.put("zoomIn", action);
        Actions.connect(btnZoomIn, action);
        
        // The factors are reciprocal, 1.25 × 0.8 = 1.0, so one zoom in followed by one zoom out
        // returns to the starting scale.
        action = ZoomAction.relative(0.8, this);
        action.putValue(Action.NAME, NbBundle.getMessage(getClass(), "CTL_ZOOMOUT"));
        action.putValue(Action.SHORT_DESCRIPTION, NbBundle.getMessage(getClass(), "CTL_ZOOMOUT_TOOLTIP"));
        action.putValue("iconBase", "com/norteto/ui/zones/visual/icons/zoom_out.png");
        actionMap.put("zoomOut", action);
        Actions.connect(btnZoomOut, action);

        // This is absolute rather than relative, so it resets the scale to 1.0 whatever the
        // current zoom.
        action = ZoomAction.absolute(1.0, this);
        action.putValue(Action.NAME, NbBundle.getMessage(getClass(), "CTL_ZOOMORIG"));
        action.putValue(Action.SHORT_DESCRIPTION, NbBundle.getMessage(getClass(), "CTL_ZOOMORIG_TOOLTIP"));
        action.putValue("iconBase", "com/norteto/ui/zones/visual/icons/zoom_original.png");
        actionMap.put("zoomOrig", action);
        Actions.connect(btnZoomOrig, action);
        
        // It gets the scroll pane, already built by initComponents, so it can fit the scene to the
        // visible viewport.
        action = ZoomAction.bestfit(this, scrollPane);
        action.putValue(Action.NAME, NbBundle.getMessage(getClass(), "CTL_ZOOMFIT"));
        action.putValue(Action.SHORT_DESCRIPTION, NbBundle.getMessage(getClass(), "CTL_ZOOMFIT_TOOLTIP"));
        action.putValue("iconBase", "com/norteto/ui/zones/visual/icons/zoom_best_fit.png");
        actionMap.put("zoomFit", action);
        Actions.connect(btnZoomFit, action);

        // Background controls.
        action = ResizeAction.relative(1.25, this);
        // Background actions mirror the view zoom set, but each one also goes into editActions, so
        // setEditable can disable them while view zoom stays available.
        action.putValue(Action.NAME, NbBundle.getMessage(getClass(), "CTL_BGZOOMIN"));
        action.putValue(Action.SHORT_DESCRIPTION, NbBundle.getMessage(getClass(), "CTL_BGZOOMIN_TOOLTIP"));
        action.putValue("iconBase", "com/norteto/ui/zones/visual/icons/zoom_in.png");
        actionMap.put("bgZoomIn", action);
        Actions.connect(btnBgZoomIn, action);
        editActions.add(action);
        
        action = ResizeAction.relative(0.8, this);
        action.putValue(Action.NAME, NbBundle.getMessage(getClass(), "CTL_BGZOOMOUT"));
        action.putValue(Action.SHORT_DESCRIPTION, NbBundle.getMessage(getClass(), "CTL_BGZOOMOUT_TOOLTIP"));
        action.putValue("iconBase", "com/norteto/ui/zones/visual/icons/zoom_out.png");
        actionMap.put("bgZoomOut", action);
        Actions.connect(btnBgZoomOut, action);
        editActions.add(action);

        action = ResizeAction.absolute(1.0, this);
        action.putValue(Action.NAME, NbBundle.getMessage(getClass(), "CTL_BGZOOMORIG"));
        action.putValue(Action.SHORT_DESCRIPTION, NbBundle.getMessage(getClass(), "CTL_BGZOOMORIG_TOOLTIP"));
        action.putValue("iconBase", "com/norteto/ui/zones/visual/icons/zoom_original.png");
        actionMap.put("bgZoomOrig", action);
        Actions.connect(btnBgZoomOrig, action);
        editActions.add(action);

        action = ResizeAction.bestfit(this, scrollPane);
        action.putValue(Action.NAME, NbBundle.getMessage(getClass(), "CTL_BGZOOMFIT"));
        action.putValue(Action.SHORT_DESCRIPTION, NbBundle.getMessage(getClass(), "CTL_BGZOOMFIT_TOOLTIP"));
        action.putValue("iconBase", "com/norteto/ui/zones/visual/icons/zoom_best_fit.png");
        actionMap.put("bgZoomFit", action);
        Actions.connect(btnBgZoomFit, action);
        editActions.add(action);
        
        // Choose map.
        action = new ChooseMapAction(this);
        // NAME and icon are not set here, so the button's text and icon come from the action
        // object itself.
        actionMap.put("chooseMap", action);
        Actions.connect(btnChooseMap, action);
        editActions.add(action);
        
        // Delete map.
        action = new DeleteMapAction(this);
        actionMap.put("deleteMap", action);
        Actions.connect(btnDeleteMap, action);
        editActions.add(action);
        
        // Explorer actions.
        actionMap.put("paste-from-clipboard", ExplorerUtils.actionPaste(mgr));
        // These act on the manager's selected nodes and are switched on and off by
        // ExplorerUtils.activateActions in componentActivated and componentDeactivated.
        actionMap.put("delete", ExplorerUtils.actionDelete(mgr, true));
        
        // Associate lookup & listen to mgr.
        associateLookup(ExplorerUtils.createLookup(mgr, actionMap));
        // Only later root-context changes reach ExplorerListener, so the scene is built once a
        // zone is set, for example by readProperties.
        mgr.addPropertyChangeListener(new ExplorerListener());
    }

    /**
     * Refreshes the visual scene dependent on the zone represented
     * by the top component.
     */
    private void refreshScene()
    {
        // Callers reach this only after a ZoneCookie was found on the root, either through
        // ExplorerListener or through the cookie's own listener, so the lookup is expected to
        // return one.
        final Node node = mgr.getRootContext();
        final ZoneCookie cookie = node.getLookup().lookup(ZoneCookie.class);
        
        // Enable or disable edit controls.
        setEditable(cookie.isEditable());
        
        // Do long operation outside EDT thread.
        SwingWorker<Image, Void> worker = new SwingWorker<Image, Void>() {

            @Override
            protected Image doInBackground() throws Exception 
            {
                // Runs off the EDT so a slow image load does not block the UI; any exception it
                // throws surfaces from get() in done().
                return cookie.getBackgroundImage();
            }

            @Override
            protected void done() 
            {
                // Both done() and the assignment to loader run on the EDT. If loads A then B start
                // and A finishes last, A sees loader == B and drops its image, so it cannot
                // overwrite B's scene.
                if (loader != this)
                    return; // A newer load replaces this one and resets the cursor.
                try
                {
                    // get() rethrows a failure from doInBackground wrapped in ExecutionException,
                    // which is caught below.
                    Image bg = get();
                    // A null image only produces a warning; the scene is still built, with a null
                    // background.
                    if (bg == null)
                    {
                        NotifyDescriptor.Confirmation ev = new NotifyDescriptor.Confirmation(
                            NbBundle.getMessage(VisualMapTopComponent.class, "MSG_NO_MAP"),
                            NbBundle.getMessage(VisualMapTopComponent.class, "MSG_NO_MAP_TITLE"),
                            NotifyDescriptor.DEFAULT_OPTION,
                            NotifyDescriptor.WARNING_MESSAGE
                        );
                        DialogDisplayer.getDefault().notify(ev);
                    }
                    
                    // The previous scene is disposed before the new one, built from the same root
                    // node and manager, takes over the viewport.
                    if (scene != null)
                        scene.dispose();
                    scene = new VisualMapScene(node, bg, mgr);
                    scrollPane.setViewportView(scene.createView());
                }
                catch (Exception ex)
                {
                    // The finally block resets the cursor before this exception propagates on the
                    // EDT.
                    throw new RuntimeException(ex);
                }
                finally
                {
                    // Clearing the cursor restores the default one, which undoes the progress
                    // cursor set before execute.
                    setCursor(null); // Unlock UI.
                }
           
            }    
        };
        // The progress cursor is set before the worker starts; the newest worker's done() always
        // resets it, even when the image load fails.
        setCursor(Utilities.createProgressCursor(this)); // Lock UI.
        // Recorded before execute so this worker's done() recognises itself as the newest load.
        loader = worker;
        worker.execute();
    }
    
    /**
     * Returns graph scene.
     * 
     * @return scene
     */
    public GraphScene<Node, String> getScene()
    {
    	// Returns null until the first background load has completed.
    	return scene;
    }

    /**
     * This method is called from within the constructor to
     * initialize the form.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">                          
    private void initComponents() {

        pnlNorth = new JToolBar();
        btnChooseMap = new JButton();
        btnDeleteMap = new JButton();
        btnBgZoomIn = new JButton();
        btnBgZoomOut = new JButton();
        btnBgZoomOrig = new JButton();
        btnBgZoomFit = new JButton();
        jSeparator1 = new JToolBar.Separator();
        btnZoomIn = new JButton();
        btnZoomOut = new JButton();
        btnZoomOrig = new JButton();
        btnZoomFit = new JButton();
        scrollPane = new JScrollPane();

        this.setLayout(new BorderLayout());

        pnlNorth.setFloatable(false);

        // The buttons are not focusable, so clicking one leaves keyboard focus where it was.
        btnChooseMap.setFocusable(false);
        btnChooseMap.setMargin(new Insets(2, 2, 2, 2));
        pnlNorth.add(btnChooseMap);

        btnDeleteMap.setFocusable(false);
        btnDeleteMap.setMargin(new Insets(2, 2, 2, 2));
        pnlNorth.add(btnDeleteMap);

        btnBgZoomIn.setFocusable(false);
        btnBgZoomIn.setMargin(new Insets(2, 2, 2, 2));
        pnlNorth.add(btnBgZoomIn);

        btnBgZoomOut.setFocusable(false);
        btnBgZoomOut.setMargin(new Insets(2, 2, 2, 2));
        pnlNorth.add(btnBgZoomOut);

        btnBgZoomOrig.setFocusable(false);
        btnBgZoomOrig.setMargin(new Insets(2, 2, 2, 2));
        pnlNorth.add(btnBgZoomOrig);

        btnBgZoomFit.setFocusable(false);
        btnBgZoomFit.setMargin(new Insets(2, 2, 2, 2));
        pnlNorth.add(btnBgZoomFit);
        // The separator divides the zone-editing controls on the left from the view zoom controls
        // on the right.
        pnlNorth.add(jSeparator1);

        btnZoomIn.setFocusable(false);
        btnZoomIn.setMargin(new Insets(2, 2, 2, 2));
        pnlNorth.add(btnZoomIn);

        btnZoomOut.setFocusable(false);
        btnZoomOut.setMargin(new Insets(2, 2, 2, 2));
        pnlNorth.add(btnZoomOut);

        btnZoomOrig.setFocusable(false);
        btnZoomOrig.setMargin(new Insets(2, 2, 2, 2));
        pnlNorth.add(btnZoomOrig);

        btnZoomFit.setFocusable(false);
        btnZoomFit.setMargin(new Insets(2, 2, 2, 2));
        pnlNorth.add(btnZoomFit);

        this.add(pnlNorth, BorderLayout.NORTH);
        // The scroll pane's viewport receives the scene view in refreshScene.
        this.add(scrollPane, BorderLayout.CENTER);
    }// </editor-fold>                        

    protected void componentActivated() 
    {
        // Explorer paste and delete are live only while this window is active.
        ExplorerUtils.activateActions(mgr, true);
    }
    
    protected void componentDeactivated() 
    {
        ExplorerUtils.activateActions(mgr, false);
    }
    
    protected void componentOpened() 
    {
        // Evaluated once when the window opens, so a later change to canCloseVisualMap does not
        // update the closing_disabled flag.
        putClientProperty("netbeans.winsys.tc.closing_disabled", !canClose());
    }
    
    @Override
    public boolean canClose()
    {
    	final ZoneCookie cookie = mgr.getRootContext().getLookup()
    	    .lookup(ZoneCookie.class);
        // With no cookie on the root, the window is always closable.
        return cookie != null ? cookie.canCloseVisualMap() : true;
    }
    
    @Override
    public void componentClosed() 
    {
        // The scene is null if the window closes before the first background load finished.
        if (scene == null)
            return;
        scene.dispose();
        scrollPane.getViewport().remove(scene.getView());
    }

    @Override
    public int getPersistenceType() 
    {
    	try
    	{
	        Node zone = getExplorerManager().getRootContext();
	        // The window is remembered across sessions only when the zone serializes to a non-null
	        // id; otherwise it is never persisted.
	        return zone != null && VisualMapPersistence.serialize(zone) != null 
	            ? TopComponent.PERSISTENCE_ONLY_OPENED : TopComponent.PERSISTENCE_NEVER;
    	}
    	catch (RuntimeException ex)
    	{
    	    // A runtime failure during serialization falls back to the default persistence type.
    	    return super.getPersistenceType();
    	}
    }
    
    @Override
    public void setName(String name)
    {
        super.setName(name);
        // The bundle message receives the name as its argument, so the tooltip tracks every
        // rename.
        setToolTipText(NbBundle.getMessage(VisualMapTopComponent.class, 
            "HINT_VisualMapTopComponent", name));
    }
    
    void writeProperties(final Properties p) 
    {
        // Better to version settings since initial version.
        p.setProperty("version", "1.0");
        // When the zone cannot be serialized, no id is written and readProperties will throw on
        // restore.
        final String zoneId = VisualMapPersistence.serialize(
            getExplorerManager().getRootContext());
        if (zoneId != null)
            p.setProperty(VisualMapPersistence.PERSISTENCE_PROP, zoneId);
    }
    
    void readProperties(final Properties p) 
    {
        p.getProperty("version");
        final String serialized = p.getProperty(VisualMapPersistence.PERSISTENCE_PROP);
        Node zone;
        // Deserialization is attempted only when the property exists; the assignment inside the
        // condition keeps the resolved node.
        if (serialized != null && (zone = VisualMapPersistence.deserialize(
            serialized)) != null)
        {
            // Setting the root context fires ExplorerListener, which builds the scene for the
            // restored zone.
            getExplorerManager().setRootContext(zone);
        }
        else
        {
            // Thrown both when the id property is absent, in which case the message shows null,
            // and when it no longer resolves to a node.
            throw new IllegalStateException(
                "Cannot deserialize zone with ID: " + serialized);
        }
    }

    public ExplorerManager getExplorerManager()
	{
	    return mgr;
	}

    /**
     * Listens to zone validity.
     */
    private class AutoClose extends NodeAdapter
    {
    	/**
    	 * {@inheritDoc}
    	 */
    	public void nodeDestroyed(NodeEvent ev)
    	{
    	    // Node events may arrive off the EDT, so closing is deferred to it. Because the
    	    // listener sits on the root and on every ancestor, destroying any of them closes the
    	    // window.
    	    SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    VisualMapTopComponent.this.close();
                }
            });
    	}
    }
    
    /**
     * Listens to {@code ZoneCookie} changes on root context.
     */
    private class CookieListener implements PropertyChangeListener
    {
    	/**
    	 * {@inheritDoc}
    	 */
    	public void propertyChange(PropertyChangeEvent e) 
    	{
    		final String p = e.getPropertyName();
    		// Only changes to the background image or the editable flag rebuild the scene; other
    		// cookie properties are ignored.
    		if ("backgroundImage".equals(p) ||
    			"editable".equals(p))
    		{
         	    // Deferred to the EDT because refreshScene touches Swing components and the loader
         	    // field.
         	    SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        refreshScene();
                    }
                });    		    
    		}
    	}
    }
    
    /**
     * Listens to changes in explorer manager.
     */
	private class ExplorerListener implements PropertyChangeListener
    {
    	public void propertyChange(PropertyChangeEvent e)
    	{
    	    final String p = e.getPropertyName();
        	if (ExplorerManager.PROP_ROOT_CONTEXT.equals(p))
        	{
        	    // The new value is the node that has just become the root context.
        	    final Node root = (Node)e.getNewValue();
        	    
        	    // Listen to zone destruction.
        	    Node n = root;
        	    // The do-while registers on the root itself and then on each ancestor up to the
        	    // top of the hierarchy.
        	    do 
        	    {
        	        // The weak wrapper keeps the nodes from holding this window, while the window
        	        // keeps nodeListener alive through its field.
        	        n.addNodeListener(NodeOp.weakNodeListener(nodeListener, n));
        	    }
        	    while ((n = n.getParentNode()) != null);
        	    
        	    setName(root.getDisplayName());
        	    
                // Listen to cookie changes & refresh scene to change
        	    // background, editable flag and so on.
        	    final ZoneCookie cookie = root.getLookup().lookup(ZoneCookie.class);
                // A root without a ZoneCookie gets a title but no scene.
                if (cookie != null)
                {
                    // The weak wrapper lets the cookie release this window; the component's field
                    // keeps cookieListener reachable.
                    cookie.addPropertyChangeListener(WeakListeners.propertyChange(
                        cookieListener, cookie));
                    refreshScene();
                }
        	}
        	else if (ExplorerManager.PROP_NODE_CHANGE.equals(p))
        	    setName(mgr.getRootContext().getDisplayName());
        }
    }
    
    //
    // Sets editable state of map to lock controls to alter background & other
    // relevant properties of the zone.
    //

    private void setEditable(boolean b)
    {
        // Enabling or disabling an action also updates the button connected to it.
        for (Action a : editActions)
            a.setEnabled(b);
    }
}
