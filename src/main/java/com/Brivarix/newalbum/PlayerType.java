package com.Brivarix.newalbum;

/**
 * How the audio player plays its tracks.
 */
public enum PlayerType
{
    STREAM
}
