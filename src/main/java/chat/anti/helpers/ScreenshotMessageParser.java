/*
 * Reads fields from a screenshot-message JSON object given at construction: type at the top level,
 * dialogueId under body, and profileName and avatar idx under body.user. Each getter catches any
 * failure, such as a missing key or a wrong type, reports it to Crashlytics and returns a default
 * instead.
 */
package chat.anti.helpers;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonObject;

public class ScreenshotMessageParser {

    // region Props

    private final JsonObject json;

    // endregion

    // region Ctor

    public ScreenshotMessageParser(JsonObject json) {
        this.json = json;
    }

    // endregion

    // region Public methods

    public int getAvatarIdx() {
        // -1 comes back when body.user.avatar.idx is missing or can't be read as an int; for
        // example {"body":{"user":{}}} yields -1.
        int result = -1;
        try {
            result = json.getAsJsonObject("body").getAsJsonObject("user").getAsJsonObject("avatar").get("idx").getAsInt();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return result;
    }

    public String getDialogueId() {
        // A missing or unreadable field gives an empty string, as in the other string getters.
        String result = "";
        try {
            result = json.getAsJsonObject("body").get("dialogueId").getAsString();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return result;
    }

    public String getType() {
        String result = "";
        try {
            result = json.get("type").getAsString();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return result;
    }

    public String getProfileName() {
        String result = "";
        try {
            result = json.getAsJsonObject("body").getAsJsonObject("user").get("profileName").getAsString();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return result;
    }

    // endregion
}
