/*
 * Builds each row of a guest list from an SProfile. The nick is always shown. When the profile's
 * stub value is 0, the row also gets a colored info line, an avatar bitmap and a noble badge. Rows
 * are recycled through the ViewHolder defined in ProfilesAdapter, which is stored in the row
 * view's tag. Each bind first hides the optional views and then shows only what the current
 * profile needs.
 */
package chat.anti.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import chat.anti.R;
import chat.anti.helpers.AccessoryUtilsKt;
import chat.anti.objects.SProfile;

import java.util.List;

public class MyGuestsAdapter extends ArrayAdapter<SProfile> {

    protected Context context;
    /**
     * This is the same list handed to the ArrayAdapter superclass. getView reads rows from it by
     * position and casts each one, so it must hold only SProfile objects.
     */
    protected List profiles;

    public MyGuestsAdapter(Context context, List object) {
        super(context, R.layout.list_item_guest, object);
        this.context = context;
        this.profiles = object;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View v;
        final ProfilesAdapter.ViewHolder viewHolder;

        if(convertView == null) {

            final LayoutInflater inflater = LayoutInflater.from(context);
            v = inflater.inflate(R.layout.list_item_guest,null);

            viewHolder = new ProfilesAdapter.ViewHolder();

            viewHolder.nick = v.findViewById(R.id.nick);
            viewHolder.info = v.findViewById(R.id.info);

            viewHolder.avatar = v.findViewById(R.id.color);

            viewHolder.noble = v.findViewById(R.id.noble);
            viewHolder.flair = v.findViewById(R.id.flair);

            v.setTag(viewHolder);
        } else {
            v = convertView;
            // A reused holder comes from the tag. This adapter never fills the holder's role or
            // status fields, so they stay null for these rows and must not be touched here.
            viewHolder = (ProfilesAdapter.ViewHolder) v.getTag();
        }

        viewHolder.nick.setVisibility(View.VISIBLE);
        // These views are reset before binding because a recycled row may still show the previous
        // profile's info, avatar or badge. They must stay hidden when the new profile's stub is
        // not 0.
        viewHolder.info.setVisibility(View.INVISIBLE);

        viewHolder.avatar.setVisibility(View.INVISIBLE);

        viewHolder.noble.setVisibility(View.INVISIBLE);

        final SProfile profile = (SProfile) profiles.get(position);

        int stub = profile.getStub();

        int diamonds = profile.getRating();
        boolean isFemale = profile.isFemale();
        int age = profile.getAge();

        String nickname = profile.getName();

        int color = profile.getAvatar();

        int noble = profile.getNoble();

        // Info, avatar and badge are filled only when getStub() is 0. Any other value leaves just
        // the nick visible.
        viewHolder.nick.setText(nickname);
        if (stub == 0) {

            String slaveAge = "";
            slaveAge += age;

            // The age label is capped: an age of 30 shows as "30", while 60 shows as "55+".
            if (age >= 55)
                slaveAge = "55+";

            String slaveOppositeSex = "\uD83D\uDEB9";
            if (isFemale)
                slaveOppositeSex = "\uD83D\uDC69";

            int ircColor = 0;
            // The tier checks run in order and the last matching one wins. A rating of 20000 gives
            // dark_raspberry, 5000 gives eggplant, 500 gives darkish_purple, and 50 or any
            // negative value gives bondi_blue_dark.
            if (diamonds >= 10000)
                ircColor = context.getResources().getColor(R.color.dark_raspberry);
            if (diamonds < 10000)
                ircColor = context.getResources().getColor(R.color.eggplant);
            if (diamonds < 1000)
                ircColor = context.getResources().getColor(R.color.darkish_purple);
            if (diamonds < 100)
                ircColor = context.getResources().getColor(R.color.bondi_blue_dark);

            // The label joins a fixed prefix symbol, the rating, the sex symbol and the age label,
            // then goes through Html.fromHtml. With rating 500 and age 60, the text reads as the
            // prefix, "500 /", the symbol, then "/ 55+".
            String slaveInfoFinal = "\u20AD" + diamonds + " /" + slaveOppositeSex + "/ " + slaveAge + "</font>";

            viewHolder.info.setVisibility(View.VISIBLE);

            viewHolder.info.setText(Html.fromHtml(slaveInfoFinal));
            viewHolder.info.setTextColor(ircColor);

            viewHolder.avatar.setVisibility(View.VISIBLE);
            // The avatar is built from the profile's avatar value with null accessories.
            // ProfilesAdapter, by contrast, passes profile.getAccessories().
            Bitmap avatar = AccessoryUtilsKt.buildAvatarBitmap(color, null, this.context, 0.3f, 1, null);
            viewHolder.avatar.setImageBitmap(avatar);
            viewHolder.noble.setVisibility(View.INVISIBLE);
            if (noble == 1) {
                viewHolder.noble.setVisibility(View.VISIBLE);
            }
        }

        return v;
    }

}
