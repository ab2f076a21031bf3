package chat.anti.objects;

/**
 * Where a date lies relative to today.
 */
public enum DateCheckResult {
    TODAY,
    OLDER
}
