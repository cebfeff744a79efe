/*
 * Shows the CODES table as a scrolling list under a header styled from the MA07 settings. onCreate
 * inflates the layout and finds the views, then setUI loads the images and title, configUI sizes
 * the header, and finally the adapter is given the table entries. Each row shows the character and
 * its code, drawn with bullet and dash glyphs and alternating shading.
 */
package net.dravafen.papertrell.components.microapp.morsecode;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Map;

import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.components.microapp.MA07;
import net.dravafen.papertrell.components.microapp.R;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.glide.GlideUtils;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.TextUtils;
import net.dravafen.papertrell.utils.Utils;

/**
 * Reference chart of the Morse code: every character the translator knows, with its dots and
 * dashes, under the MA07 header.
 */
public class MorseCodeReference extends Activity {

    private Context mContext;
    private FrameLayout flHeader;
    private ImageView ivHeader;
    private ImageView ivBG;
    private PTextView tvHeaderTitle;
    private ListView lvReference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A restored instance finishes itself, like the other Morse code screens.
        if (savedInstanceState != null) {
            finish();
            return;
        }

        // The layout must be set before the findViewById calls below, or they return null.
        setContentView(R.layout.morsecodereference);
        DisplayUtils.setScreenConfiguration(this);
        Utils.setHardWareFlags(getWindow());
        // Assigned before setUI, which passes mContext to the image loader and screen helpers.
        mContext = this;

        flHeader = (FrameLayout) findViewById(R.id.layoutheader);
        ivHeader = (ImageView) findViewById(R.id.ivheader);
        ivBG = (ImageView) findViewById(R.id.ivBG);
        tvHeaderTitle = (PTextView) findViewById(R.id.txtheader);
        lvReference = (ListView) findViewById(R.id.lvMorseCodeReference);

        setUI();
        configUI();

        // The entries are copied into a list so that the adapter shows them in CODES order.
        ArrayList<Map.Entry<Character, String>> entries = new ArrayList<Map.Entry<Character, String>>(MorseCode.CODES.entrySet());
        lvReference.setAdapter(new ReferenceAdapter(mContext, entries));
    }

    private void setUI() {
        Bundle options = new Bundle();
        // The background loader is told to use at most 50 pixels more than the current display
        // width.
        options.putInt("maxWidth", DisplayUtils.CURRENT_DISPLAY_WIDTH + 50);

        GlideUtils glideUtils = new GlideUtils();
        glideUtils.setBackgroundImage(mContext, MA07.MA07_BACKGROUND_IMAGE, ivBG, options);
        glideUtils.setHeaderImage(mContext, MA07.MA07_HEADER_IMAGE, ivHeader, null);

        DisplayUtils.setCurrentScreenDimension(mContext);
        // The header title is given the display width minus 150 as its width.
        TextUtils.setHeaderTextProperties(tvHeaderTitle, MA07.MA07_HEADER_TEXT_COLOR, MA07.MA07_HEADER_TITLE,
                DisplayUtils.CURRENT_DISPLAY_WIDTH - 150, MA07.MA07_SHOW_HEADER_TITLE);
    }

    private void configUI() {
        // These casts rely on the header's parent being a LinearLayout and the header image's
        // parent being a FrameLayout in the layout file; any other parent throws
        // ClassCastException.
        LinearLayout.LayoutParams headerParams = (LinearLayout.LayoutParams) flHeader.getLayoutParams();
        headerParams.height = PapyrusConst.layoutHeights.getTopBarHeight();
        flHeader.setLayoutParams(headerParams);

        FrameLayout.LayoutParams headerImgParams = (FrameLayout.LayoutParams) ivHeader.getLayoutParams();
        headerImgParams.height = PapyrusConst.layoutHeights.getTopBarHeight();
        ivHeader.setLayoutParams(headerImgParams);

        // When PapyrusConst.IS_KINDLE is set, the fullscreen flag is cleared so the window keeps
        // its status bar.
        if (PapyrusConst.IS_KINDLE)
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * One row per character: the character and its code written with bullets and bars.
     */
    private class ReferenceAdapter extends ArrayAdapter<Map.Entry<Character, String>> {
        private final LayoutInflater inflater;

        ReferenceAdapter(Context context, ArrayList<Map.Entry<Character, String>> entries) {
            super(context, R.layout.morsecodereferenceitem, entries);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, so every field of the row is set again below, background
            // included.
            View row = convertView;
            if (row == null)
                row = inflater.inflate(R.layout.morsecodereferenceitem, parent, false);

            Map.Entry<Character, String> entry = getItem(position);
            PTextView tvCharacter = (PTextView) row.findViewById(R.id.tvMorseCharacter);
            PTextView tvCode = (PTextView) row.findViewById(R.id.tvMorseCode);
            tvCharacter.setText(String.valueOf(entry.getKey()));
            // Example: "-.-." is shown as "—•—•".
            tvCode.setText(entry.getValue().replace('.', '\u2022').replace('-', '\u2014'));
            // Every other row is shaded so that long columns stay easy to follow.
            row.setBackgroundColor(position % 2 == 0 ? Color.parseColor("#66000000") : Color.parseColor("#33000000"));
            return row;
        }
    }
}
