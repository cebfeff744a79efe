/*
 * Dialog that collects an email address, a new password and its confirmation, validates them and
 * hands them to a ChangePasswordListener. The constructor stores the title, message, prefilled
 * email and listener, and onCreate builds the view and wires the Done button. A prefilled email is
 * shown read-only. onBtnDoneClick is called only when every check passes, and onBtnCancelClick("")
 * is called each time the dialog is dismissed, whatever the cause.
 */
package net.dravafen.papertrell.sociallayer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.baselibrary.R;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.utils.Utils;

public class BookShelfChangePassword extends AlertDialog   {
    private PTextView tvHeader;
    private String title ;
    private String email;
    private String msg ;
    private PTextView btnDone;
    private EditText etnewPassword;
    private Context mContext;
    private EditText etconfirmPassword;
    private EditText etEmail;

    /**
     * Set as the Done view's id in initDialog so the click switch can recognise it; any other id
     * falls through to cancelling.
     */
    private static final int BTN_DONE = 0;


    private static final  int BTN_CANCEL = 1;
    private ChangePasswordListener listener=null;
    private View.OnClickListener onalertButtonsClicked = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            String newPassword = etnewPassword.getText().toString();
            String confirmPassword = etconfirmPassword.getText().toString();
            String userEmail = etEmail.getText().toString();
            int id =v.getId();
            switch (id) {
                // With no listener, Done does nothing.
                case BTN_DONE:
                    if (listener != null) {
                        boolean isValidate=true;
                        // Old errors are cleared first and all checks run without stopping early,
                        // so every failing field shows its message at once.
                        etEmail.setError(null);
                        etnewPassword.setError(null);
                        etconfirmPassword.setError(null);

                         String emailErr = Utils.loginValidation(userEmail);

                        // At least 6 characters: "abc12" fails, "abc123" passes.
                        if(newPassword.length()<6) {
                            etnewPassword.setError(mContext.getResources().getString(R.string.bs_password_min_characters_err_msg));
                            isValidate=false;
                        }
                        if (!confirmPassword.equals(newPassword)) {
                            etconfirmPassword.setError(mContext.getResources().getString(R.string.bs_passwords_donot_match_msg));
                            isValidate=false;
                        }

                        // An empty validation message means the email is acceptable; otherwise the
                        // message is shown on the field.
                        if(emailErr.equals("")) {
                        }
                        else {
                            etEmail.setError(emailErr);
                            isValidate=false;
                        }

                        // The dialog is not closed here, so it stays open until the listener
                        // dismisses it.
                        if(isValidate)
                            listener.onBtnDoneClick(confirmPassword, userEmail);
                    }
                    break;

                default:
                    cancelDialog();
                    break;
            }
        }
    };

    public BookShelfChangePassword(Context context, String title, String msg, String emailID, ChangePasswordListener listener) {
        super(context);
        mContext = context;
        this.listener = listener;
        this.title = title;
        this.email = emailID;
        this.msg = msg;

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initDialog();

    }


    private void initDialog() {
        // The layout must be set before the findViewById calls below can find its views.
        setContentView(R.layout.bookshelf_change_password);
        // let the dialog's EditTexts receive focus and show the soft keyboard
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        float DISPLAY_DENSITY = PapyrusConst.DISPLAY_DENSITY;
        tvHeader = (PTextView) findViewById(R.id.txtHeader);
        etnewPassword = (EditText) findViewById(R.id.etnewpassword);
        etconfirmPassword = (EditText) findViewById(R.id.etconfirmpassword);
        btnDone = (PTextView) findViewById(R.id.btnDone);
        btnDone.setTypeFace(10);
        tvHeader.setTypeFace(10);
        tvHeader.setText(title);
        PTextView tvMsg = ((PTextView) findViewById(R.id.txtMessage));
        tvMsg.setText(msg);
        btnDone.setId(BTN_DONE);
        etEmail = (EditText) findViewById(R.id.etEmail);
        // An email supplied by the caller is fixed; only an empty or null one lets the user type
        // one.
        if(email!=null && !email.equals("")) {
            etEmail.setText(email);
            etEmail.setEnabled(false);
        }
        else
            etEmail.setEnabled(true);

        btnDone.setOnClickListener(onalertButtonsClicked);
        // Every dismissal calls this, including after cancelDialog or a caller's dismiss on
        // success.
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                listener.onBtnCancelClick("");
            }
        });
    }

    /**
     * cancel() also dismisses the dialog, which fires the dismiss listener and reports the cancel.
     */
    private void cancelDialog() {
        this.cancel();
        this.dismiss();
    }

    public void setEditTextsetInputType(int e) {

    }

    public interface ChangePasswordListener {

        boolean onBtnDoneClick(String password, String email);
        void onBtnCancelClick(String error);
    }
}
