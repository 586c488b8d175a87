/*
 * Robolectric checks of SFSdkWrapper and SFSdkUtilsAndroid. Before each test an activity is
 * launched and the delegate is pointed at a fresh results list. Tests then read SDK calls back
 * from log lines grouped by tag through ShadowLog, covering install (normal, debuggable, with no
 * delegate or a throwing one), the country code, role upload and event logging.
 */
package com.unity3d.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.telephony.TelephonyManager;

import com.unity3d.player.MyMainPlayerActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SFSdkWrapperTest {

    /**
     * The exact JSON that a finished install hands to the delegate.
     */
    private static final String INSTALLED = "{\"callback_function_name\":\"OnSdkInstallSuccess\"}";

    private Activity activity;
    private final List<String> results = new ArrayList<>();

    @Before
    public void launch() {
        // Launching first sets UnityPlayer.currentActivity, which install and fetchCountryCode
        // use; initApp is expected with this very activity.
        activity = Robolectric.buildActivity(MyMainPlayerActivity.class).setup().get();
        // JUnit makes a new test instance per test, so results starts empty each time, while the
        // delegate set in SFSdkWrapper is replaced here.
        SFSdkWrapper.setDelegate(results::add);
    }

    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList());
    }

    private static boolean sdkGot(String message) {
        return logs("QNApi").stream().anyMatch(log -> log.startsWith(message));
    }

    @Test
    public void installInitsTheSdkAndReportsSuccess() {
        SFSdkWrapper.setGameObject("SdkManager");
        SFSdkWrapper.install("SdkManager");

        assertTrue(sdkGot("initApp activity=" + activity));
        assertEquals(List.of(INSTALLED), results);
        assertTrue(SFSdkWrapper.isSdkInstalled());
    }

    @Test
    public void debugBuildSkipsInitAppAndStillReports() {
        // Setting FLAG_DEBUGGABLE on the live ApplicationInfo makes install skip initApp, but the
        // success result is still delivered.
        activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;

        SFSdkWrapper.install("SdkManager");

        assertFalse(sdkGot("initApp"));
        assertEquals(List.of(INSTALLED), results);
    }

    @Test
    public void installGoesOnWithoutADelegateOrPastAThrowingOne() {
        SFSdkWrapper.setDelegate(null);
        SFSdkWrapper.install("SdkManager");
        SFSdkWrapper.setDelegate(result -> {
            throw new IllegalStateException(result);
        });
        SFSdkWrapper.install("SdkManager");

        // With no delegate, and with one that throws, install still returns normally and nothing
        // reaches results.
        assertTrue(results.isEmpty());
        // Each install logs exactly one prefetchClientIP line, so the two calls must give 2 even
        // though the second delegate threw.
        assertEquals(2, logs("SFSdkUtilsAndroid").stream().filter(log -> log.startsWith("prefetchClientIP")).count());
    }

    @Test
    public void countryCodeComesFromTheSimElseTheLocale() {
        SFSdkUtilsAndroid.fetchCountryCode();
        shadowOf(activity.getSystemService(TelephonyManager.class)).setSimCountryIso("kr");
        SFSdkUtilsAndroid.fetchCountryCode();

        // The exact list shows the first call fell back to the locale (no SIM country set yet),
        // the second took "kr", and no other line was logged under this tag.
        assertEquals(List.of("fetchCountryCode: " + Locale.getDefault().getCountry(), "fetchCountryCode: kr"),
                logs("SFSdkUtilsAndroid"));
    }

    @Test
    public void roleUploadSendsEveryField() {
        SFSdkWrapper.logUserInfoUpdate("s1", "u2", "Name", "30", "4", true);

        // The sixth, boolean argument does not appear in the uploaded role; the vip level "4"
        // arrives parsed as an int.
        assertTrue(sdkGot("uploadRole serverId=s1 roleId=u2 roleName=Name roleLevel=30 vipLevel=4"));
    }

    @Test
    public void nonNumericVipLevelThrowsAndUploadsNothing() {
        // "vip3" fails integer parsing before anything is uploaded, and the NumberFormatException
        // escapes logUserInfoUpdate.
        assertThrows(NumberFormatException.class, () -> SFSdkWrapper.logUserInfoUpdate("s1", "u2", "Name", "30", "vip3", true));

        assertFalse(sdkGot("uploadRole"));
    }

    @Test
    public void eventsAreLogged() {
        // Clearing drops the lines logged during launch, so the assertion below can compare the
        // exact ordered list of SFSdkWrapper lines.
        ShadowLog.clear();
        SFSdkWrapper.logUserLogin("{\"id\":1}");
        SFSdkWrapper.logNewUser("{\"id\":2}");
        SFSdkWrapper.logUserLogout();
        SFSdkWrapper.setGameUserData("{\"gold\":3}");
        SFSdkWrapper.logPayment("gem_1", "cargo", "{\"order\":4}");
        SFSdkWrapper.traceData("level_up", "{\"level\":5}", 1);

        assertEquals(List.of("logUserLogin: {\"id\":1}", "logNewUser: {\"id\":2}", "logUserLogout", "setGameUserData: {\"gold\":3}",
                "logPayment productId=gem_1 throughCargo=cargo purchaseData={\"order\":4}",
                "traceData nameEvent=level_up paramJson={\"level\":5} switchDataChannel=1"), logs("SFSdkWrapper"));
        // The media channel id is expected to be 0.
        assertEquals(0, SFSdkWrapper.getCnMediaChannelId());
    }
}
