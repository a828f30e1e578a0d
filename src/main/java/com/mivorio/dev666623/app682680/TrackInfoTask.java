package com.mivorio.dev666623.app682680;

import android.os.AsyncTask;

/**
 * A track-info lookup a station keeps while it runs, to cancel it: a live stream's status
 * (StreamInfoTask) or a file's tags (AssetInfoTask, RemoteInfoTask).
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
