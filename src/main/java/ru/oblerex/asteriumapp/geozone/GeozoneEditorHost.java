/*
 * Lets the map screen reach the editor's handler so it can move the geozone.
 */
package ru.oblerex.asteriumapp.geozone;

/**
 * A fragment that edits a geozone and hands its editor to the map screen.
 */
public interface GeozoneEditorHost {

    GeozoneEditorHandler getEditorHandler();
}
