package chat.anti.adapters;

import android.app.Activity;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Rows of a links dialog: each item (a link, an e-mail address or a suggested name) as one line
 * of text; the item itself is what a tap hands back.
 */
public class LinksAdapter extends ArrayAdapter<Object> {

    public LinksAdapter(Activity activity, List links) {
        super(activity, android.R.layout.simple_list_item_1, links);
    }
}
