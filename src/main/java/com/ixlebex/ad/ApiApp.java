/*
 * Application-level service that, on app start and again on each resume, either hides the local
 * API or initializes LocalApiManager, choosing by the "HideLocalApi" config flag, which defaults
 * to false.
 */
package com.ixlebex.ad;

import android.app.Application;
import android.content.Context;

import com.ads.utils.AdLogger;
import com.weltaria.common.ConfigHelper;

public class ApiApp extends AdsAppManager {
    private static String TAG = "DBTApiApp";
    @Override
    public void initApp(Application application) {
        AdLogger.LogD(TAG + " initApp");
        initApiSdk(application.getBaseContext());
    }

    @Override
    public void onResume(Context act) {
        AdLogger.LogD(TAG + " onResume");
        initApiSdk(act);
    }

    private void initApiSdk(Context context){
        if(ConfigHelper.getBoolean("HideLocalApi", false)){//隐藏api
            com.weltaria.api.hide.ApiHider.hide();
        }else {
            com.weltaria.api.local.LocalApiManager.getInstance().init(context);
        }
    }
}
