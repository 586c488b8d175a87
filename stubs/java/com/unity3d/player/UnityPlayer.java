// Stand-in for the Unity engine's player view: no engine runs here. It holds the current
// activity, a preserved-content view that the private hidePreservedContent hides, and a
// soft-input panel whose button is reached as mSoftInput.h.c.a.
package com.unity3d.player;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout
{
    public static Activity currentActivity;

    private final View mPreservedContent;
    private final SoftInput mSoftInput;

    public UnityPlayer(Activity activity)
    {
        super(activity);
        currentActivity = activity;
        mPreservedContent = new View(activity);
        addView(mPreservedContent);
        mSoftInput = new SoftInput(new Button(activity));
    }

    private void hidePreservedContent()
    {
        mPreservedContent.setVisibility(View.GONE);
    }

    private static final class SoftInput
    {
        private final Panel h;

        SoftInput(Button button) { h = new Panel(new ButtonRow(button)); }
    }

    private static final class Panel
    {
        private final ButtonRow c;

        Panel(ButtonRow row) { c = row; }
    }

    private static final class ButtonRow
    {
        private final Button a;

        ButtonRow(Button button) { a = button; }
    }
}
