package com.miritix.hlengiwemhlaba;

import android.os.AsyncTask;

/**
 * Base of the track-info lookups (MetadataFetchTask, AssetInfoTask, LocalInfoTask). A screen keeps
 * the running lookup under this type so that it can cancel it whatever it reads.
 */
abstract class InfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
