/*
 * Routes a metadata fetch outcome to the activity: a result goes with the item to
 * deliverTrackInfo, and an error may only record its URL.
 */
package com.alleRel;

/**
 * Callback that handles the track info response.
 */
final class Audio602446MetadataCallback implements MetadataFetchTask.ResultCallback {

    final Audio602446 activity;
	final AudioItem audioItem;
	
	Audio602446MetadataCallback(Audio602446 screen, AudioItem item) {
		activity = screen;
		audioItem = item;
	}

	@Override
	public final void onResult(ResponseData response) {
		Audio602446.deliverTrackInfo(activity, audioItem, response);
	}
	
	@Override
	public final void onError(String url, int errorCode) {
		// Only format and connection errors set lastBadStatusUrl; other codes are ignored.
		if (errorCode == MetadataFetchTask.ERROR_FORMAT || errorCode == MetadataFetchTask.ERROR_CONNECTION) {
			activity.lastBadStatusUrl = url;
		}
	}
	
}
