/*
 * Tests HardwareCodec's AAC path on a Robolectric fake decoder that copies each input buffer to
 * its output and records the input's size. After a packet is decoded and an end of stream is sent,
 * the next packet at a new position brings back the end-of-stream output, and the packet after
 * that decodes with its own timestamp.
 */
package com.cytavex.player;

import static org.junit.Assert.assertEquals;

import android.media.MediaCodec;
import android.media.MediaFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HardwareCodecTest {
    private final List<Integer> decoded = new ArrayList<>();

    @Test
    public void aPacketAfterTheEndOfStreamIsDecodedAfterAFlush() throws Exception {
        HardwareCodec codec = aacCodec();
        // Filled by decodeFrame; here slot 3 is read as the output timestamp, slot 4 as the flags
        // and slot 8 as the buffer index to release.
        Object[] out = new Object[10];
        // A return of 0 means an output buffer was produced, and its index in out[8] is given back
        // through releaseBuffer before the next decode.
        assertEquals(0, codec.decodeFrame(ByteBuffer.allocate(100), null, 0, 0, 23000, 0, 0, out));
        codec.releaseBuffer((Integer) out[8], false, 0);
        // A call with no packet ends the stream, which is why the next output carries the
        // end-of-stream flag.
        codec.decodeFrame(null, null, 0, 0, 0, 0, 0, out);
        // playback goes on from a new position: the next output is the end of stream
        assertEquals(0, codec.decodeFrame(ByteBuffer.allocate(90), null, 46000, 46000, 23000, 0, 0, out));
        assertEquals(MediaCodec.BUFFER_FLAG_END_OF_STREAM, (int) out[4] & MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        codec.releaseBuffer((Integer) out[8], false, 0);

        // The 80-byte packet comes out with its own 69000 timestamp, and the fake decoder's last
        // input was exactly those 80 bytes.
        assertEquals(0, codec.decodeFrame(ByteBuffer.allocate(80), null, 69000, 69000, 23000, 0, 0, out));
        assertEquals(69000L, out[3]);
        assertEquals(80, (int) decoded.get(decoded.size() - 1));
    }

    private HardwareCodec aacCodec() throws Exception {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, HardwareCodec.MIME_TYPE_AAC);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.aac.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format).setIsEncoder(false).build()).build());
        // The input and output buffers are 1024 bytes each, and every input's remaining size is
        // recorded before it is copied to the output.
        ShadowMediaCodec.addDecoder("test.aac.decoder", new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> {
            decoded.add(in.remaining());
            out.put(in);
        }));
        return new HardwareCodec(HardwareCodec.MIME_TYPE_AAC, null, null, null, 0, 0, 44100, 2, 0xff,
                ByteBuffer.wrap(new byte[] { 0x12, 0x10 }), false);
    }
}
