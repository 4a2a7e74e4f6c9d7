/*
 * Checks that a ScalableTextView shrinks its text size rather than ellipsize when a long
 * mixed-direction title cannot fit 150 px wide. NATIVE graphics mode gives real font measuring, so
 * the widths and the shrink are real.
 */
package com.dallaza.gamecard.impl.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.TypedValue;
import android.view.View.MeasureSpec;

import com.dallaza.gamecard.impl.SdkTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The card views measure their content with real text sizes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardViewsTest {

    @Test
    public void aTitleTooLongForItsViewShrinksUntilItFits() {
        ScalableTextView title = new ScalableTextView(SdkTestSupport.app());
        float baseSize = title.getTextSize();
        // Right-to-left text gets a new layout object from each measure, not a reused one.
        title.setText("Spiel \u05e9\u05dc\u05d5\u05dd \u05e2\u05d5\u05dc\u05dd - a long title that cannot fit");
        // The width is fixed at 150 px and the height is capped at 100, so only a smaller text
        // size can make the title fit.
        title.measure(MeasureSpec.makeMeasureSpec(150, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(100, MeasureSpec.AT_MOST));
        // No ellipsis on the first line shows that the text was scaled, not cut.
        assertEquals(0, title.getLayout().getEllipsisCount(0));
        assertTrue(title.getTextSize() > 0 && title.getTextSize() < baseSize);
    }
}
