/*
 * Switches a GoogleMap's base layer between built-in map types and custom tile providers,
 * remembering the chosen mode and saving it to AppPrefs. setMode drops any current tile overlay
 * before it applies the new mode. refresh re-applies the mode stored in preferences. At most one
 * overlay is held at a time, in the overlay field.
 */
package ru.oblerex.asteriumapp.core;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import ru.oblerex.asteriumapp.tiles.DefaultTileProvider;
import ru.oblerex.asteriumapp.tiles.DoubleGisTileProvider;
import ru.oblerex.asteriumapp.tiles.OpenTileProvider;
import ru.oblerex.dialog.AppPrefs;

public class MapLayerManager
{

    private final GoogleMap map;
    private TileOverlay overlay = null;
    /**
     * -1 matches no mode, so the first setMode or refresh with a real value always applies it.
     */
    private int mode = -1;

    public MapLayerManager(GoogleMap map)
    {
        this.map = map;
    }

    public void setMode(int mode)
    {
        // Repeating the current mode does nothing, so a refresh does not rebuild the overlay.
        if (this.mode != mode)
        {
            this.mode = mode;
            AppPrefs.getInstance().setMapLayer(mode);
            // The old overlay is removed before a new one is added, so two tile layers are never
            // drawn together.
            removeOverlay();
            switch (mode)
            {
                case 0:
                    map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    break;
                case 1:
                    map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                    break;
                case 2:
                    // Tile modes turn the built-in map off and draw the provider's tiles at zIndex
                    // 10 instead.
                    map.setMapType(GoogleMap.MAP_TYPE_NONE);
                    DefaultTileProvider tileProvider = new DefaultTileProvider();
                    overlay = map.addTileOverlay((new TileOverlayOptions()).tileProvider(tileProvider).zIndex(10.0f));
                    break;
                case 3:
                    map.setMapType(GoogleMap.MAP_TYPE_NONE);
                    OpenTileProvider openTileProvider = new OpenTileProvider();
                    overlay = map.addTileOverlay((new TileOverlayOptions()).tileProvider(openTileProvider).zIndex(10.0f));
                    break;
                case 4:
                    map.setMapType(GoogleMap.MAP_TYPE_NONE);
                    DoubleGisTileProvider tileProvider_2gis = new DoubleGisTileProvider();
                    overlay = map.addTileOverlay((new TileOverlayOptions()).tileProvider(tileProvider_2gis).zIndex(10.0f));
                    break;
                // Any other value is still stored and saved, the overlay is removed and the map
                // type is left as it was.
                default:
                    break;
            }
        }
    }

    public void clear()
    {
        // Only the overlay is removed. mode keeps its value, so a later setMode or refresh with
        // that same mode returns early and does not add the overlay back.
        removeOverlay();
    }

    // region (working with tiles)

    private void removeOverlay()
    {
        // Setting the field to null after remove lets repeated calls skip the removal.
        if (null != overlay)
        {
            overlay.remove();
            overlay = null;
        }
    }

    // endregion

    public void refresh()
    {
        setMode(AppPrefs.getInstance().getMapLayer());
    }

}
