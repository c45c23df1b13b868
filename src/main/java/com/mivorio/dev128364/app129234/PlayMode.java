package com.mivorio.dev128364.app129234;

/** How an episode is played: streamed from its URL, or from the audio cache once downloaded. */
public enum PlayMode { STREAM, CACHE }
