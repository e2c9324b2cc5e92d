/*
 * Sends a named line of text with up to four choice labels, keyed by token and role, under
 * undertale_powers:resident_dialogue. The codec writes a count-prefixed choice list after the
 * fixed fields. The reader checks that count before reading any label.
 */
package com.quavano.undertalepowers.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record DialoguePayload(long token, int role, String name, String text, List<String> choices)
        implements CustomPacketPayload {
    public static final Type<DialoguePayload> TYPE = new Type<>(Identifier
            .fromNamespaceAndPath("undertale_powers", "resident_dialogue"));
    public static final StreamCodec<RegistryFriendlyByteBuf, DialoguePayload> CODEC =
            StreamCodec.ofMember((value, buffer) -> {
                buffer.writeVarLong(value.token);
                buffer.writeVarInt(value.role);
                // Limits are 64 characters for name, 1024 for text and 48 per choice; writeUtf
                // rejects longer strings.
                buffer.writeUtf(value.name, 64);
                buffer.writeUtf(value.text, 1024);
                buffer.writeVarInt(value.choices.size());
                for (String choice : value.choices) buffer.writeUtf(choice, 48);
            }, buffer -> {
                long token = buffer.readVarLong();
                int role = buffer.readVarInt();
                String name = buffer.readUtf(64);
                String text = buffer.readUtf(1024);
                int count = buffer.readVarInt();
                // The count is checked before any label is read, so a negative or oversized prefix
                // fails at once; the writer does no such check, so senders must keep choices at
                // four or fewer.
                if (count < 0 || count > 4) throw new IllegalArgumentException("Invalid dialogue choices");
                List<String> choices = new ArrayList<>();
                for (int i = 0; i < count; i++) choices.add(buffer.readUtf(48));
                // List.copyOf hands the record an unmodifiable list.
                return new DialoguePayload(token, role, name, text, List.copyOf(choices));
            });
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
