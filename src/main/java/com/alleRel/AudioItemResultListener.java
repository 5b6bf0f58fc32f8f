package com.alleRel;

/**
 * A callback invoked when the requested data for an audio item arrives or an error occurs.
 */
final class AudioItemResultListener implements MetadataFetchTask.ResultCallback
{
	final Audio602444 activity;
	final AudioItem item;

	AudioItemResultListener(Audio602444 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(ResponseData result)
	{
		// Handling the delivered data is left to the activity.
		Audio602444.deliverTrackInfo(this.activity, this.item, result);
	}

	@Override
	public final void onError(String url, int errNo)
	{
		// Format and connection errors both record the failing URL. Any other error code is
		// ignored.
		if (errNo == MetadataFetchTask.ERROR_FORMAT)
			this.activity.lastBadStatusUrl = url;
		else if (errNo == MetadataFetchTask.ERROR_CONNECTION)
			this.activity.lastBadStatusUrl = url;
	}
}
