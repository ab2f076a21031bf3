/*
 * Checked exception that carries a registration error message up to callers.
 */
package chat.anti.objects;

public class RegistrationException extends Exception {

    public RegistrationException(String s) {
        super(s);
    }
}
