package com.jalrenor.distribution.handler.utils;

import java.util.function.Consumer;
import java.util.function.Supplier;

import lombok.NonNull;
import lombok.experimental.UtilityClass;

@UtilityClass
public class RuntimeUtils {
    /**
     * Try to run the code and if it succeeded returns the result to the 'onSuccess' callback, else returns the
     * exception to the 'onThrown' callback.
     */
    public <T> void safeTryGetValue(
            @NonNull Supplier<T> code, @NonNull Consumer<Throwable> onThrown, @NonNull Consumer<T> onSuccess) {
        try {
            // The try also covers onSuccess, so an exception thrown by the callback is passed to
            // onThrown too.
            onSuccess.accept(code.get());
        } catch (Exception exception) {
            onThrown.accept(exception);
        }
    }
}
