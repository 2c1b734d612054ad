/*
 * A small builder for the permission module's value objects: of(Supplier), then with(setter, value)
 * for each property, then build().
 */
package kd.bos.permission.model.perm;

import java.util.function.BiConsumer;
import java.util.function.Supplier;

public class PermBuilder<T> {
    private final T instance;

    private PermBuilder(T instance) {
        this.instance = instance;
    }

    public static <T> PermBuilder<T> of(Supplier<T> supplier) {
        return new PermBuilder<>(supplier.get());
    }

    public <V> PermBuilder<T> with(BiConsumer<T, V> setter, V value) {
        setter.accept(instance, value);
        return this;
    }

    public T build() {
        return instance;
    }
}
