/*
 * Shows each Language as its display name, taken from Utils.getLanguageName for the language code,
 * next to a checkbox that mirrors isSelected. No listener is attached to the checkbox here, so
 * this adapter only displays selection state. getLanguages hands back the list given to the
 * constructor.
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
import chat.anti.objects.Language;

import java.util.List;

public class StealthyLanguageAdapter extends ArrayAdapter<Language> {

    protected Context context;
    protected List languages;

    public StealthyLanguageAdapter(Context context, List object) {
        super(context, R.layout.list_item_stealthy_language, object);
        this.context = context;
        this.languages = object;
    }

    /**
     * Returns the list reference given to the constructor, not a copy.
     */
    public List getLanguages() {
        return this.languages;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        View mView;
        final ViewHolder viewHolder;

        if(view == null) {
            final LayoutInflater inflater = LayoutInflater.from(context);
            mView = inflater.inflate(R.layout.list_item_stealthy_language,null);

            viewHolder = new ViewHolder();

            viewHolder.name = mView.findViewById(R.id.language_name);
            viewHolder.checkBox = mView.findViewById(R.id.checkbox);

            mView.setTag(viewHolder);
        } else {
            mView = view;
            viewHolder = (ViewHolder) mView.getTag();
        }

        // getItem comes from ArrayAdapter. A null entry skips binding, which leaves the row's name
        // and checkbox as they were; on a recycled row, that is the previous language.
        final Language language = getItem(position);

        if(language != null) {
            viewHolder.name.setText(Utils.getLanguageName(language.getCode()));
            viewHolder.checkBox.setChecked(language.isSelected());

        }

        return mView;
    }

    public static class ViewHolder {

        TextView name;
        CheckBox checkBox;
    }
}
