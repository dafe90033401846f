package com.miritix.charlottedipanda;

// Result of deleting a cache file after it was merged; nothing is done with it.
final class MergedCacheDeleteCallback implements FileDeleteTask.Callback {
    final AudioCacheService service;
    final String path;

    MergedCacheDeleteCallback(AudioCacheService service, String path) {
        this.service = service;
        this.path = path;
    }

    /**
     * The outcome is ignored: the file is already marked not found, so loadAndMerge() never
     * reloads a leftover copy.
     */
    @Override
    public final void onResult(boolean success) {
    }
}
