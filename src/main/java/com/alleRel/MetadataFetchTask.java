package com.alleRel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the status of a Shoutcast stream from its server's status page, /7.html at the
 * stream's host and port. A failed fetch calls onError and then onResult(ResponseData.empty()).
 */
public class MetadataFetchTask extends TrackInfoTask<String, ResponseData> {
    static final int ERROR_CONNECTION = -1;     // the status page could not be read
    static final int ERROR_FORMAT = -3;         // the page holds no status

    // the page's body is "currentlisteners,status,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle"
    private static final Pattern STATUS = Pattern.compile("<body>(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(.*)</body>",
            Pattern.CASE_INSENSITIVE);

    public interface ResultCallback {
        void onResult(ResponseData response);

        void onError(String url, int errNo);
    }

    private final ResultCallback callback;
    private String url;
    private int errNo;

    public MetadataFetchTask(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ResponseData doInBackground(String... urls) {
        url = urls[0];
        StringBuilder page = new StringBuilder();
        try {
            URL stream = new URL(url);
            URLConnection connection = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // the server sends the stream itself to a client that is not a browser
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    // Lines are joined without breaks, so the pattern's .* can cover a title that
                    // spans lines.
                    page.append(line);
                }
            }
        } catch (IOException e) {
            errNo = ERROR_CONNECTION;
            return ResponseData.empty();
        }
        // find() takes the first <body>; the greedy title group runs to the last </body> in the
        // page.
        Matcher status = STATUS.matcher(page);
        if (!status.find()) {
            errNo = ERROR_FORMAT;
            return ResponseData.empty();
        }
        return new ResponseData(status);
    }

    @Override
    protected void onPostExecute(ResponseData response) {
        // Compared by reference, so a failure is told apart only if ResponseData.empty() returns
        // the same instance each time.
        if (response == ResponseData.empty()) {
            callback.onError(url, errNo);
        }
        // Called after onError too, so a callback always gets a response.
        callback.onResult(response);
    }
}
