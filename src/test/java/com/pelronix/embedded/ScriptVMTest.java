/*
 * Tests script VMs made by PxEmbeddedMgr.CreatePxVM. It covers loading a script from an asset file
 * or a byte buffer, messages from the script to the listener and from the host to the script
 * (whose handler's return comes back as a string), and error reporting. It also checks that a VM
 * can be found by id until Destroy or ClearVM, and that the meta VM is made once and answers
 * HotUpdate until ShutDown. Recorder writes the listener calls into one string so order can be
 * checked.
 */
package com.pelronix.embedded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

/** Script VMs run by the engine: files, buffers, messages both ways, errors, the meta VM. */
public class ScriptVMTest extends RuntimeTest {

    /**
     * Errors are recorded without code or text, and opens without arguments; the tests check only
     * the order of events.
     */
    static class Recorder implements PxEbdScriptVMListener {
        final StringBuilder events = new StringBuilder();

        public void OnOpen(String src, String dst, String name, boolean replace) { events.append("open;"); }
        public void OnClose() { events.append("close;"); }
        public void OnMessage(String msg) { events.append("message ").append(msg).append(';'); }
        public void OnLoadComplete(String code, boolean success) { events.append("loaded ").append(code).append(' ').append(success).append(';'); }
        public void OnInternalError(int code, String info) { events.append("error;"); }
    }

    @Test
    public void scriptsRunPostMessagesAndAnswer() {
        Recorder recorder = new Recorder();
        PxEmbdScriptVM vm = PxEmbeddedMgr.CreatePxVM(recorder);
        // A new VM gets a positive id and is registered, so a lookup by that id returns the same
        // object.
        assertTrue(vm.VMId() > 0);
        assertSame(vm, PxEmbdScriptVM.GetVMById(vm.VMId()));
        assertEquals(0, vm.DoFile("asset://scripts/echo.js"));
        // The script posts "echo ready" while it loads, so that message comes before the
        // load-complete report.
        assertEquals("message echo ready;loaded asset://scripts/echo.js true;", recorder.events.toString());
        assertEquals("echo:hi", vm.SendMessage("hi", 0));

        // The buffer defines a new onMessage, which then answers SendMessage. Its numeric return
        // comes back as a string ("abc" gives "3"), and its postMessage follows the buffer's own
        // load report, which is labelled "buffer".
        assertEquals(0, vm.DoBuffer("function onMessage(t) { postMessage('got ' + t); return t.length; }".getBytes(StandardCharsets.UTF_8)));
        assertEquals("3", vm.SendMessage("abc", 0));
        assertTrue(recorder.events.toString().endsWith("loaded buffer true;message got abc;"));

        assertEquals(0, vm.Destroy());
        assertNull(PxEmbdScriptVM.GetVMById(vm.VMId()));
    }

    @Test
    public void scriptErrorsAndMissingFilesAreReported() {
        Recorder recorder = new Recorder();
        PxEmbdScriptVM vm = PxEmbeddedMgr.CreatePxVM(recorder);
        // Broken script code returns -1 and reports only an error, while a missing file returns -1
        // with a failed load report and no error.
        assertEquals(-1, vm.DoBuffer("this is not javascript".getBytes(StandardCharsets.UTF_8)));
        assertEquals(-1, vm.DoFile("asset://scripts/missing.js"));
        assertEquals("error;loaded asset://scripts/missing.js false;", recorder.events.toString());
        // With no handler loaded, SendMessage returns "".
        assertEquals("", vm.SendMessage("no handler", 0));
    }

    @Test
    public void clearVMDestroysEveryVM() {
        PxEmbdScriptVM first = PxEmbeddedMgr.CreatePxVM(null);
        PxEmbdScriptVM second = PxEmbeddedMgr.CreatePxVM(null);
        // ClearVM unregisters every VM, and destroying one afterwards returns -1.
        PxEmbdScriptVM.ClearVM();
        assertNull(PxEmbdScriptVM.GetVMById(first.VMId()));
        assertNull(PxEmbdScriptVM.GetVMById(second.VMId()));
        assertEquals(-1, first.Destroy());
    }

    @Test
    public void metaVMIsMadeOnceAndAnswersHotUpdate() {
        // A null listener is accepted, and later calls return the same meta VM.
        PxEmbdScriptVM meta = PxEmbeddedMgr.getMetaVM(null);
        assertNotNull(meta);
        assertSame(meta, PxEmbeddedMgr.getMetaVM(null));
        // While running, HotUpdate answers this request with ""; after ShutDown it returns null.
        assertEquals("", PxEmbeddedMgr.HotUpdate("{\"type\":\"LoadAppletFile\"}", 1000));
        assertEquals(0, PxEmbeddedMgr.ShutDown());
        assertNull(PxEmbeddedMgr.HotUpdate("{}", 1000));
    }
}
