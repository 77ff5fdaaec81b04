/*
 * Stand-in for the SpinKit library's SpinKitView, which no registry here serves: a plain
 * indeterminate ProgressBar, enough for the layouts that show it and the screens that hide it.
 */
package com.github.ybq.android.spinkit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class SpinKitView extends ProgressBar {

    public SpinKitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndeterminate(true);
    }
}
