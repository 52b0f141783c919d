package com.torletro.media;

public final class MimeTypeAliases {
    /**
     * Normalize MIME type with the alias MIME string.
     * @param mimeType Input MIME type.
     * @return Normalized MIME type.
     */
    public static String normalizeMimeType(String mimeType) {
        // These two aliases map to the names LicenseException.DecoderType matches. Any other
        // value, null included, is returned unchanged.
        if ("audio/x-ms-ac3".equals(mimeType)) {
            mimeType = "audio/ac3";
        } else if ("audio/vnd.dts.hd".equals(mimeType)) {
            mimeType = "audio/dts";
        }

        return mimeType;
    }
}
