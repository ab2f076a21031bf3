/*
 * Lists Gift items, each with a name, a price label, and either a purchased marker or a summon
 * button depending on the gift's purchased flag. Inflated rows keep a ViewHolder in their tag so
 * that later binds skip the view lookups.
 */
package chat.anti.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import chat.anti.R;
import chat.anti.objects.Gift;

import java.util.List;

public class PurchasesAdapter extends ArrayAdapter<Gift> {

    protected Context context;
    protected List gifts;

    public PurchasesAdapter(Context context, List object) {
        super(context, R.layout.list_item, object);
        this.context = context;
        this.gifts = object;
    }

    @Override
    public View getView(final int position, View v, ViewGroup parent) {

        final ViewHolder viewHolder;

        if(v == null) {
            final LayoutInflater inflater = LayoutInflater.from(context);
            v = inflater.inflate(R.layout.list_item_credit,null);

            viewHolder = new ViewHolder();

            viewHolder.name = v.findViewById(R.id.gift_name);
            viewHolder.price = v.findViewById(R.id.gift_price);
            viewHolder.purchased = v.findViewById(R.id.gift_purchased);
            viewHolder.button = v.findViewById(R.id.summon);

            v.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) v.getTag();
        }

        // Both views are hidden first so that, after the check below, a recycled row shows exactly
        // one of them.
        viewHolder.purchased.setVisibility(View.GONE);
        viewHolder.button.setVisibility(View.GONE);

        Gift gift = (Gift) gifts.get(position);

        // The price is appended to a fixed prefix symbol, so a price of 50 gives that symbol
        // followed by "50".
        String priceLabel = "\u24B6";
        priceLabel += gift.getPrice();

        viewHolder.price.setText(priceLabel);
        viewHolder.name.setText(gift.getName());

        int purchased = gift.getPurchased();

        // Only the value 1 counts as purchased. A value of 0, or any other value, shows the button
        // instead.
        if(purchased == 1) {
            viewHolder.purchased.setVisibility(View.VISIBLE);
        } else {
            viewHolder.button.setVisibility(View.VISIBLE);
        }

        return v;
    }

    public static class ViewHolder {

        TextView name;
        TextView price;
        ImageView purchased;
        Button button;
    }
}
