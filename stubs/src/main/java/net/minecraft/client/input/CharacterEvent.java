// Stand-in for Minecraft's net.minecraft.client.input.CharacterEvent: one typed character.
package net.minecraft.client.input;

public record CharacterEvent(int codepoint, int modifiers) {
    public CharacterEvent(int codepoint) {
        this(codepoint, 0);
    }

    public String codepointAsString() {
        return Character.toString(codepoint);
    }
}
