/*
 * Builds each 256-pixel tile's URL for a map tile overlay, passing x, y and zoom as query
 * parameters. The server number, 0 to 3, is taken from the tile's coordinates.
 */
package ru.oblerex.asteriumapp.tiles;

import com.google.android.gms.maps.model.UrlTileProvider;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

/**
 * 2GIS tiles (256 px, the same x/y/zoom grid as Google), spread over the tile0 to tile3 servers.
 */
public class DoubleGisTileProvider extends UrlTileProvider {

    public DoubleGisTileProvider() {
        super(256, 256);
    }

    @Override
    public URL getTileUrl(int x, int y, int zoom) {
        // For example, x=5 and y=2 give 7 % 4 = 3, so the tile goes to server 3. The same tile
        // always goes to the same server.
        int server = Math.abs(x + y) % 4;
        try {
            return new URL(String.format(Locale.US, "https://tile%d.maps.2gis.com/tiles?x=%d&y=%d&z=%d&v=1", server, x, y, zoom));
        } catch (MalformedURLException e) {
            return null;
        }
    }
}
