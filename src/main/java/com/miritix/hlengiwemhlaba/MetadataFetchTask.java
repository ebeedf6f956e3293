package com.miritix.hlengiwemhlaba;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches the status page of a live stream's Shoutcast-style server, /7.html on the stream's own
 * host and port, and parses it. The page's body is one line:
 * "current listeners,online,peak listeners,max listeners,unique listeners,bitrate,name".
 * <p>
 * A failed lookup calls onFailure(stream URI, code) on the background thread and then
 * onMetadataLoaded(null). Codes: -1 the reply has no body, so it is not a status page; -3 the body
 * is not a status line; -2 no reply could be read; otherwise the HTTP status of a reply other than
 * 200. For -1 and -3 the screens keep the URI as lastBadStreamUri and skip later lookups of it.
 * onMetadataLoaded comes on the main thread and not at all once the task is cancelled.
 */
final class MetadataFetchTask extends InfoTask<String, StreamMetadata> {

    interface LoaderListener {
        void onMetadataLoaded(StreamMetadata metadata);

        void onFailure(String uri, int code);
    }

    private final LoaderListener listener;

    MetadataFetchTask(final LoaderListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(final String... uris) {
        final String uri = uris[0];
        final String page;
        try {
            final URL stream = new URL(uri);
            // Keeps the stream's scheme, host and port; a URI without a port gives -1, which URL
            // takes as the scheme's default.
            final HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(),
                    stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // The server sends the status page to browsers; any other client gets the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                final int status = connection.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK) {
                    // Reported here on the background thread; onPostExecute then delivers the
                    // null.
                    listener.onFailure(uri, status);
                    return null;
                }
                page = read(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            listener.onFailure(uri, -2);
            return null;
        }
        // The lowercase copy serves only to find the tags in any case; the fields are cut from
        // page, so the name keeps its case.
        final String lowerPage = page.toLowerCase(Locale.US);
        final int bodyTag = lowerPage.indexOf("<body");
        // Example: "<html><body>1,1,5,100,3,128,Radio</body>" gives bodyTag 6 and start 12. start
        // is 0 exactly when no '>' follows the tag.
        final int start = lowerPage.indexOf('>', bodyTag) + 1;
        final int end = lowerPage.indexOf("</body>", start);
        if (bodyTag < 0 || start == 0 || end < 0) {
            listener.onFailure(uri, -1);
            return null;
        }
        // The name comes last and may itself hold commas.
        final String[] fields = page.substring(start, end).trim().split(",", 7);
        if (fields.length == 7) {
            try {
                // A field that is not a whole number once trimmed makes the line a -3.
                return new StreamMetadata(fields[6].trim(), Integer.parseInt(fields[1].trim()),
                        Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[4].trim()),
                        Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                        Integer.parseInt(fields[5].trim()));
            } catch (NumberFormatException e) {
                // falls through to the bad-page report
            }
        }
        listener.onFailure(uri, -3);
        return null;
    }

    @Override
    protected void onPostExecute(final StreamMetadata metadata) {
        listener.onMetadataLoaded(metadata);
    }

    /**
     * Reads to the end and decodes as UTF-8; the stream is closed even if a read fails.
     */
    private static String read(final InputStream in) throws IOException {
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            return bytes.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
