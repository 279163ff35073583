/*
 * Streams an HTTP response into a sibling ".part" file and renames it onto the destination only
 * after every byte arrived and the listener never asked to stop. The listener first hears the
 * total size, then progress counts every time another threshold of bytes has been written, and
 * once more at the end. Any failure, whether a non-2xx status, a refused MIME type, a read error
 * or a failed rename, throws IOException.
 */
package com.mibeno.inc.burung.puyuh.fighter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL into a file over HTTP, reporting progress to a listener that may stop it.
 */
public class DownloadHelper
{
    public interface ProgressListener
    {
        /** Bytes between two progress reports. */
        int getUpdateThreshold();

        /**
         * Receives 0 when the server sends no Content-Length.
         */
        void setTotalBytes(long totalBytes);

        /** Returns true to stop the download. */
        boolean onProgress(long bytesSoFar);
    }

    /**
     * The file is written beside dest and moved there once complete; a stopped download leaves
     * nothing behind. An HTTP error or a refused MIME type throws IOException.
     */
    public static void download(String fromUri, File dest, String acceptHeader,
            Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try
        {
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);

            // Sends the request; the Accept header must be set before this.
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);

            String type = connection.getContentType();
            // Compares only the bare type, lowercased, so "Audio/MPEG; charset=x" is checked as
            // "audio/mpeg"; entries must be lowercase to match.
            if (type != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(type.split(";")[0].trim().toLowerCase()))
                throw new IOException("Unacceptable MIME type " + type + ": " + fromUri);

            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));

            File part = new File(dest.getPath() + ".part");
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part))
            {
                byte[] buffer = new byte[8192];
                long total = 0;
                long reported = 0;
                for (int n; !stopped && (n = in.read(buffer)) != -1; )
                {
                    out.write(buffer, 0, n);
                    total += n;
                    // With a threshold of 65536 and full 8192-byte reads, onProgress runs every
                    // eighth read.
                    if (total - reported >= listener.getUpdateThreshold())
                    {
                        reported = total;
                        stopped = listener.onProgress(total);
                    }
                }
                // Reports the final tail, e.g. total 70000 after a report at 65536, unless
                // stopping already ended the loop.
                if (!stopped && reported != total)
                    stopped = listener.onProgress(total);
            }
            catch (IOException e)
            {
                // Removes the partial file so a failed download leaves nothing behind.
                part.delete();
                throw e;
            }
            if (stopped)
                part.delete();
            else if (!part.renameTo(dest))
                throw new IOException("Unable to write " + dest);
        }
        finally
        {
            // Runs on every path, including the IOExceptions thrown above.
            connection.disconnect();
        }
    }
}
