/*
 * Holds the code, message and optional cause of one failure. It can be built directly, from a
 * TopazException, or from a code plus a throwable. A null message is replaced by the code's
 * standard text from ErrorMessages.
 */
package com.fendador.topaz.device;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.fendador.topaz.TopazError;

public class DefaultTopazError implements TopazError {
    private final int code;
    private final String message;

    /**
     * Set only by the package-private constructors; the public one leaves it null.
     */
    private Throwable cause;

    public DefaultTopazError(int code, @NonNull String message) {
        this.code = code;
        this.message = message != null ? message : ErrorMessages.messageFor(code);
    }

    /**
     * A TopazException built from a code alone already carries its ErrorMessages text, so that
     * text is copied here.
     */
    DefaultTopazError(@NonNull TopazException exception) {
        this(exception.getCode(), exception.getMessage());
        cause = exception;
    }

    /**
     * The message is taken from the throwable; one without a message gets the code's standard text.
     */
    DefaultTopazError(int code, @NonNull Throwable exception) {
        this(code, exception.getMessage());
        cause = exception;
    }

    @Override
    public int getCode() {
        return code;
    }

    @NonNull
    @Override
    public String getMessage() {
        return message;
    }

    @Nullable
    @Override
    public Throwable getException() {
        return cause;
    }
}
