package org.garnevio.android.library.chain;

/**
 * The chain an Action runs in, handed to each Action while it executes.
 */
public interface Actions {
}
