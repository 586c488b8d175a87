// Stand-in for the Unity engine's player activity: no engine runs here. It does what the
// project's activity builds on: the intent's "unity" extra goes through
// updateUnityCommandLineArguments and back into the intent, then the player is created and shown.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity
{
    protected UnityPlayer mUnityPlayer;

    protected String updateUnityCommandLineArguments(String cmdLine)
    {
        return cmdLine;
    }

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        String cmdLine = updateUnityCommandLineArguments(getIntent().getStringExtra("unity"));
        getIntent().putExtra("unity", cmdLine);
        mUnityPlayer = new UnityPlayer(this);
        // Unity's own activity also calls requestFocus on the player here; this stub does not.
        setContentView(mUnityPlayer);
    }
}
