/*
 * Hooks a Unity player activity into helper and SDK code. On creation it initializes the utility
 * helpers, and before the player starts it lets VkSet rewrite the Unity command line. Activity and
 * permission results are forwarded to SFSdkUtilsAndroid, and after an activity result it
 * reflectively calls the player's hidePreservedContent. When the window loses focus it
 * reflectively reaches the soft keyboard's button and relabels it according to a type that
 * SetCustomKeyboardType sets and a successful relabel clears.
 */
package com.unity3d.player;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Button;

import com.unity3d.sdk.SFSdkUtilsAndroid;
import com.utils.FileHelper;
import com.utils.Utils;
import com.vk.set.VkSet;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MyMainPlayerActivity extends UnityPlayerActivity
{
    /**
     * Fetched on the first Vibrate call and reused afterwards.
     */
    Vibrator m_vibrator;
    /**
     * A value of 1 makes the next relabel use the btn_send string, and any other value uses the
     * platform ok string. It is set back to 0 once a relabel pass finishes without throwing.
     */
    private int m_customKeyboardType = 0;

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Utils.Init (getApplicationContext (),this);
        FileHelper.Init (getApplicationContext ());
    }

    @Override protected String updateUnityCommandLineArguments(String cmdLine)
    {
        // Init must run first, because it stores the activity and files directory that
        // GetUnityCommand reads when it picks the graphics argument.
        VkSet.Init(this);
        return VkSet.GetUnityCommand(cmdLine);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SFSdkUtilsAndroid.onActivityResult(requestCode, resultCode, data);

        try {
            // The method is looked up by name on the player's runtime class. If it is absent or
            // throws, the RuntimeException leaves onActivityResult after the SDK has already
            // received the result.
            Class<?> clazz = mUnityPlayer.getClass();
            Method method = clazz.getDeclaredMethod("hidePreservedContent");
            method.setAccessible(true);
            method.invoke(mUnityPlayer);
            Log.e("ReflectionTest", "=========== call hidePreservedContent successfully ========== ");
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        SFSdkUtilsAndroid.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    @Override
    public void onWindowFocusChanged(boolean isFocus) {
        super.onWindowFocusChanged(isFocus);
        if (!isFocus) {
            ChangeKeyboardButton();
        }
    }

    public void SetCustomKeyboardType(int value) {
        m_customKeyboardType = value;
    }

    public void Vibrate(int value) {
        if (m_vibrator == null) {
            m_vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        }

        // Above the O level a one-shot effect with default amplitude is used, and below it the
        // duration-only call. In both cases value is milliseconds.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            VibrationEffect vibrationEffect = VibrationEffect.createOneShot(value, VibrationEffect.DEFAULT_AMPLITUDE);
            m_vibrator.vibrate(vibrationEffect);
        } else {
            m_vibrator.vibrate(value);
        }
    }

    private void ChangeKeyboardButton() {
        // 反射获取软键盘面板的按钮
        try {
            Class<?> clazz = mUnityPlayer.getClass();
            Field mSoftInputField = clazz.getDeclaredField("mSoftInput");
            mSoftInputField.setAccessible(true); // 兼容私有属性
            // A null soft input means no keyboard has been created yet, so the relabel is skipped
            // but the type is still reset.
            Object softInputInstance = mSoftInputField.get(mUnityPlayer);

            if (softInputInstance != null) {
                // 第一层
                Field hField = softInputInstance.getClass().getDeclaredField("h");
                hField.setAccessible(true);
                Object hObject = hField.get(softInputInstance);
                // 第二层
                Field cField = hObject.getClass().getDeclaredField("c");
                cField.setAccessible(true);
                Object cObject = cField.get(hObject);
                // 第三层
                Field buttonField = cObject.getClass().getDeclaredField("a");
                buttonField.setAccessible(true);
                Button button = (Button)buttonField.get(cObject);
                if (m_customKeyboardType == 1) {
                    button.setText(getString(R.string.btn_send));
                } else {
                    button.setText(getResources().getIdentifier("ok", "string", "android"));
                }
            }

            m_customKeyboardType = 0;
        } catch (Exception e) {
        }
    }
}
