// Stand-in for Firebase Cloud Messaging's message: the push's message id and its string data.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private static final String MESSAGE_ID = "google.message_id";
    private final String mMessageId;
    private final Map<String, String> mData = new HashMap<>();

    public RemoteMessage(Bundle extras) {
        Bundle bundle = extras == null ? new Bundle() : extras;
        mMessageId = bundle.getString(MESSAGE_ID);
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            // Keeps all string extras except the message id, unlike Firebase, which also drops
            // reserved google. and gcm. keys.
            if (!key.equals(MESSAGE_ID) && value instanceof String) {
                mData.put(key, (String) value);
            }
        }
    }

    public String getMessageId() {
        return mMessageId;
    }

    public Map<String, String> getData() {
        return mData;
    }
}
