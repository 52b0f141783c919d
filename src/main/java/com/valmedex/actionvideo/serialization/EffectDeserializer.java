/*
 * Reads an effect written by EffectSerializer back into a live effect. The category and name keys
 * look up an instance in EffectRegistry. Saved parameters are applied only for the Fx category or
 * the ColorAdj resource. Each entry of the optional params array is matched to a parameter by
 * name, and its value is read in the same JSON shape the serializer writes for that parameter
 * type. The optional isLink key becomes the parameter's hidden flag. For any other effect the
 * saved params are ignored and the registry's values stay.
 */
package com.valmedex.actionvideo.serialization;

import com.torletro.cesar.effects.BooleanParameter;
import com.torletro.cesar.effects.ColorParameter;
import com.torletro.cesar.effects.Effect;
import com.torletro.cesar.effects.FloatParameter;
import com.torletro.cesar.effects.IntParameter;
import com.torletro.cesar.effects.PositionParameter;
import com.torletro.cesar.effects.SelectionParameter;
import com.torletro.cesar.effects.ShaderParameter;
import com.torletro.cesar.loader.EffectRegistry;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

public class EffectDeserializer implements JsonDeserializer<Effect> {

    private static final String TAG = EffectDeserializer.class.getSimpleName();

    @Override
    public Effect deserialize(
            JsonElement json,
            Type typeOfT,
            JsonDeserializationContext context
    ) {
        JsonObject effectJson = json.getAsJsonObject();

        // A missing category or name key makes get return null, so the chained getAsString call
        // throws instead of giving a default effect.
        Effect effect = EffectRegistry.getEffect(
                effectJson.get("category").getAsString(),
                effectJson.get("name").getAsString()
        );

        // The test uses the effect's own category and resourceName, as the registry returned it,
        // not the raw JSON strings.
        if ("Fx".equals(effect.category) ||
                "ColorAdj".equals(effect.resourceName)) {
            JsonElement paramsJsonElement;

            paramsJsonElement = effectJson.get("params");
            if (paramsJsonElement != null) {
                JsonArray paramsJsonArray;

                paramsJsonArray = paramsJsonElement.getAsJsonArray();
                // An empty array skips the loop, so every parameter keeps the value the registry
                // gave it.
                if (paramsJsonArray != null && paramsJsonArray.size() > 0) {
                    for (JsonElement paramJsonElement : paramsJsonArray) {
                        JsonObject paramJson;

                        // Each array entry must be a JSON object holding name and value; any other
                        // kind of element makes this cast throw ClassCastException.
                        paramJson = (JsonObject)paramJsonElement;
                        String name = paramJson
                                .get("name")
                                .getAsString();
                        JsonElement valueJson = paramJson.get("value");

                        // The name key holds the parameter label that the serializer wrote. Every
                        // case below writes only slot 0 of the parameter's backing array.
                        ShaderParameter parameter = effect.getParameter(name);
                        switch (parameter.getType()) {
                            case INT:
                                IntParameter intParameter = (IntParameter)parameter;
                                int intValue = valueJson.getAsInt();
                                intParameter.value[0] = intValue;
                                break;

                            case COLOR:
                                // The mapping of keys to fields here ("r" to red, "g" to green,
                                // "b" to blue, "a" to alpha) matches EffectSerializer exactly.
                                // Change both files together, or saved colours will not read back
                                // the same.
                                ColorParameter colorParameter = (ColorParameter)parameter;
                                JsonObject colorJson = valueJson.getAsJsonObject();
                                int red = colorJson.get("r").getAsInt();
                                colorParameter.red[0] = red;
                                int green = colorJson.get("g").getAsInt();
                                colorParameter.green[0] = green;
                                int blue = colorJson.get("b").getAsInt();
                                colorParameter.blue[0] = blue;
                                int alpha = colorJson.get("a").getAsInt();
                                colorParameter.alpha[0] = alpha;
                                break;

                            case FLOAT:
                                FloatParameter floatParameter = (FloatParameter)parameter;
                                float f = valueJson.getAsFloat();
                                floatParameter.value[0] = f;
                                break;

                            case BOOLEAN:
                                BooleanParameter booleanParameter = (BooleanParameter) parameter;
                                boolean bool = valueJson.getAsBoolean();
                                booleanParameter.values[0] = bool;
                                break;

                            case SELECTION:
                                SelectionParameter selectionParameter = (SelectionParameter)parameter;
                                // A selection is saved as the option string, not its index. The
                                // cursor moves to the first option equal to that string, and an
                                // unknown string leaves the cursor unchanged.
                                String selection = valueJson.getAsString();
                                for (int i = 0; i < selectionParameter.values.length; i++) {
                                    if (selectionParameter.values[i].equals(selection)) {
                                        selectionParameter.setCursor(i);
                                        break;
                                    }
                                }
                                break;

                            case POSITION:
                                PositionParameter positionParameter = (PositionParameter) parameter;
                                JsonObject positionJson = valueJson.getAsJsonObject();
                                // The x and y keys are read as floats, matching the float
                                // primitives the serializer writes for positions.
                                float x = positionJson.get("x").getAsFloat();
                                positionParameter.x[0] = x;
                                float y = positionJson.get("y").getAsFloat();
                                positionParameter.y[0] = y;
                                break;
                        }
                        // isLink may be absent, and then the hidden flag is left as the registry
                        // set it; when present, its boolean is applied as the hidden flag.
                        JsonElement linkJson = paramJson.get("isLink");
                        if (linkJson != null) {
                            boolean isHidden = linkJson.getAsBoolean();
                            parameter.setHidden(isHidden);
                        }
                    }
                }
            }
        }
        // Returns the registry's instance with the saved values written into it; effects outside
        // the Fx or ColorAdj test are returned untouched.
        return effect;
    }
}
