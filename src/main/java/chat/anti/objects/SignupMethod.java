package chat.anti.objects;

/**
 * How the user signed up: with a username and password, or with Google.
 */
public enum SignupMethod {
    Login,
    Google
}
