/*
 * Starts MyMainPlayerActivity under Robolectric, then prints the command line the launch left in
 * the intent's "unity" extra and what VkSet reports about Vulkan and the GPU. It then sets a
 * delegate and drives SFSdkWrapper through install and a role upload, so the delegate's results
 * and the logged SDK calls show up on standard output.
 */
package com.unity3d.player;

import com.unity3d.sdk.SFSdkWrapper;
import com.vk.set.VkSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Android launches MyMainPlayerActivity, then this does what the game's scripts do with
 * the SDK bridge and prints what comes back. Run with mvn test -Dtest=Example
 * [-Dgpu.renderer=NAME]; a plain mvn test leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() {
        // Sends android.util.Log output to standard output, so the lines logged during launch and
        // install appear in the run.
        ShadowLog.stream = System.out;
        // setup() takes the activity through create, start and resume, so the command-line rewrite
        // in onCreate has happened before the reads below.
        MyMainPlayerActivity activity = Robolectric.buildActivity(MyMainPlayerActivity.class).setup().get();
        System.out.println("player command line: " + activity.getIntent().getStringExtra("unity"));
        System.out.println("CommandIsVulkan: " + VkSet.CommandIsVulkan() + ", GetVulkanLevel: " + VkSet.GetVulkanLevel()
                + ", GetDeviceGpu: " + VkSet.GetDeviceGpu());

        // The delegate is set before install because install reports its result through it; set
        // afterwards, the install result would never be printed.
        SFSdkWrapper.setDelegate(result -> System.out.println("callback: " + result));
        SFSdkWrapper.setGameObject("SdkManager");
        SFSdkWrapper.install("SdkManager");
        System.out.println("isSdkInstalled: " + SFSdkWrapper.isSdkInstalled());
        // The vip level "3" must parse as an integer; a non-numeric value such as "vip3" throws
        // NumberFormatException to the caller.
        SFSdkWrapper.logUserInfoUpdate("1", "10001", "Player", "12", "3", false);
    }
}
