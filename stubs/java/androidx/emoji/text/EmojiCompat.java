// Stand-in for androidx.emoji:emoji's EmojiCompat (androidx.emoji.text), which no registry serves: hands the
// configuration to its served successor, androidx.emoji2's EmojiCompat, which loads the emoji font and replaces
// emoji in text with it.
package androidx.emoji.text;

public class EmojiCompat {

    private EmojiCompat() {
    }

    /** Starts EmojiCompat (loading its font) with the configuration. */
    public static void init(Config config) {
        androidx.emoji2.text.EmojiCompat.init(config.config);
    }

    public abstract static class Config {
        final androidx.emoji2.text.EmojiCompat.Config config;

        protected Config(androidx.emoji2.text.EmojiCompat.Config config) {
            this.config = config;
        }

        /** Whether every emoji is drawn with the loaded font, also those the system font can draw. */
        public Config setReplaceAll(boolean replaceAll) {
            config.setReplaceAll(replaceAll);
            return this;
        }
    }
}
