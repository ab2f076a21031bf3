/*
 * Binds SProfile entries to chat-member rows showing a nick, role label, rating/sex/age info line,
 * avatar with accessories, chat-status icon and noble badge. Each row keeps a ViewHolder in its
 * tag. getView resets every view's visibility before setting it from the profile, because recycled
 * rows carry the previous profile's state. Two profile fields override the normal layout. A custom
 * status replaces the info line when the rating is 0, and an action of "more" collapses the row to
 * just the nick.
 */
package chat.anti.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import chat.anti.R;
import chat.anti.helpers.AccessoryUtilsKt;
import chat.anti.helpers.ExtensionsKt;
import chat.anti.objects.SProfile;
import chat.anti.views.RoundedImageView;

import java.util.List;

public class ProfilesAdapter extends ArrayAdapter<SProfile> {

    protected Context context;
    protected List profiles;
    protected boolean selected;

    public ProfilesAdapter(Context context, List object) {
        super(context, R.layout.list_item, object);
        this.context = context;
        this.profiles = object;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View v;
        final ViewHolder viewHolder;

        if(convertView == null) {

            final LayoutInflater inflater = LayoutInflater.from(context);
            v = inflater.inflate(R.layout.list_item,null);

            viewHolder = new ViewHolder();

            viewHolder.nick = v.findViewById(R.id.nick);
            viewHolder.role = v.findViewById(R.id.ban);
            viewHolder.info = v.findViewById(R.id.info);

            viewHolder.avatar = v.findViewById(R.id.color);
            viewHolder.status = v.findViewById(R.id.status);

            viewHolder.noble = v.findViewById(R.id.noble);
            viewHolder.flair = v.findViewById(R.id.flair);

            v.setTag(viewHolder);
        } else {
            v = convertView;
            viewHolder = (ViewHolder) v.getTag();
        }

        // Every part is made visible first, and the steps below then hide what this profile lacks.
        // This way, no visibility left over on a recycled row decides what is shown.
        viewHolder.role.setVisibility(View.VISIBLE);
        viewHolder.nick.setVisibility(View.VISIBLE);
        viewHolder.info.setVisibility(View.VISIBLE);

        viewHolder.avatar.setVisibility(View.VISIBLE);
        viewHolder.status.setVisibility(View.VISIBLE);

        viewHolder.noble.setVisibility(View.VISIBLE);

        final SProfile profile = (SProfile) this.profiles.get(position);

        String action = profile.getAction();
        int diamonds = profile.getRating();
        boolean isFemale = profile.isFemale();
        int age = profile.getAge();

        String nickname = profile.getName();

        int color = profile.getAvatar();

        int noble = profile.getNoble();

        String customStatus = profile.getCustomStatus();

        int chatStatus = profile.getStatus();

        // The status icon starts hidden. A chatStatus of 1 shows the priority icon and 2 shows the
        // check icon. A value of 0, or any other value, leaves the status hidden.
        viewHolder.status.setImageDrawable(ExtensionsKt.getDrawableCompat(this.context, R.drawable.ic_check_circle_black_24dp));
        viewHolder.status.setVisibility(View.INVISIBLE);

        switch(chatStatus) {
            case 0:
                break;
            case 1:
                viewHolder.status.setImageDrawable(ExtensionsKt.getDrawableCompat(this.context, R.drawable.ic_priority_high_black_24dp));
                viewHolder.status.setVisibility(View.VISIBLE);
                break;
            case 2:
                viewHolder.status.setImageDrawable(ExtensionsKt.getDrawableCompat(this.context, R.drawable.ic_check_circle_black_24dp));
                viewHolder.status.setVisibility(View.VISIBLE);
                break;
        }

        // The label is cleared before the role checks so that a recycled row drops the previous
        // label when this profile has none.
        viewHolder.role.setVisibility(View.INVISIBLE);
        viewHolder.role.setText("");

        String role = profile.getRole();

        // A null role shows no label at all, even when getChatMod() is 1. The chat-mod check is
        // reached only for a non-null role other than "founder" or "moderator".
        if(role != null) {

            if(role.equals("founder")) {
                viewHolder.role.setVisibility(View.VISIBLE);
                viewHolder.role.setText(context.getString(R.string.chat_role_founder));
                viewHolder.role.setTextColor(context.getResources().getColor(R.color.eggplant));

            }  else if(role.equals("moderator")) {
                viewHolder.role.setVisibility(View.VISIBLE);
                viewHolder.role.setText(context.getString(R.string.chat_role_admin));
                viewHolder.role.setTextColor(context.getResources().getColor(R.color.warm_pink));

            } else if(profile.getChatMod() == 1) {
                viewHolder.role.setVisibility(View.VISIBLE);
                viewHolder.role.setText(context.getString(R.string.chat_role_mod));
                viewHolder.role.setTextColor(context.getResources().getColor(R.color.honey));

            }
        }

        String slaveAge = "";
        slaveAge += age;

        // An age of 55 or more is shown as "55+"; any lower age is shown as its number, so 40
        // gives "40".
        if(age>=55)
            slaveAge = "55+";

        String slaveOppositeSex = "\uD83D\uDEB9";
        if (isFemale)
            slaveOppositeSex = "\uD83D\uDC69";

        // The thresholds are checked in order and the last match wins. A rating of 20000 gives
        // dark_raspberry, 5000 gives eggplant, 500 gives darkish_purple, and 50 or a negative
        // value gives bondi_blue_dark.
        int ircColor = 0;
        if(diamonds>=10000)
            ircColor = context.getResources().getColor(R.color.dark_raspberry);
        if(diamonds<10000)
            ircColor = context.getResources().getColor(R.color.eggplant);
        if(diamonds<1000)
            ircColor = context.getResources().getColor(R.color.darkish_purple);
        if(diamonds<100)
            ircColor = context.getResources().getColor(R.color.bondi_blue_dark);

        // The info text is the prefix symbol, the rating, the sex symbol and the age label. It is
        // passed through Html.fromHtml and colored with the tier color.
        String slaveInfoFinal = "\u20AD" + diamonds + " /" + slaveOppositeSex + "/ " + slaveAge + "</font>";

        viewHolder.nick.setText(nickname);
        viewHolder.info.setText(Html.fromHtml(slaveInfoFinal));
        viewHolder.info.setTextColor(ircColor);

        // A custom status replaces the info line only when the rating is exactly 0. In that case
        // the nick gets a trailing colon and the status text is shown in eggplant_bright instead
        // of the rating line.
        if(customStatus != null && diamonds == 0) {
            viewHolder.nick.setText(nickname + ":");
            viewHolder.info.setText(customStatus);
            viewHolder.info.setTextColor(context.getResources().getColor(R.color.eggplant_bright));
        }

        viewHolder.avatar.setVisibility(View.VISIBLE);
        // The image is first cleared to a transparent resource. It is then replaced by a bitmap
        // built from the avatar value and the profile's accessories, with 0.3f and 1 as the
        // further arguments.
        viewHolder.avatar.setImageResource(android.R.color.transparent);
        Bitmap avatar = AccessoryUtilsKt.buildAvatarBitmap(color, profile.getAccessories(), this.context, 0.3f, 1, null);
        viewHolder.avatar.setImageBitmap(avatar);

        viewHolder.noble.setVisibility(View.INVISIBLE);
        if(noble == 1) {
            viewHolder.noble.setVisibility(View.VISIBLE);
        }

        // A "more" row collapses to the nick alone. GONE, unlike INVISIBLE, also frees the space,
        // and this step runs last so that it overrides every visibility set above.
        if (action != null && action.equals("more")) {
            viewHolder.role.setVisibility(View.GONE);
            viewHolder.info.setVisibility(View.GONE);
            viewHolder.avatar.setVisibility(View.GONE);
            viewHolder.status.setVisibility(View.GONE);
            viewHolder.noble.setVisibility(View.GONE);
        }

        return v;
    }

    /**
     * Holds the cached child views of one row, kept in the row's tag. MyGuestsAdapter reuses this
     * class and fills only nick, info, avatar, noble and flair.
     */
    public static class ViewHolder {

        TextView nick;
        TextView role;
        TextView info;
        ImageView avatar;
        ImageView status;
        RoundedImageView noble;
        RelativeLayout flair;
    }
}
