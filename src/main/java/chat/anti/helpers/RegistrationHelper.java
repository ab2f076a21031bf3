package chat.anti.helpers;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Patterns;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Suggestions for the registration screens: usernames to offer and e-mail addresses the device
 * already knows.
 */
public class RegistrationHelper {
    private static final String[] FIRST = {"happy", "quiet", "lucky", "brave", "sunny", "misty", "swift", "cosmic",
            "silent", "wild", "gentle", "clever", "sleepy", "bold", "shy", "witty"};
    private static final String[] SECOND = {"fox", "owl", "panda", "tiger", "otter", "comet", "river", "falcon",
            "koala", "raven", "lynx", "dolphin", "maple", "pixel", "cloud", "wolf"};
    private static final Random random = new Random();

    /**
     * A name that passes Utils.isValidUsername: two lower-case words and up to four digits, for
     * example "quiet_otter4821".
     */
    public static String generateUsername() {
        return FIRST[random.nextInt(FIRST.length)] + "_" + SECOND[random.nextInt(SECOND.length)]
                + random.nextInt(10000);
    }

    /**
     * The Google account's e-mail first (set after Google sign-up), then the other e-mail
     * addresses among the device's accounts, without repeats.
     */
    public static List<String> getSuggestedEmails(Context context) {
        List<String> emails = new ArrayList<>();
        GoogleSignInAccount googleAccount = GoogleSignIn.getLastSignedInAccount(context);
        if (googleAccount != null && googleAccount.getEmail() != null) {
            emails.add(googleAccount.getEmail());
        }
        try {
            for (Account account : AccountManager.get(context).getAccounts()) {
                if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches() && !emails.contains(account.name)) {
                    emails.add(account.name);
                }
            }
        } catch (SecurityException e) {
            // without the accounts permission only the Google account is known
        }
        return emails;
    }
}
