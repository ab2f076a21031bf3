/*
 * Lets the user pick hat, eyes and mouth accessories for their avatar, shows the karma cost of
 * those not yet owned, and saves or buys the choice through Parse cloud functions. Once a user is
 * known, setupListeners loads owned accessories from the local database on a worker thread and
 * seeds the shared accessories list. That list holds at most one entry per slot because removeSlot
 * runs before each add. Tapping a slot opens AccessoriesSelector, and onActivityResult replaces
 * that slot and reprices. Purchase either saves directly or buys unpurchased SKUs first; then
 * fetchAccessories sends the choice and handleAccessoriesResponse stores the returned user and
 * closes the screen.
 */
package chat.anti.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import chat.anti.MainApplication;
import chat.anti.R;
import chat.anti.helpers.AccessoryUtilsKt;
import chat.anti.helpers.BitmapUtilsKt;
import chat.anti.helpers.DBHelper;
import chat.anti.helpers.KUtilsKt;
import chat.anti.helpers.Utils;
import chat.anti.helpers.assets.AccessoryImageItem;
import chat.anti.interfaces.CustomCallback;
import chat.anti.interfaces.UserCallback;
import chat.anti.newiap.Accessory;
import chat.anti.newiap.IAPRepository;
import chat.anti.newiap.IAPResponse;
import chat.anti.objects.AccesorieObject;
import chat.anti.objects.SProfile;

import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class Accesories extends BaseDesignActivity implements UserCallback {


    //region Private Members

    private RelativeLayout hatSlot;
    private RelativeLayout eyesSlot;
    private RelativeLayout mouthSlot;

    private ImageView hatImage;
    private ImageView eyesImage;
    private ImageView mouthImage;
    private TextView priceText;
    private Button purchaseButton;
    private Button randomButton;

    /**
     * Sum of karma prices for selected accessories that are not yet owned, recomputed by
     * refreshPrice; zero makes the purchase button skip buying and only send the choice.
     */
    private int totalPrice;

    /**
     * Current selection, at most one AccesorieObject per slot; id "0" marks a slot the user set to
     * empty in the selector. It is read by the price, SKU, preview and save code.
     */
    private List accessories;
    /**
     * Accessories stored locally for the user, filled on a worker thread by
     * loadPurchasedAccessories; while this is null refreshPrice adds no cost.
     */
    private List purchasedAccessories;
    private ParseUser user;
    private DBHelper dbHelper;
    /**
     * Catalogue with prices, SKUs and ownership flags, set from IAPRepository's cache in onCreate.
     */
    private IAPResponse iapResponse;

    //endregion

    //region Private Methods

    private void refreshPrice() {
        // An accessory counts toward the price only when it is missing from both the local store
        // and the user's accessory keys; with no user the keys list stays null and the total stays
        // zero.
        final String karmaString = getString(R.string.karma);
        totalPrice = 0;
        List purchased=null;
        if(user!=null)
            purchased = Utils.getUserAccessoryKeys(user);

        if(accessories==null)
            accessories = new ArrayList();
        for(Object accessorieObject : accessories){
            String accessorie = ((AccesorieObject)accessorieObject).getId();
            String slot = ((AccesorieObject)accessorieObject).getSlot();
            // Key form matched against owned entries, e.g. slot "acc_hat" with id "5" gives
            // "acc_hat_5".
            String slotAccessorie = slot+"_"+accessorie;
            if(purchasedAccessories!=null) {
                boolean isPurchasedInDB = Utils.containsAccessory(purchasedAccessories, slotAccessorie);
                if(!isPurchasedInDB && purchased!=null && !purchased.contains(slotAccessorie)) {
                    // This is not purchased yet, we add it to price

                    // "none" (id "0") is no catalogue item and costs nothing.
                    Accessory item = iapResponse.getAccessories().getByPlaceAndId(((AccesorieObject) accessorieObject).getSlot(),((AccesorieObject) accessorieObject).getId());

                    if (item != null)
                        totalPrice += item.getPrice("karma");
                }
            }
        }

        // The formatted total followed by the karma label, shown in the price text and appended to
        // the purchase button label.
        final String priceString = KUtilsKt.formatNumber(totalPrice)+karmaString;
        priceText.setText(priceString);
        final String purchaseString = getString(R.string.purchase);
        purchaseButton.setText(purchaseString+" "+priceString);

    }

    /**
     * Collects the SKU of each selected accessory that the catalogue marks as not purchased;
     * entries missing from the catalogue add nothing.
     */
    private List getUnpurchasedSkus() {
        List skus = new ArrayList();
        for(Object accessorieObject : accessories){
            String accessorie = ((AccesorieObject)accessorieObject).getId();
            String slot = ((AccesorieObject)accessorieObject).getSlot();
            if(accessorie!=null && slot!=null) {
                Accessory iapResponseAccessory = iapResponse.getAccessories().getByPlaceAndId(slot, accessorie);
                if(iapResponseAccessory!=null) {
                    if(!iapResponseAccessory.isPurchased()) {
                        skus.add(iapResponseAccessory.getPurchase().getIap().getSku());

                    }
                }
            }else{
                // Stops at the first entry with a null id or slot, so entries after it are not
                // checked.
                break;
            }
        }

        return skus;
    }

    private void setupListeners() {
        final String karmaString = getString(R.string.karma);

        // Shows a zero price on the button until loadPurchasedAccessories finishes and
        // refreshPrice writes the real one.
        final String purchaseString = purchaseButton.getText().toString() + " " + karmaString + "0";
        purchaseButton.setText(purchaseString);

        // Runs before any slot can be opened so the owned accessories seed the selection.
        loadPurchasedAccessories();

        hatSlot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Accesories.this, AccessoriesSelector.class);
                intent.putExtra("slot", "acc_hat");
                // Since removeSlot keeps one entry per slot, the id sent as "selected" is the
                // current hat choice and lets the selector start on it; with no hat entry no
                // "selected" extra is sent.
                for (Object accessorieObject : accessories) {
                    String slot = ((AccesorieObject) accessorieObject).getSlot();
                    String accessorie = ((AccesorieObject) accessorieObject).getId();
                    if (slot.equals("acc_hat"))
                        intent.putExtra("selected", accessorie);

                }
                // Request code 994 is the one onActivityResult handles, shared by all three slots.
                startActivityForResult(intent, 994);
            }
        });

        eyesSlot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Accesories.this, AccessoriesSelector.class);
                intent.putExtra("slot", "acc_eyes");
                for (Object accessorieObject : accessories) {
                    String slot = ((AccesorieObject) accessorieObject).getSlot();
                    String accessorie = ((AccesorieObject) accessorieObject).getId();
                    if (slot.equals("acc_eyes"))
                        intent.putExtra("selected", accessorie);

                }
                startActivityForResult(intent, 994);
            }
        });

        mouthSlot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Accesories.this, AccessoriesSelector.class);
                intent.putExtra("slot", "acc_mouth");
                for (Object accessorieObject : accessories) {
                    String slot = ((AccesorieObject) accessorieObject).getSlot();
                    String accessorie = ((AccesorieObject) accessorieObject).getId();
                    if (slot.equals("acc_mouth"))
                        intent.putExtra("selected", accessorie);

                }
                startActivityForResult(intent, 994);
            }
        });

        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.showNonCancelableProgressDialog(Accesories.this);
                // Zero cost means nothing needs buying, so the selection is sent straight to the
                // server; otherwise the SKUs are bought first and purchaseSkus saves on success.
                if(totalPrice==0){
                    fetchAccessories();
                }else {
                    List skus = getUnpurchasedSkus();
                    purchaseSkus(skus, "karma");
                }

            }
        });

        randomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a preview of an avatar wearing the currently selected accessories.
                AlertDialog diag = new AlertDialog.Builder(Accesories.this).create();

                diag.setIcon(R.mipmap.ic_launcher_);
                diag.setTitle(R.string.title_dialog_preview);

                LayoutInflater inflater = getLayoutInflater();
                View root = inflater.inflate(R.layout.dialog_accessorie_preview, (ViewGroup) findViewById(R.id.dialog_accessorie_root));

                final ImageView avatar = (ImageView) root.findViewById(R.id.dialog_accessorie_image);

                // The first preview uses the user's own avatar.
                int avatarPosition = Utils.getAvatarId(user);
                final Bitmap imBit = AccessoryUtilsKt.buildAvatarBitmap(avatarPosition, null, Accesories.this, 1f, 2, accessories);
                avatar.setImageBitmap(imBit);
                diag.setView(root);


                diag.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                // Registered here so the neutral button exists for getButton in onShow, where its
                // click is actually handled.
                diag.setButton(DialogInterface.BUTTON_NEUTRAL, "RANDOM", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

                diag.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(final DialogInterface dialog) {

                        AlertDialog alertDialog = (AlertDialog)dialog;


                        // Replaces the default close handler with one that dismisses explicitly.
                        Button closeButt = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);

                        closeButt.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                dialog.dismiss();
                            }
                        });

                        Button butt = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);

                        // Overrides the neutral button so the dialog stays open while previewing a random avatar
                        butt.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {

                                int pos = 0;
                                try{
                                    // Draws a value from 1 to 134 inclusive.
                                    pos = new Random().nextInt((134-1)+1)+1;
                                }catch(Exception e){
                                    e.printStackTrace();
                                }

                                // Values 113 to 127 shift to 200 to 214 and values 128 to 134
                                // shift to 300 to 306; e.g. 120 becomes 207 and 130 becomes 302,
                                // while 1 to 112 are used unchanged.
                                if(pos>112 && pos<128)
                                    pos+=87;
                                else if(pos>127 && pos<135)
                                    pos+=172;

                                // Hints a garbage collection before building another bitmap.
                                System.gc();

                                // Same accessories as the first preview; only the avatar changes
                                // on each press.
                                Bitmap bit = AccessoryUtilsKt.buildAvatarBitmap(pos, null, Accesories.this, 1f, 2, accessories);


                                avatar.setImageBitmap(bit);

                            }
                        });
                    }
                });


                diag.show();
            }
        });
    }

    /**
     * Reads the stored accessories off the main thread, then on the UI thread applies them to the
     * slot images and the selection. It needs a non-null user, which holds because it runs only
     * from setupListeners.
     */
    private void loadPurchasedAccessories(){

        // The progress dialog stays up until the UI runnable has finished repricing.
        Utils.showNonCancelableProgressDialog(this);

        Thread t = new Thread(new Runnable(){

            @Override
            public void run() {
                // The database read runs on a plain thread so it stays off the UI thread.
                List storedAccessories = dbHelper.getUserAccessories(user.getObjectId());

                purchasedAccessories = Utils.toAccesorieObjects(storedAccessories);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(purchasedAccessories==null)
                            purchasedAccessories=new ArrayList();
                        for(Object accessorieObject : purchasedAccessories){
                            String accessorie = ((AccesorieObject)accessorieObject).getId();
                            String slot = ((AccesorieObject)accessorieObject).getSlot();

                            ImageView accessorieView = null;
                            switch(slot){
                                case "acc_hat":
                                    accessorieView=hatImage;
                                    break;
                                case "acc_mouth":
                                    accessorieView=mouthImage;
                                    break;
                                case "acc_eyes":
                                    accessorieView=eyesImage;
                                    break;
                            }

                            // Clears the slot before it may be refilled, so a later stored entry
                            // for the same slot replaces an earlier one.
                            removeSlot(slot);

                            if(accessorieView!=null){

                                // A null or "0" id shows the blank image and leaves the slot out
                                // of the selection, so it is neither priced nor sent.
                                if(accessorie==null || accessorie.equals("0")) {
                                    accessorieView.setImageBitmap(BitmapUtilsKt.loadRawBitmap("acc_nothing", Accesories.this, 1));

                                }else {

                                    AccessoryImageItem item = new AccessoryImageItem(slot, accessorie);
                                    MainApplication.imageLoader.load(item, accessorieView);

                                    // Only entries with a known slot rejoin the selection; an
                                    // unknown slot is cleared by removeSlot and not re-added.
                                    accessories.add(new AccesorieObject(null, accessorie, slot));

                                }
                            }
                        }

                        // Reprices now that both the selection and the owned list are filled.
                        refreshPrice();
                        Utils.dismissProgressOnUi(Accesories.this);
                    }
                });

            }

        });

        t.start();

    }

    /**
     * Asks the "v1:iap.purchase" cloud function to buy the given SKUs in the given currency; on
     * success fetchAccessories saves the selection and the progress dialog stays up until its
     * response is handled.
     */
    private void purchaseSkus(List skus, String currency){

        Utils.showNonCancelableProgressDialog(this);

        Map params = new HashMap();
        params.put("skus", skus);
        params.put("currency", currency);
        params.put("v", String.valueOf(Utils.getVersionCode(getApplicationContext())));
        params.put("androidFlavor", Utils.getAndroidFlavor());

        ParseCloud.callFunctionInBackground("v1:iap.purchase", params, new FunctionCallback<Object>() {
            public void done(Object object, ParseException e) {
                if (e == null) {

                    fetchAccessories();
                }else{
                    // A message containing "code30" gets a karma notice instead of the generic
                    // error: the user is refetched and the notice receives the total price and
                    // rating minus antiKarma, e.g. rating 120 and antiKarma 20 give 100.
                    if(e.getMessage().toLowerCase().contains("code30")){
                        user.fetchInBackground(new GetCallback<ParseObject>() {
                            @Override
                            public void done(ParseObject parseObject, ParseException e) {
                                if(e==null){
                                    int karma = user.getInt("rating");
                                    int antikarma = user.getInt("antiKarma");
                                    int difference = karma-antikarma;
                                    Utils.showKarmaNoticeWithFlag(Accesories.this, totalPrice, difference, false);
                                }else{
                                    Utils.handleParseError(e, Accesories.this);
                                }
                                // The progress dialog is dismissed on both branches of the
                                // refetch.
                                Utils.dismissProgressOnUi(Accesories.this);
                            }
                        });

                    }else{
                        Utils.handleParseError(e, Accesories.this);
                        Utils.dismissProgressOnUi(Accesories.this);

                    }

                }
            }
        });
    }

    /**
     * Rebuilds the list without that slot's entries instead of removing in place, so the field
     * holds a new list object after each call.
     */
    private void removeSlot(String slot){
        List temp = accessories;
        accessories = new ArrayList();
        for(Object acc : temp){
            if(!((AccesorieObject)acc).getSlot().equals(slot))
                accessories.add(acc);
        }
    }

    /**
     * Sends the current choice to the server, with one entry per known slot. Entries with an
     * unknown slot are dropped. With nothing left, no request is made and the progress is hidden.
     */
    private void fetchAccessories() {
        List parse = new ArrayList();

        // Each id is sent with a one-letter prefix for its slot
        for (Object o : accessories) {
            String id = ((AccesorieObject)o).getId();
            String place = ((AccesorieObject)o).getSlot();
            switch (place) {
                case "acc_hat":
                    // E.g. hat id "5" is sent as "h5", and an empty hat slot with id "0" as "h0".
                    parse.add("h"+id);
                    break;
                case "acc_mouth":
                    parse.add("c"+id);
                    break;
                case "acc_eyes":
                    parse.add("e"+id);
                    break;
            }
        }

        if(!parse.isEmpty()) {

            Map params = new HashMap();
            params.put("accessories", parse);

            params.put("v", String.valueOf(Utils.getVersionCode(getApplicationContext())));
            params.put("androidFlavor", Utils.getAndroidFlavor());

            ParseCloud.callFunctionInBackground("getAccessories", params, new FunctionCallback<Object>() {

                public void done(Object object, ParseException e) {
                    if (e == null) {
                        // On success the progress dialog is dismissed inside
                        // handleAccessoriesResponse.
                        handleAccessoriesResponse(object);

                    } else {

                        Utils.handleParseError(e, Accesories.this);
                        Utils.dismissProgressOnUi(Accesories.this);

                    }
                }
            });
        } else {
            Utils.dismissProgressOnUi(this);
        }

    }

    /**
     * A ParseUser result is the updated user: it becomes the current user, the catalogue is
     * requested again, the profile is saved locally and the screen closes. Any other result shows
     * an error dialog and closes once that dialog reports back.
     */
    private void handleAccessoriesResponse(Object object){
        if(object instanceof ParseUser){

            ParseUser user = (ParseUser)object;

            Utils.setCurrentUser(user, this);

            Utils.dismissProgressOnUi(this);

            // Reads the user back through Utils so this field matches what the app now treats as
            // the current user, whose object id keys the saved profile.
            Accesories.this.user = Utils.getCurrentUser();

            // Requests the catalogue again, without a callback.
            IAPRepository.Companion.get(this, null);

            SProfile profile = Utils.userToProfile(user);

            dbHelper.saveProfile(profile, Accesories.this.user.getObjectId());

            finish();
        }else{
            Utils.showErrorDialog(this, new CustomCallback() {
                @Override
                public void onFinished(Object result) {

                    Utils.dismissProgressOnUi(Accesories.this);
                    finish();
                }
            });
        }
    }

    //endregion

    //region UserCallback implementation

    @Override
    public void onUserLoaded(ParseUser user) {
        // Listeners are attached only for a non-null user; a null user leaves the slots and
        // buttons without handlers.
        this.user = user;
        if(user!=null)
            setupListeners();
    }

    //endregion

    //region Protected Methods

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 994 is the selector's request code from the slot listeners; any other code goes straight
        // to super.
        if (requestCode == 994) {
            if (resultCode == Activity.RESULT_OK) {
                String accessorie = data.getStringExtra("accesorie_id");
                String slot = data.getStringExtra("slot");

                if(slot!=null && !slot.isEmpty() && accessorie!=null && !accessorie.isEmpty()) {
                        ImageView accessorieView = null;
                        switch (slot) {
                            case "acc_hat":
                                accessorieView = hatImage;
                                break;
                            case "acc_mouth":
                                accessorieView = mouthImage;
                                break;
                            case "acc_eyes":
                                accessorieView = eyesImage;
                                break;
                        }

                        removeSlot(slot);

                        if (accessorieView != null) {
                            // "none" from the selector becomes id "0", which keeps the slot in the
                            // selection as empty and is sent to the server with its slot prefix.
                            if (accessorie.equals("none")) {
                                accessorieView.setImageBitmap(BitmapUtilsKt.loadRawBitmap("acc_nothing", this, 1f));
                                accessories.add(new AccesorieObject(null, "0", slot));
                            } else {

                                // Strips a slot prefix if present, e.g. "acc_hat_12" becomes "12",
                                // so the stored id is the bare form used for image loading and
                                // catalogue lookup.
                                accessorie = accessorie.replace("acc_hat_", "");
                                accessorie = accessorie.replace("acc_eyes_", "");
                                accessorie = accessorie.replace("acc_mouth_", "");

                                AccessoryImageItem item = new AccessoryImageItem(slot, accessorie);
                                MainApplication.imageLoader.load(item, accessorieView);

                                accessories.add(new AccesorieObject(null, accessorie, slot));
                            }
                        }
                }else{
                    // A result without a slot or id leaves the selection unchanged, though the
                    // price is still refreshed.
                    Utils.showStatusMessage(Accesories.this, getString(R.string.error_getting_data_from_server), 2);
                }
                refreshPrice();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_accesories);

        // Both lists exist before setupListeners, whose background load and click handlers read
        // them.
        accessories = new ArrayList();
        purchasedAccessories = new ArrayList();

        dbHelper = DBHelper.getInstance(Accesories.this);

        hatSlot = (RelativeLayout)findViewById(R.id.accesories_hat_root);
        eyesSlot = (RelativeLayout)findViewById(R.id.accesories_eyes_root);
        mouthSlot = (RelativeLayout)findViewById(R.id.accesories_mouth_root);
        hatImage = (ImageView)findViewById(R.id.accesories_image_hat);
        eyesImage = (ImageView)findViewById(R.id.accesories_image_eyes);
        mouthImage = (ImageView)findViewById(R.id.accesories_image_mouth);
        priceText = (TextView)findViewById(R.id.accesories_price);
        purchaseButton = (Button)findViewById(R.id.accesories_purchase_button);
        randomButton = (Button)findViewById(R.id.accesories_random_button);

        // A cached user sets up the screen at once; otherwise loadUserAsync is called and
        // onUserLoaded attaches the listeners once a user arrives.
        user = Utils.getCurrentUser();
        if (user != null)
            setupListeners();
        else
            Utils.loadUserAsync(this, null);

        // The catalogue arrives through a callback and is stored for refreshPrice,
        // getUnpurchasedSkus and the purchase flow.
        IAPRepository.Companion.getFromCache(this, new Function1<IAPResponse, Unit>() {
            @Override
            public Unit invoke(IAPResponse response) {
                iapResponse = response;
                return Unit.INSTANCE;
            }
        });

    }

    //endregion

}
