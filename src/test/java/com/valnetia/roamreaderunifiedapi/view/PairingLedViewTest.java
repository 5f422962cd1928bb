/*
 * Builds a PairingLedView from a vertical orientation attribute and shows a decoded LED sequence.
 * It polls the main looper until the red LED alone is lit. It then queues a task on Runner and,
 * once that task has run, checks that red is off again.
 */
package com.valnetia.roamreaderunifiedapi.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.widget.LinearLayout;

import com.valnetia.roamreaderunifiedapi.R;
import com.valnetia.roamreaderunifiedapi.data.LedSequence;
import com.valnetia.roamreaderunifiedapi.utils.Runner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PairingLedViewTest {

    private PairingLedView view;

    /**
     * Reads the solid color of an LED's background. The cast assumes every LED view's background
     * is a GradientDrawable.
     */
    private int color(int id) {
        return ((GradientDrawable) view.findViewById(id).getBackground()).getColor().getDefaultColor();
    }

    @Test
    public void showsADecodedSequence() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new PairingLedView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.ledOrientation, "vertical").build());
        // The view is built in code rather than inflated, so onFinishInflate is called by hand;
        // the orientation check depends on it.
        view.onFinishInflate();
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LinearLayout.VERTICAL, ((LinearLayout) view.findViewById(R.id.ledWrapper)).getOrientation());

        // red on, the others off, for one step: after the test flash, red alone shows
        view.show(LedSequence.getLedSequences(new byte[] {0, 0, 1, 1, 1, 0, 0, 1}));
        boolean redAlone = false;
        // A test flash comes first, so the red-only state is polled for up to 10 s. The looper is
        // idled every 10 ms so that posted color changes take effect.
        for (long end = System.currentTimeMillis() + 10000; !redAlone && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            redAlone = color(R.id.redLed) == 0xFFFF0033 && color(R.id.blueLed) == Color.BLACK;
        }
        assertTrue(redAlone);
        assertEquals(Color.BLACK, color(R.id.orangeLed));
        assertEquals(Color.BLACK, color(R.id.yellowLed));

        CountDownLatch done = new CountDownLatch(1);
        // countDown is queued on Runner. Once it has run, the looper is idled so pending updates
        // reach the views before red is checked as off.
        Runner.getInstance().run(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Color.BLACK, color(R.id.redLed));
    }
}
