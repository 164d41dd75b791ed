// Stand-in for Xiaomi push's MiPushMessage: a notification or pass-through message.
package com.xiaomi.mipush.sdk;

import java.io.Serializable;

/**
 * The SDK class also has a message id and extras; this stub lacks both.
 */
public class MiPushMessage implements Serializable {

    private final String title;
    private final String description;
    private final String content;

    public MiPushMessage(String title, String description, String content) {
        this.title = title;
        this.description = description;
        this.content = content;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getContent() {
        return content;
    }
}
