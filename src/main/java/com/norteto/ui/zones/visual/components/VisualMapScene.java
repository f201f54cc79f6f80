/*
 * Shows the children of a root node as widgets over a resizable background image, and uses the
 * root's ZoneCookie to decide, for each child, whether it becomes a PolygonWidget on the polygon
 * layer or a VisualMapWidget on the main layer. The constructor adds the existing children. After
 * that, ZoneNodeListener keeps the scene in step by calling addNode and removeNode, which run
 * attachNodeWidget and detachNodeWidget. A polygon is drawn on a LayerDraft added directly to the
 * scene: a drop or an "edit" event creates it, clicks add corners and edges, and attaching the
 * next polygon node takes its corners and removes it. Each path checks getDraft before creating a
 * draft. Call dispose when the scene is no longer used, so that its node listeners are detached.
 */
package com.norteto.ui.zones.visual.components;

import com.norteto.ui.zones.api.PolygonCookie;
import com.norteto.ui.zones.api.ZoneCookie;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.geom.Point2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.SwingUtilities;

import org.netbeans.api.visual.action.AcceptProvider;
import org.netbeans.api.visual.action.ActionFactory;
import org.netbeans.api.visual.action.ConnectorState;
import org.netbeans.api.visual.action.SelectProvider;
import org.netbeans.api.visual.graph.GraphScene;
import org.netbeans.api.visual.widget.ImageWidget;
import org.netbeans.api.visual.widget.LayerWidget;
import org.netbeans.api.visual.widget.Widget;
import org.openide.explorer.ExplorerManager;
import org.openide.nodes.Node;
import org.openide.nodes.NodeAdapter;
import org.openide.nodes.NodeListener;
import org.openide.nodes.NodeMemberEvent;
import org.openide.util.Exceptions;
import org.openide.util.datatransfer.ExTransferable;
import org.openide.util.datatransfer.PasteType;

/** Map contained in a visual zone node represented by a visual graph scene.
 * 
 */
public final class VisualMapScene extends GraphScene<Node, String> {

	/**
	 * Flavor used by isAcceptable to pull the dragged Node out of a Transferable.
	 */
	public static final DataFlavor NODE_FLAVOR = new DataFlavor(
			"application/x-java-openide-nodednd; class=org.openide.nodes.Node", "application/x-java-openide-nodednd");

	private final ResizableImageWidget backgroundWidget;

	private final LayerWidget mainLayer = new LayerWidget(this);
	private final LayerWidget polygonLayer = new LayerWidget(this);

	/**
	 * Registered on the root node only; it turns child additions and removals into addNode and
	 * removeNode calls.
	 */
	private final NodeListener nodeListener = new ZoneNodeListener();

	/**
	 * Registered on each polygon node in attachNodeWidget; it reacts to the "edit" property.
	 */
	private final PropertyChangeListener polygonListener = new PolygonNodeListener();

	private final BackgroundListener backgroundListener = new BackgroundListener();

	private final Node rootNode;
	private final ExplorerManager mgr;
	/**
	 * Taken only by the two ZoneNodeListener handlers, so that one batch of additions or removals
	 * is processed completely before the next starts.
	 */
	private final Lock childrenMutex = new ReentrantLock();

	public VisualMapScene(final Node rootNode, final Image image, final ExplorerManager mgr) {
		this.rootNode = rootNode;
		this.mgr = mgr;
		this.backgroundWidget = new ResizableImageWidget(this, image);

		// The root must carry a ZoneCookie here, because its result is dereferenced without a
		// check, unlike in attachNodeWidget. A stored size restores the background size the user
		// set earlier.
		Dimension backgroundSize = rootNode.getLookup().lookup(ZoneCookie.class).getBackgroundSize();
		if (backgroundSize != null)
			backgroundWidget.setPreferredBounds(new Rectangle(backgroundSize));
		// The order of addChild sets the paint order: background, then polygons, then other node
		// widgets. Drafts added later paint on top of all three.
		addChild(backgroundWidget);

		addChild(polygonLayer);

		addChild(mainLayer);

		// add children nodes
		final Node[] nodes = rootNode.getChildren().getNodes(true);
		// Each addNode call runs attachNodeWidget, which places the node's widget on one of the
		// two layers.
		for (Node node : nodes) {
			addNode(node);
		}

		getActions().addAction(ActionFactory.createPanAction());
		getActions().addAction(ActionFactory.createWheelPanAction());
		getActions().addAction(ActionFactory.createZoomAction());
		getActions().addAction(ActionFactory.createSelectAction(new SelectSceneProvider()));
		getActions().addAction(ActionFactory.createAcceptAction(new PasteAcceptProvider()));

		// From here on, children are added and removed only through ZoneNodeListener.
		rootNode.addNodeListener(nodeListener);

		// When the background widget revalidates, for example after a resize, its size is written
		// back to the ZoneCookie.
		backgroundWidget.addDependency(backgroundListener);
	}

	/** Detach all listeners. */
	public void dispose() {
		rootNode.removeNodeListener(nodeListener);
		for (Node node : getNodes())
			node.removePropertyChangeListener(polygonListener);
	}

	public ImageWidget getBackgroundWidget() {
		return backgroundWidget;
	}

	/** @return the scale of background set by user */
	public Dimension getScale() {
		// The background's current size is the reference that Coordinates uses to convert points
		// between absolute and relative form.
		return backgroundWidget.getSize();
	}

	/** @return The layer that is painting over other nodes or <code>null</code> if it does not exists. */
	private LayerDraft getDraft() {
		// A draft is added after the three fixed children, so the last child is checked first; the
		// full scan covers a draft that is no longer last. The scene always has at least the three
		// constructor children, so the index is never negative.
		List<Widget> children = getScene().getChildren();
		Widget widget = children.get(children.size() - 1);
		if (widget instanceof LayerDraft)
			return (LayerDraft) widget;
		for (Widget widgetChild : getScene().getChildren()) {
			if (widgetChild instanceof LayerDraft) {
				return (LayerDraft) widgetChild;
			}
		}
		return null;
	}

	@Override
	protected Widget attachNodeWidget(final Node node) {
		// Without a ZoneCookie, no widget is created for the node.
		ZoneCookie zoneCookie = rootNode.getLookup().lookup(ZoneCookie.class);
		if (zoneCookie == null)
			return null;

		Widget widget;
		if (zoneCookie.makesPolygon(node)) {
			// A pending draft holds the corners the user just drew. They are converted to absolute
			// form with the current scale and stored on the new node, and then the draft is
			// dropped.
			LayerDraft draft = getDraft();
			if (draft != null) {
				// if exists have to set prepared corners
				zoneCookie.setCornersPolygon(node, Coordinates.toAbsolute(draft.getCorners(), getScale()));
				removeChild(draft);
			}

			widget = new PolygonWidget(this, node);
			node.addPropertyChangeListener(polygonListener);
			// The hasPolygon flag set here lets detachNodeWidget and editPolygon tell that the
			// node now has a drawn polygon.
			node.getLookup().lookup(PolygonCookie.class).setHasPolygon(true);
			polygonLayer.addChild(widget);
		} else {
			widget = new VisualMapWidget(this, node, mgr);
			mainLayer.addChild(widget);
		}

		repaint();
		// Validation runs only when the scene is not already validated.
		if (!this.isValidated()) {
			validate();
		}

		return widget;
	}

	@Override
	protected void detachNodeWidget(final Node node, final Widget widget) {
		ZoneCookie zoneCookie = rootNode.getLookup().lookup(ZoneCookie.class);
		if (zoneCookie == null)
			return;

		// The widget is removed, and the stored corners and flag are cleared, only when the node
		// still has a polygon. The edit listener is removed in every case.
		if (zoneCookie.makesPolygon(node)) {
			PolygonCookie polygonCookie = node.getLookup().lookup(PolygonCookie.class);
			if (widget instanceof PolygonWidget) {
				if (polygonCookie.hasPolygon()) {
					polygonLayer.removeChild(widget);
					zoneCookie.setCornersPolygon(node, null);
					polygonCookie.setHasPolygon(false);
				}
			}
			node.removePropertyChangeListener(polygonListener);
		} else {
			widget.removeFromParent();
		}

		repaint();
		if (!this.isValidated()) {
			validate();
		}
	}

	@Override
	protected Widget attachEdgeWidget(final String edge) {
		// The scene draws no edges: this returns null, and both anchor hooks below do nothing.
		return null;
	}

	@Override
	protected void attachEdgeSourceAnchor(final String edge, final Node oldSourceNode, final Node sourceNode) {
	}

	@Override
	protected void attachEdgeTargetAnchor(final String edge, final Node oldTargetNode, final Node targetNode) {
	}

	/** @param node Node whose paste types are asked for.
	 * @param transferable Data to paste into node.
	 * @param point Position added to the ExTransferable in absolute coordinates.
	 * @return Array of paste types. */
	private PasteType[] getPasteType(Node node, Transferable transferable, final Point point) {
		// Wraps the data and adds a Point2D.Double flavor. Its value is the point converted to
		// absolute form with the scale at the moment the data is read, not when the wrapper is
		// built.
		ExTransferable exTransferable = ExTransferable.create(transferable);
		// adds information about position
		exTransferable.put(new ExTransferable.Single(new DataFlavor(Point2D.Double.class, null)) {
			@Override
			protected Object getData() {
				return Coordinates.toAbsolute(point, getScale());
			}
		});
		return node.getPasteTypes(exTransferable);
	}

	/** If the given node is of a type which makes polygon and has polygon, creates layer draft for changing the polygon.
	 * 
	 * @param node */
	public void editPolygon(final Node node) {
		assert node != null;

		// Corners and location are read before node.destroy, because removing the node runs
		// detachNodeWidget, which sets its corners to null.
		ZoneCookie zoneCookie = rootNode.getLookup().lookup(ZoneCookie.class);

		// verify whether given node is such makes polygon and node contains polygon
		if (zoneCookie != null && zoneCookie.makesPolygon(node)
				&& node.getLookup().lookup(PolygonCookie.class).hasPolygon()) {

			// only one layer of this type should exist
			if (getDraft() != null)
				return;

			final Point[] corners = Coordinates.toRelative(zoneCookie.getCornersPolygon(node), getScale());
			final Point location = Coordinates.toRelative(zoneCookie.getLocation(node), getScale());

			PolygonCookie polygonCookie = node.getLookup().lookup(PolygonCookie.class);
			try {
				// A failed destroy is only logged, and the draft is still created.
				node.destroy();
			} catch (IOException ex) {
				Exceptions.printStackTrace(ex);
			}

			if (polygonCookie != null) {
				// creates temporary layer draft, for drawing a polygon
				PasteType[] pasteTypes = null;
				try {
					// simulateDrag supplies data that the root can paste back at the old location.
					// The resulting paste types are handed to the draft.
					pasteTypes = getPasteType(rootNode, polygonCookie.simulateDrag(), location);
				} catch (IOException ex) {
					Exceptions.printStackTrace(ex);
				}

				LayerDraft draft = new LayerDraft(this, pasteTypes);
				// have to add before draws corners
				addChild(draft);
				// The corner array must not be empty. With three corners, the calls are Corner,
				// Corner, Edge, Corner, Edge, provided thereIsFirstCorner is true after each
				// corner.
				draft.draw("Corner", corners[0]);
				for (int i = 1; i < corners.length; ++i) {
					draft.draw("Corner", corners[i]);
					if (draft.thereIsFirstCorner()) {
						draft.draw("Edge", null);
					}
				}
			}
		}
	}

	private class BackgroundListener implements Dependency {

		@Override
		public void revalidateDependency() {
			ZoneCookie zoneCookie = rootNode.getLookup().lookup(ZoneCookie.class);
			zoneCookie.setBackgroundSize(getScale());
		}
	}

	private class PasteAcceptProvider implements AcceptProvider {

		/**
		 * isAcceptable sets these fields and accept reads them, so accept depends on isAcceptable
		 * having run for the same drag.
		 */
		ZoneCookie zoneCookie;
		Node node;

		@Override
		public ConnectorState isAcceptable(final Widget widget, final Point point, final Transferable transferable) {
			// A drop is accepted only when the root offers paste types, the data yields a Node, a
			// ZoneCookie is present and no draft exists. A flavor or read failure is logged and
			// rejected.
			if (rootNode.getPasteTypes(transferable).length > 0)
				try {
					zoneCookie = rootNode.getLookup().lookup(ZoneCookie.class);
					node = (Node) transferable.getTransferData(NODE_FLAVOR);

					// test if it can start making another polygon
					if (zoneCookie != null && getDraft() == null) {
						return ConnectorState.ACCEPT;
					}
				} catch (UnsupportedFlavorException ex) {
					Exceptions.printStackTrace(ex);
				} catch (IOException ex) {
					Exceptions.printStackTrace(ex);
				}
			return ConnectorState.REJECT;
		}

		@Override
		public void accept(final Widget widget, final Point point, final Transferable transferable) {
			assert zoneCookie != null;

			// The drop point is relative here; getPasteType converts it to absolute form.
			PasteType[] pasteTypes = getPasteType(rootNode, transferable, point);

			try {
				// A node that makes a polygon starts a draft with its first corner at the drop
				// point, and the paste waits in the draft. Any other node is pasted at once with
				// the first paste type.
				if (zoneCookie.makesPolygon(node) && getDraft() == null) {
					LayerDraft draft = new LayerDraft(VisualMapScene.this, pasteTypes);
					addChild(draft);
					draft.draw("Corner", point);
				} else if (pasteTypes.length > 0) {
					pasteTypes[0].paste();
				}
			} catch (IOException ex) {
				Exceptions.printStackTrace(ex);
			}
		}
	}

	/** Adds or removes nodes in graph scene. */
	private class ZoneNodeListener extends NodeAdapter {

		@Override
		public void childrenAdded(final NodeMemberEvent event) {
			childrenMutex.lock();
			try {
				for (Node node : event.getDelta()) {
					addNode(node);
				}
			} finally {
				childrenMutex.unlock();
			}
		}

		@Override
		public void childrenRemoved(final NodeMemberEvent event) {
			childrenMutex.lock();
			try {
				for (Node node : event.getDelta()) {
					removeNode(node);
				}
			} finally {
				childrenMutex.unlock();
			}
		}

	}

	private class PolygonNodeListener implements PropertyChangeListener {

		@Override
		public void propertyChange(final PropertyChangeEvent ev) {
			// invokeLater runs editPolygon on the event dispatch thread after the current property
			// event has finished, because editPolygon destroys the node that fired the event.
			if ("edit".equals(ev.getPropertyName()))
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						editPolygon((Node) ev.getSource());
					}
				});
		}

	}

	private class SelectSceneProvider implements SelectProvider {

		@Override
		public boolean isAimingAllowed(final Widget widget, final Point localLocation, final boolean invertSelection) {
			// Aiming is off and selection is always allowed, so every click on the scene reaches
			// select.
			return false;
		}

		@Override
		public boolean isSelectionAllowed(final Widget widget, final Point localLocation, final boolean invertSelection) {
			return true;
		}

		@Override
		public void select(final Widget widget, final Point point, final boolean invertSelection) {
			LayerDraft draft = getDraft();
			if (draft != null) {
				// With a draft active, each click adds a corner and then, once a first corner
				// exists, an edge to it.
				draft.draw("Corner", point);

				if (draft.thereIsFirstCorner()) {
					draft.draw("Edge", point);
				}
			}
		}
	}
}
