/*
 * Plays a unit string as timed light pulses, either by switching the full-screen layout between
 * white and black or by turning a manufacturer-specific flashlight on and off. Two runnables hand
 * control back and forth on one Handler, each stepping a shared counter through the string at 200
 * ms per unit after a one-second start delay. With repeat on, a seven-unit gap is appended and the
 * counter wraps back to the start; without it, reaching the end leaves the activity. Screen
 * brightness is raised to full while it runs.
 */
package net.dravafen.papertrell.components.microapp.morsecode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.LinearLayout;

import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.components.microapp.R;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.Utils;

public class Transmit extends Activity {
    String messageUnitsToTransmit;
    Handler handler = new Handler();
    /**
     * Index of the unit being shown; -1 before the first runnable runs and again after each wrap.
     */
    int counter = -1;
    boolean isEndLoop = false;
    LinearLayout llTransmitter;
    boolean useScreen = true;
    boolean isSetRepeat = false;

    IFlashLight flashlight;
    public static String DEVICE_MOTOROLA = "MOTOROLA";
    public static String DEVICE_SAMSUNG = "SAMSUNG";
    public static String DEVICE_HTC = "";
    int systemBrightness = 0;

    /**
     * Picks MotoDroid when Build.MANUFACTURER equals "MOTOROLA" ignoring case, otherwise
     * HTCSamsungLEDFlash.
     */
    private IFlashLight getFlashLightObject() {
        IFlashLight flashLightObj;
        if (DEVICE_MOTOROLA.equalsIgnoreCase(Build.MANUFACTURER))
            flashLightObj = new MotoDroid();
        else
            flashLightObj = new HTCSamsungLEDFlash();

        return flashLightObj;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            finish();
            return;
        }
        setContentView(R.layout.morsecodetransmit);
        DisplayUtils.setScreenConfiguration(Transmit.this);
        Utils.setHardWareFlags(this.getWindow());

        Intent intent = getIntent();
        systemBrightness = getBrightness();
        // Only a value below 255 is raised; the value read first is kept in systemBrightness.
        if (getBrightness() < 255)
            setBrightness(255);
        if (PapyrusConst.IS_KINDLE)
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        messageUnitsToTransmit = intent.getStringExtra("MessageUnitsToTransmit");
        useScreen = intent.getBooleanExtra("UseScreen", true);
        isSetRepeat = intent.getBooleanExtra("RepeatTransmission", false);

        llTransmitter = ((LinearLayout) findViewById(R.id.llTransmitter));

        // On Kindle no flashlight is created, so the runnables can only change the screen.
        if (!PapyrusConst.IS_KINDLE)
            flashlight = getFlashLightObject();
        // Adds a seven-unit dark gap before each repeat of the message.
        if (isSetRepeat)
            messageUnitsToTransmit += "0000000";

        // Without the extra nothing is scheduled and the screen stays as laid out.
        if (messageUnitsToTransmit != null) {
            handler.postDelayed(uiBlackBackgroundUpdater, 1000);
        }


    }

    private void setBrightness(int brightness) {
        WindowManager.LayoutParams layoutpars = getWindow().getAttributes();
        // Integer division, so 255 gives 1, which is full brightness for the window.
        layoutpars.screenBrightness = brightness / 255;
        getWindow().setAttributes(layoutpars);
    }

    private int getBrightness() {
        int brightness = 0;
        try {
            brightness = Settings.System.getInt(getContentResolver(), "screen_brightness");

        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return brightness;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both runnables are removed so no pending step touches views or the flashlight after
        // destruction.
        handler.removeCallbacks(uiBlackBackgroundUpdater);
        handler.removeCallbacks(uiWhiteBackgroundUpdater);
        if (flashlight != null)
            flashlight.release();
    }


    @Override
    public void onBackPressed() {
        try {
            super.onBackPressed();
            handler.removeCallbacks(uiBlackBackgroundUpdater);
            handler.removeCallbacks(uiWhiteBackgroundUpdater);
            if (flashlight != null)
                flashlight.release();
        } catch (Exception e) {
        }
    }


    /**
     * Shows a lit unit, then schedules the runnable for the next character: any character other
     * than '0' keeps it lit. For "110" the steps run white, white, black, each 200 ms apart.
     */
    Runnable uiWhiteBackgroundUpdater = new Runnable() {
        @Override
        public void run() {
            if (useScreen)
                llTransmitter.setBackgroundColor(Color.WHITE);
            else if (flashlight != null) {
                flashlight.setOn();
            }
            counter++;
            if (counter < messageUnitsToTransmit.length()) {
                if (messageUnitsToTransmit.charAt(counter) != '0') {
                    handler.postDelayed(uiWhiteBackgroundUpdater, 200);
                } else {
                    handler.postDelayed(uiBlackBackgroundUpdater, 200);
                }
            } else {
                // Both branches schedule the dark runnable; only the repeat case resets the
                // counter, so the dark runnable sees the end again and leaves.
                if (isSetRepeat) {
                    counter = -1;
                    handler.postDelayed(uiBlackBackgroundUpdater, 200);
                } else {
                    handler.postDelayed(uiBlackBackgroundUpdater, 200);
                }
            }
        }
    };

    Runnable uiBlackBackgroundUpdater = new Runnable() {
        @Override
        public void run() {
            if (useScreen)
                llTransmitter.setBackgroundColor(Color.BLACK);
            else if (flashlight != null)
                flashlight.setOff();
            counter++;
            if (counter < messageUnitsToTransmit.length()) {
                // Any character other than '1' keeps the output dark, so only '1' switches back to
                // light.
                if (messageUnitsToTransmit.charAt(counter) != '1') {
                    handler.postDelayed(uiBlackBackgroundUpdater, 200);
                } else {
                    handler.postDelayed(uiWhiteBackgroundUpdater, 200);
                }
            } else {
                if (isSetRepeat) {
                    counter = -1;
                    handler.postDelayed(uiBlackBackgroundUpdater, 200);
                } else {
                    // Ending without repeat goes through onBackPressed, which finishes the
                    // activity and stops both runnables and the flashlight.
                    onBackPressed();
                }
            }
        }
    };
}
