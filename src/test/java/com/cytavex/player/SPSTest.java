package com.cytavex.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.googlecode.mp4parser.authoring.tracks.CleanInputStream;
import com.googlecode.mp4parser.h264.model.SeqParameterSet;

import org.junit.Test;

import java.io.ByteArrayInputStream;

public class SPSTest {
    /** 1280x720 High profile SPS: VUI with timing and bitstream restriction, two emulation prevention bytes */
    private static final byte[] HIGH = bytes(0x67, 0x64, 0x00, 0x1f, 0xac, 0xd9, 0x40, 0x50, 0x05, 0xbb, 0x01, 0x10, 0x00, 0x00, 0x03,
            0x00, 0x10, 0x00, 0x00, 0x03, 0x03, 0xc0, 0xf1, 0x83, 0x19, 0x60);

    @Test
    public void writesBackWhatItLoads() {
        // The SPS starts 3 bytes into the buffer, so load must honour the offset.
        byte[] buffer = new byte[HIGH.length + 3];
        System.arraycopy(HIGH, 0, buffer, 3, HIGH.length);
        SPS sps = new SPS();

        sps.load(buffer, 3, HIGH.length);

        assertEquals(100, sps.profile_idc);
        assertEquals(4, sps.num_ref_frames);
        // The written bytes match the input exactly, emulation prevention bytes included.
        assertArrayEquals(HIGH, sps.write());
    }

    @Test
    public void changesOfProfileAndVuiAreWritten() throws Exception {
        SPS sps = new SPS();
        sps.load(HIGH, 0, HIGH.length);
        sps.profile_idc = 66;
        sps.vuiParams.bitstreamRestriction.num_reorder_frames = 3;

        byte[] baseline = sps.write();

        // read back by another parser: the high profile fields are gone, the rest is kept
        SeqParameterSet parsed = SeqParameterSet.read(new CleanInputStream(new ByteArrayInputStream(baseline, 1, baseline.length - 1)));
        assertEquals(66, parsed.profile_idc);
        // 1280 / 16 - 1 = 79 and 720 / 16 - 1 = 44, unchanged by the profile.
        assertEquals(79, parsed.pic_width_in_mbs_minus1);
        assertEquals(44, parsed.pic_height_in_map_units_minus1);
        assertEquals(3, parsed.vuiParams.bitstreamRestriction.num_reorder_frames);
        // and back to High with the first reorder count, as HardwareCodec raises the profile
        SPS back = new SPS();
        back.load(baseline, 0, baseline.length);
        // Back to 100 with the reorder count of 2 gives the input bytes again, so the baseline
        // write lost nothing else.
        back.profile_idc = 100;
        back.vuiParams.bitstreamRestriction.num_reorder_frames = 2;
        assertArrayEquals(HIGH, back.write());
    }

    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }
}
