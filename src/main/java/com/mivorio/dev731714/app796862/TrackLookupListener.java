/*
 * Receives the outcome of a StreamInfoTask for one AudioItem. A result goes with that item to the
 * activity's showTrackInfo. For error codes -3 and -1 the message is kept on the activity, and
 * other errors are dropped.
 */
package com.mivorio.dev731714.app796862;

final class TrackLookupListener
        implements
            StreamInfoTask.Callback
{
    
    final AudioItem item;
    final Audio622894 activity;
    
    TrackLookupListener(Audio622894 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onResult(TrackInfo2 result) {
        activity.showTrackInfo(this.item, result);
    }
    
    @Override
    public final void onError(String errorMessage, int errorCode) {
        // error codes -3 and -1 keep the returned text on the activity
        if (errorCode == -3 || errorCode == -1) {
            activity.lastBadHtml = errorMessage;
        }
        
    }
    
}
