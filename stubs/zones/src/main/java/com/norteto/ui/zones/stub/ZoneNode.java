/*
 * Stand-in for the application's zones module: the node of a device or zone of the sample site.
 */
package com.norteto.ui.zones.stub;

import com.norteto.ui.zones.api.ColorCookie;
import com.norteto.ui.zones.api.PolygonCookie;

import java.awt.Color;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.geom.Point2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;

import org.openide.actions.CopyAction;
import org.openide.actions.CutAction;
import org.openide.actions.DeleteAction;
import org.openide.actions.PasteAction;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.nodes.NodeTransfer;
import org.openide.util.NbBundle;
import org.openide.util.Utilities;
import org.openide.util.actions.SystemAction;
import org.openide.util.datatransfer.PasteType;
import org.openide.util.lookup.AbstractLookup;
import org.openide.util.lookup.InstanceContent;

/**
 * A zone's node holds the zone as ZoneCookie; an area's node is its own PolygonCookie and
 * ColorCookie. A zone accepts pasted devices and zones at the place that the transferable carries.
 */
final class ZoneNode extends AbstractNode implements PolygonCookie, ColorCookie {

    private static final DataFlavor LOCATION = new DataFlavor(Point2D.Double.class, null);

    private final Item item;

    ZoneNode(Item item) {
        this(item, new InstanceContent());
    }

    private ZoneNode(Item item, InstanceContent content) {
        super(item instanceof Zone ? new ZoneChildren((Zone) item) : Children.LEAF,
                new AbstractLookup(content));
        this.item = item;
        content.add(item);
        if (item instanceof Zone && ((Zone) item).area) {
            content.add(this);
        }
        setName(item.name);
    }

    void fire(String property, Object value) {
        firePropertyChange(property, null, value);
    }

    @Override
    public Action[] getActions(boolean context) {
        List<Action> actions = new ArrayList<Action>();
        if (item instanceof Zone) {
            final Zone zone = (Zone) item;
            actions.addAll(Utilities.actionsForPath("Actions/Zones"));
            actions.add(new AbstractAction(NbBundle.getMessage(ZoneNode.class,
                    zone.editable ? "CTL_ReadOnly" : "CTL_Editable")) {
                public void actionPerformed(ActionEvent e) {
                    zone.setEditable(!zone.editable);
                }
            });
            if (zone.area) {
                actions.add(new AbstractAction(NbBundle.getMessage(ZoneNode.class, "CTL_EditPolygon")) {
                    public void actionPerformed(ActionEvent e) {
                        fire("edit", null);
                    }
                });
                actions.add(new AbstractAction(NbBundle.getMessage(ZoneNode.class,
                        zone.alarm ? "CTL_AlarmOff" : "CTL_AlarmOn")) {
                    public void actionPerformed(ActionEvent e) {
                        zone.alarm = !zone.alarm;
                        // This stub fires only "alarm", with a Boolean. ColorCookie also names an
                        // "arm" property carrying a Color, but no code in this stub fires it, so a
                        // listener that waits for "arm" is never called.
                        fire("alarm", zone.alarm);
                    }
                });
            }
            actions.add(null);
        }
        actions.add(SystemAction.get(CutAction.class));
        actions.add(SystemAction.get(CopyAction.class));
        actions.add(SystemAction.get(PasteAction.class));
        actions.add(SystemAction.get(DeleteAction.class));
        return actions.toArray(new Action[actions.size()]);
    }

    /** A zone's map action, read from the layer folder where the visual map registers it. */
    @Override
    public Action getPreferredAction() {
        List<? extends Action> zoneActions = Utilities.actionsForPath("Actions/Zones");
        return item instanceof Zone && !zoneActions.isEmpty() ? zoneActions.get(0) : null;
    }

    @Override
    protected void createPasteTypes(final Transferable t, List<PasteType> types) {
        Node node = NodeTransfer.node(t, NodeTransfer.DND_COPY_OR_MOVE
                | NodeTransfer.CLIPBOARD_COPY | NodeTransfer.CLIPBOARD_CUT);
        final Item pasted = node == null ? null : node.getLookup().lookup(Item.class);
        if (item instanceof Zone && pasted != null && !((Zone) item).isWithin(pasted)) {
            types.add(new PasteType() {
                @Override
                public Transferable paste() throws IOException {
                    Point2D.Double location = null;
                    try {
                        if (t.isDataFlavorSupported(LOCATION)) {
                            location = (Point2D.Double) t.getTransferData(LOCATION);
                        }
                    } catch (UnsupportedFlavorException ex) {
                        throw new IOException(ex);
                    }
                    ((Zone) item).add(pasted, location);
                    return null;
                }
            });
        }
    }

    @Override
    public boolean canCut() {
        return item.parent != null;
    }

    @Override
    public boolean canCopy() {
        return item.parent != null;
    }

    @Override
    public boolean canDestroy() {
        return item.parent != null;
    }

    @Override
    public void destroy() throws IOException {
        if (item.parent != null) {
            item.parent.remove(item);
        }
        super.destroy();
    }

    public boolean hasPolygon() {
        return ((Zone) item).hasPolygon;
    }

    public void setHasPolygon(boolean hasPolygon) {
        ((Zone) item).hasPolygon = hasPolygon;
    }

    /** Stays valid after the node is destroyed: the parent's paste adds its zone anew. */
    public Transferable simulateDrag() {
        return NodeTransfer.transferable(this, NodeTransfer.DND_MOVE);
    }

    public Color getColor() {
        return ((Zone) item).color;
    }

    public boolean inAlarm() {
        return ((Zone) item).alarm;
    }

    /** One node a child of the zone, kept in the zone's order. */
    private static final class ZoneChildren extends Children.Keys<Item> implements PropertyChangeListener {

        private final Zone zone;

        ZoneChildren(Zone zone) {
            this.zone = zone;
        }

        @Override
        protected void addNotify() {
            zone.addPropertyChangeListener(this);
            setKeys(new ArrayList<Item>(zone.children));
        }

        public void propertyChange(PropertyChangeEvent e) {
            if (Zone.PROP_CHILDREN.equals(e.getPropertyName())) {
                setKeys(new ArrayList<Item>(zone.children));
            }
        }

        @Override
        protected Node[] createNodes(Item key) {
            return new Node[] {new ZoneNode(key)};
        }
    }
}
