package com.pelberix.videoplayer.util;

/**
 * The video player's name for the shared tracing in com.pelberix.android.util.MassiveUtil.
 */
public class MassiveUtil extends com.pelberix.android.util.MassiveUtil {
}
