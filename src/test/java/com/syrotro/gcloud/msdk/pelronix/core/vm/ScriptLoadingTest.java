/*
 * Loads the SDK scripts once and checks the order and timing around it. Three files run in VM 1 in
 * a fixed order, and the load-done flag and listener switch only after loading. A message sent
 * before loading is held until after the verifier's first message, while one sent afterwards goes
 * straight through.
 */
package com.syrotro.gcloud.msdk.pelronix.core.vm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelronix.embedded.PxEmbeddedMgr;
import com.syrotro.gcloud.msdk.SdkTest;
import com.syrotro.gcloud.msdk.pelronix.core.tools.IT;
import com.syrotro.gcloud.msdk.pelronix.core.tools.MSDKPIXInit;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;
import java.util.stream.Collectors;

import standin.PxEmbeddedStandIn;

/** Loading the SDK's scripts from a fresh process: the only test of its class. */
public class ScriptLoadingTest extends SdkTest {

    @Test
    public void modulesLoadInOrderAndCachedMessagesFollowTheLoadedNotice() throws Exception {
        // Before loading, this lookup gives -1 rather than the 15000 passed as the default.
        assertEquals(-1, IT.getConfig("MSDK_HTTP_TIMEOUT", 15000));
        MSDKScriptVMManager.sendAsyncMessage("early");
        final int[] seenByListener = {0};
        // The listener stores 1 here: it runs after the verifier's message has reached the scripts
        // but before the held "early" message.
        MSDKPIXInit.registerLibLoadListener(() -> seenByListener[0] = sentToScripts().size());
        assertFalse(MSDKPIXInit.isLoadLibDone());

        loadScripts();

        assertTrue(PxEmbeddedMgr.IsStartUp());
        // Only doFile calls on VM 1 are kept, so buffer loads and files run in other VMs don't
        // count.
        List<String> files = PxEmbeddedStandIn.calls.stream().filter(c -> c.startsWith("ScriptVMDoFile 1 "))
                .collect(Collectors.toList());
        assertEquals(List.of("ScriptVMDoFile 1 asset://msdkpix/MSDKPIXCore", "ScriptVMDoFile 1 asset://msdkpix/MSDKPIXExtra",
                "ScriptVMDoFile 1 asset://verifier"), files);
        assertEquals("message extra module loaded;init true success;", vmEvents.toString());
        assertTrue(MSDKPIXInit.isLoadLibDone());
        List<String> sent = sentToScripts();
        assertEquals("MSDKPIXVerify", new JSONObject(sent.get(0)).getString("target"));
        assertEquals(1, seenByListener[0]);
        assertEquals("early", sent.get(sent.size() - 1));

        // After loading, a new message is delivered at once instead of being held.
        MSDKScriptVMManager.sendAsyncMessage("late");
        assertEquals("late", sentToScripts().get(sentToScripts().size() - 1));
    }
}
