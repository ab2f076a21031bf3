/*
 * Holds one accessory placement record for an avatar. All nine values are set once in the
 * constructor and only read back through getters. The avatar and accessory names key the record,
 * and the seven doubles carry its geometry.
 */
package chat.anti.objects;

/**
 * Where an accessory sits on an avatar: offset, size and rotation with its pivot, as the
 * accessory-position database stores them.
 */
public class AccesoriePosition {
    private final String avatar;
    private final String accesorie;
    /**
     * No value is checked, scaled or rounded here, so whatever the caller passes, negative numbers
     * or NaN included, comes back unchanged.
     */
    private final double x, y, w, h, r, xr, yr;

    public AccesoriePosition(String avatar, String accesorie, double x, double y, double w, double h,
                             double r, double xr, double yr) {
        this.avatar = avatar;
        this.accesorie = accesorie;
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        this.r = r;
        this.xr = xr;
        this.yr = yr;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getAccesorie() {
        return accesorie;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getW() {
        return w;
    }

    public double getH() {
        return h;
    }

    public double getR() {
        return r;
    }

    public double getXr() {
        return xr;
    }

    public double getYr() {
        return yr;
    }
}
