// Stand-in for androidx.emoji:emoji's FontRequestEmojiCompatConfig (androidx.emoji.text), which no registry serves:
// an EmojiCompat configuration whose font is fetched from a font provider, through androidx.emoji2's served
// FontRequestEmojiCompatConfig.
package androidx.emoji.text;

import android.content.Context;

import androidx.core.provider.FontRequest;

public class FontRequestEmojiCompatConfig extends EmojiCompat.Config {

    public FontRequestEmojiCompatConfig(Context context, FontRequest request) {
        super(new androidx.emoji2.text.FontRequestEmojiCompatConfig(context, request));
    }
}
