package com.alleRel;

import java.util.regex.MatchResult;

/**
 * The status of a Shoutcast server, as its status page tells it.
 */
public class ResponseData {
    private static final ResponseData EMPTY = new ResponseData();

    public int status;      // non-zero when the stream is online
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private String songTitle = "";

    private ResponseData() {
    }

    // the fields of the status page, in its order:
    // currentlisteners,status,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle
    ResponseData(MatchResult fields) {
        currentListeners = Integer.parseInt(fields.group(1));
        status = Integer.parseInt(fields.group(2));
        peakListeners = Integer.parseInt(fields.group(3));
        maxListeners = Integer.parseInt(fields.group(4));
        uniqueListeners = Integer.parseInt(fields.group(5));
        bitrate = Integer.parseInt(fields.group(6));
        songTitle = fields.group(7);
    }

    // the one result that stands for no status; callers compare with ==
    public static ResponseData empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
