/*
 * Wraps Firebase Auth and FirebaseUI for sign-in, sign-out and password reset. startSignIn
 * launches the FirebaseUI sign-in screen; the calling activity must pass its result to
 * onSignInResult. On success, onSignInResult stores the user and sets the analytics ids; on
 * failure it shows a snackbar that depends on the error. showForgotPasswordDialog builds an email
 * dialog whose OK button is handled by ForgotPasswordRequestor. All feedback snackbars attach to
 * the activity's content view.
 */
package com.ixneren.slideshow;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.ErrorCodes;
import com.firebase.ui.auth.FirebaseUiException;
import com.firebase.ui.auth.IdpResponse;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.ixneren.common.android.KpiAnalyticsFactory;
import com.ixneren.common.android.Log;
import com.ixneren.slideshow.lib.R;
import com.ixneren.slideshow.users.UsersDatabase;

import java.util.Arrays;
import java.util.List;

public class Authentication {

    /**
     * Null when no user is signed in.
     */
    public static FirebaseUser getCurrentUser() {
        return FirebaseAuth.getInstance().getCurrentUser();
    }

    public static boolean isSignedIn() {
        return FirebaseAuth.getInstance().getCurrentUser() != null;
    }
    /**
     * Listener for the response returning from the sign in intent
     * @param resultCode
     * @param data
     */
    public static void onSignInResult(Activity activity, int resultCode, Intent data) {
        Log.noOp();
        // The content view serves both as the snackbar anchor and as the Context source for
        // analytics.
        View rootView = activity.findViewById(android.R.id.content);
        IdpResponse response = IdpResponse.fromResultIntent(data);

        if (resultCode == Activity.RESULT_OK) {
            // Successfully signed in
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

            // The user is read from FirebaseAuth, not from the response. The user's email becomes
            // the analytics user id, while the login KPI uses the email from the IdpResponse.
            UsersDatabase.getInstance().saveUser(user);
            FirebaseAnalytics.getInstance(rootView.getContext()).setUserId(user.getEmail());
            FirebaseAnalytics.getInstance(rootView.getContext()).setUserProperty("displayName", user.getDisplayName());
            KpiAnalyticsFactory.getProvider().logLogin(activity, response.getEmail());

            return;
        }

        // Sign in failed. If response is null the user canceled the
        // sign-in flow using the back button.
        if (response == null) {
            showSnackbar(rootView, R.string.sign_in_cancelled);
            return;
        }

        // Only NO_NETWORK and UNKNOWN_ERROR get their own messages; any other code, or a null
        // error, falls through to the generic unknown_sign_in_response.
        FirebaseUiException exception = response.getError();

        if (exception != null) {
            if (exception.getErrorCode() == ErrorCodes.NO_NETWORK) {
                showSnackbar(rootView, R.string.no_internet_connection);
                return;
            }

            if (exception.getErrorCode() == ErrorCodes.UNKNOWN_ERROR) {
                showSnackbar(rootView, R.string.unknown_error);
                return;
            }
        }

        showSnackbar(rootView, R.string.unknown_sign_in_response);
    }

    /**
     * Replaces the OK button's default behaviour, so the dialog closes only when the email is
     * accepted; invalid input leaves it open and shows a toast.
     */
    private static class ForgotPasswordRequestor implements View.OnClickListener{

        private Activity activity;
        private Dialog dialog;
        private EditText emailField;

        ForgotPasswordRequestor(Activity activity, Dialog dialog, EditText emailField) {
            this.activity = activity;
            this.emailField = emailField;
            this.dialog = dialog;
        }


        @Override
        public void onClick(View v) {
            FirebaseAuth auth = FirebaseAuth.getInstance();
            String emailStr = emailField.getText().toString();
            if (!emailStr.isEmpty() && Patterns.EMAIL_ADDRESS.matcher(emailStr).matches()) {
                final View rootView = activity.findViewById(android.R.id.content);
                // The reset request runs asynchronously and the dialog is dismissed straight away;
                // the outcome snackbar appears later on the content view captured before
                // dismissal.
                auth.sendPasswordResetEmail(emailStr).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            showSnackbar(rootView, R.string.password_reset_email_sent);

                        } else {
                            showSnackbar(rootView, R.string.password_reset_email_failed);
                        }
                    }
                });
                dialog.dismiss();
            } else {
                Toast.makeText(activity, R.string.invalid_email_address, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public static void showForgotPasswordDialog(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.forgot_password);

        final EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        builder.setView(input);

        // A null listener here because the real click handler is set on the button after show(),
        // which stops the default dismiss-on-click.
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });


        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogI) {
                // The button starts disabled because the email field is empty when the dialog
                // opens.
                Button button = ((AlertDialog) dialogI).getButton(DialogInterface.BUTTON_POSITIVE);

                if (button != null) {
                    button.setEnabled(false); // Set initially disabled
                }
            }
        });


        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                // Any non-empty text enables the button; whether it is a valid address is checked
                // only on click.
                button.setEnabled(s.length() != 0); // Re-enable as soon as there is some input
            }
        });

        dialog.show();

        // AlertDialog creates its buttons during show(), so the button can only be fetched and
        // rewired after the call above.
        Button toClick = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        toClick.setOnClickListener(new ForgotPasswordRequestor(activity, dialog, input));
    }

    public static void showSnackbar(View view, int messageResId) {
        Snackbar.make(view, messageResId, Snackbar.LENGTH_LONG).show();
    }

    public static void signOut(AppCompatActivity activity) {
        // The snackbar is shown when the sign-out task completes, whether or not it succeeded.
        AuthUI.getInstance().signOut(activity)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        showSnackbar(activity.findViewById(android.R.id.content), R.string.signed_out);
                    }
                });
    }

    public static void startSignIn(Activity activity, int requestCode) {
        // Offers Google, Facebook and email providers, with Smart Lock enabled and the app's
        // sign-in logo.
        List<AuthUI.IdpConfig> providers = Arrays.asList(
                new AuthUI.IdpConfig.GoogleBuilder().build(),
                new AuthUI.IdpConfig.FacebookBuilder().build(),
                new AuthUI.IdpConfig.EmailBuilder().build());

        AuthUI.SignInIntentBuilder builder = AuthUI.getInstance().createSignInIntentBuilder().setIsSmartLockEnabled(true).setLogo(R.drawable.sign_in_logo);
        Intent signInIntent =  builder.setAvailableProviders(providers).build();

        // The result returns to the activity's onActivityResult with this requestCode, and from
        // there it is passed to onSignInResult.
        activity.startActivityForResult(signInIntent, requestCode);
    }
}
