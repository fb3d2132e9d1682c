/*
 * Outcome of one device call: success flag, optional value, optional error.
 */
package com.fendador.topaz;

import android.support.annotation.Nullable;

public interface TopazResponse<T> {
    boolean isSuccess();

    @Nullable
    T getResponse();

    @Nullable
    TopazError getError();
}
