package com.norteto.ui.zones.api;

import java.awt.Color;
import java.beans.PropertyChangeListener;

import org.openide.nodes.Node;

/**
 * Colour and alarm state of a zone drawn as a polygon. Fires "arm" with a Color and "alarm" with a
 * Boolean.
 */
public interface ColorCookie extends Node.Cookie {

    Color getColor();

    boolean inAlarm();

    void addPropertyChangeListener(PropertyChangeListener listener);
}
