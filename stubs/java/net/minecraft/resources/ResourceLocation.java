package net.minecraft.resources;

/** Stand-in for Minecraft's ResourceLocation: a namespace and a path, checked as the game checks them. */
public final class ResourceLocation {
    private final String namespace;
    private final String path;

    private ResourceLocation(String namespace, String path) {
        if (!namespace.matches("[a-z0-9_.-]+") || !path.matches("[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("Non [a-z0-9_.-] character in location: " + namespace + ":" + path);
        }
        this.namespace = namespace;
        this.path = path;
    }

    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) {
        return new ResourceLocation(namespace, path);
    }

    public String getNamespace() {
        return namespace;
    }

    public String getPath() {
        return path;
    }

    /**
     * With no equals or hashCode, two locations with the same text are different map keys here,
     * unlike the game's.
     */
    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
