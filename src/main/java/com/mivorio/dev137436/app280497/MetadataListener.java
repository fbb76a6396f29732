/*
 * Callback through which loaded tags reach the waiting caller.
 */
package com.mivorio.dev137436.app280497;

/**
 * Receives an asset's tags from MetadataTask.
 */
public interface MetadataListener {
    void onMetadataLoaded(Metadata metadata);
}
