/*
 * Stand-in for the device's wallpaper service under Robolectric (its own shadow of WallpaperManager
 * can't load on SDK 35). setBitmap keeps the bitmap for each screen it is set on.
 */
package pl.torroto.urzadzenie;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.Rect;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WallpaperManager.class)
public class Tapeta {
    /** The bitmap on each screen, by WallpaperManager.FLAG_SYSTEM and FLAG_LOCK. */
    public static final Map<Integer, Bitmap> USTAWIONE = new HashMap<>();

    @Implementation
    protected int setBitmap(Bitmap bitmapa, Rect kadr, boolean kopia, int ekrany) {
        for (int ekran : new int[]{WallpaperManager.FLAG_SYSTEM, WallpaperManager.FLAG_LOCK}) {
            if ((ekrany & ekran) != 0) USTAWIONE.put(ekran, bitmapa);
        }
        return 1;
    }
}
