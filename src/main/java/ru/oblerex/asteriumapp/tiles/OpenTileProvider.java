/*
 * Builds the URL of each 256-pixel tile for a map tile overlay in zoom/x/y path form, spread over
 * four numbered servers chosen from the tile's coordinates.
 */
package ru.oblerex.asteriumapp.tiles;

import com.google.android.gms.maps.model.UrlTileProvider;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

/**
 * MapQuest Open (OSM data) tiles (256 px), spread over the otile1 to otile4 servers.
 */
public class OpenTileProvider extends UrlTileProvider {

    public OpenTileProvider() {
        super(256, 256);
    }

    @Override
    public URL getTileUrl(int x, int y, int zoom) {
        // The +1 shifts the range 0 to 3 up to server numbers 1 to 4. For example, x=5 and y=2
        // give 1 + 3 = 4.
        int server = 1 + Math.abs(x + y) % 4;
        try {
            return new URL(String.format(Locale.US, "http://otile%d.mqcdn.com/tiles/1.0.0/osm/%d/%d/%d.png", server, zoom, x, y));
        } catch (MalformedURLException e) {
            return null;
        }
    }
}
