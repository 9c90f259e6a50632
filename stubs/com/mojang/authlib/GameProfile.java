// Stand-in for Mojang authlib's GameProfile: only what the mod calls.
package com.mojang.authlib;

import java.util.UUID;

/**
 * Takes a null id and a null name without complaint, while authlib's constructor rejects that.
 */
public record GameProfile(UUID id, String name) {
    public UUID getId() { return id; }
    public String getName() { return name; }
}
