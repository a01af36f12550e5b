package com.pelberix.adobepass;

/**
 * Adobe Pass's name for the shared tracing in com.pelberix.android.util.MassiveUtil.
 */
public class MassiveUtil extends com.pelberix.android.util.MassiveUtil {
}
