package com.syrotro.gcloud.msdk.pelronix.core.tools;

/**
 * Base of IT.Meta.
 */
public class MetaDataUtils {
}
