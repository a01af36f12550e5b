package com.cytavex.hss;

import android.net.Uri;
import android.text.TextUtils;

import com.cytavex.tools.security.utils.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Parses an HLS manifest into variant and media playlists, segments and DRM headers keyed by
 * scheme id (2 and 3).
 */
public class HLSParser {
	private String basePath = null;
	private boolean expectingSegment = false;
	private boolean expectingVariant = false;
	private long bandwidth = 0;
	private Uri manifestUri = null;
	
	public ArrayList<HSSDownloadPlaylist> playlists = new ArrayList<HSSDownloadPlaylist>();
	public ArrayList<HSSDownloadSegment> segments = new ArrayList<HSSDownloadSegment>();
	public HashMap<Integer, ArrayList<byte[]>> drm_headers = new HashMap<Integer, ArrayList<byte[]>>();
	
	/**
	 * Throws IllegalArgumentException when the URI path has no ".m3u8".
	 */
	public HLSParser(String uri) {
		manifestUri = Uri.parse(uri);
		basePath = manifestUri.getPath();
		if(basePath.indexOf(".m3u8") < 0)
			throw new IllegalArgumentException("Manifest must have a .m3u8 in URL");
		// Keeps the path up to and including the last slash, e.g. "/a/b/index.m3u8" becomes
		// "/a/b/", so relative entries can be appended.
		basePath = basePath.substring(0, basePath.lastIndexOf('/') + 1);
	}
	
	/**
	 * Returns false when any line throws, such as a bad number or Base64, or a PlayReady key
	 * without URI attribute; entries added before the failure stay in the public lists.
	 */
	@SuppressWarnings("resource")
	public boolean parse(byte[] data) {
		InputStream is = null;
		InputStreamReader isr = null;
		BufferedReader br = null;
		
		try {
			is = new ByteArrayInputStream(data);
			isr = new InputStreamReader(is, "UTF-8");
			br = new BufferedReader(isr);
			String line;
			while((line = br.readLine()) != null) {
				// Blank lines are skipped, so a pending EXTINF or STREAM-INF tag applies to the
				// next non-empty URI line.
				if(TextUtils.isEmpty(line))
					continue;
				
				if(line.startsWith("#EXT")) {
					if(line.startsWith("#EXT-X-DXDRMINFO:")) {
						// DX DRM manifest header
						HashMap<String, String> attributes = new HashMap<String, String>();
						if(HLSParser.parseAttributes(line, attributes) && (attributes.get("HEADER") != null)) {
							// OK, put the header data into the headers list (drmSchemeId "2")
							byte[] header = Base64.decode(attributes.get("HEADER"));
							ArrayList<byte[]> headers = drm_headers.get(HSSDownload.PROTECTION_PR);
							if(headers == null) {
								headers = new ArrayList<byte[]>();
								drm_headers.put(HSSDownload.PROTECTION_PR, headers);
							}
							headers.add(header);
						}
					} else if(line.startsWith("#EXT-X-KEY:")) {
						// get attributes
						HashMap<String, String> attributes = new HashMap<String, String>();
						if(HLSParser.parseAttributes(line, attributes)) {
							String hlsKeyFormat = attributes.get("KEYFORMAT");
							// PlayReady
							if((hlsKeyFormat != null) && hlsKeyFormat.toUpperCase().contains("99D4007A-0283-4A8A-95F0-0578006354F0")) {
								String keyUri = attributes.get("URI");
								// find DRM-INFO= substring
								int p = keyUri.indexOf("DRM-INFO=");
								if(p >= 0) {
									p += "DRM-INFO=".length();
									// extract b64 data
									// the decoded data is UTF-16 text
									byte[] drmInfo = Base64.decode(keyUri.substring(p));
									// The DRM-INFO payload is UTF-16 text; the header is the
									// Base64 text between the ProtectionHeader opening tag and the
									// closing Protection tag.
									String drmInfoText = new String(drmInfo, "UTF-16");
									int headerStart = drmInfoText.indexOf("<Protection><ProtectionHeader SystemID=\"9a04f079-9840-4286-ab92-e65be0885f95\">");
									int headerEnd = drmInfoText.indexOf("</Protection>");
									if((headerStart >= 0) && (headerEnd >= 0)) {
										String drmHeaderB64 = drmInfoText.substring(headerStart + "<Protection><ProtectionHeader SystemID=\"9a04f079-9840-4286-ab92-e65be0885f95\">".length(), headerEnd);
										byte[] drmHeader = Base64.decode(drmHeaderB64.getBytes("UTF-8"));

										// ok, store it
										ArrayList<byte[]> headers = drm_headers.get(HSSDownload.PROTECTION_PR);
										if(headers == null) {
											headers = new ArrayList<byte[]>();
											drm_headers.put(HSSDownload.PROTECTION_PR, headers);
										}
										headers.add(drmHeader);
									}
								}
							} else if(attributes.get("URI") != null) {
								// other key formats: just keep the key URI (drmSchemeId "3")
								ArrayList<byte[]> headers = drm_headers.get(HSSDownload.PROTECTION_AES);
								if(headers == null) {
									headers = new ArrayList<byte[]>();
									drm_headers.put(HSSDownload.PROTECTION_AES, headers);
								}
								String keyUri = attributes.get("URI");
								// Make the URI an absolute one if required
								if(!keyUri.startsWith("http"))
									keyUri = basePath + keyUri;
								// Uses the platform default charset.
								headers.add(keyUri.getBytes());
							}
						}
					} else if(line.startsWith("#EXTINF:")) {
						// Marks the next URI line as a segment; it is cleared after that line
						// whatever it was.
						expectingSegment = true;
					} else if(line.startsWith("#EXT-X-STREAM-INF:")) {
						expectingVariant = true;
						// get attributes
						HashMap<String, String> attributes = new HashMap<String, String>();
						if(HLSParser.parseAttributes(line, attributes)) {
							String hlsBandwidth = attributes.get("BANDWIDTH");
							if(hlsBandwidth != null) {
								try {
									// An unparsable BANDWIDTH becomes 0; a missing one keeps the
									// value from the previous STREAM-INF.
									bandwidth = Long.parseLong(hlsBandwidth);
								} catch(NumberFormatException e) {
									bandwidth = 0;
								}
							}
						}
					} else if(line.startsWith("#EXT-X-MEDIA:")) {
						// get attributes
						HashMap<String, String> attributes = new HashMap<String, String>();
						if(HLSParser.parseAttributes(line, attributes) && attributes.get("URI") != null) {
							// we are expecting a "type" and an "uri"
							String mediaUri = attributes.get("URI");
							// A media tag without URI (closed captions, or a rendition carried in
							// the variants) has no playlist to add.
							if(!mediaUri.startsWith("http")) {
								mediaUri = manifestUri.getScheme() + "://" + manifestUri.getHost() + basePath + mediaUri;
							}
							HSSDownloadPlaylist playlist = new HSSDownloadPlaylist();
							playlist.download = true;
							// Index -1 tells media playlists apart from variants, whose index is
							// their position in the playlists list.
							playlist.index = -1;
							playlist.type = attributes.get("TYPE");
							playlist.url = mediaUri;
							playlists.add(playlist);
						}
					}
				} else {
					// this is a playlist entry
					if(expectingSegment) {
						// this is a segment filename/uri
						// add the base path if required
						String segmentUri = line;
						// Relative segments get only the base path; originalUri keeps the line
						// exactly as written.
						if(!line.startsWith("http")) {
							segmentUri = basePath + line;
						}
						HSSDownloadSegment segment = new HSSDownloadSegment(segmentUri, segments.size());
						segment.originalUri = line;
						segments.add(segment);
					} else if(expectingVariant) {
						// this is a variant playlist, we need to add the scheme and host if needed
						if(!line.startsWith("http")) {
							line = manifestUri.getScheme() + "://" + manifestUri.getHost() + basePath + line;
						}
						HSSDownloadPlaylist playlist = new HSSDownloadPlaylist();
						playlist.index = playlists.size();
						playlist.url = line;
						playlist.type = "variant";
						playlist.bitrate = bandwidth;
						playlists.add(playlist);
					}
					// URI lines that follow neither tag are ignored.
					expectingSegment = false;
					expectingVariant = false; // reset
				}
			}
			return true;
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			if(br != null) try { br.close(); } catch(Throwable t) {}
			if(isr != null) try { isr.close(); } catch(Throwable t) {}
			if(is != null) try { is.close(); } catch(Throwable t) {}
		}
		return false;
	}

	/**
	 * Splits on every comma, so a quoted value that contains a comma is cut apart. Returns false
	 * only when there is no colon. Quoted values lose their first and last characters and are then
	 * URL-decoded.
	 */
	private static boolean parseAttributes(String line, HashMap<String, String> attributes) {
		int idx = line.indexOf(":") + 1;
		if(idx <= 0)
			return false;
		String[] parts = line.substring(idx).trim().split(",");
		for(String part : parts) {
			idx = part.indexOf("=");
			// Parts without a key before "=" are dropped.
			if(idx > 0) {
				String value = part.substring(idx+1);
				if(value.startsWith("\"")) {
					value = value.substring(1, value.length() - 1);
					value = URLDecoder.decode(value);
				}
				attributes.put(part.substring(0, idx), value);
			}
		}
		return true;
	}
}
