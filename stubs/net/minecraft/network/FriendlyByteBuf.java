// Stand-in for Minecraft's FriendlyByteBuf over a netty ByteBuf: only what the mod calls.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class FriendlyByteBuf {
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) { this.source = source; }

    /** An int in one to five bytes: seven bits a byte, lowest first; a set top bit means another byte follows. */
    public FriendlyByteBuf m_130130_(int value) {
        int rest = value;
        while (rest >>> 7 != 0) {
            source.writeByte(0x80 | rest & 0x7F);
            rest >>>= 7;
        }
        source.writeByte(rest);
        return this;
    }
    public int m_130242_() {
        int value = 0;
        for (int part = 0; part < 5; part++) {
            int b = source.readUnsignedByte();
            value |= (b & 0x7F) << 7 * part;
            if ((b & 0x80) == 0) return value;
        }
        throw new IllegalStateException("Malformed packet: a number runs past five bytes");
    }
    /** Text as its UTF-8 byte count and bytes; maxLength counts characters, as the reader checks them. */
    public FriendlyByteBuf m_130072_(String text, int maxLength) {
        // Minecraft throws netty's EncoderException here instead.
        if (text.length() > maxLength)
            throw new IllegalArgumentException("Text of " + text.length() + " characters does not fit a field of " + maxLength);
        byte[] utf8 = text.getBytes(StandardCharsets.UTF_8);
        m_130130_(utf8.length);
        source.writeBytes(utf8);
        return this;
    }
    public String m_130136_(int maxLength) {
        // A character takes at most three bytes in UTF-8.
        int size = m_130242_();
        // Minecraft throws netty's DecoderException for this instead.
        if (size < 0 || size > maxLength * 3)
            throw new IllegalStateException("Malformed packet: " + size + " bytes of text for a field of " + maxLength + " characters");
        byte[] utf8 = new byte[size];
        source.readBytes(utf8);
        String text = new String(utf8, StandardCharsets.UTF_8);
        if (text.length() > maxLength)
            throw new IllegalStateException("Malformed packet: text of " + text.length() + " characters for a field of " + maxLength);
        return text;
    }
    public FriendlyByteBuf m_130077_(UUID id) { source.writeLong(id.getMostSignificantBits()); source.writeLong(id.getLeastSignificantBits()); return this; }
    public UUID m_130259_() { return new UUID(source.readLong(), source.readLong()); }
    public FriendlyByteBuf writeBoolean(boolean value) { source.writeBoolean(value); return this; }
    public boolean readBoolean() { return source.readBoolean(); }
    public FriendlyByteBuf writeLong(long value) { source.writeLong(value); return this; }
    public long readLong() { return source.readLong(); }
}
