/*
 * Narrows a list of dialogues to those whose title contains the query, ignoring case. Both sides
 * are upper-cased, so "ab" matches "Lab chat". Android's Filter runs performFiltering on a worker
 * thread and publishResults on the UI thread. publishResults swaps the dialogues reference and
 * notifies the adapter, which reads the current list through getDialogues.
 */
package chat.anti.adapters;

import android.widget.Filter;

import chat.anti.objects.SDialogue;

import java.util.ArrayList;
import java.util.List;

/**
 * Filters dialogues by their title and hands the result to the adapter through getDialogues.
 */
public class ConversationsFilter extends Filter
{
    /**
     * This is the current filtered view; it is replaced by each result and never changed in place.
     */
    private List dialogues;
    /**
     * This is the full source list, which filtering reads and never modifies.
     */
    private List allDialogues;
    private ConversationsAdapter adapter;

    public ConversationsFilter(List dialogues, List allDialogues, ConversationsAdapter adapter)
    {
        this.dialogues = dialogues;
        this.allDialogues = allDialogues;
        this.adapter = adapter;
    }

    public List getDialogues()
    {
        return dialogues;
    }

    @Override
    protected FilterResults performFiltering(CharSequence charSequence)
    {
        FilterResults results = new FilterResults();

        // A null or empty query returns allDialogues itself, not a copy.
        if(charSequence != null && charSequence.length() != 0)
        {
            List matches = new ArrayList<>();
            String query = charSequence.toString().toUpperCase();

            for (Object o : allDialogues)
            {
                String title = ((SDialogue) o).getTitle();

                // Dialogues with a null title never match a non-empty query.
                if(title != null && title.toUpperCase().contains(query))
                {
                    matches.add(o);
                }
            }

            results.values = matches;
            results.count = matches.size();
        }
        else
        {
            results.values = allDialogues;
            results.count = allDialogues.size();
        }

        return results;
    }

    @Override
    protected void publishResults(CharSequence charSequence, FilterResults results)
    {
        dialogues = (List) results.values;

        // Without an adapter, the result is only kept for getDialogues.
        if(adapter != null)
        {
            adapter.notifyDataSetChanged();
        }
    }
}
