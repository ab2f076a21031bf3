package chat.anti.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;

import java.util.HashMap;
import java.util.List;

import chat.anti.R;
import chat.anti.helpers.DBHelper;
import chat.anti.helpers.Utils;
import chat.anti.objects.SDialogue;

/**
 * Facts about a group chat (extras dialogueId, chatname, private, public): its name, kind,
 * description and link; opens its user list and leaves it.
 */
public class GroupInfoActivity extends BaseDesignActivity {

    private String dialogueId;
    private String chatName;
    private boolean isPrivate;
    private boolean isPublic;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_info);

        dialogueId = getIntent().getStringExtra("dialogueId");
        chatName = getIntent().getStringExtra("chatname");
        isPrivate = getIntent().getBooleanExtra("private", false);
        isPublic = getIntent().getBooleanExtra("public", false);
        if (dialogueId == null) {
            finish();
            return;
        }

        TextView title = findViewById(R.id.group_title);
        TextView kind = findViewById(R.id.group_kind);
        TextView link = findViewById(R.id.group_link);
        title.setText(chatName);
        kind.setText(isPublic ? R.string.screens_public_group : R.string.screens_private_group);

        List<SDialogue> dialogues = DBHelper.getInstance(this).getDialogues(dialogueId, null);
        if (dialogues != null && !dialogues.isEmpty()) {
            SDialogue dialogue = dialogues.get(0);
            if (dialogue.getDescription() != null && !dialogue.getDescription().isEmpty()) {
                kind.append("\n" + dialogue.getDescription());
            }
            if (dialogue.getHumanLink() != null) {
                link.setText(Utils.buildHumanLink(true, dialogue.getHumanLink()));
            }
        }

        findViewById(R.id.group_members_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GroupInfoActivity.this, UsersActivity.class);
                intent.putExtra("dialogueId", dialogueId);
                intent.putExtra("chatname", chatName);
                intent.putExtra("public", isPublic);
                intent.putExtra("private", isPrivate);
                startActivity(intent);
            }
        });
        findViewById(R.id.group_leave_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                leave();
            }
        });
    }

    private void leave() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("chat", dialogueId);
        params.put("v", String.valueOf(Utils.getVersionCode(this)));
        params.put("androidFlavor", Utils.getAndroidFlavor());
        Utils.showProgressDialog(this, false);
        ParseCloud.callFunctionInBackground("exitGroupChat", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object o, ParseException e) {
                Utils.dismissProgressOnUi(GroupInfoActivity.this);
                if (e == null) {
                    Utils.leaveGroup(dialogueId, GroupInfoActivity.this);
                } else {
                    Utils.handleParseError(e, GroupInfoActivity.this);
                }
            }
        });
    }
}
