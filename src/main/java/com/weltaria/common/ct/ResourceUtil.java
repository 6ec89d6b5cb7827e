/*
 * Looks up a resource id by type and name in the app's own package, returning 0 when no such
 * resource exists.
 */
package com.weltaria.common.ct;

import com.weltaria.common.UserApp;

public class ResourceUtil {

    public static int getResId(String type, String name) {
        UserApp app = UserApp.curApp();
        return app.getResources().getIdentifier(name, type, app.getPackageName());
    }
}
