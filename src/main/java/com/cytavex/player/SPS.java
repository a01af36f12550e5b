package com.cytavex.player;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * An H.264 sequence parameter set NAL unit (ITU-T H.264, 7.3.2.1.1, with the VUI of E.1.1).
 * load parses a unit, header byte included; write builds it again from the fields, so the profile
 * and the VUI can be changed in between. One syntax method serves both: it reads each element
 * while loading and writes it while writing, so what is written is what was read.
 */
public class SPS {

	/**
	 * Public so that callers can change them between load and write.
	 */
	public int profile_idc;
	public int num_ref_frames;
	public VUIParameters vuiParams;

	private int nal_header;
	private int constraint_flags;
	private int level_idc;
	private int seq_parameter_set_id;
	/**
	 * 1 is the value inferred when the profile does not send chroma_format_idc.
	 */
	private int chroma_format_idc = 1;
	private boolean separate_colour_plane_flag;
	private int bit_depth_luma_minus8;
	private int bit_depth_chroma_minus8;
	private boolean qpprime_y_zero_transform_bypass_flag;
	/** The delta_scale values of each scaling list, null for a list not sent; null when none is */
	private int[][] scaling_lists;
	private int log2_max_frame_num_minus4;
	private int pic_order_cnt_type;
	private int log2_max_pic_order_cnt_lsb_minus4;
	private boolean delta_pic_order_always_zero_flag;
	private int offset_for_non_ref_pic;
	private int offset_for_top_to_bottom_field;
	private int[] offset_for_ref_frame = new int[0];
	private boolean gaps_in_frame_num_value_allowed_flag;
	private int pic_width_in_mbs_minus1;
	private int pic_height_in_map_units_minus1;
	private boolean frame_mbs_only_flag;
	private boolean mb_adaptive_frame_field_flag;
	private boolean direct_8x8_inference_flag;
	private boolean frame_cropping_flag;
	/** left, right, top and bottom */
	private int[] frame_crop_offsets = new int[4];

	/** The payload being read, emulation prevention bytes removed; null while writing */
	private byte[] mIn;
	/** What is being written; null while reading */
	private ByteArrayOutputStream mOut;
	/** Bits read, or written, so far */
	private int mBit;
	/**
	 * The bits of the byte being written that are not yet flushed to mOut.
	 */
	private int mByte;

	public static class VUIParameters {
		public boolean video_signal_type_present_flag;
		public boolean colour_description_present_flag;
		public boolean chroma_loc_info_present_flag;
		public BitstreamRestriction bitstreamRestriction;

		private boolean aspect_ratio_info_present_flag;
		/** aspect_ratio_idc, then sar_width and sar_height for 255 (Extended_SAR) */
		private int[] aspect_ratio = new int[3];
		private boolean overscan_info_present_flag;
		private boolean overscan_appropriate_flag;
		private int video_format;
		private boolean video_full_range_flag;
		/** colour_primaries, transfer_characteristics, matrix_coefficients */
		private int[] colour_description = new int[3];
		/** top field, bottom field */
		private int[] chroma_sample_loc_type = new int[2];
		private boolean timing_info_present_flag;
		/** num_units_in_tick, time_scale */
		private int[] timing = new int[2];
		private boolean fixed_frame_rate_flag;
		private int[] nal_hrd_parameters;
		private int[] vcl_hrd_parameters;
		private boolean low_delay_hrd_flag;
		private boolean pic_struct_present_flag;

		public static class BitstreamRestriction {
			public boolean motion_vectors_over_pic_boundaries_flag;
			public int max_bytes_per_pic_denom;
			public int max_bits_per_mb_denom;
			public int log2_max_mv_length_horizontal;
			public int log2_max_mv_length_vertical;
			public int num_reorder_frames;
			public int max_dec_frame_buffering;
		}

		private void syntax(SPS s) {
			// The flag is assigned as well as tested, so a flag read by load decides what write
			// sends.
			if (aspect_ratio_info_present_flag = s.flag(aspect_ratio_info_present_flag)) {
				aspect_ratio[0] = s.u(8, aspect_ratio[0]);
				if (aspect_ratio[0] == 255) {
					aspect_ratio[1] = s.u(16, aspect_ratio[1]);
					aspect_ratio[2] = s.u(16, aspect_ratio[2]);
				}
			}
			if (overscan_info_present_flag = s.flag(overscan_info_present_flag)) {
				overscan_appropriate_flag = s.flag(overscan_appropriate_flag);
			}
			if (video_signal_type_present_flag = s.flag(video_signal_type_present_flag)) {
				video_format = s.u(3, video_format);
				video_full_range_flag = s.flag(video_full_range_flag);
				if (colour_description_present_flag = s.flag(colour_description_present_flag)) {
					for (int i = 0; i < 3; i++) {
						colour_description[i] = s.u(8, colour_description[i]);
					}
				}
			}
			if (chroma_loc_info_present_flag = s.flag(chroma_loc_info_present_flag)) {
				chroma_sample_loc_type[0] = s.ue(chroma_sample_loc_type[0]);
				chroma_sample_loc_type[1] = s.ue(chroma_sample_loc_type[1]);
			}
			if (timing_info_present_flag = s.flag(timing_info_present_flag)) {
				timing[0] = s.u(32, timing[0]);
				timing[1] = s.u(32, timing[1]);
				fixed_frame_rate_flag = s.flag(fixed_frame_rate_flag);
			}
			// Each set's present flag is read, or written, inside hrdParameters.
			nal_hrd_parameters = s.hrdParameters(nal_hrd_parameters);
			vcl_hrd_parameters = s.hrdParameters(vcl_hrd_parameters);
			// low_delay_hrd_flag is sent only when at least one HRD set is present.
			if (nal_hrd_parameters != null || vcl_hrd_parameters != null) {
				low_delay_hrd_flag = s.flag(low_delay_hrd_flag);
			}
			pic_struct_present_flag = s.flag(pic_struct_present_flag);
			// A unit loaded without this block has a null bitstreamRestriction. Setting one before
			// write adds the block.
			if (s.flag(bitstreamRestriction != null)) {
				BitstreamRestriction r = bitstreamRestriction != null ? bitstreamRestriction : new BitstreamRestriction();
				r.motion_vectors_over_pic_boundaries_flag = s.flag(r.motion_vectors_over_pic_boundaries_flag);
				r.max_bytes_per_pic_denom = s.ue(r.max_bytes_per_pic_denom);
				r.max_bits_per_mb_denom = s.ue(r.max_bits_per_mb_denom);
				r.log2_max_mv_length_horizontal = s.ue(r.log2_max_mv_length_horizontal);
				r.log2_max_mv_length_vertical = s.ue(r.log2_max_mv_length_vertical);
				r.num_reorder_frames = s.ue(r.num_reorder_frames);
				r.max_dec_frame_buffering = s.ue(r.max_dec_frame_buffering);
				bitstreamRestriction = r;
			}
		}
	}

	/**
	 * Parses the unit of length bytes at offset: the NAL header byte, then the payload with its
	 * emulation prevention bytes. Throws a RuntimeException if the unit ends too early.
	 */
	public void load(byte[] data, int offset, int length) {
		// The header byte is kept as it is and written back unchanged.
		nal_header = data[offset];
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		int zeros = 0;
		for (int i = offset + 1; i < offset + length; i++) {
			// 00 00 03: the 03 is an emulation_prevention_three_byte
			if (zeros >= 2 && data[i] == 3) {
				zeros = 0;
				continue;
			}
			payload.write(data[i]);
			zeros = data[i] == 0 ? zeros + 1 : 0;
		}
		mIn = payload.toByteArray();
		mBit = 0;
		syntax();
		mIn = null;
	}

	/**
	 * @return the unit: the NAL header byte, then the fields with their trailing bits, emulation
	 * prevention bytes inserted
	 */
	public byte[] write() {
		mOut = new ByteArrayOutputStream();
		// Reset so that write can be called more than once.
		mBit = 0;
		mByte = 0;
		syntax();
		// rbsp_trailing_bits
		u(1, 1);
		while ((mBit & 7) != 0) {
			u(1, 0);
		}
		byte[] payload = mOut.toByteArray();
		mOut = null;

		ByteArrayOutputStream unit = new ByteArrayOutputStream();
		unit.write(nal_header);
		int zeros = 0;
		for (byte b : payload) {
			// A byte 00 to 03 after two zeros gets an 03 before it, so 00 00 01 becomes 00 00 03
			// 01 and no start code appears.
			if (zeros >= 2 && (b & 0xff) <= 3) {
				unit.write(3);
				zeros = 0;
			}
			unit.write(b);
			zeros = b == 0 ? zeros + 1 : 0;
		}
		return unit.toByteArray();
	}

	private void syntax() {
		profile_idc = u(8, profile_idc);
		constraint_flags = u(8, constraint_flags);
		level_idc = u(8, level_idc);
		seq_parameter_set_id = ue(seq_parameter_set_id);
		// Only these profiles send chroma format, bit depths and scaling matrices. The others keep
		// the defaults.
		switch (profile_idc) {
		case 100: case 110: case 122: case 244: case 44: case 83: case 86: case 118: case 128: case 138: case 139: case 134: case 135:
			chroma_format_idc = ue(chroma_format_idc);
			if (chroma_format_idc == 3) {
				separate_colour_plane_flag = flag(separate_colour_plane_flag);
			}
			bit_depth_luma_minus8 = ue(bit_depth_luma_minus8);
			bit_depth_chroma_minus8 = ue(bit_depth_chroma_minus8);
			qpprime_y_zero_transform_bypass_flag = flag(qpprime_y_zero_transform_bypass_flag);
			if (flag(scaling_lists != null)) {
				if (scaling_lists == null) {
					// 12 lists for chroma_format_idc 3, otherwise 8. The first 6 are 4x4 (16
					// values), the rest 8x8 (64).
					scaling_lists = new int[chroma_format_idc != 3 ? 8 : 12][];
				}
				for (int i = 0; i < scaling_lists.length; i++) {
					scaling_lists[i] = scalingList(scaling_lists[i], i < 6 ? 16 : 64);
				}
			}
		}
		log2_max_frame_num_minus4 = ue(log2_max_frame_num_minus4);
		pic_order_cnt_type = ue(pic_order_cnt_type);
		if (pic_order_cnt_type == 0) {
			log2_max_pic_order_cnt_lsb_minus4 = ue(log2_max_pic_order_cnt_lsb_minus4);
		} else if (pic_order_cnt_type == 1) {
			delta_pic_order_always_zero_flag = flag(delta_pic_order_always_zero_flag);
			offset_for_non_ref_pic = se(offset_for_non_ref_pic);
			offset_for_top_to_bottom_field = se(offset_for_top_to_bottom_field);
			// The count is sent as ue of the length. copyOf resizes to the count read and keeps
			// earlier values.
			offset_for_ref_frame = Arrays.copyOf(offset_for_ref_frame, ue(offset_for_ref_frame.length));
			for (int i = 0; i < offset_for_ref_frame.length; i++) {
				offset_for_ref_frame[i] = se(offset_for_ref_frame[i]);
			}
		}
		num_ref_frames = ue(num_ref_frames);
		gaps_in_frame_num_value_allowed_flag = flag(gaps_in_frame_num_value_allowed_flag);
		pic_width_in_mbs_minus1 = ue(pic_width_in_mbs_minus1);
		pic_height_in_map_units_minus1 = ue(pic_height_in_map_units_minus1);
		if (!(frame_mbs_only_flag = flag(frame_mbs_only_flag))) {
			mb_adaptive_frame_field_flag = flag(mb_adaptive_frame_field_flag);
		}
		direct_8x8_inference_flag = flag(direct_8x8_inference_flag);
		if (frame_cropping_flag = flag(frame_cropping_flag)) {
			for (int i = 0; i < 4; i++) {
				frame_crop_offsets[i] = ue(frame_crop_offsets[i]);
			}
		}
		// Same pattern as above: a null vuiParams writes a 0 flag, and a 1 read creates one.
		if (flag(vuiParams != null)) {
			if (vuiParams == null) {
				vuiParams = new VUIParameters();
			}
			vuiParams.syntax(this);
		}
	}

	/** scaling_list (7.3.2.1.1.1): the deltas run until one makes the next scale 0 */
	private int[] scalingList(int[] deltas, int size) {
		// The list's present flag. A null list is written as 0 and read back as null.
		if (!flag(deltas != null)) {
			return null;
		}
		if (deltas == null) {
			deltas = new int[size];
		}
		int lastScale = 8;
		int nextScale = 8;
		// Once a delta makes the next scale 0, the rest of the list is not sent. Later entries
		// keep their old values, 0 on a new array.
		for (int j = 0; j < size && nextScale != 0; j++) {
			deltas[j] = se(deltas[j]);
			// +256 keeps the sum positive before the modulo. Example: 8 + (-10) + 256 = 254.
			nextScale = (lastScale + deltas[j] + 256) % 256;
			lastScale = nextScale == 0 ? lastScale : nextScale;
		}
		return deltas;
	}

	/**
	 * hrd_parameters (E.1.2) behind their present flag, as one array: cpb_cnt_minus1,
	 * bit_rate_scale, cpb_size_scale, three values per CPB, then the four lengths. Null when absent.
	 */
	private int[] hrdParameters(int[] hrd) {
		if (!flag(hrd != null)) {
			return null;
		}
		int cpbCount = ue(hrd != null ? hrd[0] : 0) + 1;
		// Sized to the CPB count. With 2 CPBs: 3 + 2 * 3 + 4 = 13 entries.
		hrd = Arrays.copyOf(hrd != null ? hrd : new int[0], 3 + 3 * cpbCount + 4);
		// Stored as the count minus 1, as sent.
		hrd[0] = cpbCount - 1;
		hrd[1] = u(4, hrd[1]);
		hrd[2] = u(4, hrd[2]);
		int i = 3;
		for (int cpb = 0; cpb < cpbCount; cpb++, i += 3) {
			hrd[i] = ue(hrd[i]);
			hrd[i + 1] = ue(hrd[i + 1]);
			hrd[i + 2] = u(1, hrd[i + 2]);
		}
		// The four 5-bit lengths that close hrd_parameters.
		for (; i < hrd.length; i++) {
			hrd[i] = u(5, hrd[i]);
		}
		return hrd;
	}

	/** u(n): reads n bits, or writes the n low bits of value; returns what stands in the unit */
	private int u(int n, int value) {
		// Reading ignores the value passed. Bits are taken from the most significant first, and
		// reading past the payload throws.
		if (mOut == null) {
			value = 0;
			for (int i = 0; i < n; i++, mBit++) {
				value = value << 1 | (mIn[mBit >> 3] >> (7 - (mBit & 7)) & 1);
			}
			return value;
		}
		for (int i = n - 1; i >= 0; i--) {
			// High bit first. Every eighth bit flushes mByte.
			mByte = mByte << 1 | (value >>> i & 1);
			if ((++mBit & 7) == 0) {
				mOut.write(mByte);
				mByte = 0;
			}
		}
		return value;
	}

	private boolean flag(boolean value) {
		return u(1, value ? 1 : 0) == 1;
	}

	/** ue(v), Exp-Golomb: as many zeros as the bits of value + 1 after its first, then value + 1 */
	private int ue(int value) {
		if (mOut == null) {
			int zeros = 0;
			while (u(1, 0) == 0) {
				zeros++;
			}
			// Example: 00 1 11 gives 2 zeros, then 11 = 3, so (1 << 2) - 1 + 3 = 6.
			return (1 << zeros) - 1 + u(zeros, 0);
		}
		// Example: value 6 gives 7 = 111, 3 bits, written as 00 then 111.
		int bits = 32 - Integer.numberOfLeadingZeros(value + 1);
		u(bits - 1, 0);
		u(bits, value + 1);
		return value;
	}

	/** se(v): 1, -1, 2, -2... coded as ue 1, 2, 3, 4... */
	private int se(int value) {
		if (mOut == null) {
			int k = ue(0);
			// Example: k 1, 2, 3, 4 gives 1, -1, 2, -2.
			return (k & 1) == 1 ? (k + 1) / 2 : -(k / 2);
		}
		// 0 is coded as ue 0.
		ue(value > 0 ? 2 * value - 1 : -2 * value);
		return value;
	}
}
