/*
 * Builds one button per gift, labelled with the gift name and its price, and each tap calls the
 * "v1:iap.purchase" cloud function for that single gift paid in tokens. Success returns the
 * dialogue id and closes the screen. An error whose message contains "code30" remembers the gift
 * in pendingGift and opens AntiCoinStore; onActivityResult retries that gift once the store
 * returns RESULT_OK. Any other error goes to Utils.handleParseError and the screen stays open.
 */
package chat.anti.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import chat.anti.R;
import chat.anti.helpers.Utils;

/**
 * Sends a gift (rose, teddy, heart, diamond) to a user (extras receiversId, dialogue, from =
 * source tag, from_private, buyingSession), paid with the sender's tokens. Without enough tokens
 * the coin store opens for that gift and the gift is sent once it returns. Returns RESULT_OK
 * {dialogueId} (request 503).
 */
public class SendGiftActivity extends BaseDesignActivity {

    /**
     * Request code that identifies the coin store's result in onActivityResult.
     */
    private static final int STORE_REQUEST = 504;
    private static final String[] GIFTS = {"rose", "teddy", "heart", "diamond"};
    /**
     * Parallel to GIFTS: BUTTONS[i] is the button for GIFTS[i], so both arrays must keep the same
     * order, and BUTTONS must be at least as long as GIFTS.
     */
    private static final int[] BUTTONS = {R.id.send_gift_rose, R.id.send_gift_teddy, R.id.send_gift_heart, R.id.send_gift_diamond};

    private String dialogueId;
    private String receiverId;
    private String source;
    private boolean fromPrivate;
    private String pendingGift;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_gift);

        dialogueId = getIntent().getStringExtra("dialogue");
        receiverId = getIntent().getStringExtra("receiversId");
        source = getIntent().getStringExtra("from");
        fromPrivate = getIntent().getBooleanExtra("from_private", false);
        // A receiver is required. The dialogue may be null, in which case it is left out of the
        // request and the result carries a null dialogueId.
        if (receiverId == null) {
            finish();
            return;
        }

        TextView title = findViewById(R.id.send_gift_title);
        title.setText(R.string.screens_send_gift);

        for (int i = 0; i < GIFTS.length; i++) {
            final String gift = GIFTS[i];
            Button button = findViewById(BUTTONS[i]);
            button.setText(getString(R.string.screens_gift_option, gift, Utils.getGiftPrice(gift)));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendGift(gift);
                }
            });
        }
    }

    private void sendGift(final String gift) {
        Map<String, Object> params = new HashMap<>();
        // The function takes a list of SKUs; here it holds just the one tapped gift.
        List<String> skus = new ArrayList<>();
        skus.add(gift);
        params.put("skus", skus);
        params.put("currency", "tokens");
        params.put("receiver", receiverId);
        if (dialogueId != null) {
            params.put("dialogue", dialogueId);
        }
        params.put("private", fromPrivate);
        params.put("source", source);
        params.put("v", String.valueOf(Utils.getVersionCode(this)));
        params.put("androidFlavor", Utils.getAndroidFlavor());

        Utils.showProgressDialog(this, false);
        ParseCloud.callFunctionInBackground("v1:iap.purchase", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object result, ParseException e) {
                Utils.dismissProgressOnUi(SendGiftActivity.this);
                if (e == null) {
                    Intent data = new Intent();
                    data.putExtra("dialogueId", dialogueId);
                    setResult(RESULT_OK, data);
                    finish();
                } else if (e.getMessage() != null && e.getMessage().toLowerCase().contains("code30")) {
                    // Remembered so the gift can be resent after the store returns; only the
                    // latest shortfall is kept.
                    pendingGift = gift;
                    Intent intent = new Intent(SendGiftActivity.this, AntiCoinStore.class);
                    intent.putExtra("from_gift", gift);
                    intent.putExtra("price", Utils.getGiftPrice(gift));
                    intent.putExtra("dialogue", dialogueId);
                    startActivityForResult(intent, STORE_REQUEST);
                } else {
                    Utils.handleParseError(e, SendGiftActivity.this);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The pending gift is cleared before resending, so a second shortfall sets it afresh. A
        // cancelled store leaves it set but unused until another shortfall overwrites it.
        if (requestCode == STORE_REQUEST && resultCode == RESULT_OK && pendingGift != null) {
            String gift = pendingGift;
            pendingGift = null;
            sendGift(gift);
        }
    }
}
