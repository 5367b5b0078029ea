/*
 * Public face of the login SDK. initialize builds the shared DGCInternal state that requests and
 * resources use. showLoginView opens a LoginDialog whose outcome reaches the game's LoginListener.
 * initialize must come first, because request addresses are built from that state.
 */
package com.talvetro.gamecenter;

import android.app.Activity;
import android.content.DialogInterface;

import com.talvetro.gamecenter.ui.LoginDialog;
import com.talvetro.resource.DGCInternal;

/**
 * Entry point of the login SDK: set it up once, then show its login screen.
 */
public final class DGC {

    /**
     * Told how the login screen ended.
     */
    public interface LoginListener {
        void onLoginSucceeded(String extraInfo, String gameId, String openId, String sessionId);

        void onLoginCanceled();
    }

    private DGC() {
    }

    /**
     * Sets up the SDK's resources and settings. The third argument is reserved; the app passes null.
     */
    public static void initialize(final Activity activity, final DGCSettings settings, final Object reserved) {
        // Calling this again replaces the earlier state with one built from the new settings.
        DGCInternal.init(activity, settings);
    }

    /**
     * Shows the login dialog; extraInfo is handed back with the result.
     */
    public static void showLoginView(final Activity activity, final String extraInfo, final LoginListener listener) {
        final LoginDialog dialog = new LoginDialog(activity, extraInfo);
        // The dialog's four result values pass through in order as extraInfo, gameId, openId and
        // sessionId.
        dialog.setListener(new LoginDialog.LoginCallback() {
            @Override
            public void onResult(final String first, final String second, final String third, final String fourth) {
                listener.onLoginSucceeded(first, second, third, fourth);
            }
        });
        // Cancelling the dialog, for example with Back, reports onLoginCanceled.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface d) {
                listener.onLoginCanceled();
            }
        });
        dialog.show();
    }
}
