/*
 * A text view for report screens that sets blue text and wrap-content ConstraintLayout parameters
 * with a top margin when it is inflated from XML.
 */
package com.cytario.actransit;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

public class MyReportTextView extends androidx.appcompat.widget.AppCompatTextView {

    public MyReportTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setTextColor(context.getColor(R.color.blue));
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        // setMargins takes pixels, so the 25-pixel top gap is not scaled for screen density.
        params.setMargins(0, 25, 0, 0);
        this.setLayoutParams(params);
    }
}
