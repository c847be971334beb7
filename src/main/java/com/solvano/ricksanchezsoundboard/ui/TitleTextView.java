/*
 * A text view that replaces its typeface with the bold font bundled in the assets fonts folder,
 * doing so in all three constructors so the font applies whether the view is built in code or
 * inflated from XML.
 */
package com.solvano.ricksanchezsoundboard.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class TitleTextView extends AppCompatTextView {

    public TitleTextView(Context context) {
        super(context);
        useCustomFont(context);
    }

    public TitleTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        useCustomFont(context);
    }

    public TitleTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        useCustomFont(context);
    }

    private void useCustomFont(Context context) {
        // The font is loaded from assets again for each view instance that is constructed.
        Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/AmaticSC-Bold.ttf");
        setTypeface(font);
    }
}
