/*
 * Signals a message type string that matches no message class.
 */
package com.obletec.howler.message;

public class InvalidMessageTypeException extends Exception {

    public InvalidMessageTypeException(String type) {
        super("Invalid message type: " + type);
    }
}
