/*
 * Static helpers that forward activity and permission results to the one QNApi from QNApiFactory,
 * and that work out a country code and a client IP address. Each fetcher stores its value in a
 * static field, replacing the previous one, and logs it. fetchCountryCode consults the SIM only
 * while UnityPlayer.currentActivity is set; otherwise only the locale counts.
 */
package com.unity3d.sdk;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.qingniao.sdk.open.QNApiFactory;
import com.unity3d.player.UnityPlayer;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Locale;

public class SFSdkUtilsAndroid {

    private static final String TAG = "SFSdkUtilsAndroid";

    private static String sCountryCode = "";
    private static String sClientIP = "";

    /**
     * Logs first, then passes the same arguments on unchanged; every call reaches the same QNApi
     * instance.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);
        QNApiFactory.getQNApi().onActivityResult(requestCode, resultCode, data);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(TAG, "onRequestPermissionsResult requestCode=" + requestCode);
        QNApiFactory.getQNApi().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public static void fetchCountryCode() {
        // The SIM's country when there is one, else the default locale's.
        String countryCode = "";
        if (UnityPlayer.currentActivity != null) {
            TelephonyManager telephonyManager = (TelephonyManager) UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
            String simCountryIso = telephonyManager != null ? telephonyManager.getSimCountryIso() : null;
            // Android gives an empty string rather than null when the SIM country is unknown, so
            // the isEmpty check below catches that case too.
            if (simCountryIso != null) {
                // Taken as is, so it is lower case, such as "kr". The locale fallback is upper
                // case, such as "US", or empty when the locale has no country.
                countryCode = simCountryIso;
            }
        }
        if (countryCode.isEmpty()) {
            countryCode = Locale.getDefault().getCountry();
        }
        sCountryCode = countryCode;
        Log.d(TAG, "fetchCountryCode: " + sCountryCode);
    }

    public static void prefetchClientIP(boolean useIPv4) {
        // The first non-loopback address of the wanted family; empty when there is none.
        String clientIP = "";
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && (address instanceof Inet4Address) == useIPv4) {
                        clientIP = address.getHostAddress();
                        break;
                    }
                }
                // The inner break leaves only the address loop; this check stops the interface
                // loop at the first interface that gave a match.
                if (!clientIP.isEmpty()) {
                    break;
                }
            }
        } catch (SocketException e) {
            // The failure is logged and the result stays empty, so the field is still overwritten
            // and logged once per call.
            Log.e(TAG, "prefetchClientIP failed", e);
        }
        sClientIP = clientIP;
        Log.d(TAG, "prefetchClientIP: " + sClientIP);
    }
}
