// Stand-in for the Folia/Paper API (see README): only what NewbieGuard calls.
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {
    PersistentDataType<Long, Long> LONG = new PersistentDataType<>() {
    };
}
