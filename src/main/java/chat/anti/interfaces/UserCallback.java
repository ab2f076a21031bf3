/*
 * Hook that hands a loaded ParseUser to the settings screens that implement it.
 */
package chat.anti.interfaces;

import com.parse.ParseUser;

public interface UserCallback {
    void onUserLoaded(ParseUser user);
}
