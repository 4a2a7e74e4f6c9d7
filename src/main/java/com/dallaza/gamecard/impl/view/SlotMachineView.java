/*
 * Runs a slot-machine style number draw across up to four flipper wheels, the rightmost being
 * units and each wheel to its left a higher decimal place. setValue fixes the range and, from the
 * digit count of the maximum, how many wheels are shown. setSlotsValues gives every wheel the same
 * items, and a wheel stops when its displayed child index equals its digit, so child index i
 * stands for digit i. spin picks targetValue, plays a start sound if one exists and then starts
 * one Spinner per shown wheel after 300 ms. Each Spinner ticks its flipper through a Handler with
 * slowing delays and calls reportResult when it stops, which passes the combined number to the
 * listener once every shown wheel is done.
 */
package com.dallaza.gamecard.impl.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterViewFlipper;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dallaza.gamecard.GameCardSdk;
import com.dallaza.gamecard.R;
import com.dallaza.gamecard.impl.GameCardSdkImpl;
import com.dallaza.gamecard.impl.GameCardUtils;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.Random;

public class SlotMachineView extends LinearLayout {
    
    /**
     * Receives the combined number; while null, reportResult neither reports nor plays the stop
     * sound.
     */
    protected OnResultListener listener;
    private AdapterViewFlipper firstFlipper;
    private AdapterViewFlipper secondFlipper;
    private AdapterViewFlipper thirdFlipper;
    private AdapterViewFlipper fourthFlipper;
    private Spinner firstSpinner;
    private Spinner secondSpinner;
    private Spinner thirdSpinner;
    private Spinner fourthSpinner;
    /**
     * Number of shown wheels, counted from the right; scheduleSpins and reportResult both switch
     * on it.
     */
    private int columns = 4;
    private int minValue = 0;
    private int maxValue = 0;
    private int accumulated = 0;
    /**
     * 0 shows the items as images; any other value shows them as text.
     */
    private int slotsType;
    
    private View rootView;
    
    /**
     * Used by SlotAdapter to inflate its rows.
     */
    Context context;

    ArrayList<Object> values = new ArrayList<Object>();
    
    /*
     * Target value the wheels stop on, picked at random between minValue and maxValue.
     */
    int targetValue = 0;

    public SlotMachineView(Context context) {
        super(context);
        
        this.context = context;
        initViews();
    }

    public SlotMachineView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        this.context = context;
        initViews();
    }

    public SlotMachineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        this.context = context;
        initViews();
    }

    private void initViews() {
        // Inflated without a parent and added as a child afterwards; the flippers are looked up in
        // this inflated tree.
        rootView = inflate(getContext(), R.layout.gamecard_view_slot_machine, null);
        
        firstFlipper = rootView.findViewById(R.id.gameCardFlipper1);
        secondFlipper = rootView.findViewById(R.id.gameCardFlipper2);
        thirdFlipper = rootView.findViewById(R.id.gameCardFlipper3);
        fourthFlipper = rootView.findViewById(R.id.gameCardFlipper4);
        
        // With no arguments every wheel gets an empty adapter until the caller supplies items.
        setSlotsValues();
        
        addView(rootView);
    }
    
    @Override
    public void setBackgroundResource(int resId) {
        // The background goes on the inner flipper panel, not on this layout itself.
        rootView.findViewById(R.id.gameCardFlipperPanel).setBackgroundResource(resId);
    }

    public void setColumns (int count) {
        
        columns = count;
        
        // The shown wheels are always the rightmost ones: a count of 2 shows the third and fourth
        // flippers, the tens and units places.
        switch (columns) {           
            case 1:
                firstFlipper.setVisibility(View.GONE);
                secondFlipper.setVisibility(View.GONE);
                thirdFlipper.setVisibility(View.GONE);
                fourthFlipper.setVisibility(View.VISIBLE);
                break;
                
            case 2:
                firstFlipper.setVisibility(View.GONE);
                secondFlipper.setVisibility(View.GONE);
                thirdFlipper.setVisibility(View.VISIBLE);
                fourthFlipper.setVisibility(View.VISIBLE);
                break;
    
            case 3:
                firstFlipper.setVisibility(View.GONE);
                secondFlipper.setVisibility(View.VISIBLE);
                thirdFlipper.setVisibility(View.VISIBLE);
                fourthFlipper.setVisibility(View.VISIBLE);
                break;
                
            case 4:
                firstFlipper.setVisibility(View.VISIBLE);
                secondFlipper.setVisibility(View.VISIBLE);
                thirdFlipper.setVisibility(View.VISIBLE);
                fourthFlipper.setVisibility(View.VISIBLE);
                break;

            default:
                // Counted as one column, so the units wheel that shows also spins and reports.
                columns = 1;
                firstFlipper.setVisibility(View.GONE);
                secondFlipper.setVisibility(View.GONE);
                thirdFlipper.setVisibility(View.GONE);
                fourthFlipper.setVisibility(View.VISIBLE);
                break;
        }
    }
    
    public void setValue (int minValue, int maxValue) {
        
        this.minValue = minValue;
        this.maxValue = maxValue;

        
        // calculate column count based on maxValue length
        columns  = 1;        
        // The column count follows the digit count of maxValue. 250 gives 3 columns, and any value of
        // 9 or less, including zero and negatives, gives 1.
        if (maxValue > 9) {
            columns = 2;
        }
        if (maxValue > 99) {
            columns = 3;
        }
        if (maxValue > 999) {
            columns = 4;
        }
        // setColumns applies the visibility, and the count it leaves in columns is what a later
        // spin uses.
        setColumns(columns);
    }
    
    public void setSlotsType ( int type ) {
        this.slotsType = type;
    }
    
    public void setSlotsValues(Object ... slots ) {
        
        // A fresh list is built on each call, and each flipper gets its own adapter copying it.
        values = new ArrayList<Object> ();
        for ( int i = 0; i < slots.length; i++ ){
            values.add(slots[i]);
        }
        
        firstFlipper.setAdapter(new SlotAdapter(values));
        secondFlipper.setAdapter(new SlotAdapter(values));
        thirdFlipper.setAdapter(new SlotAdapter(values));
        fourthFlipper.setAdapter(new SlotAdapter(values));   
        
        ((SlotAdapter)firstFlipper.getAdapter()).notifyDataSetChanged();
        ((SlotAdapter)secondFlipper.getAdapter()).notifyDataSetChanged();
        ((SlotAdapter)thirdFlipper.getAdapter()).notifyDataSetChanged();
        ((SlotAdapter)fourthFlipper.getAdapter()).notifyDataSetChanged();
    }    
    
    private void scheduleSpins() {
        // delay start of the wheels by 300 ms
        Handler delayedInitHandler = new Handler();
        // Runs 300 ms after being posted. New Spinners are made on every spin, so the stopped
        // flags from the previous run do not carry over.
        delayedInitHandler.postDelayed(new Runnable(){
            public void run(){
                switch (columns) {
                    case 1:
                        fourthSpinner = new Spinner(fourthFlipper);
                        // The multiplier picks the decimal place this wheel shows, from 1000 for
                        // the leftmost down to 1 for the units.
                        fourthSpinner.multiplier = 1;
                        startSpinner(randomInRange(1000, 2000), fourthSpinner);
                        break;
                        
                    case 2:
                        thirdSpinner = new Spinner(thirdFlipper);
                        fourthSpinner = new Spinner(fourthFlipper);
                        
                        thirdSpinner.multiplier = 10;
                        startSpinner(randomInRange(1000, 2000), thirdSpinner);
                        
                        fourthSpinner.multiplier = 1;
                        // startSpinner turns this value into a minimum step count, not a time;
                        // wheels further right get higher values, so they run longer than the
                        // wheels to their left.
                        startSpinner(randomInRange(4000, 5000), fourthSpinner);
                        break;
        
                    case 3:
                        secondSpinner = new Spinner(secondFlipper);
                        thirdSpinner = new Spinner(thirdFlipper);
                        fourthSpinner = new Spinner(fourthFlipper);
                        
                        secondSpinner.multiplier = 100;
                        startSpinner(randomInRange(1000, 2000), secondSpinner);
                        
                        thirdSpinner.multiplier = 10;
                        startSpinner(randomInRange(4000, 5000), thirdSpinner);
                        
                        fourthSpinner.multiplier = 1;
                        startSpinner(randomInRange(7000, 8000), fourthSpinner);
                        break;
                        
                    case 4:
                        firstSpinner = new Spinner(firstFlipper);
                        secondSpinner = new Spinner(secondFlipper);
                        thirdSpinner = new Spinner(thirdFlipper);
                        fourthSpinner = new Spinner(fourthFlipper);
                        
                        firstSpinner.multiplier = 1000;
                        startSpinner(randomInRange(500, 1000), firstSpinner);
                        
                        secondSpinner.multiplier = 100;
                        startSpinner(randomInRange(1000, 2000), secondSpinner);
                        
                        thirdSpinner.multiplier = 10;
                        startSpinner(randomInRange(4000, 5000), thirdSpinner);
                        
                        fourthSpinner.multiplier = 1;
                        startSpinner(randomInRange(7000, 8000), fourthSpinner);
                        break;
                        
                    default:
                        break;
                }
            }
        },300);
    }
    
    public void spin() {       
        // The start sound player may be null, in which case the wheels are scheduled at once.
        MediaPlayer sp = ((GameCardSdkImpl.CardOptions)GameCardSdk.getInstance().getOptions()).createSoundPlayer("gamecard_slot_machine_start"); 
        if (sp != null) {
            sp.start();
            sp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {                
                public void onCompletion(MediaPlayer mp) {
                    // The player serves this spin only, so it is released once playback ends, and
                    // only then are the wheels scheduled.
                    mp.reset();
                    mp.release();
                    scheduleSpins();                    
                }
            });
        }    
        else {
            scheduleSpins();
        }
        
        // Set synchronously, so it is always in place before the delayed start reads it. The range
        // includes both ends and needs minValue to be no more than maxValue.
        targetValue = randomInRange(minValue, maxValue);
    }

    /**
     * Keeps track of flipper wheel spinning and stops at preset spot.
     */
    private class Spinner {
        
        /**
         * spinning blocks a second start while the wheel ticks; stopped marks it finished for
         * reportResult and for startSpinner.
         */
        private boolean spinning = false;
        private boolean stopped = false;
        
        /*
         * Current delay between ticks. Grows with every tick, 
         * so the wheel starts quickly and gradually slows down.
         */
        private int tickDelay = 0;
        
        /*
         * How many more steps are remaining before this wheel may stop 
         */
        private int remainingSteps = 0;
        
        /*
         * Amount added to the delay after each step. 
         */
        private int stepDelay = 0;
        
        /*
         *  Height of the flipper. Needed to calculate Y translation for flipping animation.
         */
        private float flipperHeight = 0;

        private AdapterViewFlipper flipper;

        /*
         * Position where flipper stopped. 
         */
        private int position = 0;
        
        /**
         * Decimal place of this wheel; scheduleSpins sets it before calling startSpinner.
         */
        public int multiplier = 0;
        
        public Spinner(AdapterViewFlipper flipper) {
            this.flipper = flipper;
            // Height is read when the Spinner is made, which happens after the 300 ms delay; a
            // flipper not yet laid out gives 0, and its flips then do not move.
            flipperHeight = flipper.getHeight();
        }

        public boolean isDone() {
            return stopped;
        }
        
        /**
         * Each run advances one item. Once the minimum steps are used up, the wheel stops on the
         * first child matching its digit; otherwise the tick reposts itself with the grown delay.
         */
        private Runnable tick = new Runnable() {
            
            public void run() {
                advance();
                
                int pos = flipper.getDisplayedChild();
                // The wheel's digit is the target's digit at its place: targetValue 347 with
                // multiplier 10 gives 347 / 10 = 34, and 34 % 10 = 4.
                if (remainingSteps < 1 && pos == (targetValue / multiplier) % 10) {
                    accumulated += (pos) * multiplier;
                    spinning = false;
                    position = flipper.getDisplayedChild();
                    stopped = true;
                    // Every wheel reports as it stops; reportResult only calls the listener once
                    // all shown wheels are done.
                    reportResult();
                } 
                else {
                    new Handler().postDelayed(tick, tickDelay);
                }
            }
        };
        
        private void advance() {            
            // Keeps counting below zero while the wheel hunts for its digit after the minimum is
            // reached.
            remainingSteps--;
            tickDelay += stepDelay;
            flipper.clearAnimation();
            // The outgoing item slides down by one flipper height while the next slides in from
            // above.
            flipper.setOutAnimation(ObjectAnimator.ofFloat(flipper, "translationY", 0, flipperHeight));
            flipper.setInAnimation(ObjectAnimator.ofFloat(flipper, "translationY", -flipperHeight, 0));
            flipper.showNext();
            GameCardUtils.playSound("gamecard_slot_machine_spin");
        }
    }

    /**
     * Both ends are included. nextInt(max - min + 1) gives 0 to max - min. Each call gets its own
     * seed, so draws made in the same millisecond differ.
     */
    private int randomInRange(int min, int max) {
        final Random r = new Random();
        return r.nextInt(max - min + 1) + min;
    }

    private void startSpinner (int delay, Spinner spinner) {
        
        // A wheel that has already stopped is never restarted; scheduleSpins makes new Spinners
        // instead.
        if (spinner.stopped) {
            return;
        }
        
        try {
            if (!spinner.spinning) {
                spinner.spinning = true;
                // The step count is delay / 200 plus a random 0 to 9: a delay of 1500 with a draw
                // of 3 gives 7 + 3 = 10 steps.
                spinner.remainingSteps = Math.abs(delay) / 200 + randomInRange(0, 9);
                // With 10 steps the delay grows by 200 / 10 = 20 ms per tick, so ticks come 20,
                // 40, 60 ms apart and so on. A step count of 0 makes this division throw, which is
                // caught below and leaves the wheel idle.
                spinner.stepDelay = 200 / spinner.remainingSteps;
                spinner.tickDelay = spinner.stepDelay;                
                new Handler().postDelayed(spinner.tick, spinner.tickDelay);
            }
        } catch (ArithmeticException e) {
            e.printStackTrace();
            spinner.spinning = false;
        }
    }

    private class SlotAdapter extends BaseAdapter {

        Object [] items;

        public SlotAdapter (ArrayList <Object> items) {
    
            // Items are copied into an array, so the adapter keeps them as they were when it was
            // made.
            this.items = new Object[items.size()];
            for ( int i = 0; i < items.size(); i++ ) {
                this.items[i] = items.get(i);
            }
        }

        public int getCount() {
            return items.length;
        }
    
        public Object getItem(int position) {
            return items[position];
        }
    
        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            final LayoutInflater inflater = LayoutInflater.from(context);
            
            View rowView = convertView;

            // A recycled row is reused; a new row is inflated only when none is passed in.
            if (rowView == null) {
                rowView = inflater.inflate(R.layout.gamecard_view_spinner_item, parent, false);
            }
            
            TextView slotText = rowView.findViewById(R.id.gameCardSlot0Text);
            ImageView slotImage = rowView.findViewById(R.id.gameCardSlot0Image);
            
            try {
                // In image mode a Drawable is shown directly and an Integer is taken as a drawable
                // resource id; other item types set no image.
                if ( slotsType == 0 ){
                    slotText.setVisibility ( View.GONE );
                    slotImage.setVisibility ( View.VISIBLE );
                    
                    if ( items[position] instanceof Drawable ) {
                        slotImage.setImageDrawable ( (Drawable)items[position] );
                    }
                    else if ( items[position] instanceof Integer ){
                        slotImage.setImageResource ( (Integer)items[position] );
                    }
                }
                else {
                    slotImage.setVisibility ( View.GONE );
                    slotText.setVisibility ( View.VISIBLE );
                
                    // String concatenation turns any item into text, a null item included.
                    slotText.setText(""+getItem(position));
                }
            }
            catch ( Exception ex ){
                // Any failure while filling the row is printed, and the row is still returned.
                ex.printStackTrace();
            }

            return rowView;
        }
    }

    public void setSpinnerEventListener(OnResultListener onResultListener) {
        listener = onResultListener;
    }
    
    /**
     * Each branch waits for every shown wheel and then builds the number from their positions:
     * positions 3, 4 and 7 on three wheels give 300 + 40 + 7 = 347.
     */
    void reportResult() {

        if (listener != null) {
            switch (columns) {
                case 1:
                    if (fourthSpinner.isDone()) {
                        listener.onResult(fourthSpinner.position);
                    }
                    break;
                    
                case 2:
                    if (fourthSpinner.isDone() && thirdSpinner.isDone()) {
                        listener.onResult(thirdSpinner.position * 10 + fourthSpinner.position);
                    }
                    break;
                    
                case 3:
                    if (fourthSpinner.isDone() && thirdSpinner.isDone() && secondSpinner.isDone()) {
                        listener.onResult(secondSpinner.position * 100 + thirdSpinner.position * 10 + fourthSpinner.position);
                    }
                    break;
                    
                case 4:
                    if (fourthSpinner.isDone() && thirdSpinner.isDone() && secondSpinner.isDone() && firstSpinner.isDone()) {
                        listener.onResult(firstSpinner.position * 1000 + secondSpinner.position * 100 + thirdSpinner.position * 10 + fourthSpinner.position);
                    }
                    break;                    
                default:
                    break;
            }
            // The stop sound plays on every call, and so after each wheel stops, as long as a
            // listener is set.
            GameCardUtils.playSound("gamecard_slot_machine_stop");
        }
    }
    
    public interface OnResultListener extends EventListener {
        /**
         * result is the number formed from the stopped positions of the shown wheels.
         */
        public void onResult(int result);
    }
}
