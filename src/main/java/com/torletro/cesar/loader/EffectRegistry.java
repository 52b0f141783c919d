/*
 * Holds the effect and folder catalogues as process-wide static maps filled by EffectListLoader.
 * init must run before lookups, and each call replaces the contents of both maps. getEffect then
 * looks up stored effects by category and key.
 */
package com.torletro.cesar.loader;

import android.content.Context;

import com.torletro.cesar.effects.Effect;

import java.util.HashMap;

public final class EffectRegistry
{

    private static final String                                      TAG           = EffectRegistry.class.getSimpleName();

    private static Context                                           appContext    = null;

    private static final HashMap<String, HashMap<String, Effect>>    effectsByCategory = new HashMap<String, HashMap<String, Effect>>();
    private static final HashMap<String, HashMap<String, EffectFolderInfo>> folderCache = new HashMap<String, HashMap<String, EffectFolderInfo>>();

    private EffectRegistry()
    {
    }

    public static void init(final Context context)
    {
        appContext = context;
        // Clearing first makes a repeated init a full reload; the loaders' success flags are not
        // checked.
        effectsByCategory.clear();
        folderCache.clear();
        EffectListLoader.loadEffects(appContext, effectsByCategory);
        EffectListLoader.loadEffectFolders(appContext, folderCache);
    }

    public static Effect getEffect(final String category, final String effectName)
    {
        if (category == null)
            return null;

        if (effectName == null)
            return null;

        final HashMap<String, Effect> effectsById = effectsByCategory.get(category);
        if (effectsById == null)
            return null;

        final Effect effect = effectsById.get(effectName);
        // Callers receive the result of copy() on the stored effect, or null for any missing
        // category or key.
        return effect == null ? null : effect.copy();
    }
}
