package com.daldelin.furniture.util;

/**
 * Упаковка ключей для сетов, карт и корзин.
 *
 * packBlock: x и z по 26 бит (x в битах 38..63, z в битах 12..37), y в младших 12 битах;
 * blockX/blockY/blockZ распаковывают координаты со знаком.
 *
 * chunkKey кладёт по int-половинке в каждую половину long; mixKey/unmixKey — обратимое
 * мультипликативное перемешивание ключа.
 */
public final class FurnitureKeys {
    private static final long KEY_MIX = 0x9E3779B97F4A7C15L;

    /** Мультипликативный инверс {@link #KEY_MIX} по модулю 2^64. */
    private static final long KEY_UNMIX = 0xF1DE83E19937733DL;

    private FurnitureKeys() {
    }

    public static long packBlock(int x, int y, int z) {
        // x and z keep 26 bits each (-33554432..33554431) and y keeps 12 bits (-2048..2047);
        // values outside these ranges wrap silently.
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }

    public static int blockX(long packed) {
        return (int) (packed >> 38);
    }

    public static int blockY(long packed) {
        // Shifting left then arithmetically right sign-extends the 12-bit y, so stored 0xFFF reads
        // back as -1.
        return (int) (packed << 52 >> 52);
    }

    public static int blockZ(long packed) {
        // The left shift drops the x bits, and the right shift sign-extends z.
        return (int) (packed << 26 >> 38);
    }

    public static long chunkKey(int chunkX, int chunkZ) {
        // Masking keeps a negative chunkZ from filling the high half with ones and overwriting
        // chunkX.
        return ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
    }

    public static long chunkKeyOfBlock(int blockX, int blockZ) {
        // The arithmetic shift floors, so block -1 lands in chunk -1, not 0.
        return chunkKey(blockX >> 4, blockZ >> 4);
    }

    public static int chunkKeyX(long chunkKey) {
        return (int) (chunkKey >> 32);
    }

    public static int chunkKeyZ(long chunkKey) {
        return (int) chunkKey;
    }

    /**
     * Перемешивание 64-битного ключа умножением на нечётную константу; обратимо через
     * {@link #unmixKey(long)}.
     */
    public static long mixKey(long key) {
        return key * KEY_MIX;
    }

    /** Обратная к {@link #mixKey(long)} операция. */
    public static long unmixKey(long mixed) {
        return mixed * KEY_UNMIX;
    }
}
