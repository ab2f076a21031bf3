/*
 * Form that saves a contact name and phone number to the local DBHelper store under the current
 * user's username. Tapping the background hides the keyboard. The Done menu item runs
 * submitContact, which strips, checks and formats the number, stores the contact and finishes the
 * screen. Invalid input shows an error message instead. onResume and onPause set and clear the
 * shared Utils.currentScreen and screenActive flags while this screen is visible.
 */
package chat.anti.activities;

import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import chat.anti.R;
import chat.anti.helpers.DBHelper;
import chat.anti.helpers.Utils;

import com.parse.ParseUser;

public class NewContact extends AppCompatActivity {

    protected EditText nameField;
    protected EditText numberField;
    private RelativeLayout rootLayout;
    private ParseUser currentUser;
    private DBHelper contactStore;

    private String source;
    private String chatName;
    private int invitedCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_contact);

        nameField = (EditText)findViewById(R.id.newContactName);
        numberField = (EditText)findViewById(R.id.newContactNumber);

        rootLayout = (RelativeLayout)findViewById(R.id.root);
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Utils.hideKeyboard(NewContact.this);
                // Returning false leaves the touch unconsumed, so it is handled as usual after the
                // keyboard is hidden.
                return false;
            }
        });

        currentUser = Utils.getCurrentUser();
        contactStore = DBHelper.getInstance(this);
        source = getIntent().getStringExtra("from");
        chatName = getIntent().getStringExtra("chatname");
        // "invited" defaults to 0 when the extra is absent.
        invitedCount = getIntent().getIntExtra("invited",0);

        nameField.requestFocus();

    }

    private void submitContact(){
        String name = nameField.getText().toString();
        // Stripping runs first so the check and formatting work on the stripped number.
        String number = Utils.stripPhoneNumber(numberField.getText().toString());

        // The name needs at least two characters of raw text; the stripped number needs at
        // least two digits.
        if (name.length() > 1 && number.replaceAll("[^0-9]", "").length() > 1){
            // This step is reached only after the check above: for example, a stripped value of
            // "+1" has one digit and is rejected with the error message.
            number = Utils.formatPhoneNumber(number);

            // The contact is stored under the current user's username, with the formatted number.
            contactStore.addContact(currentUser.getUsername(), name, number);
            closeScreen();
        }else{
            //show error
            Utils.showStatusMessage(this, getString(R.string.ERROR_TRY_LATER), 2);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_new_contact, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Only the Done item submits; the call still falls through to the superclass and returns
        // its result.
        if (id == R.id.done) {
            submitContact();
        }

        return super.onOptionsItemSelected(item);
    }

    private void closeScreen(){
        this.finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        closeScreen();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // These flags are shared through Utils and mark this screen as the one in front while it
        // is resumed.
        Utils.currentScreen = "new_contact";
        Utils.screenActive = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The flags are reset on pause so no other code sees this screen as active after it leaves
        // the foreground.
        Utils.currentScreen = "none";
        Utils.screenActive = false;
    }

}
