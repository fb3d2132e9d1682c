/*
 * Builds TopazResponse values through static factories: empty and ofValue make successes, and the
 * ofError variants make failures that wrap a DefaultTopazError or a given TopazError. Successes
 * carry no error and failures carry no value, so callers check isSuccess before reading
 * getResponse or getError.
 */
package com.fendador.topaz.device;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.fendador.topaz.TopazError;
import com.fendador.topaz.TopazResponse;

public class TopazResponseImpl<T> implements TopazResponse<T> {

    private boolean success;
    private T response;
    private TopazError error;


    /**
     * Success with no value, for operations typed TopazResponse<Void>.
     */
    public static <T> TopazResponseImpl<T> empty() {
        return new TopazResponseImpl<>();
    }

    public static <T> TopazResponseImpl<T> ofValue(@NonNull T value) {
        return new TopazResponseImpl<>(value);
    }

    public static <T> TopazResponseImpl<T> ofError(@NonNull TopazError error) {
        return new TopazResponseImpl<>(error);
    }

    public static <T> TopazResponseImpl<T> ofErrorCode(int errorCode) {
        return new TopazResponseImpl<>(new DefaultTopazError(errorCode, ErrorMessages.messageFor(errorCode)));
    }

    /**
     * A null message falls back to the code's ErrorMessages text, so in that case this matches
     * ofErrorCode.
     */
    public static <T> TopazResponseImpl<T> ofErrorMessage(int errorCode, String errorMessage) {
        return new TopazResponseImpl<>(new DefaultTopazError(errorCode, errorMessage));
    }

    /**
     * Code, message and cause all come from the exception; ofErrorException instead takes the code
     * separately and keeps the throwable as the cause.
     */
    public static <T> TopazResponse<T> ofException(TopazException exception) {
        return new TopazResponseImpl<>(new DefaultTopazError(exception));
    }

    public static <T> TopazResponse<T> ofErrorException(int errorCode, Throwable exception) {
        return new TopazResponseImpl<>(new DefaultTopazError(errorCode, exception));
    }

    private TopazResponseImpl() {
        this.success = true;
        this.response = null;
    }

    private TopazResponseImpl(@NonNull T response) {
        this.success = true;
        this.response = response;
    }

    private TopazResponseImpl(@NonNull TopazError error) {
        this.success = false;
        this.error = error;
    }

    @Override
    public boolean isSuccess() {
        return success;
    }

    @Nullable
    @Override
    public T getResponse() {
        return response;
    }

    @Nullable
    @Override
    public TopazError getError() {
        return error;
    }
}
