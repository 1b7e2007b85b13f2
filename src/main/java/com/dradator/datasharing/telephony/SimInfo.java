/*
 * Reports SIM and mobile-data details through one lazily created singleton. The constructor looks
 * up the system-properties getter by reflection once, and the SIM count and readiness checks read
 * radio properties through it. The data SIM comes from a global setting clamped to the SIM count.
 * Slots are 1-based, and getDataSimIndex turns them into 0-based indexes.
 */
package com.dradator.datasharing.telephony;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.dradator.datasharing.util.AndroidHelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SimInfo {

    private static SimInfo instance = null;
    private Method getPropertyMethod;
    private Class<?> systemPropertiesClass;

    private SimInfo() {
        // If the lookup fails, both fields stay null and later property reads throw; getSimCount
        // and isSimReady catch that and fall back to 1 and false.
        try {
            systemPropertiesClass = Class.forName("android.os.SystemProperties");
            getPropertyMethod = systemPropertiesClass.getMethod("get", String.class);
        } catch (Exception e) {
            Log.e("TelephonyManager", "TelephonyManager is not ready.", e);
        }
    }

    public static synchronized SimInfo getInstance() {
        if (instance == null) {
            instance = new SimInfo();
        }
        return instance;
    }

    public boolean isConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // For connection check
        NetworkInfo mMobile = connectivityManager
                .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // The result depends only on whether a mobile network entry exists, not on its state.
        return mMobile != null;

    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    public int getDataSimSlot(Context context) {
        int dataSimIndex = 1;
        if (AndroidHelper.isLollipopOrLater())
            dataSimIndex = Settings.Global.getInt(context.getContentResolver(), "multi_sim_data_call", 1);
        int simCount = getSimCount();
        // Out-of-range values fall back to slot 1; e.g. a stored 2 with one SIM, or a stored 0,
        // both give 1.
        if (simCount < dataSimIndex || dataSimIndex <= 0) {
            dataSimIndex = 1;
        }
        return dataSimIndex;

    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    public int getDataSimIndex(Context context) {
        return getDataSimSlot(context) - 1;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    public int getSimCount() {
        int simCount = 1;

        if (AndroidHelper.isLollipopOrLater()) {
            try {
                String simConfig = getSystemProperty("persist.radio.multisim.config");
                if (simConfig != null) {
                    // Any other value, or none, keeps the default of one SIM.
                    if (simConfig.equals("dsds") || simConfig.equals("dsda")) {
                        simCount = 2;
                    } else if (simConfig.equals("tsts")) {
                        simCount = 3;
                    }
                }
            } catch (Exception ignored) {

            }
        }
        return simCount;
    }

    public boolean isSimReady(int iSim) {
        boolean bSimState = false;
        try {
            String[] simState = getSystemProperty("gsm.sim.state").split(",");
            // The property holds one comma-separated state per SIM, so slot iSim reads element
            // iSim-1; e.g. "READY, ABSENT" with iSim 2 trims to "ABSENT" and gives false. A short
            // list or a null property throws and also yields false.
            bSimState = simState[iSim - 1].trim().equals("READY");
        } catch (Exception ignored) {

        }
        return bSimState;
    }

    private String getSystemProperty(String key) throws IllegalAccessException, InvocationTargetException {
        // The getter is static, so the object passed to invoke is ignored.
        return (String) getPropertyMethod.invoke(systemPropertiesClass, key);
    }

}
