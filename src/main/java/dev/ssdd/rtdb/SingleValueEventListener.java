/*
 * Callback type for a one-time read of a value.
 */
package dev.ssdd.rtdb;

import org.jetbrains.annotations.Nullable;

public abstract class SingleValueEventListener {
    public abstract void onDataChange(@Nullable Object value);
}
