/*
 * Writes an effect as a JSON object with its resource name, its category and, when there are any,
 * the parameters whose flag is set. Each written parameter becomes an object with its label as
 * name, a value in a type-specific shape, and its hidden flag as isLink. EffectDeserializer reads
 * back exactly this layout. Unflagged parameters are left out, so on reading they keep whatever
 * value the registry supplies.
 */
package com.valmedex.actionvideo.serialization;

import com.torletro.cesar.effects.ColorParameter;
import com.torletro.cesar.effects.Effect;
import com.torletro.cesar.effects.FloatParameter;
import com.torletro.cesar.effects.IntParameter;
import com.torletro.cesar.effects.PositionParameter;
import com.torletro.cesar.effects.SelectionParameter;
import com.torletro.cesar.effects.ShaderParameter;
import com.torletro.cesar.effects.BooleanParameter;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class EffectSerializer implements JsonSerializer<Effect> {

    private static final String TAG = EffectSerializer.class.getSimpleName();

    @Override
    public JsonElement serialize(
        Effect effect,
        Type type,
        JsonSerializationContext context
    ) {
        JsonObject effectJson;
        ArrayList<ShaderParameter> changedParameters;

        effectJson = new JsonObject();

        // resourceName is stored under name; together with category, it is the pair the
        // deserializer passes to EffectRegistry.getEffect.
        effectJson.addProperty("name", effect.resourceName);
        effectJson.addProperty("category", effect.category);

        changedParameters = new ArrayList<ShaderParameter>();
        // Only flagged parameters are kept, and the iteration order of the parameters map sets the
        // order of the params array.
        for (ShaderParameter parameter : effect.parameters.values()) {
            if (parameter.isFlagged()) {
                changedParameters.add(parameter);
            }
        }
        if (!changedParameters.isEmpty()) {
            JsonArray paramsJson = new JsonArray();

            for (ShaderParameter parameter : changedParameters) {
                // This stays null for any type the switch does not handle, and such a parameter is
                // then skipped instead of being written with an empty value.
                JsonElement valueJson = null;
                switch (parameter.getType()) {
                    case INT:
                        IntParameter intParameter = (IntParameter)parameter;
                        valueJson = new JsonPrimitive(intParameter.value[0]);
                        break;

                    case COLOR:
                        ColorParameter colorParameter = (ColorParameter)parameter;
                        JsonObject colorJson = new JsonObject();
                        // The r, g, b and a keys, and the slot-0 reads, must match the keys the
                        // deserializer reads for COLOR, or saved colours will not read back the
                        // same.
                        colorJson.add("r", new JsonPrimitive(colorParameter.red[0]));
                        colorJson.add("g", new JsonPrimitive(colorParameter.green[0]));
                        colorJson.add("b", new JsonPrimitive(colorParameter.blue[0]));
                        colorJson.add("a", new JsonPrimitive(colorParameter.alpha[0]));
                        valueJson = colorJson;
                        break;

                    case FLOAT:
                        FloatParameter floatParameter = (FloatParameter)parameter;
                        valueJson = new JsonPrimitive(floatParameter.value[0]);
                        break;

                    case BOOLEAN:
                        BooleanParameter booleanParameter = (BooleanParameter) parameter;
                        valueJson = new JsonPrimitive(booleanParameter.values[0]);
                        break;

                    case SELECTION:
                        SelectionParameter selectionParameter = (SelectionParameter)parameter;
                        // The option string is stored rather than the cursor index, so reading it
                        // back only restores the choice while that string is still among the
                        // options.
                        String selection = selectionParameter.getSelected();
                        valueJson = new JsonPrimitive(selection);
                        break;

                    case POSITION:
                        PositionParameter positionParameter = (PositionParameter) parameter;
                        JsonObject positionJson = new JsonObject();
                        positionJson.add("x", new JsonPrimitive(positionParameter.x[0]));
                        positionJson.add("y", new JsonPrimitive(positionParameter.y[0]));
                        valueJson = positionJson;
                        break;
                }

                if (valueJson != null) {
                    JsonObject paramJson;
                    paramJson = new JsonObject();
                    // The label is the key the deserializer passes to getParameter, so a renamed
                    // label stops the saved value from being applied.
                    paramJson.addProperty("name", parameter.getLabel());
                    paramJson.add("value", valueJson);
                    paramJson.addProperty("isLink", parameter.isHidden());
                    paramsJson.add(paramJson);
                }
            }

            // The params key is left out when nothing was written, for example when every flagged
            // parameter had an unhandled type; the deserializer treats a missing params key as
            // nothing to apply.
            if (paramsJson.size() > 0) {
                effectJson.add("params", paramsJson);
            }
        }

        return effectJson;
    }
}
