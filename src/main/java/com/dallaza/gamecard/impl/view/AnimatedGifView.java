/*
 * Shows a looping animated GIF inside an ImageView. loadGif opens the asset through the SDK
 * options, decodes it into a Movie and marks the view as playing. onMeasure then sizes the view
 * from the gif dimensions and the chosen scale type, and onLayout centers that size in the final
 * bounds. onDraw picks the frame from the elapsed uptime and invalidates itself to draw the next
 * one. Setting an ordinary image resource, URI or drawable clears the playing flag, which halts
 * the frame loop.
 */
package com.dallaza.gamecard.impl.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.dallaza.gamecard.GameCardSdk;
import com.dallaza.gamecard.impl.GameCardSdkImpl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AnimatedGifView extends ImageView {

    /**
     * Created in loadGif; onDraw uses it only while a movie is playing, and in this class playing
     * is raised only in loadGif.
     */
    Paint paint;
    boolean playing = false;

    private InputStream is = null;
    private Movie movie = null;

    /**
     * Uptime in milliseconds of the first drawn frame; 0 means no frame has been drawn yet.
     */
    private long startTime = 0;
    /**
     * Scaled gif size from onMeasure, kept so onLayout can center it in whatever size the parent
     * grants.
     */
    private int measuredWidth;
    private int measuredHeight;
    private float offsetX;
    private float offsetY;
    
    public enum ScaleType {
        FIT_CENTER,  // fits the content inside element box 
        STREACH_TO_FIT,  // expands content to fill the element box
        AS_IS // no scaling, the size of element is set to match the gif
    }
    
    private ScaleType scaleType = ScaleType.FIT_CENTER;
    /**
     * Computed in onMeasure and applied to the canvas in onDraw.
     */
    private float scaleX = 1;
    private float scaleY = 1;
    
    public AnimatedGifView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AnimatedGifView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatedGifView(Context context) {
        super(context);
    }

    public void loadGif(String assetFile, ScaleType scaleType) {
        // Clearing the current bitmap first leaves the movie as the only content drawn.
        setImageBitmap(null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Movie frames are drawn on a software layer; setLayerType exists only from Honeycomb
            // on, hence the version check.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        
        this.scaleType = scaleType;
        playing = true;
        is = ((GameCardSdkImpl.CardOptions) GameCardSdk.getInstance().getOptions()).openDrawable(assetFile);
        try {
            // If decoding straight from the stream throws, whatever bytes can still be read from
            // the same stream are buffered and decoded from an array instead.
            movie = Movie.decodeStream(is);
        } catch (Exception e) {
            e.printStackTrace();
            byte[] bytes = readStream(is);
            movie = Movie.decodeByteArray(bytes, 0, bytes.length);
        }
        // The movie holds the decoded gif, so the stream is closed here.
        if (is != null) {
            try {
                is.close();
            } catch (IOException ignored) {
            }
        }
        paint = new Paint();
    }

    @Override
    public void setImageResource(int resId) {
        // Showing a regular image stops the gif frame loop in onDraw; the decoded movie is kept
        // and still drives onMeasure.
        playing = false;
        super.setImageResource(resId);
    }

    @Override
    public void setImageURI(Uri uri) {
        playing = false;
        super.setImageURI(uri);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        playing = false;
        super.setImageDrawable(drawable);
    }

    private static byte[] readStream(InputStream is) {
        // Reads until read returns -1; an IOException ends the loop quietly and the bytes gathered
        // so far are returned, so an unreadable stream yields an empty array.
        ByteArrayOutputStream bao = new ByteArrayOutputStream(1024);
        byte[] buf = new byte[1024];
        try {
            int len;
            while ((len = is.read(buf)) >= 0) {
                bao.write(buf, 0, len);
            }
        } catch (IOException e) {
        }
        return bao.toByteArray();
    }

    /**
     * The size is the gif size times the chosen scale. For a 100x50 gif with exact 200x200 specs,
     * ratioX = 2 and ratioY = 4, so FIT_CENTER uses 2 and measures 200x100.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (movie != null) {
            int width = movie.width();
            int height = movie.height();
            float ratioX = 1, ratioY = 1;

            // With a bounded width, ratioX is the allowed width over the gif width in both
            // branches, shrinking or enlarging alike; an UNSPECIFIED mode leaves it at 1.
            if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
                int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
                if (width > maxWidth) {
                    ratioX = (float) maxWidth/(float) width;
                } else {
                    ratioX = (float) maxWidth/(float) width;
                }
            }
            if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
                int maxHeight = MeasureSpec.getSize(heightMeasureSpec);
                if (height > maxHeight) {
                    ratioY = (float) maxHeight/(float) height;
                } else {
                    ratioY = (float) maxHeight/(float) height;
                }
            }

            switch (scaleType) {
                case FIT_CENTER:
                    // Taking the smaller ratio makes both sides fit while keeping the gif's aspect
                    // ratio.
                    scaleX = scaleY = Math.min(ratioY, ratioX);
                    break;
                    
                case STREACH_TO_FIT:
                    scaleX = ratioX;
                    scaleY = ratioY;
                    break;
                    
                case AS_IS:
                    scaleX = scaleY = 1;
                    break;
            } 
                        
            // The cast truncates, so a width of 100 at scale 1.333 gives 133, not 133.3.
            measuredWidth  = (int) (scaleX * width);
            measuredHeight = (int) (scaleY * height);

            setMeasuredDimension(measuredWidth, measuredHeight);
            
        } else {
            setMeasuredDimension(getSuggestedMinimumWidth(), getSuggestedMinimumHeight());
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        
        // center image horizontally and vertically
        offsetX = (getWidth() - measuredWidth)/2.0f;
        offsetY = (getHeight() - measuredHeight)/2.0f;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (playing) {
            long now = SystemClock.uptimeMillis();
            if (startTime == 0) {
                startTime = now;
            }
            if (movie != null) {
                paint.setAntiAlias(true);
                int dur = movie.duration();
                // A zero duration is replaced by 1000 so the modulo below cannot divide by zero.
                if (dur == 0) {
                    dur = 1000;
                }
                // Elapsed time wraps over the duration to loop: 2500 ms elapsed on a 1000 ms gif
                // shows the frame at 500 ms.
                int relTime = (int) ((now - startTime) % dur);
                movie.setTime(relTime);
                canvas.save(Canvas.MATRIX_SAVE_FLAG);
                canvas.scale(scaleX, scaleY);
                // The offsets are in unscaled view pixels, so they are divided by the scale the
                // canvas now applies: offsetX 50 at scaleX 2 is drawn at 25 and lands at 50.
                movie.draw(canvas, offsetX/scaleX, offsetY/scaleY);
                canvas.restore();
                // Requests another draw right away, which keeps the animation running for as long
                // as playing stays true.
                invalidate();
            }
        }
    }
}
