package standin;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * The stand-in client's launcher, doing the loader's part of starting a NeoForge client: it reads
 * each META-INF/neoforge.mods.toml on the class path, applies the mixin configs listed there with
 * the real Mixin, finds the class annotated @Mod for each mod id, and hands them to the stand-in
 * game (net.minecraft.client.main.Main), whose classes and the mods' are loaded through a class
 * loader that weaves the mixins.
 *
 * <p>Arguments: --gameDir DIR (default run), --width and --height of the GUI-scaled window
 * (default 427x240). Typed input comes from standard input.
 */
public final class Launcher {
    private static final String MOD_ANNOTATION = "Lnet/neoforged/fml/common/Mod;";
    private static IMixinTransformer transformer;

    private Launcher() {
    }

    public static void main(String[] args) throws Exception {
        run(args, System.in);
    }

    public static void run(String[] args, InputStream input) throws Exception {
        Path gameDir = Path.of("run");
        int width = 427;
        int height = 240;
        // Arguments are read as flag and value pairs, so a trailing flag without a value is
        // skipped, and any unknown flag throws.
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--gameDir" -> gameDir = Path.of(args[i + 1]);
                case "--width" -> width = Integer.parseInt(args[i + 1]);
                case "--height" -> height = Integer.parseInt(args[i + 1]);
                default -> throw new IllegalArgumentException("Unknown argument " + args[i]);
            }
        }
        Files.createDirectories(gameDir);
        ClassLoader parent = Launcher.class.getClassLoader();
        List<String> mixinConfigs = new ArrayList<>();
        List<String> modClasses = new ArrayList<>();
        // Each mods.toml the parent loader finds adds its mixin configs and one @Mod class for
        // each mods entry.
        for (URL modsToml : Collections.list(parent.getResources("META-INF/neoforge.mods.toml"))) {
            Config toml;
            try (Reader reader = new InputStreamReader(modsToml.openStream(), StandardCharsets.UTF_8)) {
                toml = new TomlParser().parse(reader);
            }
            List<Config> mixins = toml.getOrElse("mixins", List.of());
            mixins.forEach(mixin -> mixinConfigs.add(mixin.get("config")));
            List<Config> mods = toml.get("mods");
            for (Config mod : mods) {
                modClasses.add(findModClass(modsToml, mod.get("modId")));
            }
        }
        ClassLoader game = new TransformingClassLoader(parent, transformer(mixinConfigs));
        Thread.currentThread().setContextClassLoader(game);
        try {
            game.loadClass("net.minecraft.client.main.Main")
                .getMethod("run", Path.class, int.class, int.class, List.class, BufferedReader.class)
                .invoke(null, gameDir, width, height, modClasses,
                    new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8)));
        } finally {
            Thread.currentThread().setContextClassLoader(parent);
        }
    }

    /** Mixin starts once a process; each later start reuses the same transformer. */
    private static synchronized IMixinTransformer transformer(List<String> configs) {
        // Configs passed to any later call are ignored, because the transformer built on the first
        // call is returned.
        if (transformer == null) {
            MixinBootstrap.init();
            MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
            configs.forEach(Mixins::addConfiguration);
            transformer = MixinService.transformerFactory.createTransformer();
        }
        return transformer;
    }

    /** Scans the classes beside the mods.toml for the one annotated @Mod with this mod id. */
    private static String findModClass(URL modsToml, String modId) throws Exception {
        List<byte[]> classes = new ArrayList<>();
        if (modsToml.getProtocol().equals("jar")) {
            try (JarFile jar = ((JarURLConnection) modsToml.openConnection()).getJarFile()) {
                for (var entry : Collections.list(jar.entries())) {
                    if (entry.getName().endsWith(".class")) {
                        classes.add(jar.getInputStream(entry).readAllBytes());
                    }
                }
            }
        } else {
            // In a directory the file sits at META-INF/neoforge.mods.toml under the root, so two
            // getParent calls reach the root, and the whole tree below it is walked.
            Path root = Path.of(modsToml.toURI()).getParent().getParent();
            try (Stream<Path> files = Files.walk(root)) {
                for (Path file : files.filter(path -> path.toString().endsWith(".class")).toList()) {
                    classes.add(Files.readAllBytes(file));
                }
            }
        }
        for (byte[] bytes : classes) {
            String[] found = new String[1];
            ClassReader reader = new ClassReader(bytes);
            reader.accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                    return !MOD_ANNOTATION.equals(descriptor) ? null : new AnnotationVisitor(Opcodes.ASM9) {
                        @Override
                        public void visit(String name, Object value) {
                            // The dist element is never read, so a mod is picked on either side,
                            // while FML skips a @Mod whose dist excludes the running side.
                            if ("value".equals(name) && modId.equals(value)) {
                                found[0] = reader.getClassName().replace('/', '.');
                            }
                        }
                    };
                }
            }, ClassReader.SKIP_CODE);
            if (found[0] != null) {
                return found[0];
            }
        }
        throw new IllegalStateException("No @Mod class for mod id " + modId);
    }
}
