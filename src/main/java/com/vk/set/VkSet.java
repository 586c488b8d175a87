/*
 * Chooses the Unity graphics API argument at launch and keeps the files that steer that choice
 * between launches. GetUnityCommand first defers to VkSetPart. If VkSetPart returns nothing, it
 * matches the GPU renderer string, read through a temporary EGL context, against two JSON allow
 * lists, taking each list from the app files directory when a copy exists there and otherwise from
 * assets. Below API 27 or with no match it appends -force-gles, and a P-list match appends
 * -force-vulkan. An R-list match picks between the two using a mark file and a one-byte state
 * file. Init must run before anything that builds a path, and every choice goes through
 * AppendCommandLineArgument, which records the last argument for CommandIsVulkan.
 */
package com.vk.set;

import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.opengl.EGL14;
import android.opengl.GLES10;
import android.os.Build;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VkSet 
{
    public final static String logTag = "VKQUALITY";
    
    public final static String force_vulkan = "-force-vulkan";
    public final static String force_gles = "-force-gles";
    
    /**
     * Relative folder for both lists, used both as an asset path and as a subfolder of the files
     * directory. WhiteFile writes into the same folder, so its output takes precedence over the
     * bundled asset.
     */
    public final static String innerPath = "vulkan_set/";
    public final static String gpu_P_FileName = "gpus_p.json";
    public final static String gpu_R_FileName = "gpus_r.json";
    public final static String vulkanMarkFile = "vulkanMark.txt";
    private final static String unity_state_file = "unity_state.txt";
    /**
     * The state that JudgeMarkFile treats as settled; it writes this value back whenever it finds
     * any other first byte.
     */
    private final static byte unity_state = 0;
    /**
     * Devices below this SDK level always get -force-gles, whatever the lists contain.
     */
    private final static int apiLevelLimit = 27;
    /**
     * Renderer string from the latest CheckVulkanDevice call that parsed its JSON. It is null
     * before any such call and may be empty.
     */
    private  static String _gpustr;
    /**
     * Holds the last argument given to AppendCommandLineArgument, including a null or empty one.
     */
    private static String current_command = "";
    private static UnityPlayerActivity unityPlayerActivity;
    /**
     * Absolute files directory set by Init. Until Init runs, every path built below begins with
     * "null/".
     */
    private static String _fileDirAbsolutePath;

    public static void Init(UnityPlayerActivity activity){
        unityPlayerActivity = activity;
        _fileDirAbsolutePath = unityPlayerActivity.getFilesDir().getAbsolutePath();
        VkSetPart.Init(activity,_fileDirAbsolutePath);
    }

    //判断Mark文件是否存在  true表示存在且unity_state为0或不存在 false 表示新建了mark文件或重置了unity_state
    public  static boolean JudgeMarkFile() {
        // Returns true only when the mark file already exists and the state file is absent, empty
        // or holds 0. A missing mark is created and reported as false. A nonzero state is overwritten
        // with 0 and reported as false, so with the mark still in place the next call returns
        // true.
        boolean bExists = false;
        String MarkFile = _fileDirAbsolutePath + "/" + vulkanMarkFile;
        File file = new File(MarkFile);

        try {
            if (file.exists()) {
                Log.w(logTag, "存在mark文件" + MarkFile);
                String file_unity_state = _fileDirAbsolutePath + "/" + unity_state_file;
                File file_unity = new File(file_unity_state);
                // A missing or empty state file counts as state 0, so the mark alone decides.
                if (file_unity.exists() && file_unity.length() > 0) {
                    FileInputStream in = new FileInputStream(file_unity);
                    int length = in.available();
                    byte[] buffer = new byte[length];
                    in.read(buffer);
                    in.close();

                    byte state = buffer[0];
                    Log.w(logTag, "unity_state：" + state);
                    if (state != unity_state) {
                        FileOutputStream stateOut = new FileOutputStream(file_unity, false);
                        stateOut.write(unity_state);
                        stateOut.close();
                        Log.w(logTag, "写入unity_state 文件：" + unity_state);
                        return bExists;
                    }
                }
                bExists = true;
            } else {
                file.createNewFile();
                Log.w(logTag, "创建mark文件" + MarkFile);
            }
        } catch (IOException ex) {
            Log.i(logTag, ex.getMessage());
        }
        return bExists;
    }

    // 尝试创建Mark文件  true 创建成功 false 创建失败
    public  static boolean CreateMarkFile() {
        // createNewFile returns false when the mark already exists, so false means either an
        // existing mark or an I/O failure.
        boolean bCreate = false;
        String MarkFile = _fileDirAbsolutePath + "/" + vulkanMarkFile;
        File file = new File(MarkFile);
        try {
            bCreate = file.createNewFile();
            Log.i(logTag, "mark文件" + MarkFile + "创建状态" + bCreate);
        } catch (IOException ex) {
            Log.i(logTag, ex.getMessage());
        }
        return bCreate;
    }

    public  static void WriteUnityState(byte state)
    {
        String stateFile = _fileDirAbsolutePath + "/" + unity_state_file;
        File file = new File(stateFile);
        try {
            if(!file.exists()){
                file.createNewFile();
                Log.w(logTag, "创建unity_state 文件" + stateFile);
            }
            // The file is overwritten with a single byte, which the next ReadUnityState returns. A
            // nonzero value makes the next JudgeMarkFile reset it and report false.
            FileOutputStream stateOut = new FileOutputStream(file,false);
            stateOut.write(state);
            stateOut.close();
            Log.w(logTag, "写入unity_state 文件："+ state);
        }
        catch (Exception e) {
            Log.i(logTag, e.getMessage());
        }
    }

    public  static byte ReadUnityState() {
        // Stays -1 when the file is missing or empty, because the open or buffer[0] then throws
        // and the catch keeps this default.
        byte state = -1;
        String stateFile = _fileDirAbsolutePath + "/" + unity_state_file;
        File file_unity = new File(stateFile);
        try {
            FileInputStream in = new FileInputStream(file_unity);
            int length = in.available();
            byte[] buffer = new byte[length];
            in.read(buffer);
            in.close();
            state = buffer[0];
            Log.w(logTag, "ReadUnityState unity_state：" + state+"Path: "+stateFile);

        } catch (Exception ex) {
            Log.i(logTag, ex.getMessage());
        }
        return state;
    }

    //判断mark文件是否存在
    public  static boolean MarkFileIsExists() {
        boolean bExists = false;
        String fileName = _fileDirAbsolutePath + "/" + vulkanMarkFile;
        File file = new File(fileName);
        bExists = file.exists();
        Log.i(logTag, "mark文件" + fileName + "存在状态" + bExists);
        return bExists;
    }

    //删除mark文件
    public  static boolean DeleteMarkFile() {
        boolean bDelete = false;
        String fileName = _fileDirAbsolutePath + "/" +vulkanMarkFile;
        File file = new File(fileName);
        bDelete = file.delete();
        Log.i(logTag, "mark文件" + fileName + "删除状态" + bDelete);
        return bDelete;
    }
    // 当前GPU在r文件列表中时，删除mark文件
    public static boolean DeleteMarkFileUseRFile(){
        boolean bDelete = false;
        // The R-list match alone decides the deletion. The mark stays when the GPU is not listed
        // or the list cannot be read.
        boolean resultR = ReadUnityFiles(innerPath + gpu_R_FileName);
        Log.i(logTag, "DeleteMarkFileUseRFile resultR: " + resultR);
        if(resultR) {
            bDelete = DeleteMarkFile();
        }
        return bDelete;
    }

    public  static String GetUnityCommand(String originCommand) {
        String command = originCommand;
        // A non-empty result from VkSetPart is appended as it is, and all list and mark checks
        // below are skipped, which leaves vulkanLevel at -1.
        String vkPartCommand = VkSetPart.GetUnityCommand();
        if(!vkPartCommand.isEmpty()) {
            Log.i(VkSet.logTag, "vkPartCommand :" + vkPartCommand);
            command = VkSet.AppendCommandLineArgument(command, vkPartCommand);
        }else {
            boolean resultP = ReadUnityFiles(innerPath + gpu_P_FileName);
            boolean resultR = ReadUnityFiles(innerPath + gpu_R_FileName);

            int apiLevel = Build.VERSION.SDK_INT;
            String versionRelease = Build.VERSION.RELEASE;
            // Stored so that GetVulkanLevel can report it; this branch is the only place it is
            // set.
            vulkanLevel = GetMaxVulkanVersion();
            Log.i(VkSet.logTag, "apiLevel: " + apiLevel + "versionRelease: " + versionRelease + "resultP: " + resultP + " resultR: " + resultR + " vulkanLevel: " + vulkanLevel);

            if (apiLevel < apiLevelLimit) {
                Log.i(VkSet.logTag, "apiLevel < apiLevelLimit");
                command = VkSet.AppendCommandLineArgument(command, VkSet.force_gles);
            } else {
                if (resultP) {
                    //白名单
                    Log.i(VkSet.logTag, "resultP: true");
                    command = VkSet.AppendCommandLineArgument(command, VkSet.force_vulkan);
                } else if (resultR) {
                    // Example for a GPU listed only in R at API 30. On the first launch no mark
                    // exists, so JudgeMarkFile creates one and returns false, and Vulkan is
                    // forced. On the next launch, with the state still 0, the mark is found and
                    // GLES is forced. If a nonzero state was written in between, it is reset to 0
                    // and Vulkan is forced again.
                    if (VkSet.JudgeMarkFile())
                    {   
                        Log.i(VkSet.logTag, "VkSet.JudgeMarkFile: true");
                        command = VkSet.AppendCommandLineArgument(command, VkSet.force_gles);
                    } else {
                        Log.i(VkSet.logTag, "VkSet.JudgeMarkFile: false");
                        command = VkSet.AppendCommandLineArgument(command, VkSet.force_vulkan);
                    }
                } else {//其余情况
                    Log.i(VkSet.logTag, "resultP: false , resultR: false");
                    command = VkSet.AppendCommandLineArgument(command, VkSet.force_gles);
                }
            }
        }
        return command;
    } 

    public  static boolean ReadUnityFiles(String file) {
        boolean onList = false;
        String unityPath = _fileDirAbsolutePath + "/" +file ;
        File unityFile = new File(unityPath);
        Log.i(VkSet.logTag, "unityPath: " + unityPath+ "unityFile.exists: " + unityFile.exists() + " unityFile.isFile: " +unityFile.isFile());
        // A copy in the files directory wins over the bundled asset, so lists saved by WhiteFile
        // take effect without an app update.
        if (unityFile.exists() && unityFile.isFile()) {//先去读persistence 如果有更新的文件
            try {
                Log.i(VkSet.logTag, "read from unityPersistentPath");
                FileInputStream in = new FileInputStream(unityFile);
                int length = in.available();
                byte[] buffer = new byte[length];
                in.read(buffer);
                in.close();
                String result = new String(buffer, "UTF-8");
                // Each call with valid JSON queries the GPU again through EGL, so GetUnityCommand
                // builds two temporary contexts when it reads both lists.
                onList = VkSet.CheckVulkanDevice(result);
            } catch (Exception ex) {
                Log.e(VkSet.logTag, ex.getMessage());
            }
        } else {// 否则读取streaming路径中内置的文件
            try {
                Log.i(VkSet.logTag, "read from unityStreamingPath");
                AssetManager assetManager = unityPlayerActivity.getAssets();
                InputStream ims = assetManager.open(file);
                int length = ims.available();
                byte[] buffer = new byte[length];
                ims.read(buffer);
                ims.close();
                String result = new String(buffer, "UTF-8");
                onList = VkSet.CheckVulkanDevice(result);
            } catch (Exception ex) {
                Log.e(VkSet.logTag, ex.getMessage());
            }
        }
        return onList;
    }

    public static String GetDeviceGpu(){
        return _gpustr; 
    }

    public static  void WhiteFile(String file,byte[] content){
       // The file is resolved under files/vulkan_set/, so the name gpus_r.json replaces the list
       // that ReadUnityFiles reads at innerPath + gpu_R_FileName. mkdirs also creates nested
       // folders when the name contains a slash.
       File whiteFile = new File(_fileDirAbsolutePath+"/vulkan_set/",file);
       File fileDirectory = whiteFile.getParentFile();

        try {
            if (fileDirectory != null && !fileDirectory.exists()) {
                if (fileDirectory.mkdirs()) {
                    Log.i(logTag, "目录创建成功:"+fileDirectory.getAbsolutePath());
                }
            }
            if (!whiteFile.exists()) {
                boolean create = whiteFile.createNewFile();
                if (create)
                {
                    Log.i(logTag, "文件创建成功: " + whiteFile.getAbsolutePath());
                }
            }
            // The stream is opened without append, so any existing content is replaced by content.
            FileOutputStream stateOut = new FileOutputStream(whiteFile, false);
            Log.i(logTag, "File path :" + whiteFile.getAbsolutePath());
            stateOut.write(content);
            stateOut.close();
        } catch (IOException ex) {
            Log.e(logTag, ex.getMessage());
        }
    }

    /**
     * 检查当前GPU是否在允许列表中
     * 参数：包含AllowDevice列表的JSON文本
     */
    public static boolean CheckVulkanDevice(String gpuNames ) {
        String currentGpu = "";
        boolean result = false;
        try {
            // Expects an object such as {"AllowDevice": [...]}. Bad JSON or a missing key returns
            // false before the GPU is queried, which leaves _gpustr unchanged.
            JSONObject obj = new JSONObject(gpuNames);
            JSONArray allowList = obj.getJSONArray("AllowDevice");

            currentGpu = getGPURenderer();
            _gpustr = currentGpu;
            if (currentGpu == null)
                return result;

            if(currentGpu.isEmpty())
                return result;
            for (int j = 0; j < allowList.length(); j++) {
                // Requires an exact, case-sensitive match of the whole renderer string; the first
                // hit stops the loop.
                if (currentGpu.equals(allowList.getString(j))) {
                    result = true;
                    Log.i(VkSet.logTag, "currentGpu:" + _gpustr + " result:" + result);
                    break;
                }
            }

            if (!result){
                Log.w(VkSet.logTag, "currentGpu:" + _gpustr + " result:" + result);
            }

            return result;
        } catch (JSONException ex) {
            Log.e(logTag, ex.getMessage());
        }
        return result;
    }

    /**
     * 获取设备详细GPU型号
     */
    public static String getGPURenderer() {
        String info = "";
        try {
            EGLDisplay dpy;
            int[] version = new int[2];
            EGLConfig[] configurations = new EGLConfig[1];
            // Requests an ES2-renderable RGBA 8-8-8-8 config with a 16-bit depth buffer only to
            // obtain a context; nothing is drawn.
            int[] attrList = {
                    EGL14.EGL_RENDERABLE_TYPE,
                    EGL14.EGL_OPENGL_ES2_BIT,
                    EGL10.EGL_RED_SIZE,
                    8,
                    EGL10.EGL_GREEN_SIZE,
                    8,
                    EGL10.EGL_BLUE_SIZE,
                    8,
                    EGL10.EGL_ALPHA_SIZE,
                    8,
                    EGL10.EGL_DEPTH_SIZE,
                    16,
                    EGL10.EGL_NONE};
            // No error checking performed, minimum required code to elucidate logic
            // Initialize EGL
            EGL10 egl = (EGL10) EGLContext.getEGL();
            // The default display is initialized here and terminated at the end, so each call pays
            // for the full EGL setup and teardown.
            dpy = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            egl.eglInitialize(dpy, version);

            int[] configurationsNum = new int[1];
            egl.eglChooseConfig(dpy, attrList, configurations, 1, configurationsNum);
            // With no matching config, info stays empty, which CheckVulkanDevice treats as no
            // match. The display is terminated in either case.
            if (configurationsNum[0] > 0) {
                // Create EGL context
                EGLContext context = egl.eglCreateContext(dpy, configurations[0], EGL10.EGL_NO_CONTEXT, null);
                // Make the context current without a surface
                egl.eglMakeCurrent(dpy, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, context);
                //Read GPU info
                info = GLES10.glGetString(GLES10.GL_RENDERER);
                // Cleanup
                egl.eglMakeCurrent(dpy, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
                egl.eglDestroyContext(dpy, context);
            }
            egl.eglTerminate(dpy);
        } catch (Exception ex) {
            Log.e(logTag, ex.getMessage());
        }
        return info;
    }

    /**
     * 判断当前命令行是否为Vulkan模式
     * 前提调用 VkSet.GetUnityCommand 之后
     */
    public static boolean CommandIsVulkan(){
        // Only the exact string "-force-vulkan" counts. When VkSetPart supplied the argument, this
        // holds only if its string is identical.
        return current_command.equals(force_vulkan);
    }
    
    /**
     * in Java you can append the string like this
     **/
    public static String AppendCommandLineArgument(String baseString, String arg){
        // Recorded before the checks, so a null or empty arg still replaces the remembered
        // argument.
        current_command = arg;
        Log.i(VkSet.logTag, "arg: " +arg);
        if (arg == null || arg.isEmpty())
        {
            return baseString;
        }
        else
        {
            // For example, base "-a" with "-force-gles" gives "-a -force-gles", while a null or
            // empty base gives just "-force-gles".
            if (baseString == null || baseString.isEmpty())
            {
                baseString = arg;
            }
            else
            {
                baseString += " " + arg;
            }
        }

        return baseString;
    }

    /**
     * Stays -1 until GetUnityCommand reaches its list branch, and is 0 when the device reports no
     * Vulkan support.
     */
    private static float  vulkanLevel = -1;
    public static float GetVulkanLevel(){
        return vulkanLevel;
    }

    private static float GetMaxVulkanVersion() {
        PackageManager packageManager = unityPlayerActivity.getPackageManager();
        float version = 0;
        if (packageManager == null) {
            return version;
        }
        // Either feature flag counts as support; with neither, the version stays 0.
        boolean supportsVulkan = packageManager.hasSystemFeature(PackageManager.FEATURE_VULKAN_HARDWARE_COMPUTE)
                || packageManager.hasSystemFeature(PackageManager.FEATURE_VULKAN_HARDWARE_LEVEL);
        if (supportsVulkan) {
            FeatureInfo[] featureInfos = packageManager.getSystemAvailableFeatures();
            for (FeatureInfo featureInfo : featureInfos) {
                // The first feature with this name prefix is used, and the loop stops there.
                if (featureInfo.name != null
                        && featureInfo.name.startsWith("android.hardware.vulkan.version")) {

                    // VkPhysicalDeviceProperties::apiVersion fields are packed as follows:
                    // 31 - 22: major version number
                    int major = featureInfo.version >> 22;
                    // 21 - 12: minor version number
                    int minor = featureInfo.version >> 12 & 0x3FF;
                    // 11 - 0:  patch version
                    version = combineIntegerAndDecimal(major, minor);

                    break;
                }
            }
            Log.i(logTag, "version: " + version);
        }
        return version;
    }

    private static float combineIntegerAndDecimal(int integerPart, int decimalPart) {
        // 获取小数点后位数
        int decimalPlaces = getDigitCount(decimalPart);
        // 将小数部分转换为小数
        float decimalValue = decimalPart * (float) Math.pow(10, -decimalPlaces);
        // 将整数部分与小数部分相加
        return integerPart + decimalValue;
    }
    private static int getDigitCount(int number) {
        if (number == 0) {
            return 1;
        }
        // For example, 12 gives log10 ≈ 1.08, truncated to 1, plus 1 for 2 digits. Zero is handled
        // separately because log10(0) is negative infinity.
        return (int) Math.log10(number) + 1; // 取整后加一得到数字的位数
    }

}
