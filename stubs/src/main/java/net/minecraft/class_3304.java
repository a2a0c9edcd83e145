// Stand-in for Minecraft 1.21.1's net.minecraft.resource.ReloadableResourceManagerImpl (intermediary class_3304):
// a resource manager over an ordered list of packs (the mod's own first, then resource packs).
package net.minecraft;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;

/** Stand-in for ReloadableResourceManagerImpl. */
public class class_3304 implements class_3300 {
    private final class_3264 type;
    private final List<class_3262> packs;

    public class_3304(class_3264 type, List<class_3262> packs) {
        this.type = type;
        this.packs = List.copyOf(packs);
    }

    private String path(class_2960 id) { return type.method_14413() + "/" + id.method_12836() + "/" + id.method_12832(); }

    private static boolean exists(class_3262 pack, String path) {
        try (InputStream in = pack.openFile(path)) {
            return in != null;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public Optional<class_3298> method_14486(class_2960 id) { // getResource
        String p = path(id);
        for (int i = packs.size() - 1; i >= 0; i--)
            if (exists(packs.get(i), p)) return Optional.of(new class_3298(packs.get(i), p));
        return Optional.empty();
    }

    @Override
    public List<class_3298> method_14489(class_2960 id) { // getAllResources
        String p = path(id);
        List<class_3298> out = new ArrayList<>();
        for (class_3262 pack : packs) if (exists(pack, p)) out.add(new class_3298(pack, p));
        return out;
    }

    @Override
    public Map<class_2960, class_3298> method_14488(String startingPath, Predicate<class_2960> allowed) { // findResources
        Map<class_2960, class_3298> out = new TreeMap<>();
        for (class_3262 pack : packs)
            for (String ns : pack.namespaces(type)) {
                String base = type.method_14413() + "/" + ns + "/";
                for (String file : pack.list(base + startingPath)) {
                    class_2960 id = class_2960.method_12829(ns + ":" + file.substring(base.length()));
                    if (id != null && allowed.test(id)) out.put(id, new class_3298(pack, file));
                }
            }
        return out;
    }

    @Override
    public Set<String> method_14487() { // getAllNamespaces
        Set<String> out = new LinkedHashSet<>();
        for (class_3262 pack : packs) out.addAll(pack.namespaces(type));
        return out;
    }

    /** Stand-in only: the packs, in order. */
    public List<class_3262> packs() { return packs; }
}
