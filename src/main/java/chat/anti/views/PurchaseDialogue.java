package chat.anti.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import chat.anti.R;

/**
 * Asks whether to buy the given skus, offering the karma price and, when there is one, the
 * token price. The chosen currency and amount go to PurchaseActions; the dialog stays open until
 * the caller closes it (when the purchase has an answer).
 */
public class PurchaseDialogue {

    public interface PurchaseActions {
        void onPurchase(String[] skus, String currency, int amount, AlertDialog dialogue);
    }

    private final Activity activity;
    private final String[] skus;
    private final int rating;
    private final int price;
    private final PurchaseActions actions;

    /**
     * price is the karma price, rating the price in tokens (0 when the skus can't be bought with
     * tokens).
     */
    public PurchaseDialogue(Activity activity, String[] skus, int rating, int price, PurchaseActions actions) {
        this.activity = activity;
        this.skus = skus;
        this.rating = rating;
        this.price = price;
        this.actions = actions;
    }

    public void show() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.purchase_set_title, skus[0]))
                .setPositiveButton(price + activity.getString(R.string.karma), null)
                .setNegativeButton(R.string.cancel, null);
        if (rating > 0) {
            builder.setNeutralButton(rating + activity.getString(R.string.anticoins), null);
        }
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        actions.onPurchase(skus, "karma", price, dialog);
                    }
                });
                View tokens = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                if (tokens != null) {
                    tokens.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            actions.onPurchase(skus, "tokens", rating, dialog);
                        }
                    });
                }
            }
        });
        dialog.show();
    }
}
