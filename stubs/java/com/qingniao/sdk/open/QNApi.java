// Stand-in for the publisher SDK's API: no publisher service is reached here. It logs what it is
// given, nothing more.
package com.qingniao.sdk.open;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.util.Arrays;

public class QNApi {

    private static final String TAG = "QNApi";

    public void initApp(Activity activity, String appId, String appKey, boolean debug) {
        Log.d(TAG, "initApp activity=" + activity + " appId=" + appId + " appKey=" + appKey + " debug=" + debug);
    }

    public void uploadRole(RoleInfo roleInfo) {
        Log.d(TAG, "uploadRole " + roleInfo);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode + " data=" + data);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(TAG, "onRequestPermissionsResult requestCode=" + requestCode + " permissions=" + Arrays.toString(permissions) + " grantResults=" + Arrays.toString(grantResults));
    }
}
