package com.mivorio.dev731714.app796862;

import android.os.AsyncTask;

/**
 * A track-info lookup (StreamInfoTask, AssetInfoTask or UrlInfoTask) as a screen keeps it while it
 * runs. Cancelled, it hands no result to its callback.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
