/*
 * Builds the confirmation dialog as soon as the activity is created, so the activity never shows
 * anything of its own. Every way out of the dialog ends the activity: Logout runs the sign-out
 * path, and Cancel, back or an outside tap just finish. The sign-out path first clears the
 * session, then resets the global shelf state in BookShelfTheme, PapyrusConst and the shelf prefs,
 * and only then launches the store.
 */
package net.dravafen.papertrell.bookshelf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import net.dravafen.papertrell.baselibrary.BookShelfTheme;
import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.customviews.CustomDialog;
import net.dravafen.papertrell.papertrellbookshelf.R;
import net.dravafen.papertrell.utils.SharedPref;
import net.dravafen.papertrell.utils.Utils;

/**
 * Slide menu "Logout": asks for confirmation, signs the user out and starts the store again on a
 * cleared task. RESTART_ACTIVITY tells the store (and the screens that switch shelves) that the
 * user state changed and the store must be loaded again.
 */
public class LogoutActivity extends PapyrusBaseLibraryActivity {

    public static boolean RESTART_ACTIVITY = false;

    private CustomDialog confirmDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        confirmDialog = new CustomDialog(this,
                new String[]{getResources().getString(R.string.bs_slide_menu_item_logout),
                        getResources().getString(R.string.bs_book_view_cancel)},
                getResources().getString(R.string.bs_logout_title),
                getResources().getString(R.string.bs_logout_confirm_msg),
                new CustomDialog.CustomDialogListener() {

                    @Override
                    public boolean onBtnClicked(int index) {
                        // Index 0 is the first caption passed above, the Logout button, and any
                        // other index is Cancel. Returning true reports the click as handled.
                        if (index == 0) {
                            logout();
                        } else {
                            finish();
                        }
                        return true;
                    }
                });
        // A cancelled dialog also finishes the activity, so no path leaves it open without the
        // dialog.
        confirmDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        confirmDialog.show();
    }

    private void logout() {
        Utils.Logd("LogoutActivity", "logging out");
        // clears tokens, login details, pending purchases and the download queue, and sets
        // RESTART_ACTIVITY
        CustomBookShelfUtils.logoutUser(this);

        // The user's own shelves belong to the account; with AutoShelfSwitch the store goes back
        // to the shelf the app ships with.
        BookShelfTheme.MY_SHELF_EXISTS = false;
        // Example: with AutoShelfSwitch on, a default shelf id present and a different current
        // shelf, the id pref and the static id go back to the default, the name pref is blanked
        // and the cached header bitmaps are dropped. A user already on the default shelf changes
        // nothing here.
        if (BookShelfTheme.AUTO_SHELF_SWITCH && BookShelfTheme.DEFAULT_BOOKSHELF_ID != null
                && !BookShelfTheme.DEFAULT_BOOKSHELF_ID.equals(PapyrusConst.BOOK_SHELF_ID)) {
            SharedPref.setValueBookShelf(this, SharedPref.BookShelfSharedPrefKeys.BOOKSHELF_ID,
                    BookShelfTheme.DEFAULT_BOOKSHELF_ID);
            SharedPref.setValueBookShelf(this, SharedPref.BookShelfSharedPrefKeys.BOOKSHELF_NAME, "");
            PapyrusConst.BOOK_SHELF_ID = BookShelfTheme.DEFAULT_BOOKSHELF_ID;
            BookShelfTheme.HEADER_BG_BITMAP = null;
            BookShelfTheme.HEADER_FG_BITMAP = null;
        }

        Intent intent = new Intent(this, BookStoreActivity.class);
        // NEW_TASK together with CLEAR_TASK removes every activity of the signed-in session, so
        // back from the restarted store cannot return to them.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("showSplashScreen", true);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Dismissing the dialog before the window goes away avoids a leaked window when the
        // activity is destroyed while the dialog is still showing.
        if (confirmDialog != null && confirmDialog.isShowing()) {
            confirmDialog.dismiss();
        }
        super.onDestroy();
    }
}
