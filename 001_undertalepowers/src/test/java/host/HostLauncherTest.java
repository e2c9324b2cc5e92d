package host;

import com.quavano.undertalepowers.mixin.DisplayAnimationAccess;
import java.nio.file.Path;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntityTypes;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** The host loads the mod with its mixins, runs typed lines and keeps saved data over a restart. */
class HostLauncherTest {
    @TempDir
    Path world;

    @Test
    void roleSurvivesRestartAndMixinsAreApplied() {
        Host host = new Host(world).start();
        try {
            assertTrue(host.run("/chara").contains("[chat Dev] You are now Chara."));
            assertTrue(host.run("inv").contains("\"Red Soul\""));
            host.run("restart");
            assertTrue(host.run("/chara").contains("You already have this role."));
            Display display = EntityTypes.ITEM_DISPLAY.create(host.server().overworld(), null);
            assertInstanceOf(DisplayAnimationAccess.class, display);
        } finally {
            host.stop();
        }
    }
}
