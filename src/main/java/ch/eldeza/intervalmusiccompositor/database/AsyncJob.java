/*
 * A base class for one-shot background work. AsyncTask calls the subclass's runJob from
 * doInBackground off the main thread and logs start and finish under the repository's tag. It then
 * passes the result to the optional ResultCallback in onPostExecute, on the main thread.
 */
package ch.eldeza.intervalmusiccompositor.database;

import android.os.AsyncTask;
import android.util.Log;

import ch.eldeza.intervalmusiccompositor.utils.ResultCallback;

public abstract class AsyncJob<T> extends AsyncTask<Void, Void, T> {

    private final String name;
    private final ResultCallback<T> callback;

    public AsyncJob(String name) {
        this(name, null);
    }

    public AsyncJob(String name, ResultCallback<T> callback) {
        this.name = name;
        this.callback = callback;
    }

    abstract T runJob();

    @Override
    protected T doInBackground(Void... voids) {
        Log.d(CompositorRepository.class.getSimpleName(), "Starting async job: " + name);
        T result = runJob();
        Log.d(CompositorRepository.class.getSimpleName(), "Finished async job: " + name);
        return result;
    }

    @Override
    protected void onPostExecute(T result) {
        // Jobs built with the name-only constructor have no callback, so their result is dropped.
        if (callback != null) {
            callback.onResult(result);
        }
        super.onPostExecute(result);
    }
}
