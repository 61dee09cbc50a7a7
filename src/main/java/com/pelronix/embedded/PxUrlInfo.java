/*
 * Describes one applet page. Null constructor arguments become empty strings, so later
 * concatenation and isEmpty checks work. zipSavedPath is filled by PxOpenPage.
 */
package com.pelronix.embedded;

public class PxUrlInfo {
    public String zipBundleUrl;
    public String zipSavedPath;
    public String presetAssetsPath;
    public String entryName;
    public String appletName;

    public PxUrlInfo(String path, String assets, String entry, String name) {
        zipBundleUrl = (path != null ? path : "");
        presetAssetsPath = (assets != null ? assets : "");
        entryName = (entry != null ? entry : "");
        appletName = (name != null ? name : "");
    }
}
