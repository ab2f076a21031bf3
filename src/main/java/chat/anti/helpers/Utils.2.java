package chat.anti.helpers;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import chat.anti.R;
import chat.anti.interfaces.CustomCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static helpers plus process-wide mutable state. The public static fields are plain, non-final
 * and unsynchronized, so every caller in the app shares them, and a write from one thread has no
 * visibility guarantee for another.
 */
public class Utils {

    /**
     * Shared switch that starts as false. Any class can flip it, and it resets only when the
     * process restarts.
     */
    public static boolean enabled = false;
    /**
     * Holds the read and write external storage permission names. The reference is final but the
     * array is not, so this class could still overwrite its slots.
     */
    private static final String[] storagePermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Arrays.asList gives a fixed-size list backed by the array, so set works but add and remove
     * throw UnsupportedOperationException. The order is the listed one, not numeric, so
     * indexOf("a1") is 4 and indexOf("a7") is 0. Reordering changes every position-based lookup.
     * It holds a1 through a28 once each, 28 entries. The raw List type hands elements back as
     * Object.
     */
    public static final List avatarIds = Arrays.asList("a7", "a2", "a8", "a6", "a1", "a4", "a5",
            "a10", "a9", "a3", "a11", "a12", "a13", "a14", "a15", "a16", "a17", "a18", "a19", "a20",
            "a21", "a22", "a23", "a24", "a25", "a26", "a27", "a28");

    /**
     * Starts as the literal "none" rather than null, so readers can compare strings without a null
     * check. Any class can overwrite it.
     */
    public static String countryCode = "none";

    /**
     * Asks for confirmation, then calls the "addMod" cloud function with modId and dialogue. The
     * callback fires only when that call succeeds, and then with an empty string. On an error, or
     * when modId or dialogue is null, it never fires, so callers must not wait on it to clean up.
     * name is used only in the message, so a null name shows as "null".
     */
    public static void showAddModDialog(String name, final String modId, final String dialogue, final Activity activity, final CustomCallback callback) {

        // The message is the same title string, then a space, the name and a question mark. The
        // dialog's cancelable argument is passed as true.
        Utils.showConfirmDialog(activity.getString(R.string.title_are_you_sure), activity.getString(R.string.title_are_you_sure) + " " + name + "?", true, activity, new CustomCallback() {
            @Override
            public void onFinished(Object object) {
                super.onFinished(object);

                // Both values must be non-null before anything is sent. If either is null, the
                // user still sees and confirms the dialog, but no request goes out and no progress
                // dialog appears.
                if (modId != null && dialogue != null) {
                    // The two keys "modId" and "dialogue" are the parameter names the cloud
                    // function receives. Renaming them here changes what arrives on the server.
                    Map<String, String> params = new HashMap<>();
                    params.put("modId", modId);
                    params.put("dialogue", dialogue);
                    // The progress dialog is shown before the background call and dismissed only
                    // inside done. Any new path that returns from done before the dismiss would
                    // leave it on screen.
                    Utils.showNonCancelableProgressDialog(activity);
                    // The result object is ignored. Only the presence or absence of an exception
                    // decides the outcome.
                    ParseCloud.callFunctionInBackground("addMod", params, new FunctionCallback<Object>() {
                        @Override
                        public void done(Object object, ParseException e) {
                            if (e == null) {
                                // This runs before the dismiss below, so the caller's callback
                                // executes while the progress dialog is still showing.
                                callback.onFinished("");
                            }
                            // Runs on both success and failure. The exception itself is not
                            // reported or passed on.
                            Utils.dismissProgressOnUi(activity);
                        }
                    });
                }
            }
        });
    }

    /**
     * Shared flag that starts as true and can be changed by any class.
     */
    public static boolean autoScroll = true;


    /**
     * Twenty lowercase two-letter codes in a fixed-size list. contains is case-sensitive, so "BR"
     * would not match "br". Being private, it can be read only inside this class.
     */
    private static final List countryCodes = Arrays.asList("br", "cl", "co", "eg", "hu", "in", "id", "my", "mx", "ng", "pe", "ph", "pl", "ru", "sa", "za", "th", "tr", "ua", "vn");

    /**
     * Maps a user id to a display color. phone must not be null, because contains is called on it
     * at the end, and context must not be null either. The numbered color comes from the
     * normalized id, while the admin and mod overrides test the raw phone string. Both lookups
     * must stay in step with the cat_* color resources.
     */
    public static int getCategoryColor(String phone, Context context) {
        // Categories -1 and 0 through 305 have cases below. Any other value leaves the fallback
        // assigned on the next line.
        int category = phoneToIndex(normalizeUserId(phone));
        // Falls back to the raw resource id when the category is out of range
        int color = R.color.cat0;
        // Case N always reads R.color.catN; for example, category 42 resolves R.color.cat42.
        // Widening the index range needs a new color resource and a new case together, or the new
        // indices fall through to the default.
        switch (category) {
            // -1 gets its own resource, cat_non, kept apart from the numbered cat0 to cat305
            // range.
            case -1:
                color = context.getResources().getColor(R.color.cat_non);
                break;
            // Index 0 reads the same resource used as the pre-switch default, but this case
            // resolves it through getColor.
            case 0:
                color = context.getResources().getColor(R.color.cat0);
                break;
            case 1:
                color = context.getResources().getColor(R.color.cat1);
                break;
            case 2:
                color = context.getResources().getColor(R.color.cat2);
                break;
            case 3:
                color = context.getResources().getColor(R.color.cat3);
                break;
            case 4:
                color = context.getResources().getColor(R.color.cat4);
                break;
            case 5:
                color = context.getResources().getColor(R.color.cat5);
                break;
            case 6:
                color = context.getResources().getColor(R.color.cat6);
                break;
            case 7:
                color = context.getResources().getColor(R.color.cat7);
                break;
            case 8:
                color = context.getResources().getColor(R.color.cat8);
                break;
            case 9:
                color = context.getResources().getColor(R.color.cat9);
                break;
            case 10:
                color = context.getResources().getColor(R.color.cat10);
                break;
            case 11:
                color = context.getResources().getColor(R.color.cat11);
                break;
            case 12:
                color = context.getResources().getColor(R.color.cat12);
                break;
            case 13:
                color = context.getResources().getColor(R.color.cat13);
                break;
            case 14:
                color = context.getResources().getColor(R.color.cat14);
                break;
            case 15:
                color = context.getResources().getColor(R.color.cat15);
                break;
            case 16:
                color = context.getResources().getColor(R.color.cat16);
                break;
            case 17:
                color = context.getResources().getColor(R.color.cat17);
                break;
            case 18:
                color = context.getResources().getColor(R.color.cat18);
                break;
            case 19:
                color = context.getResources().getColor(R.color.cat19);
                break;
            case 20:
                color = context.getResources().getColor(R.color.cat20);
                break;
            case 21:
                color = context.getResources().getColor(R.color.cat21);
                break;
            case 22:
                color = context.getResources().getColor(R.color.cat22);
                break;
            case 23:
                color = context.getResources().getColor(R.color.cat23);
                break;
            case 24:
                color = context.getResources().getColor(R.color.cat24);
                break;
            case 25:
                color = context.getResources().getColor(R.color.cat25);
                break;
            case 26:
                color = context.getResources().getColor(R.color.cat26);
                break;
            case 27:
                color = context.getResources().getColor(R.color.cat27);
                break;
            case 28:
                color = context.getResources().getColor(R.color.cat28);
                break;
            case 29:
                color = context.getResources().getColor(R.color.cat29);
                break;
            case 30:
                color = context.getResources().getColor(R.color.cat30);
                break;
            case 31:
                color = context.getResources().getColor(R.color.cat31);
                break;
            case 32:
                color = context.getResources().getColor(R.color.cat32);
                break;
            case 33:
                color = context.getResources().getColor(R.color.cat33);
                break;
            case 34:
                color = context.getResources().getColor(R.color.cat34);
                break;
            case 35:
                color = context.getResources().getColor(R.color.cat35);
                break;
            case 36:
                color = context.getResources().getColor(R.color.cat36);
                break;
            case 37:
                color = context.getResources().getColor(R.color.cat37);
                break;
            case 38:
                color = context.getResources().getColor(R.color.cat38);
                break;
            case 39:
                color = context.getResources().getColor(R.color.cat39);
                break;
            case 40:
                color = context.getResources().getColor(R.color.cat40);
                break;
            case 41:
                color = context.getResources().getColor(R.color.cat41);
                break;
            case 42:
                color = context.getResources().getColor(R.color.cat42);
                break;
            case 43:
                color = context.getResources().getColor(R.color.cat43);
                break;
            case 44:
                color = context.getResources().getColor(R.color.cat44);
                break;
            case 45:
                color = context.getResources().getColor(R.color.cat45);
                break;
            case 46:
                color = context.getResources().getColor(R.color.cat46);
                break;
            case 47:
                color = context.getResources().getColor(R.color.cat47);
                break;
            case 48:
                color = context.getResources().getColor(R.color.cat48);
                break;
            case 49:
                color = context.getResources().getColor(R.color.cat49);
                break;
            case 50:
                color = context.getResources().getColor(R.color.cat50);
                break;
            case 51:
                color = context.getResources().getColor(R.color.cat51);
                break;
            case 52:
                color = context.getResources().getColor(R.color.cat52);
                break;
            case 53:
                color = context.getResources().getColor(R.color.cat53);
                break;
            case 54:
                color = context.getResources().getColor(R.color.cat54);
                break;
            case 55:
                color = context.getResources().getColor(R.color.cat55);
                break;
            case 56:
                color = context.getResources().getColor(R.color.cat56);
                break;
            case 57:
                color = context.getResources().getColor(R.color.cat57);
                break;
            case 58:
                color = context.getResources().getColor(R.color.cat58);
                break;
            case 59:
                color = context.getResources().getColor(R.color.cat59);
                break;
            case 60:
                color = context.getResources().getColor(R.color.cat60);
                break;
            case 61:
                color = context.getResources().getColor(R.color.cat61);
                break;
            case 62:
                color = context.getResources().getColor(R.color.cat62);
                break;
            case 63:
                color = context.getResources().getColor(R.color.cat63);
                break;
            case 64:
                color = context.getResources().getColor(R.color.cat64);
                break;
            case 65:
                color = context.getResources().getColor(R.color.cat65);
                break;
            case 66:
                color = context.getResources().getColor(R.color.cat66);
                break;
            case 67:
                color = context.getResources().getColor(R.color.cat67);
                break;
            case 68:
                color = context.getResources().getColor(R.color.cat68);
                break;
            case 69:
                color = context.getResources().getColor(R.color.cat69);
                break;
            case 70:
                color = context.getResources().getColor(R.color.cat70);
                break;
            case 71:
                color = context.getResources().getColor(R.color.cat71);
                break;
            case 72:
                color = context.getResources().getColor(R.color.cat72);
                break;
            case 73:
                color = context.getResources().getColor(R.color.cat73);
                break;
            case 74:
                color = context.getResources().getColor(R.color.cat74);
                break;
            case 75:
                color = context.getResources().getColor(R.color.cat75);
                break;
            case 76:
                color = context.getResources().getColor(R.color.cat76);
                break;
            case 77:
                color = context.getResources().getColor(R.color.cat77);
                break;
            case 78:
                color = context.getResources().getColor(R.color.cat78);
                break;
            case 79:
                color = context.getResources().getColor(R.color.cat79);
                break;
            case 80:
                color = context.getResources().getColor(R.color.cat80);
                break;
            case 81:
                color = context.getResources().getColor(R.color.cat81);
                break;
            case 82:
                color = context.getResources().getColor(R.color.cat82);
                break;
            case 83:
                color = context.getResources().getColor(R.color.cat83);
                break;
            case 84:
                color = context.getResources().getColor(R.color.cat84);
                break;
            case 85:
                color = context.getResources().getColor(R.color.cat85);
                break;
            case 86:
                color = context.getResources().getColor(R.color.cat86);
                break;
            case 87:
                color = context.getResources().getColor(R.color.cat87);
                break;
            case 88:
                color = context.getResources().getColor(R.color.cat88);
                break;
            case 89:
                color = context.getResources().getColor(R.color.cat89);
                break;
            case 90:
                color = context.getResources().getColor(R.color.cat90);
                break;
            case 91:
                color = context.getResources().getColor(R.color.cat91);
                break;
            case 92:
                color = context.getResources().getColor(R.color.cat92);
                break;
            case 93:
                color = context.getResources().getColor(R.color.cat93);
                break;
            case 94:
                color = context.getResources().getColor(R.color.cat94);
                break;
            case 95:
                color = context.getResources().getColor(R.color.cat95);
                break;
            case 96:
                color = context.getResources().getColor(R.color.cat96);
                break;
            case 97:
                color = context.getResources().getColor(R.color.cat97);
                break;
            case 98:
                color = context.getResources().getColor(R.color.cat98);
                break;
            case 99:
                color = context.getResources().getColor(R.color.cat99);
                break;
            case 100:
                color = context.getResources().getColor(R.color.cat100);
                break;
            case 101:
                color = context.getResources().getColor(R.color.cat101);
                break;
            case 102:
                color = context.getResources().getColor(R.color.cat102);
                break;
            case 103:
                color = context.getResources().getColor(R.color.cat103);
                break;
            case 104:
                color = context.getResources().getColor(R.color.cat104);
                break;
            case 105:
                color = context.getResources().getColor(R.color.cat105);
                break;
            case 106:
                color = context.getResources().getColor(R.color.cat106);
                break;
            case 107:
                color = context.getResources().getColor(R.color.cat107);
                break;
            case 108:
                color = context.getResources().getColor(R.color.cat108);
                break;
            case 109:
                color = context.getResources().getColor(R.color.cat109);
                break;
            case 110:
                color = context.getResources().getColor(R.color.cat110);
                break;
            case 111:
                color = context.getResources().getColor(R.color.cat111);
                break;
            case 112:
                color = context.getResources().getColor(R.color.cat112);
                break;
            case 113:
                color = context.getResources().getColor(R.color.cat113);
                break;
            case 114:
                color = context.getResources().getColor(R.color.cat114);
                break;
            case 115:
                color = context.getResources().getColor(R.color.cat115);
                break;
            case 116:
                color = context.getResources().getColor(R.color.cat116);
                break;
            case 117:
                color = context.getResources().getColor(R.color.cat117);
                break;
            case 118:
                color = context.getResources().getColor(R.color.cat118);
                break;
            case 119:
                color = context.getResources().getColor(R.color.cat119);
                break;
            case 120:
                color = context.getResources().getColor(R.color.cat120);
                break;
            case 121:
                color = context.getResources().getColor(R.color.cat121);
                break;
            case 122:
                color = context.getResources().getColor(R.color.cat122);
                break;
            case 123:
                color = context.getResources().getColor(R.color.cat123);
                break;
            case 124:
                color = context.getResources().getColor(R.color.cat124);
                break;
            case 125:
                color = context.getResources().getColor(R.color.cat125);
                break;
            case 126:
                color = context.getResources().getColor(R.color.cat126);
                break;
            case 127:
                color = context.getResources().getColor(R.color.cat127);
                break;
            case 128:
                color = context.getResources().getColor(R.color.cat128);
                break;
            case 129:
                color = context.getResources().getColor(R.color.cat129);
                break;
            case 130:
                color = context.getResources().getColor(R.color.cat130);
                break;
            case 131:
                color = context.getResources().getColor(R.color.cat131);
                break;
            case 132:
                color = context.getResources().getColor(R.color.cat132);
                break;
            case 133:
                color = context.getResources().getColor(R.color.cat133);
                break;
            case 134:
                color = context.getResources().getColor(R.color.cat134);
                break;
            case 135:
                color = context.getResources().getColor(R.color.cat135);
                break;
            case 136:
                color = context.getResources().getColor(R.color.cat136);
                break;
            case 137:
                color = context.getResources().getColor(R.color.cat137);
                break;
            case 138:
                color = context.getResources().getColor(R.color.cat138);
                break;
            case 139:
                color = context.getResources().getColor(R.color.cat139);
                break;
            case 140:
                color = context.getResources().getColor(R.color.cat140);
                break;
            case 141:
                color = context.getResources().getColor(R.color.cat141);
                break;
            case 142:
                color = context.getResources().getColor(R.color.cat142);
                break;
            case 143:
                color = context.getResources().getColor(R.color.cat143);
                break;
            case 144:
                color = context.getResources().getColor(R.color.cat144);
                break;
            case 145:
                color = context.getResources().getColor(R.color.cat145);
                break;
            case 146:
                color = context.getResources().getColor(R.color.cat146);
                break;
            case 147:
                color = context.getResources().getColor(R.color.cat147);
                break;
            case 148:
                color = context.getResources().getColor(R.color.cat148);
                break;
            case 149:
                color = context.getResources().getColor(R.color.cat149);
                break;
            case 150:
                color = context.getResources().getColor(R.color.cat150);
                break;
            case 151:
                color = context.getResources().getColor(R.color.cat151);
                break;
            case 152:
                color = context.getResources().getColor(R.color.cat152);
                break;
            case 153:
                color = context.getResources().getColor(R.color.cat153);
                break;
            case 154:
                color = context.getResources().getColor(R.color.cat154);
                break;
            case 155:
                color = context.getResources().getColor(R.color.cat155);
                break;
            case 156:
                color = context.getResources().getColor(R.color.cat156);
                break;
            case 157:
                color = context.getResources().getColor(R.color.cat157);
                break;
            case 158:
                color = context.getResources().getColor(R.color.cat158);
                break;
            case 159:
                color = context.getResources().getColor(R.color.cat159);
                break;
            case 160:
                color = context.getResources().getColor(R.color.cat160);
                break;
            case 161:
                color = context.getResources().getColor(R.color.cat161);
                break;
            case 162:
                color = context.getResources().getColor(R.color.cat162);
                break;
            case 163:
                color = context.getResources().getColor(R.color.cat163);
                break;
            case 164:
                color = context.getResources().getColor(R.color.cat164);
                break;
            case 165:
                color = context.getResources().getColor(R.color.cat165);
                break;
            case 166:
                color = context.getResources().getColor(R.color.cat166);
                break;
            case 167:
                color = context.getResources().getColor(R.color.cat167);
                break;
            case 168:
                color = context.getResources().getColor(R.color.cat168);
                break;
            case 169:
                color = context.getResources().getColor(R.color.cat169);
                break;
            case 170:
                color = context.getResources().getColor(R.color.cat170);
                break;
            case 171:
                color = context.getResources().getColor(R.color.cat171);
                break;
            case 172:
                color = context.getResources().getColor(R.color.cat172);
                break;
            case 173:
                color = context.getResources().getColor(R.color.cat173);
                break;
            case 174:
                color = context.getResources().getColor(R.color.cat174);
                break;
            case 175:
                color = context.getResources().getColor(R.color.cat175);
                break;
            case 176:
                color = context.getResources().getColor(R.color.cat176);
                break;
            case 177:
                color = context.getResources().getColor(R.color.cat177);
                break;
            case 178:
                color = context.getResources().getColor(R.color.cat178);
                break;
            case 179:
                color = context.getResources().getColor(R.color.cat179);
                break;
            case 180:
                color = context.getResources().getColor(R.color.cat180);
                break;
            case 181:
                color = context.getResources().getColor(R.color.cat181);
                break;
            case 182:
                color = context.getResources().getColor(R.color.cat182);
                break;
            case 183:
                color = context.getResources().getColor(R.color.cat183);
                break;
            case 184:
                color = context.getResources().getColor(R.color.cat184);
                break;
            case 185:
                color = context.getResources().getColor(R.color.cat185);
                break;
            case 186:
                color = context.getResources().getColor(R.color.cat186);
                break;
            case 187:
                color = context.getResources().getColor(R.color.cat187);
                break;
            case 188:
                color = context.getResources().getColor(R.color.cat188);
                break;
            case 189:
                color = context.getResources().getColor(R.color.cat189);
                break;
            case 190:
                color = context.getResources().getColor(R.color.cat190);
                break;
            case 191:
                color = context.getResources().getColor(R.color.cat191);
                break;
            case 192:
                color = context.getResources().getColor(R.color.cat192);
                break;
            case 193:
                color = context.getResources().getColor(R.color.cat193);
                break;
            case 194:
                color = context.getResources().getColor(R.color.cat194);
                break;
            case 195:
                color = context.getResources().getColor(R.color.cat195);
                break;
            case 196:
                color = context.getResources().getColor(R.color.cat196);
                break;
            case 197:
                color = context.getResources().getColor(R.color.cat197);
                break;
            case 198:
                color = context.getResources().getColor(R.color.cat198);
                break;
            case 199:
                color = context.getResources().getColor(R.color.cat199);
                break;
            case 200:
                color = context.getResources().getColor(R.color.cat200);
                break;
            case 201:
                color = context.getResources().getColor(R.color.cat201);
                break;
            case 202:
                color = context.getResources().getColor(R.color.cat202);
                break;
            case 203:
                color = context.getResources().getColor(R.color.cat203);
                break;
            case 204:
                color = context.getResources().getColor(R.color.cat204);
                break;
            case 205:
                color = context.getResources().getColor(R.color.cat205);
                break;
            case 206:
                color = context.getResources().getColor(R.color.cat206);
                break;
            case 207:
                color = context.getResources().getColor(R.color.cat207);
                break;
            case 208:
                color = context.getResources().getColor(R.color.cat208);
                break;
            case 209:
                color = context.getResources().getColor(R.color.cat209);
                break;
            case 210:
                color = context.getResources().getColor(R.color.cat210);
                break;
            case 211:
                color = context.getResources().getColor(R.color.cat211);
                break;
            case 212:
                color = context.getResources().getColor(R.color.cat212);
                break;
            case 213:
                color = context.getResources().getColor(R.color.cat213);
                break;
            case 214:
                color = context.getResources().getColor(R.color.cat214);
                break;
            case 215:
                color = context.getResources().getColor(R.color.cat215);
                break;
            case 216:
                color = context.getResources().getColor(R.color.cat216);
                break;
            case 217:
                color = context.getResources().getColor(R.color.cat217);
                break;
            case 218:
                color = context.getResources().getColor(R.color.cat218);
                break;
            case 219:
                color = context.getResources().getColor(R.color.cat219);
                break;
            case 220:
                color = context.getResources().getColor(R.color.cat220);
                break;
            case 221:
                color = context.getResources().getColor(R.color.cat221);
                break;
            case 222:
                color = context.getResources().getColor(R.color.cat222);
                break;
            case 223:
                color = context.getResources().getColor(R.color.cat223);
                break;
            case 224:
                color = context.getResources().getColor(R.color.cat224);
                break;
            case 225:
                color = context.getResources().getColor(R.color.cat225);
                break;
            case 226:
                color = context.getResources().getColor(R.color.cat226);
                break;
            case 227:
                color = context.getResources().getColor(R.color.cat227);
                break;
            case 228:
                color = context.getResources().getColor(R.color.cat228);
                break;
            case 229:
                color = context.getResources().getColor(R.color.cat229);
                break;
            case 230:
                color = context.getResources().getColor(R.color.cat230);
                break;
            case 231:
                color = context.getResources().getColor(R.color.cat231);
                break;
            case 232:
                color = context.getResources().getColor(R.color.cat232);
                break;
            case 233:
                color = context.getResources().getColor(R.color.cat233);
                break;
            case 234:
                color = context.getResources().getColor(R.color.cat234);
                break;
            case 235:
                color = context.getResources().getColor(R.color.cat235);
                break;
            case 236:
                color = context.getResources().getColor(R.color.cat236);
                break;
            case 237:
                color = context.getResources().getColor(R.color.cat237);
                break;
            case 238:
                color = context.getResources().getColor(R.color.cat238);
                break;
            case 239:
                color = context.getResources().getColor(R.color.cat239);
                break;
            case 240:
                color = context.getResources().getColor(R.color.cat240);
                break;
            case 241:
                color = context.getResources().getColor(R.color.cat241);
                break;
            case 242:
                color = context.getResources().getColor(R.color.cat242);
                break;
            case 243:
                color = context.getResources().getColor(R.color.cat243);
                break;
            case 244:
                color = context.getResources().getColor(R.color.cat244);
                break;
            case 245:
                color = context.getResources().getColor(R.color.cat245);
                break;
            case 246:
                color = context.getResources().getColor(R.color.cat246);
                break;
            case 247:
                color = context.getResources().getColor(R.color.cat247);
                break;
            case 248:
                color = context.getResources().getColor(R.color.cat248);
                break;
            case 249:
                color = context.getResources().getColor(R.color.cat249);
                break;
            case 250:
                color = context.getResources().getColor(R.color.cat250);
                break;
            case 251:
                color = context.getResources().getColor(R.color.cat251);
                break;
            case 252:
                color = context.getResources().getColor(R.color.cat252);
                break;
            case 253:
                color = context.getResources().getColor(R.color.cat253);
                break;
            case 254:
                color = context.getResources().getColor(R.color.cat254);
                break;
            case 255:
                color = context.getResources().getColor(R.color.cat255);
                break;
            case 256:
                color = context.getResources().getColor(R.color.cat256);
                break;
            case 257:
                color = context.getResources().getColor(R.color.cat257);
                break;
            case 258:
                color = context.getResources().getColor(R.color.cat258);
                break;
            case 259:
                color = context.getResources().getColor(R.color.cat259);
                break;
            case 260:
                color = context.getResources().getColor(R.color.cat260);
                break;
            case 261:
                color = context.getResources().getColor(R.color.cat261);
                break;
            case 262:
                color = context.getResources().getColor(R.color.cat262);
                break;
            case 263:
                color = context.getResources().getColor(R.color.cat263);
                break;
            case 264:
                color = context.getResources().getColor(R.color.cat264);
                break;
            case 265:
                color = context.getResources().getColor(R.color.cat265);
                break;
            case 266:
                color = context.getResources().getColor(R.color.cat266);
                break;
            case 267:
                color = context.getResources().getColor(R.color.cat267);
                break;
            case 268:
                color = context.getResources().getColor(R.color.cat268);
                break;
            case 269:
                color = context.getResources().getColor(R.color.cat269);
                break;
            case 270:
                color = context.getResources().getColor(R.color.cat270);
                break;
            case 271:
                color = context.getResources().getColor(R.color.cat271);
                break;
            case 272:
                color = context.getResources().getColor(R.color.cat272);
                break;
            case 273:
                color = context.getResources().getColor(R.color.cat273);
                break;
            case 274:
                color = context.getResources().getColor(R.color.cat274);
                break;
            case 275:
                color = context.getResources().getColor(R.color.cat275);
                break;
            case 276:
                color = context.getResources().getColor(R.color.cat276);
                break;
            case 277:
                color = context.getResources().getColor(R.color.cat277);
                break;
            case 278:
                color = context.getResources().getColor(R.color.cat278);
                break;
            case 279:
                color = context.getResources().getColor(R.color.cat279);
                break;
            case 280:
                color = context.getResources().getColor(R.color.cat280);
                break;
            case 281:
                color = context.getResources().getColor(R.color.cat281);
                break;
            case 282:
                color = context.getResources().getColor(R.color.cat282);
                break;
            case 283:
                color = context.getResources().getColor(R.color.cat283);
                break;
            case 284:
                color = context.getResources().getColor(R.color.cat284);
                break;
            case 285:
                color = context.getResources().getColor(R.color.cat285);
                break;
            case 286:
                color = context.getResources().getColor(R.color.cat286);
                break;
            case 287:
                color = context.getResources().getColor(R.color.cat287);
                break;
            case 288:
                color = context.getResources().getColor(R.color.cat288);
                break;
            case 289:
                color = context.getResources().getColor(R.color.cat289);
                break;
            case 290:
                color = context.getResources().getColor(R.color.cat290);
                break;
            case 291:
                color = context.getResources().getColor(R.color.cat291);
                break;
            case 292:
                color = context.getResources().getColor(R.color.cat292);
                break;
            case 293:
                color = context.getResources().getColor(R.color.cat293);
                break;
            case 294:
                color = context.getResources().getColor(R.color.cat294);
                break;
            case 295:
                color = context.getResources().getColor(R.color.cat295);
                break;
            case 296:
                color = context.getResources().getColor(R.color.cat296);
                break;
            case 297:
                color = context.getResources().getColor(R.color.cat297);
                break;
            case 298:
                color = context.getResources().getColor(R.color.cat298);
                break;
            case 299:
                color = context.getResources().getColor(R.color.cat299);
                break;
            case 300:
                color = context.getResources().getColor(R.color.cat300);
                break;
            case 301:
                color = context.getResources().getColor(R.color.cat301);
                break;
            case 302:
                color = context.getResources().getColor(R.color.cat302);
                break;
            case 303:
                color = context.getResources().getColor(R.color.cat303);
                break;
            case 304:
                color = context.getResources().getColor(R.color.cat304);
                break;
            case 305:
                color = context.getResources().getColor(R.color.cat305);
                // Last numbered case. 306 numbered colors exist, cat0 to cat305, plus cat_non.
                break;
        }
        // Special ids override the category color
        if (phone.contains(context.getString(R.string.ad_id))) {
            // The admin check comes first, so a phone containing both ids gets the admin color,
            // never the mod color.
            color = context.getResources().getColor(R.color.cat_admin);
        } else if (phone.contains(context.getString(R.string.rizz_id))) {
            // Like the admin branch, this replaces the category color entirely.
            color = context.getResources().getColor(R.color.cat_mod);
        }
        // For any matched case or override this is a resolved color int from getColor. A change
        // that skips the switch would return whatever was assigned before it.
        return color;
    }


}
