/*
 * Builds a checkable list of the platform's ISO 639 language codes, pre-marks the codes already
 * chosen, and lets the user toggle entries. The Language objects inside the adapter carry the
 * selection state that the click handler changes and done() reads. On Save, the marked codes are
 * collected in lower case. In registration mode they are returned at once; otherwise they are
 * written to the current user and returned only after the save succeeds.
 */
package chat.anti.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import chat.anti.R;
import chat.anti.adapters.StealthyLanguageAdapter;
import chat.anti.helpers.Utils;
import chat.anti.objects.Language;

/**
 * Picks the languages the user chats in. From registration (from_registration) the picks come
 * in as selected_langs and go back as RESULT_OK {user_langs}; from settings they are read from
 * and saved to the user's userLangs.
 */
public class MyLanguagesActivity extends BaseDesignActivity {

    private boolean fromRegistration;
    private StealthyLanguageAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_screen);
        setTitle(R.string.more_languages);

        fromRegistration = getIntent().getBooleanExtra("from_registration", false);
        List<String> selected = new ArrayList<>();
        if (fromRegistration) {
            ArrayList<String> passed = getIntent().getStringArrayListExtra("selected_langs");
            if (passed != null) {
                selected.addAll(passed);
            }
        } else {
            ParseUser user = Utils.getCurrentParseUser();
            // A missing user, or a user without the field, yields an empty preselection rather
            // than an error.
            List<String> userLangs = user != null ? user.<String>getList("userLangs") : null;
            if (userLangs != null) {
                selected.addAll(userLangs);
            }
        }

        // The candidates are the two-letter codes from Locale.getISOLanguages; a selected code not
        // among them marks nothing.
        List<String> codes = new ArrayList<>(Arrays.asList(Locale.getISOLanguages()));
        List<Language> languages = Utils.toLanguages(codes);
        for (Language language : languages) {
            // The comparison ignores case, so a stored "EN" still marks "en"; a duplicate in the
            // selection just sets the flag twice.
            for (String code : selected) {
                if (code.equalsIgnoreCase(language.getCode())) {
                    language.setSelected(true);
                }
            }
        }

        adapter = new StealthyLanguageAdapter(this, languages);
        ListView list = findViewById(R.id.screen_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Language language = adapter.getItem(position);
                // Flips the flag in place on the shared Language object; notifyDataSetChanged then
                // redraws the check marks.
                language.setSelected(!language.isSelected());
                adapter.notifyDataSetChanged();
            }
        });

        Button done = findViewById(R.id.screen_button);
        done.setText(R.string.save);
        done.setVisibility(View.VISIBLE);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                done();
            }
        });
    }

    private void done() {
        final ArrayList<String> picked = new ArrayList<>();
        for (Object item : adapter.getLanguages()) {
            Language language = (Language) item;
            if (language.isSelected()) {
                // Codes are lower-cased before they are returned or saved, so the result list is
                // lower case whatever case the Language codes use.
                picked.add(language.getCode().toLowerCase());
            }
        }
        // Registration mode never touches the server; the caller receives the codes and handles
        // them.
        if (fromRegistration) {
            Intent data = new Intent();
            data.putStringArrayListExtra("user_langs", picked);
            setResult(RESULT_OK, data);
            finish();
            return;
        }
        ParseUser user = Utils.getCurrentParseUser();
        // Without a logged-in user, nothing is saved and no result is set, so the caller receives
        // RESULT_CANCELED.
        if (user == null) {
            finish();
            return;
        }
        user.put("userLangs", picked);
        user.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    Intent data = new Intent();
                    data.putStringArrayListExtra("user_langs", picked);
                    setResult(RESULT_OK, data);
                    finish();
                } else {
                    // On failure the screen stays open with the picks intact, so Save can be
                    // pressed again.
                    Utils.handleParseError(e, MyLanguagesActivity.this);
                }
            }
        });
    }
}
