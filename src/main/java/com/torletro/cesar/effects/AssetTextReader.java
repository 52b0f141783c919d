/*
 * Reads a text asset through the given Resources line by line into one string, keeping up to ten
 * results in a static least-recently-used cache keyed by asset path. A later call with the same
 * path returns the cached string without opening the asset again.
 */
package com.torletro.cesar.effects;

import android.content.res.Resources;

import com.torletro.util.IoUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class AssetTextReader
{

    private static final String TAG            = AssetTextReader.class.getSimpleName();

    private static final int    MAX_CACHE_SIZE = 10;
    /**
     * The true access-order flag makes iteration start at the least recently read or written
     * entry, which the eviction step below relies on.
     */
    private static Map<String, String>     cache          = new LinkedHashMap<String, String>(MAX_CACHE_SIZE, 0.75f, true);

    public static String readAsset( final Resources res, final String path )
    {
        String result = cache.get(path);
        if (result == null) {
            Reader in = null;
            BufferedReader bin = null;
            InputStream ais = null;

            final StringBuilder sb = new StringBuilder( );
            try {
                ais = res.getAssets( ).open( path );
                in = new InputStreamReader( ais, "UTF-8" );
                bin = new BufferedReader( in );
                // readLine strips line terminators, so each line gets a single '\n' appended, and
                // any non-empty result ends with a newline.
                for ( String line; (line = bin.readLine( )) != null; )
                    sb.append( line ).append( '\n' );
            } catch ( final IOException e ) {
                e.printStackTrace( );
            } catch ( final Resources.NotFoundException e ) {
                e.printStackTrace( );
            } finally {
                IoUtils.closeQuietly( bin );
                IoUtils.closeQuietly( in );
                IoUtils.closeQuietly( ais );
            }

            // A failed open or read still yields the text gathered so far, possibly empty, and it
            // is cached like a successful read.
            result = sb.toString( );
            cache.put(path, result);
            // Evict the least recently accessed entry once the cache is over capacity
            if (cache.size() > MAX_CACHE_SIZE) {
                // With ten entries, the eleventh put makes the size 11, so the head entry, the
                // least recently used one, is removed.
                final Iterator<Map.Entry<String, String>> iter = cache.entrySet().iterator();
                if (iter.hasNext()) {
                    iter.next();
                    iter.remove();
                }
            }
        }
        return result;
    }
}
