/*
 * Fetches a stream server's status page and turns its comma-separated line into a TrackMetadata
 * for the target passed to TrackInfoTask. getMetadata derives the page address from the stream
 * address, reads the whole body, strips markup and parses the seven fields in order.
 */
package com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Gets a live stream's status in the background from its server's SHOUTcast-style status page,
 * "7.html" at the stream's host and port, whose body is one line:
 * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle.
 */
public class MetadataTask extends TrackInfoTask<String> {

    public MetadataTask(MetadataTarget target) {
        super(target);
    }

    @Override
    TrackMetadata getMetadata(String uri) throws Exception {
        URL stream = new URL(uri);
        URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");

        HttpURLConnection connection = (HttpURLConnection) statusPage.openConnection();
        // The server answers a client that is not a browser with the stream instead of the page
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");

        StringBuilder page = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are joined without separators, so the body reads as one line even if the
                // server breaks it.
                page.append(line);
            }
            reader.close();
        } finally {
            connection.disconnect();
        }

        // The song title comes last and may itself hold commas
        String[] values = page.toString().replaceAll("<[^>]*>", "").trim().split(",", 7);

        // Example: a body of <body>3,1,5,100,4,128,Song, Part 2</body> loses its tags and splits
        // into six numbers and the title Song, Part 2.
        TrackMetadata metadata = new TrackMetadata();
        // parseInt throws NumberFormatException on a field that is not a whole number, and a body
        // with fewer than seven fields throws on the missing index; either way getMetadata returns
        // no result.
        metadata.currentListeners = Integer.parseInt(values[0]);
        // online holds the streamstatus value as the server sends it.
        metadata.online = Integer.parseInt(values[1]);
        metadata.peakListeners = Integer.parseInt(values[2]);
        metadata.maxListeners = Integer.parseInt(values[3]);
        metadata.uniqueListeners = Integer.parseInt(values[4]);
        metadata.bitrate = Integer.parseInt(values[5]);
        metadata.streamTitle = values[6];
        return metadata;
    }
}
