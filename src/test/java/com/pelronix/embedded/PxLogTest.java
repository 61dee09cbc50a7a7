/*
 * Checks how PxLog routes text. With a delegate set, Debug and Log both reach the delegate's Log,
 * while Warn and Error reach their own methods; with no delegate, Android's log receives them
 * under a fixed tag. Plugin log callbacks from PxEbdNative reach added listeners only while the
 * log switch is on, and reach the delegate by level. resetLog clears the delegate, the listeners
 * and the switch after each test, because PxLog is set through static calls and its state would
 * otherwise carry into the next test.
 */
package com.pelronix.embedded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class PxLogTest extends RuntimeTest {

    /**
     * Implements both the delegate and the listener interface, so one object can check both paths;
     * each call appends a tagged entry ending in ';', so a whole sequence of calls compares as one
     * string.
     */
    static class Recorder implements PxLogDelegate, PxLogListener {
        final StringBuilder lines = new StringBuilder();

        public void Log(String msg) { lines.append("log ").append(msg).append(';'); }
        public void Warn(String msg) { lines.append("warn ").append(msg).append(';'); }
        public void Error(String msg) { lines.append("error ").append(msg).append(';'); }
        /**
         * The listener form writes the level before the id, so "listener 0 7" shows that the
         * plugin callback's first argument (7) arrives as the id and its second (0) as the level.
         */
        public void Log(int iLevel, int iLogid, String pcMsg) { lines.append("listener ").append(iLevel).append(' ').append(iLogid).append(' ').append(pcMsg).append(';'); }
    }

    @After
    public void resetLog() {
        PxLog.SetLogDelegate(null);
        PxLog.ClearListener();
        PxLog.SetLogSwitch(false);
    }

    @Test
    public void delegateTakesEveryLevel() {
        Recorder delegate = new Recorder();
        PxLog.SetLogDelegate(delegate);
        // Debug has no delegate method of its own, so the expected string shows it arriving as
        // "log d".
        PxLog.Debug("d");
        PxLog.Log("i");
        PxLog.Warn("w");
        PxLog.Error("e");
        assertEquals("log d;log i;warn w;error e;", delegate.lines.toString());
    }

    @Test
    public void withoutDelegateAndroidLogIsUsed() {
        PxLog.Warn("to android");
        // ShadowLog holds what Robolectric captured from android.util.Log, looked up here by the
        // tag PxLog writes under.
        assertTrue(ShadowLog.getLogsForTag("PelroNix PxEmbedded").stream().anyMatch(l -> l.msg.equals("to android")));
    }

    @Test
    public void pluginLogsReachLocalLogAndListenersWithLevelThenId() throws Exception {
        Recorder delegate = new Recorder();
        Recorder listener = new Recorder();
        PxLog.SetLogDelegate(delegate);
        PxLog.AddLogListener(listener);
        // The switch is still off here, because resetLog turns it off after every test, so the
        // listener must record nothing.
        PxEbdNative.PxNative_CallBack_OnPixPluginLog(7, 2, "off");
        assertEquals("", listener.lines.toString());

        PxLog.SetLogSwitch(true);
        // Delegate mapping by level: 0 and 3 go to log, 1 to warn, 2 to error, and 9 reaches the
        // listener but not the delegate, as the two expected strings show.
        PxEbdNative.PxNative_CallBack_OnPixPluginLog(7, 0, "zero");
        PxEbdNative.PxNative_CallBack_OnPixPluginLog(7, 1, "one");
        PxEbdNative.PxNative_CallBack_OnPixPluginLog(7, 2, "two");
        PxEbdNative.PxNative_CallBack_OnPixPluginLog(7, 3, "three");
        PxEbdNative.PxNative_CallBack_OnPixPluginLog(7, 9, "nine");
        assertEquals("log zero;warn one;error two;log three;", delegate.lines.toString());
        assertEquals("listener 0 7 zero;listener 1 7 one;listener 2 7 two;listener 3 7 three;listener 9 7 nine;", listener.lines.toString());

        // After removal, a further plugin log must not reach this listener.
        PxLog.RemoveLogListener(listener);
        PxEbdNative.PxNative_CallBack_OnPixPluginLog(7, 2, "removed");
        assertTrue(!listener.lines.toString().contains("removed"));
    }
}
