package chat.anti.objects;

/**
 * A country of the phone-number picker: its name, dial code ("+49") and ISO code ("de").
 */
public class Country {
    private final String name;
    private final String dialCode;
    private final String isoCode;

    public Country(String name, String dialCode, String isoCode) {
        this.name = name;
        this.dialCode = dialCode;
        this.isoCode = isoCode;
    }

    public String getName() {
        return name;
    }

    public String getDialCode() {
        return dialCode;
    }

    public String getIsoCode() {
        return isoCode;
    }
}
