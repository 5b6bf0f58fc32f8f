package com.alleRel;

import android.os.AsyncTask;

/**
 * A task that loads what the track info dialog shows about a track. The screen holds
 * the one it is waiting for and cancels it with cancel(true) when it stops waiting.
 */
public abstract class TrackInfoTask<Source, Result> extends AsyncTask<Source, Void, Result> {
}
