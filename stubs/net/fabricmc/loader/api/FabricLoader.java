// Stand-in for Fabric Loader's FabricLoader: game dir (-Dfabric.gameDir read at each call, else ./run) and three known mods.
package net.fabricmc.loader.api;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import net.fabricmc.loader.api.metadata.ModMetadata;

public interface FabricLoader {
    static FabricLoader getInstance() { return Impl.INSTANCE; }

    Optional<ModContainer> getModContainer(String id);
    Path getGameDir();

    final class Impl implements FabricLoader {
        static final Impl INSTANCE = new Impl();

        @Override
        public Optional<ModContainer> getModContainer(String id) {
            // Fixed answers for three ids and empty for any other, unlike Fabric Loader, which
            // answers for every loaded mod from its metadata.
            String v = switch (id) {
                case "renvivex" -> modVersion();
                case "minecraft" -> "1.21.5";
                case "fabric-api" -> "0.128.0";
                default -> null;
            };
            if (v == null) return Optional.empty();
            Version version = () -> v;
            ModMetadata meta = new ModMetadata() {
                @Override public Version getVersion() { return version; }
            };
            return Optional.of(() -> meta);
        }

        @Override public Path getGameDir() { return Paths.get(System.getProperty("fabric.gameDir", "./run")).toAbsolutePath().normalize(); }

        /** The "version" of fabric.mod.json on the classpath, else "dev". */
        private static String modVersion() {
            try (InputStream in = FabricLoader.class.getClassLoader().getResourceAsStream("fabric.mod.json")) {
                if (in == null) return "dev";
                JsonObject o = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                String v = o.has("version") ? o.get("version").getAsString() : "";
                return v.isBlank() || v.contains("${") ? "dev" : v;
            } catch (Exception e) {
                return "dev";
            }
        }
    }
}
