// Stand-in for the device that hosts the app, for the app as built without the store's shelf: its assets have no
// BookShelf/BookShelf.xml (while withoutShelf is set), so that the launcher opens its old login screen, as such a
// build does. Given to Robolectric with @Config(shadows = ...); the start command sets withoutShelf from -Dstart.shelf.
package standin.host;

import android.content.res.AssetManager;

import java.io.IOException;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager10;
import org.robolectric.shadows.ShadowArscAssetManager14;

@Implements(AssetManager.class)
public class ShadowAssetsWithoutShelf extends ShadowArscAssetManager14 {

    public static boolean withoutShelf = true;

    @Implementation
    protected static String[] nativeList(long ptr, String path) throws IOException {
        String[] files = ShadowArscAssetManager10.nativeList(ptr, path);
        if (!withoutShelf || !"BookShelf".equals(path)) {
            return files;
        }
        // Unlike AssetManager.list, which lists every asset, this drops BookShelf.xml from
        // BookShelf's listing while withoutShelf is set.
        return Arrays.stream(files).filter(f -> !"BookShelf.xml".equals(f)).toArray(String[]::new);
    }
}
