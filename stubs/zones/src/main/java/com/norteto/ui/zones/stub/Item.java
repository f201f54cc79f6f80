/*
 * Stand-in for the application's zones module: a device or zone of the sample site.
 */
package com.norteto.ui.zones.stub;

/**
 * A device, or the base of a zone.
 */
class Item {

    final String name;
    Zone parent;

    Item(String name) {
        this.name = name;
    }
}
