/*
 * Builds a padded text view with black text on a rounded background, used as the content of map
 * callouts.
 */
package com.solmenix.mapping.legacy;

import android.content.Context;

import androidx.appcompat.widget.AppCompatTextView;

import com.solmenix.mapping.R;

/**
 * Provides a customizable TextView for use in MapCallouts.
 */
public class CalloutTextView extends AppCompatTextView {
    public CalloutTextView(final Context context, final String text) {
        super(context);
        this.setText(text);
        this.setTextColor(getResources().getColor(R.color.mapColorBlack, null));
        this.setBackground(getResources().getDrawable(R.drawable.rounded_corner, null));

        // Convert padding of 5dp to pixels.
        int padding = (int)(5 * this.getResources().getDisplayMetrics().density + 0.5f);
        // The +0.5 before the int cast rounds to the nearest pixel: at density 1.5, 7.5 + 0.5
        // gives 8 pixels on each side.
        this.setPadding(padding, padding, padding, padding);
    }
}
