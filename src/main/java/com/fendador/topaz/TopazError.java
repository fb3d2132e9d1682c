/*
 * Describes one failure: a TopazErrorCode value, a non-null message and an optional underlying
 * throwable.
 */
package com.fendador.topaz;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public interface TopazError {

    int getCode();

    @NonNull
    String getMessage();
    @Nullable
    Throwable getException();
}
