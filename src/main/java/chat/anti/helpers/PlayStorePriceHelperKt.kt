/*
 * Loads Play Billing prices for fixed product ids and saves them locally. fetchAllPrices starts a
 * plain thread that sends one in-app query and one subscription query through
 * GoogleBillingWrapper. Each callback reaches storeProductPrices with its type; that function
 * converts the returned ProductDetails into PriceObject entries and hands them to
 * DBHelper.savePrices. The two queries are independent, and a failed or empty result saves nothing
 * for that type.
 */
@file:JvmName("PlayStorePriceHelperKt")

package chat.anti.helpers

import android.content.Context
import chat.anti.objects.PriceObject
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails

private fun toInAppPriceObjects(productDetailsList: List<ProductDetails>): List<PriceObject> {
    val prices = mutableListOf<PriceObject>()
    for (product in productDetailsList) {
        // Products without a one-time offer are skipped rather than stored without a price.
        val purchaseDetails = product.oneTimePurchaseOfferDetails ?: continue
        val obj = PriceObject(product.productId, purchaseDetails.formattedPrice)
        obj.title = product.name
        obj.currencyCode = purchaseDetails.priceCurrencyCode
        // Micros are the amount times 1,000,000, so a price of 1.99 is 1,990,000.
        obj.priceMicros = purchaseDetails.priceAmountMicros
        prices.add(obj)
    }
    return prices
}

private fun toSubscriptionPriceObjects(productDetailsList: List<ProductDetails>): List<PriceObject> {
    val prices = mutableListOf<PriceObject>()
    for (product in productDetailsList) {
        // Only the first offer and its first pricing phase are used; a product lacking either is
        // skipped.
        val offerDetails = product.subscriptionOfferDetails?.firstOrNull() ?: continue
        val pricingPhase = offerDetails.pricingPhases?.pricingPhaseList?.firstOrNull() ?: continue
        val obj = PriceObject(product.productId, pricingPhase.formattedPrice)
        obj.title = product.name
        obj.currencyCode = pricingPhase.priceCurrencyCode
        obj.priceMicros = pricingPhase.priceAmountMicros
        prices.add(obj)
    }
    return prices
}

private fun storeProductPrices(
    context: Context,
    billingResult: BillingResult,
    type: String,
    productDetailsList: MutableList<ProductDetails>?
) {
    // A non-OK response returns before savePrices, so this call leaves stored prices untouched.
    if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
        return
    }
    if (productDetailsList != null && productDetailsList.isNotEmpty()) {
        // "inapp" selects the one-time converter, and any other type string, here "subs", uses the
        // subscription one. The type is also passed to savePrices, so each list is saved under its
        // own kind.
        val list = if (type == "inapp") {
            toInAppPriceObjects(productDetailsList)
        } else {
            toSubscriptionPriceObjects(productDetailsList)
        }
        if (list.isNotEmpty()) {
            val db = DBHelper.getInstance(context)
            db.savePrices(list, type)
        }
    }
}

fun fetchAllPrices(context: Context, billingWrapper: GoogleBillingWrapper) {
    // The queries run on a new thread so the caller does not block; results arrive later through
    // the callbacks.
    Thread {
        runPriceQueries(billingWrapper, context)
    }.start()
}

private fun runPriceQueries(billingWrapper: GoogleBillingWrapper, context: Context) {
    val inAppSkus = listOf(
        "rose", "teddy", "heart", "diamond", "diamond10", "ac_rose_bit",
        "ac_rose_plenty", "ac_rose_bag", "ac_rose_roll", "ac_teddy_bit", "ac_teddy_plenty", "ac_teddy_bag",
        "ac_teddy_roll", "ac_heart_bit", "ac_heart_plenty", "ac_heart_bag", "ac_heart_roll", "ac_dia_bit",
        "ac_dia_plenty", "ac_dia_bag", "ac_dia_roll", "ac_10dia_bit", "ac_10dia_roll", "ac_10dia_plenty",
        "ac_10dia_bag"
    )
    // Each query has its own try, so an exception from the in-app request does not prevent the
    // subscription request.
    try {
        billingWrapper.queryInAppDetails(inAppSkus) { billingResult, productDetailsList ->
            onInAppDetailsResult(context, billingResult, productDetailsList)
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }

    val subscriptionSkus = listOf("sp1week", "sp1month", "sp3months", "sp6months", "sp12months")
    try {
        billingWrapper.querySubscriptionDetails(subscriptionSkus) { billingResult, productDetailsList ->
            onSubscriptionDetailsResult(context, billingResult, productDetailsList)
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

private fun onInAppDetailsResult(
    context: Context,
    billingResult: BillingResult,
    productDetailsList: MutableList<ProductDetails>
) {
    storeProductPrices(context, billingResult, "inapp", productDetailsList)
}

private fun onSubscriptionDetailsResult(
    context: Context,
    billingResult: BillingResult,
    productDetailsList: MutableList<ProductDetails>
) {
    storeProductPrices(context, billingResult, "subs", productDetailsList)
}
