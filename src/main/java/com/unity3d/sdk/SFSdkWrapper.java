/*
 * Static bridge between the game and a third-party SDK, with setters that store the delegate, game
 * object name, language and debug flag. install initializes the SDK unless the app is debuggable,
 * then reports success through the delegate, while logUserInfoUpdate uploads role data and most
 * other log methods only write to logcat. Results reach the game only as JSON strings passed to
 * the delegate's onCommonResult, so setDelegate must run before install or the success callback is
 * dropped.
 */
package com.unity3d.sdk;

import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.qingniao.sdk.open.QNApiFactory;
import com.qingniao.sdk.open.RoleInfo;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class SFSdkWrapper {

    private static final String TAG = "SFSdkWrapper";

    private static SFSDKUnityCallBack sDelegate;
    private static String sGameObjectName = "";
    private static boolean sDebug;
    private static int sGameLanguage;
    /**
     * Set to true once install runs to its end, whether or not initApp was skipped, and never
     * cleared.
     */
    private static boolean sInstalled;

    public static void setDelegate(SFSDKUnityCallBack delegate) {
        sDelegate = delegate;
        Log.d(TAG, "setDelegate: " + (delegate != null));
    }

    public static void setGameObject(String gameObjectName) {
        // A null name is stored as an empty string so that later readers need no null check.
        sGameObjectName = gameObjectName != null ? gameObjectName : "";
        Log.d(TAG, "setGameObject: " + sGameObjectName);
    }

    public static void setGameLanguage(int gameLanguage) {
        sGameLanguage = gameLanguage;
        Log.d(TAG, "setGameLanguage: " + sGameLanguage);
    }

    public static boolean isSdkInstalled() {
        return sInstalled;
    }

    public static void install(String gameObjectNameParam) {
        Log.d(TAG, "install: " + gameObjectNameParam);
        // Debuggable builds skip initApp but are still marked installed and still send the success
        // callback.
        if (isDebugBuild()) {
            Log.i(TAG, "Debug build: skip initApp");
        } else {
            QNApiFactory.getQNApi().initApp(
                    UnityPlayer.currentActivity,
                    "YOUR_APP_ID",
                    "YOUR_APP_KEY",
                    false
            );
        }
        sInstalled = true;
        sendCallback(successPayload("OnSdkInstallSuccess"));
        SFSdkUtilsAndroid.fetchCountryCode();
        SFSdkUtilsAndroid.prefetchClientIP(true);
    }

    private static boolean isDebugBuild() {
        if (UnityPlayer.currentActivity == null) {
            return false;
        }
        // FLAG_DEBUGGABLE mirrors the manifest's debuggable attribute. With no current activity
        // the build counts as non-debuggable.
        return (UnityPlayer.currentActivity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static void setDebug(boolean debug) {
        sDebug = debug;
        Log.d(TAG, "setDebug: " + debug);
    }

    public static void logUserLogin(String userJson) {
        Log.d(TAG, "logUserLogin: " + userJson);
    }

    public static void logNewUser(String userJson) {
        Log.d(TAG, "logNewUser: " + userJson);
    }

    public static void logUserLogout() {
        Log.d(TAG, "logUserLogout");
    }

    public static void logUserInfoUpdate(String serverId, String userId, String userName, String userLevel, String vipLevel, boolean isPaidUser) {
        Log.d(TAG, "logUserInfoUpdate serverId=" + serverId + " userId=" + userId + " userName=" + userName + " userLevel=" + userLevel + " userVipLevel=" + vipLevel + " isPaidUser=" + isPaidUser);

        RoleInfo roleInfo = new RoleInfo();
        roleInfo.setServerId(serverId);
        roleInfo.setRoleId(userId);
        roleInfo.setRoleName(userName);
        roleInfo.setRoleLevel(userLevel);
        // vipLevel must be a decimal integer string such as "3". A null value or text such as
        // "vip3" throws NumberFormatException to the caller, and nothing is uploaded.
        roleInfo.setVipLevel(Integer.parseInt(vipLevel));

        QNApiFactory.getQNApi().uploadRole(roleInfo);
    }

    public static void setGameUserData(String userDataJson) {
        Log.d(TAG, "setGameUserData: " + userDataJson);
    }

    public static void logPayment(String productId, String throughCargo, String purchaseData) {
        Log.d(TAG, "logPayment productId=" + productId + " throughCargo=" + throughCargo + " purchaseData=" + purchaseData);
    }

    public static void traceData(String eventName, String payloadJson, int switchDataChannel) {
        Log.d(TAG, "traceData nameEvent=" + eventName + " paramJson=" + payloadJson + " switchDataChannel=" + switchDataChannel);
    }

    public static int getCnMediaChannelId() {
        return 0;
    }

    /**
     * Produces {"callback_function_name": functionName}. If put fails, the failure is only logged
     * and the empty object is returned.
     */
    private static JSONObject successPayload(String functionName) {
        JSONObject result = new JSONObject();
        try {
            result.put("callback_function_name", functionName);
        } catch (JSONException e) {
            Log.e(TAG, "successPayload failed", e);
        }
        return result;
    }

    private static void sendCallback(JSONObject jsonObject) {
        // The delegate is read once into a local, so the null check and the call see the same
        // delegate even if setDelegate runs in between.
        SFSDKUnityCallBack delegate = sDelegate;
        if (delegate == null) {
            Log.w(TAG, "sendCallback skipped: delegate is null, payload=" + jsonObject);
            return;
        }
        try {
           // Exceptions thrown on the game side are logged here and never unwind into install.
           delegate.onCommonResult(jsonObject.toString());
        } catch (Exception e) {
            Log.e(TAG, "sendCallback failed", e);
        }
    }
}
