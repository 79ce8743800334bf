package net.minecraft.network.chat;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;

/**
 * Stand-in for Minecraft's mutable component. Translation keys resolve through every
 * assets/NAMESPACE/lang/en_us.json on the classpath; a missing key shows as itself.
 */
public class MutableComponent implements Component {
    private static Map<String, String> language;

    private final String literal;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    public MutableComponent append(String text) {
        return append(Component.literal(text));
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    /** The stand-in client prints text without its colours. */
    public MutableComponent withStyle(ChatFormatting format) {
        return this;
    }

    @Override
    public String getString() {
        StringBuilder text = new StringBuilder(literal != null ? literal : translate());
        for (Component sibling : siblings) {
            text.append(sibling.getString());
        }
        return text.toString();
    }

    private String translate() {
        // Only en_us entries are ever loaded, so the selected language is ignored here, while the
        // game looks keys up in the chosen language first.
        String format = language().getOrDefault(key, key);
        StringBuilder out = new StringBuilder();
        int next = 0;
        for (int i = 0; i < format.length(); i++) {
            char c = format.charAt(i);
            // Only %s is filled, taking arguments in order; the game also reads positional forms
            // such as %1$s and the %% escape, which are copied here as plain text.
            if (c == '%' && i + 1 < format.length() && format.charAt(i + 1) == 's') {
                out.append(next < args.length ? argument(args[next++]) : "");
                i++;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    private static String argument(Object value) {
        return value instanceof Component component ? component.getString() : String.valueOf(value);
    }

    private static synchronized Map<String, String> language() {
        if (language == null) {
            Map<String, String> entries = new HashMap<>();
            try {
                Enumeration<URL> roots = MutableComponent.class.getClassLoader().getResources("assets");
                while (roots.hasMoreElements()) {
                    URL root = roots.nextElement();
                    if (root.getProtocol().equals("jar")) {
                        JarFile jar = ((JarURLConnection) root.openConnection()).getJarFile();
                        for (JarEntry entry : Collections.list(jar.entries())) {
                            // For a key found in several files, the file read last wins, following
                            // the order in which the class loader lists the roots.
                            if (entry.getName().matches("assets/[^/]+/lang/en_us\\.json")) {
                                read(jar.getInputStream(entry), entries);
                            }
                        }
                    } else {
                        try (Stream<Path> namespaces = Files.list(Path.of(root.toURI()))) {
                            for (Path file : namespaces.map(namespace -> namespace.resolve("lang/en_us.json")).toList()) {
                                if (Files.isRegularFile(file)) {
                                    read(Files.newInputStream(file), entries);
                                }
                            }
                        }
                    }
                }
            } catch (IOException | URISyntaxException e) {
                throw new IllegalStateException("Language files could not be read", e);
            }
            language = entries;
        }
        return language;
    }

    private static void read(InputStream input, Map<String, String> entries) throws IOException {
        try (Reader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
            JsonParser.parseReader(reader).getAsJsonObject().entrySet()
                .forEach(entry -> entries.put(entry.getKey(), entry.getValue().getAsString()));
        }
    }
}
