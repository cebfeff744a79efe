/*
 * Plays audio URIs through the shared MediaPlayer kept in PapyrusConst.HTML_AUDIO_PLAYER. onCreate
 * requests music audio focus and creates the player, whose completion clears the currentAudioId
 * variable. Each start command carrying AUDIO_URI resets the player, requests focus again and
 * prepares and starts the new source synchronously. onDestroy, onStop and onPause stop and release
 * the shared player and give up focus. The focus listener and the phone state listener pause, duck
 * or restart playback according to the HTML_SONG_PAUSED flag shared through PapyrusConst.
 */
package net.dravafen.papertrell.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.utils.GlobalVariableProcessor;
import net.dravafen.papertrell.utils.Utils;

public class ExecuteSongService extends Service {
	/**
	 * Passed as the log tag to Utils.Logd.
	 */
	private static final String LOGCAT = null;

	AudioManager audioManager;

	/**
	 * Returning null means clients can start this service but cannot bind to it.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;

	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Focus is requested at creation, before any audio source has been given.
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		audioManager.requestAudioFocus(focusChangeListener,
				AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

		Utils.Logd(LOGCAT, "Service Started!");
		// A new player replaces whatever instance the static field held before.
		PapyrusConst.HTML_AUDIO_PLAYER = new MediaPlayer();

		PapyrusConst.HTML_AUDIO_PLAYER
				.setOnCompletionListener(new OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer mp) {

						// When a track ends, currentAudioId is cleared through
						// GlobalVariableProcessor, with "" as the default value.
						GlobalVariableProcessor var = new GlobalVariableProcessor(
								getApplicationContext(), "currentAudioId", "");

						var.clearVariable();
					}
				});
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {

		if (intent != null) {
			if (intent.hasExtra("AUDIO_URI")) {
				final Uri audioPath = Uri.parse(intent
						.getStringExtra("AUDIO_URI"));

				// Set before the try, so the flag stays true even if setting up the source fails.
				PapyrusConst.HTML_SONG_SERVICE_RUNNING = true;
				try {
					// Return the player to the idle state so a new data source can be set
					PapyrusConst.HTML_AUDIO_PLAYER.reset();

					audioManager.requestAudioFocus(
							focusChangeListener, AudioManager.STREAM_MUSIC,
							AudioManager.AUDIOFOCUS_GAIN);
					PapyrusConst.HTML_AUDIO_PLAYER.setDataSource(this,
							audioPath);
					// prepare() blocks until the source is ready; onStartCommand runs on the main
					// thread, so a remote URI is waited for there.
					PapyrusConst.HTML_AUDIO_PLAYER.prepare();
					PapyrusConst.HTML_AUDIO_PLAYER.start();
					PapyrusConst.HTML_SONG_PAUSED = true;
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}
		// With START_STICKY the system may recreate the service and pass a null intent, which the
		// null check above skips.
		return START_STICKY;
	}

	/**
	 * Service has no onStop callback; this runs only when called directly.
	 */
	public void onStop() {
		PapyrusConst.HTML_SONG_SERVICE_RUNNING = false;

		GlobalVariableProcessor var = new GlobalVariableProcessor(
				getApplicationContext(), "currentAudioId", "");
		PapyrusConst.HTML_SONG_PAUSED = true;
		audioManager.abandonAudioFocus(focusChangeListener);
		var.clearVariable();
		PapyrusConst.HTML_AUDIO_PLAYER.stop();
		// After release the same player cannot be used again; onCreate is where a new one is made.
		PapyrusConst.HTML_AUDIO_PLAYER.release();

	}

	/**
	 * Like onStop, this is not a Service lifecycle callback and runs only when called directly.
	 */
	public void onPause() {
		PapyrusConst.HTML_AUDIO_PLAYER.stop();
		PapyrusConst.HTML_AUDIO_PLAYER.release();
		audioManager.abandonAudioFocus(focusChangeListener);
	}

	@Override
	public void onDestroy() {

		PapyrusConst.HTML_SONG_SERVICE_RUNNING = false;

		GlobalVariableProcessor var = new GlobalVariableProcessor(
				getApplicationContext(), "currentAudioId", "");
		var.clearVariable();
		audioManager.abandonAudioFocus(focusChangeListener);
		// stop() throws IllegalStateException in some player states, such as after a failed
		// prepare; the catch lets release still run.
		try {
			PapyrusConst.HTML_AUDIO_PLAYER.stop();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		PapyrusConst.HTML_AUDIO_PLAYER.release();

	}

	private OnAudioFocusChangeListener focusChangeListener = new OnAudioFocusChangeListener() {

		public void onAudioFocusChange(int focusChange) {
			switch (focusChange) {

			// Regaining focus restores full volume and restarts playback only if HTML_SONG_PAUSED
			// is set.
			case AudioManager.AUDIOFOCUS_GAIN:

				if (PapyrusConst.HTML_AUDIO_PLAYER != null
						&& PapyrusConst.HTML_SONG_PAUSED) {

					PapyrusConst.HTML_AUDIO_PLAYER.setVolume(1.0f, 1.0f);
					PapyrusConst.HTML_AUDIO_PLAYER.start();
					PapyrusConst.HTML_SONG_PAUSED = true;

				}

				break;
			// Ducking lowers both channels to 0.2 of full volume instead of pausing.
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:

				if (PapyrusConst.HTML_AUDIO_PLAYER != null) {
					PapyrusConst.HTML_AUDIO_PLAYER.setVolume(0.2f, 0.2f);
				}

				break;

			// A short loss pauses and sets HTML_SONG_PAUSED, so a later gain restarts playback.
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:

				if (PapyrusConst.HTML_AUDIO_PLAYER != null) {
					PapyrusConst.HTML_AUDIO_PLAYER.pause();
					PapyrusConst.HTML_SONG_PAUSED = true;
				}

				break;

			// A permanent loss pauses but leaves the flag unchanged.
			case AudioManager.AUDIOFOCUS_LOSS:
				if (PapyrusConst.HTML_AUDIO_PLAYER != null) {
					PapyrusConst.HTML_AUDIO_PLAYER.pause();
				}
				break;

			default:
				break;
			}
		}
	};

	PhoneStateListener phoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			// Ringing and off-hook both pause; idle restarts playback only when HTML_SONG_PAUSED
			// is set.
			if (state == TelephonyManager.CALL_STATE_RINGING) {
				// Incoming call: Pause music
				if (PapyrusConst.HTML_AUDIO_PLAYER != null) {
					PapyrusConst.HTML_AUDIO_PLAYER.pause();
				}
			} else if (state == TelephonyManager.CALL_STATE_IDLE) {
				// Not in call: Play music
				if (PapyrusConst.HTML_SONG_PAUSED) {
					if (PapyrusConst.HTML_AUDIO_PLAYER != null) {
						PapyrusConst.HTML_AUDIO_PLAYER.start();
						PapyrusConst.HTML_SONG_PAUSED = true;
					}
				}
			} else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
				// A call is dialing, active or on hold
				if (PapyrusConst.HTML_AUDIO_PLAYER != null) {
					PapyrusConst.HTML_AUDIO_PLAYER.pause();
				}
			}
			super.onCallStateChanged(state, incomingNumber);
		}
	};
}
