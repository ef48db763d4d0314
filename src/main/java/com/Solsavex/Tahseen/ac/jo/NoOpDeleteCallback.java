/*
 * Supplies a FileDeleteTask callback that keeps the service and file path but does nothing with
 * the result.
 */
package com.Solsavex.Tahseen.ac.jo;

/**
 * Delete callback that ignores the result.
 */
final class NoOpDeleteCallback implements FileDeleteTask.Callback {
    final AudioCacheService service;
    final String path;

    NoOpDeleteCallback(AudioCacheService service, String path) {
        this.service = service;
        this.path = path;
    }

    @Override public void onResult(boolean success) {
    }
}
