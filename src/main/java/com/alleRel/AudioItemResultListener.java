package com.alleRel;

/**
 * A callback invoked when the requested data for an audio item arrives or an error occurs.
 */
final class AudioItemResultListener implements MetadataFetchTask.ResultCallback
{
	final Audio602444 activity;
	final AudioItem item;

	AudioItemResultListener(Audio602444 act, AudioItem i)
	{
		this.activity = act;
		this.item = i;
	}

	@Override
	public final void onResult(ResponseData result)
	{
		Audio602444.access$2900(this.activity, this.item, result);
	}

	@Override
	public final void onError(String html, int errNo)
	{
		if (errNo == -3)
			this.activity.lastBadHtml = html;
		else if (errNo == -1)
			this.activity.lastBadHtml = html;
	}
}
