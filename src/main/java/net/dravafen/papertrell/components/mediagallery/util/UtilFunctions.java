package net.dravafen.papertrell.components.mediagallery.util;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Build;

import java.io.File;

import net.dravafen.papertrell.baselibrary.ContentData;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.components.mediagallery.R;
import net.dravafen.papertrell.utils.BlurBitmap;

public class UtilFunctions
{
    static String LOG_CLASS = "UtilFunctions";

    /**
     * Method checks if the service is running
     */
    public static boolean isServiceRunning(String serviceName, Context context)
    {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE means no limit on how many running services are checked. Names are
        // compared with the full class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
        {
            if (serviceName.equals(service.service.getClassName()))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Get the artwork, get the embeded pic in MP3, if
     * it returns null then no pic was there
     */
    public static Bitmap getAlbumart(String sdcardPathUser)
    {
        Bitmap bitmap = null;
        byte[] data2;
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        try
        {
        // Reads the song at SONG_NUMBER from SONGS_LIST, not from SONGS_ALBUM_LIST, so that index
        // has to be valid for this list.
        ContentData song = PlayerConstants.SONGS_LIST.get(PlayerConstants.SONG_NUMBER);
        // A song with a download URL is read from the book's UserData folder when its file exists;
        // otherwise it is read from sdcardPathUser.
        if (song.downloadUrl != null && !song.downloadUrl.equalsIgnoreCase("") && new File(PapyrusConst.PAPYRUS_BASE_DIRECTORY + "/" + PapyrusConst.CURRENT_BOOK_ID + "/UserData/" + song.url).exists())
            mediaMetadataRetriever.setDataSource(PapyrusConst.PAPYRUS_BASE_DIRECTORY + "/" + PapyrusConst.CURRENT_BOOK_ID + "/UserData/" + song.url);
        else
            mediaMetadataRetriever.setDataSource(sdcardPathUser + song.url);
        data2 = mediaMetadataRetriever.getEmbeddedPicture();
        }
        finally
        {
            try
            {
                mediaMetadataRetriever.release();
            }
            catch (Exception e)
            {
            }
        }
        if (data2 != null)
            bitmap = BitmapFactory.decodeByteArray(data2, 0, data2.length);
        return bitmap;
    }

    /**
     * Get the default album art
     */
    public static Bitmap getDefaultAlbumArt(Context context)
    {
        Bitmap bm = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        try
        {
            bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.albumart_default, options);
        }
        catch (Error e)
        {
        }
        catch (Exception e)
        {
        }
        return bm;
    }

    /**
     * Method is used to get the duration of the mp3 file
     */
    public static String getDuration(long millis)
    {
        String time = "";
        // Example: 3725000 ms gives 1 h, 2 min, 5 s, shown as "1:02:05". Under an hour it is shown
        // as "mm:ss". Hours are not padded and are not limited to 24.
        long sec = (millis / 1000) % 60;
        long min = (millis / (1000 * 60)) % 60;
        long hr = millis / (1000 * 60 * 60);
        String second = sec < 10 ? "0" + sec + "" : "" + sec;
        String minute = min < 10 ? "0" + min + "" : "" + min;
        String hour = "" + hr;

        if (hr > 0)
            time = hour + ":" + minute + ":" + second;
        else
            time = minute + ":" + second;

        return time;
    }

    public static String getDurationinFormat(long millis)
    {
        String time = "";
        long sec = (millis / 1000) % 60;
        long min = (millis / (1000 * 60)) % 60;
        // Same split as getDuration; 3725000 ms gives "1 H 02 M 05 S".
        long hr = millis / (1000 * 60 * 60);
        String second = sec < 10 ? "0" + sec + "" : "" + sec;
        String minute = min < 10 ? "0" + min + "" : "" + min;
        String hour = "" + hr;
        if (hr > 0)
            time = hour + " H " + minute + " M " + second + " S";
        else
            time = minute + " M " + second + " S";

        return time;
    }

    /**
     * Method checks the current version of device and return the boolean
     * depending if it is at least the Jelly Bean version
     */
    public static boolean currentVersionSupportBigNotification()
    {
        int sdkVersion = PapyrusConst.DEVICE_API_LEVEL;
        return sdkVersion >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /**
     * Method checks the current version of device and return the boolean
     * depending if it is at least the Ice Cream Sandwich version
     */
    public static boolean currentVersionSupportLockScreenControls()
    {
        int sdkVersion = PapyrusConst.DEVICE_API_LEVEL;
        return sdkVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    /**
     * Method is used to get the blurred thumbnail of the image
     */
    public static Bitmap getBlurThumbNail(String thumbUrl, Context context)
    {
        // 8 is the blur radius passed to fastblur. The thumbnail is read from SDCARDPath only, not
        // from the user folder.
        return BlurBitmap.fastblur(BitmapFactory.decodeFile(PlayerConstants.SDCARDPath + thumbUrl), 8, context);
    }
}
