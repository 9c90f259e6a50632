/*
 * Packs an API call's outcome into a status, a message, an integer value and an optional UUID.
 * Both ok factories set Status.OK, fail and the one-argument ok leave value at 0 and id null, and
 * ok() tests the status alone, so a failed result's message is the only detail it carries.
 */
package com.gartelio.npcs.api;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/** Stable, typed outcome of an API call. */
public record ApiResult(Status status, String message, int value, @Nullable UUID id) {
    public boolean ok() { return status == Status.OK; }
    public static ApiResult ok(String message) { return new ApiResult(Status.OK, message, 0, null); }
    public static ApiResult ok(String message, int value, @Nullable UUID id) { return new ApiResult(Status.OK, message, value, id); }
    public static ApiResult fail(Status status, String message) { return new ApiResult(status, message, 0, null); }
    @Nullable public UUID id() { return id; }
    public enum Status { OK, UNSUPPORTED_NPC, BUSY, EXPIRED, INVALID_CONTEXT, MISSING_DEFINITION, DUPLICATE, LIMIT, WRONG_THREAD }
}
