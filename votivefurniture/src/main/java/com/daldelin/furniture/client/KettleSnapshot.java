/*
 * Builds a kettle view either from a binary payload (decode, protocol 1 or 2) or from a legacy
 * marker title parsed through KitchenGui's marker codepoint, status lines and ARROW progress. Both
 * paths fill the same record, and values a source lacks are derived from the rest. The state
 * string then drives the Russian heading and process text.
 */
package com.daldelin.furniture.client;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Locale;

import net.minecraft.class_2561;

/**
 * Immutable view of a kettle's state. Decodes the protocol v2 layout and the
 * older v1 layout.
 */
public record KettleSnapshot(String state, String displayName, int liquidRgb, int level,
        boolean externalHeat, boolean hot, int progress, int remainingSeconds,
        boolean ingredientsLocked, boolean waterActionAvailable, boolean drainAvailable,
        int temperature, boolean hasIngredients) {
    public static final int PROTOCOL = 2;
    /**
     * 255 lies outside the clamped 0..100 range, so it can mark "no progress" without clashing
     * with a real percentage.
     */
    public static final int NO_PROGRESS = 0xFF;
    public static final int WATER_RGB = 0x3A6480;

    public static KettleSnapshot decode(byte[] data) throws IOException {
        // Lengths outside 14..2048 are rejected before any read; a payload inside that range that
        // is still too short fails later with an EOFException from DataInputStream.
        if (data == null || data.length < 14 || data.length > 2048) {
            throw new IOException("invalid kettle snapshot size");
        }
        try (var in = new DataInputStream(new ByteArrayInputStream(data))) {
            int protocol = in.readUnsignedByte();
            if (protocol != 2 && protocol != 1) {
                throw new IOException("protocol mismatch");
            }
            // Oversized strings throw instead of being truncated, so a malformed payload never
            // yields a partial snapshot.
            String  state            = bounded(in.readUTF(), 24);
            String  displayName      = bounded(in.readUTF(), 128);
            // The mask drops the top byte, so 0xFF3A6480 becomes 0x3A6480.
            int     liquidRgb        = in.readInt() & 0x00FFFFFF;
            int     level            = clamp(in.readUnsignedByte(), 0, 3);
            boolean externalHeat     = in.readBoolean();
            boolean hot              = in.readBoolean();
            int     progress         = in.readUnsignedByte();
            // Unsigned bytes range 0..255; 255 stays as the sentinel and 101..254 clamp to 100.
            if (progress != NO_PROGRESS) progress = clamp(progress, 0, 100);
            int     remainingSeconds = clamp(in.readInt(), 0, 86_400);
            boolean ingredientsLocked = in.readBoolean();
            boolean waterActionAvailable = in.readBoolean();
            boolean drainAvailable   = in.readBoolean();
            // Version 1 carries no temperature byte: a hot kettle gives 100, otherwise the
            // progress percentage, or 0 with no progress (not hot, progress 40 gives 40).
            int     temperature      = protocol >= 2 ? clamp(in.readUnsignedByte(), 0, 100)
                : hot ? 100 : progress == NO_PROGRESS ? 0 : progress;
            // Version 1 infers ingredients from the states mix, mixwater and brewing.
            boolean hasIngredients   = protocol >= 2 ? in.readBoolean() : mixtureState(state);
            return new KettleSnapshot(state, displayName, liquidRgb, level, externalHeat,
                hot, progress, remainingSeconds, ingredientsLocked, waterActionAvailable,
                drainAvailable, temperature, hasIngredients);
        }
    }

    /** Builds a snapshot from a legacy marker title and its status lines. */
    public static KettleSnapshot fromTitle(class_2561 title) {
        int cp = KitchenGui.markerCodepoint(title);
        // The offset from 0xF000 keeps the level from bit 2 up and external heat in bit 1: 0xF00E
        // has offset 14, so level 14/4=3 and heat (14/2)%2=1. Codepoints outside the kettle range
        // give level 0 and no heat.
        int encodedLevel = cp >= 0xF000 && cp < 0xF100 ? clamp((cp - 0xF000) / 4, 0, 3) : 0;
        boolean externalHeat = cp >= 0xF000 && cp < 0xF100 && ((cp - 0xF000) / 2) % 2 == 1;
        String[] lines = KitchenGui.statusLines(title);
        // The second status line holds the status text; without it the state falls back to water
        // or empty by level.
        String status = lines.length > 1 ? lines[1] : "";
        String lower = status.toLowerCase(Locale.ROOT);
        // The first matching keyword wins, so an earlier check takes precedence over later ones.
        String state = lower.contains("завар") ? "brewing"
            : lower.contains("подогрев") ? "reheating"
            : lower.contains("нагрев") ? "heating"
            : lower.contains("кипит") ? "boiling"
            : lower.contains("горяч") ? "ready"
            : encodedLevel > 0 ? "water" : "empty";
        boolean hot = lower.contains("кипит") || lower.contains("горяч") || lower.contains("завар");
        float oldProgress = KitchenGui.arrowFraction(title);
        // -1 from arrowFraction maps to NO_PROGRESS; 0.375 rounds to 38.
        int progress = oldProgress < 0 ? NO_PROGRESS : Math.round(oldProgress * 100f);
        // A title gives no drink name, colour or timer. Ingredients lock only when ready, the
        // water action is offered except while brewing or ready, and draining needs a level above
        // zero.
        return new KettleSnapshot(state, "", WATER_RGB, encodedLevel, externalHeat, hot,
            progress, 0, state.equals("ready"), !state.equals("brewing") && !state.equals("ready"),
            encodedLevel > 0, hot ? 100 : progress == NO_PROGRESS ? 0 : progress,
            mixtureState(state));
    }

    private static boolean mixtureState(String state) {
        return state.equals("mix") || state.equals("mixwater") || state.equals("brewing");
    }

    public boolean hasProgress() { return progress != NO_PROGRESS; }
    public float progressFraction() { return hasProgress() ? progress / 100f : 0f; }
    public boolean hasDrink() { return !displayName.isBlank(); }
    /**
     * Brewing can start only with ingredients present and not yet locked.
     */
    public boolean brewingReady() { return hasIngredients && !ingredientsLocked; }

    public String heading() {
        // A non-blank drink name overrides every state heading.
        if (!displayName.isBlank()) return displayName;
        return switch (state) {
            case "water" -> "Холодная вода";
            case "heating" -> "Нагрев воды";
            case "boiling" -> "Кипяток";
            case "mix" -> "Смесь добавлена";
            case "mixwater" -> "Смесь с водой";
            case "brewing" -> "Заваривание";
            case "ready" -> "Напиток готов";
            case "cool" -> "Напиток остыл";
            case "reheating" -> "Подогрев напитка";
            case "strange" -> "Странный настой";
            default -> "Чайник пуст";
        };
    }

    public String processLabel() {
        String action = switch (state) {
            case "water" -> externalHeat ? "Чайник нагревается" : "Поставьте чайник на огонь";
            case "heating" -> "Нагрев";
            case "boiling" -> "Вода вскипела";
            case "mix" -> "Налейте воду";
            case "mixwater" -> hot ? "Заваривание скоро начнётся"
                : externalHeat ? "Смесь нагревается" : "Поставьте чайник на огонь";
            case "brewing" -> "Заваривание";
            case "ready", "strange" -> hot ? "Готово, напиток горячий" : "Готово";
            case "reheating" -> "Подогрев";
            case "cool" -> "Напиток остыл";
            default -> "Добавьте воду и...";
        };
        // The countdown is appended only for timed states and only while seconds remain.
        if (remainingSeconds > 0 && (state.equals("heating") || state.equals("brewing") || state.equals("reheating"))) {
            return action + ": " + formatTime(remainingSeconds);
        }
        return action;
    }

    private static String formatTime(int s) {
        // Hours drop the seconds: 3725 gives "1ч 2м", and 125 gives "2м 5с".
        if (s >= 3600) return (s / 3600) + "ч " + ((s % 3600) / 60) + "м";
        if (s >= 60)   return (s / 60) + "м " + (s % 60) + "с";
        return s + "с";
    }

    private static String bounded(String value, int max) throws IOException {
        if (value.length() > max) throw new IOException("oversized kettle string");
        return value;
    }
    private static int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }
}
