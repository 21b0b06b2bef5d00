/*
 * Callbacks that NBSVideoTrack implements to save frames, encode fragments and merge them.
 */
package com.calvevo.controller.monitor.video;

public interface NBSOnVideoDataOperationListener {
    void generateVideoFrame(byte[] data, int index);
    void onVideoMerge(int count);
    void generateVideoFragment(int index);
}
