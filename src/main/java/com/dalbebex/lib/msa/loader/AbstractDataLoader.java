package com.dalbebex.lib.msa.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Base of the list loaders: a load runs buildList() on the loader's background thread. Its result
 * is kept, so a screen that starts again gets it back without another request.
 */
public abstract class AbstractDataLoader<T> extends AsyncTaskLoader<T> {

    private T mData;

    public AbstractDataLoader(Context context) {
        super(context);
    }

    protected abstract T buildList();

    @Override
    public T loadInBackground() {
        return buildList();
    }

    @Override
    public void deliverResult(T data) {
        mData = data;
        super.deliverResult(data);
    }

    @Override
    protected void onStartLoading() {
        if (mData != null) {
            deliverResult(mData);
        }
        if (takeContentChanged() || mData == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }
}
