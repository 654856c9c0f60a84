// Stand-in for NeoForge's FMLPaths (no registry serves NeoForge's loader): the game directory and its config folder.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""), CONFIGDIR("config");

    private static Path gameDir = Path.of("run");
    private final String relative;

    FMLPaths(String relative) { this.relative = relative; }

    /** Set by the loader (the console host) before mods are constructed. */
    public static void loadAbsolutePaths(Path rootPath) { gameDir = rootPath.toAbsolutePath(); }

    public Path get() { return relative.isEmpty() ? gameDir : gameDir.resolve(relative); }
}
