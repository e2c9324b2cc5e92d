/*
 * Shows a server-sent dialogue page with typewriter text, paged lines and four choice buttons, and
 * sends the picked choice back. receive() is the entry point: payload tokens order pages so older
 * ones are dropped, and a role of 0 closes the page. The static latest and closed counters span
 * screens until clear() resets them. Leaving (choice -1) and choice 3 end the dialogue and mark
 * its token closed, so a late page with that token or lower cannot reopen it.
 */
package com.quavano.undertalepowers.client;

import com.quavano.undertalepowers.AdventureItems;
import com.quavano.undertalepowers.network.DialogueChoicePayload;
import com.quavano.undertalepowers.network.DialoguePayload;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import org.lwjgl.glfw.GLFW;

/** Dialogue page with four choices; the chosen option is sent to the server. */
public final class ResidentDialogueScreen extends Screen {
	/**
	 * Highest token accepted so far; closed is the highest token ended by a close payload or by
	 * leaving.
	 */
	private static long latest;
	private static long closed;

	private final DialoguePayload page;
	private final Object world;
	private final List<Button> choices = new ArrayList<>();
	/**
	 * Count of revealed characters; lineOffset is the first wrapped line drawn, and sent records
	 * that a choice went out.
	 */
	private int shown;
	private int lineOffset;
	private boolean sent;

	private ResidentDialogueScreen(DialoguePayload page) {
		super(Component.literal(page.name()));
		this.page = page;
		this.world = Minecraft.getInstance().level;
	}

	public static void receive(DialoguePayload p) {
		Minecraft mc = Minecraft.getInstance();
		// Non-positive tokens are ignored, and a repeat of the latest token is still accepted.
		if (p.token() <= 0 || p.token() < latest) {
			return;
		}
		latest = p.token();
		if (p.role() == 0) {
			closed = Math.max(closed, p.token());
			// A close only dismisses the open page if that page is not newer than the close token.
			if (mc.gui.screen() instanceof ResidentDialogueScreen s && s.page.token() <= p.token()) {
				mc.gui.setScreen(null);
			}
			return;
		}
		// Exactly four choices are required because init() reads indices 0..3.
		if (p.token() <= closed || mc.level == null
				|| p.role() < 1 || p.role() > 51 || p.choices().size() != 4) {
			return;
		}
		mc.gui.setScreen(new ResidentDialogueScreen(p));
	}

	public static void clear() {
		closed = 0;
		latest = 0;
		Minecraft mc = Minecraft.getInstance();
		if (mc != null && mc.gui.screen() instanceof ResidentDialogueScreen) {
			mc.gui.setScreen(null);
		}
	}

	private int panelWidth() {
		// Clamped to 220..570, e.g. a 400 px screen gives 376.
		return Math.max(220, Math.min(570, width - 24));
	}

	private int top() {
		return Math.max(12, height - 174);
	}

	@Override
	protected void init() {
		choices.clear();
		int w = panelWidth();
		int left = (width - w) / 2;
		// Two columns and two rows; a 376 px panel gives 172 px buttons, with i % 2 picking the
		// column and i / 2 the row, 24 px apart.
		int buttonWidth = (w - 32) / 2;
		for (int i = 0; i < 4; i++) {
			final int choice = i;
			Button button = Button.builder(Component.literal((i + 1) + "  " + page.choices().get(i)),
					b -> choose(choice))
					.bounds(left + 12 + (i % 2) * (buttonWidth + 8),
							top() + 112 + (i / 2) * 24, buttonWidth, 20)
					.build();
			choices.add(button);
			addRenderableWidget(button);
		}
	}

	private void choose(int choice) {
		// After a choice is sent, choices 0..2 are ignored, while leaving and choice 3 still go
		// through.
		if (sent && choice >= 0 && choice != 3) {
			return;
		}
		// If the channel can't send, nothing is marked sent, but leaving and choice 3 still close
		// the screen.
		if (ClientPlayNetworking.canSend(DialogueChoicePayload.TYPE)) {
			sent = true;
			ClientPlayNetworking.send(new DialogueChoicePayload(page.token(), choice));
		}
		if (choice < 0 || choice == 3) {
			// The token is marked closed before closing so a repeat of this page is refused by
			// receive().
			closed = Math.max(closed, page.token());
			minecraft.gui.setScreen(null);
		}
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		if (event.key() == GLFW.GLFW_KEY_ESCAPE) {
			choose(-1);
			return true;
		}
		if (event.key() == GLFW.GLFW_KEY_SPACE || event.key() == GLFW.GLFW_KEY_Z) {
			// The first press finishes the reveal; later presses advance six lines while more
			// remain, wrapping at the same width the renderer uses.
			if (shown < page.text().length()) {
				shown = page.text().length();
			} else if (lineOffset + 6 < font
					.split(Component.literal("* " + page.text()), panelWidth() - 100).size()) {
				lineOffset += 6;
			}
			return true;
		}
		if (event.key() >= GLFW.GLFW_KEY_1 && event.key() <= GLFW.GLFW_KEY_4) {
			// Keys 1..4 map to choices 0..3.
			choose(event.key() - GLFW.GLFW_KEY_1);
			return true;
		}
		return super.keyPressed(event);
	}

	@Override
	public void onClose() {
		// Routing through choose(-1) makes any close also tell the server the player left.
		choose(-1);
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	@Override
	public void tick() {
		// Reveals three characters per tick.
		shown = Math.min(page.text().length(), shown + 3);
		if ((minecraft == null || minecraft.level != world
				|| minecraft.player == null || !minecraft.player.isAlive())
				&& minecraft != null) {
			minecraft.gui.setScreen(null);
		}
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {
		int w = panelWidth();
		int x = (width - w) / 2;
		int y = top();
		RetroUi.box(g, x, y, w, 164, 0xFFFFFFFF);
		g.text(font, page.name(), x + 82, y + 12, 0xFFFFFF3B);
		g.text(font, "SPACE: reveal / next  |  1\u20134: choose  |  ESC: leave",
				x + 12, y + 98, 0xFFB8B4C7);
		g.outline(x + 10, y + 14, 62, 74, 0xFF81739B);
		g.pose().pushMatrix();
		g.pose().translate(x + 14, y + 25).scale(3.0F);
		g.item(AdventureItems.soul(page.role()), 0, 0);
		g.pose().popMatrix();
		int lineY = y + 29;
		int row = 0;
		// Only the revealed prefix is wrapped, so the line count grows as the text appears.
		List<FormattedCharSequence> lines =
				font.split(Component.literal("* " + page.text()
						.substring(0, Math.min(shown, page.text().length()))), w - 100);
		for (FormattedCharSequence line : lines) {
			if (row++ < lineOffset) {
				continue;
			}
			// Rows start at y + 29 and step by 10, so at most six fit before y + 88, matching the
			// six-line paging.
			if (lineY > y + 88) {
				break;
			}
			g.text(font, line, x + 82, lineY, 0xFFF7F4EB);
			lineY += 10;
		}
		if (lines.size() > lineOffset + 6) {
			g.text(font, "\u25bc SPACE", x + w - 64, y + 86, 0xFFFFDF78);
		}
		for (Button button : choices) {
			// && binds tighter than ||, so a button is selected when focused or when the mouse
			// lies inside its bounds.
			boolean selected = button.isFocused() || mouseX >= button.getX()
					&& mouseY >= button.getY() && mouseX < button.getX() + button.getWidth()
					&& mouseY < button.getY() + button.getHeight();
			int color = selected ? 0xFFFFFF3B : 0xFFFF9630;
			RetroUi.box(g, button.getX(), button.getY(), button.getWidth(), button.getHeight(), color);
			if (selected) {
				RetroUi.heart(g, button.getX() + 5, button.getY() + 7, 0xFFFF344F);
			}
			// The label is trimmed to leave room for the heart drawn to its left.
			String label = font.plainSubstrByWidth(button.getMessage().getString(), button.getWidth() - 23);
			g.text(font, label, button.getX() + 17, button.getY() + 6, color, false);
		}
	}
}
