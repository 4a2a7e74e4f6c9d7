/*
 * Loads replacement images through the SDK's card options and puts them on matching views inside
 * an activity's content tree. Each instance holds a kind, a view id and a resource name. applyTo
 * gathers the views, decodes the image once through loadDrawable and hands that one drawable to
 * every view. loadDrawable yields a nine-patch when the options mark the name as one, otherwise a
 * bitmap scaled to the screen density, and null when nothing could be opened or decoded.
 */
package com.dallaza.gamecard.impl.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dallaza.gamecard.GameCardSdk;
import com.dallaza.gamecard.impl.GameCardSdkImpl;
import com.dallaza.gamecard.impl.NinePatchHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashSet;
import java.util.Set;

public class DynamicDrawableApplier
{
    private static final String logTag = DynamicDrawableApplier.class.getName();
    // 1 sets the image of an ImageView, 2 sets the view background.
    private int kind;
    private int viewId;
    private String resourceName;

    private DynamicDrawableApplier() {}

    DynamicDrawableApplier(int kind, int viewId, String resourceName) {
        this.kind = kind;
        this.viewId = viewId;
        this.resourceName = resourceName;
    }

    /**
     * Only the descendants of rootView are searched, not rootView itself. findViewById on a child
     * returns just the first match in its subtree, so the recursion is what finds every match, for
     * example the same button id in two panels. A view met both ways is kept once by the
     * LinkedHashSet, which also keeps first-found order.
     */
    private Set<View> findViewsById(ViewGroup rootView, int id) {
        Set<View> viewSet = new LinkedHashSet<>();
        for (int i = 0; i < rootView.getChildCount(); i++) {
            View childView = rootView.getChildAt(i);

            if (childView instanceof ViewGroup) {
                viewSet.addAll(findViewsById((ViewGroup) childView, id));
            }

            View view = childView.findViewById(id);
            if (view != null) {
                viewSet.add(view);
            }
        }
        return viewSet;
    }

    /**
     * Returns the nine-patch if one was built, else a BitmapDrawable of the decoded bitmap, else
     * null. If decoding works but nine-patch creation throws, the catch clears only the
     * nine-patch, so the plain bitmap is still returned.
     */
    public static Drawable loadDrawable(Activity context, String resourceName) {
        NinePatchDrawable ninePatchDrawable = null;
        Bitmap backgroundBitmap = null;
        GameCardSdkImpl.CardOptions cardOptions = (GameCardSdkImpl.CardOptions)GameCardSdk.getInstance().getOptions();
        InputStream stream = null;
        try {

            stream = cardOptions.openDrawable(resourceName);
            if (stream == null) {

                // Opt-in reward images fall back to the daily reward ones.
                if ("gamecard_optin_reward_background".equals(resourceName)) {

                    stream = cardOptions.openDrawable("gamecard_daily_reward_background");

                    if (stream == null) {
                        return null;
                    }

                } else if ("gamecard_optin_reward_header".equals(resourceName)) {

                    stream = cardOptions.openDrawable("gamecard_daily_reward_header");

                    if (stream == null) {
                        return null;
                    }

                } else {
                    return null;
                }
            }
            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();

            // hasNinePatch is asked about the requested name even when a fallback stream was
            // opened. A nine-patch is decoded at its stored pixel size.
            if (!cardOptions.hasNinePatch(resourceName)) {
                // Plain images are treated as drawn for the default density and scaled to the
                // screen: with DENSITY_DEFAULT 160 and densityDpi 320, a 100 px wide image decodes
                // to 200 px.
                bitmapOptions.inDensity = DisplayMetrics.DENSITY_DEFAULT;
                bitmapOptions.inScaled = true;
                bitmapOptions.inTargetDensity = context.getResources().getDisplayMetrics().densityDpi;
            }

            backgroundBitmap = BitmapFactory.decodeStream(stream, null, bitmapOptions);

            if ((backgroundBitmap != null) && (cardOptions.hasNinePatch(resourceName))) {
                ninePatchDrawable = NinePatchHelper.createNinePatch(context.getResources(), backgroundBitmap);
            }
        }
        catch (Throwable t)
        {
            Log.d(logTag, "Error loading dynamic drawable.", t);
            ninePatchDrawable = null;
        }
        finally
        {
            // Runs on every path, including the early null returns and after a caught error, so an
            // opened stream is always closed.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
        }
        if ((ninePatchDrawable != null) || (backgroundBitmap != null)) {
            if (ninePatchDrawable != null) {
                return ninePatchDrawable;
            }

            return new BitmapDrawable(context.getResources(), backgroundBitmap);
        }

        return null;
    }

    public void applyTo(Activity activity)
    {
        Set<View> views = findViewsById(activity.findViewById(android.R.id.content), viewId);

        // findViewsById never returns null, so only the empty case can return here, and then
        // nothing is decoded.
        if (views == null  || views.size()==0)
            return;

        Drawable drawable = loadDrawable(activity, resourceName);

        if (drawable != null) {
            for (View view : views) {

                // For kind 1, the first view that is not an ImageView ends the whole method, so
                // any later views in the set are left unchanged. Any kind other than 1 or 2 does
                // nothing.
                switch (this.kind) {
                    case 1:
                        if ((view instanceof ImageView)) {
                            ((ImageView) view).setImageDrawable(drawable);
                        }
                        else {
                            return;
                        }
                        break;
                    case 2:
                        // setBackground exists from API 16; older devices use
                        // setBackgroundDrawable, which takes the same drawable.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            view.setBackground(drawable);
                        }
                        else {
                            view.setBackgroundDrawable(drawable);
                        }
                }
            }
        }
    }
}
