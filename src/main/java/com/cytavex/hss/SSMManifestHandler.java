/*
 * A SAX handler that turns a smooth-streaming manifest into download playlists with segment URLs.
 * The constructor keeps the manifest path up to its last slash. Each StreamIndex start resets the
 * URL template, the timestamps and the playlists. Each c element adds segment start times, and
 * each QualityLevel adds one playlist for its bitrate. When the StreamIndex ends, every playlist
 * gets one segment per timestamp and is appended to playlists. ProtectionHeader supplies systemId
 * and the Base64-decoded drmHeader.
 */
package com.cytavex.hss;

import android.net.Uri;

import com.cytavex.tools.security.utils.Base64;

import java.io.IOException;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SSMManifestHandler extends DefaultHandler {
    private StringBuilder textBuffer = new StringBuilder();
    /**
     * This is the running segment start time, in manifest time units. It is reset to 0 at each
     * StreamIndex.
     */
    private long currentTime = 0;

    private String originalUrl = null;
    private String type = null;
    private String url = null;
    private ArrayList<Long> timestamps = null;
    private ArrayList<HSSDownloadPlaylist> streamPlaylists = null;

    public String systemId;
    public byte[] drmHeader;

    public ArrayList<HSSDownloadPlaylist> playlists = new ArrayList<>();

    private String basePath = null;
    private int streamIndex = 0;


    public SSMManifestHandler(String url) {
        Uri manifestUrlParsed = Uri.parse(url);
        // Example: "/video/movie.ism/Manifest" becomes "/video/movie.ism/". Only the path is kept,
        // so the built URLs have no scheme or host.
        basePath = manifestUrlParsed.getPath();
        //keep only up to the ism file. (everything starts from here)
        if(basePath.lastIndexOf('/') >= 0)
            basePath = basePath.substring(0, basePath.lastIndexOf('/') + 1);
        else
            throw new AssertionError("Manifest must have a .ism in URL");
   }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // The buffer holds only the text read since the most recent start tag, and endElement
        // reads it for ProtectionHeader.
        textBuffer.delete(0, textBuffer.length());

        // timestamps is created only at a StreamIndex start, so a c element must appear inside a
        // StreamIndex.
        if(localName.equalsIgnoreCase("c")) {
            long repeatNum = 0;
            long newTime = 0;
            long duration = 0;

            if(attributes.getValue("r") != null)
                repeatNum = Long.parseLong(attributes.getValue("r"));

            if(attributes.getValue("t") != null) //if t (time) is set, we need to keep it.
                newTime = Long.parseLong(attributes.getValue("t"));

            if(attributes.getValue("d") != null)
                duration = Long.parseLong(attributes.getValue("d"));

            //now lets add the current time, and repeat.
            do {
                // An explicit t of 0 counts as unset, so the running time is used instead.
                currentTime = newTime != 0 ? newTime : currentTime; //last time or current time.
                timestamps.add(currentTime);
                currentTime += duration;
                //the explicit time only applies to the first repetition
                newTime = 0;

            } while((--repeatNum) > 0 && newTime == 0);

        }
        else if (localName.equalsIgnoreCase("StreamIndex")) {
            originalUrl = null;
            type = null;
            // Spaces become %20, so the template "{start time}" becomes "{start%20time}". That is
            // the form endElement replaces.
            originalUrl = attributes.getValue("Url").replace(" ", "%20");
            type = attributes.getValue("Type");
            url = String.format("%s%s", basePath, originalUrl);

            streamPlaylists = new ArrayList<HSSDownloadPlaylist>();
            timestamps = new ArrayList<Long>();
            currentTime = 0;
        }
        else if (localName.equalsIgnoreCase("QualityLevel")) {
            String bitrate = attributes.getValue("Bitrate");
            // Example: with url ".../QualityLevels({bitrate})/..." and Bitrate "500000", the
            // result is ".../QualityLevels(500000)/...".
            String playlistUrl = url.replace("{bitrate}", bitrate);

            HSSDownloadPlaylist playlist = new HSSDownloadPlaylist();
            playlist.bitrate = Long.parseLong(bitrate);
            playlist.url = playlistUrl;
            playlist.originalUrl = originalUrl.replace("{bitrate}", bitrate);
            // streamIndex is still the number of StreamIndex elements already closed, so the first
            // stream's playlists get index 0.
            playlist.index = streamIndex;
            playlist.type = type;

            streamPlaylists.add(playlist);
        }
        else if (localName.equalsIgnoreCase("ProtectionHeader")) {
            systemId = attributes.getValue("SystemID");
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        textBuffer.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (localName.equalsIgnoreCase("StreamIndex")) {
            streamIndex++;
            //this is the end of one full stream. It's at here where we finally can create our calculated urls.
            if(streamPlaylists != null && timestamps != null) {
                // The counter is shared across all bitrates of a stream. Two bitrates with three
                // timestamps give segment indices 0 to 5.
                int counter = 0;
                //For each of the bitrates, create its segments.
                for(HSSDownloadPlaylist playlist : streamPlaylists) {
                   //for each of the timestamps, create a new segment.
                   for(Long time : timestamps) {
                       String segmentUrl = playlist.url.replace("{start%20time}", String.valueOf(time));
                       HSSDownloadSegment segment = new HSSDownloadSegment(segmentUrl, counter++);
                       segment.originalUri = playlist.originalUrl.replace("{start%20time}", String.valueOf(time));
                       playlist.addSegment(segment);
                   }
                }

                playlists.addAll(streamPlaylists);
            }
        } else if(localName.equalsIgnoreCase("ProtectionHeader")) {
            try {
                // If decoding fails, drmHeader keeps its previous value, which is null if no
                // header was decoded before.
                drmHeader = Base64.decode(textBuffer.toString());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
