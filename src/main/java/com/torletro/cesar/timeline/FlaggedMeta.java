/*
 * The factory returns the FlaggedMetaImpl subclass when the flag is set and a plain FlaggedMeta
 * otherwise; neither adds any state.
 */
package com.torletro.cesar.timeline;

public class FlaggedMeta extends MetaData {
    public static FlaggedMeta create(boolean isFlagEnabled) {
        return isFlagEnabled ? new FlaggedMeta.FlaggedMetaImpl() : new FlaggedMeta();
    }

	public static final class FlaggedMetaImpl extends FlaggedMeta {

	}
}
