/*
 * Two play modes for an episode, chosen by the DEFAULT_PLAY_MODE preference.
 */
package com.ralsator.souratalkahfabdallahbasfar;

/**
 * How a podcast episode is played: streamed from its uri, or downloaded first and played from the
 * cache. Stored by name under the DEFAULT_PLAY_MODE preference.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}
