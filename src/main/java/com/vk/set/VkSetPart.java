/*
 * Keeps a marker file in the app's file directory whose presence makes the Unity launch command
 * force OpenGL ES, and copies bundled assets from "vulkan_set/" through VkSet.WhiteFile. Init must
 * run first: it stores the activity and directory that every static method shares, then checks
 * gpus_r.json and gpus_p.json against the installed app's version name and deletes whichever
 * file's versionName differs.
 */
package com.vk.set;

import android.content.res.AssetManager;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

// 此类负责vulkan设置之后和unity的交互代码

public class VkSetPart {
    /**
     * Every marker path is this directory plus "/" plus the file name; before Init it is null, so
     * paths become "null/forceOpenGlFile.txt".
     */
    private static String _fileDirAbsolutePath;

    private static final String forceOpenGlFile = "forceOpenGlFile.txt";

    private static UnityPlayerActivity unityPlayerActivity;

    public static void Init(UnityPlayerActivity uPlayerActivity, String fileDirAbsolutePath) {
        unityPlayerActivity = uPlayerActivity;
        _fileDirAbsolutePath = fileDirAbsolutePath;
        RunVersionLogic();
    }

    public static boolean CreateForceOpenGlFile() {
        String filepath = _fileDirAbsolutePath + "/" + forceOpenGlFile;
        File f = new File(filepath);

        boolean created = false;
        try {
            // createNewFile returns false when the file already exists, so false does not by
            // itself mean an error; an IOException also leaves false.
            created = f.createNewFile();
            Log.i("VKQUALITY", "forceOpenGl文件" + filepath + "创建状态" + created);
        } catch (IOException e) {
            Log.i("VKQUALITY", e.getMessage());
        }

        return created;
    }

    public static boolean DeleteForceOpenGlFile() {
        String filepath = _fileDirAbsolutePath + "/" + forceOpenGlFile;
        File f = new File(filepath);

        // Returns false when no marker file was present.
        boolean deleted = f.delete();

        Log.i("VKQUALITY", "forceOpenGl文件" + filepath + "删除状态" + deleted);

        return deleted;
    }

    public static boolean ForceOpenGlFileExists() {
        String filepath = _fileDirAbsolutePath + "/" + forceOpenGlFile;
        File f = new File(filepath);

        boolean exists = f.exists();

        Log.i("VKQUALITY", "forceOpenGl文件" + filepath + "存在状态" + exists);

        return exists;
    }

    /**
     * Yields "-force-gles" while the marker exists and an empty string otherwise, so callers can
     * append it to the launch arguments unconditionally.
     */
    public static String GetUnityCommand() {
        String force = "";
        String filepath = _fileDirAbsolutePath + "/" + forceOpenGlFile;
        File f = new File(filepath);
        if (f.exists()) {
            force = "-force-gles";
            Log.i("VKQUALITY", "forceFile  存在路径： "+filepath);
        }

        return force;
    }

    public static void CopyPRFile(String androidFileName){
        AssetManager am = unityPlayerActivity.getAssets();

        try {
            InputStream is = am.open("vulkan_set/" + androidFileName);
            // The whole asset is read into one buffer sized by available() before it is handed on
            // for writing.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();

            VkSet.WhiteFile(androidFileName, buffer);
        }

        catch (IOException e) {
            // Failures such as a missing asset are rethrown unchecked, so the caller sees an
            // exception rather than a silent skip.
            throw new RuntimeException(e);
        }
    }

    public static void RunVersionLogic() {

        String versionName = GetApkVersionName();
        // Empty means the package lookup failed, and comparing against it would delete both JSON
        // files.
        if (versionName.isEmpty()) {
            Log.i("VKQUALITY", "versionName.isEmpty 跳过版本比对阶段");
            return;
        }

        String filepath = _fileDirAbsolutePath + "/vulkan_set/gpus_r.json";
        String filepath_p = _fileDirAbsolutePath + "/vulkan_set/gpus_p.json";

        ProcessGpuFile(filepath, versionName);
        ProcessGpuFile(filepath_p, versionName);
    }

    // 获取当前安装包的版本号
    private static String GetApkVersionName() {
        String versionName = "";
        try {
            versionName = unityPlayerActivity.getPackageManager().getPackageInfo(unityPlayerActivity.getPackageName(),0).versionName;
        } catch (Exception e) {
            Log.e("VKQUALITY", e.getMessage());
        }

        return versionName;
    }

    // 处理gpus json文件的版本对比并删除对应文件
    private static String ProcessGpuFile(String filepath, String versionName) {
        String jsonVersionName = "";
        File f = new File(filepath);
        try {
            if (f.exists()) {
                FileInputStream fis = new FileInputStream(filepath);
                int size = fis.available();
                byte[] buffer = new byte[size];
                fis.read(buffer);
                fis.close();

                String jsonStr = new String(buffer, "UTF-8");
                JSONObject root = new JSONObject(jsonStr);
                jsonVersionName = root.getString("versionName");

                // Any difference deletes the file, for example a JSON "1.2.0" against an installed
                // "1.2.1".
                if (!jsonVersionName.equals(versionName)) {
                    f.delete();

                    Log.w("VKQUALITY", "文件versionName：" + jsonVersionName + "与apkVersion: " + versionName + " 不相同删除文件" + filepath);
                }
            } else {
                Log.w("VKQUALITY", "文件：" + filepath + "不存在");
            }
        } catch (Exception e) {
            // A missing "versionName" key or malformed JSON ends here and leaves the file in
            // place.
            Log.e("VKQUALITY", e.getMessage());
        }

        // Returns an empty string when the file is absent or could not be parsed; RunVersionLogic
        // ignores this value.
        return jsonVersionName;
    }
}
