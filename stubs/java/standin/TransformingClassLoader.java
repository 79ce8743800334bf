package standin;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Part of the stand-in client: loads the game's and the mods' classes itself, passing their bytes
 * through the Mixin transformer; everything else (libraries, the JDK) comes from the parent.
 */
final class TransformingClassLoader extends ClassLoader {
    private static final String[] OWN = {
        "com.bridelix.", "net.minecraft.", "com.mojang.", "me.shedaniel.",
        "net.neoforged.neoforge.", "net.neoforged.fml.", "net.neoforged.api."
    };

    static {
        registerAsParallelCapable();
    }

    private final IMixinTransformer transformer;

    TransformingClassLoader(ClassLoader parent, IMixinTransformer transformer) {
        super("game", parent);
        this.transformer = transformer;
    }

    static boolean isGameClass(String name) {
        for (String prefix : OWN) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // Other names go to the parent, but game and mod classes are defined here, even though the
        // parent could load them, so that their bytes pass through the mixins.
        if (!isGameClass(name)) {
            return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                byte[] bytes = transformer.transformClassBytes(name, name, MixinService.readClass(getParent(), name));
                if (bytes == null) {
                    throw new ClassNotFoundException(name);
                }
                loaded = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) {
                resolveClass(loaded);
            }
            return loaded;
        }
    }
}
