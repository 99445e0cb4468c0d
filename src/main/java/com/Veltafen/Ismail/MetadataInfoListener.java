/*
 * Called from the tag-reading task's onPostExecute, on the main thread.
 */
package com.Veltafen.Ismail;

/**
 * Told of the tags read from an audio file, or of null when it has none.
 */
interface MetadataInfoListener {
    void onMetadataInfo(MetadataInfo metadataInfo);
}
