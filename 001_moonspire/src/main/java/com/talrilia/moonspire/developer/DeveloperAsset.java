/*
 * Holds a PNG image for one of three asset kinds, cleaning its file name and copying its bytes on
 * the way in and out so the stored array is never shared. write and read move an asset over a
 * network buffer in the same field order, and targetPath places the cleaned name inside the
 * directory chosen by its Kind.
 */
package com.talrilia.moonspire.developer;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;

import net.minecraft.network.RegistryFriendlyByteBuf;

public record DeveloperAsset(Kind kind, String fileName, byte[] bytes) {
    public static final int MAX_ASSETS = 256;
    public static final int MAX_FILE_NAME_LENGTH = 128;
    public static final int MAX_BYTES = 4 * 1024 * 1024;

    /**
     * A null kind falls back to CARD_ART, and the incoming array is copied so later edits by the
     * caller do not reach this record.
     */
    public DeveloperAsset {
        kind = kind == null ? Kind.CARD_ART : kind;
        fileName = cleanFileName(fileName);
        bytes = bytes == null ? new byte[0] : Arrays.copyOf(bytes, bytes.length);
    }

    @Override
    public byte[] bytes() {
        return Arrays.copyOf(this.bytes, this.bytes.length);
    }

    /**
     * A zero-length payload, such as one decoded with a count of 0, is not valid.
     */
    public boolean valid() {
        return !this.fileName.isBlank() && this.bytes.length > 0 && this.bytes.length <= MAX_BYTES;
    }

    public String key() {
        return key(this.kind, this.fileName);
    }

    public Path targetPath() throws IOException {
        if (this.fileName.isBlank()) {
            throw new IOException("Missing developer asset file name");
        }
        // Both paths are made absolute and normalized before the startsWith check, so any name
        // that would resolve outside the kind's directory is rejected.
        Path directory = this.kind.directory().toAbsolutePath().normalize();
        Path target = directory.resolve(this.fileName).normalize();
        if (!target.startsWith(directory)) {
            throw new IOException("Invalid developer asset path: " + this.fileName);
        }
        return target;
    }

    /**
     * Produces KIND/name; for example, CARD_FACE with " front.png " gives CARD_FACE/front.png, the
     * same as key() on an asset built from those values.
     */
    public static String key(Kind kind, String fileName) {
        return (kind == null ? Kind.CARD_ART : kind).name() + "/" + cleanFileName(fileName);
    }

    /**
     * The field order must mirror read: enum, name of at most MAX_FILE_NAME_LENGTH, varint length,
     * then the raw bytes.
     */
    public static void write(RegistryFriendlyByteBuf buf, DeveloperAsset asset) {
        byte[] bytes = asset.bytes();
        buf.writeEnum(asset.kind());
        buf.writeUtf(asset.fileName(), MAX_FILE_NAME_LENGTH);
        buf.writeVarInt(bytes.length);
        buf.writeBytes(bytes);
    }

    public static DeveloperAsset read(RegistryFriendlyByteBuf buf) {
        Kind kind = buf.readEnum(Kind.class);
        String fileName = buf.readUtf(MAX_FILE_NAME_LENGTH);
        int byteCount = buf.readVarInt();
        // The count is checked before allocating, so a bad length cannot request an oversized
        // array.
        if (byteCount < 0 || byteCount > MAX_BYTES) {
            throw new IllegalArgumentException("Developer asset exceeds maximum size: " + byteCount);
        }
        byte[] bytes = new byte[byteCount];
        buf.readBytes(bytes);
        return new DeveloperAsset(kind, fileName, bytes);
    }

    /**
     * For example, " art\Dragon.png " is trimmed, its backslash becomes a slash and Dragon.png is
     * kept, while "notes.txt" fails the pattern and yields the empty string.
     */
    public static String cleanFileName(String value) {
        String fileName = value == null ? "" : value.trim().replace('\\', '/');
        int slash = fileName.lastIndexOf('/');
        if (slash >= 0) {
            fileName = fileName.substring(slash + 1);
        }
        if (!fileName.matches("[A-Za-z0-9_.-]+\\.png")) {
            return "";
        }
        return fileName;
    }

    public enum Kind {
        CARD_ART,
        CARD_FACE,
        MATERIAL_ICON;

        Path directory() {
            return switch (this) {
                case CARD_ART -> DeveloperPaths.cardArtDirectory();
                case CARD_FACE -> DeveloperPaths.cardFacesDirectory();
                case MATERIAL_ICON -> DeveloperPaths.materialIconsDirectory();
            };
        }
    }
}
