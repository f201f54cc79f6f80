/*
 * Looks up, creates or reuses the visual map window for a node that carries a ZoneCookie. Every
 * public entry point first checks the node's lookup for the cookie and throws
 * IllegalArgumentException when it is missing. find scans the opened windows of the map type and
 * matches a window when its root node's cookie equals the given one. findOrCreate falls back to
 * create, which roots a new window's explorer manager at the node but does not open the window.
 */
package com.norteto.ui.zones.visual.api;

import com.norteto.ui.zones.api.ZoneCookie;
import com.norteto.ui.zones.visual.components.VisualMapTopComponent;

import java.util.HashSet;
import java.util.Set;

import org.openide.nodes.Node;
import org.openide.windows.TopComponent;

public final class VisualZones {
    
    public static TopComponent create(Node n) {
        checkCookiePresence(n);
        VisualMapTopComponent view = new VisualMapTopComponent();
        view.getExplorerManager().setRootContext(n);
        return view;
    }
    
    /**
     * Returns null when no opened map has an equal cookie; when several match, the one returned
     * depends on the unordered set iteration.
     */
    public static TopComponent find(Node n) {
        ZoneCookie cookie = checkCookiePresence(n);
        VisualMapTopComponent result = null;
        for (VisualMapTopComponent vmtc : getOpenVisualMap()) {
            Node root = vmtc.getExplorerManager().getRootContext();
            if (root == null) {
                continue;
            }
            ZoneCookie rootCookie = root.getLookup().lookup(ZoneCookie.class);
            if (rootCookie != null && rootCookie.equals(cookie)) {
                result = vmtc;
                break;
            }
        }
        return result;
    }

    public static TopComponent findOrCreate(Node n) {
        VisualMapTopComponent vmtc = (VisualMapTopComponent) find(n);
        return (vmtc == null) ? create(n) : vmtc;
    }

    private static ZoneCookie checkCookiePresence(Node n)
            throws IllegalArgumentException {
        ZoneCookie cookie = n.getLookup().lookup(ZoneCookie.class);
        if (cookie == null) {
            throw new IllegalArgumentException("ZoneCookie not found");
        }
        return cookie;
    }
    
    /**
     * Filters the window registry's opened components down to map windows; the result is a fresh
     * HashSet, so its order is unspecified.
     */
    private static Iterable<? extends VisualMapTopComponent> getOpenVisualMap() {
        Set<TopComponent> openTCs = TopComponent.getRegistry().getOpened();
        Set<VisualMapTopComponent> ret = new HashSet<VisualMapTopComponent>();
        for (TopComponent tc : openTCs) {
            if (tc instanceof VisualMapTopComponent) {
                ret.add((VisualMapTopComponent) tc);
            }
        }
        return ret;
    }
    
    private VisualZones() {
    }
}
