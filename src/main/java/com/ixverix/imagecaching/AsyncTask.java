package com.ixverix.imagecaching;

/**
 * The platform task under this package's name; it adds nothing to android.os.AsyncTask.
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
