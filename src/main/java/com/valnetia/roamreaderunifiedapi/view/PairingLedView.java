/*
 * A custom view that shows four coloured LEDs and plays timed patterns on them. The constructors
 * inflate the LED layout and read orientation, size and gap attributes into fields, and
 * onFinishInflate later applies those fields to the layout. show hands a timed run to Runner,
 * which sleeps between steps. Each step posts its colour changes to the view's message queue,
 * where each LED's GradientDrawable background is recoloured, with black meaning off.
 */
package com.valnetia.roamreaderunifiedapi.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.valnetia.roamreaderunifiedapi.R;
import com.valnetia.roamreaderunifiedapi.data.LedSequence;
import com.valnetia.roamreaderunifiedapi.utils.Runner;

import java.util.List;

public class PairingLedView extends LinearLayout {
    /**
     * Because inflate is called with attachToRoot true, it returns the root it was given, so this
     * field ends up holding this view itself.
     */
    private LinearLayout rootLayout = null;
    private LinearLayout ledWrapper;

    private int orientation;
    private int ledSize;
    private int ledGapSize;

    /**
     * These four are filled by findViewById in init and must be present in the inflated layout,
     * because each setter casts their background.
     */
    private View redLed = null, blueLed= null, orangeLed=null, yellowLed=null;

    public PairingLedView (Context context) {
        super(context);
        init(context, null, 0);
    }

    public PairingLedView (Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context,attrs, 0);

    }

    public PairingLedView (Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context, attrs, defStyle);
    }

    /**
     * Only reads values into fields. They take effect in onFinishInflate, which therefore depends
     * on init having run first in every constructor.
     */
    private void init (Context context, AttributeSet attrs, int defStyleAttr) {
        int defaultSize = getResources().getDimensionPixelSize(R.dimen.default_led_size);
        int defaultGap = getResources().getDimensionPixelSize(R.dimen.default_led_gap_size);

        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootLayout = (LinearLayout)inflater.inflate(R.layout.pairing_led, this, true);

        ledWrapper = rootLayout.findViewById(R.id.ledWrapper);

        redLed = rootLayout.findViewById(R.id.redLed);
        blueLed = rootLayout.findViewById(R.id.blueLed);
        orangeLed = rootLayout.findViewById(R.id.orangeLed);
        yellowLed = rootLayout.findViewById(R.id.yellowLed);

        final TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.PairingLedView, defStyleAttr, 0);

        // If the attribute is missing, the LEDs are laid out in a horizontal row, ledSize falls
        // back to default_led_size and ledGapSize to default_led_gap_size.
        this.orientation = attributes.getInt(R.styleable.PairingLedView_ledOrientation, LinearLayout.HORIZONTAL);
        this.ledSize = attributes.getDimensionPixelSize(R.styleable.PairingLedView_ledSize, defaultSize);
        this.ledGapSize = attributes.getDimensionPixelSize(R.styleable.PairingLedView_ledGapSize, defaultGap);

        // The TypedArray must be released once its values have been copied into fields.
        attributes.recycle();
    }

    /**
     * mutate gives this view its own copy of the drawable's state. Without it, a background shared
     * with another view could change colour along with this one.
     */
    private void setRedLedOn(boolean enabled) {
        GradientDrawable background = (GradientDrawable)redLed.getBackground();
        background.mutate();
        background.setColor(enabled ? 0xFFFF0033 : Color.BLACK );
        redLed.setBackground(background);
    }

    private void setBlueLedOn(boolean enabled) {
        GradientDrawable background = (GradientDrawable)blueLed.getBackground();
        background.mutate();
        background.setColor(enabled ? 0xFF3300FF : Color.BLACK );
        blueLed.setBackground(background);
    }

    private void setOrangeLedOn(boolean enabled) {
        GradientDrawable background = (GradientDrawable)orangeLed.getBackground();
        background.mutate();
        background.setColor(enabled ? 0xFFFFBB33 : Color.BLACK );
        orangeLed.setBackground(background);
    }

    private void setYellowLedOn(boolean enabled) {
        GradientDrawable background = (GradientDrawable)yellowLed.getBackground();
        background.mutate();
        background.setColor(enabled ? 0xFFFFFF33 : Color.BLACK );
        yellowLed.setBackground(background);
    }

    /**
     * Posting keeps every background change on the UI thread even when this is called from show's
     * worker. The four colours of one sequence are applied together in a single posted task.
     */
    private void showSequence(final LedSequence ledSequence) {
        rootLayout.post(new Runnable() {
            @Override
            public void run() {
                setRedLedOn(ledSequence.isRedOn());
                setOrangeLedOn(ledSequence.isOrangeOn());
                setYellowLedOn(ledSequence.isYellowOn());
                setBlueLedOn(ledSequence.isBlueOn());
            }
        });
    }

    private void turnAllOff() {
        showSequence(LedSequence.ALL_OFF);
    }

    private void turnAllOn() {
        showSequence(LedSequence.ALL_ON);
    }

    /**
     * An interrupt is printed and ignored, so the run goes on with its next step.
     */
    private void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        ledWrapper.setOrientation(this.orientation);

        // The LED at the row's end keeps the first LayoutParams with no margin; the others get a
        // second instance that holds the gap.
        LinearLayout.LayoutParams lp = new LayoutParams(ledSize, ledSize);

        redLed.setLayoutParams(lp);
        orangeLed.setLayoutParams(lp);
        yellowLed.setLayoutParams(lp);
        blueLed.setLayoutParams(lp);
        // A second instance is needed because all four LEDs share the first one. Editing it in
        // place would give every LED the margin.
        lp = new LayoutParams(ledSize, ledSize);


        // In a row, blue comes last and keeps no margin. In a column, red keeps none, and the
        // 180-degree rotation flips the order and turns top margins into gaps below.
        if(orientation == LinearLayout.HORIZONTAL) {
            lp.setMargins(0, 0, ledGapSize, 0);

            redLed.setLayoutParams(lp);
            orangeLed.setLayoutParams(lp);
            yellowLed.setLayoutParams(lp);
        } else {
            lp.setMargins(0, ledGapSize, 0, 0);
            ledWrapper.setRotation(180);

            orangeLed.setLayoutParams(lp);
            yellowLed.setLayoutParams(lp);
            blueLed.setLayoutParams(lp);
        }

        // The LEDs start out lit until a sequence is shown.
        turnAllOn();
    }

    /**
     * For three sequences, the timeline is all on for 2000 ms, all off for 200 ms, then each
     * sequence for 500 ms, about 3700 ms before the final all-off. An empty list gives just on,
     * off and off.
     */
    public void show(final List<LedSequence> ledSequenceList) {
        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                turnAllOn();
                sleep(2000);

                turnAllOff();
                sleep(200);

                for(LedSequence ledSequence : ledSequenceList) {
                    showSequence(ledSequence);
                    sleep(500);
                }

                turnAllOff();
            }
        });
    }
}
