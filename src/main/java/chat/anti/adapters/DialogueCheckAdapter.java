/*
 * Lists dialogues with a checkbox each, where the checked state lives on each SDialogue rather
 * than in the views. checkAll, uncheckAll and toggleAt change those flags and call
 * notifyDataSetChanged, so getView redraws every box from the model. The rows show a name derived
 * relative to the signed-in user.
 */
package chat.anti.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import chat.anti.R;
import chat.anti.helpers.Utils;
import chat.anti.objects.SDialogue;

import com.parse.ParseUser;

import java.util.List;

public class DialogueCheckAdapter extends ArrayAdapter<SDialogue>
{
    protected Context context;
    protected List dialogues;
    private ParseUser user;

    public DialogueCheckAdapter(List dialogues, Context context)
    {
        super(context, R.layout.list_item_dialogue_check, dialogues);

        this.dialogues = dialogues;
        this.context = context;

        // Fetched once here; getView calls getObjectId on it for every row, so it needs a
        // signed-in user.
        user = Utils.getCurrentParseUser();
    }

    public void checkAll()
    {
        // Every dialogue in the constructor's list is checked before the single refresh.
        for(Object o : dialogues)
        {
            SDialogue dialogue = (SDialogue) o;

            dialogue.setChecked(true);
        }

        notifyDataSetChanged();
    }

    public List getDialogues()
    {
        return dialogues;
    }

    /**
     * Flips one dialogue's flag; position indexes the constructor's list, so a tap position maps
     * to it directly.
     */
    public void toggleAt(int position)
    {
        SDialogue dialogue = (SDialogue) dialogues.get(position);

        boolean checked = dialogue.isChecked();

        dialogue.setChecked(!checked);

        notifyDataSetChanged();
    }

    public void uncheckAll()
    {
        for(Object o : dialogues)
        {
            SDialogue dialogue = (SDialogue) o;

            dialogue.setChecked(false);
        }

        notifyDataSetChanged();
    }

    public static class ViewHolder
    {
        TextView title;
        CheckBox checkBox;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        View view = convertView;

        if (convertView == null)
        {
            LayoutInflater inflater = LayoutInflater.from(context);

            view = inflater.inflate(R.layout.list_item_dialogue_check, null);

            holder = new ViewHolder();
            holder.title = (TextView) view.findViewById(R.id.dialogue_title);
            holder.checkBox = (CheckBox) view.findViewById(R.id.checkbox);

            view.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) view.getTag();
        }

        SDialogue dialogue = (SDialogue) dialogues.get(position);

        String leftId = dialogue.getFounderId();
        String leftName = dialogue.getFounderName();

        boolean isChat = (dialogue.getPrivateChat() == 1);

        String rightName = dialogue.getTitle();

        boolean checked = dialogue.isChecked();

        // The title uses the same founder and title fields as the conversation list, resolved
        // against the current user's id.
        String displayName = Utils.placeholderIfEmpty(leftId, leftName, isChat, rightName, user.getObjectId());

        holder.title.setText(displayName);
        // Set on every bind so recycled rows reflect the model rather than the last dialogue
        // shown.
        holder.checkBox.setChecked(checked);

        return view;
    }
}
