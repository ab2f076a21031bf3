/*
 * Lets the user pick an accessory for one slot from a cover-flow carousel and hands the choice
 * back to the calling screen. onCreate reads the "slot" and "selected" extras and builds the item
 * list with loadAccessories. That list comes from the matching string list in Utils, with each id
 * stripped of its prefix and hat "9" hidden from non-admins. The carousel starts on the entry
 * whose id matches "selected". The OK button returns the slot and the chosen id with RESULT_OK and
 * closes the screen.
 */
package chat.anti.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import chat.anti.R;
import chat.anti.helpers.Utils;
import chat.anti.models.Accessory;
import chat.anti.views.AccessoryAdapter;
import chat.anti.views.CoverFlow;

import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

public class AccesoriesSelector extends AppCompatActivity {

    private Button okButton;
    private CoverFlow coverFlow;
    private String slot;
    private String selected;
    private AccessoryAdapter adapter;
    private ParseUser user;
    private boolean isAdmin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accesories_selector);

        okButton = (Button)findViewById(R.id.okbutton);
        coverFlow = (CoverFlow)findViewById(R.id.coverFlow);
        coverFlow.bringToFront();

        slot = getIntent().getStringExtra("slot");
        selected = getIntent().getStringExtra("selected");
        user = Utils.getCurrentUser(this);
        if (user != null){
            // isAdmin stays false when there is no current user, so the non-admin filter in
            // loadAccessories applies.
            isAdmin = user.getBoolean("isAdmin");
        }


        // Without a slot, no adapter or OK listener is installed, so tapping OK sets no result.
        if (slot != null && !slot.isEmpty()){
            List<Accessory> items = loadAccessories(slot);

            //find current selection
            int position = 0;
            // The position stays 0 when "selected" is null or matches no id, so the first item is
            // shown.
            if (selected != null){
                for(int i=0;i<items.size();i++){
                    String id = items.get(i).getId();
                    if (id != null && id.equals(selected)){
                        position = i;
                        break;
                    }
                }
            }

            adapter = new AccessoryAdapter(items,300, this);
            coverFlow.setAdapter(adapter);
            coverFlow.setSelection(position);

            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Accessory item = (Accessory)coverFlow.getSelectedItem();
                    String id = item.getId();

                    Intent data = new Intent();
                    data.putExtra("slot", slot);
                    // The id is returned under the key "accesorie_id", spelled exactly so; whoever
                    // reads this result must use that key.
                    data.putExtra("accesorie_id",id);
                    //return selection
                    setResult(RESULT_OK, data);
                    finish();
                }
            });
        }
    }

    private List<Accessory> loadAccessories(String slot){
        List<Accessory> ret = new ArrayList<>();

        List<String> items = null;

        // Only the three hat, eyes and mouth slots map to a list; any other slot leaves items null
        // and yields an empty list. Switching on a null string would throw, so callers pass a
        // non-null slot.
        switch(slot){
            case "acc_hat":
                items = Utils.hatAccessories;
                break;
            case "acc_eyes":
                items = Utils.eyesAccessories;
                break;
            case "acc_mouth":
                items = Utils.mouthAccessories;
                break;
        }
        if (items != null){
            for(String s : items){
                // All three prefixes are removed whatever the slot, so "acc_hat_9" becomes "9" and
                // "acc_eyes_3" becomes "3".
                String id = s.replace("acc_hat_", "")
                        .replace("acc_eyes_", "")
                        .replace("acc_mouth_","");

                boolean add = true;
                // Only hat id "9" is filtered, and only for non-admins; the eyes and mouth lists
                // pass through unchanged.
                if (!isAdmin){
                    if (slot != null && slot.equals("acc_hat") && id.equals("9")){
                        add = false;
                    }
                }

                if (add){
                    Accessory ac = new Accessory(null, id, slot);
                    ret.add(ac);
                }
            }
        }

        return ret;
    }

}
