package com.Brivarix.newalbum;

/**
 * Receives the tags read for a track, or null when they couldn't be read.
 */
public interface TrackInfoCallback
{
    void onTrackInfo(TrackInfo trackInfo);
}
