/*
 * Runs audio playback for the media gallery as a foreground service, driven by intents whose
 * action string selects play, pause, resume, seek, speed change or stop. onStartCommand hands each
 * intent to performAction, which either reloads the static MediaPlayer and prepares it
 * asynchronously or starts it directly. onPrepared then applies the speed and any pending seek,
 * and updates the notification. Audio focus, phone call and media session callbacks mostly send
 * play and pause requests through SongServiceManager. The current track's progress is written to a
 * last-played table on pause and on destroy. previousProgress carries a seek position into
 * onPrepared, and isMediaPlayerReset makes onCompletion skip one completion callback that arrives
 * while a track is being reloaded.
 */
package net.dravafen.papertrell.components.mediagallery.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.IOException;
import java.net.ServerSocket;

import net.dravafen.papertrell.baselibrary.ContentData;
import net.dravafen.papertrell.baselibrary.DBProcessor;
import net.dravafen.papertrell.baselibrary.EncryptDecryptUtils;
import net.dravafen.papertrell.baselibrary.MediaEncryptionUtility;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.components.mediagallery.MG03;
import net.dravafen.papertrell.components.mediagallery.MediaServer;
import net.dravafen.papertrell.components.mediagallery.R;
import net.dravafen.papertrell.components.mediagallery.receiver.NotificationHandler;
import net.dravafen.papertrell.components.mediagallery.util.PlayerConstants;
import net.dravafen.papertrell.components.mediagallery.util.UtilFunctions;
import net.dravafen.papertrell.utils.Utils;

public class SongService extends Service
      implements MediaPlayer.OnPreparedListener,
      MediaPlayer.OnCompletionListener,
      MediaPlayer.OnErrorListener {

   String TAG = "SongService";
   public static final String ACTION_PLAY = "PLAY";
   public static final String ACTION_PAUSE = "PAUSE";
   public static final String ACTION_STOP = "STOP";
   public static final String ACTION_RESUME = "RESUME";
   public static final String ACTION_SEEK = "SEEK_TO";
   public static final String ACTION_SPEED = "PLAYBACK_SPEED";
   /**
    * A single static player per process, so the static getters and the anonymous listeners can
    * reach it; it is null before onCreate and after onDestroy.
    */
   private static MediaPlayer mp;
   String path = "";
   String title = "";
   String artist = "";
   String chapter = "";
   /**
    * Remembers whether audio was playing when a call began, so that only playback the call
    * interrupted is resumed when the call ends.
    */
   private static boolean isAudioPlaying;
   Intent buttonIntent;
   private DBProcessor dbProcessor;
   MediaServer mediaServer;
   private Context mContext;
   private NotificationHandler notificationHandler;
   /**
    * Built once when the instance is created from the PapyrusConst values at that moment; later
    * changes to the current book id or checksum are not reflected here.
    */
   public String SDCARDPath = PapyrusConst.PAPYRUS_BASE_DIRECTORY + "/" + PapyrusConst.CURRENT_BOOK_ID + "/" + PapyrusConst.CURRENT_BOOK_CHECKSUM + "/";
   /**
    * -1 means no seek is pending; any other value is a position in milliseconds that onPrepared or
    * the seek branch applies once and then resets to -1.
    */
   int previousProgress = -1;
   Bitmap mDummyAlbumArt;
   private RemoteControlClient remoteControlClient;
   private ComponentName remoteComponentName;
   private boolean isMediaPlayerReset = false;

   AudioManager audioManager;

   private AudioManager.OnAudioFocusChangeListener
         focusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
      @Override
      public void onAudioFocusChange(int focusChange) {
         // Full focus restores normal volume and resumes only if playback is stopped and was not
         // paused by the user. Losing focus, for good or briefly, pauses only if something is
         // playing. Ducking lowers the volume to 20 percent instead of pausing.
         switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
               if (SongService.mp != null) {
                  SongService.mp.setVolume(1.0f, 1.0f);
                  if (!PlayerConstants.SONG_PLAYING) {
                     if (!PlayerConstants.MANUALLY_PAUSED) {
                        SongServiceManager.playPauseEvent(false,
                              false,
                              true,
                              SongService.mp.getCurrentPosition());
                     }
                  }
               }
               break;

            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
               if (SongService.mp != null) {
                  if (mp.isPlaying()) {
                     SongServiceManager.playPauseEvent(false,
                           true,
                           false,
                           -1);
                  }
               }
               break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
               if (SongService.mp != null) {
                  SongService.mp.setVolume(0.2f, 0.2f);
               }
               break;
         }
      }
   };

   PhoneStateListener phoneStateListener = new PhoneStateListener() {
      private int lastCallState = TelephonyManager.CALL_STATE_IDLE;

      @Override
      public void onCallStateChanged(int state, String incomeNumber) {
         switch (state) {
            case TelephonyManager.CALL_STATE_OFFHOOK:
            case TelephonyManager.CALL_STATE_RINGING:
               if (SongService.mp != null) {
                  // isAudioPlaying is captured only when leaving the idle state. A ringing to
                  // off-hook change happens after playback was already paused, so capturing there
                  // would overwrite the true value with false.
                  if (lastCallState == TelephonyManager.CALL_STATE_IDLE) {
                     isAudioPlaying = SongService.mp.isPlaying();
                  }
                  SongServiceManager.playPauseEvent(false,
                        true,
                        false,
                        -1);
               }
               break;
            case TelephonyManager.CALL_STATE_IDLE:
               // Resumes only when playback is paused and it was playing before the call, so a
               // track the user had paused stays paused after the call.
               if (PlayerConstants.SONG_PAUSED) {
                  if (SongService.mp != null) {
                     if (isAudioPlaying) {
                        SongServiceManager.playPauseEvent(false,
                              false,
                              true,
                              SongService.mp.getCurrentPosition());
                        isAudioPlaying = mp.isPlaying();
                        PlayerConstants.SONG_PAUSED = true;
                     }
                  }
               }
               break;
         }
         // Keeping the previous state lets the next callback tell a fresh call apart from a change
         // within the same call.
         lastCallState = state;
         super.onCallStateChanged(state, incomeNumber);
      }
   };

   public SongService() {
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // The service is being created
      int notificationId = (int) (System.currentTimeMillis() % 10000);
      // Android 8 and later show a notification only on a channel the app has created.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
         getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
               PapyrusConst.MEDIA_GALLERY_CHANNEL_ID, getString(R.string.mg_channel_name), NotificationManager.IMPORTANCE_LOW));
      // API 26 to 33 start in the foreground with a channel-only notification, and newer versions
      // must also declare the media playback service type. Below API 26 the service is not
      // promoted to the foreground.
      if (Build.VERSION.SDK_INT <= 33 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

         startForeground(notificationId, new Notification.Builder(this).setChannelId(PapyrusConst.MEDIA_GALLERY_CHANNEL_ID).build());

      } else if (Build.VERSION.SDK_INT > 33) {
         startForeground(notificationId,
               new Notification.Builder(this, PapyrusConst.MEDIA_GALLERY_CHANNEL_ID)
                     .setChannelId(PapyrusConst.MEDIA_GALLERY_CHANNEL_ID)
                     .build(),
               ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
      }

      mContext = getApplicationContext();
      PlayerConstants.SERVICE_RUNNING = true;
      // Listeners are attached right after creation so that every later prepare, completion or
      // error is routed back to this service.
      mp = new MediaPlayer();

      audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
      notificationHandler = NotificationHandler.getInstance(mContext);
      mp.setOnCompletionListener(this);
      mp.setOnPreparedListener(this);
      mp.setOnErrorListener(this);
      initMediaSession();
   }

   MediaSession mediaSession;

   private void initMediaSession() {
      MediaSession.Callback callback = new MediaSession.Callback() {
         @Override
         public void onPlay() {
            // onPlay and onPause make the same call with the player's current playing state, so
            // the manager decides from that state whether to play or pause, whichever button was
            // pressed.
            if (SongService.mp != null) {
               SongServiceManager.playPauseEvent(false,
                     mp.isPlaying(),
                     true,
                     SongService.mp.getCurrentPosition());
            }
         }

         @Override
         public void onPause() {
            if (SongService.mp != null) {
               SongServiceManager.playPauseEvent(false,
                     mp.isPlaying(),
                     true,
                     SongService.mp.getCurrentPosition());
            }
         }

         @Override
         public void onSkipToNext() {
            if (SongService.mp != null)
               SongServiceManager.playNext();
         }

         @Override
         public void onSkipToPrevious() {
            if (SongService.mp != null)
               SongServiceManager.playPrev();
         }

         @Override
         public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
            return super.onMediaButtonEvent(mediaButtonIntent);
         }
      };

      mediaSession = new MediaSession(mContext, TAG);

      // Without these flags the session would not receive hardware media buttons or transport
      // controls, and the callback above would never fire.
      mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
      mediaSession.setCallback(callback);
      // The state starts out as playing at position 0 at the current speed. Only the five listed
      // actions are advertised to controllers.
      mediaSession.setPlaybackState(new PlaybackState.Builder()
                  .setActions(PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS)
                  .setState(PlaybackState.STATE_PLAYING, 0, PlayerConstants.CURRENT_PLAYBACK_SPEED).build());
      mediaSession.setActive(true);
   }

   /**
    * Runs before each progress write so the table exists. TrackId is UNIQUE, so the INSERT OR
    * REPLACE in updateSongProgress keeps one progress row per track, and Progress is stored as
    * text.
    */
   private void initLastPlayedDB() {
      dbProcessor = new DBProcessor(getApplicationContext(), 1);
      String table = "CREATE TABLE IF NOT EXISTS '"
            + PlayerConstants.MG03_LAST_PLAYED
            + "'("
            + "'ID' INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
            + "'AlbumId' TEXT NOT NULL,"
            + "'TrackId' TEXT NOT NULL UNIQUE,"
            + "'Progress' TEXT)";
      dbProcessor.executeDBManagement(table);
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      performAction(intent);
      // START_STICKY lets the system recreate the service after killing it, and it may then
      // deliver a null intent, which performAction ignores.
      return START_STICKY;
   }

   private void performAction(Intent intent) {
      if (intent != null) {
         if (notificationHandler == null) {
            notificationHandler = NotificationHandler.getInstance(mContext);
         }
         String action = intent.getAction();
         switch (action) {
            case ACTION_RESUME:
               // Playback resumes only if focus is granted; goAhead is set either way, so the
               // manager is released even when nothing started.
               if (mp != null && audioManager.requestAudioFocus(focusChangeListener,
                     AudioManager.STREAM_MUSIC,
                     AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                  mp.start();
                  notificationHandler.showNotif(title, artist, chapter, true);
                  SongServiceManager.mediaPlayerStarted(mp, notificationHandler);
               }
               SongServiceManager.goAhead = true;
               break;

            case ACTION_SEEK: {
               // -1 means no position was supplied, and it falls through to a plain start.
               previousProgress = intent.getIntExtra("PROGRESS", -1);
               path = intent.getStringExtra("songPath");
               title = MG03.BOOK_TITLE;
               artist = intent.getStringExtra("artistName");
               chapter = intent.getStringExtra("chapter");
               boolean resume = intent.getBooleanExtra("resume", false);
               if (mp != null) {
                  try {
                     // Set before reset so that a completion callback raised while the track is
                     // reloaded is swallowed rather than advancing to the next track.
                     isMediaPlayerReset = true;
                     if (audioManager.requestAudioFocus(focusChangeListener,
                           AudioManager.STREAM_MUSIC,
                           AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                        // Three cases: with a path and resume set, the track is reloaded and
                        // onPrepared starts and seeks it; with a position only, the loaded track
                        // starts and seeks right away; otherwise it simply starts. The two direct
                        // branches clear the reset flag themselves because onPrepared is not
                        // reached.
                        if (!TextUtils.isEmpty(path) && resume) {
                           // Reload the track; playback and seeking continue in onPrepared
                           mp.reset();
                           mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                           mp.setDataSource(path);
                           mp.prepareAsync();
                        } else if (previousProgress != -1) {
                           mp.start();
                           mp.seekTo(previousProgress);
                           // Cleared so that a later onPrepared does not seek to this old position
                           // again.
                           previousProgress = -1;
                           isMediaPlayerReset = false;
                           SongServiceManager.mediaPlayerStarted(mp, notificationHandler);
                        } else {
                           mp.start();
                           notificationHandler.showNotif(title, artist, chapter, true);
                           isMediaPlayerReset = false;
                           SongServiceManager.mediaPlayerStarted(mp, notificationHandler);
                        }
                     }
                  } catch (Exception e) {
                     isMediaPlayerReset = false;
                     e.printStackTrace();
                  }
               }
               SongServiceManager.goAhead = true;
               break;
            }

            case ACTION_PLAY:
               path = intent.getStringExtra("songPath");
               title = MG03.BOOK_TITLE;
               artist = intent.getStringExtra("artistName");
               chapter = intent.getStringExtra("chapter");
               isMediaPlayerReset = true;
               try {
                  // The data source is set before focus is requested, so if focus is refused the
                  // track stays loaded but unprepared and silent until another command prepares
                  // it.
                  mp.reset();
                  mp.setDataSource(path);
                  if (audioManager.requestAudioFocus(focusChangeListener,
                        AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                     mp.prepareAsync();
                  }
               } catch (Exception e) {
                  isMediaPlayerReset = false;
                  e.printStackTrace();
               }
               SongServiceManager.goAhead = true;
               break;

            case ACTION_STOP:
               // Passing true also removes the foreground notification; stopSelf then leads to
               // onDestroy, which saves progress and releases the player.
               stopForeground(true);
               stopSelf();
               break;

            case ACTION_PAUSE:
               if (mp.isPlaying()) {
                  mp.pause();
                  // A position at or past the duration is saved as -1. For example, a duration of
                  // 180000 with a position of 180000 saves -1, while a position of 90000 saves
                  // 90000.
                  updateSongProgress(mp.getDuration() > mp.getCurrentPosition() ? mp.getCurrentPosition() : -1);
               }
               // The notification and the playing flag are updated even when nothing was playing,
               // so the UI always ends up paused.
               notificationHandler.showNotif(title, artist, chapter, false);
               PlayerConstants.SONG_PLAYING = false;
               SongServiceManager.goAhead = true;
               break;

            case ACTION_SPEED:
               // Restart the track at the current position so the new speed applies in onPrepared
               if (mp.isPlaying()) {
                  mp.pause();
                  // The position is read before reset, because after reset the player no longer
                  // holds it; onPrepared seeks back to it.
                  previousProgress = mp.getCurrentPosition();
                  isMediaPlayerReset = true;
                  mp.reset();
                  mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                  try {
                     if (path != null) {
                        mp.setDataSource(path);
                        mp.prepareAsync();
                     }
                  } catch (Exception e) {
                     e.printStackTrace();
                  }
               }
               SongServiceManager.goAhead = true;
               break;

            default:
               break;
         }
      }
   }

   @Override
   public void onTaskRemoved(Intent rootIntent) {
      super.onTaskRemoved(rootIntent);
      stopForeground(true);
      stopSelf();
   }

   @Override
   public IBinder onBind(Intent arg0) {
      // The service is started only, never bound, so no binder is offered.
      return null;
   }

   @Override
   public void onDestroy() {
      // Service is being destroyed
      if (mp != null) {
         // Progress is saved before stop and release, because the position and duration cannot be
         // read from a released player.
         updateSongProgress(mp.getDuration() > mp.getCurrentPosition() ? mp.getCurrentPosition() : -1);
         mp.stop();
         mp.release();
         // Nulling the static field makes getCurrPos and getDur return -1, and isPlaying return
         // false, after destruction.
         mp = null;
      }
      stopServer();

      if (mediaSession != null) {
         mediaSession.setActive(false);
         mediaSession.release();
      }

      audioManager.abandonAudioFocus(focusChangeListener);
      stopForeground(true);
      if (notificationHandler != null) {
         notificationHandler.onServiceDestroy();
      }
      super.onDestroy();
      // Called after super.onDestroy, so the manager is told only once the service's own cleanup
      // is done.
      SongServiceManager.onServiceDestroyed();
   }

   /**
    * Does nothing unless remoteControlClient is set. Passing true to editMetadata starts from an
    * empty set, so only the title and artwork are published.
    */
   private void UpdateMetadata(ContentData contentData) {
      //RemoteControl client can be broadcasting NULL, So be careful!
      if (remoteControlClient == null)
         return;

      // Update the remote controls
      RemoteControlClient.MetadataEditor editor = remoteControlClient.editMetadata(true);
      editor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, contentData.caption);
      // Album art is looked up under the book directory; if none is found, the bundled default
      // image is used.
      mDummyAlbumArt = UtilFunctions.getAlbumart(SDCARDPath);
      if (mDummyAlbumArt == null) {
         mDummyAlbumArt = BitmapFactory.decodeResource(this.getResources(),
               R.drawable.albumart_default);
      }
      editor.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, mDummyAlbumArt);
      editor.apply();
      audioManager.requestAudioFocus(focusChangeListener,
            AudioManager.STREAM_MUSIC,
            AudioManager.AUDIOFOCUS_GAIN);
   }

   private void updateSongProgress(int progress) {
      // Nothing is saved when no current song is set. For a current song there are three writes:
      // the per-track progress, a clear of IsLastPlayed on every MG03 row, and then the flag set
      // on the row whose Id matches this track. Clearing first leaves at most one row flagged.
      ContentData contentData = PlayerConstants.CURRENT_SONG;
      if (contentData != null) {
         initLastPlayedDB();
         String lastPlayedInsertQuery = "INSERT OR REPLACE INTO "
               + PlayerConstants.MG03_LAST_PLAYED
               + "('AlbumId','TrackId','Progress') VALUES ("
               + "'" + contentData.instanceId + "' , "
               + "'" + contentData.UID + "' , "
               + "'" + progress + "')";
         dbProcessor.executeDBManagement(lastPlayedInsertQuery);

         lastPlayedInsertQuery = "UPDATE "
               + MG03.MG03_TABLE_NAME
               + " SET IsLastPlayed = 0;";
         dbProcessor.executeDBManagement(lastPlayedInsertQuery);

         lastPlayedInsertQuery = "UPDATE "
               + MG03.MG03_TABLE_NAME
               + " SET IsLastPlayed = 1"
               + " WHERE Id = '"
               + contentData.UID
               + "'";
         dbProcessor.executeDBManagement(lastPlayedInsertQuery);
      }
   }

   /**
    * Each getter returns a sentinel (-1 or false) instead of failing when no player exists.
    */
   public static int getCurrPos() {
      if (mp != null) {
         return mp.getCurrentPosition();
      }

      return -1;
   }

   public static int getDur() {
      if (mp != null) {
         return mp.getDuration();
      }

      return -1;
   }

   public static boolean isPlaying() {
      if (mp != null) {
         return mp.isPlaying();
      }

      return false;
   }

   @Override
   public void onPrepared(MediaPlayer mp) {
      isMediaPlayerReset = true;
      if (mp != null) {
         // Playback speed can only be set through PlaybackParams from API 23; older devices always
         // play at normal speed.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mp.setPlaybackParams(mp.getPlaybackParams().setSpeed(PlayerConstants.CURRENT_PLAYBACK_SPEED));
         }
         // Playback starts before seeking to the saved position, and the position is cleared so it
         // is applied only once per prepare.
         mp.start();
         if (previousProgress != -1) {
            mp.seekTo(previousProgress);
            previousProgress = -1;
         }
         PlayerConstants.SONG_PLAYING = true;
         SongServiceManager.goAhead = true;
         notificationHandler.showNotif(title, artist, chapter, true);
         SongServiceManager.mediaPlayerStarted(mp, notificationHandler);
      }
      // Cleared at the end so that completions from here on are handled normally.
      isMediaPlayerReset = false;
   }

   @Override
   public void onCompletion(MediaPlayer mp) {
      // The MediaPlayer playback has completed
      if (isMediaPlayerReset) {
         isMediaPlayerReset = false;
         return;
      }
      // The player advances only if it has really stopped and the manager has signalled goAhead;
      // otherwise the position is handed back through a play/pause event.
      if (mp != null && !mp.isPlaying() && SongServiceManager.goAhead) {
         PlayerConstants.SONG_PLAYING = false;
         SongServiceManager.playNext();
      } else {
         SongServiceManager.playPauseEvent(false,
               false,
               true,
               mp.getCurrentPosition());
      }
   }

   @Override
   public boolean onError(MediaPlayer mp, int what, int extra) {
      SongServiceManager.playPauseEvent(false,
            false,
            true,
            mp.getCurrentPosition());
      // Returning true marks the error as handled, so MediaPlayer does not also call onCompletion,
      // which would otherwise advance the track.
      return true;
   }

   private void startServer(boolean encBook) {
      try {
         final EncryptDecryptUtils encryption = new EncryptDecryptUtils(mContext);
         // Binding to port 0 lets the system pick a free port. The socket is closed right away and
         // only the port number is passed to MediaServer.
         ServerSocket serverSocket = new ServerSocket(0);
         int serverPort = serverSocket.getLocalPort();
         serverSocket.close();
         mediaServer = new MediaServer(serverPort, new MediaEncryptionUtility(encryption), encBook);
         mediaServer.start();
      } catch (IOException e) {
         e.printStackTrace();
         // On failure mediaServer is not assigned here, and stopServer's null check skips it when
         // it was never set.
         Utils.Loge(TAG, "Exception starting server", e);
      }
   }

   private void stopServer() {
      if (mediaServer != null) {
         mediaServer.stop();
      }
   }
}
