package chat.anti.helpers;
import android.app.ProgressDialog;
import android.net.Uri;
import chat.anti.objects.SDialogue;
import com.parse.ParseUser;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds app-wide state as static fields, plus fixed lists of ids, language codes and words. Every
 * field lasts for the whole process and is shared by every caller. This class has no methods that
 * reset anything, so a value set on one screen is still there on the next.
 */
public class Utils {

    /**
     * This field is never initialised here, so it is null until some caller assigns it. Code that
     * reads it must handle null.
     */
    public static String currencyCode;
    public static boolean enabled;
    private static boolean busy;
    private static String lastText;
    /**
     * These timestamps start at the long default of 0 until assigned. Before the first assignment,
     * now minus the field equals the whole current clock reading. Any "has enough time passed"
     * test against them therefore succeeds on first use.
     */
    private static long lastSyncTime;
    private static long lastRefreshTime;
    private static long lastCheckTime;
    private static long lastUpdateTime;
    private static long lastRequestTime;

    /**
     * Arrays.asList gives a fixed-size list over the literal array. set works, but add or remove
     * throws UnsupportedOperationException, so this list cannot grow at runtime. The List is raw,
     * so get returns Object and callers must cast. A contains lookup uses String.equals, so case
     * and every character must match exactly.
     */
    public static final List adminIds = Arrays.asList(
            "ZY1Nl9w6MP",
            "r9xVQxTrYF",
            "ZegKL2s3nA");

    /**
     * Codes are lowercase, and "zh_CN" uses an underscore. An equals-based lookup with "zh-CN" or
     * "ZH" finds nothing, so callers must normalise to this exact form first. The list is
     * fixed-size, like the other Arrays.asList lists here.
     */
    private static final List supportedLanguages = Arrays.asList(
            "ar", "ca", "cs", "da", "de", "el", "en", "es", "fi", "fr", "he", "hr", "hu", "id", "it", "ja", "ko", "lv",
            "ms", "nb", "nl", "pl", "pt", "ro", "ru", "sk", "sv", "th", "tr", "uk", "vi", "zh_CN", "zh");

    /**
     * Order is not numeric: index 0 is "a7", index 1 is "a2" and index 9 is "a3". Code that picks
     * an avatar by position gets this order, not a1 to a28. There are 28 entries, so valid indices
     * run from 0 to 27, and anything outside that throws IndexOutOfBoundsException.
     */
    public static final List avatarIds = Arrays.asList(
            "a7", "a2", "a8", "a6", "a1", "a4", "a5", "a10", "a9",
            "a3", "a11", "a12", "a13", "a14", "a15", "a16", "a17", "a18", "a19", "a20",
            "a21", "a22", "a23", "a24", "a25", "a26", "a27", "a28");

    public static boolean chatEnabled = false;
    public static boolean cameraReady = false;

    public static int acceptRandoms;
    public static boolean isActive;
    public static boolean chatOpen = false;

    /**
     * This is null until a dialogue is assigned, and it stays set across screens until it is
     * overwritten.
     */
    public static SDialogue currentDialogue;

    public static int _dialoguestoShow = 1;

    private static ParseUser _currentUser;
    private static ProgressDialog _progressDialog;

    public static String lastQuery = "";

    /**
     * Unlike the Arrays.asList lists, this is a growable ArrayList, so add, remove and clear all
     * work. It is public and static, so a change made by one class is seen by every other.
     */
    public static List<String> selectedItems = new ArrayList<String>();
    /**
     * No list is created here, so this stays null until a caller assigns one. Reading it first
     * needs a null check, unlike selectedItems.
     */
    public static List dialoguePartners;
    /**
     * final fixes only the reference. The contents can still be added to or cleared, and every
     * user of the class sees the same list.
     */
    private static final List cachedItems = new ArrayList();

    /**
     * Both fields start as the literal "none" rather than null. A null check will not spot the
     * unset state; compare with equals("none") instead. == only works by chance of string
     * interning.
     */
    public static String defaultHat = "none";
    public static String countryCode = "none";

    public static boolean debugLogging = false;
    public static boolean isSyncing = false;
    public static boolean autoScroll = true;

    /**
     * This is null until assigned. Because it is static, a value set for one image stays until it
     * is replaced.
     */
    public static Uri imageUri;
    /**
     * This is a plain int, not final, so a change by any caller applies to the whole process.
     */
    public static int maxImageSize = 800;

    public static String configFileName = "config";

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
}
