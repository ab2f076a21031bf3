package chat.anti.objects;

/**
 * A bought token product kept until the server has credited it: product id, display name and
 * price, the store's order id and purchase token (the receipt), and 1 once credited.
 */
public class Gift {
    private final String product;
    private final String name;
    private final String price;
    private final String orderId;
    private final String receiptData;
    private int purchased;

    public Gift(String product, String name, String price, String orderId, String receiptData, int purchased) {
        this.product = product;
        this.name = name;
        this.price = price;
        this.orderId = orderId;
        this.receiptData = receiptData;
        this.purchased = purchased;
    }

    public String getProduct() {
        return product;
    }

    public String getName() {
        return name;
    }

    public String getPrice() {
        return price;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getReceiptData() {
        return receiptData;
    }

    public int getPurchased() {
        return purchased;
    }
}
