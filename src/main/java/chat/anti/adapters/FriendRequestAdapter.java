package chat.anti.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Rows of the friend-request list: the incoming and outgoing headers and the requests under
 * them, each shown as its text (a header's title, a request's user name).
 */
public class FriendRequestAdapter extends ArrayAdapter<Object> {

    public FriendRequestAdapter(Context context, List items) {
        super(context, android.R.layout.simple_list_item_1, items);
    }
}
