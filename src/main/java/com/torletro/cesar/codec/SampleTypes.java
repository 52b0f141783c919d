package com.torletro.cesar.codec;

// Types of the samples carried by Sample
public final class SampleTypes {
    /**
     * Selects which Sample subclass Sample.create and createEmpty build.
     */
    public enum SampleType {VIDEO, AUDIO};
}
