package chat.anti.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import chat.anti.R;
import chat.anti.helpers.abtest.NewDesignTest;
import chat.anti.repositories.PrefsRepository;

/**
 * Design testers pick the new or the old design. The choice is stored and sent to the backend;
 * from the splash screen the app then goes on to RegOne, from settings it returns.
 */
public class DesignSelectorActivity extends BaseDesignActivity {

    private String startScreen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_design_selector);

        startScreen = getIntent().getStringExtra("start_screen");

        findViewById(R.id.design_new_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                select(true);
            }
        });
        findViewById(R.id.design_old_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                select(false);
            }
        });
    }

    private void select(boolean newDesign) {
        PrefsRepository.getInstance().setSelectedDesign(newDesign);
        NewDesignTest.sendSelectedDesignToBackend(newDesign);

        if ("splash".equals(startScreen)) {
            Intent intent = new Intent(this, RegOne.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("start_screen", "design_selector");
            startActivity(intent);
        }
        finish();
    }
}
