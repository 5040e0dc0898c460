package com.mathworks.storage.gds;

/**
 * A set of shared constants for keys used in the key String -> Object "extra" map in {@link com.mathworks.storage.provider.FolderMetadata}.
 */
public final class MetadataExtraKey {
    /**
     * The key carries the canonical class name as a prefix, so it cannot collide with short keys
     * like "gds.sharing.shared".
     */
    public static final String WATERMARK = withClassName("WATERMARK");

    private MetadataExtraKey() { }

    private static String withClassName(final String key) {
        return MetadataExtraKey.class.getCanonicalName() + "." + key;
    }
}
