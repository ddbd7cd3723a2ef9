/*
 * A JSON envelope for script replies: Gson writes the payload under data and the failure, if set,
 * under error.
 */
package com.cocos.game;

public class Message {
    private Object data;
    private Object error;

    public Message() {}

    public Message(Object data) {
        this.data = data;
    }

    public Message(Object error, Object data) {
        this.data = data;
        this.error = error;
    }
}
