package com.valmedex.actionvideo.page.produce;

/**
 * Has no members; the actions are the RateAppHelper$1 and RateAppHelper$2 runnables.
 */
public final class RateAppHelper {
}
