/*
 * Shows the catalogue accessories for one slot in a cover flow, starts on the caller's current
 * choice and returns the pick. All setup happens inside the catalogue cache callback:
 * buildAccessoriesForSlot turns the slot's catalogue group into list items, then the adapter and
 * listeners are attached, and each selection change updates the price label and confirm button.
 * Confirm returns the slot and chosen id as "slot" and "accesorie_id" with RESULT_OK.
 */
package chat.anti.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import chat.anti.R;
import chat.anti.helpers.KUtilsKt;
import chat.anti.newiap.Accessory;
import chat.anti.newiap.IAPRepository;
import chat.anti.newiap.IAPResponse;
import chat.anti.objects.AccesorieObject;
import chat.anti.views.AccesorieCFAdapter;
import chat.anti.views.CoverFlow;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class AccessoriesSelector extends BaseDesignActivity {

    //region Private Members

    private Button confirmButton;
    private CoverFlow coverFlow;
    private AccesorieCFAdapter adapter;
    /**
     * Slot and current id come from the "slot" and "selected" extras set by the caller.
     */
    private String slot;
    private String selectedId;
    private TextView priceText;
    private IAPResponse iapResponse;

    //endregion

    //region Private Methods

    private List buildAccessoriesForSlot(String slot) {
        // Maps each slot to its catalogue group: "acc_hat" to "head", "acc_eyes" to "eye",
        // "acc_mouth" to "custom"; any other slot yields an empty list.
        List accessories = new ArrayList();
        List<String> availableGroups = null;
        switch (slot) {
            case "acc_hat":
                availableGroups = iapResponse.getAccessories().getWithNumberIndexStringList("head");
                break;
            case "acc_eyes":
                availableGroups = iapResponse.getAccessories().getWithNumberIndexStringList("eye");
                break;
            case "acc_mouth":
                availableGroups = iapResponse.getAccessories().getWithNumberIndexStringList("custom");
                break;
        }

        if (availableGroups != null) {
            for (String availableGroup : availableGroups) {
                accessories.add(new AccesorieObject(null, availableGroup, slot));
            }
        }

        return accessories;
    }

    //endregion

    //region Protected Methods

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accessories_selector);

        confirmButton = (Button)findViewById(R.id.accessories_selector_confirm_button);
        coverFlow = (CoverFlow)findViewById(R.id.accessories_selector_coverflow);
        priceText = (TextView)findViewById(R.id.accessories_selector_price_text);

        coverFlow.bringToFront();

        slot = getIntent().getStringExtra("slot");
        selectedId = getIntent().getStringExtra("selected");

        IAPRepository.Companion.getFromCache(this, new Function1<IAPResponse, Unit>() {
            @Override
            public Unit invoke(final IAPResponse iapResponseLoaded) {
                iapResponse = iapResponseLoaded;

        // Without a slot extra no adapter or listeners are set, so nothing can be shown or
        // confirmed.
        if(slot!=null && !slot.isEmpty()) {

            List accessories = buildAccessoriesForSlot(slot);

                    // Falls back to the first item when "selected" is missing or matches no id in
                    // the list.
                    int selectedInitialIndex = 0;

            if(selectedId!=null) {
                for (int i = 0; i < accessories.size(); i++) {

                    String accessorieName = ((AccesorieObject) accessories.get(i)).getId();
                    if (accessorieName != null && accessorieName.equals(selectedId)) {
                        selectedInitialIndex = i;
                        break;
                    }
                }
            }

                    adapter = new AccesorieCFAdapter(accessories, 300, AccessoriesSelector.this);
            coverFlow.setAdapter(adapter);
            coverFlow.setSelection(selectedInitialIndex);
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The id is returned unchanged; the caller strips slot prefixes and maps
                    // "none" to an empty slot.
                    String accessorie = ((AccesorieObject)coverFlow.getSelectedItem()).getId();
                    Intent intent = new Intent();
                    intent.putExtra("slot", slot);
                    intent.putExtra("accesorie_id", accessorie);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            });

            coverFlow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    AccesorieObject accesorieObject = (AccesorieObject)coverFlow.getSelectedItem();
                            Accessory accesoryIAP = iapResponseLoaded.getAccessories().getByPlaceAndId(accesorieObject.getSlot(),accesorieObject.getId());
                    final String karmaString = getString(R.string.karma);
                    // An available item not yet owned shows its karma price and an owned one shows
                    // zero; an unavailable item hides confirm and shows the "soon" text, and an
                    // item missing from the catalogue shows zero.
                    if(accesoryIAP!=null){
                        if(accesoryIAP.isAvailable()) {
                            // Made visible again here because an earlier unavailable item may have
                            // hidden it.
                            confirmButton.setVisibility(View.VISIBLE);
                                    int price = 0;
                                    if(!accesoryIAP.isPurchased()) {
                                        price = accesoryIAP.getPrice("karma");
                                    }
                            priceText.setText(KUtilsKt.formatNumber(price)+karmaString);
                        } else {
                            confirmButton.setVisibility(View.GONE);
                            priceText.setText(R.string.soon);
                        }
                    } else {
                                priceText.setText("0"+karmaString);
                    }


                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    // Clears the price when the cover flow has no selection.
                    priceText.setText("");
                }
            });
        }

                return null;
            }
        });
    }

    //endregion

}
