// Replacement for the chat UI kit's EaseCommonUtils: the text a message list or notification shows for a message.
package com.hyphenate.easeui.utils;

import android.content.Context;

import com.hyphenate.chat.EMCmdMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;

public class EaseCommonUtils {
    public static String getMessageDigest(EMMessage message, Context context) {
        if (message.getBody() instanceof EMTextMessageBody) return ((EMTextMessageBody) message.getBody()).getMessage();
        if (message.getBody() instanceof EMCmdMessageBody) return "[" + ((EMCmdMessageBody) message.getBody()).action() + "]";
        return "";
    }
}
