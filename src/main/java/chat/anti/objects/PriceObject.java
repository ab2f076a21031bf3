/*
 * Pairs a store product id with the price text shown for it. Both are fixed at construction, while
 * the title, currency code and micros are filled afterwards through setters.
 */
package chat.anti.objects;

/**
 * A store product's price as the store shows it ("1,99 €"), with its currency code and the amount
 * in micros (1 990 000 for 1.99).
 */
public class PriceObject {
    private final String productId;
    private final String priceText;
    private String title;
    private String currencyCode;
    /**
     * Stays 0 until setPriceMicros is called, so a zero here can mean the amount was never set as
     * well as a free product.
     */
    private long priceMicros;

    public PriceObject(String productId, String priceText) {
        this.productId = productId;
        this.priceText = priceText;
    }

    public String getProductId() {
        return productId;
    }

    public String getPriceText() {
        return priceText;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public long getPriceMicros() {
        return priceMicros;
    }

    public void setPriceMicros(long priceMicros) {
        this.priceMicros = priceMicros;
    }
}
