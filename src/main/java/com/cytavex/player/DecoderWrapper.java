/*
 * Holds a field for an Android MediaCodec decoder, which starts null.
 */
package com.cytavex.player;

import android.media.MediaCodec;

public class DecoderWrapper {
    private MediaCodec mMediaCodec = null;

    public DecoderWrapper(String decoderName, String mimeType) {
    }
}
