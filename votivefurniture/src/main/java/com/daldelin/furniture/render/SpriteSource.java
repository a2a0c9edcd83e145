package com.daldelin.furniture.render;

import com.daldelin.furniture.DaldelinFurnitureMod;

import java.io.InputStream;
import java.util.Optional;

import net.minecraft.class_1011;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;
import net.minecraft.class_3300;

/**
 * Читает PNG спрайта напрямую из менеджера ресурсов, в том числе файлы
 * под {@code optifine/}, которых нет в блок-атласе.
 */
final class SpriteSource {

    private SpriteSource() {}

    /** Первый кадр спрайта; null, если файла нет или чтение не удалось. */
    static class_1011 read(class_2960 sprite) {
        class_2960 source = pathOf(sprite);
        if (source == null) return null;
        Optional<class_3298> resource =
            class_310.method_1551().method_1478().method_14486(source);
        if (resource.isEmpty()) return null;
        // The stream closes even when decoding throws. Any failure is logged and returns null
        // instead of propagating.
        try (InputStream stream = resource.get().method_14482()) {
            return firstFrame(class_1011.method_4309(stream));
        } catch (Exception error) {
            DaldelinFurnitureMod.LOGGER.warn("[sprite] не удалось прочитать {}: {}",
                source, error.toString());
            return null;
        }
    }

    static class_2960 pathOf(class_2960 sprite) {
        if (sprite == null) return null;
        String path = sprite.method_12832();
        class_2960 plain = class_2960.method_60655(sprite.method_12836(), path + ".png");
        class_2960 textures = class_2960.method_60655(sprite.method_12836(), "textures/" + path + ".png");
        // Пути optifine/ сначала ищутся как есть, остальные — сначала под textures/.
        boolean citFirst = path.startsWith("optifine/");
        class_2960 first = citFirst ? plain : textures;
        class_2960 second = citFirst ? textures : plain;
        class_3300 resources = class_310.method_1551().method_1478();
        // When both paths exist, the preferred one wins; when neither exists, null tells read the
        // file is missing.
        if (resources.method_14486(first).isPresent()) return first;
        if (resources.method_14486(second).isPresent()) return second;
        return null;
    }

    /** Картинка выше, чем шире, считается вертикальной лентой кадров анимации:
     *  берётся верхний квадратный кадр, исходная картинка закрывается. */
    static class_1011 firstFrame(class_1011 image) {
        int w = image.method_4307();
        int h = image.method_4323();
        // A square or wider image is returned as is. A 16×64 strip yields its top 16×16 frame.
        if (h <= w) return image;
        class_1011 frame = new class_1011(w, w, false);
        for (int y = 0; y < w; y++)
            for (int x = 0; x < w; x++)
                frame.method_4305(x, y, image.method_4315(x, y));
        // After a strip is cut, the passed image is closed and must not be used again.
        image.close();
        return frame;
    }
}
