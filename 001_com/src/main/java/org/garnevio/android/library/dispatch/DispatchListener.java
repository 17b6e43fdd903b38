package org.garnevio.android.library.dispatch;

/**
 * Receives each object AsyncDispatcher takes from its queue, on the dispatch thread.
 */
public interface DispatchListener<T> {
	void dispatch(T object);
}
