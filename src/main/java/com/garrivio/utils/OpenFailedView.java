/*
 * A red version of the OpenSuccessView toast, with the same white centred text and padding and a
 * different background colour.
 */
package com.garrivio.utils;

import android.content.Context;
import android.graphics.Color;

/**
 * 开门结果提示：红色表示门仍锁着。
 */
public class OpenFailedView extends OpenSuccessView {

    /**
     * Private, so makeText is the only way to create one.
     */
    private OpenFailedView(Context context, String text, int duration) {
        super(context, text, duration, Color.rgb(0xC6, 0x28, 0x28));
    }

    public static OpenFailedView makeText(Context context, String text, int duration) {
        return new OpenFailedView(context, text, duration);
    }
}
