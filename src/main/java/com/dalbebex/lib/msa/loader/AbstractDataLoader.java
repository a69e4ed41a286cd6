package com.dalbebex.lib.msa.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Base of the list loaders: each load runs buildList() on the loader's background thread and
 * delivers its result.
 */
public abstract class AbstractDataLoader<T> extends AsyncTaskLoader<T> {

    public AbstractDataLoader(Context context) {
        super(context);
    }

    protected abstract T buildList();

    @Override
    public T loadInBackground() {
        return buildList();
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }
}
