package com.alleRel;

/**
 * Callback that handles the track info response.
 */
final class Audio602446Closure16 implements MetadataFetchTask.ResultCallback {

    final Audio602446 outer;
	final AudioItem audioItem;
	
	Audio602446Closure16(Audio602446 localOuter, AudioItem item) {
		outer = localOuter;
		audioItem = item;
	}

	@Override
	public final void onResult(ResponseData response) {
		Audio602446.access$2900(outer, audioItem, response);
	}
	
	@Override
	public final void onError(String html, int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			outer.lastErrorHtml = html;
		}
	}
	
}
