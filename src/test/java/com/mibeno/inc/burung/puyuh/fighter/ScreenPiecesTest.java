/*
 * Checks TimeFormat.format on millisecond counts: under an hour it gives m:ss, and from one hour
 * h:mm:ss.
 */
package com.mibeno.inc.burung.puyuh.fighter;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules under the screens' jobs: time text. */
@RunWith(RobolectricTestRunner.class)
public class ScreenPiecesTest {

    @Test
    public void timesReadAsMinutesAndSecondsAndFromAnHourWithHours() {
        assertEquals("1:01", TimeFormat.format(61_000));
        // 3,599,999 ms is 59 min 59.999 s and prints 59:59, so part-seconds are dropped rather
        // than rounded up.
        assertEquals("59:59", TimeFormat.format(3_599_999));
        assertEquals("1:00:00", TimeFormat.format(3_600_000));
    }
}
