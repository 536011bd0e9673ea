/*
 * Carries one developer image, made of its kind, a cleaned png file name and a private copy of its
 * bytes, between network buffers and disk. write and read must stay in step, sending kind, name,
 * length and then bytes. targetPath places the file under the directory its kind picks and refuses
 * any name that would leave it.
 */
package com.talrilia.moonspire.developer;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;

import net.minecraft.network.RegistryFriendlyByteBuf;

public record DeveloperAsset(DeveloperAsset.Kind kind, String fileName, byte[] bytes) {
    public static final int MAX_ASSETS = 256;
    public static final int MAX_FILE_NAME_LENGTH = 128;
    public static final int MAX_BYTES = 4 * 1024 * 1024;

    public DeveloperAsset {
        kind = kind == null ? Kind.CARD_ART : kind;
        fileName = cleanFileName(fileName);
        // Copies on the way in, and bytes() copies on the way out, so no caller can change the
        // stored array.
        bytes = bytes == null ? new byte[0] : Arrays.copyOf(bytes, bytes.length);
    }

    public byte[] bytes() {
        return Arrays.copyOf(bytes, bytes.length);
    }

    public boolean valid() {
        return !fileName.isBlank() && bytes.length > 0 && bytes.length <= MAX_BYTES;
    }

    public String key() {
        return key(kind, fileName);
    }

    public Path targetPath() throws IOException {
        if (fileName.isBlank()) {
            throw new IOException("Missing developer asset file name");
        }
        // Both paths are made absolute and normalized before the prefix test, so a name resolving
        // outside the kind's directory fails with IOException.
        Path directory = kind.directory().toAbsolutePath().normalize();
        Path target = directory.resolve(fileName).normalize();
        if (!target.startsWith(directory)) {
            throw new IOException("Invalid developer asset path: " + fileName);
        }
        return target;
    }

    public static String key(Kind kind, String fileName) {
        return (kind == null ? Kind.CARD_ART : kind).name() + "/" + cleanFileName(fileName);
    }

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
        // Checked before allocating, so a bad length cannot request a huge array; exactly 4194304
        // bytes passes, one more does not.
        if (byteCount < 0 || byteCount > MAX_BYTES) {
            throw new IllegalArgumentException("Developer asset exceeds maximum size: " + byteCount);
        }
        byte[] bytes = new byte[byteCount];
        buf.readBytes(bytes);
        return new DeveloperAsset(kind, fileName, bytes);
    }

    /**
     * Keeps only the part after the last slash or backslash, then returns "" unless it is at most
     * 128 chars of letters, digits, _ . - ending in ".png"; e.g. "art\Cards\Fire.png" gives
     * "Fire.png", and "fire.jpg" gives "".
     */
    public static String cleanFileName(String value) {
        String fileName = value == null ? "" : value.trim().replace('\\', '/');
        int slash = fileName.lastIndexOf('/');
        if (slash >= 0) {
            fileName = fileName.substring(slash + 1);
        }
        if (fileName.length() > MAX_FILE_NAME_LENGTH || !fileName.matches("[A-Za-z0-9_.-]+\\.png")) {
            return "";
        }
        return fileName;
    }

    public enum Kind {
        CARD_ART,
        CARD_FACE,
        MATERIAL_ICON,
        CHARACTER_IMAGE;

        Path directory() {
            return switch (this) {
                case CARD_ART -> DeveloperPaths.cardArtDirectory();
                case CARD_FACE -> DeveloperPaths.cardFacesDirectory();
                case MATERIAL_ICON -> DeveloperPaths.materialIconsDirectory();
                case CHARACTER_IMAGE -> DeveloperPaths.characterImagesDirectory();
            };
        }
    }
}
