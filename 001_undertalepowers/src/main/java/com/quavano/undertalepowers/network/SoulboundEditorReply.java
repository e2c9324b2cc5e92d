/*
 * Carries an action code and two strings as a custom network payload, serialized by a hand-written
 * codec. The codec writes action, text and message in that order, and decode reads them back in
 * the same order, so both sides must agree on the field sequence.
 */
package com.quavano.undertalepowers.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record SoulboundEditorReply(int action, String text, String message) implements CustomPacketPayload {
    public static final Type<SoulboundEditorReply> TYPE = new Type<>(Identifier.fromNamespaceAndPath("undertale_powers", "soulboundeditorreply"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SoulboundEditorReply> CODEC = new StreamCodec<>() {
        @Override
        public SoulboundEditorReply decode(RegistryFriendlyByteBuf buf) {
            // The reads must follow the write order; text is capped at 24000 characters and
            // message at 256, and strings over those limits make writing or reading fail.
            return new SoulboundEditorReply(buf.readVarInt(), buf.readUtf(24000), buf.readUtf(256));
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, SoulboundEditorReply packet) {
            buf.writeVarInt(packet.action);
            buf.writeUtf(packet.text, 24000);
            buf.writeUtf(packet.message, 256);
        }
    };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
