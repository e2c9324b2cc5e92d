/*
 * Sends an action code with one large text string as a custom payload, registered under its own
 * identifier. The codec writes the action as a variable-length int and then the text, capped at
 * 36000 characters, and decodes them in that same order.
 */
package com.quavano.undertalepowers.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record YellowForgePayload(int action, String text) implements CustomPacketPayload {
    public static final Type<YellowForgePayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("undertale_powers", "monster_forge"));

    public static final StreamCodec<RegistryFriendlyByteBuf, YellowForgePayload> CODEC = new StreamCodec<>() {
        @Override
        public YellowForgePayload decode(RegistryFriendlyByteBuf buf) {
            return new YellowForgePayload(buf.readVarInt(), buf.readUtf(36000));
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, YellowForgePayload payload) {
            buf.writeVarInt(payload.action);
            // Text longer than 36000 characters makes encoding fail instead of being cut short.
            buf.writeUtf(payload.text, 36000);
        }
    };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
