/*
 * Shows Country entries as rows with name and dial code, caching the row's views in a ViewHolder
 * kept on the view tag so reused rows skip the lookups.
 */
package chat.anti.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import chat.anti.R;
import chat.anti.objects.Country;

import java.util.List;

public class CountryAdapter extends ArrayAdapter<Country>
{
    private final List countries;

    private Context context;

    public CountryAdapter(Context context, List countries)
    {
        super(context, R.layout.list_item_country, countries);

        this.countries = countries;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        View view = convertView;

        if (convertView == null)
        {
            LayoutInflater inflater = LayoutInflater.from(context);

            view = inflater.inflate(R.layout.list_item_country, null);

            holder = new ViewHolder();
            holder.name = (TextView) view.findViewById(R.id.country_name);
            holder.code = (TextView) view.findViewById(R.id.code);
            holder.row = (RelativeLayout) view.findViewById(R.id.row);

            view.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) view.getTag();
        }

        // Reads the list given to the constructor; a null entry leaves the reused row's previous
        // content in place.
        Country country = (Country) countries.get(position);

        if(country != null)
        {
            // getName must not return null, because equals is called on it below.
            final String name = country.getName();

            holder.name.setText(name);
            holder.code.setText(country.getDialCode());

            // A country named exactly "none" is drawn as a compact gray row with no dial code and
            // 10 sp text instead of 20. Each branch sets background, code visibility and text
            // size, so a recycled row never keeps the other style.
            if (name.equals("none")) {
                holder.row.setBackgroundColor(context.getResources().getColor(R.color.light_gray));
                holder.code.setVisibility(View.GONE);
                holder.name.setTextSize(10.0f);
            } else {
                holder.row.setBackgroundColor(context.getResources().getColor(R.color.white_smoke));
                holder.code.setVisibility(View.VISIBLE);
                holder.name.setTextSize(20.0f);
            }
        }

        return view;
    }

    public static class ViewHolder
    {
        TextView name;
        TextView code;
        RelativeLayout row;
    }
}
