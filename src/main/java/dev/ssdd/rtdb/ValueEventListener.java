/*
 * Callback type for repeated delivery of snapshots.
 */
package dev.ssdd.rtdb;

import org.jetbrains.annotations.Nullable;

public abstract class ValueEventListener {
    public abstract void onDataChange(@Nullable DataSnapshots dataSnapshot);
}
