/*
 * Runs Google sign-in for the session's user and turns the result into a user ID. beforeSignIn
 * keeps the calling activity, and loadUserInfo uses it to open the account picker with request
 * code RC_GOOGLE_SIGN_IN. The hosting activity later passes the returned task to
 * handleSignInResult. That method takes the account email as the ID and passes it, or an error, to
 * updateUserID. updateUserID saves a new ID, falls back to the saved one on failure, and notifies
 * the inherited onUserLoadedListener. signoutDialog asks for confirmation before signOut ends the
 * Google session and removes the saved ID.
 */
package com.galvivan.androidbase;

import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.galvivan.basecomponents.GDBasePreferences;
import com.galvivan.basecomponents.GDException;
import com.galvivan.basecomponents.GDLogger;
import com.galvivan.basecomponents.GDMessageButton;
import com.galvivan.basecomponents.GDSessionContext;
import com.galvivan.basecomponents.GDUserInfo;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;

public class GDAndroidUserInfo extends GDUserInfo {

    /**
     * Preference key for the last signed-in user ID, which is read back when a later sign-in
     * fails.
     */
    private static final String USER_ID_OBJECT = "UserID";

    /**
     * GDBaseActivity.onActivityResult matches this code to send the picker's result to
     * handleSignInResult.
     */
    public static final int RC_GOOGLE_SIGN_IN = 111;
    /**
     * Only beforeSignIn sets this, and only from an AppCompatActivity argument. loadUserInfo and
     * signOut both need it; while it is null, loadUserInfo reports an error instead of opening the
     * picker.
     */
    private AppCompatActivity activity = null;

    public GDAndroidUserInfo(GDSessionContext context) {
        super(context);
    }

    @Override
    public void beforeSignIn(Object object) {

        super.beforeSignIn(object);

        if (object instanceof AppCompatActivity) {

            this.activity = (AppCompatActivity) object;
        }
    }

    @Override
    public void loadUserInfo(boolean forceReload, GDOnUserLoadedListener onUserLoadedListener) {

        super.loadUserInfo(forceReload, onUserLoadedListener);

        // This check runs after the super call, so the listener gets this error without any
        // sign-in attempt.
        if (sessionContext == null || activity == null) {

            if (onUserLoadedListener != null) {

                onUserLoadedListener.onUserLoaded(new GDException(null, "loadUserInfo: sessionContext or activity is null"));
            }

            return;
        }

        //region GDAndroidUserInfo Google sign-in flow

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestProfile()
                .build();

        GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(activity, gso);

        // This intent will trigger the account picker
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        // Nothing comes back here; the outcome arrives through the activity's onActivityResult.
        activity.startActivityForResult(signInIntent, RC_GOOGLE_SIGN_IN);

        //endregion
    }

    //region GDAndroidUserInfo Google sign-in
    public void handleSignInResult(GDSessionContext sessionContext, Context context, Task<GoogleSignInAccount> task) {

        if (task != null) {

            try {

                // getResult rethrows a failed sign-in as an ApiException, which is handled in the
                // catch below.
                GoogleSignInAccount account = task.getResult(ApiException.class);

                if (account != null) {

                    _email = account.getEmail(); // Set email
                    _fullName = account.getDisplayName(); // Set fullname

                    updateUserID(_email, null); // Using email as user ID
                }
                else {

                    // Handle the case where account is null
                    updateUserID(null, new GDException(sessionContext, "GoogleSignInAccount is null"));
                }

            } catch (ApiException e) {

                String errorMessage = "Google sign-in failed: " + e.getStatusCode() + " - " + GoogleSignInStatusCodes.getStatusCodeString(e.getStatusCode());

                // The three-argument GDException keeps the status code as errorCode, which
                // updateUserID compares with SIGN_IN_CANCELLED.
                updateUserID(null, new GDException(sessionContext, errorMessage, e.getStatusCode()));
            }

        } else {

            // Handle the case where task is null
            updateUserID(null, new GDException(sessionContext,"Task<GoogleSignInAccount> is null"));
        }
    }

    /**
     * A non-null userID is saved and adopted, and a null one falls back to the saved ID. For
     * example, if the user cancels with an ID saved earlier, canceled is true: the saved ID is
     * used, no error is logged and the listener gets null. Any other failure with a saved ID is
     * logged, but that ID is still used. With nothing saved, the listener receives the exception
     * as passed in.
     */
    protected void updateUserID(String userID, GDException exception) {

        boolean canceled = (exception != null && exception.errorCode == GoogleSignInStatusCodes.SIGN_IN_CANCELLED);

        GDBasePreferences basePreferences = sessionContext.getPreferences();

        // Set user id
        if (userID == null) {

            // exception
            userID = basePreferences.getString(USER_ID_OBJECT, null);

            if (userID != null) {

                if (!canceled) {

                    String error = "unknown";

                    if (exception != null) {

                        error = exception.getLocalizedMessage();
                    }

                    sessionContext.LogError("Google login failed - using saved account id. error: " + error);
                }
            }
            else if (sessionContext.getDevice().isSimulator()) {

                userID = null;
            }
        }
        else {

            // Each successful sign-in overwrites the saved ID, so the fallback reflects the most
            // recent account.
            basePreferences.putString(USER_ID_OBJECT, userID);
        }

        // User identified
        if (userID != null) {

            sessionContext.LogInfo("Sign-in success: userID=" + userID);
            GDLogger.doLogEvent(sessionContext, "Info", "Google sign-in success: userID=" + userID, null);

            setUserID(userID);

            if (onUserLoadedListener != null) {

                onUserLoadedListener.onUserLoaded(null);
            }
        }
        else if (onUserLoadedListener != null) {

            onUserLoadedListener.onUserLoaded(exception);
        }
    }
    //endregion

    //region signout
    public void signoutDialog() {

        // With no ready message handler no confirmation can be shown, so the method returns and no
        // sign-out happens.
        if (!sessionContext.isMessageHandlerReady()) {

            return;
        }

        ArrayList<GDMessageButton> messageButtons = new ArrayList<>();
        messageButtons.add(new GDMessageButton(sessionContext, "%Continue%", () -> signOut()));
        messageButtons.add(new GDMessageButton(sessionContext, "%Cancel%", null));

        sessionContext.showMessage("%ConfirmLogout%", "%ConfirmLogoutTitle%",  messageButtons, true);
    }

    /**
     * Needs the activity stored by beforeSignIn. Any exception here is caught and ignored, and
     * then no confirmation message appears.
     */
    public void signOut() {

        try {

            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .build();

            GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(activity, gso);
            // signOut returns a Task that is not awaited, so removing the preference and showing
            // the message follow at once.
            mGoogleSignInClient.signOut();
            // The saved ID goes too, so a later failed or canceled sign-in does not bring back
            // the account signed out here.
            PreferenceManager.getDefaultSharedPreferences(activity).edit().remove(USER_ID_OBJECT).apply();

            sessionContext.showMessage("%LogoutDone%", "%ConfirmLogoutTitle%", true);
        }
        catch (Exception e) {
        }
    }
    //endregion
}
