/*
 * Checked exception carrying a TopazErrorCode value. The code-only constructor takes its message
 * from ErrorMessages, and DefaultTopazError later copies both code and message into a response
 * error.
 */
package com.fendador.topaz.device;

public class TopazException extends Exception {

    private final int code;
    private TopazException(int code, String message) {
        super(message);
        this.code = code;
    }

    public TopazException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }
    public TopazException(int code) {
        this(code, ErrorMessages.messageFor(code));
    }

    public int getCode() {
        return code;
    }
}
