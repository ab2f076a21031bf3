/*
 * Shows mention messages through a MentionsFilter: getCount and getView both read the filter's
 * shown list, so the adapter's own lists only seed the filter. A message whose data type is
 * "spinner" shows a progress row. Other rows show the text and, when the message's avatar number
 * is above zero, an accessory bitmap, with the round avatar view shown only for highlighted
 * messages.
 */
package chat.anti.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import chat.anti.R;
import chat.anti.helpers.AccessoryUtilsKt;
import chat.anti.objects.Message;
import chat.anti.views.RoundedImageView;

import java.util.List;

public class MentionsAdapter extends ArrayAdapter<Message> implements Filterable
{
    protected Context context;
    protected List allMessages;
    protected List shownMessages;

    /**
     * Created lazily in getFilter, so getFilter must run before the list asks for a count or a row
     * view.
     */
    private MentionsFilter filter;

    /**
     * The constructor sets only context. allMessages and shownMessages must be assigned before
     * getFilter is first called, because the filter captures them at that point.
     */
    protected MentionsAdapter(Context context)
    {
        super(context, 0);
        this.context = context;
    }

    @Override
    public int getCount()
    {
        // Sizes the filter's shown list, which a new filter result replaces.
        return filter.getShownMessages().size();
    }

    @Override
    public Filter getFilter()
    {
        if(filter == null)
        {
            // The filter keeps the list references held at this moment.
            filter = new MentionsFilter(allMessages, shownMessages, this, context);
        }

        return filter;
    }

    public static class ViewHolder
    {
        TextView text;
        ProgressBar spinner;
        ImageView icon;
        RoundedImageView avatar;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        View view = convertView;

        if (convertView == null)
        {
            LayoutInflater inflater = LayoutInflater.from(context);

            view = inflater.inflate(R.layout.list_item_mention, null);

            holder = new ViewHolder();

            holder.text = (TextView) view.findViewById(R.id.mention_text);
            holder.spinner = (ProgressBar) view.findViewById(R.id.spinner);
            holder.icon = (ImageView) view.findViewById(R.id.accessory_avatar);
            holder.avatar = (RoundedImageView) view.findViewById(R.id.avatar);

            view.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) view.getTag();
        }

        // Everything optional is hidden first, so a recycled row shows no leftover avatar, icon or
        // spinner.
        holder.avatar.setVisibility(View.INVISIBLE);
        holder.icon.setVisibility(View.INVISIBLE);
        holder.spinner.setVisibility(View.GONE);

        Message message = (Message) filter.getShownMessages().get(position);

        String messageText = message.getText();
        String dataType = message.getDataType();

        int avatar = message.getAvatar();

        // Spinner rows show no text and no avatar.
        if(dataType != null && dataType.equals("spinner"))
        {
            holder.spinner.setVisibility(View.VISIBLE);
            holder.text.setVisibility(View.GONE);
        }
        else
        {
            holder.spinner.setVisibility(View.GONE);
            holder.text.setVisibility(View.VISIBLE);
            holder.text.setText(messageText);

            // An avatar number of 0 or less means the row shows text only.
            if (avatar > 0)
            {
                List accessories = message.getAccessories();

                // The bitmap combines the avatar number with the message's accessory list.
                Bitmap bitmap = AccessoryUtilsKt.buildAvatarBitmap(avatar, accessories, context, 0.2f, 1, null);
                holder.icon.setImageBitmap(bitmap);
                holder.icon.setVisibility(View.VISIBLE);
                if (message.isHighlighted()) {
                    holder.avatar.setVisibility(View.VISIBLE);
                }
            } else {
                holder.avatar.setVisibility(View.INVISIBLE);
                holder.icon.setVisibility(View.INVISIBLE);
            }
        }

        return view;
    }
}
