/*
 * Stand-in for the Tencent IM SDK's TIMMessageListener (com.tencent.imsdk), which this build cannot use (its
 * cloud service can't be had here); see TIMManager for the in-process cloud.
 * Told of new messages for the logged-in user.
 */
package com.tencent.imsdk;

import java.util.List;

public interface TIMMessageListener {
    /** Returns true when the messages need go to no further listener. */
    boolean onNewMessages(List<TIMMessage> msgs);
}
