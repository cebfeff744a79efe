/*
 * Decides, when a book is opened from the shelf, whether to first offer a newsletter sign-up
 * dialog, and otherwise opens the book by simulating a click on the book view's icon.
 * launchNewsLetter checks a theme flag and two stored flags, then getNewsLetterStatus runs a
 * background GET that may record the user as already signed up. Its onPostExecute calls
 * validateNewsLetterSignedUp, which shows the dialog after a one second delay. The dialog's
 * buttons save the answer through rateApp and may start a background POST. Every step uses one
 * private preferences file named after the package plus ".newsletter".
 */
package net.dravafen.papertrell.util;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.dravafen.papertrell.baselibrary.BookShelfTheme;
import net.dravafen.papertrell.bookshelf.BookView;
import net.dravafen.papertrell.papertrellbookshelf.R;
import net.dravafen.papertrell.sociallayer.MBConst;
import net.dravafen.papertrell.sociallayer.MBFlurryParams;
import net.dravafen.papertrell.sociallayer.MBlurbUtils;
import net.dravafen.papertrell.sociallayer.SocialLayer;
import net.dravafen.papertrell.utils.Utils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class NewsLetterSignUp {

    static final int REQUEST_POST = 0;
    static final int REQUEST_GET = 1;
    /**
     * Cached copies of the two stored flags; each entry point overwrites them from preferences
     * before use, so they only hold the last values read.
     */
    static boolean newsLetterTriggered;
    static boolean alreadySignedUp;
    /**
     * Preference keys: SIGNEDUP holds whether the user accepted, and SHOWN whether the dialog was
     * answered or the server reported a sign-up.
     */
    static final String PREF_NEWS_LETTER_SIGNEDUP = "News_Letter_SignedUp";
    static final String PREF_NEWS_LETTER_SHOWN = "ALREADY_SHOWN_NEWSLETTER";

    /**
     * Any one of three conditions skips the dialog and opens the book at once: sign-up disabled in
     * the theme, the dialog already answered, or the user recorded as signed up. Only when none
     * holds does it ask the server.
     */
    public static void launchNewsLetter(Context mContext, BookView bookView) {
        SharedPreferences prefs = mContext.getSharedPreferences(mContext.getPackageName() + ".newsletter", Context.MODE_PRIVATE);
        newsLetterTriggered = prefs.getBoolean(NewsLetterSignUp.PREF_NEWS_LETTER_SHOWN, false);
        alreadySignedUp = prefs.getBoolean(NewsLetterSignUp.PREF_NEWS_LETTER_SIGNEDUP, false);
        if (!BookShelfTheme.ENABLE_NEWSLETTER_SIGNUP) {
            bookView.ivbookicon.performClick();
        } else if (newsLetterTriggered) {
            bookView.ivbookicon.performClick();
        } else if (alreadySignedUp) {
            bookView.ivbookicon.performClick();
        } else {
            getNewsLetterStatus(mContext, bookView);
        }
    }

    /**
     * Runs on the UI thread after the status request and reads the flags from a fresh handle on
     * the preferences file, so it sees anything the background task just committed. The dialog is
     * offered only when it has not been shown and the theme supplies sign-up text; otherwise the
     * book opens.
     */
    private static void validateNewsLetterSignedUp(SharedPreferences prefs, Context mContext, BookView bookView) {
        SharedPreferences prefs1 = mContext.getSharedPreferences(mContext.getPackageName() + ".newsletter", Context.MODE_PRIVATE);
        newsLetterTriggered = prefs1.getBoolean(NewsLetterSignUp.PREF_NEWS_LETTER_SHOWN, false);
        Editor editor = prefs1.edit();

        alreadySignedUp = prefs1.getBoolean(NewsLetterSignUp.PREF_NEWS_LETTER_SIGNEDUP, false);
        if (!newsLetterTriggered && !TextUtils.isEmpty(BookShelfTheme.NEWSLETTER_SIGNUP_TEXT)) {
            // The Handler is created on the thread running onPostExecute, so the dialog is posted
            // to the UI thread after 1000 ms. If the Activity is finishing by then, nothing is
            // shown and the book is not opened. mContext must be an Activity or the cast fails.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (!((Activity) mContext).isFinishing()) {
                        showNewsLetterDialog(mContext, editor, bookView);
                    }
                }
            }, 1000);

        } else {
            bookView.ivbookicon.performClick();
        }
    }

    /**
     * Builds the dialog from the news_letter_sign_up layout with the theme's sign-up text and
     * wires its two buttons; the editor passed in is only committed through rateApp.
     */
    private static void showNewsLetterDialog(final Context mContext, final Editor editor, final BookView bookView) {
        final String appName = mContext.getString(R.string.app_name);

        final Dialog dialog = new Dialog(mContext);

        // Release strings starting with 1., 2.0 or 2.1 get a dialog with no title bar. On low or
        // medium density screens (120 or 160 dpi) the title is dropped only when the rotation
        // reads 90 or 270. Everywhere else the app name is the title.
        if (Build.VERSION.RELEASE.startsWith("1.") || Build.VERSION.RELEASE.startsWith("2.0")
                || Build.VERSION.RELEASE.startsWith("2.1")) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        } else if (mContext.getResources().getDisplayMetrics().densityDpi == 120 || mContext.getResources().getDisplayMetrics().densityDpi == 160) {
            WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            int imageRotation = wm.getDefaultDisplay().getRotation();

            if (imageRotation == 90 || imageRotation == 270) {
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            } else {
                dialog.setTitle(appName);
            }
        } else {
            dialog.setTitle(appName);
        }
        LinearLayout layout = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.news_letter_sign_up, null);
        final TextView message = (TextView) layout.findViewById(R.id.message);
        message.setText(BookShelfTheme.NEWSLETTER_SIGNUP_TEXT);

        Button btnEnableNewsletter = (Button) layout.findViewById(R.id.btnEnableNewsLetter);
        btnEnableNewsletter.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With no network nothing is stored, so the dialog can appear again on a later
                // launch, and the book still opens. With network the POST starts in the background
                // and the answer is saved as signed up before the book opens.
                boolean networkAvailable = Utils.checkNetworkAndShowToast(mContext, false);
                if (networkAvailable) {
                    NewsLetterSignUp.createNewsLetterSignup(mContext);
                    NewsLetterSignUp.rateApp(mContext, editor, true, bookView);
                } else {
                    bookView.ivbookicon.performClick();
                }
                dialog.dismiss();
            }
        });

        Button btnCancelNewsletter = (Button) layout.findViewById(R.id.btnCancelNewsLetter);
        btnCancelNewsletter.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Declining saves signed-up as false but shown as true, which stops
                // launchNewsLetter from offering the dialog again.
                NewsLetterSignUp.rateApp(mContext, editor, false, bookView);
                dialog.dismiss();
            }
        });

        dialog.setContentView(layout);
        dialog.show();
    }

    /**
     * Records the user's answer. The boolean argument is stored as the signed-up value, the dialog
     * is marked shown, and both are committed synchronously before the book is opened. With a null
     * editor only the book opens.
     */
    private static void rateApp(Context mContext, Editor editor, boolean showSignupPopup, BookView bookView) {
        if (editor != null) {
            editor.putBoolean(PREF_NEWS_LETTER_SIGNEDUP, showSignupPopup);
            editor.putBoolean(PREF_NEWS_LETTER_SHOWN, true);
            editor.commit();
        }
        bookView.ivbookicon.performClick();
    }

    /**
     * Built without a BookView, so its onPostExecute does nothing and no loader appears.
     * THREAD_POOL_EXECUTOR lets it run alongside other AsyncTasks instead of queueing on the
     * serial default.
     */
    private static void createNewsLetterSignup(Context mContext) {
        NewsLetterAsync newsLetterAsync = new NewsLetterAsync("", mContext, REQUEST_POST);
        newsLetterAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Without network the book opens directly and nothing is stored, so the status check is tried
     * again on the next launch.
     */
    private static void getNewsLetterStatus(Context mContext, BookView bookView) {
        boolean networkAvailable = Utils.checkNetworkAndShowToast(mContext, false);
        if (networkAvailable) {
            NewsLetterAsync newsLetterAsync = new NewsLetterAsync("", mContext, REQUEST_GET, bookView);
            newsLetterAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            bookView.ivbookicon.performClick();
        }
    }

    /**
     * One task type serves both requests, and requestType picks the branch in each callback, so
     * any other value does nothing. All callbacks except doInBackground run on the UI thread.
     */
    private static class NewsLetterAsync extends AsyncTask<Void, Void, Void> {

        private ProgressDialog pdLoader;
        SharedPreferences prefs;
        Editor editor;

        int requestType = -1;

        SocialLayer socialLayer = new SocialLayer();

        Document doc = null;

        String newsLettertype;
        Context mContext;
        BookView bookView;

        public NewsLetterAsync(String newsLettertype, Context mContext, int requestType) {
            this.newsLettertype = newsLettertype;
            this.mContext = mContext;
            this.requestType = requestType;
            init();
        }

        public NewsLetterAsync(String newsLettertype, Context mContext, int requestType, BookView bookView) {
            this.newsLettertype = newsLettertype;
            this.mContext = mContext;
            this.requestType = requestType;
            this.bookView = bookView;
            init();
        }

        /**
         * Creates the progress dialog lazily and reuses it until hideLoader clears it; the second
         * null check covers a helper that returns null.
         */
        public void showLoader(String title, String message) {
            if (pdLoader == null) {
                pdLoader = Utils.getNewProgressDialog(mContext, "", false, true);
            }
            if (pdLoader != null) {
                pdLoader.setTitle(title);
                pdLoader.setMessage(message);
                pdLoader.show();
            }
        }

        private void hideLoader() {
            if (pdLoader != null) {
                pdLoader.dismiss();
                pdLoader = null;
            }
        }

        /**
         * Opens the same preferences file as the outer class, so values committed here in the
         * background are what validateNewsLetterSignedUp reads afterwards.
         */
        private void init() {
            prefs = mContext.getSharedPreferences(mContext.getPackageName() + ".newsletter", Context.MODE_PRIVATE);
            editor = prefs.edit();
            socialLayer = new SocialLayer();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Only the status check shows a loader, because the book waits on its result.
            if (requestType == REQUEST_GET) {
                showLoader("", "");
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // POST logs an analytics event and then sends the sign-up; the server's reply is not
            // read.
            if (requestType == REQUEST_POST) {
                MBlurbUtils.TrackEvent(MBFlurryParams.NEWSLETTER_SIGNUP, null, mContext);
                socialLayer.setNewsLetterSignUp(newsLettertype, MBConst.ACCESS_TOKEN);
            } else if (requestType == REQUEST_GET) {
                InputStream isStream = socialLayer.getNewsLetterSignUp(MBConst.ACCESS_TOKEN);
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // Refuse DOCTYPE declarations where the parser supports it
                try {
                    // If the parser lacks this feature, the exception is ignored and parsing goes
                    // on with the factory defaults.
                    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                } catch (ParserConfigurationException ignored) {
                }
                if (isStream != null) {
                    try {
                        doc = factory.newDocumentBuilder().parse(isStream);

                        NodeList nodesList = doc.getElementsByTagName("RegexFunctionSearch");
                        if (nodesList != null && nodesList.getLength() > 0) {
                            Element regexFunctionSearchElement = (Element) nodesList.item(0);
                            // Takes the text of the first UserAction inside the first
                            // RegexFunctionSearch; parseBoolean returns true only for "true" in
                            // any letter case. A missing node throws, and the catch below logs it
                            // and leaves the flags unchanged.
                            boolean isNewsLetter = Boolean.parseBoolean(regexFunctionSearchElement.getElementsByTagName("UserAction").item(0).getFirstChild().getNodeValue());
                            // A true reply sets both flags, so the dialog is skipped now and on
                            // later launches. commit writes synchronously before onPostExecute
                            // reads the file.
                            if (isNewsLetter) {
                                editor.putBoolean(PREF_NEWS_LETTER_SIGNEDUP, true);
                                editor.putBoolean(PREF_NEWS_LETTER_SHOWN, true);
                                editor.commit();
                            }
                        }
                    } catch (Exception e) {
                        Utils.Logd("NEWS LETTER SIGNUP", "NEWS LETTER SIGNUP ITEMCOUNT :- " + e.getMessage());
                    }
                }

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            super.onPostExecute(result);
            // Hides the loader, then hands over to validateNewsLetterSignedUp, which needs the
            // BookView to open the book.
            if (requestType == REQUEST_GET) {
                hideLoader();
                if (bookView != null)
                    validateNewsLetterSignedUp(prefs, mContext, bookView);
            }
        }
    }

}
