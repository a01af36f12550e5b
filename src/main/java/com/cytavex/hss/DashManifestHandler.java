/*
 * SAX handler that turns an isoff-live DASH manifest into download playlists, one per distinct
 * Representation id, each a list of HSSDownloadSegment URLs built from SegmentTemplate data.
 * Segments come either from a fixed duration, counted over the presentation duration, or from
 * SegmentTimeline S entries. A template outside a Representation is built once and copied into
 * each empty playlist of its AdaptationSet when that set closes. Marlin content IDs are gathered
 * into drm_headers. The MPD tag must precede duration templates, otherwise the count uses a
 * duration of 0.
 */
package com.cytavex.hss;

import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DashManifestHandler extends DefaultHandler {

	private HSSDownloadPlaylist representation;
	/**
	 * Holds character data since the latest start tag, cleared on each startElement.
	 */
	private StringBuilder text = new StringBuilder();
	private String basePath = null;
	private String initializationUrl;
	private String mediaTemplate;
	/**
	 * startNumber advances as S entries use $Number, so it is running state per template.
	 * segmentCount numbers segments within the current template, and the initialization segment
	 * takes 0.
	 */
	private int startNumber;
	private int timescale;
	private int segmentCount;
	private long presentationDuration = 0;
	private int adaptationSetIndex = 0;
	private HSSDownloadPlaylist templatePlaylist;
	private long timeOffset = 0;
	private boolean inRepresentation = false;
	private ArrayList<HSSDownloadPlaylist> adaptationPlaylists = null;

	public ArrayList<HSSDownloadPlaylist> playlists = new ArrayList<HSSDownloadPlaylist>();

	/**
	 * Maps a protection type to its distinct key IDs as bytes; only the Marlin entry is filled
	 * here.
	 */
	public HashMap<Integer, ArrayList<byte[]>> drm_headers = new HashMap<Integer, ArrayList<byte[]>>();

	public DashManifestHandler(String url) {
		// get base url
		Uri uri = Uri.parse(url);
		basePath = uri.getPath();

		if (basePath.indexOf(".mpd") < 0)
			throw new IllegalArgumentException("Manifest must have a .mpd in URL");

		basePath = basePath.substring(0, basePath.lastIndexOf('/') + 1);

	}

	/**
	 * Converts an ISO 8601 duration to whole seconds by reading a run of digits, then consuming
	 * characters until a designator applies that number. Trace PT1H2M3S: T sets time mode, 1H adds
	 * 3600, 2M adds 120 and 3S adds 3, giving 3723. M counts only after T, Y adds nothing, and for
	 * PT1.5S the dot and 5 are skipped so S adds 1.
	 */
	private static long parseDuration(String iso8601Duration) {
		String duration = iso8601Duration.trim();

		// P is a delimeter
		if (duration.charAt(0) != 'P')
			throw new IllegalArgumentException("Invalid Iso8601 duration");

		duration = duration.substring(1, duration.length());

		double time = 0;
		boolean isTime = false;
		long result = 0;
		while (duration.length() > 0) {

			int numEnd = 0;
			while (numEnd < duration.length() && (Character.isDigit(duration.charAt(numEnd))))
				numEnd++;

			try {
				time = (numEnd > 0) ? Double.parseDouble(duration.substring(0, numEnd)) : 0;
			} catch (Exception e) {
				HSSLog.w("DashManifestHandler", "could not parse : " + duration);
				time = 0;
			}

			while (duration.length() > 0) {
				char designator = duration.charAt(0);
				duration = duration.substring(1);

				switch (designator) {
				case 'T':
					isTime = true;
					break;
				case 'Y':
					break;
				case 'D':
					result += (long) time * 3600 * 24;
					break;
				case 'H':
					result += (long) time * 3600;
					break;
				case 'M':
					if (isTime)
						result += (long) time * 60;
					break;
				case 'S':
					result += (long) time;
					break;
				default:
					continue;
				}

				break;
			}
		}

		return result;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// Clearing here means endElement sees only the text written after the most recent start
		// tag.
		text.delete(0, text.length());

		if (localName.equalsIgnoreCase("MPD")) {
			presentationDuration = parseDuration(attributes.getValue("mediaPresentationDuration"));

			String profiles = attributes.getValue("profiles");
			// profiles must name the isoff-live profile, otherwise parsing stops with
			// IllegalArgumentException.
			if (!profiles.contains("isoff-live"))
				throw new IllegalArgumentException("HSSDownloadManager only supports download of isoff-live profile for dash");

		} else if (localName.equalsIgnoreCase("Representation")) {
			// extract needed attributes
			String bandwidth = attributes.getValue("bandwidth");
			String codecs = attributes.getValue("codecs");

			// create new representation

			inRepresentation = true;
			representation = new HSSDownloadPlaylist();
			// set rep id
			representation.representationId = attributes.getValue("id");
			// set bitrate
			representation.bitrate = Long.parseLong(bandwidth);
			// set adaptation set index
			representation.index = adaptationSetIndex;

			// determine type based on codecs
			if (codecs != null) {
				// The codec prefix picks the type: avc1 is video, mp4a is audio and stpp is text.
				// Any other codec, or no codecs attribute, gives data.
				if (codecs.startsWith("avc1"))
					representation.type = "video";
				else if (codecs.startsWith("mp4a"))
					representation.type = "audio";
				else if (codecs.startsWith("stpp")) {
					representation.type = "text";
				} else {
					representation.type = "data";
				}
			} else {
				representation.type = "data";
			}

		} else if (localName.equalsIgnoreCase("SegmentTemplate")) {

			initializationUrl = attributes.getValue("initialization");
			mediaTemplate = attributes.getValue("media");

			// Missing startNumber and timescale both default to 1, and each template restarts
			// segment numbering and the time offset.
			startNumber = attributes.getValue("startNumber") != null ? Integer.parseInt(attributes.getValue("startNumber")) : 1;
			timescale = attributes.getValue("timescale") != null ? Integer.parseInt(attributes.getValue("timescale")) : 1;
			segmentCount = 0;

			timeOffset = 0L;

			if (attributes.getValue("duration") != null) {
				// if only duration, then that is a duration template, otherwise
				// timeline template (S)

				int duration = Integer.parseInt(attributes.getValue("duration"));
				// Takes the ceiling of the presentation time in timescale units over the segment
				// duration. 121 s at timescale 1000 with duration 4000 gives 121000/4000 = 30 with
				// remainder 1000, so 31 segments.
				int segmentTotal = (int) (presentationDuration * timescale / duration) + ((presentationDuration * timescale % duration) == 0 ? 0 : 1);

				// A template inside a Representation writes to it directly. Otherwise a fresh
				// playlist is built and kept as templatePlaylist, to be copied when the
				// AdaptationSet ends.
				HSSDownloadPlaylist playlist = null;
				if (inRepresentation) {
					playlist = representation;
				} else {
					playlist = new HSSDownloadPlaylist();
					templatePlaylist = playlist;
				}

				HSSDownloadSegment segment = new HSSDownloadSegment(basePath + initializationUrl, segmentCount++);
				segment.originalUri = initializationUrl;
				playlist.addSegment(segment);

				for (int number = startNumber; number < startNumber + segmentTotal; number++) {
					String segmentUrl = mediaTemplate;

					int numberStart = mediaTemplate.indexOf("$Number");
					if (numberStart != -1) {
						int numberEnd = mediaTemplate.indexOf('$', numberStart + 1);

						if (numberEnd != -1) {
							// The text between $Number and the next $ is a format string.
							// $Number%05d$ with number 7 yields 00007, and a bare $Number$ uses
							// %d.
							String format = mediaTemplate.substring(numberStart + 7, numberEnd);

							if (format == null || format.equals(""))
								format = "%d";

							segmentUrl = String.format("%s%s%s", mediaTemplate.substring(0, numberStart), String.format(format, number), mediaTemplate.substring(numberEnd + 1));
						}
					}

					segment = new HSSDownloadSegment(basePath + segmentUrl, segmentCount++);
					segment.originalUri = segmentUrl;
					playlist.addSegment(segment);
				}

			} else {
				HSSDownloadPlaylist playlist = null;
				if (inRepresentation) {
					playlist = representation;
				} else {
					playlist = new HSSDownloadPlaylist();
					templatePlaylist = playlist;
				}

				HSSDownloadSegment segment = new HSSDownloadSegment(basePath + initializationUrl, segmentCount++);
				segment.originalUri = initializationUrl;
				playlist.addSegment(segment);

			}

		} else if (localName.equals("S")) {
			HSSDownloadPlaylist playlist = (inRepresentation) ? representation : templatePlaylist;
			long duration = attributes.getValue("d") != null ? Long.valueOf(attributes.getValue("d")) : 0;
			// A t attribute resets the running time; without one, the segment follows on from the
			// previous one.
			timeOffset = attributes.getValue("t") != null ? Long.valueOf(attributes.getValue("t")) : timeOffset;
			int repeatCount = attributes.getValue("r") != null ? Integer.valueOf(attributes.getValue("r")) : 0;

			// r repeats give r + 1 segments: t=0 d=2000 r=2 yields times 0, 2000 and 4000, and
			// leaves timeOffset at 6000.
			for (int ind = 0; ind <= repeatCount; ind++) {
				String segmentUrl = mediaTemplate;

				int numberStart = mediaTemplate.indexOf("$Number");
				if (numberStart != -1) {
					int numberEnd = mediaTemplate.indexOf('$', numberStart + 1);

					if (numberEnd != -1) {
						String format = mediaTemplate.substring(numberStart + 7, numberEnd);

						if (format == null || format.equals(""))
							format = "%d";

						// startNumber is incremented here, so $Number keeps counting across
						// successive S entries.
						segmentUrl = String.format("%s%s%s", mediaTemplate.substring(0, numberStart), String.format(format, startNumber++), mediaTemplate.substring(numberEnd + 1));
					}
				}

				// $Time is substituted into mediaTemplate with the current timeOffset, using the
				// same format rule as $Number.
				numberStart = mediaTemplate.indexOf("$Time");
				if (numberStart != -1) {
					int numberEnd = mediaTemplate.indexOf('$', numberStart + 1);

					if (numberEnd != -1) {
						// "$Time" is 5 characters long
						String format = mediaTemplate.substring(numberStart + 5, numberEnd);

						if (format == null || format.equals(""))
							format = "%d";

						segmentUrl = String.format("%s%s%s", mediaTemplate.substring(0, numberStart), String.format(format, timeOffset), mediaTemplate.substring(numberEnd + 1));
					}
				}

				timeOffset += duration;

				HSSDownloadSegment segment = new HSSDownloadSegment(basePath + segmentUrl, segmentCount++);
				segment.originalUri = segmentUrl;
				playlist.addSegment(segment);

			}
		} else if (localName.equals("AdaptationSet")) {
			adaptationPlaylists = new ArrayList<HSSDownloadPlaylist>();
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (localName.equals("Representation")) {
			inRepresentation = false;

			// avoid having twice same representation
			boolean found = false;
			// A Representation whose id already appears in playlists is left out of both lists. A
			// null id never matches, so such a representation is kept.
			for (HSSDownloadPlaylist p : playlists)
				if (p.representationId != null && p.representationId.equals(representation.representationId)) {
					found = true;
					break;
				}

			if (!found) {
				adaptationPlaylists.add(representation);
				playlists.add(representation);
			}

		} else if (localName.equals("AdaptationSet")) {
			// for template, copy segments from template to representation, the
			// only change is the id, so replace $RepresentationID$
			for (HSSDownloadPlaylist playlist : adaptationPlaylists) {
				// Playlists that already hold segments keep them. An empty one receives a copy of
				// the template segments when a template with segments exists.
				if (playlist.segments != null && (playlist.segments.size() != 0 || templatePlaylist == null || templatePlaylist.segments == null))
					continue;

				int cnt = 0;
				for (HSSDownloadSegment inSeg : templatePlaylist.segments) {
					// Copies are renumbered from 0. $RepresentationID$ in both URI forms becomes
					// the playlist's id, or empty text when the id is null.
					HSSDownloadSegment outSeg = new HSSDownloadSegment(inSeg.uri.replace("$RepresentationID$", playlist.representationId == null ? "" : playlist.representationId), cnt++);
					outSeg.originalUri = inSeg.originalUri.replace("$RepresentationID$", playlist.representationId == null ? "" : playlist.representationId);
					playlist.addSegment(outSeg);
				}
			}

			templatePlaylist = null;

			adaptationSetIndex++;

		} else if (qName.equals("mas:MarlinContentId")) {
			// save the content Id for drm
			ArrayList<byte[]> keysForMarlin = drm_headers.get(HSSDownload.PROTECTION_MARLIN);

			if (keysForMarlin == null) {
				keysForMarlin = new ArrayList<byte[]>();
				drm_headers.put(HSSDownload.PROTECTION_MARLIN, keysForMarlin);
			}

			String cid = text.toString();

			// Each stored ID is decoded with the platform charset and compared ignoring case. A
			// new ID is appended only when no match is found, so the list holds no duplicates.
			int ind = 0;
			while (ind < keysForMarlin.size()) {
				String el = new String(keysForMarlin.get(ind));

				if (el.equalsIgnoreCase(cid))
					break;

				ind++;
			}

			if (ind == keysForMarlin.size()) {
				HSSLog.d("DashManifestHandler", "adding one CID: " + cid);
				keysForMarlin.add(cid.getBytes());
			}

		}
	}
}
