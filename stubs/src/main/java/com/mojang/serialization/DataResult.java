// Stand-in for DataFixerUpper's com.mojang.serialization.DataResult: a value or an error message.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

/**
 * An error here holds only its message. DataFixerUpper's errors can also carry a partial result,
 * and its results of both kinds carry a lifecycle, and this stub keeps neither.
 */
public final class DataResult<R> {
    private final R value;
    private final boolean success;
    private final Supplier<String> message;

    private DataResult(R value, boolean success, Supplier<String> message) {
        this.value = value;
        this.success = success;
        this.message = message;
    }

    public record Error<R>(Supplier<String> messageSupplier) {
        public String message() { return messageSupplier.get(); }
    }

    public static <R> DataResult<R> success(R value) { return new DataResult<>(value, true, null); }

    public static <R> DataResult<R> error(Supplier<String> message) { return new DataResult<>(null, false, message); }

    public boolean isSuccess() { return success; }

    public boolean isError() { return !success; }

    public Optional<R> result() { return success ? Optional.ofNullable(value) : Optional.empty(); }

    public Optional<Error<R>> error() { return success ? Optional.empty() : Optional.of(new Error<>(message)); }

    public R getOrThrow() { return getOrThrow(IllegalStateException::new); }

    public <E extends Throwable> R getOrThrow(Function<String, E> exception) throws E {
        if (!success) throw exception.apply(message.get());
        return value;
    }

    public <U> DataResult<U> map(Function<? super R, ? extends U> f) {
        return success ? success(f.apply(value)) : error(message);
    }

    public <U> DataResult<U> flatMap(Function<? super R, ? extends DataResult<U>> f) {
        return success ? f.apply(value) : error(message);
    }

    public DataResult<R> mapError(UnaryOperator<String> f) {
        return success ? this : error(() -> f.apply(message.get()));
    }

    @Override public String toString() { return success ? "DataResult.Success[" + value + "]" : "DataResult.Error[" + message.get() + "]"; }
}
