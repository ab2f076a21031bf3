/*
 * Callback base whose success, failure and finished hooks are all empty, so a subclass overrides
 * only the ones it needs.
 */
package chat.anti.interfaces;

public abstract class CustomCallback {
    public void onSuccess(Object object) {}
    public void onFailure(Object object) {}
    public void onFinished(Object object) {}
}
