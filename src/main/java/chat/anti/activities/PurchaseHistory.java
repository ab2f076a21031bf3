package chat.anti.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.util.List;

import chat.anti.R;
import chat.anti.adapters.PurchasesAdapter;
import chat.anti.helpers.DBHelper;
import chat.anti.objects.Gift;

/**
 * The purchases kept on this device until the server credits them (the store's fail-safe), each
 * with its product, price and state.
 */
public class PurchaseHistory extends BaseDesignActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_screen);
        setTitle(R.string.screens_purchase_history);
    }

    @Override
    protected void onResume() {
        super.onResume();
        List<Gift> gifts = DBHelper.getInstance(this).getGifts();
        ListView list = findViewById(R.id.screen_list);
        list.setAdapter(new PurchasesAdapter(this, gifts));
        findViewById(R.id.screen_empty).setVisibility(gifts.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
