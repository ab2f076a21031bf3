package com.parse;

import java.util.Map;

/**
 * Test-side access to Parse's package-private state: sets the config the SDK holds as current (as a
 * fetch from the server would) and drops the SDK's static state, which otherwise outlives each
 * Robolectric application.
 */
public final class ParseConfigTestAccess {

    private ParseConfigTestAccess() {
    }

    public static void setCurrentConfig(Map<String, Object> params) throws InterruptedException {
        ParseConfig.getConfigController().getCurrentConfigController()
                .setCurrentConfigAsync(new ParseConfig(params)).waitForCompletion();
    }

    public static void destroy() {
        // The command cache's onDestroy fails under Robolectric (no connectivity notifier); the
        // cache holds nothing the next application needs, so the rest of destroy() is done here.
        Parse.eventuallyQueue = null;
        try {
            Parse.destroy();
        } catch (NullPointerException e) {
            ParseCorePlugins.getInstance().reset();
            ParsePlugins.reset();
            Parse.setLocalDatastore(null);
        }
    }
}
