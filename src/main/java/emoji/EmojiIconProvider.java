package emoji;

import com.vanniktech.emoji.EmojiProvider;
import com.vanniktech.emoji.emoji.Emoji;
import com.vanniktech.emoji.emoji.EmojiCategory;

/**
 * The emoji set installed at start. Nothing in the app shows an emoji picker, so one category with
 * one emoji (which EmojiManager.install requires at least) is enough; the images are placeholders.
 */
public class EmojiIconProvider implements EmojiProvider {

    @Override
    public EmojiCategory[] getCategories() {
        return new EmojiCategory[] {
            new EmojiCategory() {
                @Override
                public Emoji[] getEmojis() {
                    return new Emoji[] { new Emoji(0x1F600, android.R.drawable.star_on) };
                }

                @Override
                public int getIcon() {
                    return android.R.drawable.star_on;
                }
            }
        };
    }
}
