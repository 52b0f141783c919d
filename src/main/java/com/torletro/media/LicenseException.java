/*
 * Unchecked exception that maps a MIME type to a DecoderType and names that type in its message.
 */
package com.torletro.media;

public final class LicenseException extends RuntimeException {

    public LicenseException(String mime) {
        this(DecoderType.fromMimeType(mime));
    }

    private final DecoderType decoderType;

    private LicenseException(DecoderType decoderType) {
        super("No license for " + decoderType);
        this.decoderType = decoderType;
    }

    public enum DecoderType {
        DECODER_AC3,
        DECODER_DTS;

        /**
         * AC-3 and E-AC-3 both map to DECODER_AC3. Any other MIME type, null included, gives null,
         * so the message reads "No license for null".
         */
        static DecoderType fromMimeType(String mime) {
            if ("audio/ac3".equals(mime) || "audio/eac3".equals(mime)) return DECODER_AC3;
            if ("audio/dts".equals(mime)) return DECODER_DTS;
            return null;
        }
    }
}
