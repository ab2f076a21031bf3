/*
 * Static helpers and shared process state for the chat client. The state includes the cached
 * signed-in ParseUser, the open dialogue id, permission flags, one shared progress dialog and
 * stored subscription prices. Server work goes through Parse Cloud functions whose results come
 * back through CustomCallback; many of these use onFinished for the normal outcome and onSuccess
 * for the failure path. DBHelper keeps the local copies of dialogues, messages and profiles, and
 * broadcasts tell screens to reload. Incoming messages are parsed from JSON or ParseObjects,
 * filtered for visibility and merged with stored ones (mergeMessages) before they are shown. Most
 * methods return early without a cached user, so the user should be loaded first through
 * getCurrentParseUser, setCurrentUser or ensureLoggedIn.
 */
package chat.anti.helpers;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import chat.anti.MainApplication;
import chat.anti.R;
import chat.anti.SecureStuff;
import chat.anti.activities.AntiCoinStore;
import chat.anti.activities.GroupInfoActivity;
import chat.anti.activities.LoginActivity;
import chat.anti.activities.MainSliderActivity;
import chat.anti.activities.Profile;
import chat.anti.activities.ProfileView;
import chat.anti.activities.RegOne;
import chat.anti.activities.RegThree;
import chat.anti.activities.SendGiftActivity;
import chat.anti.activities.WebViewActivity;
import chat.anti.adapters.LinksAdapter;
import chat.anti.asynctasks.AsyncMessagePersister;
import chat.anti.asynctasks.AsyncPNMessageCatcher;
import chat.anti.asynctasks.POtoSMParser;
import chat.anti.conversation.ConversationActivity;
import chat.anti.fragments.MainFragment;
import chat.anti.interfaces.ConversationActivityUtils;
import chat.anti.interfaces.CustomCallback;
import chat.anti.interfaces.UserCallback;
import chat.anti.messagebus.AntiMessageBus;
import chat.anti.objects.AccesorieObject;
import chat.anti.objects.Country;
import chat.anti.objects.Gift;
import chat.anti.objects.Language;
import chat.anti.objects.Message;
import chat.anti.objects.MessageColor;
import chat.anti.objects.NewMessagesObject;
import chat.anti.objects.PriceObject;
import chat.anti.objects.RegistrationException;
import chat.anti.objects.SDialogue;
import chat.anti.objects.SignupMethod;
import chat.anti.objects.SProfile;
import chat.anti.repositories.PrefsRepository;
import chat.anti.settings.UserSettings;
import com.flurry.android.FlurryAgent;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.LogInCallback;
import com.parse.ParseCloud;
import com.parse.ParseConfig;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;
import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberMatch;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

/**
 * Helper for most common methods
*/
public class Utils {

    public static String currencyCode;
    /** The screen in front ("chat", "login", "new_contact" or "none"); notifications read it. */
    public static String currentScreen;
    /** The dialogue whose chat is open (set by the chat screen); getCurrentChatId reads it. */
    public static String openDialogueId;
    /** State of the chat screen and of the login screens, set by those screens. */
    public static boolean inChat = false;
    public static boolean privateChatOpen = false;
    public static boolean cameraViewStarted = false;
    public static boolean screenActive = false;
    public static String selectedCountryName;
    /** Set by refreshPermissions: whether photos and videos on the device may be read. */
    public static boolean photoPermissionGranted = false;
    public static boolean videoPermissionGranted = false;
    public static boolean enabled = false;
    /**
     * Cached value of the user's customChar field. isCustomChar and onUserLoaded refresh it from
     * the cached user when the field is present, and setBusy overwrites it. Without a user or
     * field, isCustomChar returns the last stored value.
     */
    private static boolean busy;
    private static String lastText;
    /**
     * Price in micros of the sp1week subscription. applySubscriptionDiscount writes it through
     * setLastDialogueRefresh and getFirstTimestamp reads it; it is 0 until that method has run.
     */
    private static long lastSyncTime = 0;
    /**
     * Price in micros of the sp3months subscription, written through setLastUpdateTime and read by
     * getThirdTimestamp.
     */
    private static long lastRefreshTime;
    private static long lastCheckTime;
    private static long lastUpdateTime;
    private static long lastRequestTime;

    /**
     * Object ids given moderator powers on this client. shouldHideFlagged shows flagged messages
     * only to them. showProfileOptionsDialog gives them the moderation entries even when they are
     * neither founder nor flagged isAdmin. filterVisibleMessages checks two of these ids as
     * literals, so a change here is not seen there.
     */
    public static final List adminIds = Arrays.asList(
            "ZY1Nl9w6MP",
            "r9xVQxTrYF",
            "ZegKL2s3nA");

    /**
     * Language codes handed out by getSharedList. getLanguageName lowercases before its lookup, so
     * the entry zh_CN finds its name under zh_cn. Arrays.asList makes the list fixed-size, so
     * callers can't add or remove entries.
     */
    private static final List supportedLanguages = Arrays.asList(
            "ar", "ca", "cs", "da", "de", "el", "en", "es", "fi", "fr", "he", "hr", "hu", "id", "it", "ja", "ko", "lv",
            "ms", "nb", "nl", "pl", "pt", "ro", "ru", "sk", "sv", "th", "tr", "uk", "vi", "zh_CN", "zh");

    public static final List<String> avatarIds = Arrays.asList("a7", "a2", "a8", "a6", "a1", "a4", "a5",
            "a10", "a9", "a3", "a11", "a12", "a13", "a14", "a15", "a16", "a17", "a18", "a19", "a20",
            "a21", "a22", "a23", "a24", "a25", "a26", "a27", "a28");

    /**
     * Whether READ_CONTACTS is granted, as last computed by updatePermissionFlags. ensureLoggedIn
     * syncs dialogues after an automatic login only when this is true.
     */
    public static boolean chatEnabled = false;
    /**
     * Camera plus both storage checks granted, as computed by updatePermissionFlags.
     */
    public static boolean cameraReady = false;

    /**
     * The signed-in user's acceptRandoms value for the private chat being opened, set by
     * startConversation; it is 0 for non-private chats.
     */
    public static int acceptRandoms;
    public static boolean isActive = false;
    /**
     * Camera, media access and RECORD_AUDIO all granted, as computed by updatePermissionFlags.
     */
    public static boolean chatOpen = false;

    /**
     * filterVisibleList treats the user as an admin when this dialogue's admin ids contain them;
     * while it is null, no dialogue admins are consulted.
     */
    public static SDialogue currentDialogue = null;

    public static int _dialoguestoShow = 1;

    private static ParseUser _currentUser;
    private static ProgressDialog _progressDialog;

    public static String lastQuery = "";

    /**
     * Recent messages kept by addRecentMessage, oldest first, at most five.
     */
    public static List selectedItems = new ArrayList();
    /**
     * Partner ids collected by the last filterUniquePartners call; each call replaces the list.
     */
    public static List dialoguePartners;
    /**
     * Ids added by addIgnoredId and removed by removeIgnoredId. getOtherItems hands out this same
     * list, so changes made through it show up here.
     */
    private static final List cachedItems = new ArrayList();

    public static String defaultHat = "none";
    /**
     * Region source for phone-number parsing. extractPhoneNumbers and formatPhoneNumber use it
     * only when it has exactly two letters, so the initial "none" falls back to the device
     * locale's country.
     */
    public static String countryCode = "none";

    public static boolean debugLogging = false;
    public static boolean isSyncing = false;
    public static boolean autoScroll = true;

    /**
     * Content Uri of the last picked or taken image. From Android 10, deleteFile(String, Context)
     * deletes this Uri instead of the given path.
     */
    public static Uri imageUri = null;
    /**
     * Target length for the longer side of decoded images. scaleBitmapToDefault fits images to it,
     * and decodeScaledBitmap divides by it to get the sample size.
     */
    public static int maxImageSize = 800;

    public static String configFileName = "config";

    /**
     * Entries match as case-insensitive substrings, so an entry also matches inside a longer word.
     * containsBlockedWord trims each entry and stripFilteredWords does not, so spaces around an
     * entry only count in stripFilteredWords. A repeated entry just repeats a check.
     */
    public static List bannedWords = Arrays.asList("Cum", "jerk off", "pussy", "lick it", "suck it", "bj",
            "blow job", "dick", "dicx", "horney", "h0rney", "boner", "d!ck", "a$$hole", "assh0le", "c0ck", "cunt",
            "whore", "cock", "dick", "rape", "rate my d!ck", "cxxk", "see my hole", "d|ck", "wh0re", "fill me in",
            "b!tch", "cp", "daddy", "daddies", "dom", "sub", "dominant", "submissive", "incest", "masturbate",
            "masturbation", "pu$$y", "am hard", "I'm hard", "compare dicks", "compare D", "rate D", "rate my D",
            "want daddy", "need mommy", "need daddy", "want mommy", "r@pe", "r@pe me", "daughter rp", "daddy rp",
            "daughter roleplay", "daddy roleplay", "make me wet", "wet pants", "sugar daddy", "sext", "sexting",
            "gangbang", "eat pussy", "eat her out", "drip over face", "sit on face", "squirt", "clit", "C0ck",
            "panocha", "cuca", "vagina", "polla", "verga", "pene", "\u0642\u062d\u0628\u0629",
            "\u062f\u064a\u0648\u062b", "\u0632\u0628", "\u0634\u0631\u0645\u0648\u0637", "\u062e\u0646\u064a\u062b",
            "\u0633\u0627\u0644\u0628", "\u0645\u0648\u062c\u0628", "\u0633\u0643\u0633", "\u062c\u0646\u0633",
            "\u0639\u0631\u0635", "\u0632\u0648\u0628", "\u0645\u0646\u064a\u0643", "\u0645\u0646\u064a\u0648\u0643",
            "\u0627\u0646\u064a\u0643\u0643", "\u0646\u064a\u0643", "\u0646\u0627\u064a\u0643", "\u062e\u0631\u0627",
            "meinen schwanz", "meine schwanz", "Ficken", "Ich fick dich", "Hure", "wixxen", "Muschi", "Schlampe",
            "Nutte", "Fotze", "Caxxo", "Ti scoperei il culo", "Voglio leccartela", "Che belle tette ti scoperei",
            "Succhiamelo", "Vaffanculo", "Leccalo", "Figa", "Sborrate", "Incest", "Pedopornografico", "Puttana",
            "Pompano", "Fammi sborrare", "\u5e79 \u8016", "\u5a4a\u5b50", "\u5c4c", "\u7a74", "\u96de\u5df4", "Chuj",
            "huj", "kutas", "chuje", "pa\u0142a", "Cipka", "cipeczka", "pizda", "pipa", "pipka", "Lachociag", "cwel",
            "ciota", "Dupa", "dupsko", "Cycki", "cyce", "Wary sromowe", "Przejebane", "przekurwione", "Jeba\u0142em",
            "fjuta", "kutasa", "pa\u0142e", "cipke", "pizde", "Balle", "kuk", "snopp", "dasse", "pung", "Fitta",
            "mutta", "Kuksugare", "R\u00f6vh\u00e5l", "arsle", "Kurva", "kurwa", "hora", "luder", "slampa", "Sex",
            "Knull", "knulla", "Runka", "kuk", "balle", "dasse", "mutta", "fitta", "fittan", "muttan", "fdp", "pute",
            "chatte", "bit", "bite", "trou du cul", "tdc", "encul\u00e9", "encule", "suceur", "fils de pute", "puteuuh",
            "bite", "teub", "enculer", "fock", "fvck", "fuk", "fvk", "b1tch", "fck", "kill", "body", "butt", "ass",
            "hot", "dirty", "babe", "baby", "hips", "roleplay", "esbian", "gay", "straight", "daddy", "fuck", "f0ck",
            "boob", "booty", "your d", "\ud83c\udf46", "\ud83d\udca6", "d1ck", "fuk", " \u0431\u043b\u044f", "a$$",
            "puzsy", "diq", "nuts", "panty", "thong", "naught", "gangb", "thick", "fetish", "pleasure", "anal", "8\"",
            "9\"", "10\"", "11\"", "12\"", "8 \"", "9 \"", "10 \"", "11 \"", "12 \"", "master", "slave", "bbc", "taboo",
            "tits", "boobs", "chick", "titt", " bi ", "sissy", "thick", "curvy", "wet", "nawty", "pregnant", "milf",
            " coc ", "69", "slut", "pu55y", "perv", "naked", "dildo", "15cm", "16cm", "17cm", "18cm", "19cm", "20cm",
            "21cm", "22cm", "23cm", "24cm", "25cm", "26cm", "15 cm", "16 cm", "17 cm", "18 cm", "19 cm", "20 cm",
            "21 cm", "22 cm", "23 cm", "24 cm", "25 cm", "26 cm", "bish", "Cumshot", "sit on my face", "lick", "inch",
            "fuk", "boob", "lick", "cunt", "c*nt", "sl0t", "dic", "dik", "short d ", "h0rny", "BBC", "role",
            "role play", " RP ", " rp ", "roleplay", "dirty", "mistress", "abuse", " bum ", "titties", "slutz", "sl*t",
            "femdom", "humiliation", "humiliat", "cuckold", "Schnackseln", "knallen", "matratzensport", "nageln",
            "pempern", "bumsen", "v\u00f6geln", "hobeln", "poppen", "flachlegen", "es treiben", "Besteigen",
            "geschlechtsverkehr", "L\u00f6ten", "loch stopfen", "hernudln", "rammeln", "Aufsteigen", "einparken",
            "den akt vollziehn", "eindringen", "decken", "schuastan", "h\u00f6hlenforschen", "Analverkehr", "Lutschen",
            "Fesselspiele", "Blasen", "Sperma", "K\u00f6rperbesamung", "Besamung", "Gesichtsbesamung", "Muschi",
            "Lecken", "Vagina", "Fotze", "Scheide", "Doppelpenetration", "Penetration", "Faustfick", "Oralverkehr",
            "Rudelbumsen", "Gruppensex", "Urinspiele", "Handarbeit", "Porno", "Zungenanal", "Rotlichtviertel",
            "Ejakulation", "Umschnalldildo", "Umschnallvibratot", "Dildo", "Vibrator", "Anal-Faust-Fick",
            "Arabischer Kuss", "Spermakuss", "Analkuss", "anale Stimulation", "Abzockfotze", "Bl\u00fcmchensex",
            "Blowjob", "Unterwerfung", "Unterw\u00fcrfig", "Sadismus", "Masochismus", "Beschnitten", "Billigficker",
            "Brustwarzen", "Busenverkehr", "Busenfick", "Brustwarzen", "Doppeldildo", "Missionarsstellung",
            "Dreilochstute", "Dildospiele", "Doktorspiele", "Doppelt vaginal", "Eierlecken", "Eiermassage",
            "Elektrostimulation", "Finger-Anal aktiv", "Finger-Anal passiv", "Fu\u00dferotik", "Faustfick",
            "Fu\u00df Job", "G-Punkt", "Gruppensex", "Hobbyhure", "Hodenmassage", "Handverkehr", "Intimmassage",
            "Kuschelsex", "Penismassage", "Petting", "Selbstbefriedigung", "Sexdienstleister", "Schamlippen",
            "Sperma\u00fcberdruck", "Sandwichsex", "Tittenbesamung", "Telefonsex", "Enges loch", "L\u00f6rres",
            "Kolben", "\u0643\u0633", "\u0627\u0644\u062d\u0633", "\u0632\u0648\u0628\u0631", "\u0632\u0628",
            " \u0632\u0628\u064a", " \u0637\u064a\u0632", "\u0627\u0646\u064a\u0643", "\u062a\u062a\u0646\u0627\u0643",
            "\u0627\u062a\u0646\u0627\u0643", "\u062f\u064a\u0648\u062b", "\u0641\u062d\u0644",
            "\u0634\u0631\u0645\u0648\u0637", "\u0634\u0631\u0645\u0648\u0637\u0647", "\u0645\u0635",
            "\u062a\u0645\u0635\u064a", "\u0627\u0645\u0635", "\u0627\u064a\u0631\u064a", "\u0637\u064a\u0627\u0632",
            "\u0637\u064a\u0632\u0643", "\u062c\u0646\u0633", "\u0627\u0644\u062c\u0646\u0633",
            "\u0628\u0632\u0627\u0632", "\u0628\u0632\u0627\u0632\u0643", "Aneek", "anikak", "metnaka", "mtnaka",
            "sharmota", "sharmoota", "sharmoot", "kos", "tiz", "tez", "kes", "kis", "zobr", "zeb", "ayre", "ayri",
            "ayree", "amos", "tmos", "hondje", "neuken", "kut", "ruk", "trekvlek", "zuig", "flicker", "kunnen",
            "neuken", "in de problemen raken", "misbruikt", "zijn", "door", "opgelicht", "zijn", "slet", "afzuigen",
            "buizen", "Frans kluiven", "lurken", "nilfisken", "oraleren", "paal", "nathouden", "paalzuigen", "pijpen",
            "snorkelen", "staaflikken", "stokslobberen", "tandartsen", "zuigen", "plempen", "ploppen", "poepen",
            "poken", "pompen", "pookstoten", "prikken", "pruimen", "op sap", "zetten", "een", "punt", "zetten",
            "raggen", "rammen", "rampetampen", "regelen", "rijden", "rimpelstiften", "rollebollen", "roompotje", "Chuj",
            "huj", "cipa", "kutas", "Wyruchac", "wydupczyc", "Wydupczy\u0107", "ruchac", "jebac", "dupczyc",
            "dupczy\u0107", "pieprzyc", "Pieprzy\u0107", "seksic", "pierdolic", "walic", "loda", "j\u0105dra",
            "ejakulacja", "onanizm", "onanizowac", "onanizowa\u0107", "palc\u00f3wk\u0119", "palc\u00f3wki",
            "palc\u00f3wka", "palcowke", "palcuwe", "\u0141echtaczka", "vagina", "defloracja", "dziewica", "Wytrysk",
            "dochodze", "Pies\u0107", "Dupa", "Dupe", "seks", "analny", "cz\u0142onek", "erekcja", "francuz",
            "gwa\u0142t", "zgwa\u0142ce", "zgwa\u0142cic", "kurwa", "kurwic", "tir\u00f3wka", "cipeczka", "rucha\u0107",
            "kutasek", "cipsko", "pusia", "penetracja", "penetrowac", "numerek", "oralny", "oral", "analny", "anal",
            "kondon", "kondony", "kopulowac", "kopulacja", "obci\u0105ga\u0107", "obci\u0105gna\u0107", "suty",
            "ciupcia\u0107", "ciupciac", "dyma\u0107", "dymac", "dziwczy\u0107", "dziwka", "kwadracik",
            "lachoci\u0105g", "opierdol", "rozkutasi\u0107", "rypa\u0107", "tr\u00f3jk\u0105cik", "wydyma\u0107",
            "wpierdoli\u0107", "bzyka\u0107", "knulla", "kuk", "r\u00f6v", "fitta", "bazza", "fittslem", "jappa",
            "jufsa", "p\u00f6ka", "runka", "schnoop", "snopp", "slampa", "Sm\u00e4sha", "sprutluder", "strula",
            "teabaga", "tjackballe", "balle", "luder", "tuttar", "pattar", "l\u00f6kar", "st\u00f6ka", "onanera",
            "pulla", "Ejakulasi", "ngocok", "memek", "memeq", "spong", "sepong", "isepi kontol", "isep kontol",
            "isep titit", "kontol", "titit", "sange", "ngaceng", "qontol", "lubang pantat", "lobang pantat", "peler",
            "lacur", "pelacur", "perek", "pecun", "perkosa", "sodomi", "ngewe", "ewe", "ewein", "papi", "dom", "sub",
            "dominan", "submissive", "inces", "onani", "masturbasi", "meki", "ngaceng", "lagi ngaceng", "adu kontol",
            "adu titit", "liat kontol", "nilai kontolku", "nilai tititku", "butuh papi gula", "butuh mami gula",
            "roleplay anak bapak", "buat aku becek", "celana dalam becek", "chatsex", "cs", "cs yuk", "video sex", "vs",
            "gangbang", "jilati memek", "jilati vagina", "duduk di muka", "squirt", "clit", "clito", "anus",
            "jilati anus", "jablay", "maho", "lonte", "kimaknya", "kacuk", "gelat", "pilat", "dancu", "bawok", "pantek",
            "pante", "jembut", "jemvut", "henceut", "telang", "suntili", "lonte", "telaso", "Cazzo", "Figa", "Culo",
            "Sborra", "Sborrata", "Sborrare", "Pompino", "Bocchino", "Sperma", "Vagina", "Inculata", "Inculare",
            "Fottere", "Scopare", "Masturbare", "Masturbazione", "Ninfomane", "Orgia", "Anale", "Gola profonda",
            "Vibratore", "Dildo", "Puttana", "Zoccola", "Troia", "Minchia", "Minchione", "Sega", "Segarsi", "Trombare",
            "Trombo", "Incesto", "Stupro", "Stuprare", "Strupata"

            //spanish
            , "Vagina", "Culo", "Trasero", "Nalgas", "Verga",
            "Pito", "Semen", "Coger", "Te la meto", "Chupamela", "M\u00e1mamela", "Tetas", "Orgazmo", "Venirse",
            "Masturbate", "Masturbarse ", "T\u00f3cate", "Clitoris", "Pucha", "Panocha", "\u00c1brete de piernas", "69",
            "Hacer la paja", "Tirarse un polvo", "Revolcarse", "Hacer el amor", "Eres mi perra", "Eres mi puta",
            "Te cojo por el culo", "Te la mamo", "Te como toda", "Te chupo el toto", "Te chupo la concha",
            "Metete los dedos", "Ponte en cuatro", "Te cojo de a perrito", "Te mamo las tetas", "Pezones",
            "Tr\u00e1gate mi leche", "S\u00e1came la leche", "Hazme una chaqueta", "Chupame el p\u00e1jaro",
            "Dame las nalgas", "Hazme un oral", "Te mamo la vulva", "H\u00e1zmelo por el ano", "Te lo meto en el ano",
            "Hagamos sexo anal", "Hagamos sexo oral", "Org\u00eda", "Pene", "Palo", "Tr\u00edo", "Sumisa", "Mi puta",
            "Dame tus fluidos", "Abre la vagina", "Chupame los huevos", "Te doy por el orto", "Sudame la verga",
            "Te meto la reata", "M\u00f3ntame", "Ens\u00e9\u00f1ame las boobs", "Chichis ", "Correrse",
            "Me corro en ti", "Me corro en tu cara", "Hazme correrme con la lengua", "sperme", "masturbe", "pussy",
            "suce le", "suce moi", "branlette", "penis", "pen!s", "p3nis", "p3n!s", "erection", "trouduc", "viole",
            "v!ole", "vi0le", "v!0le", "juger ma bite", "fdp", "pute", "p*te", "puteuuh", "chatte", "bit", "bite",
            "byte", "b!te", "b1te", "trou du cul", "tdc", "encul\u00e9", "encule", "suceur", "fils de pute", "bite",
            "teub", "enculer", "soumise", "soumis", "soumi", "dom", "dominateur", "qui suce", "qui veut voire ma bite",
            "anal", "@n@l", "an@l", "@nal", "branle", "br@nle", "grosse b", "bien mont\u00e9", "bande", "band\u00e9",
            "nsm", "scenario", "sc\u00e9nario", "gode", "g0de", "plan cul", "baisse", "baise", "baize", "photo hot",
            "je me touche", "coquin", "jouir", "orgasme", "0rgasme", "0rg@sme", "org@sme", "plan a 3", "plan \u00e0 3",
            "plan q", "queue", "queu", "excite", "suis chaud", "grosse b", "grosse q", "meuf chaude", "meuf chod",
            "fille chaude", "fille chod", "bien dur", "tout dur", "toute dure", "echange photo", "\u00e9change photo",
            "photo hot", "trepar", " xoxota", "cu", "buceta", "puta", "gozar", "masturbar", "sirica", "pau duro",
            "tora", "pepeka", "transar", "fuder", "meto a rola", "te comer", "pinto", "porra", "punheta", "incest",
            "boquete", "chupada", "cuz\u00e3o", "clitoris", "vagina", "p\u00eanis", "grupal", "vadia", "vagabunda",
            "safada", "comer cu", "puta", "rola", "senta no meu pau", "dominante", "submisso", "prostitute",
            "perseguida", "suruba", "bacanal", "sexo grupal", "cabe\u00e7a do meu pau", " tora", "estuprar",
            "lamber teu cu", "me deixar molhada", "sentar na sua cara", "sentar na minha cara", "masturba\u00e7\u00e3o",
            "ere\u00e7\u00e3o", "chupar", "cuzinho", "ppk", "xavasca", "olho do teu c\u00fa", "grelinho",
            "pega no meu pau", "bater uma sirica", "bate uma pra mim", "pinta meu \u00fatero",
            "\u0434\u043e\u043b\u0431\u0438\u0442", "\u0438\u0437\u0432\u0440\u0438\u0449\u0435\u043d\u0438\u0435",
            "\u0432\u0438\u0440\u0442", "\u043b\u0438\u0437\u0430\u0442\u044c", "\u043e\u0442\u043b\u0438\u0436\u0443",
            "\u0431\u0443\u0434\u0443 \u0440\u0430\u0431\u043e\u043c",
            "\u0438\u0449\u0443 \u0440\u0430\u0431\u044b\u043d\u044e", "\u0442\u0440\u0430\u0445\u043d\u0443",
            "\u0442\u0440\u0430\u0445\u043d\u0443\u0442\u044c", "\u0442\u0440\u0430\u0445",
            "\u043f\u043e\u0442\u0440\u0430\u0445\u0443\u0448\u043a\u0438", "\u043e\u0442\u0441\u043e\u0441\u0438",
            "\u0441\u043e\u0441\u0430\u0442\u044c", "\u043f\u043e\u0441\u0430\u0441\u044b\u0432\u0430\u0442\u044c",
            "\u0441\u0442\u0440\u0430\u043f\u043e\u043d",
            "\u0441\u0442\u0440\u0430\u043f\u043e\u043d\u0435\u0441\u0441\u0430",
            "\u0440\u043e\u0442 \u0432 \u0440\u043e\u0442", "\u0441\u043a\u0432\u0438\u0440\u0442",
            "\u0444\u0430\u043f", "\u0444\u0430\u043f\u0430\u0442\u044c",
            "\u043e\u0431\u043d\u0430\u0436\u0435\u043d\u043a\u0430", "\u043b\u0435\u0437\u0431\u0438",
            "\u043b\u0435\u0437\u0431\u0430", "\u043b\u0435\u0437\u0431\u0443\u0445\u0430",
            "\u043b\u0435\u0441\u0431\u0443\u0445\u0430", "\u043b\u0435\u0441\u0431\u0430", "\u0431\u0438",
            "\u0433\u0435\u0439", "\u0433\u043e\u043c\u0438\u043a", "\u043f\u0438\u0434\u0440",
            "\u0438\u043f\u0430\u0442\u044c", "\u0438\u043f\u0430\u0442\u044c\u0441\u044f", "\u0441\u0435\u043a\u0441",
            "\u0441\u0435\u043a\u0441\u0438", "\u0431\u0440\u0438\u0442\u0430\u044f \u043a\u0438\u0441\u043a\u0430",
            "\u0445\u043e\u0447\u0443 \u043a\u0438\u0441\u043a\u0443",
            "\u043f\u043e\u0448\u043b\u043e\u0441\u0442\u044c", "\u043f\u043e\u0448\u043b\u0430\u044f",
            "\u0432\u0430\u0433\u0438\u043d\u0430", "\u043f\u0435\u0449\u0435\u0440\u043a\u0430",
            "\u0440\u0430\u043a\u0443\u0448\u043a\u0430", "\u0432\u0430\u0440\u0435\u043d\u0438\u043a",
            "\u043f\u0435\u043b\u044c\u043c\u0435\u043d\u044c",
            "\u043f\u0435\u043b\u044c\u043c\u0435\u0448\u0435\u043a", "\u043a\u043b\u0438\u0442\u043e\u0440",
            "\u0447\u043b\u0435\u043d", "\u0434\u0440\u043e\u0447\u0435\u0440",
            "\u0434\u0440\u043e\u0447\u0438\u0442\u044c", "\u043f\u0435\u0440\u0434\u043e\u043b\u0438\u0442\u044c",
            "\u0448\u043b\u044e\u043f\u043a\u0430", "\u0448\u0430\u043b\u0430\u0432\u0430",
            "\u0448\u0430\u043b\u0430\u0448\u043e\u0432\u043a\u0430", "\u043f\u0435\u0440\u0434\u0430\u043a",
            "\u043f\u0443\u043a\u0430\u043d", "\u0448\u043c\u043e\u043d\u044c\u043a\u0430", "\u0433\u043b\u043e\u043a",
            "\u0437\u0430\u0433\u043b\u043e\u0442", "\u0441\u043e\u0441\u043a\u0438", "\u043f\u043e\u043f\u0435\u0446",
            "\u043f\u043e\u043f\u0447\u0438\u043a", "\u0431\u0438", "\u0431\u0438\u0448\u043a\u0430",
            "\u0431\u0438\u0441\u0435\u043a\u0441\u0443\u0430\u043b", "\u0442\u0440\u0443\u0441\u0438\u043a\u0438",
            "\u043e\u0440\u0435\u0445", "\u0442\u0440\u0443\u0441\u0438\u0448\u043a\u0438",
            "\u0442\u0440\u0443\u0441\u0435\u043b\u044f", "\u0431\u0435\u043b\u044c\u0448\u043a\u043e",
            "\u043a\u0440\u043e\u0441\u0441\u0434\u0440\u0435\u0441\u0441\u0438\u043d\u0433",
            "\u043a\u0440\u043e\u0441\u0434\u0440\u0435\u0441\u0438\u043d\u0433",
            "\u043a\u0440\u043e\u0441\u0434\u0440\u0435\u0441\u0441\u0438\u043d\u0433",
            "\u043a\u0440\u043e\u0441\u0441\u0434\u0440\u0435\u0441\u0438\u043d\u0433",
            "\u043a\u0440\u043e\u0441\u0441\u0434\u0440\u0435\u0441\u0441\u0435\u043d\u0433",
            "\u043a\u0440\u043e\u0441\u0434\u0440\u0435\u0441\u0435\u043d\u0433",
            "\u043a\u0440\u043e\u0441\u0434\u0440\u0435\u0441\u0441\u0435\u043d\u0433",
            "\u043a\u0440\u043e\u0441\u0441\u0434\u0440\u0435\u0441\u0435\u043d\u0433", "\u0430\u043d\u0430\u043b",
            "\u0430\u043d\u0443\u0441", "\u0434\u043e\u043c\u0438\u043d\u0430\u0442\u043e\u0440",
            "\u0434\u0430\u043c\u0438\u043d\u0430\u0442\u043e\u0440",
            "\u0434\u043e\u043c\u0435\u043d\u0430\u0442\u043e\u0440",
            "\u0434\u0430\u043c\u0435\u043d\u0430\u0442\u043e\u0440", "\u0441\u0430\u0431\u0430",
            "\u0438\u0449\u0443 \u043d\u0438\u0436\u043d\u044e\u044e",
            "\u0438\u0449\u0443 \u0432\u0435\u0440\u0445\u043d\u044e\u044e", "\u0432\u044b\u0438\u043f\u0443",
            "\u0432\u044b\u0438\u043f\u0430\u0442\u044c", "\u0432\u044b\u04386\u0443",
            "\u0433\u0440\u0443\u043f\u043f\u043e\u0432\u0443\u0445\u0430", "\u0436\u043c\u0436", "\u043c\u0436\u043c",
            "\u043c\u0438\u043d\u0435\u0442", "\u0437\u0430\u0449\u0435\u043a\u0430\u043d\u043a\u0430",
            "\u0437\u0430\u0449\u0435\u043a\u0430\u043d", "\u0437\u0430\u0449\u0435\u043a\u0430\u043d\u0435\u0446",
            "\u043f\u0438\u0441\u043e\u0441", "\u043f\u0438\u0441\u044f\u043e", "\u0441\u043e\u0441\u044f\u043e",
            "\u044f\u0439\u0446\u0430", "\u043e\u0431\u043b\u0438\u0436\u0443", "\u0435\u043b\u0434\u0430",
            "\u0435\u043b\u0434\u0430\u043a", "\u043a\u0443\u043a\u0430\u043d", "\u044f\u043b\u0434\u0430",
            "\u044f\u043b\u0434\u0430\u043a", "\u0441\u0442\u043e\u044f\u043a",
            "\u0441\u0442\u043e\u044f\u0447\u043e\u043a", "\u0448\u043d\u044e\u043a", "\u0448\u043d\u044f\u0433\u0430",
            "\u043c\u0430\u043d\u0434\u0430", "\u0448\u043a\u0443\u0440\u0430", "\u0448\u043a\u0443\u0440\u043a\u0430",
            "\u0448\u043b\u044e\u0445\u0430", "\u0441\u0430\u0441\u0430\u043b\u043e",
            "\u0441\u043e\u0441\u0430\u043b\u043e", "\u0441\u0430\u0441\u043d\u0430\u044f",
            "\u0441\u0430\u0441\u043d\u044b\u0439", "\u0441\u043e\u0441\u043a\u0430",
            "\u0448\u043f\u0435\u0445\u0430\u0442\u044c\u0441\u044f",
            "\u0448\u043f\u0451\u0445\u0430\u0442\u044c\u0441\u044f",
            "\u0448\u043f\u0438\u043b\u0438\u0441\u0442\u044c",
            "\u0448\u043f\u0438\u043b\u0438\u0442\u044c\u0441\u044f", "\u0437\u0430\u0441\u043e\u0441\u0443",
            "\u0441\u0440\u0430\u043a\u0430\u0442\u0430\u043d",
            "\u043a\u0443\u0440\u0442\u0438\u0437\u0430\u043d\u043a\u0430", "\u0448\u043b\u044c\u0443\u0445\u0430",
            "\u0438\u043d\u0446\u0435\u0441\u0442",
            "\u043f\u043e\u0434\u0447\u0438\u043d\u044f\u0442\u044c\u0441\u044f", "\u0438\u043d\u0442\u0438\u043c",
            "\u0440\u0430\u043a\u043e\u043c", "\u043f\u0438\u0441\u043a\u0430", "\u043f\u0438\u0441\u044c\u043a\u0430",
            "\u043e\u0447\u043a\u043e", "\u0431\u043e\u043b\u0442",
            "\u043c\u043e\u043a\u0440\u043e\u0449\u0435\u043b\u043a\u0430", "\u0442\u0435\u0447\u0451\u0442",
            "\u043f\u043e\u0442\u0435\u043a\u043b\u0430", "\u043f\u0435\u0440\u0434\u0430\u043a", "azz",
            "\u043f\u043e\u0448\u043b", "\u043e\u0431\u043c\u0435\u043d", "\u0432 \u043b\u0441", "naught", "h0rn",
            "horn", "perv", "trade", "exchang", "dom", "sub", "slave", "\u0441\u043e\u0441", "18", "\ud83d\udd1e",
            "\ud83c\udfe9", "\ud83c\udf4c", "\ud83d\udc59", "\ud83c\udf51", "\ud83d\udc45", "\ud83d\udc44",
            "\ud83d\udc8b", "\ud83d\udc9e", "\ud83d\udc8f", "coc", "nude", "nudes", "kink", "erot", "stoner", "3some",
            "threesome", "three some", "jerk", "wank", "beat", "\u0448\u0430\u043b\u0438",
            "\u0448\u0430\u043b\u043e\u0441", "bdsm", "bang", "nasty", "bewb", "slut",
            "\u0438\u0437\u0432\u0440\u0430\u0448", "\u0438\u0437\u0432\u0440\u0430", "cougar", "stoner", "pm me",
            "twerk", "message me", "msg me ", " pm me ", "rate", "\u043f\u043e\u043f\u043a", "\u043c\u0430\u043c\u043a",
            "preg", "breed", "barely legal", " rp ", "\u0434\u044b\u0440\u043e\u0447\u043a", "\u0431\u0434\u0441\u043c",
            "\u0444\u043e\u0442\u043e", "12", "13", "14", "15", "16", "puss", "Jailbate", "Pthc", "Babyshivid",
            "R@ygold", "Hussyfan", "Luliplanet", "Kindercleutje", "King pass", "kdv", "Bibcam", "preteens", "pre-teens",
            "CholdLover", "MAA", "maa", "CG", "CommonGround", "Common Ground");
    /**
     * Requested by requestStoragePermission below API 33; from API 33 the media permissions are
     * requested instead.
     */
    private static final String[] storagePermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Asks for confirmation, then calls the addMod Cloud Code function for modId in the dialogue.
     * The Cancel button reports onFailure, which this callback leaves to CustomCallback, so only
     * OK starts the request.
     */
    public static void showAddModDialog(String name, final String modId, final String dialogue, final Activity activity, final CustomCallback callback) {

        Utils.showConfirmDialog(activity.getString(R.string.title_are_you_sure), activity.getString(R.string.title_are_you_sure) + " " + name + "?", true, activity, new CustomCallback() {
            @Override
            public void onFinished(Object object) {
                super.onFinished(object);

                // With a null modId or dialogue, pressing OK does nothing and callback is never
                // called.
                if (modId != null && dialogue != null) {
                    Map<String, String> params = new HashMap<>();
                    params.put("modId", modId);
                    params.put("dialogue", dialogue);
                    // The progress dialog stays up until the server answers; done dismisses it on
                    // the UI thread for both outcomes.
                    Utils.showNonCancelableProgressDialog(activity);
                    ParseCloud.callFunctionInBackground("addMod", params, new FunctionCallback<Object>() {
                        @Override
                        public void done(Object object, ParseException e) {
                            // callback only hears about success. A failed call closes the progress
                            // dialog without showing an error or calling back.
                            if (e == null) {
                                callback.onFinished("");
                            }
                            Utils.dismissProgressOnUi(activity);
                        }
                    });
                }
            }
        });
    }


    /**
     * Lower-case ISO country codes whose prices getProductPrice halves.
     */
    private static final List countryCodes = Arrays.asList("br", "cl", "co", "eg", "hu", "in", "id", "my", "mx", "ng", "pe", "ph", "pl", "ru", "sa", "za", "th", "tr", "ua", "vn");

    /**
     * phoneToIndex turns the normalized id into a category: -1 for its special number, otherwise
     * an index that the switch maps to a colour. Example: the object id "abc" normalizes to
     * 100001122, and 100001122 / 3344481 truncates to 29, so the colour is cat29.
     */
    public static int getCategoryColor(String phone, Context context) {
        int category = phoneToIndex(normalizeUserId(phone));
        // Falls back to the raw resource id when the category is out of range
        int color = R.color.cat0;
        switch (category) {
            case -1:
                color = context.getResources().getColor(R.color.cat_non);
                break;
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
                break;
        }
        // Special ids override the category color
        if (phone.contains(context.getString(R.string.ad_id))) {
            color = context.getResources().getColor(R.color.cat_admin);
        } else if (phone.contains(context.getString(R.string.rizz_id))) {
            color = context.getResources().getColor(R.color.cat_mod);
        }
        return color;
    }
	/**
	 * Currency code of the last subscription price row read by applySubscriptionDiscount. It is
	 * stored through setSessionToken and returned by getCurrencyCode.
	 */
	private static String sessionToken;

	/**
	 * Runs on the worker thread that onLogoutConfirmed starts, so the UI work at the end is posted
	 * back. The remote and SDK sign-outs share one try block. The local sign-out after that block
	 * runs whatever happened inside it.
	 */
	private static void signOutUser( Activity activity, PrefsRepository prefsRepository) {
		try{
			AntiMessageBus.disconnect();
			ParseUser.logOut();

			new GoogleSignInHelper(activity).signOut();

			FirebaseHelper firebaseHelper = FirebaseHelper.INSTANCE;
			firebaseHelper.removeListeners();
			firebaseHelper.clearToken();

			PubNubHelper.unsubscribeAll(activity);

            // The cached user is still set here because setCurrentUser(null, null) only runs
            // below, so its private channel id can still be read. Without pvtChannelId, the object
            // id is used as the channel.
            if(currentUser!=null){
                String pvtChannelId = currentUser.getString("pvtChannelId");
                if(pvtChannelId == null) pvtChannelId = currentUser.getObjectId();

                if (currentUser.getObjectId() != null)
                    firebaseHelper.unsubscribeFromChannel(pvtChannelId);

            }
		} catch(Exception e){
            // An exception in any step above skips the rest of the block, but not the local
            // clean-up that follows.
            e.printStackTrace();
        }
		Utils.unlinkInstallation();
		Utils.setCurrentUser(null, null);

		prefsRepository.setLoggedIn(false);
		prefsRepository.setUserId("");
		prefsRepository.setProfileLoaded(false);

		// Closes the progress dialog that onLogoutConfirmed opened before starting this thread.
		Utils.dismissProgressOnUi(activity);
		// Posted to the UI thread because this method runs on a worker thread. redirectToLogin
		// opens RegOne marked just_logged_out and finishes the activity.
		activity.runOnUiThread(() -> Utils.redirectToLogin(activity));
	}

	/**
	 * The path of one pushed message. parseMessageJson builds it, or handles a removal or gift
	 * payload and returns null or a gift message. The message is then saved to DBHelper and handed
	 * to the conversation: fetchPhotos for media in the open chat, AsyncMessagePersister
	 * otherwise. With sendAdapterUpdate the dialogue list is told, and a notification follows when
	 * the message belongs to chatId.
	 */
	public static void handleIncomingMessage(final JsonObject json, final Activity activity, final String chatId, final boolean sendAdapterUpdate) {
		final Context context = activity.getApplicationContext();

		Message msg = Utils.parseMessageJson(json, activity);

		boolean hideFlagged = Utils.shouldHideFlagged();
		// Users outside adminIds drop flagged messages before anything is stored; listed admins
		// keep them.
		if(hideFlagged && msg != null && msg.isFlagged()) return;

		if(msg!=null){
			String conversationId = msg.getDialogueId();
			// Marked unread before saving, so the stored copy counts as new.
			msg.setUnread(true);

			// skip a photo that the open conversation already holds
			if(activity instanceof ConversationActivityUtils && msg.getText().equals("[photo]")){
				List<Message> messages = ((ConversationActivityUtils) activity).getMessages();

				final String id = msg.getMessageId();

				if(messages!=null && !messages.isEmpty()){
					for(Message message : messages){
						final String msgId = message.getMessageId();
						if(msgId!=null && msgId.equals(id)){
							// Only a stored copy that already holds its media bytes makes the push
							// redundant. A copy without bytes lets the push through, so the photo
							// can still be fetched.
							if(message.getMediaBytes()!=null){
								return;
							}
						}
					}
				}
			}

			DBHelper.getInstance(context).saveMessage(msg, context);

			final List<Message> messages = new ArrayList<>();
			messages.add(msg);

			String currentId = Utils.getCurrentChatId();

			String txt = msg.getText();
			// Unlike the "[photo]" equality check above, this takes any text starting with either
			// tag, videos included. Media for the open chat goes through fetchPhotos, which asks
			// the server only for the photos DBHelper reports as missing.
			if((txt.startsWith("[photo]") || txt.startsWith("[video]")) && msg.getDialogueId().equals(currentId)){
				final List<Message> messages1 = new ArrayList<>();
				messages1.add(msg);

				fetchPhotos(messages1, activity, msg.getDialogueId());
			} else
				new AsyncMessagePersister(messages, msg.getDialogueId(), true, activity).execute();

			if(sendAdapterUpdate)
				sendDialogueUpdate(context);

			String convId = msg.getDialogueId();

			final String txt1 = msg.getText();
			final String nickName = msg.getSenderName();

			// The notification is raised only for the dialogue named by chatId, and only when a
			// sender name came with the message. A text of exactly "[photo]" is shown as "New
			// Photo".
			if(convId!=null && convId.equals(chatId) && conversationId!=null && nickName!=null)
				NotificationHelperKt.processNotification(context, conversationId, txt1.equals("[photo]") ? "New Photo" : txt1, nickName, msg.getAvatar(), false, false, true, false);
		}
	}

	/**
	 * There is no duplicate check, so an id added twice is held twice; removeIgnoredId removes
	 * copies until none is left. Exceptions are only printed.
	 */
	public static void addIgnoredId(String id){
		try{
			cachedItems.add(id);
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Each entry of R.array.countries has three pipe-separated parts, and the second gets a "+" in
	 * front. For example, "Germany|49|de" gives Country("Germany", "+49", "de"). An entry with
	 * fewer than three parts throws ArrayIndexOutOfBoundsException, which isn't caught here.
	 */
	public static List getCountries(Context context){
        List countries = new ArrayList<>();
        String[] array = context.getResources().getStringArray(R.array.countries);
        for (String s : array) {
            String[] pair = s.split("\\|");
            countries.add(new Country(pair[0], "+" + pair[1], pair[2]));
        }
        return countries;
    }


	/**
	 * Positive-button handler of showConfirmationDialog. The sign-out makes network and SDK calls,
	 * so it runs on a new thread while a non-cancelable progress dialog blocks the screen.
	 */
	private static void onLogoutConfirmed(Activity activity,
										  PrefsRepository prefsRepository,
										  DialogInterface dialog,
										  int which) {
		showNonCancelableProgressDialog(activity);
		new Thread(() -> signOutUser(activity, prefsRepository)).start();
	}

	/**
	 * From API 33, both the image and the video read permission are required, which matches what
	 * requestStoragePermission asks for. Earlier versions check only WRITE_EXTERNAL_STORAGE.
	 */
	public static boolean hasStoragePermission(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			boolean hasImagePermission = context.checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED;
			boolean hasVideoPermission = context.checkSelfPermission(Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED;
			return hasImagePermission && hasVideoPermission;
		} else {
			// For Android 12 and below (SDK < 33)
			return context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		}
	}

	/**
	 * The newest message goes to the end and the oldest falls off the front, so after six calls
	 * items 2 to 6 remain.
	 */
	public static void addRecentMessage(Message obj){
	    selectedItems.add(obj);

	    while (selectedItems.size()>5){
	        selectedItems.remove(0);
        }
    }

	/**
	 * Returns whatever setCurrentDialogueId stored last; null when no chat has set it.
	 */
	public static String getCurrentChatId() {
		return openDialogueId;
	}

	/**
	 * Each code is lowercased only for the name lookup; the Language keeps the code as given. So
	 * "zh_CN" gets the name listed under "zh_cn" but keeps its own code. A code with no listed
	 * name is shown as the code itself.
	 */
	public static List toLanguages(final List list) {
		List languages = new ArrayList<>();

		for(Object obj : list){
			String locale = ((String) obj).toLowerCase();
			String lang = Utils.getLanguageName(locale);
			Language language = new Language(lang, false, (String) obj);

			languages.add(language);

		}

		return languages;
	}

	/**
	 * Resolves the user first from the cache, then from Parse's session; with no user it returns
	 * and callback is never called. Otherwise a worker thread asks fetchMeta to refresh the
	 * signed-in user, which reports back through callback.
	 */
	public static void loadUserAsync(final Activity activity, final CustomCallback callback) {
		if(currentUser == null){
			currentUser = getCurrentParseUser();
		}

		if(currentUser==null){
			return;
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				final String chatUserId = Utils.getCurrentChatId();
				Utils.fetchMeta(chatUserId, activity, currentUser.getObjectId(), callback);
			}
		}).start();
	}

	/**
	 * type selects the form. Types 0 to 3 show a coloured AlertDialog: 0 green for 5 s, 1 red, 2
	 * green and 3 yellow for 2 s each. Any other non-negative type shows the app-colour dialog for
	 * 2 s. A negative type shows a toast, with 500 instead of 2000 as the duration argument for
	 * -2. A null or finishing activity shows nothing.
	 */
	public static void showStatusMessage(final Activity activity, final String message, final int type) {
		if (activity == null || activity.isFinishing()) {
			return;
		}

		activity.runOnUiThread(new Runnable() {
			public void run() {
				int time = 2000;

				if(type > -1){
					int colorBg = activity.getResources().getColor(R.color.appColor);
					int colorText = activity.getResources().getColor(R.color.otherMessage);
					switch(type){
						case 0:
							time = 5000;
							colorText = activity.getResources().getColor(R.color.darkText);
							colorBg = activity.getResources().getColor(R.color.android7green);
							break;
						case 1:
							colorText = activity.getResources().getColor(R.color.darkText);
							colorBg = activity.getResources().getColor(R.color.android7red);
							break;
						case 2:
							colorText = activity.getResources().getColor(R.color.darkText);
							colorBg = activity.getResources().getColor(R.color.android7green);
							break;
						case 3:
							colorText = activity.getResources().getColor(R.color.darkText);
							colorBg = activity.getResources().getColor(R.color.android7yellow);
							break;
						default:break;
					}

					// Each call creates its own dialog, so two quick calls show two dialogs.
					final AlertDialog dialog = new AlertDialog.Builder(activity).create();

					LayoutInflater inflater = activity.getLayoutInflater();
					View dialogLayout = inflater.inflate(R.layout.status_bar_layout, null);
					dialog.setView(dialogLayout);

					TextView textView = (TextView) dialogLayout.findViewById(R.id.notice_label);
					View relativeLayout = (RelativeLayout) dialogLayout.findViewById(R.id.lin_li);

					textView.setText(message);
					textView.setTextColor(colorText);
					relativeLayout.setBackgroundColor(colorBg);
					try{
						// Checked again because the posted runnable can run after the activity
						// started finishing. show() on a finishing activity can throw, and the
						// catch stops that from crashing the app.
						if(!activity.isFinishing() && !dialog.isShowing()){
							dialog.show();

							final int timeout = time;
							// The Handler is created inside runOnUiThread, so the hide runs on the
							// UI thread after time milliseconds.
							new Handler().postDelayed(new Runnable() {
								public void run() {
									dialog.hide();
								}
							}, timeout);
						}
					} catch(final Throwable e){
						e.printStackTrace();
					}
				} else {
					if(type == -2) time = 500;
					Toast toast = Toast.makeText(activity.getApplicationContext(), message, time);
					toast.show();
				}
			}
		});
	}

	/**
	 * Loads the user from Parse's local session only while the cache is empty; a failure leaves
	 * null. Every call also runs isVipExpired, so reading the user can record an expired VIP
	 * status in PrefsRepository.
	 */
	public static ParseUser getCurrentParseUser(){
		if(currentUser == null){
			try{
				currentUser = ParseUser.getCurrentUser();
			} catch(Exception e){
				e.printStackTrace();
			}
		}

		isVipExpired(currentUser);

		return currentUser;
	}

	/**
	 * The general group can't be deleted: a chat with that name skips the dialog and leaveGroup
	 * removes it locally. For other chats, Delete calls deleteChat on the server and Cancel just
	 * closes. Both buttons mark the fragment for a refresh.
	 */
	public static void confirmDelete(final String name, final String currentChatId, final Activity activity, final MainFragment fragment) {
		if (!name.equals(activity.getString(R.string.general))) {
			final AlertDialog dialog;
			dialog = new AlertDialog.Builder(activity).create();

			dialog.setIcon(R.drawable.ic_launcher_beta);
			dialog.setTitle(activity.getString(R.string.delete_dialog_title));
			dialog.setMessage(activity.getString(R.string.delete_dialog_title) + " \"" + name + "\"?");
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.delete), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// needsRefresh is set from the server callback, which deleteChat calls once
					// the outcome is known.
					deleteChat(currentChatId, activity, new CustomCallback() {
						@Override
						public void onFinished(Object results) {
							if(fragment != null) fragment.needsRefresh = true;
						}
					});

					dialog.cancel();
				}
			});
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int which) {
					dialog.hide();
					if(fragment != null) fragment.needsRefresh = true;
				}
			});

			dialog.show();
		} else {
			leaveGroup(currentChatId, activity);
		}
	}

	/**
	 * Re-fetches the signed-in user, then shows the server's "message" field from json as a long
	 * toast. A missing field throws and is logged to Crashlytics instead. With no signed-in user,
	 * nothing is shown.
	 */
	public static void resendConfirmEmail(final Activity activity, final JsonObject json) {
		Utils.loadUserAsync(activity, new CustomCallback() {
			@Override
			public void onFinished(Object results) {
				super.onFinished(results);
				try {
					String message = json.get("message").toString();
					Toast toast = Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_LONG);
					toast.show();
				} catch (Exception e) {
					FirebaseCrashlytics.getInstance().log("Error parsing confirm email response");
					FirebaseCrashlytics.getInstance().recordException(e);
				}
			}

			@Override
			public void onSuccess(Object results) {
				super.onSuccess(results);
				Utils.showStatusMessage(activity, activity.getString(R.string.confirmation_mail_sent_success), 2);
			}
		});
	}

	/**
	 * Logged from a new thread; nothing is sent when the application object isn't MainApplication.
	 */
	public static void logFlurryEvent(final String eventName, final Activity activity) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Application application = activity.getApplication();
					if (application instanceof MainApplication) {
						FlurryAgent.logEvent(eventName);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Prefers the live customChar field of the cached user and caches it. Without user or field it
	 * returns the value stored last, which is false until something sets it.
	 */
	public static boolean isCustomChar() {
		if(currentUser!=null && currentUser.has("customChar")){
			busy = currentUser.getBoolean("customChar");
		}

		return busy;
	}

	/**
	 * Example: ["a", "b", "c"] gives "a,b,c" with no trailing comma; null or empty gives "". Each
	 * item is cast to String, so a non-string item throws ClassCastException.
	 */
	public static String joinWithCommas(List items){
		String out = "";
		if(items!=null && !items.isEmpty()){
			int count = items.size();
			StringBuilder list = new StringBuilder();
			for(int i=0;i<count;++i){
				String s = (String) items.get(i);
				list.append(s);
				if(count > 1 && i < count-1) {
					list.append(",");
				}
			}
			out = list.toString();
		}
		return out;
	}

	/**
	 * Keeps messages the server has accepted (they have an id), plus failed ones whose error
	 * starts with "flood". Every other message without an id is dropped.
	 */
	public static List filterDisplayableMessages(List msgs) {
		List out = new ArrayList<>();
		if(msgs != null){
			for(Object msg : msgs){
				if(((Message) msg).getMessageId() != null || (((Message)msg).getError() != null && ((Message)msg).getError().startsWith("flood"))){
					out.add(msg);
				}
			}
		}

		return out;
	}

	/**
	 * Only reached from handleParseError for activities that implement ConversationActivityUtils,
	 * which the cast needs. Online, a message containing code001 explains VIP and anything else
	 * shows the rules text. Offline, it explains the limited functionality. The positive button
	 * opens the localized user agreement.
	 */
	private static void showParseErrorDialog(final Activity activity, ParseException e) {
		String title = activity.getString(R.string.error);
		String message;

		if(!((ConversationActivityUtils) activity).isOffline()){
			if(e.getMessage().toLowerCase().contains("code001")){
				message = activity.getString(R.string.vip_info);
			} else
				message = activity.getString(R.string.citizen_ensure_rules).replace("[[[APP_NAME]]]", "SampleApp");
		} else {
			message = activity.getString(R.string.limited_functionality);
			title = activity.getString(R.string.title_offline);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(title);
		builder.setMessage(message);

		builder.setNeutralButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		builder.setPositiveButton(activity.getString(R.string.user_agreement_title), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Utils.openWebView("https://www.sampleapp.example/" + KUtilsKt.getRootLocaleCode() + "/useragreement", activity);
			}
		});

		try{
			builder.show();
		} catch (Exception ex){
		    ex.printStackTrace();
        }
	}

	/**
	 * Lower-cased ISO country of the current mobile network, or "" when it can't be read, for
	 * example with no telephony service.
	 */
	public static String getNetworkCountry(Context context) {
		String networkCountry = "";
		try{
			networkCountry = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkCountryIso().toLowerCase();
		} catch (Exception ex){
			ex.printStackTrace();
		}
		return networkCountry;
	}

	/**
	 * Reads misc/<name>.json and returns null on any failure, a short read included.
	 */
	public static JSONObject readAssetJson(String name, Context context) {
		JSONObject result = null;

		try {
			InputStream is = context.getAssets().open("misc/"+name+".json");

			int size = is.available();

			byte[] buffer = new byte[size];

			int bytesReadRequest = is.read(buffer);
			if (bytesReadRequest != size) {
				throw new IOException("Failed to read the entire file");
			}

			String json = new String(buffer, StandardCharsets.UTF_8);
			result = new JSONObject(json);
		} catch (Throwable ex) {
			ex.printStackTrace();
		}

		return result;
	}

	/**
	 * List.remove(Object) drops one occurrence per call, so the loop repeats until none is left.
	 * For example, [a, b, a] loses both a's in two passes. An id that isn't present costs one
	 * remove call that changes nothing.
	 */
	public static void removeIgnoredId(final String id) {
		try {
			do {
				cachedItems.remove(id);
			} while(cachedItems.contains(id));
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Asks the server only for the photo ids DBHelper reports missing for msgs; with none missing,
	 * no request is made. The returned objects go to parseMessagesAsync, with flagged messages
	 * marked suspicious. Alongside them go the ids the server did not return and the texts of the
	 * flagged messages.
	 */
	public static void fetchPhotos(final List msgs, final Activity activity, final String chatId) {
		final List query = DBHelper.getInstance(activity).getMissingPhotoIds(msgs, chatId);
		final List flaggedTexts = getFlaggedMessageTexts(msgs);


		// Built from the local messages before the request, so each returned object can be marked
		// by id.
		final List suspiciousIds = new ArrayList<>();
		for(Object obj : msgs){
			Message message = (Message) obj;
			if(message.isFlagged()){
				suspiciousIds.add(message.getMessageId());
			}
		}

		if(query == null || query.isEmpty()) return;

		final Map<String, Object> params = new HashMap<>();
		params.put("ids", query);
		params.put("v", String.valueOf(Utils.getVersionCode(activity)));
		params.put("androidFlavor", getAndroidFlavor());

		ParseCloud.callFunctionInBackground("getPhotos", params, new FunctionCallback<List<ParseObject>>() {
			@Override
			public void done(List<ParseObject> low, ParseException e) {
				if(e == null){
					if(low != null){
						List lowList = new ArrayList();
						for(ParseObject parseObject : low){
							final String id = parseObject.getObjectId();
							lowList.add(id);

							if(suspiciousIds.contains(id)){
								parseObject.put("suspicious", true);
							}
						}

						// The requested ids minus the returned ones, handed to the parser
						// separately.
						List queryClone = new ArrayList(query);
						queryClone.removeAll(lowList);

						// excludeBlockedMessages fills fields missing from the server objects with
						// values from the local messages that have the same id.
						parseMessagesAsync(Utils.excludeBlockedMessages(low, msgs), chatId, false, activity, queryClone, flaggedTexts, null);
					}
				} else {
					Utils.handleParseError(e, activity);
				}
			}
		});
	}

	/**
	 * Builds a plain-text report with one "label: value" line per probe. It covers build
	 * properties, SDK and app version, GL renderer, whether two fixed directories exist on
	 * external storage, and the Bluetooth address. It also adds the kernel version, the telephony
	 * device id, the network operator, and the signed-in user's name, id and e-mail. Each probe
	 * has its own try, so one failure leaves the rest, and with encrypt the whole text goes
	 * through SecureStuff.encrypt.
	 */
	@SuppressLint("MissingPermission")
	public static String getDeviceInfo(Context ctx, boolean encrypt) {
		String info = "";

		try{
			info += "Build.PRODUCT: "+ Build.PRODUCT + "\n";

			info += "Build.MANUFACTURER: "+ Build.MANUFACTURER + "\n";

			info += "Build.BRAND: "+ Build.BRAND + "\n";

			info += "Build.DEVICE: "+ Build.DEVICE + "\n";

			info += "Build.MODEL: "+ Build.MODEL + "\n";

			info += "Build.HARDWARE: "+ Build.HARDWARE + "\n";

			info += "Build.FINGERPRINT: "+ Build.FINGERPRINT + "\n";

			try{
				info += "android version: "+ Build.VERSION.SDK_INT +"\n";
			} catch (Exception ex) { ex.printStackTrace(); }

			try{
				info += "app version: "+ Utils.getVersionName(ctx) +"\n";
			} catch (Exception ex) { ex.printStackTrace(); }

			try{
				info += "OpenGL renderer: "+ GLES20.glGetString(GLES20.GL_RENDERER) +"\n";
			} catch (Exception ex) { ex.printStackTrace(); }

			String result = "none";

			info += "BstSharedFolder exists: ";
			try {
				result = "false";
				File file = new File(Environment.getExternalStorageDirectory().toString() + File.separatorChar + "windows" + File.separatorChar + "BstSharedFolder");
				if (file.exists()) {
					result = "true";
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				// On failure the exception message is written instead of "false", followed by an
				// extra line break.
				result = ex.getMessage() + "\n";
			}
			info += result+ "\n";

			info += "BigNoxGameHD exists: ";
			try {
				result = "false";
				File file = new File(Environment.getExternalStorageDirectory().toString() + "/BigNoxGameHD");
				if (file.exists()) {
					result = "true";
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				result = ex.getMessage() + "\n";
			}
			info += result+ "\n";

			String bluetoothAdp = "none";
			try{
				bluetoothAdp = BluetoothAdapter.getDefaultAdapter().getAddress();
			} catch(Exception ex){
				ex.printStackTrace();
			}
			info += "Bluetooth adapter: " + bluetoothAdp + "\n";

			String kernelVersion = "null";
			try {
				kernelVersion = System.getProperty("os.version");
			} catch (Exception e) {
				e.printStackTrace();
			}
			info += "Kernel version: " + kernelVersion + "\n";

			String deviceId = "null";
			try {
				TelephonyManager telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
				// Without the phone-state permission, "null" is written instead of the id.
				if (telephonyManager != null && KUtilsKt.hasPhoneStatePermission(ctx)) deviceId = telephonyManager.getDeviceId();
			} catch (Exception e) {
				e.printStackTrace();
			}

			info += "Device id: " + deviceId + "\n";

			String networkOperator = "null";
			try{
				networkOperator = ((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName().toLowerCase();
			} catch (Exception e) {
				e.printStackTrace();
			}
			info += "Network operator: " + networkOperator + "\n";

			if(currentUser != null){
				String username = currentUser.getUsername();
				info += "username: " + username+ "\n";

				final String userId = currentUser.getObjectId();
				info += "userId: " + userId+ "\n";

				final String email = currentUser.getEmail();
				info += "user email: " + email + "\n";

			} else {
				info += "user is null \n";
			}

			if(encrypt){
				info = SecureStuff.encrypt(info);
			}
		} catch(Exception e){
			e.printStackTrace();
		}

		return info;
	}

	/**
	 * Every line goes to logcat at info level under one tag, so filtering on that tag shows all
	 * custom log lines.
	 */
	public static void logDebug(String message){
		Log.i("sampleapp_custom", "\n" + " " + message + " " + "\n");
	}

	// strips Latin, digits, Cyrillic, Greek and some symbols and keeps the first word of what is left
	public static String extractFirstWord(String text){
		// Example: "☀ Bob" loses its letters, leaving "☀" at index 0, which is returned. "Bob ☀ x"
		// also leaves "☀", but it sits at index 4 of the input, so the first character "B" is
		// returned instead.
		String out = text;

		try{
			out = out.replaceAll("[a-zA-Z]", "");
			out = out.replaceAll("[0-9]", "");
			out = out.replaceAll("[А-яЁё]", "");
			out = out.replaceAll("[\\u0370-\\u03ff\\u1f00-\\u1fff]", "");
			out = out.replaceAll("[!@#$%^&*]", "");

			out = out.trim();

			int i = out.indexOf(" ");

			if(i > 0) out = out.substring(0, i).trim();

			// A result found more than three characters into the input is not taken as the first
			// word. A name made only of Latin, digit, Cyrillic or Greek characters falls back to
			// its first character. An empty input makes substring throw, and the catch returns the
			// emptied text.
			if(out.isEmpty() || (text.indexOf(out) > 3 && !text.isEmpty())){
				out = text.substring(0,1);
			}
		} catch (Exception ex){
			ex.printStackTrace();
		}

		return out;
	}

	public static Uri bitmapToUri(final Bitmap bitmapImage, final Activity activity){
		try{
			BitmapFactory.Options option = new BitmapFactory.Options();
			option.inJustDecodeBounds = false;


			Bitmap compatImageBitmap = Bitmap.createScaledBitmap(bitmapImage,bitmapImage.getWidth(), bitmapImage.getHeight(), true);
			File f = new File(activity.getFilesDir(), "Image" + new Random().nextInt() + ".jpeg");

			FileOutputStream fos = activity.openFileOutput(f.getName(),
					Context.MODE_PRIVATE);

			// PNG is lossless, so the quality value 50 has no effect.
			compatImageBitmap.compress(Bitmap.CompressFormat.PNG, 50, fos);
			fos.flush();
			fos.close();

			String pathToFile = f.getAbsolutePath();
			return Uri.fromFile(new File(pathToFile));
		} catch (Exception e){
			e.printStackTrace();
			logDebug("error converting bitmap to uri bitmapToUriConverter");
		} catch (Error e){
			e.printStackTrace();
			logDebug("error converting bitmap to uri bitmapToUriConverter");
		}
		return null;
	}

	/**
	 * buildDeviceId supplies the hashed id; only a null from it would fall back to the raw
	 * ANDROID_ID.
	 */
	public static String getDeviceId(final Context context) {
		String id = buildDeviceId(context);
		if(id==null){
			id = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
		}

		return id;
	}
    public static String sharedText;
    public static boolean sharedFlag;

    /*
     *   generally static variables
     * */

    public static int mode = 1;

    /**
     * The cached signed-in user that most methods read. Both setCurrentUser forms write it.
     * getCurrentParseUser, ensureLoggedIn and prepareMessageLoading fill it from Parse's session
     * when it is empty. clearSession and the sign-out paths set it to null.
     */
    private static ParseUser currentUser = null;
    /**
     * Price in micros of the sp12months subscription, written through setLastMessageRefresh and
     * read by getFifthTimestamp.
     */
    private static long fifthTimestamp;



    /**
     * Reached through showProgressDialog(Activity, String), with the title as sku. On a worker
     * thread it reads the stored "subs" price rows and copies each known product's price in micros
     * into its field. sp1week goes to lastSyncTime, sp1month to endTime, sp3months to
     * lastRefreshTime, sp6months to fourthTimestamp and sp12months to fifthTimestamp. Each row's
     * currency code goes into sessionToken.
     */
    private static void applySubscriptionDiscount(final Activity activity, final String sku) {
    	new Thread(new Runnable() {
            @Override
            public void run() {
                List<PriceObject> objects = DBHelper.getInstance(activity).getPrices("subs");

                for (PriceObject obj : objects) {
                    String productId = obj.getProductId();
                    if (productId == null) continue;

                    // Rows without a product id are skipped above; every other row overwrites the
                    // code, so the last row read wins.
                    Utils.setSessionToken(obj.getCurrencyCode());

                    switch (productId) {
                        case "sp1week":
                            Utils.setLastDialogueRefresh(obj.getPriceMicros());
                            break;
                        case "sp1month":
                            Utils.setLastProfileRefresh(obj.getPriceMicros());
                            break;
                        case "sp3months":
                            Utils.setLastUpdateTime(obj.getPriceMicros());
                            break;
                        case "sp6months":
                            Utils.setLastSendTime(obj.getPriceMicros());
                            break;
                        case "sp12months":
                            Utils.setLastMessageRefresh(obj.getPriceMicros());
                            break;
                    }
                }

                BigDecimal price = Utils.getProductPrice(sku, null);

                try {
                    switch (sku) {
                        case "sp1week":
                            price = Utils.parseLocalizedNumber(Utils.formatCurrency(Utils.getFirstTimestamp(), 0, Utils.getCurrencyCode()));
                            break;
                        case "sp1month":
                            price = Utils.parseLocalizedNumber(Utils.formatCurrency(Utils.getSecondTimestamp(), 0, Utils.getCurrencyCode()));
                            break;
                        case "sp3months":
                            price = Utils.parseLocalizedNumber(Utils.formatCurrency(Utils.getThirdTimestamp(), 0, Utils.getCurrencyCode()));
                            break;
                        case "sp6months":
                            price = Utils.parseLocalizedNumber(Utils.formatCurrency(Utils.getFourthTimestamp(), 0, Utils.getCurrencyCode()));
                            break;
                        case "sp12months":
                            price = Utils.parseLocalizedNumber(Utils.formatCurrency(Utils.getFifthTimestamp(), 0, Utils.getCurrencyCode()));
                            break;
                    }

                    if (Utils.getCurrencyCode() != null && !Utils.getCurrencyCode().isEmpty()) {
                        Utils.getCurrencyCode().toUpperCase();
                    }
                    price.multiply(new BigDecimal("0.7"));

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Same flow as showAddModDialog but with the removeMod function: confirm, progress dialog,
     * server call, then callback on success only. A Cancel press or a null id sends nothing.
     */
    static public void removeModFromChat(final String userName, final String modId, final Activity activity, final String dialogId, final CustomCallback callback) {
        showConfirmDialog(activity.getString(R.string.rem_mod), activity.getString(R.string.rem_mod) + " " + userName + "?", true, activity, new CustomCallback() {
            @Override
            public void onFinished(Object result) {
                super.onFinished(result);
                if (modId == null || dialogId == null)
                    return;

                Map<String, String> params = new HashMap<>();
                params.put("modId", modId);
                params.put("dialogue",dialogId);
                Utils.showNonCancelableProgressDialog(activity);
                ParseCloud.callFunctionInBackground("removeMod", params, new FunctionCallback<Object>() {
                    @Override
                    public void done(final Object s, ParseException e) {
                        if (e == null) {
                            callback.onFinished("");
                        }
                        Utils.dismissProgressOnUi(activity);
                    }
                });
            }
        });
    }

    /**
     * Yes passes the id to BlockHelperKt.blockUser without a callback. Both buttons close the
     * dialog: Yes through the dialog's default button handling, Cancel explicitly.
     */
    static public void showBlockDialog(final String userId, final Activity activity) {
        final AlertDialog dialog = new AlertDialog.Builder(activity).create();
        dialog.setTitle(R.string.block_user);
        dialog.setMessage(activity.getString(R.string.block_user_conf));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                BlockHelperKt.blockUser(userId, activity, null);
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Text is split on whitespace and each token is kept whole, so punctuation attached to an
     * address stays in the result. The domain test ignores case.
     */
    public static List filterAntiEmails(String s) {
        List<String> list = new ArrayList<>();
        String[] arraySpace = s.split("\\s+");

        for (String item: arraySpace) {
            if (item.toLowerCase().contains("@antichat.me") || item.toLowerCase().contains("@antiland.com") ){
                list.add(item);
            }
        }

        return list;
    }

    /**
     * Logs in again with the username lowercased. Only an error whose message mentions both
     * "invalid" and "password" signs the user out and restarts at the login screen. Success and
     * other errors leave everything as it is; the cached user is not updated here.
     */
    public static void logInWithCredentials(String username, final String pw, final Activity activity) {
        ParseUser.logInInBackground(username.toLowerCase(), pw, new LogInCallback() {
            @Override
            public void done(ParseUser user, ParseException e) {
                if (e != null) {
                    String message = e.getMessage().toLowerCase();

                    if (message.contains("invalid") && message.contains("password")) {
                        logOutAndRestart(activity);
                    }
                }
            }
        });
    }

    /**
     * The save result is ignored; linkInstallationToUser is the counterpart that sets the user
     * again.
     */
    public static void unlinkInstallation() {
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        installation.remove("user");
        installation.put("groupPushes", false);

        installation.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {}
        });
    }

    /**
     * From API 34 (the check is "greater than" 33) the broadcast is limited to this package;
     * earlier it goes out implicitly. The other broadcasts in this class follow the same rule.
     */
    static public void bringAppToFront(Activity activity) {
        Intent intent = new Intent("chat.anti.BRING_MF_TOFRONT");
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
            intent.setPackage("chat.anti");
        }
        activity.sendBroadcast(intent);
    }

    /**
     * Sent as androidFlavor with every Cloud Code call made here.
     */
    static public String getAndroidFlavor() {
        return "antichat";
    }

    /**
     * Without saved credentials, this only refreshes the cached user through loadUserAsync. With
     * them it logs in again. On success the user is cached (setCurrentUser may fill the country)
     * and callback gets onFinished. A failed login returns without calling callback.
     */
    static public void autoLogin(final Activity activity, final CustomCallback callback) {
        final PrefsRepository settings = PrefsRepository.getInstance();
        final String username = settings.getUsername();
        final String password = settings.getPassword();


        if (username.isEmpty() || password.isEmpty()) {
            loadUserAsync(activity, callback);
        }
        else {
            ParseUser.logInInBackground(username.toLowerCase(), password, new LogInCallback() {
                @Override
                public void done(ParseUser user, ParseException e) {
                    if (e != null) {
                        return;
                    }

                    setCurrentUser(user, activity);

                    if (callback != null) {
                        callback.onFinished("");
                    }
                }
            });
        }
    }

    /**
     * scaleBitmap recycles its input, so the bitmap passed here can't be used afterwards.
     */
    public static Bitmap scaleBitmapToDefault(Bitmap bitmap) {
        return scaleBitmap(bitmap, Utils.maxImageSize);
    }

    /**
     * Tells listeners, limited to this package from API 34, that the message with objectId has
     * been persisted. A null context sends nothing.
     */
    static public void broadcastMessagePersisted(Context context, String objectId) {
        if(context == null) return;
        Intent intent = new Intent("chat.anti.MESSAGE_PERSISTED");
        intent.putExtra("messageId", objectId);
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
            intent.setPackage("chat.anti");
        }
        context.sendBroadcast(intent);
    }

    /**
     * For a known id the result is a fixed prefix followed by a per-gift suffix. "diamond10" and
     * "100diamonds" put "10X" or "100X" before the diamond suffix. Unknown ids get the prefix
     * alone, and a null id throws NullPointerException in the switch.
     */
    static public String getGiftEmoji(String giftId) {
        String emoji = "\uD83C\uDF81";

        switch (giftId) {
        case "rose":
            emoji += "\uD83C\uDF39";
            break;
        case "heart":
            emoji += "\u2764\uFE0F";
            break;
        case "teddy":
            emoji += "\uD83D\uDC3B";
            break;
        case "diamond":
            emoji += "\uD83D\uDC8E";
            break;
        case "diamond10":
            emoji += "10X\uD83D\uDC8E";
            break;
        case "100diamonds":
            emoji += "100X\uD83D\uDC8E";
            break;
        }

        return emoji;
    }

    /**
     * The flag is stored before the dialog shows, so it counts as shown even if the user dismisses
     * it.
     */
    static public void showConfirmationDialog(final Activity activity) {
        final PrefsRepository settings = PrefsRepository.getInstance();
        settings.setLogoutDialogShown(true);

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(activity.getString(R.string.logout_msg));
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle(activity.getString(R.string.logout));

        builder.setPositiveButton(activity.getString(R.string.yes), (dialog, which) -> onLogoutConfirmed(activity, settings, dialog, which));
        builder.setNegativeButton(activity.getString(R.string.Cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Example with size 800: 1600x1200 becomes 800x600. 1000x2000 first gives 800x1600, which is
     * too tall, so it shrinks to 400x800. Smaller images are scaled up, so 500x400 becomes
     * 800x640.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int size) {
        double w0 = bitmap.getWidth();
        double h0 = bitmap.getHeight();

        // fit the width to size, then shrink both sides if the height exceeds it
        double w1 = size;
        double h1 = h0 * w1 / w0;

        if (h1 > w1) {
            double w2 = w1 * w1 / h1;
            h1 = w1;
            w1 = w2;
        }

        Bitmap bitmap2 = Bitmap.createScaledBitmap(bitmap, (int) w1, (int) h1, true);
        // The source bitmap is recycled, so callers must use only the returned one.
        bitmap.recycle();
        return bitmap2;
    }

    /**
     * AsyncPNMessageCatcher handles the push as an AsyncTask; a failure to start it is only
     * printed.
     */
    static public void catchPushMessage(JsonObject push, Activity activity, String objectId, boolean sameParty) {
        try {
            AsyncPNMessageCatcher catcher = new AsyncPNMessageCatcher(push, activity, objectId, sameParty);
            catcher.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The pattern comes from the "androidURLPatterns" map of the cached Parse config, under
     * "groups" or "profiles", with "{id}" replaced by humanId. A missing config, map or key ends
     * in the catch, which logs to Crashlytics and returns "".
     */
    static public String buildHumanLink(Boolean forGroup, String humanId) {
        String link = "";

        try {
            ParseConfig config = ParseConfig.getCurrentConfig();
            HashMap<String, String> urlPatterns = (HashMap<String, String>) config.get("androidURLPatterns");
            link = forGroup ? urlPatterns.get("groups") : urlPatterns.get("profiles");
            link = link.replace("{id}", humanId);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().log("Error while human link generation");
            FirebaseCrashlytics.getInstance().recordException(e);
            link = "";
        }

        return link;
    }

    /**
     * Builds a per-member action sheet. The founder sees add or remove moderator, depending on the
     * member's role. Users who are neither founder, isAdmin nor listed in adminIds lose every
     * moderation entry. Of the rest, isAdmin users get remove-from-chat without block, and the
     * others get block without remove-from-chat. Show profile and send gift are never hidden here.
     */
    static public void showProfileOptionsDialog(final SProfile profile, final Activity activity, final String dialogId, final String chatOwnerId, final CustomCallback callback, boolean isGroup) {
        final AlertDialog dialog = new AlertDialog.Builder(activity).create();
        final AlertDialog finalDialog = dialog;
        // Without a window the dialog can't be styled, so nothing is shown.
        if (dialog.getWindow() == null) {
            return;
        }

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.setIcon(R.mipmap.ic_launcher);
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.profile_settings_dialog, (ViewGroup) activity.findViewById(R.id.dialog_list_profile_root));

        LinearLayout addModLayout = dialogView.findViewById(R.id.dialog_list_add_mod);
        LinearLayout removeModLayout = dialogView.findViewById(R.id.dialog_list_remove_mod);
        LinearLayout showProfileLayout = dialogView.findViewById(R.id.dialog_list_profile_show_profile);
        LinearLayout blockUserLayout = dialogView.findViewById(R.id.dialog_list_profile_block_user);
        LinearLayout removeFromChatLayout = dialogView.findViewById(R.id.dialog_list_profile_remove_from_chat);
        LinearLayout sendGiftToProfile = dialogView.findViewById(R.id.dialog_list_profile_send_gift);

        boolean isFounder;


        final ParseObject currentUser = Utils.getCurrentParseUser();
        // With no signed-in user, nothing is shown.
        if (currentUser == null)
            return;

        isFounder = chatOwnerId != null && chatOwnerId.equals(currentUser.getObjectId());


        if (isFounder) {
            if (profile.getRole() != null && profile.getRole().equals("moderator")) {
                removeModLayout.setVisibility(View.VISIBLE);
                addModLayout.setVisibility(View.GONE);
            } else {
                removeModLayout.setVisibility(View.GONE);
                addModLayout.setVisibility(View.VISIBLE);
            }
        } else {
            removeModLayout.setVisibility(View.GONE);
            addModLayout.setVisibility(View.GONE);
        }

        boolean isAdmin = currentUser.getBoolean("isAdmin");

        // An isAdmin user who is not the founder reaches the else branch with both moderator
        // entries already hidden above.
        if (!isFounder && !isAdmin && !Utils.adminIds.contains(currentUser.getObjectId())){
            addModLayout.setVisibility(View.GONE);
            removeModLayout.setVisibility(View.GONE);
            blockUserLayout.setVisibility(View.GONE);
            removeFromChatLayout.setVisibility(View.GONE);
        } else {
            if(isAdmin) {
                removeFromChatLayout.setVisibility(View.VISIBLE);
                blockUserLayout.setVisibility(View.GONE);
            } else {
                removeFromChatLayout.setVisibility(View.GONE);
                blockUserLayout.setVisibility(View.VISIBLE);

            }
        }


        showProfileLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openProfile(profile, activity);
                finalDialog.cancel();
            }
        });

        addModLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAddModDialog(profile.getName(), profile.getUserId(), dialogId, activity, callback);
                finalDialog.cancel();
            }
        });

        removeModLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeModFromChat(profile.getName(), profile.getUserId(), activity, dialogId, callback);
                finalDialog.cancel();
            }
        });

        blockUserLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finalDialog.cancel();
                // Blocking runs only for non-admins outside group chats; otherwise the entry just
                // closes the sheet.
                if (!isAdmin && !isGroup) {
                    Utils.showBlockDialog(profile.getUserId(), activity);
                }
            }
        });

        removeFromChatLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finalDialog.cancel();
            }
        });

        sendGiftToProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finalDialog.cancel();
                // The literal "usr_list" ends up in SendGiftActivity's "from" extra.
                Utils.openSendGift(false, dialogId, profile.getUserId(), activity, "usr_list");
            }
        });

        dialog.setView(dialogView);
        dialog.show();

    }

    /**
     * Runs on a new thread. It unlinks the installation, logs out of Parse, clears the cached user
     * and the login flags in PrefsRepository, then replaces the whole task with LoginActivity on
     * the UI thread. Unlike signOutUser, it doesn't disconnect the message bus or the Firebase and
     * PubNub subscriptions. Any exception stops the remaining steps.
     */
    static public void logOutAndRestart(final Activity activity) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    Utils.unlinkInstallation();
                    ParseUser.logOut();
                    Utils.setCurrentUser(null, null);
                    PrefsRepository settings = PrefsRepository.getInstance();
                    settings.setLoggedIn(false);
                    settings.setUserId("");
                    settings.setVerified(false);

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Intent intent = new Intent(activity, LoginActivity.class);
                                // CLEAR_TASK together with NEW_TASK removes every activity of the
                                // task, so back can't return to a signed-in screen.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                activity.finish();
                                activity.startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        t.start();
    }

    /**
     * Whole words are removed, not just the matching part. Every space-separated word that
     * contains a banned entry, ignoring case, is dropped, along with every other occurrence of the
     * same word. For "a b new" where only b contains an entry, the kept words give "a new", and
     * the "new" cut below leaves "a " with its trailing space.
     */
    public static String stripFilteredWords(String message) {
        StringBuilder stringBuilder = new StringBuilder();
        String[] words = message.split(" ");
        List<String> garbage = new ArrayList<>();

        // find garbage;

        for (Object item : bannedWords) {
            String word = ((String) item).toLowerCase();
            // The whole message is checked first, so the word loop only runs for entries that
            // occur somewhere.
            if (message.toLowerCase().contains(word)) {
                for (String w : words) {
                    if (w.toLowerCase().contains(word)) {
                        garbage.add(w);
                    }
                }
            }
        }

        for (String w : words) {
            if (!garbage.contains(w)){
                // Empty words from doubled spaces are kept, so "a  b" keeps its double space.
                stringBuilder.append(w.trim());
                stringBuilder.append(" ");
            }
        }

        StringBuilder s = new StringBuilder(stringBuilder.toString().trim());

        // drop a remaining "new", alone or at the end
        if (s.toString().toLowerCase().equals("new")) {
            s = new StringBuilder();
        }
        // The cut works on the text, not on words, so a last word such as "renew" becomes "re".
        if (s.toString().toLowerCase().endsWith("new")) {
            try {
                s = new StringBuilder(s.substring(0, s.length() - 3));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return s.toString();
    }

    public static List generateAnonymousIds(List userIds) {
        List anonymousIds = new ArrayList();

        for (int h = 0; h < userIds.size(); h++) {
            String s = (String) userIds.get(h);

            if (s != null) {
                s = s.replaceAll("[^0-9]", "");
            }

            StringBuilder builder = new StringBuilder("ui");

            if (s == null) {
                builder = new StringBuilder("none");
            } else {
                String chars = "abcdefghijklmnopqrstuvxywzabcdefghijklmnopqrstuvxywz";

                for (int i = 0; i < s.length(); i++) {
                    try {
                        builder.append(chars.charAt(Integer.parseInt(String.valueOf(s.charAt(i))) + i));
                        final int randomNumberOrigin = 0;
                        final int randomNumberBound = 10;
                        builder.append((int) ((Math.random() * (randomNumberBound - randomNumberOrigin)) + randomNumberOrigin));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            anonymousIds.add(builder.toString());
        }

        return anonymousIds;
    }

    /**
     * False without a cached user; otherwise the emailIsVerified field as last fetched.
     */
    public static boolean isEmailVerified() {
        if (currentUser == null) {
            return false;
        }

        return currentUser.getBoolean("emailIsVerified");
    }

    /**
     * On a worker thread, sets every SDialogue in objects to the opposite of toggleStatus, then
     * calls callback on that same thread. With matters, a non-cancelable progress dialog covers
     * the work and is dismissed on the UI thread after callback returns.
     */
    public static void runBatchOperation(final Activity activity, final List objects, boolean matters, final boolean toggleStatus, final CustomCallback callback) {
        if (matters) {
            showNonCancelableProgressDialog(activity);
        }

        Thread t = new Thread(new Runnable() {
            public void run() {

                for (Object obj: objects) {
                    ((SDialogue) obj).setSelected(!toggleStatus);
                }

                if (callback != null) {
                    callback.onFinished("");
                }

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (matters) {
                            dismissProgressOnUi(activity);
                        }
                    }
                });
            }
        });

        t.start();
    }


    /**
     * Shows a "connecting" dialog and asks the startRandomChat function for a partner, sending the
     * user's last 20 dialogue ids. The answer is either a Dialogues object or a plain map from
     * which one is built. The dialogue is stored for the user, then the dialog is hidden, the chat
     * opened from the local store and the app brought to the front. Errors cancel the dialog and
     * go to handleParseError. A cached user is required.
     */
    public static void startRandomChat(final Activity activity) {
        final DBHelper db = DBHelper.getInstance(activity);
        final AlertDialog dialog = new AlertDialog.Builder(activity).create();
        final AlertDialog finalDialog = dialog;
        dialog.setIcon(R.mipmap.ic_launcher);
        dialog.setTitle(activity.getString(R.string.search_random_chat));
        dialog.setMessage(activity.getString(R.string.connecting));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finalDialog.hide();
            }
        });

        // Sent as myLastChats: up to 20 ids of the user's latest dialogues.
        List recentChats = db.getLastDialogueIds(Utils.currentUser.getObjectId(), 20);

        Map<String, Object> params = new HashMap<>();
        params.put("platform", "android");

        if (recentChats != null) {
            params.put("myLastChats", recentChats);
        }

        try {
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo("chat.anti", 0);
            // appversion is the installed version code; "v" below carries the same value as a
            // string.
            params.put("appversion", pInfo.versionCode);
        } catch (Exception e) {
            e.printStackTrace();
        }

        params.put("v", String.valueOf(getVersionCode(activity)));
        params.put("androidFlavor", Utils.getAndroidFlavor());

        ParseCloud.callFunctionInBackground("startRandomChat", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object map, ParseException e) {
                if (e == null) {
                    boolean proceed = true;
                    ParseObject dialog = null;

                    if (map instanceof ParseObject) {
                        dialog = (ParseObject) map;
                    } else if (map instanceof  HashMap) {
                        HashMap<String, Object> newMap = (HashMap<String, Object>) map;
                        // create dialog on the fly here
                        dialog = new ParseObject("Dialogues");

                        if (newMap.containsKey("guestname")) {
                            dialog.put("guestname", newMap.get("guestname"));
                        }

                        if (newMap.containsKey("guestId")) {
                            dialog.put("guestId", newMap.get("guestId"));
                        }

                        if (newMap.containsKey("acceptRandoms")) {
                            dialog.put("acceptRandoms", newMap.get("acceptRandoms"));
                        }

                        if (newMap.containsKey("avatar")) {
                            dialog.put("guestAvatar", newMap.get("avatar"));
                        }

                        dialog.setObjectId(newMap.get("objectId").toString());
                    } else {
                        proceed = false;
                    }

                    if (proceed && dialog != null) {
                        final String dialogId = dialog.getObjectId();
                        final long timestamp = PrefsRepository.getInstance().getLastUpdateTime();

                        // Defaults fill only missing fields: the client timestamp from
                        // PrefsRepository's last update time, and the current user as founder.
                        if (!dialog.has("updatedAtByClient")) {
                            dialog.put("updatedAtByClient", new Date(timestamp));
                        }

                        if (!dialog.has("founderId")) {
                            dialog.put("founderId", Utils.getCurrentUser().getObjectId());
                        }

                        dialog.put("private", true);

                        // With order true the dialogue is stored for the current user. The
                        // callback runs on hideObjectInBackground's worker thread, which is why
                        // hiding the dialog is posted to the UI thread.
                        Utils.hideObjectInBackground(dialog, activity, true, new CustomCallback() {
                            @Override
                            public void onFinished(Object result) {
                                super.onFinished("");
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (finalDialog.isShowing()) {
                                            finalDialog.hide();
                                        }
                                    }
                                });

                                Utils.openLocalDialogue(dialogId, activity, false);
                                Utils.bringAppToFront(activity);
                            }
                        });
                    }
                } else {
                    try {
                        finalDialog.cancel();
                    } catch (Exception err) {
                        err.printStackTrace();
                    }

                    Utils.handleParseError(e, activity);
                }
            }
        });
        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Prices per gift. Anything unknown, "100diamonds" included, gets 999999999, far above the
     * listed prices.
     */
    public static int getGiftPrice(String gift) {
        int price = 999999999;

        switch (gift) {
        case "rose":
            price = 1000;
            break;
        case "heart":
            price = 5000;
            break;
        case "teddy":
            price = 3000;
            break;
        case "diamond":
            price = 10000;
            break;
        case "diamond10":
            price = 90000;
            break;
        }

        return price;
    }


    /**
     * The neutral button just closes. "Refresh now" reloads through MainSliderActivity.refreshData
     * and does nothing on other screens.
     */
    public static void showRefreshDialog(final Activity activity) {
        final AlertDialog dialog = new AlertDialog.Builder(activity).create();

        dialog.setTitle(activity.getString(R.string.out_of_sync));
        dialog.setMessage(activity.getString(R.string.refreshing));

        dialog.setButton(AlertDialog.BUTTON_NEUTRAL, activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int i) {
                di.cancel();
            }
        });

        dialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(R.string.refresh_now), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (activity instanceof MainSliderActivity) {
                    ((MainSliderActivity) activity).refreshData();
                }
            }
        });

        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }
    public static boolean globalFlag;
    /**
     * getItems and getFixedItems return these same list objects, so every caller shares and can
     * change them.
     */
    public static List items = new ArrayList<>();
    private static final List fixedItems = new ArrayList<>();
    public static String lastState = "none";

    /**
     * Keeps only digits, commas and dots of the text
     */
    public static String keepNumericChars(String text) {
        StringBuilder builder = new StringBuilder();
        for(int i=0;i<text.length();i++) {
            String converted = String.valueOf(text.charAt(i));
            // Used on currency-formatted numbers: with an en-US locale, "$1,500" gives "1,500".
            // The separators stay as the locale wrote them.
            if(converted.matches("[0-9,\\.]")) {
                builder.append(converted);
            }
        }
        return builder.toString();
    }

    /**
     * Keeps only the digits of the text, written as their numeric values
     */
    public static String keepDigitChars(String text) {
        StringBuilder builder = new StringBuilder();
        for(int i=0;i<text.length();i++) {
            char converted = text.charAt(i);
            if(Character.isDigit(converted)) {
                // Character.isDigit also accepts non-ASCII digits, and getNumericValue gives their
                // 0-9 value, so an Arabic-Indic digit comes out as its ASCII digit.
                builder.append(Character.getNumericValue(converted));
            }
        }
        return builder.toString();
    }

    /**
     * Updates the cached permission flags
     */
    public static void updatePermissionFlags(Context context){


        boolean allowReadContacts = context.checkSelfPermission(Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED;

        boolean allowCamera = context.checkSelfPermission(Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;

        boolean allowRecordSound = context.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;

        // From API 33 hasStoragePermission2 is always true, so cameraReady then depends on the
        // camera and the two media permissions.
        boolean allowWriteExternalStorage = hasStoragePermission2(context);
        chatEnabled = allowReadContacts;
        // cameraReady needs camera and storage; chatOpen needs camera, storage and microphone.
        cameraReady = allowCamera && hasStoragePermission(context) && allowWriteExternalStorage;
        chatOpen = allowCamera && hasStoragePermission(context) && allowRecordSound;
    }

    /**
     * IPUtils reports a failure through onSuccess; this logs it and retries after 10 s, with no
     * limit on retries. A String result is the address, which saveDevice stores for the cached
     * user.
     */
    public static void retryIpLookup(final Activity activity) {
        IPUtils.getIpAddress(activity, new CustomCallback() {
            @Override
            public void onSuccess(Object result) {
                Log.i("RETRYING_IPS", "error getting ip");
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Handler() binds to the calling thread's Looper, so this needs a thread
                        // that has one.
                        retryIpLookup(activity);
                    }
                }, 10000);
            }

            @Override
            public void onFinished(Object result) {
                if(result instanceof String)
                    saveDevice((String) result, activity, getCurrentUser());
            }
        });
    }

    /**
     * callback.onFinished means the address is valid or the check was skipped (Google sign-up).
     * callback.onSuccess means the server rejected it twice in a row. A null email calls neither.
     */
    public static void validateEmailWithRetry(final String email,
                                              final Activity activity,
                                              final CustomCallback callback) {

        if(Utils.shouldSkipEmailCheck(activity)) {
            callback.onFinished("");
            return;
        }


        if(email != null) {
            validateEmailRemote(email, new CustomCallback() {
                @Override
                public void onFinished(Object result) {
                    callback.onFinished("");
                }

                @Override
                public void onSuccess(Object result) {

                    // A rejection is retried once before it is reported.
                    validateEmailRemote(email, new CustomCallback() {
                        @Override
                        public void onFinished(Object result) {
                            callback.onFinished("");
                        }

                        @Override
                        public void onSuccess(Object result) {
                            callback.onSuccess("");
                        }
                    });
                }
            });
        }

    }

    /**
     * A successful call of validateEmail is reported as onFinished, and any error, network errors
     * included, as onSuccess; validateEmailWithRetry reads them that way.
     */
    public static void validateEmailRemote(String email, final CustomCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("email", email);

        ParseCloud.callFunctionInBackground("validateEmail", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object object, ParseException e) {
                if(e == null) {
                    callback.onFinished("");
                }
                else {
                    callback.onSuccess("");
                }
            }
        });
    }

    /**
     * The callback runs first. busy is then refreshed from the cached currentUser rather than from
     * the given user, so the cache must be set before calling.
     */
    public static void onUserLoaded(UserCallback callback, ParseUser user) {
        callback.onUserLoaded(user);

        if(currentUser.has("customChar")) {
            busy = currentUser.getBoolean("customChar");
        }
    }

    public static List getItems() {
        return items;
    }

    public static List getFixedItems() {
        return fixedItems;
    }

    /**
     * Collects words that are user links, chat links or web URLs
     */
    public static List extractLinks(String text) {
        List links = new ArrayList<>();
        for (String word : text.split("\\s+")) {
            // The user-link prefix is 30 characters, so 40 means a 10-character id; the chat-link
            // prefix is one character longer, hence 41. A word of a different length can still
            // pass as a web URL.
            boolean isUserLink = word.contains("https://links.app.example?uid=") && word.length() == 40;
            boolean isChatLink = word.contains("https://links.app.example?chat=") && word.length() == 41;
            boolean isWebUrl = Patterns.WEB_URL.matcher(word).matches();
            if (isChatLink || isUserLink || isWebUrl) {
                links.add(word);
            }
        }
        return links;
    }

    /**
     * "logcat -d" dumps the current log and exits; with a non-null ch, only lines containing it
     * are kept. When a user is cached, their id, profile name and the unencrypted device report go
     * before the log. If logcat fails, the log part stays "" but the user part is still added.
     */
    public static String buildLogReport(Context context, Runtime runtime, String ch) {
        String report = "";
        Process process;
        try {
            process = runtime.exec("logcat -d");
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));

            StringBuilder log = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                if(ch == null || line.contains(ch)) {
                    log.append("\n");
                    log.append(line);
                }
            }
            report = "=====LOG DATA BELOW=====\n" + log;
        } catch (Exception e) {
            e.printStackTrace();
        }

        ParseObject currentUser = getCurrentParseUser();
        if(currentUser != null) {
            try {
                String userId = currentUser.getObjectId();
                String userName = currentUser.getString("profileName");
                String deviceData = Utils.getDeviceInfo(context, false);
                String compData = "userId: " + userId + "\n";
                compData += "profileName: " + userName + "\n";
                compData += "device data: " + "\n" + deviceData;
                report = compData + "\n" + report;
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        return report;
    }

    /**
     * Picks the display color of a message
     */
    public static int getMessageColor(Context context, Message message) {
        // Highlighting wins over everything else. A message without text gets the no-text colour;
        // otherwise the palette colour comes from resolveColor.
        int color = resolveColor(message.getColor(), context);
        int baseColor = message.getText() == null ? context.getResources().getColor(R.color.message_no_text) : color;
        return message.isHighlighted() ? context.getResources().getColor(R.color.highlight_message) : baseColor;
    }

    public static List getMessageColors(Context context) {
        String[] colors = context.getResources().getStringArray(R.array.message_colors);
        List colorList = new ArrayList<>();
        for (String color : colors) {
            // Color.parseColor needs "#", so "0xFF8800" becomes "#FF8800".
            if (color.startsWith("0x")) {
                color = "#" + color.substring(2);
            }
            colorList.add(new MessageColor(color, false));
        }
        return colorList;
    }

    /**
     * Both Chinese script codes collapse to "zh"; the Language is changed in place and returned.
     */
    private static Language normalizeLanguage(Language language) {
        String code = language.getCode();
        if(code == null) {
            return language;
        }

        String newCode;

        if(code.equals("zh-Hans") || code.equals("zh-Hant")) {
            newCode = "zh";
        }
        else {
            newCode = code;
        }

        language.setCode(newCode);
        return language;
    }

    /**
     * After normalizeLanguage, "zh-Hans" and "zh-Hant" both read "zh", so only the first enters
     * the list, as Language.Companion.containsLanguage decides. Input order is kept, and
     * expandChineseLocales reverses the collapse.
     */
    public static List normalizeLanguages(List languages) {
        List<Language> normalizedList = new ArrayList<>();
        for (Language language: (List<Language>) languages) {
            Language normalizedLanguage = normalizeLanguage(language);
            if(!Language.Companion.containsLanguage(normalizedList, normalizedLanguage)) {
                normalizedList.add(normalizedLanguage);
            }
        }
        return normalizedList;
    }

    /**
     * Counterpart of unlinkInstallation: points the installation at the cached user with
     * groupPushes off. Without a user nothing changes, and save errors are ignored.
     */
    public static void linkInstallationToUser(Activity activity) {
        activity.getApplicationContext();

        ParseUser currentUser = getCurrentParseUser();

        if (currentUser != null) {
            ParseObject po = ParseInstallation.getCurrentInstallation();

            po.put("user", currentUser);
            po.put("groupPushes", false);


            po.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                }
            });
        }
    }

    /**
     * Texts of the flagged messages in input order; fetchPhotos hands them to the parser.
     */
    public static List getFlaggedMessageTexts(List messages) {

        List<String> flagged = new ArrayList();

        for(Message m: (List<Message>) messages) {

            boolean isFlagged = m.isFlagged();
            String text = m.getText();

            if (isFlagged) {
                flagged.add(text);
            }
        }

        return flagged;
    }

    /**
     * With order true the object is stored for the signed-in user, or skipped when there is none.
     * With false it is stored under the user key "hide". The local pop broadcast and finished
     * always follow, both on the worker thread.
     */
    public static void hideObjectInBackground(final ParseObject object, final Context context, final boolean order, final CustomCallback finished) {

        Thread t = new Thread(new Runnable() {
            public void run() {
                DBHelper db = DBHelper.getInstance(context.getApplicationContext());
                List<ParseObject> data = new ArrayList<>();
                data.add(object);
                String userId = null;

                if(order) {
                    if(getCurrentUser() != null) {
                        userId = getCurrentUser().getObjectId();
                    }
                }
                else {
                    userId = "hide";
                }

                if(userId != null) {
                    db.saveDialogues(data, userId, false, false);
                }

                Utils.sendLocalPopBroadcast(context);

                if(finished != null) {
                    finished.onFinished("");
                }
            }
        });
        t.start();
    }


    /**
     * Only users aged 17 or more are limited: they may send while msgCount is below the config's
     * configS. Example: with configS 10, an adult with count 9 may send and with count 10 may not,
     * while a 16-year-old always may. Without a cached user the answer is true.
     */
    public static boolean canSendMessages() {
        boolean res = true;

        if(currentUser != null) {
            int age = currentUser.getInt("age");
            int count = currentUser.getInt("msgCount");

            // Read from the cached Parse config, so it is the value fetched last.
            int config = ParseConfig.getCurrentConfig().getInt("configS");

            boolean pass = count < config;

            if(age >= 17)
                res = pass;

        }

        return res;
    }

    /**
     * The cached user must be set, but the device row is saved for user. It holds the device id,
     * the address in ips, the address in digit-scrambled form in ids, whether a Bluetooth adapter
     * exists, and the package. Failures are logged and, when context is an Activity, shown through
     * handleParseError.
     */
    public static void saveDevice(String ipAddress, Context context, ParseUser user) {

        if(currentUser == null) {
            FirebaseCrashlytics.getInstance().log("Error saving device. User is null");
            FirebaseCrashlytics.getInstance().recordException(new RegistrationException("User is null"));
            return;
        }

        String deviceId = getDeviceId(context);
        // Only whether an adapter exists is stored, not its address.
        boolean hasBluetooth = BluetoothAdapter.getDefaultAdapter() != null;

        ParseObject object = new ParseObject("Devices");

        object.put("user", user);
        object.put("deviceId", deviceId);
        List<String> ips = new ArrayList();

        ips.add(ipAddress);
        object.put("ips", ips);
        object.put("ids", Utils.generateAnonymousIds(ips));
        object.put("hasBluetooth", hasBluetooth);
        object.put("package", "chat.anti");

        object.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if(e != null) {
                    FirebaseCrashlytics.getInstance().log("Device registration failed for user: " + user.getObjectId());
                    if(context instanceof Activity) {
                        handleParseError(e, (Activity) context);
                    }
                }
                else {
                    FirebaseCrashlytics.getInstance().log("Device registration success for user: " + user.getObjectId());
                }
            }
        });
    }

    /**
     * Without a dialogue, message or violator id, nothing is sent and the callback gets onSuccess
     * at once. Otherwise success calls onFinished and an error calls onSuccess plus
     * handleParseError. The progress dialog closes either way.
     */
    public static void sendComplaint(String dialogueId,
                                     String messageId,
                                     String violatorId,
                                     boolean isPrivateMessage,
                                     String reasonComplaint,
                                     Activity activity,
                                     CustomCallback complaintCallback) {

        if(dialogueId == null || messageId == null || violatorId == null) {
            if(complaintCallback != null) {
                complaintCallback.onSuccess("");
            }

            return;
        }

        showNonCancelableProgressDialog(activity);

        Map<String, Object> params = new HashMap<>();
        params.put("dialogueId", dialogueId);
        params.put("messageId", messageId);
        params.put("violatorId", violatorId);
        params.put("v", String.valueOf(getVersionCode(activity)));
        params.put("private", isPrivateMessage);
        if(reasonComplaint != null) {
            params.put("reason", reasonComplaint);
        }
        params.put("androidFlavor", getAndroidFlavor());

        ParseCloud.callFunctionInBackground("sendComplaint", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object result, ParseException e) {
                if(e == null) {
                    if(complaintCallback != null) {
                        complaintCallback.onFinished("");
                    }
                }
                else {
                    if(complaintCallback != null) {
                        complaintCallback.onSuccess("");
                    }

                    handleParseError(e, activity);
                }
                dismissProgressOnUi(activity);
            }
        });
    }

    /**
     * Shows the karma or coins balance dialog
     */
    public static void showKarmaInfoDialog(final Activity activity, int karma, int spent, String info) {

        // With info "karma" the amounts are labelled as karma and the gift and earn-karma entries
        // show. Any other value labels them as coins and shows the store entry instead.
        String currency = activity.getString(info.equals("karma") ? R.string.karma : R.string.anticoins);
        String title = activity.getString(R.string.error);
        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();

        alertDialog.setIcon(R.mipmap.ic_launcher);
        alertDialog.setTitle(title);

        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.dialog_karma_info, (ViewGroup) activity.findViewById(R.id.karma_dialog_root));

        //Buttons
        final ImageView close = (ImageView) dialogLayout.findViewById(R.id.karma_dialog_close);
        final ImageView earnKarma = (ImageView) dialogLayout.findViewById(R.id.earn_karma_icon);
        final ImageView sendGift = (ImageView) dialogLayout.findViewById(R.id.buy_gift_icon);
        final ImageView store = (ImageView) dialogLayout.findViewById(R.id.go_store_icon);

        //Info text
        final TextView infoText = (TextView) dialogLayout.findViewById(R.id.text);

        final FrameLayout firstItem = (FrameLayout) dialogLayout.findViewById(R.id.buy_gift_item);
        final FrameLayout secondItem = (FrameLayout) dialogLayout.findViewById(R.id.earn_karma_item);
        final FrameLayout joinVip = (FrameLayout) dialogLayout.findViewById(R.id.go_store_item);

        // A zero balance skips this block, so the layout's own text and item visibility stay.
        if(karma!=0) {
            String str  = activity.getString(R.string.karma_balance_info);
            // The template must contain exactly three [[[UPPERCASE]]] placeholders, giving four
            // pieces; with fewer, splitStr[3] throws.
            final String[] splitStr = str.split("\\[\\[\\[[A-Z]+\\]\\]\\]");

            // Formatting with a currency instance and then keeping only digits and separators
            // gives grouped whole numbers. For example, 1500 in en-US becomes "$1,500" and then
            // "1,500".
            NumberFormat numberFormat = NumberFormat.getCurrencyInstance();

            numberFormat.setMaximumFractionDigits(0);

            String karmaValue = keepNumericChars(numberFormat.format(karma));
            String priceValue = keepNumericChars(numberFormat.format(spent));
            String restValue = keepNumericChars(numberFormat.format(karma-spent));

            String mc  = splitStr[0] + "<u> " + karmaValue + currency+ "</u>"
                    + splitStr[1] + "<u> " + priceValue + currency + "</u>"
                    + splitStr[2]  + "<u> "+ restValue + currency + "</u>"
                    + splitStr[3];

            infoText.setText(Html.fromHtml(mc));

            if(info.equals("karma")) {
                firstItem.setVisibility(View.VISIBLE);
                secondItem.setVisibility(View.VISIBLE);
                joinVip.setVisibility(View.GONE);
            }
            else {
                firstItem.setVisibility(View.GONE);
                secondItem.setVisibility(View.GONE);
                joinVip.setVisibility(View.VISIBLE);
            }
        }

        alertDialog.setView(dialogLayout);

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.cancel();
            }
        });

        earnKarma.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsHelper.logEvent("TJ_EARN_KARMA_CLICKED", activity);
                alertDialog.cancel();
                String siteUrl = "https://www.chatsite.example/" + KUtilsKt.getRootLocaleCode() + "/tutorial.htm#karma";
                openWebView(siteUrl, activity);
            }
        });

        sendGift.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(getCurrentUser() != null) {
                    startSendGiftActivity(false, null, getCurrentUser().getObjectId(), activity, true, "nekpop");
                }
                else {
                    showStatusMessage(activity, activity.getString(R.string.ERROR_TRY_LATER), 2);
                }
                alertDialog.cancel();
            }
        });

        store.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the store but leaves the dialog open behind it.
                Intent intent = new Intent(activity, AntiCoinStore.class);
                activity.startActivity(intent);
            }
        });

        try {
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the insufficient karma dialog
     */
    public static void showPurchaseDialog(final Activity activity, int karma, int spent, boolean showUserProfileButton, boolean showUserProfileIcon, String purchaseReason, boolean onlyIntro, final CustomCallback finished) {

        String title = activity.getString(R.string.not_enough_karma);
        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();

        alertDialog.setIcon(R.mipmap.ic_launcher);
        alertDialog.setTitle(title);

        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.dialog_karma_info, (ViewGroup) activity.findViewById(R.id.karma_dialog_root));

        //Buttons
        final ImageView close = (ImageView) dialogLayout.findViewById(R.id.karma_dialog_close);
        final ImageView sendGift = (ImageView) dialogLayout.findViewById(R.id.buy_gift_icon);

        final TextView openUserProfile = (TextView) dialogLayout.findViewById(R.id.open_profile_label);
        final ImageView openUserProfileIcon = (ImageView) dialogLayout.findViewById(R.id.open_profile_icon);


        //Info text
        final TextView infoText = (TextView) dialogLayout.findViewById(R.id.text);

        final FrameLayout firstItem = (FrameLayout) dialogLayout.findViewById(R.id.buy_gift_item);
        final FrameLayout earnMoreKarma = (FrameLayout) dialogLayout.findViewById(R.id.earn_karma_item);
        final FrameLayout userProfileContainer = (FrameLayout) dialogLayout.findViewById(R.id.open_profile_item);

        if(onlyIntro) {
            firstItem.setVisibility(View.GONE);
        }

        if(karma!=0) {
            String str  = activity.getString(R.string.karma_balance_info);
            final String[] splitStr = str.split("\\[\\[\\[[A-Z]+\\]\\]\\]");

            String karmaStr = activity.getString(R.string.karma);

            // With the argument order noted below, this is price minus owned karma, shown as the
            // third value.
            int under = karma - spent;

            if (purchaseReason != null) {
                if (purchaseReason.equals("private")) {
                    splitStr[0] = activity.getString(R.string.purchase_reason_private) + " ";
                }
                else if(purchaseReason.equals("minkarma")) {
                    splitStr[0] = activity.getString(R.string.purchase_reason_min_karma) + " ";
                }
            }


            NumberFormat numberFormat = NumberFormat.getCurrencyInstance();

            numberFormat.setMaximumFractionDigits(0);

            // Callers pass the price first and the owned karma second.
            String karmaValue = keepNumericChars(numberFormat.format(spent));
            String priceValue = keepNumericChars(numberFormat.format(karma));
            String restValue = keepNumericChars(numberFormat.format(under));

            // Here the karma label comes before each number, unlike showKarmaInfoDialog, where the
            // unit follows it.
            String mc  = splitStr[0] + "<u> " + karmaStr + karmaValue + "</u>"
                    + splitStr[1] + "<u> "+ karmaStr + priceValue + "</u>"
                    + splitStr[2]  + "<u> "+ karmaStr + restValue + "</u>"
                    + splitStr[3];

            infoText.setText(Html.fromHtml(mc));
        }

        if(showUserProfileButton) {
            firstItem.setVisibility(View.GONE);
            userProfileContainer.setVisibility(View.VISIBLE);

            if(showUserProfileIcon) {
                openUserProfile.setText(R.string.open_user_profile);
            }

            openUserProfileIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finished.onFinished(1);
                    alertDialog.cancel();
                }
            });
        }

        alertDialog.setView(dialogLayout);

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.cancel();
            }
        });

        earnMoreKarma.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsHelper.logEvent("TJ_EARN_KARMA_CLICKED", activity);
                alertDialog.cancel();
                String siteUrl = "https://www.chatsite.example/" + KUtilsKt.getRootLocaleCode() + "/tutorial.htm#karma";
                openWebView(siteUrl, activity);
            }
        });

        sendGift.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(getCurrentUser() != null) {
                    startSendGiftActivity(false, null, getCurrentUser().getObjectId(), activity, true, "nekpop");
                }
                else {
                    showStatusMessage(activity, activity.getString(R.string.ERROR_TRY_LATER), 2);
                }
                alertDialog.cancel();
            }
        });

        try {
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the insufficient karma dialog with the given reason
     */
    public static void showKarmaNotice(Activity activity, int karma, int spent, String purchaseReason) {
        showPurchaseDialog(activity, karma, spent, false, false, purchaseReason, false, null);
    }

    /**
     * handleParseError calls this with 0 and 0, so the layout's default text stays.
     */
    public static void showKarmaNoticeWithFlag(Activity activity, int karma, int spent, boolean onlyIntro) {
        showPurchaseDialog(activity, karma, spent, false, false, null, onlyIntro, null);
    }

    /**
     * Sends the stored purchase receipts to the server
     */
    public static void sendReceiptsToServer(final Activity activity) {
        // On a worker thread, the receipts stored by DBHelper are sent to the sendReceipts
        // function, headed by the user id when one is cached. The outcome is shown as a status
        // message.
        Thread t = new Thread(new Runnable() {
            public void run() {
                String receipts = DBHelper.getInstance(activity).getReceipts();

                if(receipts == null || receipts.isEmpty()) {
                    showStatusMessage(activity, "no receipts found", 1);
                    return;
                }


                ParseObject currentUser = getCurrentParseUser();

                if(currentUser != null) {
                    receipts = "user: " + currentUser.getObjectId() + "\n\n" + receipts;
                }

                showNonCancelableProgressDialog(activity);

                Map<String, Object> params = new HashMap<>();
                params.put("data", receipts);
                params.put("androidFlavor", getAndroidFlavor());

                ParseCloud.callFunctionInBackground("sendReceipts", params, new FunctionCallback<Object>() {
                    @Override
                    public void done(Object result, ParseException e) {
                        if(e == null) {
                            showStatusMessage(activity, "OK", 1);
                        }
                        else {
                            showStatusMessage(activity, activity.getString(R.string.ERROR_TRY_LATER), 1);
                        }
                        dismissProgressOnUi(activity);
                    }
                });
            }
        });
        t.start();
    }

    /**
     * A product is required; receipt data and order id are sent only when present. Success comes
     * back as onFinished(""), a failure as onSuccess with the ParseException.
     */
    public static void processGiftPurchase(final Activity activity, final Gift gift, final CustomCallback callback) {
        Log.i("purchases_test", "processSendingGift called");
        if(gift.getProduct() == null) return;

        Map<String, Object> params = new HashMap<>();
        params.put("product", gift.getProduct());
        params.put("v", String.valueOf(getVersionCode(activity)));
        if(gift.getReceiptData() != null) {
            params.put("receiptData", gift.getReceiptData());
        }
        params.put("androidFlavor", getAndroidFlavor());
        if(gift.getOrderId() != null) {
            params.put("orderId", gift.getOrderId());
        }

        Log.i("purchases_test", "making purchase "+gift.getProduct());

        ParseCloud.callFunctionInBackground("purchaseAntiTokens", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object result, ParseException e) {
                if(e == null) {
                    if(callback != null) {
                        callback.onFinished("");
                    }
                }
                else {
                    if(callback != null) {
                        callback.onSuccess(e);
                    }
                }
            }
        });
    }

    /**
     * Example: "abcdef" passes. "12345" fails on length, and "123456" as digits only. Six spaces
     * fail as blank, and the four listed common passwords also fail. The blank check is reached
     * only by whitespace-only text at least six characters long.
     */
    public static boolean isStrongPassword(String password) {
        if(password == null || password.isEmpty())
            return false;
        else if(password.length() < 6)
            return false;
        else if(isDigitsOnly(password))
            return false;
        else if(isBlank(password))
            return false;
        else if(password.equals("123456") || password.equals("password") || password.equals("12345678") || password.equals("qwerty"))
            return false;

        return true;
    }

    public static boolean isValidEmail(String target) {
        return !TextUtils.isEmpty(target) && android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    public static boolean isValidUsername(String target) {
        // Letters, digits and underscores only, and not all digits: "user_1" passes, while "12345"
        // and "user-1" fail. An empty string fails the pattern.
        return target.matches("[A-Za-z0-9_]+") && keepDigitChars(target).length() != target.length();
    }

    /**
     * Picks the exclusive, premium or regular avatar of the user
     */
    public static int getAvatarId(ParseUser user) {
        // Example: a VIP with avatar 3 and premiumAvatar 12 gets 12; with exclusiveAvatar 7 as
        // well, the result is 7. An exclusiveAvatar of 0 counts as none.
        int avatar = user.getInt("avatar");
        int regularAvatar = user.getBoolean("isVIP") && user.has("premiumAvatar") ? user.getInt("premiumAvatar") : avatar;
        return user.has("exclusiveAvatar") && user.getInt("exclusiveAvatar") != 0 ? user.getInt("exclusiveAvatar") : regularAvatar;
    }

    /**
     * Checks if the VIP status of the user has expired and stores the result
     */
    public static boolean isVipExpired(ParseUser user) {
        // Only expiry is recorded: once the flag is true, nothing here sets it back. Users without
        // vipExpDate count as not expired.
        if (user != null) {
            Date expirationDate = user.getDate("vipExpDate");
            Date now = new Date();
            if (expirationDate != null && now.getTime() > expirationDate.getTime()) {
                PrefsRepository.getInstance().setVipExpired(true);
                return true;
            }
        }
        return false;
    }
    public static boolean statusFlag;
    private static long startTimestamp;
    private static long endTimestamp;

    /**
     * A chat parameter wins over a uid parameter; with neither, nothing is sent. The Cloud Code
     * call is fire-and-forget. Example: "?chat=X&uid=Y" sends referrerGroupId X.
     */
    public static void setReferrerFromUrl(String referrerUrl) {
        if (referrerUrl != null && !referrerUrl.isEmpty()) {
            Uri data = Uri.parse(referrerUrl);

            String pageId = data.getQueryParameter("chat");
            String userId = data.getQueryParameter("uid");

            String key, value;
            if (pageId != null) {
                key = "referrerGroupId";
                value = pageId;
            } else if (userId != null) {
                key = "referrerId";
                value = userId;
            } else {
                return;
            }

            HashMap<String, String> params = new HashMap<>();
            params.put(key, value);

            ParseCloud.callFunctionInBackground("v1:user.setReferrer", params);
        }

    }

    @SuppressWarnings("ConstantConditions")
    public static void showConfirmDialog(String title, String text, final boolean cancellable, final Activity activity, final CustomCallback callback) {
        final AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        if (title != null)
            alertDialog.setTitle(title);
        if (text != null) {
            if (text.equals("[photo]"))
                text = "New Photo";
            if (text.equals("[video]"))
                text = "New Video";
            alertDialog.setMessage(text);
        }
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (callback != null)
                    callback.onFinished("");
            }
        });

        if (cancellable) {
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (callback != null)
                        callback.onFailure("");
                }
            });
        }

        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (callback != null)
                    callback.onFinished("");
            }
        });

        try {
            if (!activity.isFinishing())
                alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    /**
     * Both ends are included: (1, 3) returns 1, 2 or 3, since Math.random() stays below 1. With
     * max below min the result falls outside both bounds.
     */
    public static int randomInRange(int min, int max) {
        return min + (int) (Math.random() * ((max - min) + 1));
    }

    /**
     * A string counts as blank when it holds nothing but whitespace.
     */
    public static boolean isBlank(String str) {
        str = str.trim();
        return str.isEmpty();
    }
    /**
     * Called by handleParseError for invalid sessions. With stored credentials it tries a silent
     * re-login, after which only a wrong password signs the user out. Without them it signs out at
     * once.
     */
    public static void restoreSession(Activity activity) {
        if (activity != null) {
            PrefsRepository prefs = PrefsRepository.getInstance();
            String username = prefs.getUsername();
            String password = prefs.getPassword();

            if (!username.isEmpty() && !password.isEmpty()) {
                logInWithCredentials(username, password, activity);
            } else {
                logOutAndRestart(activity);
            }
        }
    }

    /**
     * Entries are trimmed first, so one written with spaces around it matches anywhere in the
     * text. A null message is never blocked.
     */
    public static boolean containsBlockedWord(String message) {
        if (message != null) {
            for (String pattern : (List<String>) bannedWords) {
                pattern = pattern.toLowerCase().trim();
                if (message.toLowerCase().contains(pattern)) {
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * A random UUID string is 36 characters. A limit of 0, or of 36 and above, returns it whole; 8
     * returns its first eight hex digits.
     */
    public static String randomId(int limit) {
        String id = UUID.randomUUID().toString();
        if (limit != 0 && limit < id.length())
            id = id.substring(0, limit);
        return id;
    }

    public static void openDialogue(SDialogue d, Activity activity) {
        dismissProgressOnUi(activity);
        startConversation(d, activity, false, false);
    }
    public static void setCurrentDialogueId(String dialogueId) {
        openDialogueId = dialogueId;
    }

    /**
     * Copies only receiver, antiFlood, message, dialogue and photo into a fresh Messages object
     * with no id, so saving it creates a new row.
     */
    public static ParseObject buildMessageObject(ParseObject item) {
        String receiver = item.getString("receiver");
        boolean antiFlood = item.getBoolean("antiFlood");
        String message = item.getString("message");
        String dialogue = item.getString("dialogue");
        ParseFile photo = item.getParseFile("photo");

        final ParseObject newItem = new ParseObject("Messages");
        newItem.put("receiver", receiver);
        newItem.put("antiFlood", antiFlood);
        newItem.put("message", message);
        newItem.put("dialogue", dialogue);
        if (photo != null)
            newItem.put("photo", photo);
        return newItem;
    }

    /**
     * pixels is the corner radius. The grey rounded rectangle acts as a mask: SRC_IN keeps source
     * pixels only where it was drawn, leaving the corners transparent. The input bitmap isn't
     * recycled.
     */
    public static Bitmap roundBitmap(Bitmap bitmap, int pixels) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        try {
            final int color = 0xff424242;
            final Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            final RectF rectF = new RectF(rect);
            final float roundPx = pixels;

            paint.setAntiAlias(true);
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(color);
            canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, rect, rect, paint);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return output;

    }

    /**
     * Copies the dialogue's fields into the ConversationActivity extras. For a private chat
     * (privateChat 1), the signed-in user's side decides acceptRandoms. The guest value is used
     * when the user is the guest, and the founder value when they are the founder; the founder
     * value wins if both match. Other chats reset acceptRandoms to 0. Failures are only printed,
     * and nothing opens.
     */
    public static void startConversation(SDialogue dialogue, Activity activity, boolean fromTopChats, boolean fromNotification) {
        try {
            String guestName = KUtilsKt.replaceRestroomEmoji(dialogue.getTitle());
            String founderName = dialogue.getFounderName();
            String dialogueId = dialogue.getDialogueId();
            String founderUserName = KUtilsKt.stripLeadingSymbols(dialogue.getFounderName());
            String guestId = dialogue.getGuestId();
            String founderId = dialogue.getFounderId();
            int acceptRandomsValue = dialogue.getAcceptRandoms();
            boolean incognito = dialogue.isSecret();
            int publicNumber = dialogue.getPublicFlag();
            int privateNumber = dialogue.getPrivateChat();

            if (privateNumber == 1 && currentUser != null) {
                try {
                   String currentUserId = currentUser.getObjectId();
                   int guestAcceptRandoms = dialogue.getGuestAcceptRandoms();
                   int founderAcceptRandoms = dialogue.getFounderAcceptRandoms();
                   int userAcceptRandoms = 0;
                   if ((guestId != null && guestId.equals(currentUserId)))
                       userAcceptRandoms = guestAcceptRandoms;
                   if ((founderId != null && founderId.equals(currentUserId)))
                       userAcceptRandoms = founderAcceptRandoms;
                   setAcceptRandoms(userAcceptRandoms);
               } catch (Exception e) {
                   e.printStackTrace();
               }
          } else {
               setAcceptRandoms(0);
            }

            Intent intent = new Intent(activity, ConversationActivity.class);
            intent.putExtra("new_dialogue", false);
            intent.putExtra("guestname", guestName);
            intent.putExtra("public", publicNumber);
            intent.putExtra("private", privateNumber);
            intent.putExtra("founder", founderName);
            intent.putExtra("guestId", guestId);
            intent.putExtra("founderId", founderId);
            intent.putExtra("foundername", founderUserName);
            intent.putExtra("dialogueId", dialogueId);
            intent.putExtra("from_top_chats", fromTopChats);
            intent.putExtra("acceptRandoms", acceptRandomsValue);
            intent.putExtra("secret", incognito);
            intent.putExtra("from_notification", fromNotification);
            if (dialogue.isIgnoreFlood())
                intent.putExtra("ignoreFlood", true);
            intent.putExtra("isJoined", dialogue.isJoined());
            activity.startActivity(intent);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Stores the user and, when it has no country yet, fills the country from the mobile network
     * and saves in the background. A finishing activity or an empty network country skips that
     * step.
     */
    public static void setCurrentUser(ParseUser currentUser, Activity a) {
        Utils.currentUser = currentUser;
        if (currentUser != null && countryCode != null && !currentUser.has("country") && (a != null && !a.isFinishing())) {
            String networkCountryCode = Utils.getNetworkCountry(a);
            if (networkCountryCode != null && !networkCountryCode.isEmpty()) {
                currentUser.put("country", networkCountryCode);
                currentUser.saveInBackground();
            }
        }
    }
    public static int countUnread(List messages) {
        int count = 0;
        for (Message m : (List<Message>) messages) {
            if (!m.isRead())
                count++;
        }
        return count;
    }

    public static SpannableString toSpannableWithSpace(String text) {
        return new SpannableString(text + " ");
    }

    /**
     * The profile is read from the local store only, on a worker thread. A missing profile, or one
     * without a user id, opens nothing.
     */
    public static void openProfileInBackground(final String userId, final Activity activity) {
        showProgressDialog(activity, true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final SProfile profile = DBHelper.getInstance(activity).getProfile(userId);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showProgressDialog(activity, false);
                        if (profile != null && profile.getUserId() != null)
                            openProfile(profile, activity);
                    }
                });
            }
        }).start();
    }
    public static void setBusy(boolean busy) {
        Utils.busy = busy;
    }

    // Draws both avatars and the gift icon onto the "gift sent" background
    private static byte[] buildGiftImage(String gift, String iconId, String iconId2, Context context, Activity activity, String hats, String hats2) {
        // Stays null when anything fails; mergeMessages then keeps the gift without an image.
        byte[] blob = null;
        try {
            // diamond10 reuses the single diamond icon.
            if(gift.equals("diamond10")) {
                gift = "diamond";
            }

            // Bitmaps are loaded with the inverse of the screen density as their scale.
            float ratio = 1 / context.getResources().getDisplayMetrics().density;

            final List tempList = parseAccessoryString(hats);
            Bitmap avatarBackground = AccessoryUtilsKt.buildAvatarBitmap(Integer.parseInt(iconId), null,
                    activity, ratio, 1, tempList);
            final List tempList2 = parseAccessoryString(hats2);
            Bitmap avatarBackground2 = AccessoryUtilsKt.buildAvatarBitmap(Integer.parseInt(iconId2), null,
                    activity, ratio, 1, tempList2);

            Bitmap iconBitmap = BitmapUtilsKt.loadRawBitmap("gift_" + gift, context, ratio);
            Bitmap attackBitmap = BitmapUtilsKt.loadRawBitmap("gift_sent", context, ratio);
            Bitmap bitmap = attackBitmap.copy(Bitmap.Config.ARGB_8888, true);

            int bitmapHeight = bitmap.getHeight();
            int bitmapWidth = bitmap.getWidth();

            int iconBackgroundHeight = avatarBackground.getHeight();
            int iconBackgroundWidth = avatarBackground.getWidth();

            int iconBackground2Height = avatarBackground2.getHeight();
            int iconBackground2Width = avatarBackground2.getWidth();

            int iconHeight = iconBitmap.getHeight();
            int iconWidth = iconBitmap.getWidth();

            Canvas canvas = new Canvas(bitmap);
            try {
                // The first avatar sits a tenth of its width from the left edge and the second
                // mirrors it on the right, both centred vertically. The gift icon is centred
                // horizontally with its top at about a sixth of its own height; a 120 px icon
                // gives 60 - 40 = 20.
                canvas.drawBitmap(avatarBackground, (iconBackgroundWidth / 10), bitmapHeight / 2 - iconBackgroundHeight / 2, null);
                canvas.drawBitmap(avatarBackground2, bitmapWidth - iconBackground2Width - (iconBackground2Width / 10), bitmapHeight / 2 - iconBackground2Height / 2, null);
                canvas.drawBitmap(iconBitmap, bitmapWidth / 2 - iconWidth / 2, iconHeight / 2 - iconHeight / 3, null);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            boolean amoledTheme = false;
            try {
                String theme = PrefsRepository.getInstance().getTheme();
                amoledTheme = (theme.equals(context.getString(R.string.amoled)));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The AMOLED theme gets PNG; other themes get JPEG at quality 50.
            if (amoledTheme) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 50, bos);
            } else {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, bos);
            }

            blob = bos.toByteArray();
            attackBitmap.recycle();
            iconBitmap.recycle();
            bitmap.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return blob;
    }

    /**
     * Pads the hex form to eight digits and puts a dash after every four, counting from the right.
     * 255 gives "0000-00ff", and a negative hash such as -1 gives "ffff-ffff", because toHexString
     * writes the two's-complement bits.
     */
    public static String formatHexWithDashes(int decimalNumber) {
        StringBuilder builder = new StringBuilder();
        String hexNumber = Integer.toHexString(decimalNumber);
        char[] zeros = new char[8 - hexNumber.length()];
        Arrays.fill(zeros, '0');
        hexNumber = new String(zeros) + hexNumber;
        int cpt = 0;
        for (int i = hexNumber.length() - 1; i >= 0; i--) {
            cpt++;
            builder.insert(0, hexNumber.charAt(i));
            if (cpt == 4) {
                builder.insert(0, "-");
                cpt = 0;
            }
        }
        if (builder.toString().startsWith("-"))
            return builder.substring(1, builder.length());
        return builder.toString();
    }

    /**
     * Opens the profile only when the member's rating passes KUtilsKt.hasMinRating; otherwise the
     * minimum-karma message is shown.
     */
    public static void openProfile(SProfile parseProfile, Activity activity) {
        int karma = parseProfile.getRating();
        if (KUtilsKt.hasMinRating(karma)) {
            String profileId = parseProfile.getUserId();
            KUtilsKt.openProfile(activity, profileId, parseProfile.getAvatar(), false);
        } else
            KUtilsKt.showMinKarmaMessage(activity, karma);

    }

    public static void broadcastDialogueId(String dialogueId, Context context) {
        Intent intent = new Intent("chat.anti.CONV_SET_ID");
        intent.putExtra("dialogueId", dialogueId);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU)
            intent.setPackage("chat.anti");
        context.sendBroadcast(intent);
    }
    /**
     * "abcdefghij" with 8 gives "abcde...", eight characters in all. maxLength must be at least 3
     * whenever the input is longer.
     */
    public static String ellipsize(String input, int maxLength) {
        String ellip = "...";
        if (input.length() <= maxLength)
            return input;
        return input.substring(0, maxLength - ellip.length()) + ellip;
    }

    /**
     * A value that isn't a List, or a missing column, gives "".
     */
    public static String readListField(ParseObject user, String columnName) {
        String value = "";
        try {
            final Object obj = user.get(columnName);
            if (obj instanceof List) {
                value = joinWithCommas((List) obj);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }
    /**
     * The body holds the user's profile link when a user is cached; the mail app opens through
     * ACTION_VIEW on a mailto Uri.
     */
    public static void sendEmail(String email, Activity activity) {
        ParseObject me = getCurrentParseUser();
        String body = "";
        if (me != null) {
            String objectId = me.getObjectId();
            String link = KUtilsKt.buildProfileUrl(objectId);
            body = "My link: " + link + "\n\n\n\n";
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        String uriText = "mailto:" + email +
                "?body=" + body;
        Uri uri = Uri.parse(uriText);

        intent.setData(uri);
        activity.startActivity(intent);
    }
    /**
     * Only displayName matters: "" becomes "_", while null and any other value pass through.
     */
    public static String placeholderIfEmpty(String columnName, String coinsLeft, boolean coinsLeftChanged, String displayName, String objectId) {
        if (displayName != null && displayName.isEmpty())
            return "_";
        return displayName;
    }
    public static List decodeStrings(List arr) {
        List<String> decodedStrings = new ArrayList<>();
        for (String key : (List<String>) arr)
            decodedStrings.add(SecureStuff.decode(key));
        return decodedStrings;
    }
    /**
     * Returns the shared fixed-size list itself.
     */
    public static List getSharedList() {
        return supportedLanguages;
    }

    /**
     * Web-view links open in WebViewActivity. App links with a target id open a profile: profile
     * links from the local store only, other targets through ProfileView. App links without a
     * target go to a chooser. Other links and null do nothing.
     */
    public static void handleLink(String url, Activity activity) {
        if (url == null)
            return;
        if (UrlHelper.INSTANCE.isWebViewLink(url)) {
            openWebView(url, activity);
        } else if (UrlHelper.INSTANCE.isAppLink(url)) {
            if (UrlHelper.INSTANCE.hasTargetId(url) && UrlHelper.INSTANCE.isProfileLink(url)) {
                String userId = UrlHelper.INSTANCE.extractTargetId(url);
                openProfileInBackground(userId, activity);
            } else if (UrlHelper.INSTANCE.hasTargetId(url)) {
                String userId = UrlHelper.INSTANCE.extractTargetId(url);
                Intent intent = new Intent(activity, ProfileView.class);
                intent.putExtra("userId", userId);
                activity.startActivity(intent);
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                activity.startActivity(Intent.createChooser(intent, url));
            }
        }
    }

    public static void setAcceptRandoms(int acceptRandoms) {
        Utils.acceptRandoms = acceptRandoms;
    }

    static String getCurrencyCode() {
        return sessionToken;
    }
    /**
     * True only when the file was actually deleted; a missing file or any failure gives false.
     */
    public static boolean deleteFile(String path) {
        try {
            File file = new File(path);
            return file.delete();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } catch ( Throwable ex ) {
            Log.i("AC_CUSTOM_LOGGING", "Utils.deleteFile()");
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Example: "   " trims to an empty first word, so its first character " " is kept. "John"
     * gives "J", because extractFirstWord drops Latin letters and falls back to the first
     * character.
     */
    public static String sanitizeName(String name) {
        try {
            String firstWord = extractFirstWord(name.trim());

            if (firstWord.isEmpty() && !name.isEmpty()) {
                name = name.substring(0, 1);
            } else {
                name = firstWord;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return name;
    }
    public static void openUrl(String url, Activity a) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        a.startActivity(browserIntent);
    }

    public static void showKeyboard(View view, Activity activity) {
        try {
            view.requestFocus();
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike getCurrentParseUser, this doesn't load from Parse when the cache is empty.
     */
    public static ParseUser getCurrentUser() {
        return currentUser;
    }

    /**
     * Leaves the group only locally: it is removed from the user's store and the dialogue list is
     * told. On the group-info screen, the user is sent back to MainSliderActivity. Without a
     * cached user nothing happens.
     */
    public static void leaveGroup(String groupId, Activity activity) {
        if (currentUser != null) {
            String objectId = currentUser.getObjectId();
            DBHelper dbHelper = DBHelper.getInstance(activity);
            dbHelper.leaveGroup(groupId, objectId);

            sendLocalPopBroadcast(activity);
            if (activity instanceof GroupInfoActivity) {
                activity.finish();
                Intent intent = new Intent(activity, MainSliderActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
            }
        }
    }

    /**
     * Prices are in euros; unknown skus give 0 and a null sku throws. In the listed countries the
     * price is halved exactly: 6.99 becomes 3.495. Halving any decimal terminates, so
     * BigDecimal.divide doesn't throw.
     */
    public static BigDecimal getProductPrice(String sku, String countryCode) {
        BigDecimal priceInEUR = new BigDecimal(0);

        boolean match = false;
        if (countryCode != null) {
            try {
                match = countryCodes.contains(countryCode.toLowerCase());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        switch (sku) {
            case "sp1week":
                priceInEUR = new BigDecimal("3.49");
                break;
            case "sp1month":
                priceInEUR = new BigDecimal("6.99");
                break;
            case "sp3months":
                priceInEUR = new BigDecimal("17.49");
                break;
            case "sp6months":
                priceInEUR = new BigDecimal("44.49");
                break;
            case "sp12months":
                priceInEUR = new BigDecimal("55.99");
                break;
            case "diamond":
                priceInEUR = new BigDecimal("6.99");
                break;
            case "diamond10":
                priceInEUR = new BigDecimal("62.99");
                break;
            case "rose":
                priceInEUR = new BigDecimal("0.69");
                break;
            case "heart":
                priceInEUR = new BigDecimal("3.49");
                break;
            case "teddy":
                priceInEUR = new BigDecimal("2.09");
                break;
        }

        if (match)
            priceInEUR = priceInEUR.divide(new BigDecimal(2));
        return priceInEUR;
    }

    /**
     * Links take priority over e-mail addresses. A single link or address opens directly, and
     * several go through showLinksDialog. A message with neither does nothing.
     */
    public static void openContact(String msg, final Activity a) {
        final List links = extractLinks(msg);
        if (!links.isEmpty()) {
            if (links.size() == 1) {
                handleLink((String)links.get(0), a);
            } else {
                showLinksDialog(links, null, null, a, new CustomCallback() {
                    @Override
                    public void onFinished(Object item) {
                        if (item instanceof String)
                            handleLink((String)item, a);
                    }
                });
            }
        } else {
            final List emails = filterAntiEmails(msg);
            if (!emails.isEmpty()) {
                if (emails.size() == 1) {
                    Utils.sendEmail((String)emails.get(0), a);
                } else {
                    showLinksDialog(emails, null, null, a, new CustomCallback() {
                        @Override
                        public void onFinished(Object item) {
                            if (item instanceof String)
                                Utils.sendEmail((String)item, a);
                        }
                    });
                }
            }
        }
    }
    /**
     * Price in micros of sp1month, written through setLastProfileRefresh and read by
     * getSecondTimestamp.
     */
    private static long endTime;
    /**
     * Price in micros of sp6months, written through setLastSendTime and read by
     * getFourthTimestamp.
     */
    private static long fourthTimestamp;
    /**
     * The app's single shared progress dialog. showProgressDialog creates it only when none is
     * showing, and dismissProgressDialog closes and clears it.
     */
    @SuppressLint("StaticFieldLeak")
    private static ProgressDialog progressDialog;

    /**
     * Handles join_notification, mention and private_notification. For the last two, the sender id
     * is checked against the user's blocked ids and the dialogue's status for this user is set to
     * 1. A notification follows only when it isn't suppressed and the dialogue id, text and a
     * display name are all known.
     */
    public static void handleInAppNotification(
        JsonObject json,
        Context context,
        String preferencesUsername
    ) {
        String dialogueDisplayName = null;
        String controlMessage = null;
        boolean suppress = false;
        int avatar = 0;
        boolean groupDialogue = false;
        String dialogueId = null;
        String type = null;
        if (json.has("type")) {
            try {
                type = json.get("type").getAsString();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Log.i("PUSH_REC", "inapp notif received " + json);
        if (type != null) {
            switch (type) {
                case "join_notification": {
                    groupDialogue = true;
                    try {
                        if (json.has("dialogueId")) {
                            // toString() on a JSON string keeps its quotes, so they are cut off
                            // here; getAsString in the other branch needs no such step.
                            dialogueId = json.get("dialogueId").toString();
                            if (dialogueId.charAt(0) == '\"' &&
                                dialogueId.charAt(dialogueId.length() - 1) == '\"') {
                                dialogueId = dialogueId.substring(1, dialogueId.length() - 1);
                            }
                        }

                        if (json.has("message")) {
                            controlMessage = json.get("message").toString();
                            if (controlMessage.charAt(0) == '\"' &&
                                controlMessage.charAt(controlMessage.length() - 1) == '\"') {
                                controlMessage = controlMessage.substring(1, controlMessage.length() - 1);
                            }
                        }

                        if (json.has("dialogueName")) {
                            dialogueDisplayName = json.get("dialogueName").toString();
                            if (dialogueDisplayName.charAt(0) == '\"' &&
                                dialogueDisplayName.endsWith("\"")) {
                                dialogueDisplayName = dialogueDisplayName.substring(1, dialogueDisplayName.length() - 1);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
                case "mention":
                case "private_notification": {
                    String title = null;
                    try {
                        if (json.has("message")) {
                            controlMessage = json.get("message").getAsString();
                        }
                        if (json.has("dialogueId")) {
                            dialogueId = json.get("dialogueId").getAsString();
                        }
                        if (json.has("title")) {
                            title = json.get("title").getAsString();
                        }
                        if (json.has("senderId")) {
                            dialogueDisplayName = json.get("senderId").getAsString();
                        }
                        if (json.has("avatar")) {
                            avatar = json.get("avatar").getAsInt();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // no notification for senders listed for this user
                    if (dialogueDisplayName != null && preferencesUsername != null &&
                        DBHelper.getInstance(context).getBlockedUserIds(preferencesUsername).contains(dialogueDisplayName)) {
                        suppress = true;
                    }

                    // Status 1 marks the dialogue as ready for sortDialoguesByPriority;
                    // updateDialogueStatus only changes a status of 0.
                    if (currentUser != null && dialogueDisplayName != null && dialogueId != null) {
                        Utils.updateDialogueStatus(currentUser.getObjectId(), dialogueId, 1, context);
                    }

                    // The sender id was needed only for the checks above. The notification shows
                    // the title, and without one no notification is made.
                    dialogueDisplayName = title;
                    break;
                }
            }
            if (!suppress && dialogueDisplayName != null && controlMessage != null && dialogueId != null) {
                NotificationHelperKt.processNotification(context, dialogueId, controlMessage, dialogueDisplayName, avatar, false, groupDialogue, true, false);
            }
        }
    }

    static ProgressDialog getProgressDialog() {
        return progressDialog;
    }

    /**
     * From Android 10 the file is deleted through the content resolver at Utils.imageUri, so
     * filePath is used only on older versions.
     */
    public static void deleteFile(String filePath, Context context) {
        try {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                context.getContentResolver().delete(Utils.imageUri, null, null);
            } else {
                File file = new File(filePath);
                file.delete();
            }
        } catch (java.lang.Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            Log.i("AC_CUSTOM_LOGGING", "Utils.deleteFile()");
            e.printStackTrace();
        }
    }

    // Device id built from the hashes of ANDROID_ID and the telephony id
    private static String buildDeviceId(Context context) {
        // Missing ids are replaced by fixed words before hashing, so the result always has the
        // form xxxx-xxxx-xxxx-xxxx, 19 characters. The literal in the catch is the fallback.
        String android_id = "NoAndroidId";
        String imei = "NoTelephonyId";
        try {
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephony != null && KUtilsKt.hasPhoneStatePermission(context)) {
                String telephonyManager_id = telephony.getDeviceId();
                if (telephonyManager_id != null) imei = telephonyManager_id;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            @SuppressLint("HardwareIds")
            String androidId_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (androidId_id != null) android_id = androidId_id;
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            return Utils.formatHexWithDashes(android_id.hashCode()) + '-' + Utils.formatHexWithDashes(imei.hashCode());
        } catch (Exception e) {
            return "0000-0000-1111-1111";
        }
    }

    /**
     * Opens ConversationActivity for a new temporary private chat, with dialogueId as the guest
     * name shown. From the landing screen, previousDialogueId goes in as "username" with
     * fromcontact set; otherwise it goes in as "guestId". A signed-in user is needed for
     * founderId.
     */
    public static void startTempConversation(Activity activity, String dialogueId, String previousDialogueId, boolean isFromLanding, int acceptRandomsInner, boolean noFreshDialogues) {
        Utils.dismissProgressOnUi(activity);
        Intent intent = new Intent(activity, ConversationActivity.class);
        intent.putExtra("new_dialogue", true);
        intent.putExtra("guestname", KUtilsKt.replaceRestroomEmoji(dialogueId));
        if (isFromLanding) {
            intent.putExtra("username", previousDialogueId);
            intent.putExtra("fromcontact", true);
        } else {
            intent.putExtra("guestId", previousDialogueId);
        }
        intent.putExtra("private", 1);
        intent.putExtra("needed", acceptRandomsInner);
        intent.putExtra("temp_dialogue", true);
        intent.putExtra("disable_fresh_dialogue", noFreshDialogues);
        intent.putExtra("founderId", Utils.getCurrentParseUser().getObjectId());
        activity.startActivity(intent);
    }

    public static void openForcedLogin(Activity context) {
        Intent intent = new Intent(context, RegThree.class);
        intent.putExtra("force_login", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
        context.finish();
    }

    static long getFifthTimestamp() {
        return fifthTimestamp;
    }

    /**
     * Micros are millionths, so 6990000 is 6.99. The amount is divided by amountDiviser when that
     * isn't 0, then formatted in the device locale with the given currency. currencyCode must be a
     * valid ISO code.
     */
    public static String formatCurrency(long amountMicros, int amountDiviser, String currencyCode) {
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.getDefault());

        format.setCurrency(Currency.getInstance(currencyCode));

        double amount = ((double) amountMicros / 1000000);
        if (amountDiviser != 0) {
            amount = amount / amountDiviser;
        }
        return format.format(amount);
    }

    /**
     * Example: "h12" becomes "acc_hat_12" and "e3x2" becomes "acc_eyes_3". "none", null and
     * one-character codes are skipped. Codes of another type keep their text, with quotes and
     * x2/x3 removed. toAccessoryCodes turns the names back into codes.
     */
    public static List getAccessoryNames(ParseUser user) {
        Object accObject = user.get("accessories");
        List accNames = new ArrayList();
        if (!(accObject instanceof List)) {
            return accNames;
        }
        for (String acc : (List<String>) accObject) {
            if (acc == null || acc.equals("none") || acc.length() <= 1) {
                continue;
            }
            acc = acc.replace("\"", "");
            String type = acc.substring(0, 1);
            String name = acc.replace("x2", "").replace("x3", "");

            switch (type) {
                case "e":
                    name = "acc_eyes_" + name.substring(1);
                    break;
                case "c":
                    name = "acc_mouth_" + name.substring(1);
                    break;
                case "h":
                    name = "acc_hat_" + name.substring(1);
                    break;
            }
            accNames.add(name);
        }
        return accNames;
    }

    public static void shareText(String text_1, String text_2, Activity activity) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, text_1);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, text_2);
        Intent chooser = Intent.createChooser(sharingIntent, activity.getString(R.string.share_via));
        chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(chooser);
    }

    /**
     * The parser's type decides the text: a screenshot label gives the screenshot message,
     * anything else the mention message. In both, [[[Nickname]]] is replaced by the profile name.
     */
    public static void showScreenshotNotification(Activity activity, JsonObject json) {

        ScreenshotMessageParser parser = new ScreenshotMessageParser(json);
        String receiver = parser.getProfileName();
        String dialogueId = parser.getDialogueId();
        int avatar = parser.getAvatarIdx();
        String label = parser.getType();

        String notificationMessage;
        if (label.equals("dialogue.presence.screenShot")) {
            notificationMessage = activity.getString(R.string.dialogue_screenshot_english).replace("[[[Nickname]]]", receiver);
        } else {
            notificationMessage = activity.getString(R.string.dialogue_mention_english).replace("[[[Nickname]]]", receiver);
        }

        NotificationHelperKt.showNotificationSimple(
            activity,
            receiver,
            notificationMessage,
            dialogueId,
            avatar,
            1,
            null,
            false,
            false,
            true,
            true,
            true,
            true
        );
    }

    static long getSecondTimestamp() {
        return endTime;
    }

    public static List decryptStrings(List encryptedStrings) {
        List result = new ArrayList();
        for (String s : (List<String>) encryptedStrings) {
            result.add(SecureStuff.decrypt(s));
        }
        return result;
    }

    /**
     * 0 when the package info can't be read.
     */
    public static int getVersionCode(Context context) {

        int versionCode = 0;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo("chat.anti", 0);
            versionCode = pInfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return versionCode;
    }

    public static void openPrivacyPolicy(Activity context) {
        openWebView("https://www.messenger.example/" + KUtilsKt.getRootLocaleCode() + "/confidential/", context);
    }

    public static void showAlertDialog(String title, String message, Activity context) {
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        alertDialog.setIcon(R.mipmap.ic_launcher);
        if (title != null) {
            alertDialog.setTitle(title);
        }
        if (message != null) {
            alertDialog.setMessage(message);
        }
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.cancel();
                    }
                });
        try {
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static long getFirstTimestamp() {
        return lastSyncTime;
    }

    /**
     * Inverse of normalizeLanguages: ["en", "zh"] gives ["en", "zh-Hans", "zh-Hant"]. Null gives
     * an empty list.
     */
    public static List expandChineseLocales(List languages) {
        List newLocales = new ArrayList();
        if (languages != null) {
            for (String language : (List<String>) languages) {
                if (language.equals("zh")) {
                    newLocales.add("zh-Hans");
                    newLocales.add("zh-Hant");
                } else {
                    newLocales.add(language);
                }
            }
        }
        return newLocales;
    }

    public static String getVersionName(Context context) {

        String versionName = "";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo("chat.anti", 0);
            versionName = pInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return versionName;
    }

    public static void openSendGift(boolean fromPrivate, String dialogueId, String receiverUserId, Activity activity, String receiverUserName) {
        startSendGiftActivity(fromPrivate, dialogueId, receiverUserId, activity, false, receiverUserName);
    }

    public static void showNonCancelableProgressDialog(Context context) {
        showProgressDialog(context, false);
    }

    static long getThirdTimestamp() {
        return lastRefreshTime;
    }

    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            KUtilsKt.logInfo(String.format("external storage writable %b, available %b", true, true));
            return true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            KUtilsKt.logInfo(String.format("external storage writable %b, available %b", false, true));
            return false;
        } else {
            KUtilsKt.logInfo(String.format("external storage writable %b, available %b", false, false));
            return false;
        }
    }

    /**
     * Checks the error text first (lowercased), then the code, then the screen type. CODE100 shows
     * the banned notice and code30 the karma notice. An invalid session triggers a re-login except
     * in UserSettings, and a duplicate value or a cast failure signs the user out. Login errors
     * and "undefined" have their own branches. For unmatched errors, conversation screens handle
     * code001 to code003 and Profile the monthly age limit. Other screens show a connection error
     * and report to Crashlytics.
     */
    public static void handleParseError(ParseException parseException, Activity context) {

        Log.i("PARSE_ERROR", parseException.getCode() + ": " + parseException.getMessage());

        String message = parseException.getMessage().toLowerCase();

        KUtilsKt.logWithTag(message, "PARSE_SERVER_ERROR");

        // Logging happens before this check, so errors from closed screens still reach the log.
        if (context == null || context.isFinishing()) return;

        if (parseException.getMessage().toLowerCase().contains("CODE100".toLowerCase())) {
            Utils.showStatusMessage(context, context.getString(R.string.banned), 2);
        } else if (parseException.getMessage().toLowerCase().contains("code30")) {
            Utils.showKarmaNoticeWithFlag(context, 0, 0, false);
        } else if (parseException.getCode() == ParseException.INVALID_SESSION_TOKEN && !(context instanceof UserSettings)) {
            Utils.restoreSession(context);
        } else if (parseException.getCode() == ParseException.DUPLICATE_VALUE) {
            Utils.logOutAndRestart(context);
        } else if (parseException.getMessage().equals("invalid login parameters") || parseException.getMessage().contains("already taken")) {
            Utils.showStatusMessage(context, context.getString(R.string.error_invalid_login), 3);
        } else if (parseException.getMessage().contains("undefined")) {
            Utils.restoreSession(context);
        } else if (parseException.getMessage().contains("cannot be cast")) {
            Utils.logOutAndRestart(context);
        } else {
            if (context instanceof ConversationActivityUtils) {
                if (message.contains("code001") ||
                    message.contains("code002")
                ) {
                    Utils.showParseErrorDialog(context, parseException);
                } else if (message.contains("code003")) {
                    ((ConversationActivityUtils) context).onBanned();
                    Utils.sendBanScreenBroadcast(context);
                }
            } else if (context instanceof Profile) {
                if (message.contains("once per month")) {
                    Utils.showAlertDialog(null, "You can change age not more than once per month", context);
                }
            } else {
                if (parseException.getCode() != ParseException.INVALID_SESSION_TOKEN) {
                    Utils.showStatusMessage(context, context.getString(R.string.error_connection), 2);

                    FirebaseCrashlytics.getInstance().log("UNKNOWN PARSE ERROR. Code: " + parseException.getCode() + ", msg: " + parseException.getMessage());
                    FirebaseCrashlytics.getInstance().recordException(new Exception("UNKNOWN PARSE ERROR"));
                }
            }
        }
    }

    /**
     * Request code 503 identifies the gift screen's result in onActivityResult. Without a
     * receiver, a connection error is shown.
     */
    public static void startSendGiftActivity(boolean fromPrivate, String dialogueId, String receiverUserId, Activity activity, boolean fromBuyingSession, String receiverUserName) {
        if (receiverUserId != null) {
            Intent intent = new Intent(activity, SendGiftActivity.class);
            intent.putExtra("dialogue", dialogueId);
            intent.putExtra("receiversId", receiverUserId);
            intent.putExtra("from", receiverUserName);
            intent.putExtra("from_private", fromPrivate);
            intent.putExtra("buyingSession", fromBuyingSession);
            activity.startActivityForResult(intent, 503);
        } else {
            Utils.showStatusMessage(activity, activity.getString(R.string.error_connection), 2);
        }
    }

    /**
     * Only one dialog shows at a time: while one is showing, further calls do nothing, even with
     * another context or cancelability. Errors such as a dead window token are only printed.
     */
    public static void showProgressDialog(Context context, boolean cancelable) {
        try {
            if (progressDialog == null || !progressDialog.isShowing()) {
                progressDialog = new ProgressDialog(context);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setCanceledOnTouchOutside(cancelable);
                progressDialog.setCancelable(cancelable);
                progressDialog.setTitle(context.getString(R.string.progress_message));
                progressDialog.show();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static long getFourthTimestamp() {
        return fourthTimestamp;
    }

    /**
     * Runs on a new thread; a null or "none" url calls nothing. Success reports onFinished with
     * the bytes. Failures report onSuccess with "fnf ", "exc " or "oome " followed by the url.
     * Java rejects a subclass catch placed after its superclass, so the FileNotFoundException
     * catch must stay first.
     */
    public static void downloadBytesAsync(String url, CustomCallback customCallback) {

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] bytes = null;
                if (url != null && !url.equals("none")) {
                    try {
                        bytes = IOUtils.toByteArray(new URL(url).openStream());
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        if (customCallback != null) {
                            customCallback.onSuccess("fnf " + url);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (customCallback != null) {
                            customCallback.onSuccess("exc " + url);
                        }
                    } catch (OutOfMemoryError oom) {
                        oom.printStackTrace();
                        if (customCallback != null) {
                            customCallback.onSuccess("oome " + url);
                        }
                    }
                }
                if (bytes != null && customCallback != null) {
                    customCallback.onFinished(bytes);
                }
            }
        });
        thread.start();

    }

    public static boolean containsMessageText(List messages, String text) {
        for (Message message : (List<Message>) messages) {
            String message_text = message.getText();
            if (message_text != null && message_text.equals(text)) {
                return true;
            }
        }
        return false;
    }

    public static void openWebView(String link, Activity activity) {
        Intent linkIntent = new Intent(activity, WebViewActivity.class);
        linkIntent.putExtra("link", link);
        activity.startActivity(linkIntent);
    }

    /**
     * A tap reports the item if it is a String and then closes the dialog; Cancel only closes.
     * LinksAdapter displays the entries.
     */
    public static void showLinksDialog(List links, String title, String message, Activity activity, CustomCallback customCallback) {

        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();

        if (title != null) {
            alertDialog.setTitle(title);
        }
        if (message != null) {
            alertDialog.setMessage(message);
        }

        alertDialog.setIcon(R.mipmap.ic_launcher);

        LinksAdapter linksAdapter = new LinksAdapter(activity, links);

        LayoutInflater inflater = activity.getLayoutInflater();
        View convertView = inflater.inflate(R.layout.dialog_links, null);
        ListView listView = (ListView) convertView.findViewById(R.id.listViewLinks);
        listView.setAdapter(linksAdapter);

        alertDialog.setView(convertView);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> listViewSource, View v, int position, long idInDb) {
                if (customCallback != null) {
                    Object o = listViewSource.getItemAtPosition(position);
                    if (o instanceof String) {
                        String linkClicked = (String) o;
                        customCallback.onFinished(linkClicked);
                    }
                }
                alertDialog.cancel();
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getString(R.string.action_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        try {
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void setSessionToken(String token) {
        sessionToken = token;
    }

    // Set current user
    static void setCurrentUser(ParseUser mCurrentUser) {
                currentUser = mCurrentUser;
    }

    /**
     * Rebuilds a Dialogues object from the getDialogue map, copying only the keys present. It
     * stores the object for the signed-in user and reports its id through onFinished. A non-map
     * answer stores and reports nothing, an error reports onSuccess, and a null dialogueId sends
     * nothing.
     */
    public static void fetchDialogue(final String dialogueId, final Context context, final boolean should_update, final CustomCallback callback) {
        if(dialogueId == null)
            return;

        // Fetch dialogue info from the server

        Map<String, String> params = new HashMap<>();
        params.put("dialogueId", dialogueId);
        params.put("v", String.valueOf(Utils.getVersionCode(context)));
        params.put("androidFlavor", Utils.getAndroidFlavor());

        ParseCloud.callFunctionInBackground("getDialogue", params, new FunctionCallback<Object>() {
            public void done(Object pingCallback, ParseException e) {
                ParseObject parseObject = null;
                if (e == null) {
                    if(pingCallback instanceof HashMap) {
                        HashMap<String, Object> dCache = (HashMap<String, Object>) pingCallback;

                        parseObject = new ParseObject("Dialogues");
                        if (dCache.containsKey("guestname")) {
                            parseObject.put("guestname", dCache.get("guestname"));
                        }
                        if (dCache.containsKey("foundername")) {
                            parseObject.put("foundername", dCache.get("foundername"));
                        }
                        if(dCache.containsKey("guestId")) {
                            parseObject.put("guestId", dCache.get("guestId"));
                        }

                        if(dCache.containsKey("private")) {
                            parseObject.put("private", dCache.get("private"));
                        }

                        if(dCache.containsKey("public")) {
                            parseObject.put("public", dCache.get("public"));
                        }

                        if(dCache.containsKey("objectId")) {
                            parseObject.setObjectId(dCache.get("objectId").toString());
                        }

                        if(dCache.containsKey("founderId")) {
                            parseObject.put("founderId", dCache.get("founderId").toString());
                        }

                        if(dCache.containsKey("founderAvatar")) {
                            parseObject.put("founderAvatar", dCache.get("founderAvatar"));
                        }
                        if(dCache.containsKey("guestAvatar")) {
                            parseObject.put("guestAvatar", dCache.get("guestAvatar"));
                        }

                        if(dCache.containsKey("lastmessage")) {
                            parseObject.put("lastmessage", dCache.get("lastmessage").toString());
                        }

                        if(dCache.containsKey("secret")) {
                            parseObject.put("secret", dCache.get("secret"));
                        }

                        if(dCache.containsKey("groupAdmins")) {
                            parseObject.put("groupAdmins", dCache.get("groupAdmins"));
                        }

                        if(dCache.containsKey("lang")) {
                            parseObject.put("lang", dCache.get("lang"));
                        }

                        if(dCache.containsKey("flags")) {
                            parseObject.put("flags", dCache.get("flags"));
                        }

                        if(dCache.containsKey("humanLink")) {
                            parseObject.put("humanLink", dCache.get("humanLink"));
                        }
                    }

                    // Without updatedAtByClient from the server, the server time stored in
                    // PrefsRepository is used.
                    if(parseObject != null) {
                        long serverTime = PrefsRepository.getInstance().getServerTime();
                        if(!parseObject.has("updatedAtByClient"))
                            parseObject.put("updatedAtByClient", new Date(serverTime));

                        // The id from the server answer wins; the requested id is used when the
                        // map had none.
                        final String id = parseObject.getObjectId() != null ? parseObject.getObjectId() : dialogueId;

                        Utils.saveDialogue(parseObject, context, should_update, new CustomCallback() {
                            @Override
                            public void onFinished(Object result) {
                                if (callback != null)
                                    callback.onFinished(id);
                            }
                        });
                    }
                } else {
                    if (callback != null)
                        callback.onSuccess("");
                }
            }
        });
    }

    /**
     * Hidden messages don't count, and a null text never matches.
     */
    public static boolean hasMessageWithText(final List<Message> messages, String text) {
        for(Message m: messages) {
            if(!m.isHidden() && m.getText() != null && m.getText().equals(text))
                return true;
        }
        return false;
    }

    /**
     * Non-empty input always gives three entries, in the order hat, eyes, mouth, each "0" when
     * absent. A later code of the same type replaces an earlier one. Example: ["h12", "e3x2"]
     * gives 12, 3 and 0. Null or empty input gives an empty list.
     */
    public static synchronized List<AccesorieObject> parseAccessories(final List<String> items) {
        final List<AccesorieObject> accessories = new ArrayList<>();

        if (items != null && !items.isEmpty()) {
            String[] tempArray = new String[3];
            tempArray[0] = "0"; tempArray[1] = "0"; tempArray[2] = "0";

            for (int i = 0; i < items.size(); i++) {
                String item = items.get(i);
                if (item == null || item.equals("none") || item.length() <= 1)
                    continue;

                String cleanStr = item.replace("\"", "")
                        .replace("x2", "")
                        .replace("x3", "");

                // First character is the accessory type, the rest is its value
                String key = cleanStr.substring(0, 1);

                switch (key) {
                    case "h": tempArray[0] = cleanStr.substring(1); break; // Hat
                    case "e": tempArray[1] = cleanStr.substring(1); break; // Eyes
                    case "c": tempArray[2] = cleanStr.substring(1); break; // Mouth
                }
            }
            accessories.add(new AccesorieObject(null, tempArray[0], "acc_hat"));
            accessories.add(new AccesorieObject(null, tempArray[1], "acc_eyes"));
            accessories.add(new AccesorieObject(null, tempArray[2], "acc_mouth"));

        }

        return accessories;
    }

    // AlertDialog with privacy policy
    public static void showPrivacyDialog(final Activity activity) {
        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        alertDialog.setIcon(R.mipmap.ic_launcher_round);
        alertDialog.setTitle(activity.getString(R.string.privacy));
        alertDialog.setMessage(activity.getString(R.string.privacy_text).replace("[[[APP_NAME]]]", "AntiChat"));
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                activity.getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, activity.getString(R.string.page_rules),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openWebView("https://www.chatsite.example/" + KUtilsKt.getRootLocaleCode() + "/confidential", activity);
                        dialog.cancel();
                    }
                });

        alertDialog.show();
    }

    // Open the dialogue if it is stored locally
    public static boolean openLocalDialogue(final String itemId, final Activity activity, boolean pingCallback) {
        DBHelper dbHelper = DBHelper.getInstance(activity);

        List<SDialogue> dialogueList = dbHelper.getDialogues(itemId, null);
        if(dialogueList != null && !dialogueList.isEmpty()) {
            SDialogue sDialogue = dialogueList.get(0);
            if (sDialogue != null) {
                startConversation(sDialogue, activity, true, pingCallback);
                return true;
            }
        }
        return false;
    }

    /* Hide keyboard */
    public static void hideKeyboard(final Activity activity) {
        try {
            if (activity != null) {
                InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                View v = activity.getCurrentFocus();
                if (v != null) {
                    inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inverse of getAccessoryNames, always in the order hat, eyes, mouth: ["acc_eyes_3"] gives
     * ["h0", "e3", "c0"]. A later name of the same type wins, and null entries are skipped.
     */
    public static List toAccessoryCodes(List inputArray) {
        String hatCode = "h0";  // Defaults when no accessory of this type is given
        String eyesCode = "e0";
        String clothesCode = "c0";

        for(Object object: inputArray) {
            final String inputString = (String) object;
            if(inputString == null) continue;

            if(inputString.startsWith("acc_hat")) {
                hatCode = inputString.replace("acc_hat_", "h");
            } else if (inputString.startsWith("acc_eyes")) {
                eyesCode = inputString.replace("acc_eyes_", "e");
            } else if (inputString.startsWith("acc_mouth")) {
                clothesCode = inputString.replace("acc_mouth_", "c");
            }
        }

        List accessoryCode = new ArrayList();
        accessoryCode.add(hatCode);
        accessoryCode.add(eyesCode);
        accessoryCode.add(clothesCode);

        return accessoryCode;
    }

    // Get text message from AlertDialog
    public static void showTextInputDialog(final String text, final Activity activity, final CustomCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setIcon(R.mipmap.ic_launcher_round);
        if(text != null) {
            builder.setMessage(text);
        }
        LayoutInflater layoutInflaterAndroid = activity.getLayoutInflater();
        View textDialogView = layoutInflaterAndroid.inflate(R.layout.input_text_dialog, (ViewGroup) activity.findViewById(R.id.layout_root));
        final EditText input = (EditText) textDialogView.findViewById(R.id.note);
        builder.setView(textDialogView);

        builder.setPositiveButton(activity.getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String value = input.getText().toString();

                        if(!value.isEmpty())
                            callback.onFinished(value);
                        else callback.onSuccess("");

                        dialog.cancel();
                    }
                });

        builder.setNegativeButton(activity.getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        callback.onSuccess("");
                    }
                });

        final AlertDialog alertDialog = builder.create();
        alertDialog.show();

        input.requestFocus();
    }

    static void setProgressDialog(ProgressDialog dialog) {
        progressDialog = dialog;
    }

    // Decode bitmap with sampling
    public static Bitmap decodeScaledBitmap(Context context, Uri imageUri) throws FileNotFoundException {
        // Decode the dimensions of the bitmap first
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inPreferredConfig = Bitmap.Config.ARGB_8888;
        o.inScaled = false;
        o.inDither = false;
        o.inJustDecodeBounds = true;

        InputStream is = context.getContentResolver().openInputStream(imageUri);
        BitmapFactory.decodeStream(is, null, o);

        // Scale the larger side down to about maxImageSize
        o.inJustDecodeBounds = false;
        int heightRatio = o.outHeight;
        int widthRatio = o.outWidth;

        // Example: 4000x3000 with maxImageSize 800 gives inSampleSize 5, which BitmapFactory
        // rounds down to the power of two 4, so the image decodes at 1000x750. Images under 800
        // give 0, which the decoder treats as 1. The Uri is opened a second time because reading
        // the bounds used up the first stream.
        if(widthRatio > heightRatio)
            o.inSampleSize = widthRatio / maxImageSize;
        else o.inSampleSize = heightRatio / maxImageSize;
        return BitmapFactory.decodeStream(context.getContentResolver().openInputStream(imageUri), null, o);
    }

    /**
     * Keeps every message that isn't "[photo]"; a "[photo]" message stays only when its text
     * equals imageUrl. A null text throws and ends the loop, returning what was kept so far.
     */
    private static List filterPhotoMessages(final List<Message> input, final String imageUrl) {
        final List<Message> items = new ArrayList<>();

        try {
            for(final Message message: input) {
                String content = message.getText();
                boolean isPhotoMessage = message.getText().equals("[photo]");
                boolean equalUrl = content != null && content.equals(imageUrl);

                if(isPhotoMessage && equalUrl)
                    items.add(message);
                else if(!isPhotoMessage)
                    items.add(message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return items;
    }

    // Map each character of the text and join the results
    public static String mapCharacters(String inputText) {
        final StringBuilder output = new StringBuilder();

        if(inputText == null || inputText.isEmpty())
            return output.toString();

        // Only uppercase A to Z produce output: "DE" gives the two symbols that display as a flag,
        // and "de" gives "".
        for (int i = 0; i < inputText.length(); i++) {
            char inputChar = inputText.charAt(i);
            String outputCode = letterToFlagEmoji(inputChar);
            output.append(outputCode);
        }
        return output.toString();
    }

    /**
     * Sets each item's position from indexes ([hat, eyes, mouth]), then bubble-sorts the list in
     * place by position and returns the same list. Example: indexes {2, 0, 1} on hat, eyes, mouth
     * gives eyes, mouth, hat. Missing indexes leave positions as they were, and an empty array
     * only sorts.
     */
    public static List<AccesorieObject> applyAccessoryIndexes(final List<AccesorieObject> items, int[] indexes) {
        final int size = items.size();
        if (indexes.length > 0) {
            for (int m = 0; m < size; m++) {
                AccesorieObject obj = items.get(m);
                String code = obj.getSlot();
                if(code != null) {
                    code = code.replace("acc_hat", "h")
                                .replace("acc_eyes", "e")
                                .replace("acc_mouth", "c");

                    switch (code) {
                        case "h":
                            obj.setPosition(indexes[0]); // Apply Hat Index
                            break;
                        case "e":
                            if (indexes.length > 1) obj.setPosition(indexes[1]); // Apply Eyes index
                            break;
                        case "c":
                            if (indexes.length > 2) obj.setPosition(indexes[2]); // Apply Mouth index
                            break;
                    }
                }
            }
        }

        // Sorting
        for (int m = 0; m < size; m++) {
            for (int i = 1; i < (size - m); i++) {
                AccesorieObject a = items.get(i - 1);
                AccesorieObject b = items.get(i);
                if (a.getPosition() > b.getPosition()) {
                    items.set(i - 1, b);
                    items.set(i, a);
                }
            }
        }

        return items;
    }

    static void setLastMessageRefresh(long mLastMessageRefresh) {
        fifthTimestamp = mLastMessageRefresh;
    }

    /**
     * For the user's own id, the cached user is refreshed from the server (loadUserAsync) and
     * converted; for other ids the getUserData function is called. votesOnly sets the profile
     * status to 0, and profiles are saved locally. An empty or "none" id shows an error; a null id
     * or no cached user does nothing.
     */
    public static void fetchUserProfile(final String userId, final Activity activity, final CustomCallback callback, final boolean votesOnly) {
        if(userId == null)
            return;

        Map<String, String> params = new HashMap<>();
        params.put("userId", userId);
        params.put("v", String.valueOf(Utils.getVersionCode(activity)));
        params.put("androidFlavor", Utils.getAndroidFlavor());

        final ParseUser parseUser = currentUser;

        if(parseUser == null) return;
        final String currentUserId = parseUser.getObjectId();

        // If viewing profile of its own - ignore getUserData request
        if(!userId.isEmpty() && !userId.equals("none")) {
            if (currentUserId != null && currentUserId.equals(userId)) {
                Utils.loadUserAsync(activity, new CustomCallback() {
                    @Override
                    public void onFinished(Object result) {
                        if (result instanceof ParseUser) {
                            final SProfile myProfile = Utils.userToProfile((ParseUser) result);

                            if (votesOnly) {
                                myProfile.setStatus(0);
                            }

                            if (Utils.getCurrentUser() != null) {
                                DBHelper.getInstance(activity).saveProfile(myProfile, Utils.getCurrentUser().getObjectId());
                            }

                            if (callback != null)
                                callback.onFinished(myProfile);
                        }
                    }

                    @Override
                    public void onSuccess(Object result) {
                        if (callback != null)
                            callback.onSuccess("");
                    }
                });
                return;
            }

            ParseCloud.callFunctionInBackground("getUserData", params, new FunctionCallback<Map>() {
                public void done(final Map pingCallback, ParseException e) {
                    if (e == null) {
                        final SProfile itemProfile = Utils.profileFromMap(pingCallback);
                        itemProfile.setObjectId(userId);
                        if (votesOnly)
                            itemProfile.setStatus(0);

                        // Saved on its own thread, so callback gets the profile at once, possibly
                        // before the save finishes.
                        new Thread(new Runnable() {
                            public void run() {
                                if(Utils.getCurrentUser() != null) {
                                    DBHelper.getInstance(activity).saveProfile(itemProfile, Utils.getCurrentUser().getObjectId());
                                }
                            }
                        }).start();

                        if (callback != null)
                            callback.onFinished(itemProfile);
                    } else {
                        handleParseError(e, activity);

                        if (callback != null)
                            callback.onSuccess("");
                    }
                }
            });
        } else {
            showStatusMessage(activity, activity.getString(R.string.oops_user), 2);
            Log.i("AC_ERROR", "userId is incorrect");
        }
    }

    /**
     * new Handler() binds to the current thread's Looper, so this must run on a thread that has
     * one, normally the UI thread via resetCaches. It cancels and dismisses the dialog and clears
     * the field, so the next showProgressDialog creates a new one.
     */
    private static void dismissProgressDialog() {
        final Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if(Utils.getProgressDialog() != null) {
                        Utils.getProgressDialog().cancel();
                        Utils.getProgressDialog().dismiss();
                    }
                    Utils.setProgressDialog(null);
                } catch ( IllegalStateException ignore ) {
                    ignore.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Accepts array-like text: ["h12","e3"] becomes items (12, acc_hat) and (3, acc_eyes), in
     * input order. Unlike parseAccessories, x2/x3 suffixes stay in the value and absent types get
     * no entry. An unknown letter is kept as the slot, and null gives null.
     */
    public static List parseAccessoryString(final String data) {
        if(data == null) return null;
        // Parse h0,c0,e0 to array

        // Remove quotes and brackets
        String cleanStr = data.replace("\"", "").replace("[", "").replace("]", "");
        String[] inputArray = cleanStr.split(",");

        final List<AccesorieObject> result = new ArrayList<>();
        for(int i = 0; i < inputArray.length; i++) {
            String item = inputArray[i];

            if (item == null || item.equals("none") || item.length() <= 1)
                continue;

            String cleanContent = item.replace("\"", "");
            String key = cleanContent.substring(0, 1);
            String value = cleanContent.substring(1, cleanContent.length());

            switch (key) {
                case "h": key = "acc_hat"; break;
                case "c": key = "acc_mouth"; break;
                case "e": key = "acc_eyes"; break;
            }

            result.add(new AccesorieObject(null, value, key));
        }

        return result;
    }

    // Dialogues that are ready for the given user and have no seen mark come first
    public static List sortDialoguesByPriority(final List<SDialogue> items, final String currentUser) {
        final List<SDialogue> result = new ArrayList<>();
        final List<SDialogue> others = new ArrayList<>();
        final List<SDialogue> top = new ArrayList<>();

        // A dialogue is ready when the user is its founder with founder status 1, its guest with
        // guest status 1, or both statuses are 1. Ready, unseen dialogues move to the front in
        // their original order, and the rest follow in theirs.
        for(SDialogue item: items) {
            String founderId = item.getFounderId();
            String guestId = item.getGuestId();

            int founderStat = item.getFounderStatus();
            int guestStat = item.getGuestStatus();

            boolean ready = false;
            if(founderId != null && founderId.equals(currentUser))
                ready = founderStat == 1;

            if(guestId != null && guestId.equals(currentUser) && guestStat == 1)
                ready = true;

            if(founderStat == 1 && guestStat == 1)
                ready = true;

            if(item.getSeen() == 0 && ready) {
                top.add(item);
            } else others.add(item);
        }

        result.addAll(top);
        result.addAll(others);

        return result;
    }

    static void setLastProfileRefresh(long mLastProfileRefresh) {
        endTime = mLastProfileRefresh;
    }


    /**
     * The local profile is used unless it is missing or named "Anonymous". Otherwise getUserData
     * is called and the result stored under an empty user key; a failure calls onSuccess(null).
     */
    public static void loadUserProfile(final String userId, final Activity activity, final CustomCallback callback) {
        final DBHelper dbHelper = DBHelper.getInstance(activity);

        SProfile localProfile = dbHelper.getProfile(userId);
        if(localProfile != null && !localProfile.getName().equals("Anonymous")){
            callback.onFinished(localProfile);
        } else {
            Map<String, String> params = new HashMap<>();
            params.put("userId", userId);

            // Fetch fresh data
            ParseCloud.callFunctionInBackground("getUserData", params, new FunctionCallback<Map>() {
                public void done(final Map pingCallback, ParseException e) {
                    if (e == null) {
                        final SProfile itemProfile = Utils.profileFromMap(pingCallback);
                        dbHelper.saveProfile(itemProfile, "");
                        callback.onFinished(itemProfile);
                    } else {
                        callback.onSuccess(null);
                    }
                }
            });
        }
    }

    /**
     * The close is posted to the UI thread. Without an activity it runs on the calling thread,
     * which then needs a Looper.
     */
    public static void dismissProgressOnUi(final Activity activity) {
        if(activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    resetCaches();
                }
            });
        } else {
            dismissProgressDialog();
        }
    }

    // Convert language code to its native language name
    public static String getLanguageName(String lang) {
        // Unknown codes come back as given, case included. "zh" and "zh-hant" share one name, as
        // do "zh_cn" and "zh-hans".
        String langName = lang;
        switch (lang.toLowerCase()) {
            case "id": langName = "Bahasa Indonesia"; break;
            case "ms": langName = "Bahasa Melayu"; break;
            case "da": langName = "Dansk"; break;
            case "de": langName = "Deutsch"; break;
            case "en": langName = "English"; break;
            case "es": langName = "Español"; break;
            case "fr": langName = "Français"; break;
            case "hr": langName = "Hrvatski"; break;
            case "it": langName = "Italiano"; break;
            case "lv": langName = "Latviešu"; break;
            case "hu": langName = "Magyar"; break;
            case "nl": langName = "Nederlands"; break;
            case "nb": langName = "Norsk bokmål"; break;
            case "pl": langName = "Polski"; break;
            case "pt": langName = "Português"; break;
            case "ro": langName = "Română"; break;
            case "sk": langName = "Slovenčina"; break;
            case "fi": langName = "Suomi"; break;
            case "sv": langName = "Svenska"; break;
            case "vi": langName = "Tiếng Việt"; break;
            case "tr": langName = "Türkçe"; break;
            case "cs": langName = "Čeština"; break;
            case "el": langName = "Ελληνικά"; break;
            case "ru": langName = "Русский"; break;
            case "uk": langName = "Українська"; break;
            case "ca": langName = "Català"; break;
            case "he": langName = "עברית"; break;
            case "ar": langName = "العربية"; break;
            case "th": langName = "ไทย"; break;
            case "zh": langName = "傳統的中國人"; break;
            case "zh_cn": langName = "简体中文"; break;
            case "zh-hant": langName = "傳統的中國人"; break;
            case "zh-hans": langName = "简体中文"; break;
            case "ja": langName = "日本語"; break;
            case "ko": langName = "한국어"; break;
            default: break;
        }
        return langName;
    }

    // Sort messages array by time
    public static List sortMessagesByDate(final List<Message> inputArray) {
        // Works on a copy. A pair where either date is missing is never swapped, so undated
        // messages keep their positions and the dated ones end up in ascending order in the
        // remaining slots.
        final List<Message> output = new ArrayList<>(inputArray);
        int i, j;
        int n = output.size();

        for (i = 0; i < n; i++) {
            for (j = i + 1; j < n; j++) {
                Long first = output.get(i).getCreatedAt() != null ? output.get(i).getCreatedAt().getTime() : null ;
                Long second = output.get(j).getCreatedAt() != null ? output.get(j).getCreatedAt().getTime() : null ;
                if(first != null && second != null) {
                    if (first > second) {
                        Message temp = output.get(i);
                        output.set(i, output.get(j));
                        output.set(j, temp);
                    }
                }
            }
        }
        return output;
    }

    static void setLastDialogueRefresh(long mLastDialogueRefresh) {
        lastSyncTime = mLastDialogueRefresh;
    }

    /**
     * The input list comes back unchanged if filtering fails.
     */
    public static List filterHiddenDialogues(List dialogues, String currentUserId, Activity activity) {
        DBHelper helper = DBHelper.getInstance(activity);
        List hiddenDialogues = helper.getHiddenDialogueIds(currentUserId);
        try {
            List visibleDialogues = new ArrayList<>();
            for (SDialogue dialogue : (List<SDialogue>) dialogues) {
                String dialogueId = dialogue.getDialogueId();
                if (!hiddenDialogues.contains(dialogueId)) {
                    visibleDialogues.add(dialogue);
                }
            }
            dialogues = visibleDialogues;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return dialogues;
    }

    // Maps an object id to a numeric id built from its last 8 characters
    private static String normalizeUserId(String id) {
        // Digits-only ids pass unchanged. Example: "abc" becomes 100000000 + 10·100 + 11·10 + 12 =
        // 100001122. Eight characters of at most 35 each stay at or below 488888885, so the int
        // can't overflow.
        if (isDigitsOnly(id)) {
            return id;
        }
        if (id.equals("sDQnEsu6TC")) {
            return "70000000000";
        }
        if (id.length() >= 8) {
            id = id.substring(id.length() - 8);
        }
        final String hashChars = "0123456789abcdefghijklmnopqrstuvxywz";
        id = id.toLowerCase();
        int size = id.length();
        int resultIndex = 0;
        int hash = 100000000;
        for (int idx = 0; idx < size; idx++) {
            int pow = size - resultIndex - 1;
            int charIdx = hashChars.indexOf(id.charAt(idx));
            hash += charIdx * (int) Math.pow(10, pow);
            resultIndex++;
        }
        return String.valueOf(hash);
    }

    // Regional indicator symbol for a letter, used to build flag emoji
    private static String letterToFlagEmoji(char c) {
        switch (c) {
            case 'A':
                return "\ud83c\udde6";
            case 'B':
                return "\ud83c\udde7";
            case 'C':
                return "\ud83c\udde8";
            case 'D':
                return "\ud83c\udde9";
            case 'E':
                return "\ud83c\uddea";
            case 'F':
                return "\ud83c\uddeb";
            case 'G':
                return "\ud83c\uddec";
            case 'H':
                return "\ud83c\udded";
            case 'I':
                return "\ud83c\uddee";
            case 'J':
                return "\ud83c\uddef";
            case 'K':
                return "\ud83c\uddf0";
            case 'L':
                return "\ud83c\uddf1";
            case 'M':
                return "\ud83c\uddf2";
            case 'N':
                return "\ud83c\uddf3";
            case 'O':
                return "\ud83c\uddf4";
            case 'P':
                return "\ud83c\uddf5";
            case 'Q':
                return "\ud83c\uddf6";
            case 'R':
                return "\ud83c\uddf7";
            case 'S':
                return "\ud83c\uddf8";
            case 'T':
                return "\ud83c\uddf9";
            case 'U':
                return "\ud83c\uddfa";
            case 'V':
                return "\ud83c\uddfb";
            case 'W':
                return "\ud83c\uddfc";
            case 'X':
                return "\ud83c\uddfd";
            case 'Y':
                return "\ud83c\uddfe";
            case 'Z':
                return "\ud83c\uddff";
        }
        return "";
    }

    /**
     * Loads from the start, with load count 0.
     */
    public static void refreshMessages(String dialogueId, String senderId, Activity activity, boolean showProgress, boolean isRefresh) {
        loadMessagesInBackground(dialogueId, senderId, activity, showProgress, isRefresh, 0);
    }

    static void setLastUpdateTime(long time) {
        lastRefreshTime = time;
    }

    /**
     * Anonymous or translated dialogues always stay. Users under 18 see other dialogues only when
     * they are approved and not tagged "18+". Without a user the list is returned unchanged.
     */
    public static List filterByAge(List dialogues, ParseUser currentUser) {
        List filteredDialogues = new ArrayList<>();
        if (currentUser != null) {
            int age = currentUser.getInt("age");
            for (SDialogue dialogue : (List<SDialogue>) dialogues) {
                boolean isAnonymous = dialogue.getAnonymous() == 1;
                boolean isTranslated = dialogue.getTranslated() == 1;
                if (!isAnonymous && !isTranslated) {
                    String tags = dialogue.getTags();
                    if (age < 18) {
                        // minors only see approved dialogues not marked 18+
                        boolean notAdultOnly = !tags.contains("18+");
                        if (dialogue.isApproved() && notAdultOnly)
                            filteredDialogues.add(dialogue);
                    } else {
                        filteredDialogues.add(dialogue);
                    }
                } else {
                    filteredDialogues.add(dialogue);
                }
            }
            dialogues = filteredDialogues;
        }
        return dialogues;
    }

    /**
     * callback must be an Activity or an attached Fragment; otherwise nothing happens. With a user
     * cached or in Parse's session, callback gets it at once. Otherwise, with a saved login, a
     * background login runs. On success it stores the login, caches the user, links the
     * installation, calls callback and syncs dialogues when chatEnabled; failures go to
     * handleParseError. With no saved login nothing is called.
     */
    public static void ensureLoggedIn(UserCallback callback) {
        Activity loginActivity = null;
        if (callback instanceof Activity) {
            loginActivity = (Activity) callback;
        }
        if (callback instanceof Fragment) {
            loginActivity = ((Fragment) callback).getActivity();
        }
        if (loginActivity == null)
            return;

        Context appContext = loginActivity.getApplicationContext();
        if (currentUser == null) {
            currentUser = getCurrentParseUser();
        }
        PrefsRepository prefs = PrefsRepository.getInstance();

        if (currentUser == null) {
            boolean cachedLogin = prefs.hasSavedLogin();
            String savedUsername = prefs.getUsername();
            String savedPassword = prefs.getPassword();
            if (cachedLogin && !savedUsername.isEmpty() && !savedPassword.isEmpty()) {
                Activity callbackActivity = loginActivity;
                ParseUser.logInInBackground(savedUsername.toLowerCase(), savedPassword, new LogInCallback() {
                    @Override
                    public void done(ParseUser user, ParseException exception) {
                        if (exception == null) {
                            storeLoggedInUser(user, callbackActivity);
                            // The cache is still empty here, so getCurrentParseUser reads Parse's
                            // session and caches the user who just logged in.
                            setCurrentUser(getCurrentParseUser());
                            linkInstallationToUser(callbackActivity);
                            onUserLoaded(callback, getCurrentUser());
                            if (chatEnabled) {
                                DBHelper.getInstance(appContext).syncDialogues(callbackActivity);
                            }
                        } else {
                            handleParseError(exception, callbackActivity);
                        }
                    }
                });
            }
        } else {
            onUserLoaded(callback, currentUser);
            prefs.setAvatar(currentUser.getInt("avatar"));
        }
    }

    /**
     * Values are read with toString and parsed, and booleans by comparing with "true". All fields
     * share one try, so a value that fails to parse leaves itself and every later field at their
     * defaults. The server's "karma" fills the rating.
     */
    public static SProfile profileFromMap(Map map) {
        SProfile profile = new SProfile();
        try {
            if (map.containsKey("profileName")) {
                profile.setProfileName(map.get("profileName").toString());
            }
            if (map.containsKey("age")) {
                profile.setAge(Integer.parseInt(map.get("age").toString()));
            }
            if (map.containsKey("avatar")) {
                profile.setAvatar(Integer.parseInt(map.get("avatar").toString()));
            }
            if (map.containsKey("karma")) {
                profile.setRating(Integer.parseInt(map.get("karma").toString()));
            }
            if (map.containsKey("isAdmin")) {
                profile.setIsAdmin(map.get("isAdmin").toString().equals("true") ? 1 : 0);
            }
            if (map.containsKey("female")) {
                profile.setFemale(map.get("female").toString().equals("true"));
            }
            if (map.containsKey("teddies")) {
                profile.setTeddies(Integer.parseInt(map.get("teddies").toString()));
            }
            if (map.containsKey("diamonds")) {
                profile.setDiamonds(Integer.parseInt(map.get("diamonds").toString()));
            }
            if (map.containsKey("roses")) {
                profile.setRoses(Integer.parseInt(map.get("roses").toString()));
            }
            if (map.containsKey("hearts")) {
                profile.setHearts(Integer.parseInt(map.get("hearts").toString()));
            }
            if (map.containsKey("blessed")) {
                profile.setBlessed(map.get("blessed").toString().equals("true") ? 1 : 0);
            }
            if (map.containsKey("likesFemale")) {
                profile.setLikesFemale(map.get("likesFemale").toString().equals("true") ? 1 : 0);
            }
            if (map.containsKey("likesMale")) {
                profile.setLikesMale(map.get("likesMale").toString().equals("true") ? 1 : 0);
            }
            if (map.containsKey("isVIP")) {
                profile.setVip(map.get("isVIP").toString().equals("true") ? 1 : 0);
            }
            if (map.containsKey("accessories")) {
                profile.setAccessories((List) map.get("accessories"));
            }
            if (map.containsKey("objectId")) {
                profile.setObjectId(map.get("objectId").toString());
            }
            if (map.containsKey("username")) {
                profile.setUsername(map.get("username").toString());
            }
            if (map.containsKey("position")) {
                profile.setPosition(map.get("position").toString());
            }
            if (map.containsKey("priority")) {
                profile.setPriority(Integer.parseInt(map.get("priority").toString()));
            }
            if (map.containsKey("activity")) {
                profile.setActivity(Integer.parseInt(map.get("activity").toString()));
            }
            if (map.containsKey("minKarma")) {
                profile.setMinKarma(Integer.parseInt(map.get("minKarma").toString()));
            }
            if (map.containsKey("showOnline")) {
                profile.setShowOnline(map.get("showOnline").toString().equals("true"));
            }
            if (map.containsKey("aboutMe")) {
                profile.setAboutMe(map.get("aboutMe").toString());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return profile;
    }

    public static void loadMessagesInBackground(String dialogueId, String userId, Activity activity, boolean showProgress, boolean doNotify, int loadCount) {
        DBHelper helper = DBHelper.getInstance(activity);
        prepareMessageLoading(activity);
        Thread worker = new Thread(new MessagesLoader(helper, dialogueId, activity, userId, showProgress, loadCount, doNotify));
        worker.start();
    }

    static void setLastSendTime(long time) {
        fourthTimestamp = time;
    }

    // Drops repeated service messages and merges pending duplicates into the message they were sent as
    public static List collapseConsecutiveMessages(List messages) {
        String lastText = "";
        long lastThrottledTime = 0L, lastMessageSentAt = 0, groupStartIndex = 0L;
        String previousUser = "";
        List collapsedMessages = new ArrayList<>();
        // Service messages, and messages from the system sender id, show only when more than 3 s
        // after the last one shown. A server copy (no dummy id) with the same text and sender as
        // the last pending message, within 25 s either way, gives its id to that pending message.
        // The pending message loses its dummy id and the copy isn't shown. Example: pending "hi"
        // at t = 0 s and the server's "hi" at t = 2 s leave one message with the server id.
        for (int cursor = 0; cursor < messages.size(); cursor++) {
            Message msg = (Message) messages.get(cursor);
            boolean showImmediately = msg.isServiceMessage();
            String senderName = msg.getSenderId();
            if (senderName != null && senderName.equals("sDQnEsu6TC"))
                showImmediately = true;
            if (showImmediately) {
                if (msg.getCreatedAt().getTime() - lastThrottledTime > 3000) {
                    collapsedMessages.add(msg);
                    lastThrottledTime = msg.getCreatedAt().getTime();
                }
            } else {
                String messageText = msg.getText();
                showImmediately = true;
                if (msg.getDummyId() == null && messageText.equals(lastText) && previousUser.equals(senderName)) {
                    long timeDiff = msg.getCreatedAt().getTime() - lastMessageSentAt;
                    if (timeDiff > -25000 && timeDiff < 25000) {
                        ((Message) messages.get((int) groupStartIndex)).setMessageId(msg.getMessageId());
                        ((Message) messages.get((int) groupStartIndex)).setDummyId(null);
                        showImmediately = false;
                    }
                }
                // Only pending messages start a new group, so a server copy can merge only into
                // the most recent pending message.
                if (msg.getDummyId() != null) {
                    lastText = messageText;
                    groupStartIndex = cursor;
                    lastMessageSentAt = msg.getCreatedAt().getTime();
                    previousUser = senderName;
                }
                if (showImmediately) {
                    collapsedMessages.add(msg);
                }
            }
        }
        return collapsedMessages;
    }

    public static void sendBanScreenBroadcast(Activity activity) {
        Intent broadcastIntent = new Intent("chat.anti.BAN_SCREEN");
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU)
            broadcastIntent.setPackage("chat.anti");
        activity.sendBroadcast(broadcastIntent);
    }

    /**
     * Builds a Message from a server object. ParseFile.getData downloads the photo synchronously,
     * so this must not run on the UI thread. A failed download is reported, leaving no bytes but
     * keeping the media URL. An unsaved pending object (with dummyId) takes its date from its
     * createdAt field.
     */
    public static Message parseMessage(ParseObject parseMessage, Activity activity) {
        String recipientName = parseMessage.getString("receiver");
        String senderId = parseMessage.getString("senderId");
        String body = parseMessage.getString("message");
        String dialogueId = parseMessage.getString("dialogue");
        Date sentDate = parseMessage.getCreatedAt();
        ParseFile photoFile = parseMessage.getParseFile("photo");
        String messageId = parseMessage.getObjectId();
        int senderAvatar = parseMessage.getInt("avatar");
        int senderBlessed = parseMessage.getBoolean("blessed") ? 1 : 0;

        String dummyId = null;
        if (parseMessage.has("dummyId")) {
            dummyId = parseMessage.getString("dummyId");
            if (sentDate == null)
                sentDate = parseMessage.getDate("createdAt");
        }

        byte[] photoData = null;
        if (photoFile != null) {
            try {
                photoData = photoFile.getData();
            } catch (ParseException parseEx) {
                parseEx.printStackTrace();
                handleParseError(parseEx, activity);
            }
        }

        Message message = new Message(recipientName, null, body, dialogueId, sentDate, photoData, messageId);
        if (dummyId != null) {
            message.setDummyId(dummyId);
        }
        message.setBlessed(senderBlessed);
        message.setAvatar(senderAvatar);
        message.setSenderId(senderId);
        message.setAccessories(parseMessage.getList("accessories"));
        if (photoFile != null) {
            message.setMediaUrl(photoFile.getUrl());
        }
        return message;
    }

    /**
     * On a worker thread, sets the stored dialogue's status for that user, but only when it is 0.
     * The founder side is checked first.
     */
    private static void updateDialogueStatus(String recipientName, String dialogueId, int newStatus, Context context) {
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                DBHelper helper = DBHelper.getInstance(context);
                List dialogs = helper.getDialogues(dialogueId, recipientName);
                if (dialogs != null && !dialogs.isEmpty()) {
                    SDialogue dialogue = (SDialogue) dialogs.get(0);
                    String senderName = dialogue.getFounderId();
                    String receiverName = dialogue.getGuestId();
                    boolean userMatchesSender = recipientName.equals(senderName);
                    boolean userMatchesReceiver = recipientName.equals(receiverName);
                    if (userMatchesSender) {
                        if (dialogue.getFounderStatus() == 0) {
                            dialogue.setFounderStatus(newStatus);
                            helper.saveDialogue(dialogue, recipientName);
                        }
                    } else if (userMatchesReceiver && dialogue.getGuestStatus() == 0) {
                        dialogue.setGuestStatus(newStatus);
                        helper.saveDialogue(dialogue, recipientName);
                    }
                }
            }
        });
        worker.start();
    }

    static void resetCaches() {
        dismissProgressDialog();
    }

    /**
     * Anonymous dialogues founded by the user whose title contains the marker text checked below
     * are kept once per guest id. Other dialogues always stay. dialoguePartners is rebuilt on
     * every call.
     */
    public static List filterUniquePartners(List dialogues, String currentUser) {
        List uniqueDialogues = new ArrayList<>();
        dialoguePartners = new ArrayList<>();
        if (dialogues != null && !dialogues.isEmpty()) {
            for (SDialogue dialogue : (List<SDialogue>) dialogues) {
                boolean isAnonymous = dialogue.getAnonymous() == 1;
                String senderId = dialogue.getFounderId();
                String partnerId = dialogue.getGuestId();
                String title = dialogue.getTitle();
                if (isAnonymous && senderId != null) {
                    if (!senderId.equals(currentUser)) {
                        partnerId = senderId;
                    }
                    if (senderId.equals(currentUser) && title != null && title.contains("\u00b1>")) {
                        if (!dialoguePartners.contains(partnerId)) {
                            dialoguePartners.add(partnerId);
                            uniqueDialogues.add(dialogue);
                        } else {
                            dialogue.getTitle();
                        }
                    } else {
                        uniqueDialogues.add(dialogue);
                    }
                } else {
                    uniqueDialogues.add(dialogue);
                }
            }
        }
        return uniqueDialogues;
    }

    public static void sendConversationUpdate(String dialogueId, Context context, boolean hasChanged) {
        Intent updateIntent = new Intent("chat.anti.CONV_UPDATE");
        updateIntent.putExtra("dialogueId", dialogueId);
        updateIntent.putExtra("forceRecreate", hasChanged);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU)
            updateIntent.setPackage("chat.anti");
        context.sendBroadcast(updateIntent);
    }

    /**
     * POtoSMParser runs as an AsyncTask; exclusions and privacyList are set only when given.
     */
    public static void parseMessagesAsync(List messages, String recipientName, boolean isNew, Activity activity, List sentQuestions, List exclusions, List privacyList) {
        POtoSMParser parser = new POtoSMParser(messages, recipientName, isNew, activity, sentQuestions);
        if (exclusions != null)
            parser.setExclusions(exclusions);
        if (privacyList != null)
            parser.setPrivacyList(privacyList);
        parser.execute();
    }

    public static void requestStoragePermission(Activity activity) {
        if (!hasStoragePermission(activity)) {
            // The outcome arrives in the activity's permission-result callback under request code
            // 4823. From SDK 33 the media permissions that hasStoragePermission checks are asked.
            ActivityCompat.requestPermissions(activity, Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO}
                    : storagePermissions, 4823);
        }
    }

    static void showProgressDialog(Activity activity, String title) {
        applySubscriptionDiscount(activity, title);
    }

    /**
     * Masked messages ("*****") stay even when their sender is blocked.
     */
    private static List excludeBlockedSenders(List messages, List blockedUsers) {
        List filteredMessages = new ArrayList<>();
        String deletedText = "*****";
        for (Message msg : (List<Message>) messages) {
            boolean userBlocked = false;
            String senderName = msg.getSenderId();
            if (blockedUsers.contains(senderName)) {
                userBlocked = true;
            }
            boolean isDeleted = msg.getText().equals(deletedText);
            if (!userBlocked || isDeleted) {
                filteredMessages.add(msg);
            }
        }
        return filteredMessages;
    }

    public static void sendDialogueUpdate(Context context) {
        Intent updateIntent = new Intent("chat.anti.DIAL_UPDATE");
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU)
            updateIntent.setPackage("chat.anti");
        context.sendBroadcast(updateIntent);
    }

    /**
     * Handles three payload kinds. A removal notice ("android" true) deletes the message locally,
     * rebuilds the conversation and returns null. A message payload ("receiver") becomes a
     * Message. A gift payload goes through handleInAppNotification, which acts only on its type
     * field, and then parseGiftMessage. Anything else gives null.
     */
    public static Message parseMessageJson(JsonObject messageObject, Activity activity) {
        if (messageObject.has("android")) {
            try {
                if (messageObject.get("android").getAsBoolean()) {
                    String dialogueId = messageObject.get("did").getAsString();
                    String messageId = messageObject.get("mid").getAsString();
                    DBHelper helper = DBHelper.getInstance(activity);
                    List messageIds = new ArrayList<>();
                    messageIds.add(messageId);
                    helper.removeMessages(dialogueId, messageIds);
                    // A removed message changes the list, so the conversation is rebuilt.
                    sendConversationUpdate(dialogueId, activity, true);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (messageObject.has("receiver")) {
            Message message = null;
            try {
                String receiver = messageObject.get("receiver").getAsString();
                String sender = "none";
                if (messageObject.has("sender"))
                    sender = messageObject.get("sender").getAsString();
                // message, dialogue, createdAt, blessed, senderId and objectId are required. If
                // one is missing, the catch returns null, because the Message is created only
                // after these reads. A failure after that point returns the Message as filled so
                // far.
                String messageText = messageObject.get("message").getAsString();
                String dialogueId = messageObject.get("dialogue").getAsString();
                Date sentDate = new Date(messageObject.get("createdAt").getAsLong());
                if (sentDate.getTime() == 0) {
                    sentDate = new Date();
                }
                int senderAvatar = 0;
                if (messageObject.has("avatar"))
                    senderAvatar = messageObject.get("avatar").getAsInt();
                int senderBlessed = 0;
                if (messageObject.get("blessed").getAsBoolean())
                    senderBlessed = 1;
                String senderId = messageObject.get("senderId").getAsString();
                String sendersName = "Anonymous";
                if (messageObject.has("sendersName"))
                    sendersName = messageObject.get("sendersName").toString().replace("\"", "");
                int senderColor = 0;
                if (messageObject.has("color"))
                    senderColor = messageObject.get("color").getAsInt();
                boolean sFlag = false;
                if (messageObject.has("s"))
                    sFlag = messageObject.get("s").getAsBoolean();
                String messageId = messageObject.get("objectId").getAsString();
                boolean highlighted = false;
                if (messageObject.has("highlighted"))
                    highlighted = messageObject.get("highlighted").getAsBoolean();
                message = new Message(receiver, sender, messageText, dialogueId, sentDate, null, messageId);
                message.setAvatar(senderAvatar);
                message.setBlessed(senderBlessed);
                message.setSenderId(senderId);
                message.setColor(senderColor);
                message.setSFlag(sFlag);
                message.setSenderName(sendersName);
                message.setHighlighted(highlighted);
                if (messageObject.has("mediaUrl")) {
                    message.setMediaUrl(messageObject.get("mediaUrl").getAsString());
                }
                // Messages from the system sender carry both parties' accessories as JSON array
                // text, which mergeMessages uses for gift images.
                if (sender.equals("70000000000") || senderId.equals("sDQnEsu6TC")) {
                    message.setSystemMessage(true);
                    if (messageObject.has("receiverAcc"))
                        message.setReceiverAccessories(messageObject.get("receiverAcc").getAsJsonArray().toString());
                    if (messageObject.has("senderAcc"))
                        message.setSenderAccessories(messageObject.get("senderAcc").getAsJsonArray().toString());
                }
                List senderAccessories = new ArrayList<>();
                if (messageObject.has("accessories")) {
                    JsonArray rawArray = messageObject.get("accessories").getAsJsonArray();
                    if (rawArray != null && !rawArray.isEmpty()) {
                        for (int idx = 0; idx < rawArray.size(); idx++) {
                            senderAccessories.add(rawArray.get(idx).toString().replace("\"", ""));
                        }
                        message.setAccessories(senderAccessories);
                    }
                }
                return message;
            } catch (Exception ex) {
                ex.printStackTrace();
                return message;
            }
        } else if (messageObject.has("giftname") || messageObject.has("gift")) {
            handleInAppNotification(messageObject, activity, null);
            return parseGiftMessage(messageObject);
        }
        return null;
    }

    public static boolean hasStoragePermission2(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            return true;
        return context.checkSelfPermission(WRITE_EXTERNAL_STORAGE) == PERMISSION_GRANTED;
    }

    /**
     * Fills fields missing from the server objects with values from the matching local messages
     * (fillObjectFields); the second argument is the local message list, as fetchPhotos passes it.
     */
    static List excludeBlockedMessages(List messages, List blockedUsers) {
        return fillObjectFields(messages, blockedUsers);
    }

    // Keeps messages the user may see; if none remain, the last one is shown masked
    public static List filterVisibleMessages(List messages, String currentUserId) {
        List visibleMessages = new ArrayList<>();
        String loggedInUser = currentUserId;
        String deletedText = "*****";
        try {
            Message message = null;
            // A message is visible when it isn't hidden, was sent by the user or by one of two
            // fixed ids, or contains APPEAL. When none is visible, the last input message is
            // changed in place to the masked text and returned alone. A null text throws, ending
            // the loop with what was collected.
            for (Iterator itr = messages.iterator(); itr.hasNext(); ) {
                message = (Message) itr.next();
                boolean canSee = false;
                if (!message.isHidden())
                    canSee = true;
                String senderName = message.getSenderId();
                String messageText = message.getText();
                if (loggedInUser == null && currentUser != null)
                    loggedInUser = currentUser.getObjectId();
                if (senderName != null && loggedInUser != null && senderName.equals(loggedInUser))
                    canSee = true;
                if (senderName != null && senderName.equals("ZY1Nl9w6MP"))
                    canSee = true;
                if (senderName != null && senderName.equals("r9xVQxTrYF"))
                    canSee = true;
                if (messageText.contains("APPEAL"))
                    canSee = true;
                if (canSee)
                    visibleMessages.add(message);
            }
            if (visibleMessages.isEmpty() && message != null) {
                message.setText(deletedText);
                visibleMessages.add(message);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return visibleMessages;
    }

    public static void sendLocalPopBroadcast(Context context) {
        if (context == null)
            return;
        Intent updateIntent = new Intent("chat.anti.DIAL_POP_LOCAL");
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU)
            updateIntent.setPackage("chat.anti");
        context.sendBroadcast(updateIntent);
    }

    /**
     * Example: in de-DE, "6,99 €" becomes "6,99" and parses to 6.99. In en-US, "6,99" parses to
     * 699 because the comma is read as a grouping separator. Text that can't be parsed throws
     * java.text.ParseException.
     */
    public static BigDecimal parseLocalizedNumber(String priceString) throws java.text.ParseException {
        NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.getDefault());
        if (numberFormat instanceof DecimalFormat) {
            ((DecimalFormat) numberFormat).setParseBigDecimal(true);
        }
        String cleaned = priceString.replaceAll("[^\\d.,]", "");
        return (BigDecimal) numberFormat.parse(cleaned);
    }

    /**
     * Matches keys of the form slot_id, for example "acc_hat_12".
     */
    public static boolean hasAccessory(List accessories, String accessory) {
        boolean hasItem = false;
        for (AccesorieObject item : (List<AccesorieObject>) accessories) {
            String itemId = item.getId();
            String fullId = item.getSlot() + "_" + itemId;
            if (accessory.equals(fullId)) {
                hasItem = true;
                break;
            }
        }
        return hasItem;
    }


    /**
     * Runs on a worker thread and handles only private dialogues (privateChat 1) the user can see,
     * as founder or guest with their side not hidden. If a local reference for this dialogue
     * already exists, it is written onto the user's side of a copy. Failing that, the reference of
     * a one-to-one dialogue with the other user is used; with neither, nothing is saved.
     */
    public static void saveDialoguesAsync(final List<SDialogue> dialogues, final Activity activity, final String meId) {
        if (dialogues == null || dialogues.isEmpty() || meId == null) {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    DBHelper dbHelper = DBHelper.getInstance(activity);
                    for (SDialogue currentDialogue : dialogues) {
                        int type = currentDialogue.getPrivateChat();
                        String currentId = currentDialogue.getDialogueId();
                        if (type == 1) {
                            String otherId1 = currentDialogue.getFounderId();
                            String otherId2 = currentDialogue.getGuestId();
                            int hidden1 = currentDialogue.getUser1Hidden();
                            int hidden2 = currentDialogue.getUser2Hidden();
                            boolean viewer1 = meId.equals(otherId1) && hidden1 == 0;
                            boolean viewer2 = meId.equals(otherId2) && hidden2 == 0;

                            // if neither case is correct, skip
                            if (!viewer1 && !viewer2) {
                                continue;
                            }

                            // check if dialogue already exists
                            int currentLocalDR = dbHelper.getLocalDialogueRef(currentId, meId);
                            SDialogue currentDialogue1 = currentDialogue.copy();

                            if (currentLocalDR != 0) {
                                // modify with new local
                                if (viewer1) {
                                    currentDialogue1.setUser1DialogueRef(currentLocalDR);
                                } else if (viewer2) {
                                    currentDialogue1.setUser2DialogueRef(currentLocalDR);
                                }
                                dbHelper.saveDialogue(currentDialogue1, meId);
                            } else {
                                // check if normal dialogue with the other user exists
                                String otherIdToCheck = otherId1;
                                // The other user is the guest when this user is the founder,
                                // otherwise the founder.
                                if (viewer1 && !viewer2) {
                                    otherIdToCheck = otherId2;
                                }

                                int onetooneDR = dbHelper.getOneToOneDialogueRef(otherIdToCheck);
                                if (onetooneDR != 0) {
                                    SDialogue currentDialogue2 = currentDialogue.copy();
                                    if (viewer1) {
                                        currentDialogue2.setUser1DialogueRef(onetooneDR);
                                    } else if (viewer2) {
                                        currentDialogue2.setUser2DialogueRef(onetooneDR);
                                    }
                                    dbHelper.saveDialogue(currentDialogue2, meId);
                                }
                            }

                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public static boolean isDebuggable(Context ctx) {
        return (0 != (ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
    }


    /**
     * Only fields present are copied. "artifacts" must hold exactly four counts, in the order
     * roses, teddies, hearts, diamonds; any other length is ignored. The rating comes from
     * "rating" here, unlike profileFromMap, which reads "karma".
     */
    public static SProfile userToProfile(ParseUser parseUser) {
        SProfile sProfile = new SProfile();
        try {
            sProfile.setObjectId(parseUser.getObjectId());
            if (parseUser.containsKey("profileName")) {
                sProfile.setProfileName(parseUser.getString("profileName"));
            }
            if (parseUser.containsKey("age")) {
                sProfile.setAge(parseUser.getInt("age"));
            }
            if (parseUser.containsKey("avatar")) {
                sProfile.setAvatar(parseUser.getInt("avatar"));
            }
            if (parseUser.containsKey("rating")) {
                sProfile.setRating(parseUser.getInt("rating"));
            }
            if (parseUser.containsKey("isAdmin")) {
                sProfile.setIsAdmin(parseUser.getBoolean("isAdmin") ? 1 : 0);
            }
            if (parseUser.containsKey("female")) {
                sProfile.setFemale(parseUser.getBoolean("female"));
            }
            if (parseUser.containsKey("artifacts")){
                List<Integer> artifacts = parseUser.getList("artifacts");
                if (artifacts.size() == 4) {
                    sProfile.setRoses(artifacts.get(0));
                    sProfile.setTeddies(artifacts.get(1));
                    sProfile.setHearts(artifacts.get(2));
                    sProfile.setDiamonds(artifacts.get(3));
                }
            }
            if (parseUser.containsKey("blessed")){
                sProfile.setBlessed(parseUser.getBoolean("blessed") ? 1 : 0);
            }
            if (parseUser.containsKey("likesFemale")) {
                sProfile.setLikesFemale(parseUser.getBoolean("likesFemale") ? 1 : 0);
            }
            if (parseUser.containsKey("likesMale")){
                sProfile.setLikesMale(parseUser.getBoolean("likesMale") ? 1 : 0);
            }
            if (parseUser.containsKey("isVIP")){
                sProfile.setVip(parseUser.getBoolean("isVIP") ? 1 : 0);
            }

            if (parseUser.containsKey("accessories")){
                sProfile.setAccessories(parseUser.getList("accessories"));
            }
            if (parseUser.containsKey("username")) {
                sProfile.setUsername(parseUser.getString("username"));
            }
            if (parseUser.containsKey("minKarma")){
                sProfile.setMinKarma(parseUser.getInt("minKarma"));
            }

            if (parseUser.containsKey("antiTokens")) {
                sProfile.setAntiTokens(parseUser.getInt("antiTokens"));
            }

            if (parseUser.containsKey("exclusiveAvatar")) {
                sProfile.setExclusiveAvatar(parseUser.getInt("exclusiveAvatar"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sProfile;
    }

    /**
     * Adds the two button rows (send randoms and explore) to the user's local dialogues unless
     * they are already stored. They carry dates 1 and 2 ms after the epoch, and the time taken is
     * logged.
     */
    public static void addDefaultDialogues(Activity activity) {
        if (currentUser == null) {
            return;
        }

        String sendRandomsStr = activity.getString(R.string.send_randoms);
        String sendRandomsDetail = activity.getString(R.string.send_randoms_detail);
        String explore = activity.getString(R.string.explore);
        String exploreDetail = activity.getString(R.string.explore_detail);

        SDialogue sDialogue1 = new SDialogue(sendRandomsStr, sendRandomsStr, sendRandomsStr, sendRandomsDetail,
                sendRandomsStr, true, true, new Date(1), sendRandomsStr, new Date(1), 0, 0);
        sDialogue1.setSendRandomsButton(1);
        sDialogue1.setExploreButton(0);
        sDialogue1.setIsButton(1);
        sDialogue1.setIsLocal(1);

        SDialogue sDialogue2 = new SDialogue(explore, explore, explore, exploreDetail, explore, true, true,
                new Date(2), explore, new Date(2), 0, 0);
        sDialogue2.setSendRandomsButton(0);
        sDialogue2.setExploreButton(1);
        sDialogue2.setIsButton(1);
        sDialogue2.setIsLocal(1);

        DBHelper dbHelper = DBHelper.getInstance(activity);

        long timeStart = new Date().getTime();
        List oldSD1List = dbHelper.getDialogues(sDialogue1.getDialogueId(), currentUser.getObjectId());
        List oldSD2List = dbHelper.getDialogues(sDialogue2.getDialogueId(), currentUser.getObjectId());

        if (oldSD1List == null || oldSD1List.isEmpty()) {
            dbHelper.saveDialogue(sDialogue1, currentUser.getObjectId());
        }
        if (oldSD2List == null || oldSD2List.isEmpty()) {
            dbHelper.saveDialogue(sDialogue2, currentUser.getObjectId());
        }

        long timeEnd = new Date().getTime();
        Log.i("PERFORMANCE", "add button dialogues method took " + (timeEnd - timeStart));
    }



    /**
     * Uses external storage when it is mounted writable, else the app's files directory. The path
     * is returned even when mkdirs fails; the failure is only logged.
     */
    public static String createAppDirectory(String folderName, Context context) {
        String path;
        if (Utils.isExternalStorageWritable()) {
            path = Environment.getExternalStorageDirectory().getPath() + "/Documents/AntiChat/" + folderName;
        } else {
            path = context.getFilesDir().getAbsolutePath() + "/Documents/AntiChat/" + folderName;
        }
        File dir = new File(path);

        boolean create = true;
        if (!dir.exists()) {
            create = dir.mkdirs();
        }
        logDebug("creating directory: " + path + "\n" +
                "created: " + create);
        return path;
    }

    public static boolean isMediaMessage(String title) {
        if (title.startsWith("[photo]") || title.startsWith("[video]")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * For each server object, fills only the missing fields from local messages with the same id;
     * the accessories go under the key "accesories". Returns the same list.
     */
    private static List<ParseObject> fillObjectFields (List<ParseObject> toSync, List<Message> messages) {
        for (int k = 0; k < toSync.size(); k ++) {
            ParseObject currentObject = toSync.get(k);
            String currentId = currentObject.getObjectId();
            for (Message m : messages) {
                if (currentId.equals(m.getMessageId())) {
                    if (!currentObject.has("avatar")) {
                        currentObject.put("avatar", m.getAvatar());
                    }
                    if (!currentObject.has("accesories") && m.getAccessories() != null) {
                        currentObject.put("accesories", m.getAccessories());
                    }
                    if (!currentObject.has("dialogue") && m.getDialogueId() != null) {
                        currentObject.put("dialogue", m.getDialogueId());
                    }
                    if (!currentObject.has("blessed")) {
                        currentObject.put("blessed", m.isBlessed());
                    }
                    if (!currentObject.has("color")) {
                        currentObject.put("color", m.getColor());
                    }
                    if (!currentObject.has("receiver") && m.getReceiverId() != null) {
                        currentObject.put("receiver", m.getReceiverId());
                    }
                    if (!currentObject.has("sender") && m.getSenderId() != null) {
                        currentObject.put("sender", m.getSenderId());
                    }
                    if (!currentObject.has("senderId") && m.getSenderId() != null) {
                        currentObject.put("senderId", m.getSenderId());
                    }
                    if (!currentObject.has("message") && m.getText() != null) {
                        currentObject.put("message", m.getText());
                    }
                    if (!currentObject.has("dummyId") && m.getDummyId() != null) {
                        currentObject.put("dummyId", m.getDummyId());
                    }
                }
            }
        }

        return toSync;
    }

    /**
     * Needs giftname, dialogue and a cached user; receiverName, senderName, senderAva,
     * receiverAva, objectId and karma must be present, or null is returned. The text is the
     * sender, getGiftEmoji's text and the receiver joined by " >> ", then the karma after a fixed
     * sign in brackets. After that come "<", a line break and
     * [gift][senderAvatar][receiverAvatar], which mergeMessages turns into a picture. A rose sent
     * between avatars 3 and 5 ends in [rose][3][5].
     */
    private static Message parseGiftMessage(JsonObject o) {
        Message message = null;
        if (o.has("giftname") && o.has("dialogue") && currentUser != null) {
            try {
                String dialogueId = o.get("dialogue").getAsString();
                String giftName = o.get("giftname").getAsString();
                String receiverName = o.get("receiverName").getAsString();
                String senderName = o.get("senderName").getAsString();
                int senderAvatar = o.get("senderAva").getAsInt();
                int receiverAvatar = o.get("receiverAva").getAsInt();
                String textId = o.get("objectId").getAsString();
                Date textDate = new Date();

                try {
                    JsonElement dateElement = o.get("createdAt");
                    if (dateElement instanceof JsonPrimitive) {
                        String dateString = ((JsonPrimitive) dateElement).getAsString();
                        if (dateString != null)  {
                            // createdAt is read as an ISO-8601 UTC time with milliseconds; any
                            // other form keeps the current time.
                            DateFormat iso8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                            iso8601.setTimeZone(TimeZone.getTimeZone("UTC"));
                            textDate = iso8601.parse(dateString);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                String gift = getGiftEmoji(giftName);
                int karma = o.get("karma").getAsInt();
                if (senderName == null) { senderName = "Anonymous"; }
                if (receiverName == null) { receiverName = "Anonymous"; }

                String sufffix = " (+\u20AD" + karma + ")" + "<\n" + "[" + giftName + "]" + "[" + senderAvatar +
                        "]" + "[" + receiverAvatar + "]";
                String complete = senderName + " >> " + gift + " >> " + receiverName + sufffix;
                message = new Message(currentUser.getObjectId(), "sDQnEsu6TC", complete, dialogueId, textDate,
                        null, textId);
                message.setType(2002);
                message.setSenderId("sDQnEsu6TC");
                message.setSenderName(senderName);
                message.setIsGift(true);
                if (o.has("receiverAcc")) {
                    message.setReceiverAccessories(o.get("receiverAcc").getAsJsonArray().toString());
                }
                if (o.has("senderAcc")) {
                    message.setSenderAccessories(o.get("senderAcc").getAsJsonArray().toString());
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return message;
    }

    public static String getPlayStoreUrl(Activity activity) {
        return "https://play.google.com/store/apps/details?id=chat.anti";
    }

    /**
     * An empty string counts as digits only (0 == 0), and non-ASCII digits count too.
     */
    public static boolean isDigitsOnly(String text) {
        String digitsOnly = keepDigitChars(text);
        return text.length() == digitsOnly.length();
    }

    /**
     * Missing fields read as 0 or false. A VIP shows the premium avatar instead, which is 0 when
     * none is set. An empty name becomes "Anonymous".
     */
    public static SProfile objectToProfile(ParseObject object) {
        SProfile profile = new SProfile();
        String name = object.getString("profileName");
        int age = object.getInt("age");
        boolean female = false;
        if (object.has("female")) {
            female = object.getBoolean("female");
        }
        int avatar = object.getInt("avatar");
        int premiumAvatar = object.getInt("premiumAvatar");
        int rating = object.getInt("rating");
        if (name == null || name.isEmpty()) {
            name = "Anonymous";
        }

        int isAdmin = object.getBoolean("isAdmin") ? 1 : 0;
        int diamond = object.getInt("diamonds");

        int teddy = object.getInt("teddies");
        int rose = object.getInt("roses");
        int heart = object.getInt("hearts");

        int isBlessed = object.getBoolean("blessed") ? 1 : 0;
        int likesFemale = object.getBoolean("likesFemale") ? 1 : 0;
        int likesMale = object.getBoolean("likesMale") ? 1 : 0;

        int isVIP = object.getBoolean("isVIP") ? 1 : 0;
        if (isVIP == 1) {
            avatar = premiumAvatar;
        }

        profile.setTeddies(teddy);
        profile.setDiamonds(diamond);
        profile.setRoses(rose);
        profile.setHearts(heart);
        profile.setBlessed(isBlessed);

        profile.setLikesFemale(likesFemale);
        profile.setLikesMale(likesMale);
        profile.setVip(isVIP);

        profile.setPremiumAvatar(premiumAvatar);
        profile.setProfileName(name);
        profile.setAge(age);
        profile.setFemale(female);
        profile.setAvatar(avatar);
        profile.setRating(rating);
        profile.setIsAdmin(isAdmin);
        profile.setObjectId(object.getObjectId());
        return profile;
    }

    /**
     * Messages are matched by key: the dummy id when there is one, else the server id. New
     * messages with unseen keys are appended and counted. A stored message with a matching new
     * copy takes its status, read state and media path, and may be replaced by it, which counts as
     * an update. The result is then de-duplicated, gifts from the system sender get a picture, and
     * messages without a sender id are left out.
     */
    public static NewMessagesObject mergeMessages(List<Message> oldMessages, List<Message> newMessages, Context context, Activity activity) {

        int newMessagesCount = 0;
        int updatedMessagesCount = 0;

        if (oldMessages == null) {
            oldMessages = new ArrayList<Message>();
        }

        List<Message> result = new ArrayList<Message>(oldMessages);

        List<String> ids = new ArrayList<String>();
        for (Message m : oldMessages) {
            String idToKeep = m.getMessageId();
            if (m.getDummyId() != null) {
                idToKeep = m.getDummyId();
            }
            ids.add(idToKeep);
        }


        for (Message m : newMessages) {
            String idToKeep = m.getMessageId();
            if (m.getDummyId() != null) {
                idToKeep = m.getDummyId();
            }
            // A new message whose key is already stored isn't appended, but the loop below can
            // still use it to update the stored message.
            if (!ids.contains(idToKeep)) {
                result.add(m);
                newMessagesCount++;
            }
        }

        int resultSize = result.size();
        for (int k = 0; k < resultSize; k++) {
            Message m = result.get(k);
            String id = m.getMessageId();
            String dummyId = m.getDummyId();
            byte[] byteArray = m.getMediaBytes();
            String pm = m.getMediaPath();

            for (Message m2 : newMessages) {
                String id2 = m2.getMessageId();
                byte[] byteArray2 = m2.getMediaBytes();
                String text2 = m2.getText();
                String dummyId2 = m2.getDummyId();
                String pm2 = m2.getMediaPath();

                boolean isPhotoVideo = text2.contains("[photo]") || text2.contains("[video]");
                boolean dummiIdFine = dummyId != null && dummyId.equals(dummyId2);
                boolean idsFine = id != null && id.equals(id2);
                // The new copy counts as better when it brings bytes the old one lacks, or when
                // both have bytes but only the new one has a server id. It also counts as better
                // when the media path changes from "none" to a real one.
                boolean byteArraysFine = byteArray == null && byteArray2 != null || byteArray != null
                        && byteArray2 != null && id == null && id2 != null;
                byteArraysFine = byteArraysFine || (pm.equals("none") && !pm2.equals("none"));
                boolean hiddenMessage = text2.equals("*****");
                boolean doubleDummyFine = dummyId != null && dummyId2 != null && id == null && id2 != null;

                if (idsFine || dummiIdFine) {
                    // copy the state of the newer copy onto the stored message
                    m.setStatus(m2.getStatus());
                    m.setReadState(m2.getReadState());
                    m.setMediaPath(pm2);

                    // Replaced when the id matches and the copy has better media or is now masked.
                    // Two pending copies with the same dummy id, where only the new one has a
                    // server id, are replaced too: text messages always, media only with better
                    // media. The break stops at the first replacement.
                    if ((idsFine && byteArraysFine) || (idsFine && hiddenMessage) ||
                            (doubleDummyFine && !isPhotoVideo) || ((doubleDummyFine && isPhotoVideo) && byteArraysFine)) {
                        // replace with the newer copy
                        result.set(k, m2);
                        updatedMessagesCount++;
                        break;
                    }
                }
            }
        }

        // eliminate doubles, first by dummy id, then by object id
        List<Message> deduped = new ArrayList<Message>(result);
        List<Message> deduped1 = new ArrayList<Message>();

        List<String> dummyIdsList = new ArrayList<String>();
        // Keeps the first message per dummy id; messages without one all stay.
        for (Message message : deduped) {
            String dummyId = message.getDummyId();
            if (dummyId != null) {
                if (!dummyIdsList.contains(dummyId)) {
                    dummyIdsList.add(dummyId);
                    deduped1.add(message);
                }
            } else {
                deduped1.add(message);
            }
        }

        List<Message> finalDeduped = new ArrayList<Message>(deduped1);
        List<Message> deduped2 = new ArrayList<Message>();

        List<String> idsList = new ArrayList<String>();
        // Then keeps the first message per server id and logs each duplicate.
        for (Message message : finalDeduped) {
            String id = message.getMessageId();
            if (id != null) {
                if (!idsList.contains(id)) {
                    idsList.add(id);
                    deduped2.add(message);
                } else {
                    Log.i("utils", "duplicate id found, removed");
                }
            } else {
                deduped2.add(message);
            }
        }

        List<Message> finalDeduped2 = new ArrayList<>(deduped2);
        List<Message> messsageToPrepare = new ArrayList<>();
        for (Message m: finalDeduped2) {
            String sender = m.getSenderId();
            // Messages without a sender id are not returned.
            if (sender != null) {
                if (sender.equals("sDQnEsu6TC")) {
                    // if gift, turn into photo
                    String text = m.getText();
                    // For a tail [rose][3][5], the outer brackets are removed, leaving rose][3][5,
                    // which splits into rose, 3 and 5. The visible text keeps only what comes
                    // before the marker, which must be past position 0.
                    int beforePos = text.indexOf("<\n");
                    if (beforePos > 0) {
                        String beforeText = text.substring(0, beforePos);
                        String next = text.substring(beforePos+2);
                        next = next.substring(1, next.length()-1);
                        String[] parts = next.split("]\\[");
                        String giftName = parts[0];
                        String senderAva = parts[1];
                        String receiverAva = parts[2];

                        byte[] b = buildGiftImage(giftName, senderAva, receiverAva, context,
                                activity, m.getSenderAccessories(), m.getReceiverAccessories());
                        if (b != null) {
                            m.setPhotoData(b);
                        }
                        m.setText(beforeText);
                        m.setIsGift(true);
                    }
                }
                messsageToPrepare.add(m);
            }
        }

        return new NewMessagesObject(messsageToPrepare, newMessagesCount, updatedMessagesCount);
    }

    /**
     * Digits-only input with a value under 300 (taken from its last 9 digits) is returned as is:
     * "000000042" gives 42. Otherwise the last 9 digits, zero-padded at the front, are divided by
     * 3.344481E06. 123456789 gives 36, and 000000000 to 999999999 spread over 0 to 299. "+12345"
     * isn't digits only, so it pads to 000012345 and gives 0.
     */
    private static int phoneToIndex(String currentPhone) {
        String digits = keepDigitChars(currentPhone);

        // special account
        if (digits.equals("79000000000")) {
            return -1;
        }

        int code = 300; // values below 300 are returned as they are

        if (isDigitsOnly(currentPhone)) {
            String trimmed = keepDigitChars(currentPhone).trim();

            // keep only the last 9 digits
            while (trimmed.length() > 9) {
                trimmed = trimmed.substring(1);
            }

            if (!trimmed.isEmpty()) {
                code = Integer.parseInt(trimmed);
            }
        }

        if (code < 300) {
            return code;
        }

        // else, map the last 9 digits of the phone to a small index
        if (digits.length() >= 9) {
            digits = digits.substring(digits.length() - 9);
        } else {
            // pad with zeros at the start
            int initialLength = digits.length();
            String zeroString = "0000000000";
            // "0000000000" has ten zeros; cutting initialLength + 1 leaves 9 - initialLength of
            // them, so the result is 9 digits long.
            zeroString = zeroString.substring(initialLength + 1);
            digits = zeroString + digits;
        }

        double phoneNumberAsDouble = Double.parseDouble(digits);

        double combinedDouble = phoneNumberAsDouble / 3.344481E06;
        return (int)combinedDouble;
    }


    private static void redirectToLogin(Activity activity) {
        Intent i = new Intent(activity, RegOne.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("just_logged_out", true);
        activity.startActivity(i);
        activity.finish();
    }




    /**
     * The user counts as admin when flagged isAdmin, when their id equals meId, when listed as an
     * admin of currentDialogue, or when in admins. Non-admins under 17 lose hidden messages and
     * photos. Other non-admins lose hidden messages only when media are restricted. Blocked
     * senders from both lists are removed for non-admins, even without a user. admins must be
     * non-null when meUser is set; blocked and blockedMessages must never be null.
     */
    public static List filterVisibleList(List<String> blocked, List inputMessages, ParseUser meUser,
                                         List<String> blockedMessages, String meId, List<String> admins) {
        List messages = new ArrayList<>(inputMessages);

        // change list if regular user
        boolean isAdmin = false;
        if (meUser != null) {
            isAdmin = meUser.getBoolean("isAdmin");
        }

        if (meUser != null) {
            String id = meUser.getObjectId();
            if (id.equals(meId)) {
                isAdmin = true;
            }
            if (Utils.currentDialogue != null) {
                if (Utils.currentDialogue.getAdminIds() != null) {
                    if (Utils.currentDialogue.getAdminIds().contains(id)) {
                        isAdmin = true;
                    }
                }
            }

            if (admins.contains(id)) {
                isAdmin = true;
            }
        }

        if (!isAdmin && meUser != null) {
            boolean hasProfileImageAndAbove16 = isMediaRestricted();
            String id = meUser.getObjectId();
            int age = meUser.getInt("age");

            if (hasProfileImageAndAbove16) {
                messages = Utils.filterVisibleMessages(messages, id);

                if (age < 17) {
                    messages = Utils.filterPhotoMessages(messages, id);
                }
            } else if (age < 17) {
                messages = Utils.filterPhotoMessages(Utils.filterVisibleMessages(messages, id), id);
            }

        }


        if (!isAdmin) {
            // remove blocked users, server or local variables
            if (!blocked.isEmpty()) {
                messages = Utils.excludeBlockedSenders(messages, blocked);
            }
            if (!blockedMessages.isEmpty()) {
                messages = Utils.excludeBlockedSenders(messages, blockedMessages);
            }
        }
        return messages;
    }

    /**
     * Flagged messages stay visible to the admins only.
     */
    public static boolean shouldHideFlagged() {
        ParseUser user = getCurrentParseUser();
        return user == null || !adminIds.contains(user.getObjectId());
    }

    /**
     * Fetches the user's current data from the server for the open chat (chatId). onFinished
     * gets the refreshed ParseUser, onSuccess the error. Another user than the signed-in one is
     * not fetched.
     */
    public static void fetchMeta(String chatId, final Activity activity, String userId, final CustomCallback callback) {
        ParseUser user = getCurrentParseUser();
        // A different user id is ignored silently and callback isn't called.
        if (user == null || !user.getObjectId().equals(userId))
            return;
        user.fetchInBackground(new GetCallback<ParseUser>() {
            @Override
            public void done(ParseUser fetched, ParseException e) {
                if (e == null) {
                    // The one-argument setCurrentUser, so the country isn't filled here.
                    setCurrentUser(fetched);
                    if (callback != null) callback.onFinished(fetched);
                } else {
                    logDebug("fetchMeta failed for chat " + chatId + ": " + e.getMessage());
                    if (callback != null) callback.onSuccess(e);
                }
            }
        });
    }

    /**
     * Leaves the group on the server (confirmDelete's Delete), then hides it locally and tells the
     * dialogue list. onFinished runs in both outcomes; an error is shown first.
     */
    public static void deleteChat(final String chatId, final Activity activity, final CustomCallback callback) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("chat", chatId);
        params.put("v", String.valueOf(getVersionCode(activity)));
        params.put("androidFlavor", getAndroidFlavor());
        ParseCloud.callFunctionInBackground("exitGroupChat", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object result, ParseException e) {
                if (e != null) {
                    handleParseError(e, activity);
                } else if (getCurrentUser() != null) {
                    DBHelper.getInstance(activity).hideDialogue(chatId, getCurrentUser().getObjectId());
                    sendLocalPopBroadcast(activity);
                }
                // Called for both outcomes, after handleParseError on an error.
                if (callback != null) callback.onFinished("");
            }
        });
    }

    /**
     * An e-mail that came with Google sign-up is already verified by Google.
     */
    public static boolean shouldSkipEmailCheck(Activity activity) {
        return PrefsRepository.getInstance().getSignupMethod() == SignupMethod.Google;
    }

    /**
     * A message's colour index is its row in the message colour palette (getMessageColors), as
     * MessageColorActivity stores it and MessageAdapter reads it; 0 (the palette's default row)
     * and an index outside the palette give the default colour.
     */
    public static int resolveColor(int colorIndex, Context context) {
        List colors = getMessageColors(context);
        if (colorIndex > 0 && colorIndex < colors.size()) {
            return Color.parseColor(((MessageColor) colors.get(colorIndex)).getColorHex());
        }
        return context.getResources().getColor(R.color.otherMessage);
    }

    /**
     * Stores a dialogue fetched from the server for the signed-in user; with shouldUpdate the
     * dialogue list is told. onFinished gets the stored dialogue.
     */
    public static void saveDialogue(ParseObject dialogue, Context context, boolean shouldUpdate, CustomCallback callback) {
        ParseUser user = getCurrentParseUser();
        if (user == null)
            return;
        // saveDialogues returns the stored dialogues; an empty result gives onFinished(null).
        List<SDialogue> saved = DBHelper.getInstance(context).saveDialogues(Arrays.asList(dialogue), user.getObjectId(), false, false);
        if (shouldUpdate)
            sendDialogueUpdate(context);
        if (callback != null)
            callback.onFinished(saved.isEmpty() ? null : saved.get(0));
    }

    /**
     * Remembers a login made with the saved credentials, as a login from the login screen does.
     */
    public static void storeLoggedInUser(ParseUser user, Activity activity) {
        PrefsRepository prefs = PrefsRepository.getInstance();
        prefs.setLoggedIn(true);
        prefs.setUserId(user.getObjectId());
        prefs.rememberUsername(user.getUsername());
    }

    /**
     * Makes sure the signed-in user is known before the loader thread reads messages for them.
     */
    public static void prepareMessageLoading(Activity activity) {
        if (currentUser == null)
            currentUser = getCurrentParseUser();
    }

    /**
     * Media are limited when the user takes photos only from allowed users.
     */
    public static boolean isMediaRestricted() {
        return PrefsRepository.getInstance().restrictMediaToAllowedUsers();
    }

    /**
     * The dialogues whose notifications are held back (filled by addIgnoredId, emptied by
     * removeIgnoredId).
     */
    public static List getOtherItems() {
        return cachedItems;
    }

    /**
     * Whether v2 messages are stored transformed (secret-chat texts encrypted before they reach
     * the local store): the server config's "androidEncryptStoredMessages", off by default.
     */
    public static boolean shouldTransformMessages() {
        return ParseConfig.getCurrentConfig().getBoolean("androidEncryptStoredMessages", false);
    }

    /**
     * For secret chats the texts are replaced by their encrypted form (keyed by the dialogue);
     * other chat types come back as they are.
     */
    public static List<Message> transformMessages(List<Message> messages, String chatType) {
        if (!"secret".equals(chatType))
            return messages;
        for (Message message : messages) {
            if (message.getText() != null)
                message.setText(KUtilsKt.encryptText(message.getText(), message.getDialogueId()));
        }
        return messages;
    }

    /**
     * A stored message from another user changes the dialogue list (last message, unread
     * count), so the list is told to reload; the user's own messages change nothing there.
     */
    public static void handleMessageFrom(Activity activity, String senderId) {
        ParseUser user = getCurrentParseUser();
        // Without a signed-in user, every sender counts as another user.
        if (activity != null && senderId != null && (user == null || !senderId.equals(user.getObjectId())))
            sendDialogueUpdate(activity);
    }

    public static void logBreadcrumb(String message) {
        FirebaseCrashlytics.getInstance().log(message);
    }

    /**
     * The messages that reached the server: pending ones (a dummy id and no message id yet) are
     * left out.
     */
    public static List removeUnsentMessages(List messages) {
        List sent = new ArrayList();
        for (Object item : messages) {
            Message message = (Message) item;
            // A message with neither id is kept.
            if (message.getMessageId() != null || message.getDummyId() == null)
                sent.add(message);
        }
        return sent;
    }

    /**
     * Sets photoPermissionGranted and videoPermissionGranted from the granted media permissions
     * (READ_MEDIA_IMAGES / READ_MEDIA_VIDEO from API 33, READ_EXTERNAL_STORAGE before).
     */
    public static void refreshPermissions(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            photoPermissionGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_IMAGES) == PERMISSION_GRANTED;
            videoPermissionGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_VIDEO) == PERMISSION_GRANTED;
        } else {
            photoPermissionGranted = ContextCompat.checkSelfPermission(context, READ_EXTERNAL_STORAGE) == PERMISSION_GRANTED;
            // Before API 33, one permission covers both photos and videos.
            videoPermissionGranted = photoPermissionGranted;
        }
    }

    /**
     * Keeps the credentials that restoreSession logs in with; null clears them.
     */
    public static void saveSession(String username, String password) {
        PrefsRepository prefs = PrefsRepository.getInstance();
        prefs.setUsername(username != null ? username : "");
        prefs.setPassword(password != null ? password : "");
    }

    /**
     * Forgets the expired session: the stored password and the cached user, so the next start
     * asks for a login.
     */
    public static void clearSession() {
        // The username is written back unchanged; only the password becomes "".
        saveSession(PrefsRepository.getInstance().getUsername(), null);
        currentUser = null;
    }

    public static List<String> getMessageTexts(List messages) {
        List<String> texts = new ArrayList<>();
        for (Object item : messages) {
            // Null texts are included as null.
            texts.add(((Message) item).getText());
        }
        return texts;
    }

    public static List<String> extractPhoneNumbers(String text) {
        List<String> numbers = new ArrayList<>();
        // rawString keeps each number as written in the text; the region only decides how numbers
        // without "+" are read.
        String region = countryCode != null && countryCode.length() == 2 ? countryCode.toUpperCase() : Locale.getDefault().getCountry();
        for (PhoneNumberMatch match : PhoneNumberUtil.getInstance().findNumbers(text, region)) {
            numbers.add(match.rawString());
        }
        return numbers;
    }

    /**
     * With no signed-in user the screen can do nothing: the login screen opens and it closes.
     */
    public static void handleLoggedOut(Activity activity) {
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * The user's "accessories" codes ("h12", "e3" ...); empty when the user has none.
     */
    public static List getAccessories(ParseUser user) {
        List accessories = user != null ? user.getList("accessories") : null;
        return accessories != null ? accessories : new ArrayList();
    }

    public static ParseObject copyParseObject(ParseObject source) {
        // Copies every data key into a new object of the same class. No object id is set, so
        // saving the copy creates a new row.
        ParseObject copy = ParseObject.create(source.getClassName());
        for (String key : source.keySet()) {
            copy.put(key, source.get(key));
        }
        return copy;
    }

    /**
     * Loads the avatar's picture once, so the asset repository holds it when a view asks.
     */
    public static void cacheAvatar(int avatarId) {
        BitmapUtilsKt.loadAvatarBitmap(avatarId, 3);
    }

    /**
     * Always a toast (showStatusMessage's toast branch): a negative type keeps its length, other
     * types get the 2-second one.
     */
    public static void showToast(Activity activity, String message, int type) {
        showStatusMessage(activity, message, type < 0 ? type : -1);
    }

    public static SpannableString toSpannable(String text) {
        return new SpannableString(text);
    }

    /**
     * The phone text reduced to a leading "+" and the digits: a country field text with its flag
     * and "+49 151 2345" gives "+491512345".
     */
    public static String normalizePhoneNumber(String phone) {
        String digits = keepDigitChars(phone);
        return phone.contains("+") ? "+" + digits : digits;
    }

    /**
     * The digits of the number, with its leading "+" when it has one.
     */
    public static String stripPhoneNumber(String phone) {
        String trimmed = phone.trim();
        // Only a "+" at the start (after trimming) is kept, unlike normalizePhoneNumber: "0049
        // (151) 23" gives "004915123".
        return (trimmed.startsWith("+") ? "+" : "") + keepDigitChars(trimmed);
    }

    /**
     * The number in international form (E.164) when it can be read, as a local number of the
     * user's country when it has no "+"; otherwise the stripped number.
     */
    public static String formatPhoneNumber(String phone) {
        String stripped = stripPhoneNumber(phone);
        String region = countryCode != null && countryCode.length() == 2 ? countryCode.toUpperCase() : Locale.getDefault().getCountry();
        try {
            PhoneNumberUtil util = PhoneNumberUtil.getInstance();
            // Example: "0151 2345678" with region DE gives "+491512345678". Text that can't be
            // read as a number returns the stripped form.
            return util.format(util.parse(stripped, region), PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (NumberParseException e) {
            return stripped;
        }
    }

    /**
     * Names and texts lose the banned words (stripFilteredWords) when the user has the spam
     * filter on.
     */
    public static boolean shouldFilterWords() {
        return PrefsRepository.getInstance().isNotificationSpamFilterEnabled();
    }

    /**
     * The user's accessories as "slot_id" keys, for example "acc_hat_5".
     */
    public static List<String> getUserAccessoryKeys(ParseUser user) {
        List<String> keys = new ArrayList<>();
        // parseAccessoryString supplies the slot names, so "h5" becomes "acc_hat_5".
        for (Object item : toAccesorieObjects(getAccessories(user))) {
            AccesorieObject accessory = (AccesorieObject) item;
            keys.add(accessory.getSlot() + "_" + accessory.getId());
        }
        return keys;
    }

    /**
     * Whether the "slot_id" key is in the list, which holds keys or AccesorieObject items.
     */
    public static boolean containsAccessory(List accessories, String key) {
        for (Object item : accessories) {
            String itemKey = item instanceof AccesorieObject
                    ? ((AccesorieObject) item).getSlot() + "_" + ((AccesorieObject) item).getId()
                    : String.valueOf(item);
            if (itemKey.equals(key))
                return true;
        }
        return false;
    }

    /**
     * Accessory codes ("h12", "c3", "e0") as AccesorieObject items (see parseAccessoryString).
     */
    public static List toAccesorieObjects(List codes) {
        if (codes == null || codes.isEmpty())
            return new ArrayList();
        // Example: ["h12", "c3"] is joined to "h12,c3" and gives items for acc_hat 12 and
        // acc_mouth 3.
        return parseAccessoryString(TextUtils.join(",", codes));
    }

    /**
     * The server's data could not be read: an error dialog, whose OK reports onFinished.
     */
    public static void showErrorDialog(final Activity activity, final CustomCallback callback) {
        // Posted to the UI thread, so any thread may call this. The dialog can only be closed
        // through OK.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.error)
                        .setMessage(R.string.error_getting_data_from_server)
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (callback != null)
                                    callback.onFinished(null);
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * The accessory codes as a message carries them ("h12", "e3"): quotes removed, empty and
     * "none" entries left out (the entries parseMessageJson reads back).
     */
    public static List formatAccessories(List accessories) {
        List codes = new ArrayList();
        for (Object item : accessories) {
            // Example: a quoted h12, "none" and "e" give just h12; null items are skipped.
            String code = item == null ? null : item.toString().replace("\"", "");
            if (code == null || code.equals("none") || code.length() <= 1)
                continue;
            codes.add(code);
        }
        return codes;
    }
}
