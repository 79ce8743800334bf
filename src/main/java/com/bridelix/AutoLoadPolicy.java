/*
 * Decides what to load at startup and returns a Decision whose profile name is never null. On a
 * new instance with the new-instance option set, it uses the chosen profile, or defaultProfile
 * when that is blank. If both are blank, or in any other case, auto-load with global options
 * present gives DEFAULT_OPTIONS, and everything else gives NONE.
 */
package com.bridelix;

import java.util.Objects;

final class AutoLoadPolicy
{
    enum Source
    {
        NONE,
        NEW_INSTANCE_PROFILE,
        DEFAULT_OPTIONS
    }

    record Decision(Source source, String profileName)
    {
        Decision
        {
            Objects.requireNonNull(source, "source");
            profileName = profileName == null ? "" : profileName;
        }
    }

    private AutoLoadPolicy()
    {
    }

    static Decision select(ModSettings settings, boolean newInstance, boolean hasGlobalOptions, String defaultProfile)
    {
        Objects.requireNonNull(settings, "settings");
        if (newInstance && settings.isAutoLoadOnNewInstance())
        {
            String selected = settings.getAutoLoadProfileName();
            if (selected == null || selected.isBlank())
            {
                selected = defaultProfile;
            }
            if (selected != null && !selected.isBlank())
            {
                return new Decision(Source.NEW_INSTANCE_PROFILE, selected);
            }
        }

        if (settings.isAutoLoad() && hasGlobalOptions)
        {
            return new Decision(Source.DEFAULT_OPTIONS, "");
        }

        return new Decision(Source.NONE, "");
    }
}
