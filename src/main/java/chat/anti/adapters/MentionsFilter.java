/*
 * Filters mention messages by a case-insensitive substring match on their text and hands the
 * result to MentionsAdapter by replacing the list it reads and notifying it. The
 * android.widget.Filter base class runs performFiltering on a worker thread and publishResults on
 * the UI thread.
 */
package chat.anti.adapters;

import android.content.Context;
import android.widget.Filter;

import chat.anti.objects.Message;

import java.util.ArrayList;
import java.util.List;

public class MentionsFilter extends Filter
{
    private List allMessages;
    private List shownMessages;
    private MentionsAdapter adapter;
    private Context context;

    public MentionsFilter(List allMessages, List shownMessages, MentionsAdapter adapter, Context context)
    {
        this.allMessages = allMessages;
        this.shownMessages = shownMessages;
        this.adapter = adapter;
        this.context = context;
    }

    public List getShownMessages()
    {
        return shownMessages;
    }

    @Override
    protected FilterResults performFiltering(CharSequence charSequence)
    {
        FilterResults results = new FilterResults();

        // A null or empty query yields the full message list itself, not a copy.
        if(charSequence != null && charSequence.length() != 0)
        {
            List matches = new ArrayList<>();

            for (Object o : allMessages)
            {
                Message message = (Message) o;

                String text = message.getText();

                // Both sides are upper-cased, so the query "bob" matches "Hi BOB"; messages with
                // null text never match.
                if(text != null && text.toUpperCase().contains(charSequence.toString().toUpperCase()))
                {
                    matches.add(message);
                }
            }

            results.values = matches;
            results.count = matches.size();
        }
        else
        {
            results.values = allMessages;
            results.count = allMessages.size();
        }

        return results;
    }

    @Override
    protected void publishResults(CharSequence charSequence, FilterResults results)
    {
        // The adapter reads this reference through getShownMessages, so replacing it is enough for
        // the adapter's count and rows to follow.
        shownMessages = (List) results.values;

        if(adapter != null)
        {
            try
            {
                // An exception from the refresh is logged instead of propagating out of the filter
                // callback.
                adapter.notifyDataSetChanged();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }
}
