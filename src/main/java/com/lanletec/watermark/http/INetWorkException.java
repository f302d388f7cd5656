/*
 * Checked exception that adds nothing beyond a message string.
 */
package com.lanletec.watermark.http;

public final class INetWorkException extends Exception {
    public INetWorkException(String message) {
        super(message);
    }
}
