/*
 * Single-method callback that takes one result string, so a lambda or method reference can
 * implement it.
 */
package com.unity3d.sdk;

public interface SFSDKUnityCallBack {

    void onCommonResult(String result);
}
