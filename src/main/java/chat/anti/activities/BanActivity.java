/*
 * Shows the ban screen for the current user and lets them appeal or open a jail chat. onCreate
 * sets the layout and then calls loadBanInfo, which wires the buttons and asks the "banInfo" cloud
 * function about the ban. A map reply fills the message text and reveals the appeal button; when
 * the reply has a "jail" entry, it also reveals the jail button. The reply stores the reason and
 * the four duration parts in fields, and submitAppeal later sends them to "appealBan", so an
 * appeal can only start after that reply. The appeal and jail paths both fetch a dialogue by id,
 * open it locally and dismiss a non-cancelable progress dialog.
 */
package chat.anti.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import chat.anti.R;
import chat.anti.helpers.AnalyticsHelper;
import chat.anti.helpers.KUtilsKt;
import chat.anti.helpers.Utils;
import chat.anti.interfaces.CustomCallback;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;

import java.util.HashMap;
import java.util.Map;

public class BanActivity extends BaseDesignActivity {

    private RelativeLayout container;
    private Button appealButton;
    private Button jailButton;
    private TextView messageView;
    /**
     * Localized reason text built from the banInfo reply; it is shown in red and sent back as the
     * appeal's "reason" parameter.
     */
    private String reason;
    /**
     * Ban duration parts copied from the banInfo reply; zero parts are left out of the displayed
     * duration, but all four are sent with the appeal.
     */
    private int days;
    private int hours;
    private int minutes;
    private int seconds;

    /**
     * Finds the views, hides the appeal and jail buttons until the server reply arrives, and
     * starts the asynchronous banInfo request. The container is made visible at the end without
     * waiting for the reply, so the static text shows while the message loads.
     */
    private void loadBanInfo() {
        container = findViewById(R.id.ban_layout);
        messageView = findViewById(R.id.banned_message);
        Button termsEnforcementButton = findViewById(R.id.terms_enforcement_button);
        appealButton = findViewById(R.id.contest_button);
        jailButton = findViewById(R.id.jail_button);
        Button dismissButton = findViewById(R.id.dismiss_button);

        // INVISIBLE keeps the buttons' layout space, so revealing them later does not shift the
        // layout.
        jailButton.setVisibility(View.INVISIBLE);
        appealButton.setVisibility(View.INVISIBLE);

        termsEnforcementButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.openWebView("https://www.chatsite.example/" + KUtilsKt.getRootLocaleCode() + "/useragreement", BanActivity.this);
            }
        });

        AnalyticsHelper.logEvent("OLDBAN_SEEN", this);

        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hiding the layout first leaves only the dialog on screen; the dialog's buttons
                // are what finish the activity.
                container.setVisibility(View.GONE);
                showBanDialog();
            }
        });

        // All parameters are strings: the current user's object id, the app version code, the
        // build flavor and the locale code. The user is read without a null check, so a logged-in
        // user is a precondition.
        Map<String, String> params = new HashMap<>();
        params.put("blockedId", Utils.getCurrentParseUser().getObjectId());
        params.put("v", String.valueOf(Utils.getVersionCode(getApplicationContext())));
        params.put("androidFlavor", Utils.getAndroidFlavor());
        params.put("lang", KUtilsKt.getLocaleCode());

        ParseCloud.callFunctionInBackground("banInfo", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object object, ParseException e) {
                // If the call fails, the reply is not a HashMap, or "reason" is missing, the
                // message text is never set and both buttons stay hidden.
                if (e == null) {
                    if (object instanceof HashMap) {
                        HashMap<String, Object> response = (HashMap<String, Object>) object;
                        Object reasonObject = response.get("reason");
                        if (reasonObject == null) {
                            return;
                        }
                        String reasonString = reasonObject.toString();

                        reason = KUtilsKt.getBanReasonText(reasonString, getApplicationContext());
                        // Each of these keys must be present in the reply with an Integer value
                        // for the cast and unboxing to succeed.
                        int karmaBack = (int) response.get("karmaBack");
                        int karmaNeeded = (int) response.get("karmaNeeded");

                        days = (int) response.get("days");
                        hours = (int) response.get("hours");
                        minutes = (int) response.get("minutes");
                        seconds = (int) response.get("seconds");

                        appealButton.setVisibility(View.VISIBLE);

                        appealButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                submitAppeal();
                            }
                        });

                        // Builds HTML from string resources. The karma text's "[[[50%]]]" and
                        // "[[[150]]]" placeholders are replaced with server values, so karmaBack
                        // 30 and karmaNeeded 200 read "30%" and "200".
                        String textMessage = getString(R.string.ban_description) + "<br><br>"
                                + getString(R.string.appeal_cancelled_reason)
                                + ". " + getString(R.string.ban_how_contest)
                                + ". " + getString(R.string.ban_appeal_cause_how_contest)
                                + ". "+ getString(R.string.revoked) + ". "
                                + getString(R.string.ban_appeal_one_per_question) + ".<br><br>"
                                + getString(R.string.appeal_reason_has_appeal) + ":" +
                                " <font color='red'>"
                                + reason + "</font>.<br><br>"
                                + getString(R.string.karma_requirements) + ": " +
                                getString(R.string.fees_will_use) + ". " +
                                getString(R.string.karma_requirements_text)
                                .replace("[[[50%]]]", karmaBack + "%")
                                .replace("[[[150]]]", String.valueOf(karmaNeeded)) + ".<br><br>" +
                                getString(R.string.ban_message_duration) + ": ";

                        // Only nonzero parts are added. For example, days 0, hours 5, minutes 0
                        // and seconds 12 give " 5 hours 12 seconds" in red, with a leading space
                        // because days is zero. All zeros leave an empty red span.
                        String suspendMessage = "<font color='red'>";
                        if (days != 0) suspendMessage += days + " " + getString(R.string.ban_days);
                        if (hours != 0) suspendMessage += " " + hours + " " + getString(R.string.hours);
                        if (minutes != 0) suspendMessage += " " + minutes + " " + getString(R.string.minutes);
                        if (seconds != 0) suspendMessage += " " + seconds + " " + getString(R.string.ban_seconds);
                        suspendMessage += "</font>";

                        textMessage +=
                                suspendMessage + ". "
                                + getString(R.string.ban_appeal_cause_start_timer) + ".";

                        // Html.fromHtml turns the font and break tags into styled spans for
                        // display.
                        messageView.setText(Html.fromHtml(textMessage), TextView.BufferType.SPANNABLE);

                        // The "jail" value, converted with toString, is used as the id of the
                        // dialogue that the jail button opens.
                        if (response.containsKey("jail")) {
                            final String dialogueId = response.get("jail").toString();

                            jailButton.setVisibility(View.VISIBLE);

                            jailButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Disabling the button stops repeated taps from starting
                                    // parallel fetches. Both callbacks re-enable it through
                                    // runOnUiThread, so the view is touched on the UI thread.
                                    jailButton.setEnabled(false);
                                    Utils.showNonCancelableProgressDialog(BanActivity.this);
                                    Utils.fetchDialogue(dialogueId, BanActivity.this, false, new CustomCallback() {
                                        @Override
                                        public void onSuccess(Object object) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    jailButton.setEnabled(true);
                                                }
                                            });
                                            Utils.dismissProgressOnUi(BanActivity.this);
                                        }

                                        @Override
                                        public void onFinished(Object object) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    jailButton.setEnabled(true);
                                                }
                                            });
                                            Utils.openLocalDialogue(dialogueId, BanActivity.this, false);
                                            Utils.dismissProgressOnUi(BanActivity.this);
                                        }
                                    });
                                }
                            });
                        }
                    }
                }
            }
        });

        container.setVisibility(View.VISIBLE);
    }

    /**
     * Back and outside touches are disabled, so one of the two buttons must be pressed. Both
     * cancel the dialog and finish the activity; only the positive one logs the analytics event.
     */
    private void showBanDialog() {
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setIcon(R.mipmap.ic_launcher);
        alertDialog.setMessage(getString(R.string.revoked_perks));
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.i_understand), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                AnalyticsHelper.logEvent("OLDBAN_UNDERSTOOD", BanActivity.this);
                dialog.cancel();
                finish();
            }
        });
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                finish();
            }
        });
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);

        // If show() throws, the error is printed and swallowed, leaving the activity open with its
        // layout already hidden.
        try {
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the stored reason and duration parts as strings. A String reply is treated as a
     * dialogue id: it is fetched and then opened in onFinished. The progress dialog shown here is
     * dismissed either by the fetch callbacks or by the fallback below.
     */
    private void submitAppeal() {
        AnalyticsHelper.logEvent("OLDBAN_APPEAL", this);

        Map<String, String> params = new HashMap<>();
        params.put("v", String.valueOf(Utils.getVersionCode(getApplicationContext())));
        params.put("androidFlavor", Utils.getAndroidFlavor());
        params.put("lang", KUtilsKt.getLocaleCode());
        params.put("reason", reason);
        params.put("days", String.valueOf(days));
        params.put("hours", String.valueOf(hours));
        params.put("minutes", String.valueOf(minutes));
        params.put("seconds", String.valueOf(seconds));

        Utils.showNonCancelableProgressDialog(this);
        ParseCloud.callFunctionInBackground("appealBan", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object object, ParseException e) {
                if (e == null) {
                    if (object instanceof String) {
                        final String dialogueId = (String) object;
                        Utils.fetchDialogue(dialogueId, BanActivity.this, false, new CustomCallback() {
                            @Override
                            public void onSuccess(Object object) {
                                Utils.dismissProgressOnUi(BanActivity.this);
                            }

                            @Override
                            public void onFinished(Object object) {
                                Utils.openLocalDialogue(dialogueId, BanActivity.this, false);
                                Utils.dismissProgressOnUi(BanActivity.this);
                            }
                        });
                        // Returning here keeps the fallback dismiss from closing the progress
                        // dialog while the fetch is still running.
                        return;
                    }
                }

                // Runs after errors and non-String results, so the progress dialog never outlives a failed call.
                Utils.dismissProgressOnUi(BanActivity.this);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before loadBanInfo, because that method looks up views by id.
        setContentView(R.layout.activity_ban);
        loadBanInfo();
    }
}
