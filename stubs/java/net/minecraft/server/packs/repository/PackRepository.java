package net.minecraft.server.packs.repository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Stand-in for Minecraft's PackRepository: holds the ids of the selected resource packs. */
public class PackRepository {
    private List<String> selected = new ArrayList<>();

    public void setSelected(Collection<String> ids) {
        selected = new ArrayList<>(ids);
    }

    public List<String> getSelectedIds() {
        return selected;
    }
}
