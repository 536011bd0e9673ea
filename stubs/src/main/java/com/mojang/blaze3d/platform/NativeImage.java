// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.platform.NativeImage: a decoded PNG image. The stand-in reads only
// the PNG header (its size); the pixels are never drawn.
package com.mojang.blaze3d.platform;

import java.io.IOException;
import java.nio.ByteBuffer;

public class NativeImage implements AutoCloseable {
    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};

    private final int width;
    private final int height;

    private NativeImage(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Fails as the game does on bytes that are not a PNG. */
    public static NativeImage read(byte[] bytes) throws IOException {
        if (bytes == null || bytes.length < 24) {
            throw new IOException("Not a PNG: too short");
        }
        for (int i = 0; i < PNG_SIGNATURE.length; i++) {
            if (bytes[i] != PNG_SIGNATURE[i]) {
                throw new IOException("Not a PNG: bad signature");
            }
        }
        ByteBuffer header = ByteBuffer.wrap(bytes, 16, 8);
        int width = header.getInt();
        int height = header.getInt();
        if (width <= 0 || height <= 0) {
            throw new IOException("Bad PNG size " + width + "x" + height);
        }
        return new NativeImage(width, height);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public void close() {
    }
}
