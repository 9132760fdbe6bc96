// Stand-in for the Folia/Paper API (see README): only what NewbieGuard calls.
package org.bukkit.inventory;

public final class ItemStack {
    private final String type;

    public ItemStack(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return type;
    }
}
