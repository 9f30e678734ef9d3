/*
 * Builds the URL of each 256-pixel OpenStreetMap tile for a map tile overlay, and picks one of
 * three server prefixes from the tile's coordinates so that neighbouring tiles are spread over
 * them.
 */
package ru.oblerex.asteriumapp.tiles;

import com.google.android.gms.maps.model.UrlTileProvider;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

/**
 * OpenStreetMap standard tiles (256 px), spread over the a, b and c tile servers.
 */
public class DefaultTileProvider extends UrlTileProvider {

    private static final String[] SERVERS = {"a", "b", "c"};

    public DefaultTileProvider() {
        super(256, 256);
    }

    @Override
    public URL getTileUrl(int x, int y, int zoom) {
        // For example, x=3 and y=5 give 8 % 3 = 2, which is server "c". A given tile always maps
        // to the same server.
        String server = SERVERS[Math.abs(x + y) % SERVERS.length];
        try {
            return new URL(String.format(Locale.US, "https://%s.tile.openstreetmap.org/%d/%d/%d.png", server, zoom, x, y));
        } catch (MalformedURLException e) {
            return null;
        }
    }
}
