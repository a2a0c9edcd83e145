/*
 * Carries one drunkenness level from server to client on the BrewingLevelProtocol channel. The
 * codec writes the two-byte encoding and reads it back through read, which turns any malformed
 * body into INVALID instead of failing.
 */
package com.daldelin.furniture.brewing;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

public record BrewingLevelPayload(int level) implements class_8710 {
    public static final class_8710.class_9154<BrewingLevelPayload> ID =
            new class_8710.class_9154<>(class_2960.method_60654(BrewingLevelProtocol.CHANNEL));
    /**
     * Encoding throws for levels outside 0 to 100, so INVALID itself cannot be sent.
     */
    public static final class_9139<class_2540, BrewingLevelPayload> CODEC = class_9139.method_56438(
            (payload, buf) -> buf.method_52983(BrewingLevelProtocol.encode(payload.level())),
            BrewingLevelPayload::read);

    private static BrewingLevelPayload read(class_2540 buf) {
        // Any body other than exactly two bytes is consumed and reported as INVALID, which
        // BrewingClient ignores.
        if (buf.readableBytes() != BrewingLevelProtocol.WIRE_BYTES) {
            buf.method_52994(buf.readableBytes());
            return new BrewingLevelPayload(BrewingLevelProtocol.INVALID);
        }
        return new BrewingLevelPayload(BrewingLevelProtocol.decode(buf.readUnsignedByte(), buf.readUnsignedByte()));
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
