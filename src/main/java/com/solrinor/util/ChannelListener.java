package com.solrinor.util;

/**
 * Notified when the active channel type changes; the argument is the new channel value.
 */
public interface ChannelListener {

    /**
     * @param currentChannel 当前的通道类型
     */
    void onChannelChanged(int currentChannel);
}
