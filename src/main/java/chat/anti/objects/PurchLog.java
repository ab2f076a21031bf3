/*
 * Mutable log entry for one purchase SKU with a label and date, counting attempts, successful
 * purchases and completed purchases. recordAttempt raises the attempt count in place, while the
 * setters overwrite fields directly.
 */
package chat.anti.objects;

import java.util.Date;

public class PurchLog {
    private String sku;
    private int attempts;
    private int succeeded;
    private String label;
    private Date date;
    private int completed;

    /**
     * Adds one to attempts only, and leaves succeeded and completed as they are, so those must be
     * set on their own.
     */
    public void recordAttempt() {
        attempts++;
    }

    public int getCompleted() {
        return completed;
    }

    public Date getDate() {
        return date;
    }

    public String getLabel() {
        return label;
    }

    public String getSku() {
        return sku;
    }

    public int getAttempts() {
        return attempts;
    }

    public int getSucceeded() {
        return succeeded;
    }

    public void setCompleted(int completed) {
        this.completed = completed;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public void setAttempts(int attempts) {
        this.attempts = attempts;
    }

    public void setSucceeded(int succeeded) {
        this.succeeded = succeeded;
    }

    @Override
    public String toString() {
        // Leaves out attempts, label and date. For example, SKU "abc" with completed 2 and
        // succeeded 1 gives "abc, comp: 2, succ: 1".
        return sku + ", comp: " + completed +", succ: " + succeeded;
    }
}
