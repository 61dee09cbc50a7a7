package standin;

import com.syrotro.gcloud.msdk.tools.IT;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * STAND-IN for the SDK's native core behind IT.getDecryptData (not part of this project): the
 * stand-in holds no keys, so the data comes back as it went in.
 */
@Implements(IT.class)
public class MSDKDecryptStandIn {
    @Implementation
    protected static byte[] getDecryptData(String seqID, byte[] sourceData) {
        return sourceData == null ? null : sourceData.clone();
    }
}
