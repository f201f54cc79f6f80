/*
 * Draws one child node of a zone as an icon widget placed on the map's background widget. Its
 * icon, label, tooltip and position come from the node and from the ZoneCookie of the node's
 * parent, and a stored absolute location becomes a scene position through Coordinates at the
 * scene's current scale. Node property events and background revalidation refresh the widget,
 * while selecting it updates the explorer manager's selection. Editing runs an action, and when
 * the cookie was editable at creation, dragging writes the new absolute location back to the
 * cookie.
 */
package com.norteto.ui.zones.visual.components;

import com.norteto.ui.zones.api.ZoneCookie;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.geom.Point2D;
import java.beans.BeanInfo;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;

import javax.swing.Action;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.netbeans.api.visual.action.ActionFactory;
import org.netbeans.api.visual.action.EditProvider;
import org.netbeans.api.visual.action.MoveProvider;
import org.netbeans.api.visual.action.PopupMenuProvider;
import org.netbeans.api.visual.action.SelectProvider;
import org.netbeans.api.visual.widget.Widget;
import org.netbeans.api.visual.widget.general.IconNodeWidget;
import org.openide.explorer.ExplorerManager;
import org.openide.nodes.Node;
import org.openide.nodes.NodeAdapter;
import org.openide.nodes.NodeOp;
import org.openide.util.WeakListeners;

/**
 * Icon node widget to visualize the Node.
 */
final class VisualMapWidget extends IconNodeWidget
{
    /* Associated node. */
    private final Node node;
    
    /* Explorer manager. */
    private final ExplorerManager mgr;
    
    /* Parent widget - it serves as background. */
    private final Widget background;
    
    /* Node listener. */
    private final NodeAdapter nodeListener = new Updater();
    
    /* Background listener. */
    private final BackgroundListener backgroundListener = new BackgroundListener();
    
    /* Associated cookie. */
    private final ZoneCookie cookie;
    
    /**
     * Constructor.
     * 
     * @param scene visual scene
     * @param node associated node
     * @param mgr explorer manager
     */
    public VisualMapWidget(final VisualMapScene scene, final Node node,
                           final ExplorerManager mgr)
    {
    	super(scene);
    	
    	this.node = node;
    	this.mgr = mgr;
    	// The scene must already own its background widget, since this widget registers a
    	// dependency on it.
    	this.background = scene.getBackgroundWidget();
    	
    	// Find registered cookie. Visual map widget is attached to a node and
    	// its parent holds configuration cookie.
    	this.cookie = node.getParentNode().getLookup().lookup(ZoneCookie.class);
    	// The node must have a parent holding a ZoneCookie; this assert checks only the cookie,
    	// and only when assertions are enabled.
    	assert cookie != null;
    	
    	// Initialize node properties.
        setImage(node.getIcon(BeanInfo.ICON_COLOR_32x32));
        setLabel(node.getDisplayName());
        setToolTipText(node.getDisplayName());
        
        // Set-up icon visual behaviour.
        setOpaque(cookie.areIconsOpaque());
        getLabelWidget().setBackground(Color.WHITE);
        // Opacity and label visibility are read once here; later cookie changes are not applied to
        // an existing widget.
        getLabelWidget().setVisible(cookie.areLabelsVisible());
        
        // Position from absolute location.
        setPreferredLocation(Coordinates.toRelative(cookie.getLocation(node),
            scene.getScale()));

        // Add actions to the widget.
        getActions().addAction(ActionFactory.createSelectAction(new NodeSelection(), true));
        getActions().addAction(scene.createObjectHoverAction());
        getActions().addAction(ActionFactory.createEditAction(new NodeEditor()));
        getActions().addAction(ActionFactory.createPopupMenuAction(new PopupMenuProvider() {
            public JPopupMenu getPopupMenu(Widget widget, Point localLocation) 
            {
                // The popup is the node's own context menu, so it offers the same actions as in
                // the explorer.
                return node.getContextMenu();
            }
        }));
        // The move action is added only when the cookie is editable at creation, so a widget keeps
        // the move behaviour it was built with.
        if (cookie.isEditable())
            getActions().addAction(ActionFactory.createMoveAction(null, new NodeMover()));
        
        // Listen to node changes.
        node.addNodeListener(NodeOp.weakNodeListener(nodeListener, node));
        // One Updater instance serves both node events and property changes, and each is attached
        // through a weak wrapper.
        node.addPropertyChangeListener(WeakListeners.propertyChange(nodeListener, node));

        // Attach into background.
        background.addDependency(backgroundListener);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void notifyRemoved() 
    {
        // Detaches from the background when this widget is removed, so background revalidation
        // stops repositioning a removed widget.
        background.removeDependency(backgroundListener);
    }

    //
    // Monitor node changes.
    // 

    private class Updater extends NodeAdapter
    {
        /**
         * {@inheritDoc}
         */
        public void propertyChange(final PropertyChangeEvent ev) 
        {
            Runnable task = null;
            final String propName = ev.getPropertyName();
            if (Node.PROP_ICON.equals(propName))
            {
                task = new Runnable() {
                    public void run() {
                        setImage(node.getIcon(BeanInfo.ICON_COLOR_32x32));
                        getScene().validate();
                    }
                };
            }
            else if (Node.PROP_DISPLAY_NAME.equals(propName))
            {
                task = new Runnable() {
                    public void run() {
                        setLabel(node.getDisplayName());
                        setToolTipText(node.getDisplayName());
                        getScene().validate();
                    }  
                };
            }
            else if ("location".equals(propName))
            {
                task = new Runnable() {
                    public void run() {
                        // The event's new value is taken as an absolute Point2D.Double and
                        // converted with the scale current when the task runs.
                        setPreferredLocation(Coordinates.toRelative(
                            (Point2D.Double)ev.getNewValue(), 
                            ((VisualMapScene)getScene()).getScale()
                        ));
                        getScene().validate();
                    }
                };
            }
            // Property events can arrive on any thread, so widget updates go to the EDT; any other
            // property leaves task null and does nothing.
            if (task != null)
                SwingUtilities.invokeLater(task);
        }
    }
    
    //
    // Recompute position when the background changes.
    //
    
    private class BackgroundListener implements Dependency
    {
        public void revalidateDependency() 
        {
            // When the background revalidates, the position is recomputed from the cookie's stored
            // absolute location at the current scale.
            final Point2D.Double location = cookie.getLocation(node);
            setPreferredLocation(Coordinates.toRelative(location, 
                ((VisualMapScene)getScene()).getScale()));
        }
    }
    
    //
    // Selection to change actual node.
    //
    
    private class NodeSelection implements SelectProvider
    {
        public boolean isAimingAllowed(final Widget widget, final Point localLocation,
                                       final boolean invertSelection)
        {
            // Aiming is disabled, so a click selects the widget immediately.
            return false;
        }
        
        public boolean isSelectionAllowed(final Widget widget, final Point localLocation,
                                          final boolean invertSelection) 
        {
            return true;
        }
        
        public void select(final Widget widget, final Point localLocation,
                           final boolean invertSelection) 
        {
            try
            {
                // The explorer selection becomes exactly this node; a veto is ignored and leaves
                // the previous selection in place.
                mgr.setSelectedNodes(new Node[] { node });
            }
            catch (final PropertyVetoException ex)
            {
                // ignore
            }
        }
    }
    
    //
    // Moving of the node inside the visual map changes its absolute location.
    //
    
    private class NodeMover implements MoveProvider
    {
        public void movementStarted(final Widget widget) 
        {
        }

        public void movementFinished(final Widget widget)
        {
            // Only the final drop is converted back to absolute coordinates and stored;
            // intermediate drag positions change just the preferred location.
            final Point2D.Double location = Coordinates.toAbsolute(
                widget.getLocation(), 
                ((VisualMapScene)getScene()).getScale()
            );
            cookie.setLocation(node, location.getX(), location.getY());
        }
        public Point getOriginalLocation(final Widget widget) 
        {
            // A drag starts from the preferred location, which also holds the position derived
            // from the cookie.
            return widget.getPreferredLocation();
        }
        
        public void setNewLocation(final Widget widget, final Point location) 
        {
            widget.setPreferredLocation(location);
        }
    }
    
    //
    // Edit invokes a visual map action or the node's preferred action.
    //
    
    private class NodeEditor implements EditProvider
	{
		/**
		 * Starts from the node's preferred action, which may be null; the first enabled action
		 * that VisualMapAction.is accepts replaces it. Even so, nothing runs unless the chosen
		 * action is non-null and enabled.
		 */
		public void edit(final Widget widget) 
		{
		    // Default node's action.
		    Action action = node.getPreferredAction();
		    
		    // Prefer the first enabled action which is a VisualMapAction.
		    
	        for (Action a : node.getActions(true))
	        {
	            // Null entries in the node's action list, commonly separators, are skipped.
	            if (a != null && a.isEnabled() && VisualMapAction.is(a))
	            {
	                action = a;
	                break;
	            }
	        }
		    // The command string comes from the action's ACTION_COMMAND_KEY and may be null.
		    if (action != null && action.isEnabled())
		        action.actionPerformed(new ActionEvent(node, ActionEvent.ACTION_PERFORMED, 
		            (String)action.getValue(Action.ACTION_COMMAND_KEY)));
		}
	}
}
