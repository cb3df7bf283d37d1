// Stand-in for the zzwtec WebRTC build's video renderer, which no registry serves: a plain
// SurfaceView. No video is drawn.
package org.webrtc.zzwtec;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView {
    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
