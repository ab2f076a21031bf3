/*
 * Runs an in-app coin store that offers four coin packs, picked by the "from_gift" intent extra,
 * and turns a completed Google Play purchase into a gift delivered to the server. onCreate fixes
 * the source, chooses the four SKUs and coin amounts for it, and re-processes any owned purchases
 * left over from earlier runs. A background thread then reads cached prices from DBHelper and
 * posts two tasks to the UI thread: one fills the price views and the next builds the option UI.
 * Buying goes through startPurchase, which records pendingSku. A purchase update saves a Gift
 * locally and sends it through Utils.processGiftPurchase. On a failed send, pendingSku, retryCount
 * and scheduleRetry relaunch the purchase flow with growing delays. On success the activity
 * returns its original extras as RESULT_OK and finishes.
 */
package chat.anti.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import chat.anti.MainApplication;
import chat.anti.R;
import chat.anti.RemoteConfigManager;
import chat.anti.helpers.AnalyticsHelper;
import chat.anti.helpers.BitmapUtilsKt;
import chat.anti.helpers.DBHelper;
import chat.anti.helpers.ExtensionsKt;
import chat.anti.helpers.GoogleBillingWrapper;
import chat.anti.helpers.KUtilsKt;
import chat.anti.helpers.PurchaseLogHelper;
import chat.anti.helpers.Utils;
import chat.anti.interfaces.CustomCallback;
import chat.anti.objects.Gift;
import chat.anti.objects.PriceObject;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.flurry.android.FlurryAgent;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.text.DecimalFormat;
import java.util.List;

public class AntiCoinStore extends BaseDesignActivity  {

    /**
     * Created in onCreate before restorePendingPurchases, which uses it at once; also used to
     * launch purchase flows and consume purchases.
     */
    private GoogleBillingWrapper billingWrapper;
    /**
     * Read from the "dialogue" extra and only handed back unchanged in the result intent on
     * success.
     */
    private String dialogueText;
    /**
     * Read from the "price" extra, 0 if absent; shown in the "send for" text in gift mode and
     * returned in the result intent.
     */
    private int price;
    /**
     * Read from "from_gift" and replaced by "own" when null; it picks the SKUs, amounts, title,
     * gift image and price mapping.
     */
    private String fromSource;
    /**
     * Decides the store-open analytics event and, together with the remote flag, whether savings
     * hints are shown.
     */
    private boolean ownProfile;
    private DBHelper dbHelper;
    /**
     * 0 until selectOption runs; then 1 means the bag SKU, 2 the bit SKU, 3 the plenty SKU and 4
     * the roll SKU, as mapped by the buy button.
     */
    private int selectedOption = 0;
    private Button buyButton;

    /**
     * Coin count of the base pack; formatPriceText divides each tier's amount by it to get the
     * number of base packs in that tier.
     */
    private int baseBits;
    /**
     * Coin counts of the larger packs, shown in their labels and used by formatPriceText for the
     * savings hint.
     */
    private int tier1Amount;
    private int tier3Amount;
    private int tier4Amount;

    private TextView tier3PriceView;
    private TextView tier1PriceView;
    private TextView basePriceView;
    private TextView tier4PriceView;
    private TextView tier4LabelView;
    private TextView tier1LabelView;
    private TextView tier3LabelView;
    private TextView baseLabelView;
    /**
     * Label strings built in onCreate once the amounts are known, and put into their views later
     * by setupViews.
     */
    private String baseLabel;
    private String tier4Label;
    private String tier3Label;
    private String tier1Label;
    /**
     * Raw bitmap name for the gift being bought; it stays null for "own", and then setupViews
     * shows the balance text instead of a gift image.
     */
    private String giftImageName;

    private ImageView giftImageView;
    private TextView priceHintView;
    private TextView subtitleView;

    /**
     * Option 1 is the bag view, 2 the bit view, 3 the plenty view and 4 the roll view; these
     * numbers match selectOption and the buy button switch.
     */
    private LinearLayout option1Layout;
    private LinearLayout option2Layout;
    private LinearLayout option3Layout;
    private LinearLayout option4Layout;

    private TextView balanceText;
    /**
     * When this is null, buyGift returns without buying and the balance is shown as 0.
     */
    private ParseUser currentUser = null;

    /**
     * Set by startPurchase and read when a scheduled retry fires; the onPurchasesUpdated callback
     * sets it to "" after handing the purchase to sendGift.
     */
    private String pendingSku;
    /**
     * Exponent for the retry delay in sendGiftWithRetry; it starts at 1, rises after each
     * scheduled retry and returns to 1 after a successful delivery.
     */
    private int retryCount = 1;

    private final RemoteConfigManager remoteConfig = RemoteConfigManager.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coin_store);
        try {
            // Any exception here, such as no support action bar being present, is only printed, so
            // the store still opens.
            getSupportActionBar().hide();
        } catch (Exception ex) { ex.printStackTrace(); }
        GoogleBillingWrapper.BillingServiceCallbacks callbacks = new GoogleBillingWrapper.BillingServiceCallbacks() {
            @Override
            public void onBillingUnavailable() {
                Utils.showStatusMessage(AntiCoinStore.this, "No Google Billing available", -1);
            }

            @Override
            public void onPurchaseFailed(BillingResult billingResult) {
                // The error dialog's retry button relaunches the purchase flow for pendingSku,
                // which still holds the SKU that failed.
                FlurryAgent.logEvent("buygift_appstore_reject");
                showPurchaseErrorDialog();
            }

            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List purchases) {
                // Only the first purchase and its first product id are delivered; a null or empty
                // list is ignored.
                if (purchases != null && !purchases.isEmpty()) {
                    FlurryAgent.logEvent("buygift_success");
                    Purchase purchase = (Purchase) purchases.get(0);
                    String productId = (String) purchase.getProducts().get(0);
                    sendGift(productId, purchase.getOrderId(), purchase.getPurchaseToken());
                    // sendGift does its work on its own thread, so this runs before the gift has
                    // been saved or sent.
                    pendingSku = "";
                }
            }
        };

        billingWrapper = new GoogleBillingWrapper(MainApplication.getAppContext(), callbacks);
        // Runs right after billingWrapper is assigned, because the query goes through it; owned
        // purchases are delivered and consumed in the background while the store loads.
        restorePendingPurchases();
        currentUser = Utils.getCurrentParseUser();
        dbHelper = DBHelper.getInstance(this);
        fromSource = getIntent().getStringExtra("from_gift");
        dialogueText = getIntent().getStringExtra("dialogue");
        price = getIntent().getIntExtra("price", 0);
        ownProfile = getIntent().getBooleanExtra("ownProfile", false);

        option1Layout = findViewById(R.id.coins_bag);
        option2Layout = findViewById(R.id.coins_bit);
        option3Layout = findViewById(R.id.coins_plenty);
        option4Layout = findViewById(R.id.coins_roll);
        baseLabelView = findViewById(R.id.coins_bit_title);
        tier1LabelView = findViewById(R.id.coins_bag_title);
        tier3LabelView = findViewById(R.id.coins_plenty_title);
        tier4LabelView = findViewById(R.id.coins_roll_title);
        priceHintView = findViewById(R.id.price_hint);
        TextView purchasesText = findViewById(R.id.purchases_link);
        subtitleView = findViewById(R.id.subtitle);
        // Runs before the null source is replaced by "own", so a null source with ownProfile false
        // logs no event.
        logStoreOpen();

        purchasesText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AntiCoinStore.this, PurchaseHistory.class);
                startActivity(intent);
            }
        });

        tier4PriceView = findViewById(R.id.coins_roll_price);
        tier1PriceView = findViewById(R.id.coins_bag_price);
        basePriceView = findViewById(R.id.coins_bit_price);
        tier3PriceView = findViewById(R.id.coins_plenty_price);

        giftImageView = findViewById(R.id.gift_image);
        balanceText = findViewById(R.id.text);
        giftImageName = null;

        // Together with the next check, this turns any null source into "own" whatever ownProfile
        // is. The string switches below would throw on a null source.
        if (ownProfile && fromSource == null) {
            fromSource = "own";
        }
        if (fromSource == null) {
            fromSource = "own";
        }
        updateTitle();

        // Each case sets four SKUs and their coin amounts. A source matching no case leaves the
        // SKU fields null and the amounts at 0.
        switch (fromSource) {
            case "own":
                // The own store's base pack depends on a remote flag: the teddy bit pack at 300
                // coins, or the rose bit pack at 100 coins.
                if (!remoteConfig.useRoseBitInOwnStore()) {
                    bitSku = "ac_teddy_bit";
                    baseBits = 300;
                } else {
                    bitSku = "ac_rose_bit";
                    baseBits = 100;
                }
                rollSku = "ac_teddy_roll";
                tier4Amount = 750;
                plentySku = "ac_heart_plenty";
                tier3Amount = 3450;
                bagSku = "ac_dia_bag";
                tier1Amount = 10000;
                break;
            case "rose":
                giftImageName = "gift_rose";
                bitSku = "ac_rose_bit";
                baseBits = 100;
                rollSku = "ac_rose_roll";
                tier4Amount = 550;
                plentySku = "ac_rose_plenty";
                tier3Amount = 1250;
                bagSku = "ac_rose_bag";
                tier1Amount = 2750;
                break;
            case "heart":
                giftImageName = "gift_heart";
                bitSku = "ac_heart_bit";
                baseBits = 500;
                rollSku = "ac_heart_roll";
                tier4Amount = 1300;
                plentySku = "ac_heart_plenty";
                tier3Amount = 3450;
                bagSku = "ac_heart_bag";
                tier1Amount = 6850;
                break;
            case "teddy":
                giftImageName = "gift_teddy";
                bitSku = "ac_teddy_bit";
                baseBits = 300;
                rollSku = "ac_teddy_roll";
                tier4Amount = 750;
                plentySku = "ac_teddy_plenty";
                tier3Amount = 2550;
                bagSku = "ac_teddy_bag";
                tier1Amount = 4550;
                break;
            case "diamond":
                giftImageName = "gift_diamond";
                bitSku = "ac_dia_bit";
                baseBits = 1 * 1000;
                rollSku = "ac_dia_roll";
                tier4Amount = 2100;
                plentySku = "ac_dia_plenty";
                tier3Amount = 5100;
                bagSku = "ac_dia_bag";
                tier1Amount = 10 * 1000;
                break;
            case "diamond10":
                giftImageName = "gift_diamond10";
                bitSku = "ac_10dia_bit";
                baseBits = 10 * 1000;
                rollSku = "ac_10dia_roll";
                tier4Amount = 15150;
                plentySku = "ac_10dia_plenty";
                tier3Amount = 23750;
                bagSku = "ac_10dia_bag";
                tier1Amount = 32900;
                break;
        }
        // Each label's "[[[$]]]" placeholder becomes the circled A sign followed by the amount;
        // for "rose" the base label gets "Ⓐ100".
        baseLabel = getString(R.string.coins_bit_label).replace("[[[$]]]", "\u24B6" + baseBits);
        tier4Label = getString(R.string.coins_roll_label).replace("[[[$]]]", "\u24B6" + tier4Amount);
        tier3Label = getString(R.string.coins_plenty_label).replace("[[[$]]]", "\u24B6" + tier3Amount);
        tier1Label = getString(R.string.coins_bag_label).replace("[[[$]]]", "\u24B6" + tier1Amount);

        // The price cache is read off the UI thread. Both UI tasks are posted from this one thread
        // in order, so price views are filled before setupViews runs. That order matters because
        // selectOption(3) reads the price texts for its hint.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<PriceObject> prices = dbHelper.getPrices("inapp");
                if (prices != null && !prices.isEmpty()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            for (PriceObject price : prices) {
                                // A null product id becomes "", which then fails the "ac_" prefix
                                // test and is skipped along with every product outside this store.
                                String productId = price.getProductId() != null ? price.getProductId() : "";
                                String priceDescr = price.getPriceText();
                                if (!productId.startsWith("ac_")) continue;

                                // The own store's base SKU can be either of two ids, so it is
                                // matched against bitSku instead of a fixed case label.
                                if (fromSource.equals("own") && bitSku.equals(productId)) {
                                    basePriceView.setText(priceDescr);
                                }
                                // Within the current source, each product id is routed to the tier
                                // view it prices; ids from other sources match no case and change
                                // nothing.
                                switch (fromSource) {
                                    case "own":
                                        switch (productId) {

                                            case "ac_teddy_roll":
                                                tier4PriceView.setText(priceDescr);
                                                break;
                                            case "ac_heart_plenty":
                                                tier3PriceView.setText(priceDescr);
                                                break;
                                            case "ac_dia_bag":
                                                tier1PriceView.setText(priceDescr);
                                                break;
                                        }
                                        break;
                                    case "rose":
                                        switch (productId) {

                                            case "ac_rose_bit":
                                                basePriceView.setText(priceDescr);
                                                break;
                                            case "ac_rose_roll":
                                                tier4PriceView.setText(priceDescr);
                                                break;
                                            case "ac_rose_plenty":
                                                tier3PriceView.setText(priceDescr);
                                                break;
                                            case "ac_rose_bag":
                                                tier1PriceView.setText(priceDescr);
                                                break;
                                        }
                                        break;
                                    case "heart":
                                        switch (productId) {

                                            case "ac_heart_bit":
                                                basePriceView.setText(priceDescr);
                                                break;
                                            case "ac_heart_roll":
                                                tier4PriceView.setText(priceDescr);
                                                break;
                                            case "ac_heart_plenty":
                                                tier3PriceView.setText(priceDescr);
                                                break;
                                            case "ac_heart_bag":
                                                tier1PriceView.setText(priceDescr);
                                                break;
                                        }
                                        break;
                                    case "teddy":
                                        switch (productId) {

                                            case "ac_teddy_bit":
                                                basePriceView.setText(priceDescr);
                                                break;
                                            case "ac_teddy_roll":
                                                tier4PriceView.setText(priceDescr);
                                                break;
                                            case "ac_teddy_plenty":
                                                tier3PriceView.setText(priceDescr);
                                                break;
                                            case "ac_teddy_bag":
                                                tier1PriceView.setText(priceDescr);
                                                break;
                                        }
                                        break;
                                    case "diamond":
                                        switch (productId) {
                                            case "ac_dia_roll":
                                                tier4PriceView.setText(priceDescr);
                                                break;
                                            case "ac_dia_bit":
                                                basePriceView.setText(priceDescr);
                                                break;
                                            case "ac_dia_plenty":
                                                tier3PriceView.setText(priceDescr);
                                                break;
                                            case "ac_dia_bag":
                                                tier1PriceView.setText(priceDescr);
                                                break;
                                        }
                                        break;
                                    case "diamond10":
                                        switch (productId) {

                                            case "ac_10dia_roll":
                                                tier4PriceView.setText(priceDescr);
                                                break;
                                            case "ac_10dia_bit":
                                                basePriceView.setText(priceDescr);
                                                break;
                                            case "ac_10dia_plenty":
                                                tier3PriceView.setText(priceDescr);
                                                break;
                                            case "ac_10dia_bag":
                                                tier1PriceView.setText(priceDescr);
                                                break;
                                        }
                                        break;
                                }
                            }
                        }
                    });
                }

                // Posted whether or not any prices were found; with none, the price views keep
                // their layout text and the hints come out empty.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setupViews();
                    }
                });
            }
        }).start();
    }

    /**
     * "own" and any unmatched source keep the activity's default title; both diamond sources share
     * one title string.
     */
    private void updateTitle() {
        String title = null;
        switch (fromSource) {
            case "diamond": title = getString(R.string.buy_diamond); break;
            case "diamond10": title = getString(R.string.buy_diamond); break;
            case "own": break;
            case "rose": title = getString(R.string.gift_rose_title); break;
            case "heart": title = getString(R.string.gift_heart_title); break;
            case "teddy": title = getString(R.string.gift_teddy_title); break;
        }
        if (title != null) setTitle(title);
    }

    /**
     * Set only by the switch in onCreate; the buy button picks one of them from selectedOption.
     */
    private String bitSku;
    private String rollSku;
    private String plentySku;
    private String bagSku;

    private void setupViews() {
        // In gift mode the gift image and the "send for" text with the gift price are shown and
        // the subtitle hidden. Otherwise the intro and the coin balance from the cached user are
        // shown and the image is hidden.
        if (giftImageName != null) {
            Bitmap bitmap = BitmapUtilsKt.loadRawBitmap(giftImageName, this, 1.0f);
            giftImageView.setImageBitmap(bitmap);

            String sendForText = getString(R.string.send_for).replace("[[[$]]]", "\u24B6" + price);
            balanceText.setText(sendForText);

            subtitleView.setVisibility(View.GONE);
            balanceText.setVisibility(View.VISIBLE);
        } else {
            balanceText.setVisibility(View.VISIBLE);
            subtitleView.setVisibility(View.VISIBLE);
            giftImageView.setVisibility(View.INVISIBLE);

            int anticoins = 0;
            if (currentUser != null) {
                // Read from the user object held since onCreate, so the balance can lag behind the
                // server until the user is reloaded.
                anticoins = currentUser.getInt("antiTokens");
            }
            String anticoinsStr = getString(R.string.store_intro) + ".";
            anticoinsStr += "\n" + getString(R.string.balance) + " " + "\u24B6" + anticoins;
            balanceText.setText(anticoinsStr);
        }

        baseLabelView.setText(baseLabel);
        tier4LabelView.setText(tier4Label);
        tier1LabelView.setText(tier1Label);
        tier3LabelView.setText(tier3Label);

        // Must be looked up before the selectOption call below, which enables this button.
        buyButton = findViewById(R.id.buy_button);

        option1Layout.setBackground(ExtensionsKt.getDrawableCompat(this, R.drawable.store_option_unselected));
        option2Layout.setBackground(ExtensionsKt.getDrawableCompat(this, R.drawable.store_option_unselected));
        option3Layout.setBackground(ExtensionsKt.getDrawableCompat(this, R.drawable.store_option_unselected));
        option4Layout.setBackground(ExtensionsKt.getDrawableCompat(this, R.drawable.store_option_unselected));

        option1Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectOption(1);
            }
        });
        option2Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectOption(2);
            }
        });
        option3Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectOption(3);
            }
        });
        option4Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectOption(4);
            }
        });
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no option chosen the SKU stays "", and buyGift returns at once.
                String sku = "";
                switch (selectedOption) {
                    case 1: sku = bagSku; break;
                    case 2: sku = bitSku; break;
                    case 3: sku = plentySku; break;
                    case 4: sku = rollSku; break;
                }
                buyGift(sku);
            }
        });
        // Disabled first, then the default selection below enables it again, so the screen opens
        // with option 3 chosen and the button enabled.
        buyButton.setEnabled(false);

        selectOption(3); //pre-select third option by default
    }

    /**
     * Posts to the main looper, so the purchase flow starts on the UI thread even when a retry is
     * scheduled from another thread. A delay of 4 waits 4000 ms. The retry relaunches billing for
     * whatever pendingSku holds when the timer fires; it does not resend the stored gift.
     */
    private void scheduleRetry(long delayInSeconds) {
        KUtilsKt.logWithTag("starting timer with delay " + delayInSeconds, "fail-safe-purchases");
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startPurchase(pendingSku);
            }
        }, delayInSeconds * 1000);
    }
    
    private void buyGift(String sku) {
        // Both failures return quietly with no message to the user.
        if (sku.isEmpty()) return;
        if (currentUser == null) return;

        Log.i("purchases_test", "buyGift called");
        FlurryAgent.logEvent("buygift_attempt");

        startPurchase(sku);
    }

    /**
     * Every option is reset to the unselected background and the hint is hidden, then only the
     * chosen option is highlighted and given a hint.
     */
    private void selectOption(int option) {
        selectedOption = option;
        buyButton.setEnabled(true);
        option1Layout.setBackground(ExtensionsKt.getDrawableCompat(this, R.drawable.store_option_unselected));
        option2Layout.setBackground(ExtensionsKt.getDrawableCompat(this, R.drawable.store_option_unselected));
        option3Layout.setBackground(ExtensionsKt.getDrawableCompat(this, R.drawable.store_option_unselected));
        option4Layout.setBackground(ExtensionsKt.getDrawableCompat(this, R.drawable.store_option_unselected));
        priceHintView.setVisibility(View.GONE);

        // Hints are shown for other users' stores always, and for the user's own store only when
        // the remote flag is on; this tests ownProfile, not the source.
        final boolean showPriceHints = remoteConfig.showDiscountsInOwnStore() || !ownProfile;

        switch (option) {
            case 1:
                option1Layout.setBackground(ExtensionsKt.getDrawableCompat(this, R.drawable.store_option_selected));
                if (showPriceHints) {
                    priceHintView.setVisibility(View.VISIBLE);
                    priceHintView.setText(formatPriceText(tier1PriceView, tier1Amount), TextView.BufferType.SPANNABLE);
                }
                break;
            // The base pack is the reference price, so choosing it never shows a savings hint.
            case 2:
                option2Layout.setBackground(ExtensionsKt.getDrawableCompat(this, R.drawable.store_option_selected));
                break;
            case 3:
                option3Layout.setBackground(ExtensionsKt.getDrawableCompat(this, R.drawable.store_option_selected));
                if (showPriceHints) {
                    priceHintView.setVisibility(View.VISIBLE);
                    priceHintView.setText(formatPriceText(tier3PriceView, tier3Amount), TextView.BufferType.SPANNABLE);
                }
                break;
            case 4:
                option4Layout.setBackground(ExtensionsKt.getDrawableCompat(this, R.drawable.store_option_selected));
                if (showPriceHints) {
                    priceHintView.setVisibility(View.VISIBLE);
                    priceHintView.setText(formatPriceText(tier4PriceView, tier4Amount), TextView.BufferType.SPANNABLE);
                }
                break;
        }
    }

    /**
     * Builds a "saves" line comparing the base pack price with the selected pack's price per base
     * pack. If the numeric part of the tier price is 9.99, with 1250 coins against a 100-coin
     * base, the price per base pack is 9.99 / 12.5 = 0.7992, shown as 0.80. Against a base price
     * of 0.99, the saving is 100 - 79.92 / 0.99 ≈ 19.27, shown as " -19% ".
     */
    private SpannableString formatPriceText(TextView priceTextView, int bitAmount) {
        SpannableString result = new SpannableString("");
        try {
            String baseBitPriceStr = basePriceView.getText().toString();
            String savesStr = getString(R.string.saves) + ": ";
            String priceStr = priceTextView.getText().toString();
            String justNumericPrice = Utils.keepNumericChars(priceStr);
            // The currency text is what remains after removing the numeric part, and it is put
            // back before the formatted price per base pack.
            String currencyStr = priceStr.replace(justNumericPrice, "");
            // A decimal comma becomes a dot so Double.valueOf can parse locale-formatted prices.
            justNumericPrice = justNumericPrice.replace(",", ".");
            // An empty numeric part, such as a price view never filled, yields an empty hint.
            if (justNumericPrice.equals("")) return new SpannableString("");
            double pricePerBit = Double.valueOf(justNumericPrice) / ((double) bitAmount / baseBits);
            DecimalFormat f = new DecimalFormat("0.00");
            DecimalFormat percentF = new DecimalFormat("0");
            String pricePerBitStr = currencyStr + f.format(pricePerBit);
            String retStr = savesStr + baseBitPriceStr + " " + pricePerBitStr;
            double percentsSaved = 100 - (100 * pricePerBit) / Double.valueOf(Utils.keepNumericChars(baseBitPriceStr).replace(",", "."));
            String percentsSavedStr = " -" + percentF.format(percentsSaved) + "% ";
            // The percentage appears only if the "saves" text or the prices contain the "[[[$]]]"
            // placeholder.
            retStr = retStr.replace("[[[$]]]", percentsSavedStr);
            int baseBitPriceIndex = retStr.indexOf(baseBitPriceStr);
            int baseBitPriceLength = baseBitPriceStr.length();
            int pricePerBitIndex = retStr.indexOf(pricePerBitStr);
            int pricePerBitLength = pricePerBitStr.length();
            int percentIndex = retStr.indexOf(percentsSavedStr);
            int percentLength = percentsSavedStr.length();
            // From here on, an exception in span placement (for example a -1 index from indexOf)
            // is caught and the plain text is returned. An exception before this line returns the
            // empty string.
            result = new SpannableString(retStr);
            StrikethroughSpan STRIKE_THROUGH_SPAN = new StrikethroughSpan();
            result.setSpan(STRIKE_THROUGH_SPAN, baseBitPriceIndex, baseBitPriceIndex + baseBitPriceLength, 0);
            result.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.price_per_pack)), pricePerBitIndex, pricePerBitIndex + pricePerBitLength, 0);
            // The base price gets both a strikethrough and a gray color; the price per pack and
            // the percentage get their own color and background highlight.
            result.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.gray)), baseBitPriceIndex, baseBitPriceIndex + baseBitPriceLength, 0);
            result.setSpan(new BackgroundColorSpan(getResources().getColor(R.color.saving_highlight)), percentIndex, percentIndex + percentLength, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Delivers owned purchases that were never consumed, such as those left by an interrupted
     * earlier delivery.
     */
    private void restorePendingPurchases() {
        billingWrapper.queryPurchases(new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(final BillingResult billingResult, final List list) {
                if (list.isEmpty()) {
                    return;
                }

                for (Object object : list) {
                    final Purchase purchase = (Purchase) object;
                    // Value 1 is Play Billing's PURCHASED state, so pending purchases are left
                    // alone.
                    if (purchase.getPurchaseState() == 1) {
                        final Gift gift = new Gift((String) purchase.getProducts().get(0), null, null, purchase.getOrderId(), purchase.getPurchaseToken(), 0);
                        Utils.processGiftPurchase(AntiCoinStore.this, gift, new CustomCallback() {
                            @Override
                            public void onSuccess(Object obj) {
                                super.onSuccess(obj);

                                // This callback assumes the object is a ParseException. Code 141
                                // is Parse's cloud-script error code, and the "duplicate receipt
                                // found" message means the server already holds the receipt, so
                                // the purchase is consumed.
                                ParseException ex = (ParseException) obj;
                                if (ex.getCode() == 141) {
                                    if (ex.getMessage() != null && ex.getMessage().equals("duplicate receipt found")) {
                                        billingWrapper.consumePurchase(purchase);
                                    }
                                }
                            }

                            @Override
                            public void onFinished(Object obj) {
                                super.onFinished(obj);
                                // Consumed after a successful delivery as well; any other error
                                // leaves the purchase owned, so it is tried again on the next
                                // store open.
                                billingWrapper.consumePurchase(purchase);
                            }

                        });
                    }
                }

            }
        });
    }

    /**
     * The inner onSuccess receives errors and onFinished receives success. The finish callback's
     * onFinished marks the gift as done and its onSuccess reports that retries gave up.
     */
    private void sendGiftWithRetry(final Gift gift, final CustomCallback finishCallback) {
        Utils.processGiftPurchase(this, gift, new CustomCallback() {
                @Override
                public void onSuccess(Object obj) {
                    if (obj instanceof ParseException) {
                        String msg = ((ParseException) obj).getMessage();
                        if (msg == null) msg = "";
                        msg = msg.toLowerCase();
                        KUtilsKt.logWithTag("error processing gift " + msg, "fail-safe-purchases");
                        // Duplicate or verification errors are treated as final and reported as
                        // finished, so the stored gift is then deleted and logged as a success.
                        if (msg.contains("duplicate") || msg.contains("verification")) {
                            //gift is already processed or does not have valid tx ID, stop retrying
                            if (finishCallback != null) finishCallback.onFinished("");
                        } else {
                            // After a retry at count 15, retryCount reaches 16 and the next error
                            // gives up with the lowercased message.
                            if (retryCount > 15) {
                                KUtilsKt.logWithTag("too much retries, stopping", "fail-safe-purchases");
                                finishCallback.onSuccess(msg);
                            } else {
                                //retry with exponentially bigger delays
                                try {
                                    // The delay in seconds is 2 to the power retryCount, capped at
                                    // 120: counts 1 to 6 give 2, 4, 8, 16, 32 and 64 seconds, and
                                    // count 7 onward gives 120.
                                    long delay = (long) Math.pow(2, retryCount);
                                    if (delay > 60 * 2) delay = 60 * 2;
                                    scheduleRetry(delay);
                                    retryCount++;
                                } catch (Exception ex) { ex.printStackTrace(); }
                            }
                        }
                    }
                }

                // On delivery the source, price and dialogue extras go back to the caller and the
                // activity finishes. The retry exponent is reset, the user is reloaded so the coin
                // balance refreshes, and the finish callback runs last.
                @Override
                public void onFinished(Object obj) {
                    Utils.showStatusMessage(AntiCoinStore.this, getString(R.string.ok), 1);

                    Intent intent = new Intent();
                    intent.putExtra("from", fromSource);
                    intent.putExtra("price", price);
                    intent.putExtra("dialogue", dialogueText);
                    setResult(RESULT_OK, intent);
                    finish();

                    retryCount = 1;
                    Utils.loadUserAsync(AntiCoinStore.this, null);
                    if (finishCallback != null) finishCallback.onFinished("");
                }
            });
    }

    /**
     * Connects delivery outcomes to local state: success deletes the gift saved by sendGift and
     * logs it by order id; giving up keeps the stored gift, logs the message and shows the error
     * dialog.
     */
    private void processGift(final Gift gift) {
        KUtilsKt.logWithTag("processing gift", "fail-safe-purchases");
        sendGiftWithRetry(gift, new CustomCallback() {
            @Override
            public void onSuccess(Object msg0) {
                Utils.dismissProgressOnUi(AntiCoinStore.this);
                if (msg0 instanceof String) {
                    String msg = (String) msg0;
                    PurchaseLogHelper.logError(getApplicationContext(), gift.getOrderId(), "proceedSendingGift error: " + msg);
                }
                showPurchaseErrorDialog();
            }

            @Override
            public void onFinished(Object obj) {
                dbHelper.deleteGift(gift);
                Utils.dismissProgressOnUi(AntiCoinStore.this);
                PurchaseLogHelper.logSuccess(getApplicationContext(), gift.getOrderId());
            }
        });
    }

    /**
     * The negative button relaunches billing for pendingSku after one second, and the positive
     * button opens the purchase history screen. A failure to show the dialog is only printed.
     */
    private void showPurchaseErrorDialog() {
        AlertDialog dlg = new AlertDialog.Builder(this).create();
        dlg.setIcon(R.mipmap.ic_launcher);
        dlg.setTitle(getString(R.string.error));
        dlg.setMessage(getString(R.string.purchase_error_text));
        dlg.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.retry), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                scheduleRetry(1);
            }
        });
        dlg.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.open_purchase_history), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent intent = new Intent(AntiCoinStore.this, PurchaseHistory.class);
                startActivity(intent);
            }
        });
        try {
            dlg.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void startPurchase(String sku) {
        // Recorded before launching so that scheduled retries and the error dialog can relaunch
        // this SKU; it stays set even when the launch throws.
        pendingSku = sku;
        try {
            billingWrapper.launchPurchaseFlow(this, sku);
        } catch (Exception e) {
            // A launch failure shows a try-later message and goes to Crashlytics; no retry is
            // scheduled from here.
            Utils.showStatusMessage(this, getString(R.string.ERROR_TRY_LATER), 2);
            FirebaseCrashlytics.getInstance().log("Error while trying to buy coins " + sku);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Only the own-profile store and the rose store log an open event.
     */
    private void logStoreOpen() {
        if (ownProfile) {
            AnalyticsHelper.logEvent("anticoin_store_open_own", this);
        } else if (fromSource != null) {
            if (fromSource.equals("rose")) {
                AnalyticsHelper.logEvent("anticoin_store_open_rose", this);
            }
        }
    }

    private void sendGift(String productId, final String orderId, final String purchaseToken) {
        Utils.showNonCancelableProgressDialog(this);
        Log.i("purchases_test", "sendGift method called");

        // A null order id only switches the analytics event; the gift is still built and sent with
        // that null id.
        if (orderId == null) {
            FlurryAgent.logEvent("karmagift_attempt");
        }

        final Gift gift = new Gift(productId, null, null, orderId, purchaseToken, 0);

        new Thread(new Runnable() {
            @Override
            public void run() {
                //saving the gift first
                KUtilsKt.logWithTag("saving paid gift: " + dbHelper.saveGift(gift), "fail-safe-purchases");
                Utils.showNonCancelableProgressDialog(AntiCoinStore.this);
                processGift(gift);
            }
        }).start();
    }
}
