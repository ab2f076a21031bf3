package chat.anti.helpers;

import android.app.Activity;

import chat.anti.R;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.HashMap;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/**
 * Google sign-in for one screen: starts Google's account picker (its result comes back to the
 * screen's onActivityResult with request code 1111) and trades the account's ID token for a
 * Parse session through Parse's "google" authentication.
 */
public class GoogleSignInHelper {
    public static final int SIGN_IN_REQUEST_CODE = 1111;

    private final Activity activity;
    private final GoogleSignInClient client;

    public GoogleSignInHelper(Activity activity) {
        this.activity = activity;
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(activity.getString(R.string.google_server_client_id))
                .requestEmail()
                .build();
        this.client = GoogleSignIn.getClient(activity, options);
    }

    public void signIn() {
        activity.startActivityForResult(client.getSignInIntent(), SIGN_IN_REQUEST_CODE);
    }

    public void signOut() {
        client.signOut();
    }

    /**
     * Logs in with the token; Parse makes the account on the first login with a Google id. The
     * callback gets the ParseUser (read its session with getSessionToken) or the error.
     */
    public void loginWithIdToken(String idToken, final Function2<Object, ParseException, Unit> callback) {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
        Map<String, String> authData = new HashMap<>();
        authData.put("id", account != null ? account.getId() : "");
        authData.put("id_token", idToken);
        ParseUser.logInWithInBackground("google", authData).continueWith(task -> {
            Exception error = task.getError();
            ParseException parseError = error == null ? null
                    : error instanceof ParseException ? (ParseException) error
                    : new ParseException(error);
            activity.runOnUiThread(() -> callback.invoke(task.getResult(), parseError));
            return null;
        });
    }

    /** Sign-up with Google is the same exchange: the account is made when the id is new. */
    public void signUpWithGoogle(String idToken, final Function1<Object, Unit> callback) {
        loginWithIdToken(idToken, (result, e) -> callback.invoke(result));
    }

    public String getSessionToken(Object result) {
        if (result instanceof ParseUser) {
            return ((ParseUser) result).getSessionToken();
        }
        return null;
    }
}
