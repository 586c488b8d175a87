/*
 * Robolectric checks of how VkSet picks "-force-vulkan" or "-force-gles" for the Unity command
 * line. The GPU is always "Mali-G78", through the gpu.renderer property. GPU lists are JSON files
 * written by storeList into the files dir's vulkan_set folder, and the rest of the state is
 * VkSetPart's force-OpenGL marker, a mark file and a Unity state file. Tests call VkSet's statics
 * directly after a launch that initialises it.
 */
package com.vk.set;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.unity3d.player.MyMainPlayerActivity;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VkSetTest {

    private static final String GPU = "Mali-G78";

    private MyMainPlayerActivity activity;
    private File lists;

    @Before
    public void launch() {
        // Set before the launch so that the activity's start already sees this renderer.
        System.setProperty("gpu.renderer", GPU);
        activity = Robolectric.buildActivity(MyMainPlayerActivity.class).setup().get();
        // The folder where WhiteFile and CopyPRFile put lists, which the assertions below open
        // directly.
        lists = new File(activity.getFilesDir(), "vulkan_set");
    }

    @After
    public void clearRenderer() {
        System.clearProperty("gpu.renderer");
    }

    private static void storeList(String name, String versionName, String gpu) {
        // For example, storeList(gpu_P_FileName, "1.0", "Mali-G78") writes
        // {"versionName":"1.0","AllowDevice":["Mali-G78"]}.
        VkSet.WhiteFile(name, ("{\"versionName\":\"" + versionName + "\",\"AllowDevice\":[\"" + gpu + "\"]}").getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void forcedOpenGlMarkerWinsOverThePList() {
        storeList(VkSet.gpu_P_FileName, "1.0", GPU);

        assertTrue(VkSetPart.CreateForceOpenGlFile());
        assertTrue(VkSetPart.ForceOpenGlFileExists());
        // The marker beats a P list that names this GPU: "-a" becomes "-a -force-gles".
        assertEquals("-a -force-gles", VkSet.GetUnityCommand("-a"));
        assertFalse(VkSet.CommandIsVulkan());

        assertTrue(VkSetPart.DeleteForceOpenGlFile());
        assertFalse(VkSetPart.ForceOpenGlFileExists());
        // With the marker gone, the P list gives Vulkan; a null input yields the flag alone, with
        // no leading space.
        assertEquals("-force-vulkan", VkSet.GetUnityCommand(null));
        assertTrue(VkSet.CommandIsVulkan());
    }

    @Test
    public void apiLevelBelow27GivesGles() {
        storeList(VkSet.gpu_P_FileName, "1.0", GPU);
        int sdk = Build.VERSION.SDK_INT;
        // Patches SDK_INT to 26 and restores it in finally, so later tests see the real level even
        // if the assertion fails; an empty input also yields the flag alone.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 26);
        try {
            assertEquals("-force-gles", VkSet.GetUnityCommand(""));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void rListGivesVulkanWhileTheGameReportsItRan() {
        storeList(VkSet.gpu_R_FileName, "1.0", GPU);

        // On the R list, the first choice is Vulkan and leaves a mark file behind.
        assertEquals("-force-vulkan", VkSet.GetUnityCommand(null));
        assertTrue(VkSet.MarkFileIsExists());
        // With the mark file present and no state written, the next choice falls back to GLES.
        assertEquals("-force-gles", VkSet.GetUnityCommand(null));
        VkSet.WriteUnityState((byte) 1);
        assertEquals(1, VkSet.ReadUnityState());
        // Once the game has written state 1, Vulkan is chosen again, and the state reads 0
        // afterwards.
        assertEquals("-force-vulkan", VkSet.GetUnityCommand(null));
        assertEquals(0, VkSet.ReadUnityState());

        assertTrue(VkSet.DeleteMarkFileUseRFile());
        assertFalse(VkSet.MarkFileIsExists());
    }

    @Test
    public void neitherListGivesGlesAndNoVulkanLevel() {
        // Nothing stored for this GPU gives GLES and a Vulkan level of 0.
        assertEquals("-force-gles", VkSet.GetUnityCommand(null));
        assertFalse(VkSet.CommandIsVulkan());
        assertEquals(0f, VkSet.GetVulkanLevel(), 0f);
    }

    @Test
    public void storedListIsReadBeforeTheAssetAndMatchedExactly() {
        // The bundled asset alone does not allow this GPU; once a stored copy names it, the same
        // path matches.
        assertFalse(VkSet.ReadUnityFiles(VkSet.innerPath + VkSet.gpu_P_FileName));

        storeList(VkSet.gpu_P_FileName, "1.0", GPU);
        assertTrue(VkSet.ReadUnityFiles(VkSet.innerPath + VkSet.gpu_P_FileName));
        assertEquals(GPU, VkSet.GetDeviceGpu());

        storeList(VkSet.gpu_P_FileName, "1.0", GPU.toLowerCase());
        // "mali-g78" does not match "Mali-G78", so the comparison is case-sensitive.
        assertFalse(VkSet.ReadUnityFiles(VkSet.innerPath + VkSet.gpu_P_FileName));
    }

    @Test
    public void markFileIsKeptUnlessTheGpuIsOnTheRList() throws Exception {
        // -1 means no state file exists yet.
        assertEquals(-1, VkSet.ReadUnityState());
        assertTrue(VkSet.CreateMarkFile());
        // A second create reports false because the mark file already exists.
        assertFalse(VkSet.CreateMarkFile());

        // The GPU is not on a stored R list, so the mark file is kept.
        assertFalse(VkSet.DeleteMarkFileUseRFile());
        assertTrue(VkSet.MarkFileIsExists());
        // createNewFile returns true only if unity_state.txt did not exist; its presence makes
        // JudgeMarkFile true.
        assertTrue(new File(activity.getFilesDir(), "unity_state.txt").createNewFile());
        assertTrue(VkSet.JudgeMarkFile());
        assertTrue(VkSet.DeleteMarkFile());
        assertFalse(VkSet.MarkFileIsExists());
    }

    @Test
    public void copyPRFileCopiesTheBundledList() throws Exception {
        VkSetPart.CopyPRFile(VkSet.gpu_R_FileName);

        try (InputStream asset = activity.getAssets().open(VkSet.innerPath + VkSet.gpu_R_FileName)) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(new File(lists, VkSet.gpu_R_FileName).toPath()));
        }
        // A list name with no bundled asset makes the copy throw.
        assertThrows(RuntimeException.class, () -> VkSetPart.CopyPRFile("gpus_x.json"));
    }

    @Test
    public void initDeletesStoredListsOfAnotherVersion() throws Exception {
        storeList(VkSet.gpu_R_FileName, "0.9", GPU);
        storeList(VkSet.gpu_P_FileName, "1.0", GPU);
        VkSet.Init(activity);
        // Init removed the R list, whose versionName 0.9 differs, and kept the P list at 1.0.
        assertFalse(new File(lists, VkSet.gpu_R_FileName).exists());
        assertTrue(new File(lists, VkSet.gpu_P_FileName).exists());

        VkSet.WhiteFile(VkSet.gpu_R_FileName, "not json".getBytes(StandardCharsets.UTF_8));
        VkSet.Init(activity);
        // A list that is not JSON survives Init.
        assertTrue(new File(lists, VkSet.gpu_R_FileName).exists());
    }
}
