/*
 * Tests the DASH and HLS manifest parsers on small inline manifests and checks the playlists,
 * segments and key entries they build. The DASH handler is driven as a SAX handler by the JVM
 * parser, while the HLS parser takes raw bytes and returns true on success.
 */
package com.cytavex.hss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

@RunWith(RobolectricTestRunner.class)
public class ManifestParsersTest {

    @Test
    public void aDurationTemplateListsEverySegmentWithTheDefaultStartNumberAndTimescale() throws Exception {
        // 8 s of 2 s segments; startNumber and timescale are omitted, so both are 1
        String mpd = "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" profiles=\"urn:mpeg:dash:profile:isoff-live:2011\""
                + " mediaPresentationDuration=\"PT8S\"><Period><AdaptationSet>"
                + "<SegmentTemplate initialization=\"$RepresentationID$/init.mp4\" media=\"$RepresentationID$/$Number$.m4s\" duration=\"2\"/>"
                + "<Representation id=\"v1\" bandwidth=\"500000\" codecs=\"avc1.4d401e\"/>"
                + "</AdaptationSet></Period></MPD>";
        // The manifest URL is handed to the handler; the segment URIs checked below stay relative
        // all the same.
        DashManifestHandler handler = new DashManifestHandler("http://media.test/vod/clip.mpd");
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // As in ResponseHandlersTest, namespace awareness makes the JVM parser pass local element
        // names to the handler.
        factory.setNamespaceAware(true);
        factory.newSAXParser().parse(new ByteArrayInputStream(mpd.getBytes("UTF-8")), handler);

        assertEquals(1, handler.playlists.size());
        List<String> uris = new ArrayList<String>();
        for (HSSDownloadSegment s : handler.playlists.get(0).segments)
            uris.add(s.originalUri);
        // Worked: 8 s of 2 s segments gives 8 / 2 = 4 media segments, numbered 1 to 4 from the
        // default start number, each with $RepresentationID$ set to v1, after the init segment.
        assertEquals("[v1/init.mp4, v1/1.m4s, v1/2.m4s, v1/3.m4s, v1/4.m4s]", uris.toString());
    }

    @Test
    public void keyAndMediaTagsWithoutUriAddNothing() {
        // The closed-caption media tag has no URI, so it must add no playlist; only the two
        // STREAM-INF entries count.
        HLSParser master = new HLSParser("http://media.test/vod/master.m3u8");
        assertTrue(master.parse(("#EXTM3U\n#EXT-X-MEDIA:TYPE=CLOSED-CAPTIONS,GROUP-ID=\"cc\",NAME=\"English\",INSTREAM-ID=\"CC1\"\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=800000,CLOSED-CAPTIONS=\"cc\"\nlow.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=2400000,CLOSED-CAPTIONS=\"cc\"\nhigh.m3u8\n").getBytes()));
        assertEquals(2, master.playlists.size());
        // The variant URI is resolved against the directory of the master playlist's URL.
        assertEquals("http://media.test/vod/high.m3u8", master.playlists.get(1).url);

        HLSParser parser = new HLSParser("http://media.test/vod/index.m3u8");
        // The METHOD=NONE key has no URI and adds nothing; the AES-128 key applies to seg2, which
        // comes after it.
        assertTrue(parser.parse(("#EXTM3U\n#EXT-X-KEY:METHOD=NONE\n#EXTINF:10,\nseg0.ts\n#EXTINF:10,\nseg1.ts\n"
                + "#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\"\n#EXTINF:10,\nseg2.ts\n").getBytes()));

        assertEquals(3, parser.segments.size());
        // Segment URIs are kept as the resolved path only, without scheme or host.
        assertEquals("/vod/seg2.ts", parser.segments.get(2).uri);
        assertEquals(1, parser.drm_headers.size());
        // drm_headers holds a single entry under the key 3, and the first element of that entry is
        // the key file's path.
        assertEquals("/vod/key.bin", new String(parser.drm_headers.get(3).get(0)));
    }
}
