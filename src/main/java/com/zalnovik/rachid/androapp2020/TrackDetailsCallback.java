/*
 * Receiver for the tags read from one track, handed over as a TrackMetadata.
 */
package com.zalnovik.rachid.androapp2020;

interface TrackDetailsCallback {
    void onTrackDetails(TrackMetadata details);
}
