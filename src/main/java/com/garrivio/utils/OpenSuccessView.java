/*
 * Builds a Toast whose custom view is a padded TextView in white 18sp text on a colour the caller
 * chooses. makeText gives the green instance, and subclasses pass their own colour through the
 * protected constructor. setText can change the text of the same view before or after show.
 */
package com.garrivio.utils;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 开门结果提示：带文字的 Toast，绿色表示门已打开。
 */
public class OpenSuccessView {

    private final Toast toast;
    private final TextView textView;

    /**
     * duration goes straight to Toast.setDuration, so callers pass Toast.LENGTH_SHORT or
     * Toast.LENGTH_LONG.
     */
    protected OpenSuccessView(Context context, String text, int duration, int color) {
        textView = new TextView(context);
        textView.setBackgroundColor(color);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(18);
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(40, 24, 40, 24);
        textView.setText(text);
        toast = new Toast(context);
        toast.setView(textView);
        toast.setDuration(duration);
    }

    public static OpenSuccessView makeText(Context context, String text, int duration) {
        return new OpenSuccessView(context, text, duration, Color.rgb(0x2E, 0x7D, 0x32));
    }

    public void setText(String text) {
        textView.setText(text);
    }

    public void show() {
        toast.show();
    }
}
