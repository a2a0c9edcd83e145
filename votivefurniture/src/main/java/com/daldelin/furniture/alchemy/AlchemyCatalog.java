/*
 * Turns server packets into chunks of an alchemy recipe catalogue and assembles the chunks of one
 * revision into an immutable snapshot. The snapshot maps each profile id to its substances and
 * their unit amounts. decode validates the JSON strictly and reports every malformed field as an
 * IOException. accept collects chunks into one slot per index and ignores revisions older than the
 * current or pending one. It starts over on a newer revision or when the series outlives its TTL.
 * Once every slot is filled, the parts are merged in index order into a new snapshot. A denied
 * chunk clears the catalogue, and an inconsistent series clears it and throws.
 */
package com.daldelin.furniture.alchemy;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Клиентский кэш каталога рецептов алхимии, который сервер присылает сериями
 * JSON-чанков одной ревизии.
 */
public final class AlchemyCatalog {

    /**
     * MAX_PACKET_BYTES limits the raw packet size and MAX_CHUNKS limits chunkCount. MAX_PROFILES
     * applies both to one packet and to the assembled series. MAX_PROFILE_UNITS caps each amount
     * and each profile's total.
     */
    public static final int MAX_PACKET_BYTES = 28_000;
    public static final int MAX_CHUNKS = 16;
    public static final int MAX_PROFILES = 1024;
    public static final int MAX_PROFILE_UNITS = 64;
    /** Чанки одной ревизии должны прийти в пределах этого окна — иначе серию бросаем. */
    private static final long ASSEMBLY_TTL_MS = 15_000L;

    /**
     * Применённый каталог. {@code revision} — номер ревизии, {@code -1} — каталога нет.
     */
    public record Snapshot(long revision, boolean allowed, Map<String, Map<String, Integer>> profiles) {
        public static Snapshot empty() { return new Snapshot(-1, false, Map.of()); }
    }

    public record Chunk(long revision, boolean allowed, int index, int count,
                        Map<String, Map<String, Integer>> profiles) {}

    /**
     * A null pending array with pendingRevision -1 means no series is in progress. pendingSince
     * holds the arrival time of the series' first chunk.
     */
    private Snapshot current = Snapshot.empty();
    private long pendingRevision = -1;
    private long pendingSince = 0;
    /**
     * Holds one slot per chunk index; a slot stays null until that chunk arrives.
     */
    private Map<String, Map<String, Integer>>[] pending;

    public Snapshot snapshot() { return current; }

    public void clear() {
        current = Snapshot.empty();
        clearPending();
    }

    private void clearPending() {
        pending = null;
        pendingRevision = -1;
        pendingSince = 0;
    }

    /**
     * Собирает серию чанков. {@code true} — каталог полон и применён, либо доступ
     * запрещён и каталог сброшен. Противоречивая серия сбрасывает всё и
     * завершается {@link IOException}.
     */
    public boolean accept(Chunk chunk, long nowMs) throws IOException {
        // Denial clears both the applied catalogue and any pending series, whatever the revision.
        if (!chunk.allowed()) {
            clear();
            return true;
        }
        // A chunk with the same revision as the applied catalogue passes, so a resent revision can
        // be assembled again.
        if (chunk.revision() < current.revision()) return false; // старая серия после новой
        // The TTL runs from the first chunk, not the latest. For example, a series started at 1000
        // ms that gets a chunk at 16_500 ms is 15_500 ms old, over 15_000, so it is dropped and
        // that chunk starts a fresh series.
        if (pending != null && (nowMs - pendingSince) > ASSEMBLY_TTL_MS) clearPending();
        // A chunk older than the series in progress is ignored, and the partial series is kept.
        if (pending != null && chunk.revision() < pendingRevision) return false;
        // A first chunk, or one with a newer revision, discards any partial series and allocates
        // fresh slots.
        if (pending == null || pendingRevision != chunk.revision()) {
            pendingRevision = chunk.revision();
            pendingSince = nowMs;
            pending = new Map[chunk.count()];
        }
        // Only reachable while continuing the same revision, where a different count means the
        // series contradicts itself.
        if (pending.length != chunk.count()) throw invalid("chunk count changed");
        Map<String, Map<String, Integer>> previous = pending[chunk.index()];
        // An identical resend of a chunk is accepted, but different content under an index already
        // filled is an error.
        if (previous != null && !previous.equals(chunk.profiles())) throw invalid("conflicting duplicate chunk");
        pending[chunk.index()] = chunk.profiles();

        // Profiles are counted over the parts received so far, before checking completeness, so an
        // oversized series fails as soon as it crosses 1024. For example, three chunks of 400 fail
        // on the third.
        int total = 0;
        for (Map<String, Map<String, Integer>> part : pending) if (part != null) total += part.size();
        if (total > MAX_PROFILES) throw invalid("too many profiles");
        // Any empty slot means the series is not yet complete.
        for (Map<String, Map<String, Integer>> part : pending) if (part == null) return false;

        Map<String, Map<String, Integer>> profiles = new LinkedHashMap<>();
        for (Map<String, Map<String, Integer>> part : pending) {
            for (Map.Entry<String, Map<String, Integer>> entry : part.entrySet()) {
                // decode already rejects duplicates inside one chunk; here the same id appearing
                // in two different chunks fails.
                if (profiles.putIfAbsent(entry.getKey(), entry.getValue()) != null) {
                    throw invalid("duplicate profile");
                }
            }
        }
        current = new Snapshot(pendingRevision, true, Collections.unmodifiableMap(profiles));
        clearPending();
        return true;
    }

    private IOException invalid(String reason) {
        // Every failure also drops the applied catalogue, not just the series in progress.
        clear();
        return new IOException("Alchemy catalogue: " + reason);
    }

    /** Декодирует и проверяет один пакет; невалидный — {@link IOException}, не NPE. */
    public static Chunk decode(byte[] bytes) throws IOException {
        // Size is checked on the raw bytes before any parsing.
        if (bytes == null || bytes.length == 0 || bytes.length > MAX_PACKET_BYTES) {
            throw new IOException("Alchemy catalogue packet size");
        }
        try {
            JsonObject root = JsonParser.parseString(
                    new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
            // Only version 1 is accepted; any other integer is rejected.
            if (integer(root.get("version")) != 1) throw new IllegalArgumentException("version");
            JsonElement access = root.get("allowed");
            if (access == null || !access.isJsonPrimitive()
                    || !access.getAsJsonPrimitive().isBoolean()) {
                throw new IllegalArgumentException("allowed");
            }
            // A denied packet returns at once with placeholder revision 0 and count 1; no other
            // fields are read.
            if (!access.getAsBoolean()) return new Chunk(0, false, 0, 1, Map.of());
            long revision = exactLong(root.get("revision"));
            if (revision < 0) throw new IllegalArgumentException("revision");
            int index = integer(root.get("chunkIndex"));
            int count = integer(root.get("chunkCount"));
            if (count < 1 || count > MAX_CHUNKS || index < 0 || index >= count) {
                throw new IllegalArgumentException("chunk index");
            }
            if (!root.has("profiles") || !root.get("profiles").isJsonArray()) {
                throw new IllegalArgumentException("profiles");
            }
            JsonArray array = root.getAsJsonArray("profiles");
            if (array.size() > MAX_PROFILES) throw new IllegalArgumentException("profile count");

            Map<String, Map<String, Integer>> profiles = new LinkedHashMap<>();
            for (JsonElement value : array) {
                // A non-object entry or a missing id throws a runtime exception, which the catch
                // below turns into an IOException.
                JsonObject profile = value.getAsJsonObject();
                String id = profile.get("id").getAsString();
                if (!validId(id)) throw new IllegalArgumentException("profile id");
                JsonObject composition = profile.getAsJsonObject("substances");
                // Each profile needs between 1 and 9 substances.
                if (composition == null || composition.size() == 0
                        || composition.size() > 9) {
                    throw new IllegalArgumentException("composition");
                }
                Map<String, Integer> units = new LinkedHashMap<>();
                int total = 0;
                for (Map.Entry<String, JsonElement> component : composition.entrySet()) {
                    if (!AlchemySubstances.known(component.getKey())) {
                        throw new IllegalArgumentException("substance");
                    }
                    int amount = integer(component.getValue());
                    // Each amount must be between 1 and 64, and the sum is checked separately. For
                    // example, {a:40, b:30} passes each entry but fails on the total of 70.
                    if (amount < 1 || amount > MAX_PROFILE_UNITS) {
                        throw new IllegalArgumentException("units");
                    }
                    total += amount;
                    units.put(component.getKey(), amount);
                }
                if (total > MAX_PROFILE_UNITS) throw new IllegalArgumentException("total units");
                if (profiles.putIfAbsent(id, Collections.unmodifiableMap(units)) != null) {
                    throw new IllegalArgumentException("duplicate profile");
                }
            }
            return new Chunk(revision, true, index, count, Collections.unmodifiableMap(profiles));
        } catch (RuntimeException malformed) {
            throw new IOException("Invalid alchemy catalogue: " + malformed.getMessage(), malformed);
        }
    }

    private static boolean validId(String id) {
        // An id is 1 to 128 ASCII letters, digits or one of _ - : . /
        if (id == null || id.isEmpty() || id.length() > 128) return false;
        for (int i = 0; i < id.length(); i++) {
            char c = id.charAt(i);
            if (!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '_' || c == '-' || c == ':' || c == '.' || c == '/')) return false;
        }
        return true;
    }

    private static int integer(JsonElement e) {
        long value = exactLong(e);
        // For example, 3_000_000_000 fits in a long but is rejected here.
        if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("integer range");
        }
        return (int) value;
    }

    /** Точное целое из JSON-числа; дробное или вне диапазона {@code long} — исключение. */
    private static long exactLong(JsonElement e) {
        if (e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) {
            throw new IllegalArgumentException("integer");
        }
        // A fraction of zero is accepted, so 2.0 yields 2, while 2.5 or a value beyond long throws
        // ArithmeticException.
        return e.getAsBigDecimal().longValueExact();
    }
}
