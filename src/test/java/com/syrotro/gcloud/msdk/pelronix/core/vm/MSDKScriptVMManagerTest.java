/*
 * Checks the script VM manager and its helpers. Loading the scripts asks for a hot update of each
 * module through ScriptVMSendMessage and then runs each module's bundled asset file.
 * MSDKPIXHotUpdateManager builds the request parameters from the ini asset and the device. Config
 * lookups go through the scripts, with the caller's default as fallback. PxEmbeddedStandIn.calls
 * records each call made to the embedded engine as a string.
 */
package com.syrotro.gcloud.msdk.pelronix.core.vm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelronix.embedded.PxEmbeddedMgr;
import com.syrotro.gcloud.msdk.SdkTest;
import com.syrotro.gcloud.msdk.pelronix.core.tools.IT;
import com.syrotro.gcloud.msdk.pelronix.core.tools.MSDKPIXINI;
import com.syrotro.gcloud.msdk.pelronix.core.tools.MSDKPIXInit;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;
import java.util.stream.Collectors;

import standin.PxEmbeddedStandIn;

public class MSDKScriptVMManagerTest extends SdkTest {

    @Test
    public void hotUpdateIsAskedPerModuleAndFallsBackToTheBundledFile() throws Exception {
        loadScripts();
        // Keeps the ScriptVMSendMessage calls whose payload starts with a JSON object and strips
        // the prefix, leaving the request JSON.
        List<String> asked = PxEmbeddedStandIn.calls.stream().filter(c -> c.startsWith("ScriptVMSendMessage 2 {"))
                .map(c -> c.substring("ScriptVMSendMessage 2 ".length())).collect(Collectors.toList());
        // Exactly two modules are asked for, Core first and then Extra.
        assertEquals(2, asked.size());
        JSONObject core = new JSONObject(asked.get(0));
        assertEquals("MSDKPIXCore", core.getString("entryName"));
        assertEquals("Core", core.getString("channel"));
        assertEquals("asset://msdkpix/MSDKPIXCore", core.getString("presetAssetsPath"));
        assertEquals("Extra", new JSONObject(asked.get(1)).getString("channel"));
        // Each module is then run from its bundled asset path, which is also the presetAssetsPath
        // sent in the request.
        assertTrue(PxEmbeddedStandIn.calls.contains("ScriptVMDoFile 1 asset://msdkpix/MSDKPIXCore"));
        assertTrue(PxEmbeddedStandIn.calls.contains("ScriptVMDoFile 1 asset://msdkpix/MSDKPIXExtra"));
    }

    @Test
    public void hotUpdateRequestParameters() throws Exception {
        // initParams runs before getHotUpdateParams, which takes the channel, entry name and
        // preset asset path.
        MSDKPIXHotUpdateManager.initParams();
        JSONObject params = new JSONObject(MSDKPIXHotUpdateManager.getHotUpdateParams("Login", "MSDKPIXLogin", "asset://msdkpix/MSDKPIXLogin"));
        assertEquals("LoadAppletFile", params.getString("type"));
        assertEquals("1", params.getString("environment"));
        assertEquals("12", params.getString("gameid"));
        assertEquals("0", params.getString("appid"));
        // deviceInfo is expected to be 36 characters long.
        assertEquals(36, params.getString("deviceInfo").length());
        assertEquals("msdk", params.getString("appletName"));
        assertEquals("5.34.100.4057", params.getString("presetVersion"));
        assertEquals("5.34.100", params.getString("gameVersion"));
        assertTrue(params.getString("requestCGI").startsWith("/backend_polaris/?namespace=Faas"));
        assertEquals("Login", params.getString("channel"));
    }

    @Test
    public void configIsAnsweredByTheScripts() {
        loadScripts();
        // The scripts give no value for this key, so each getConfig overload returns the default
        // it was given, typed like that default.
        assertEquals("fallback", IT.getConfig("MSDK_ANY", "fallback"));
        assertTrue(IT.getConfig("MSDK_ANY", true));
        assertFalse(IT.getConfig("MSDK_ANY", false));
        assertEquals(42, IT.getConfig("MSDK_ANY", 42));
        assertEquals(42L, IT.getConfig("MSDK_ANY", 42L));
        assertTrue(com.syrotro.gcloud.msdk.tools.IT.getDebugConfig("MSDK_ANY", true));
        assertFalse(com.syrotro.gcloud.msdk.tools.IT.getDebugConfig("MSDK_ANY", false));
        assertFalse(com.syrotro.gcloud.msdk.tools.IT.isDebug());
        assertFalse(com.syrotro.gcloud.msdk.tools.IT.isInConfigList("qq", "MSDK_CHANNELS"));
        // A synchronous message to a target that nobody handles comes back as an empty string.
        assertEquals("", MSDKScriptVMManager.sendSyncMessage("{\"target\":\"nobody\"}"));
        // A config request carrying a defVal argument is answered with that default, here "x".
        assertEquals("x", MSDKScriptVMManager.sendMessage("{\"target\":\"game\",\"message\":\"{\\\"className\\\":\\\"config\\\",\\\"args\\\":[{\\\"name\\\":\\\"defVal\\\",\\\"value\\\":\\\"x\\\"}]}\"}", 10));
    }

    @Test
    public void iniKeysAreReadFromTheAsset() {
        // These values come from the bundled ini asset.
        assertEquals(12, MSDKPIXINI.getGameID());
        assertFalse(MSDKPIXINI.isDebug());
        assertFalse(MSDKPIXINI.isUseXLog());
        assertFalse(MSDKPIXINI.isClose());
        assertTrue(MSDKPIXINI.isPixFaasUpdate());
        assertEquals("", MSDKPIXINI.getFaasHost());
        // The key is present with an empty value, so getValue returns the default just as for a
        // missing key, while getFaasHost gives the empty string.
        assertEquals("dflt", MSDKPIXINI.getValue("MSDK_PIX_FAAS_HOST", "dflt"));
        assertEquals("dflt", MSDKPIXINI.getValue("NO_SUCH_KEY", "dflt"));
        // Without a current activity, even an existing key gives the default.
        com.syrotro.gcloud.msdk.pelronix.core.MSDKPlatform.setActivity(null);
        assertEquals("dflt", MSDKPIXINI.getValue("MSDK_GAME_ID", "dflt"));
    }
}
