// Stand-in for Fabric Loader's Mixin bootstrap: a java agent applying the mod's Mixin configs with the real Mixin library.
package host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.llamalad7.mixinextras.MixinExtrasBootstrap;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.List;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

// Agent argument "server" leaves out the client configs and client mixins; anything else runs both sides.
public final class MixinAgent {
    private static final String[] SKIPPED = {"java/", "javax/", "jdk/", "sun/", "com/sun/", "org/spongepowered/",
            "org/objectweb/asm/", "com/llamalad7/mixinextras/", "host/"};
    private static IMixinTransformer transformer;

    private MixinAgent() {}

    public static void agentmain(String args, Instrumentation inst) {
        premain(args, inst);
    }

    public static synchronized void premain(String args, Instrumentation inst) {
        if (transformer != null) return;
        boolean client = !"server".equals(args);
        System.setProperty("mixin.service", HostMixinService.class.getName());
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(client ? MixinEnvironment.Side.CLIENT : MixinEnvironment.Side.SERVER);
        HostMixinService service = (HostMixinService) MixinService.getService();
        transformer = service.createTransformer();
        MixinExtrasBootstrap.init();
        addModConfigs(client);
        service.gotoDefaultPhase();
        inst.addTransformer(new Transformer());
    }

    public static boolean active() {
        return transformer != null;
    }

    // Adds each Mixin config named in the "mixins" array of fabric.mod.json on the class path: plain names, and
    // {"config": name, "environment": side} objects whose side is "*" or, with the client, "client".
    public static List<String> addModConfigs(boolean client) {
        List<String> added = new ArrayList<>();
        // Only the first fabric.mod.json that this class loader finds is read, so the Mixin
        // configs of any other mod on the class path are never added, unlike Fabric Loader, which
        // adds the configs of every loaded mod.
        try (InputStream in = MixinAgent.class.getClassLoader().getResourceAsStream("fabric.mod.json")) {
            if (in == null) throw new IllegalStateException("fabric.mod.json is not on the class path");
            JsonObject mod = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            if (!mod.has("mixins")) return added;
            for (JsonElement entry : mod.getAsJsonArray("mixins")) {
                String name;
                if (entry.isJsonObject()) {
                    JsonObject o = entry.getAsJsonObject();
                    String env = o.has("environment") ? o.get("environment").getAsString() : "*";
                    if (!env.equals("*") && !(client && env.equals("client")) && !(!client && env.equals("server"))) continue;
                    name = o.get("config").getAsString();
                } else {
                    name = entry.getAsString();
                }
                Mixins.addConfiguration(name);
                added.add(name);
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException("cannot read fabric.mod.json", e);
        }
        return added;
    }

    private static final class Transformer implements ClassFileTransformer {
        @Override
        public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
            if (loader == null || name == null || redefined != null) return null;
            for (String prefix : SKIPPED) if (name.startsWith(prefix)) return null;
            try {
                String dotted = name.replace('/', '.');
                byte[] out = transformer.transformClassBytes(dotted, dotted, bytes);
                return out == bytes ? null : out;
            } catch (Throwable t) {
                // The JVM would swallow this and load the untransformed class: stop at once instead.
                System.err.println("[mixin] failed to transform " + name);
                t.printStackTrace();
                Runtime.getRuntime().halt(1);
                return null;
            }
        }
    }
}
