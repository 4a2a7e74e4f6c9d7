/*
 * Keeps a single-line, end-ellipsized TextView readable by shrinking its text instead of cutting
 * it. Each measure pass restores the size captured at construction, then lowers it one pixel at a
 * time until the line is no longer ellipsized.
 */
package com.dallaza.gamecard.impl.view;

import android.content.Context;
import android.text.Layout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

 /**
 * TextView that shrinks text size to fit the view.
 */
public class ScalableTextView extends TextView {

    /**
     * Text size in pixels read right after construction; any size set later is replaced by this
     * value on the next measure.
     */
    private float baseTextSize = 0;

    public ScalableTextView(Context context) {
        super(context);
        setSingleLine();
        setEllipsize(TextUtils.TruncateAt.END);
        baseTextSize = getTextSize();
    }

    public ScalableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine();
        setEllipsize(TextUtils.TruncateAt.END);
        baseTextSize = getTextSize();
    }
    
    public ScalableTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setSingleLine();
        setEllipsize(TextUtils.TruncateAt.END);
        baseTextSize = getTextSize();
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    
        // Restoring the base size first lets text that was shrunk for a longer string grow back
        // when shorter text arrives.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize);        
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        Layout layout = getLayout();
        if (layout != null) {
            
            int lines = layout.getLineCount();
            if (lines > 0) {
                int ellipsisCount = layout.getEllipsisCount(lines-1);
                
                // Each pass shrinks the text by one pixel and measures again; a base size of 40 px
                // with text that fits at 36 px ends after four passes.
                while (ellipsisCount > 0 ) {
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize()-1);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    // Measuring again may build a new layout, so the current one is read.
                    layout = getLayout();
                    ellipsisCount = layout.getEllipsisCount(lines-1);
                }
            }
        }
    }
}
