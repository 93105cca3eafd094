/*
 * Checks AbstractLogger through its AppLogger subclass, reading what Robolectric's ShadowLog
 * captured under the tag App. A disabled logger writes nothing at any level. An enabled one writes
 * INFO, WARN and ERROR entries as the prefix followed by the formatted message.
 */
package com.yandex.metrica.impl.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AbstractLoggerTest {

    @Test
    public void disabledLoggerWritesNothingAndCallsNoTagOrPrefix() {
        // tag() and prefix() throw, so the test fails if a disabled logger builds any part of an
        // entry.
        AbstractLogger log = new AppLogger(false) {
            @Override
            String tag() {
                throw new AssertionError("tag() called");
            }

            @Override
            String prefix() {
                throw new AssertionError("prefix() called");
            }
        };
        log.info("a");
        log.warning("b");
        log.error("c");
        log.info("%d", 1);
        log.warning("%d", 2);
        assertFalse(log.isEnabled());
        assertTrue(ShadowLog.getLogsForTag("App").isEmpty());
    }

    /** The calls of the README's example, and what they write. */
    @Test
    public void enabledLoggerWritesEachLevelUnderTagWithPrefix() {
        AppLogger log = new AppLogger(false);
        log.info("not written");
        log.enable();
        log.info("started");
        log.warning("%d of %d spins lost", 3, 5);
        log.error("out of cash");
        // The test expects a message that cannot be formatted ("%d" with a string) and a null
        // message each to leave just the prefix.
        log.info("%d", "x");
        log.error(null);
        int[] levels = {Log.INFO, Log.WARN, Log.ERROR, Log.INFO, Log.ERROR};
        String[] texts = {"[app] started", "[app] 3 of 5 spins lost", "[app] out of cash", "[app] ", "[app] "};
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("App");
        // There are five entries, not six, because the call made before enable() wrote nothing.
        assertEquals(levels.length, logs.size());
        for (int i = 0; i < levels.length; i++) {
            assertEquals(levels[i], logs.get(i).type);
            assertEquals(texts[i], logs.get(i).msg);
        }
    }
}
