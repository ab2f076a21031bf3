package chat.anti.activities;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import chat.anti.R;
import chat.anti.helpers.Utils;

/**
 * Avatar picker over the avatar images in assets/avatars ("_<id>.png"). The pick (extra
 * my_avatar marks the current one) is saved on the user and returned as RESULT_OK {avatar}.
 */
public class AvatarChooserActivity extends BaseDesignActivity {

    private final List<Integer> avatarIds = new ArrayList<>();
    private int myAvatar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_avatar_chooser);

        myAvatar = getIntent().getIntExtra("my_avatar", 0);
        try {
            String[] files = getAssets().list("avatars");
            if (files != null) {
                for (String file : files) {
                    if (file.startsWith("_") && file.endsWith(".png")) {
                        avatarIds.add(Integer.parseInt(file.substring(1, file.length() - 4)));
                    }
                }
            }
        } catch (IOException | NumberFormatException e) {
            e.printStackTrace();
        }
        Collections.sort(avatarIds);

        GridView grid = findViewById(R.id.avatar_grid);
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return avatarIds.size();
            }

            @Override
            public Integer getItem(int position) {
                return avatarIds.get(position);
            }

            @Override
            public long getItemId(int position) {
                return avatarIds.get(position);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView view = (ImageView) (convertView != null ? convertView
                        : LayoutInflater.from(AvatarChooserActivity.this).inflate(R.layout.item_avatar_choice, parent, false));
                int id = avatarIds.get(position);
                try (InputStream in = getAssets().open("avatars/_" + id + ".png")) {
                    view.setImageBitmap(BitmapFactory.decodeStream(in));
                } catch (IOException e) {
                    view.setImageDrawable(null);
                }
                view.setBackgroundResource(id == myAvatar ? R.drawable.rounded_bordered_square : 0);
                return view;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                choose(avatarIds.get(position));
            }
        });
    }

    private void choose(final int avatar) {
        ParseUser user = Utils.getCurrentParseUser();
        if (user == null) {
            finish();
            return;
        }
        Utils.showProgressDialog(this, false);
        user.put("avatar", avatar);
        user.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                Utils.dismissProgressOnUi(AvatarChooserActivity.this);
                if (e == null) {
                    Intent data = new Intent();
                    data.putExtra("avatar", avatar);
                    setResult(RESULT_OK, data);
                    finish();
                } else {
                    Utils.handleParseError(e, AvatarChooserActivity.this);
                }
            }
        });
    }
}
