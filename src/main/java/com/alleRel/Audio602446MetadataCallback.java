package com.alleRel;

/**
 * Callback that handles the track info response.
 */
final class Audio602446MetadataCallback implements MetadataFetchTask.ResultCallback {

    final Audio602446 outer;
	final AudioItem audioItem;
	
	Audio602446MetadataCallback(Audio602446 localOuter, AudioItem item) {
		outer = localOuter;
		audioItem = item;
	}

	@Override
	public final void onResult(ResponseData response) {
		Audio602446.deliverTrackInfo(outer, audioItem, response);
	}
	
	@Override
	public final void onError(String html, int errorCode) {
		if (errorCode == MetadataFetchTask.ERROR_FORMAT || errorCode == MetadataFetchTask.ERROR_CONNECTION) {
			outer.lastErrorHtml = html;
		}
	}
	
}
