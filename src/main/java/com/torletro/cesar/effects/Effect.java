package com.torletro.cesar.effects;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.torletro.cesar.render.RenderObject;
import com.torletro.util.IoUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * @class Effect
 * @brief Describes an effect: its name, resources, renderer and parameters.
 */
public class Effect implements Cloneable {

    private static final String TAG = Effect.class.getSimpleName();

    /**
     * The resource name of the effect label.
     */
    public String resourceName = null;

    /**
     * The effect id (EffectListLoader passes the id attribute here).
     */
    public String id = null;

    /**
     * The string description of the effect category.
     */
    public String category = null;

    /**
     * The string of the package name for loading associated resources
     */
    private String packageName = null;

    /**
     * The key of the effect.
     */
    private String key = null;

    /**
     * The asset directory which contains the associated resources.
     */
    public String directory = null;

    /**
     * The path of the effect shader.
     */
    private String shaderPath = null;

    /**
     * The name of the effect shader.
     */
    private String shaderName = null;

    /**
     * @brief the renderer class for this effect
     */
    public Class<? extends RenderObject> rendererClass = null;

    /**
     * The package resource context for load associated resources
     */
    public Resources resources = null;

    /**
     * Parameters of the effect, by label
     */
    public LinkedHashMap<String, ShaderParameter> parameters = new LinkedHashMap<>();

    /**
     * Whether the effect is enabled
     */
    public final boolean enabled;

    /**
     * initial member variables and set resources.
     * 
     * @param resourceName The string of the resource name
     * @param id The id of the effect
     * @param category The string of the category
     * @param packageName The package name from which to load associated resources
     * @param key The key of the effect
     * @param resources The package resource context for load associated resources
     * @param rendererClass The renderer for the effect
     * @param directory A directory in assets containing all the effect resources
     * @param shaderPath The path of the shader
     * @param shaderName The name of the shader
     * @param enabled for whether effect is enabled or not
     */
    public Effect(String resourceName, String id, String category, String packageName,
            String key, Resources resources, Class<? extends RenderObject> rendererClass,
            String directory, String shaderPath, String shaderName, boolean enabled) {

        // Stores every argument as given with no checks. With null resources, loadThumbnail throws
        // a NullPointerException, which its catch does not cover.
        this.resourceName = resourceName;
        this.id = id;
        this.category = category;
        this.packageName = packageName;
        this.key = key;
        this.resources = resources;
        this.rendererClass = rendererClass;
        this.directory = directory;
        this.shaderPath = shaderPath;
        this.shaderName = shaderName;
        this.enabled = enabled;
    }

    /**
     * @brief load thumbnail in path directory with file name "thumbnail.png"
     */
    public final Drawable loadThumbnail() {
        // Opens directory/thumbnail.png, e.g. "blur/thumbnail.png". It returns null when the asset
        // is missing or cannot be decoded, and the stream is closed either way.
        InputStream istr = null;
        Drawable thumbnail = null;
        try {
            istr = this.resources.getAssets().open(this.directory + File.separator + "thumbnail.png");
            thumbnail =  Drawable.createFromStream(istr, null);
        } catch (IOException e) { }
        finally {
            IoUtils.closeQuietly(istr);
        }
        return thumbnail;
    }

    /**
     * @return the readable label of this effect.
     */
    public String getLabel() {
        // Without resources the raw resource name is the label. It is also the fallback when
        // packageName has no string of that name, since getIdentifier then returns 0.
        if (null == resources) {
            return resourceName;
        }
        int id = this.resources.getIdentifier(this.resourceName, "string", this.packageName);

        return 0 == id ? this.resourceName : this.resources.getString(id);
    }

    /**
     * @param fileName the file in the effect directory to read
     * @return string contains the content of the file
     */
    public String resolvePath(String fileName) {
        return AssetTextReader.readAsset(this.resources, this.directory + File.separator + fileName);
    }

    /**
     * Reads the file in the effect directory, like resolvePath.
     */
    public String resolveUri(String fileName) {
        // Same path and result as resolvePath.
        return AssetTextReader.readAsset(this.resources, this.directory + File.separator + fileName);
    }

    /**
     * add parameter into list, keyed by its label.
     * @param param the parameter want to add
     */
    public final void addParameter(ShaderParameter param) {
        // A null parameter is ignored.
        if (null != param) {
            // Keyed by label, so a parameter with an existing label replaces the old one but keeps
            // the old one's place in iteration order.
            parameters.put(param.getLabel(), param);
        }
    }

    /**
     * @return a list of parameters name
     */
    final public List<String> getParameterNames() {
        // A new list in insertion order, so changing it leaves the map untouched.
        return new ArrayList<String>(this.parameters.keySet());
    }

    /**
     * @param name the name of parameter want to get
     * @return the parameter object with the input name
     */
    public final ShaderParameter getParameter(String name) {
        // Null when no parameter has that label.
        return this.parameters.get(name);
    }

    /*
     * Clones the effect with copies of its parameters.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        // super.clone is shallow, so the map is rebuilt with copied parameters. Resources,
        // rendererClass and the strings stay shared with the source.
        Effect effect = (Effect)super.clone();

        effect.parameters = new LinkedHashMap<>();
        for (ShaderParameter param : this.parameters.values()) {
            effect.parameters.put(param.getLabel(), param.copy());
        }

        return effect;
    }

    /**
     * Returns null only if cloning throws CloneNotSupportedException.
     */
    public final Effect copy() {
        Effect effect = null;
        try {
            effect = (Effect)clone();
        } catch (CloneNotSupportedException ex) {}
        return effect;
    }

}
