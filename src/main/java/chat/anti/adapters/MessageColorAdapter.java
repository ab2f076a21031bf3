/*
 * Shows message colors as rows, each a swatch tinted from the color's hex string and a label shown
 * only for the selected color. The list is the one passed in, and selection comes from each
 * MessageColor's own flag, so changes appear after the host refreshes the adapter.
 */
package chat.anti.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import chat.anti.R;
import chat.anti.objects.MessageColor;

import java.util.List;

public class MessageColorAdapter extends BaseAdapter
{
    private final List colors;
    private Context context;
    
    public MessageColorAdapter(Context context, List colors)
    {
        this.context = context;
        this.colors = colors;
    }
    
    public MessageColor getItem(int position)
    {
        return (MessageColor) colors.get(position);
    }
    
    public List getColors()
    {
        return colors;
    }
    
    public int getCount()
    {
        return colors.size();
    }
    
    public long getItemId(int position)
    {
        // Every position reports the same id, 0.
        return 0;
    }
    
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        View rowView = convertView;
        
        if (convertView == null)
        {
            holder = new ViewHolder();

            rowView = LayoutInflater.from(context).inflate(R.layout.list_item_message_color, null);

            holder.label = (TextView) rowView.findViewById(R.id.selected_label);
            holder.swatch = (ImageView) rowView.findViewById(R.id.color_swatch);

            rowView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) rowView.getTag();
        }

        final MessageColor color = (MessageColor) colors.get(position);
        
        // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
        // IllegalArgumentException on anything it cannot parse.
        int int_color = Color.parseColor(color.getColorHex());

        ((GradientDrawable)holder.swatch.getBackground()).setColor(int_color);

        // The label is shown for selected colors and hidden otherwise, so recycled rows never keep
        // a stale mark.
        if (color.isSelected()) {
            holder.label.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.label.setVisibility(View.GONE);
        }
        
        return rowView;
    }

    public static class ViewHolder
    {
        TextView label;
        ImageView swatch;
    }

}
