/*
 * Sends an action code with a text body of up to 24000 characters under
 * undertale_powers:soulboundeditorpayload, the same limit as the design string in
 * SoulboundBattlePayload.
 */
package com.quavano.undertalepowers.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record SoulboundEditorPayload(int action, String text) implements CustomPacketPayload {
    public static final Type<SoulboundEditorPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath(
            "undertale_powers", "soulboundeditorpayload"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SoulboundEditorPayload> CODEC =
            StreamCodec.ofMember(
            (payload, buffer) -> { buffer.writeVarInt(payload.action); buffer.writeUtf(payload.text, 24000); },
            buffer -> new SoulboundEditorPayload(buffer.readVarInt(), buffer.readUtf(24000)));

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
