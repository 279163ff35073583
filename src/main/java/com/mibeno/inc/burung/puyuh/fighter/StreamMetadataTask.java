package com.mibeno.inc.burung.puyuh.fighter;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads what a live stream's server tells about it. With a TrackListener it fetches the Shoutcast
 * status page (7.html) of the stream's server and parses it into a ShoutcastInfo; with a
 * MetadataCallback it reads the stream's in-band (ICY) StreamTitle into a TrackInfo.
 */
final class StreamMetadataTask extends MetadataTask<String> {
    /** The server answered without a status page. */
    static final int ERROR_NO_PAGE = -1;
    /** The server could not be reached or read. */
    static final int ERROR_IO = -2;
    /** The page held no status figures. */
    static final int ERROR_BAD_PAGE = -3;

    /**
     * Reluctant, so the match ends at the first "';"; a title that holds "';" is cut there.
     */
    private static final Pattern STREAM_TITLE = Pattern.compile("StreamTitle='(.*?)';");

    interface TrackListener {
        /** Called once per task; ShoutcastInfo.empty() when the page could not be read. */
        void onShoutcastInfo(ShoutcastInfo info);

        /** Called just before onShoutcastInfo(ShoutcastInfo.empty()), with one of the ERROR codes. */
        default void onError(String url, int errorCode) {
        }
    }

    private final TrackListener listener;

    StreamMetadataTask(TrackListener listener) {
        super(null);
        this.listener = listener;
    }

    StreamMetadataTask(MetadataCallback callback) {
        super(callback);
        this.listener = null;
    }

    @Override
    protected Object doInBackground(String... urls) {
        // Only the first url is read.
        url = urls[0];
        try {
            return listener != null ? readStatusPage() : readStreamTitle();
        } catch (IOException e) {
            // With a listener an IOException becomes ERROR_IO; otherwise the exception itself is
            // the result. The cast gives both branches one type.
            return listener != null ? (Object) ERROR_IO : e;
        }
    }

    /** Returns the parsed ShoutcastInfo, or an Integer error code. */
    private Object readStatusPage() throws IOException {
        URL stream = new URL(url);
        // Same protocol, host and port as the stream, with only the path replaced; a port of -1
        // means the protocol's default.
        HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
        // Shoutcast serves the stream itself, not the page, to clients that are not browsers.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try {
            // getResponseCode throws IOException when the server cannot be reached, which ends as
            // ERROR_IO.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return ERROR_NO_PAGE;
            }
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            InputStream in = connection.getInputStream();
            // The size is checked before each read, so at most 16384 + 4095 = 20479 bytes are
            // kept; the rest of the page is dropped.
            for (int n; page.size() < 16384 && (n = in.read(buffer)) > 0; ) {
                page.write(buffer, 0, n);
            }
            // The body is "current,status,peak,max,unique,bitrate,song title" within html tags.
            String[] parts = Html.fromHtml(page.toString("UTF-8")).toString().trim().split(",", 7);
            if (parts.length < 7) {
                return ERROR_BAD_PAGE;
            }
            ShoutcastInfo info = new ShoutcastInfo(parts[6]);
            info.currentListeners = Integer.parseInt(parts[0].trim());
            info.status = Integer.parseInt(parts[1].trim());
            info.peakListeners = Integer.parseInt(parts[2].trim());
            info.maxListeners = Integer.parseInt(parts[3].trim());
            info.uniqueListeners = Integer.parseInt(parts[4].trim());
            info.bitrate = Integer.parseInt(parts[5].trim());
            return info;
        } catch (NumberFormatException e) {
            return ERROR_BAD_PAGE;
        } finally {
            // Runs on every return, the error codes included.
            connection.disconnect();
        }
    }

    /** Returns a TrackInfo holding the stream's current title, or null when it sends none. */
    private TrackInfo readStreamTitle() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("Icy-MetaData", "1");
        try {
            // The header is missing (0) when the server sends no in-band metadata.
            int interval = connection.getHeaderFieldInt("icy-metaint", 0);
            if (interval <= 0) {
                return null;
            }
            // The first metadata block follows the first interval of audio bytes; its length byte
            // counts units of 16 bytes.
            DataInputStream in = new DataInputStream(connection.getInputStream());
            // Skips the audio; readFully throws EOFException, an IOException, when the stream ends
            // sooner.
            in.readFully(new byte[interval]);
            // A length byte of 0 to 255 gives 0 to 4080 bytes, e.g. 2 gives 32. 0 means no
            // metadata, so nothing matches below.
            byte[] block = new byte[in.readUnsignedByte() * 16];
            in.readFully(block);
            Matcher matcher = STREAM_TITLE.matcher(new String(block, "UTF-8"));
            // An empty title counts as none.
            if (!matcher.find() || matcher.group(1).length() == 0) {
                return null;
            }
            TrackInfo info = new TrackInfo();
            info.title = matcher.group(1);
            return info;
        } finally {
            connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (listener == null) {
            // Without a listener the base class handles the TrackInfo, the null or the exception.
            super.onPostExecute(result);
        } else if (result instanceof ShoutcastInfo) {
            listener.onShoutcastInfo((ShoutcastInfo) result);
        } else {
            // Any other result here is an Integer error code; onError always comes before the
            // empty info.
            listener.onError(url, (Integer) result);
            listener.onShoutcastInfo(ShoutcastInfo.empty());
        }
    }
}
