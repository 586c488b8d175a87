/*
 * Robolectric checks of what MyMainPlayerActivity does on launch and afterwards. launch builds the
 * activity with a chosen "unity" extra. Its results are read back from the player view, the
 * rewritten extra, VkSet, the QNApi log lines (through sdkGot), a button reached by reflection and
 * the shadow vibrator. The GPU renderer name comes from the gpu.renderer system property, which
 * clearRenderer removes after every test.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.vk.set.VkSet;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class MyMainPlayerActivityTest {

    private static MyMainPlayerActivity launch(String cmdLine) {
        // A null cmdLine stores a null "unity" extra, which is the same input as an intent without
        // the extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyMainPlayerActivity.class).putExtra("unity", cmdLine);
        return Robolectric.buildActivity(MyMainPlayerActivity.class, intent).setup().get();
    }

    private static boolean sdkGot(String message) {
        // Matches by prefix because QNApi appends further fields after the checked part, such as "
        // data=" and the intent.
        return ShadowLog.getLogsForTag("QNApi").stream().anyMatch(log -> log.msg.startsWith(message));
    }

    @After
    public void clearRenderer() {
        // System properties are JVM-wide, so a renderer left set here would change the GPU seen by
        // every later test.
        System.clearProperty("gpu.renderer");
    }

    @Test
    public void launchShowsThePlayer() {
        MyMainPlayerActivity activity = launch(null);

        assertSame(activity, UnityPlayer.currentActivity);
        // The player must be the first child of the content frame, meaning setContentView was
        // given mUnityPlayer itself.
        assertSame(activity.mUnityPlayer, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
    }

    @Test
    public void launchGivesVulkanToAGpuOnTheStoredPList() throws Exception {
        System.setProperty("gpu.renderer", "Adreno (TM) 640");
        File lists = new File(RuntimeEnvironment.getApplication().getFilesDir(), "vulkan_set");
        lists.mkdirs();
        // Writes a list straight into the files dir's vulkan_set folder, naming exactly the
        // renderer set above, so the launch finds this GPU allowed.
        Files.write(new File(lists, "gpus_p.json").toPath(),
                "{\"versionName\":\"1.0\",\"AllowDevice\":[\"Adreno (TM) 640\"]}".getBytes(StandardCharsets.UTF_8));
        FeatureInfo vulkan = new FeatureInfo();
        vulkan.name = PackageManager.FEATURE_VULKAN_HARDWARE_VERSION;
        // Packs the version as major << 22 | minor << 12 | patch, as Vulkan does: (1 << 22) | (3
        // << 12) = 4194304 + 12288 = 4206592, which is version 1.3 and matches the 1.3f expected
        // below.
        vulkan.version = (1 << 22) | (3 << 12);
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Both the hardware-level flag and the version feature are registered, so the device
        // reports Vulkan support and a version to read.
        packageManager.setSystemFeature(PackageManager.FEATURE_VULKAN_HARDWARE_LEVEL, true);
        packageManager.addSystemAvailableFeature(vulkan);

        MyMainPlayerActivity activity = launch("-screen-fullscreen 1");

        // The flag is appended after a space to the existing arguments rather than replacing them.
        assertEquals("-screen-fullscreen 1 -force-vulkan", activity.getIntent().getStringExtra("unity"));
        assertTrue(VkSet.CommandIsVulkan());
        assertEquals(1.3f, VkSet.GetVulkanLevel(), 0f);
        assertEquals("Adreno (TM) 640", VkSet.GetDeviceGpu());
    }

    @Test
    public void activityResultReachesTheSdkAndHidesPreservedContent() {
        MyMainPlayerActivity activity = launch(null);

        activity.onActivityResult(7, Activity.RESULT_OK, new Intent());

        // Activity.RESULT_OK is -1, hence "resultCode=-1" in the expected log line.
        assertTrue(sdkGot("onActivityResult requestCode=7 resultCode=-1"));
        // The player's first child is the preserved-content view added in UnityPlayer's
        // constructor; an activity result must leave it GONE.
        assertEquals(View.GONE, activity.mUnityPlayer.getChildAt(0).getVisibility());
    }

    @Test
    public void permissionResultReachesTheSdk() {
        launch(null).onRequestPermissionsResult(3, new String[] {"android.permission.CAMERA"}, new int[] {0});

        // Arrays.toString produces the bracketed forms; a grant result of 0 is
        // PackageManager.PERMISSION_GRANTED.
        assertTrue(sdkGot("onRequestPermissionsResult requestCode=3 permissions=[android.permission.CAMERA] grantResults=[0]"));
    }

    @Test
    public void keyboardButtonShowsSendOnceAfterTypeOne() throws Exception {
        MyMainPlayerActivity activity = launch(null);
        Object button = activity.mUnityPlayer;
        // Walks UnityPlayer's private fields mSoftInput, h, c and a by reflection to reach the
        // Button; renaming any of them makes getDeclaredField throw.
        for (String name : new String[] {"mSoftInput", "h", "c", "a"}) {
            Field field = button.getClass().getDeclaredField(name);
            field.setAccessible(true);
            button = field.get(button);
        }
        CharSequence before = ((Button) button).getText();

        // After type 1 is set, gaining focus leaves the text alone. The first focus loss shows
        // R.string.btn_send, and the next loss shows android's "OK", so Send appears only once.
        activity.SetCustomKeyboardType(1);
        activity.onWindowFocusChanged(true);
        assertEquals(before, ((Button) button).getText());
        activity.onWindowFocusChanged(false);
        assertEquals(activity.getString(R.string.btn_send), ((Button) button).getText().toString());
        activity.onWindowFocusChanged(false);
        assertEquals(activity.getString(android.R.string.ok), ((Button) button).getText().toString());
    }

    @Test
    public void vibrateVibratesForTheGivenMilliseconds() {
        MyMainPlayerActivity activity = launch(null);

        activity.Vibrate(150);

        // The shadow vibrator records the duration of the last vibrate call.
        assertEquals(150, shadowOf(activity.getSystemService(Vibrator.class)).getMilliseconds());
    }
}
