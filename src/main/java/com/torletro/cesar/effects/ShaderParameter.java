package com.torletro.cesar.effects;

/**
 * A named effect parameter bound to a shader uniform. The label is the key in Effect.parameters.
 */
public abstract class ShaderParameter {

    /**
     * The parameter_type names of ParameterList.xml; code is the default instance id.
     */
    public enum ParamType {
        BOOLEAN(1, "Boolean"),
        INT(2, "Int"),
        FLOAT(3, "Float"),
        COLOR(4, "Color"),
        TEXTURE(5, "Texture"),
        SELECTION(6, "Selection"),
        BOUNDINGBOX(7, "BoundingBox"),
        POSITION(8, "Position"),
        KEYFRAMELIST(9, "KeyframeList");

        public final int code;
        public final String typeName;

        ParamType(int code, String typeName) {
            this.code = code;
            this.typeName = typeName;
        }

        /**
         * @return the type with this name, or null if there is none
         */
        public static ParamType fromName(String name) {
            for (ParamType type : values()) {
                if (type.typeName.equals(name))
                    return type;
            }
            return null;
        }
    }

    /**
     * How the renderer feeds the parameter (glsl_type "default" or "uniform").
     */
    public enum ParamMode {
        MODE_DEFAULT,
        MODE_UNIFORM;

        public static ParamMode parseMode(String text) {
            return "uniform".equalsIgnoreCase(text) ? MODE_UNIFORM : MODE_DEFAULT;
        }
    }

    /**
     * The progress_mode names; any other than NONE makes the bound value follow the progress.
     */
    public enum InterpolationType {
        NONE,
        LINEAR
    }

    protected final int instanceID;
    private String label = null;
    private String uniformName = null;
    private ParamMode mode = ParamMode.MODE_DEFAULT;
    private String interpolation = InterpolationType.NONE.toString();
    protected float factor = 0f;
    private boolean flagged = false;
    private boolean hidden = false;
    public String linkParameter = null;

    protected ShaderParameter(int instanceID) {
        this.instanceID = instanceID;
    }

    protected ShaderParameter(ShaderParameter src) {
        this.instanceID = src.instanceID;
        this.label = src.label;
        this.uniformName = src.uniformName;
        this.mode = src.mode;
        this.interpolation = src.interpolation;
        this.factor = src.factor;
        this.flagged = src.flagged;
        this.hidden = src.hidden;
        this.linkParameter = src.linkParameter;
    }

    public abstract ParamType getType();

    public abstract UniformBinding createHandler();

    public abstract ShaderParameter copy();

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getUniformName() {
        return uniformName;
    }

    public void setUniformName(String uniformName) {
        this.uniformName = uniformName;
    }

    public ParamMode getMode() {
        return mode;
    }

    public void setMode(ParamMode mode) {
        this.mode = mode;
    }

    public String getInterpolation() {
        return interpolation;
    }

    /**
     * A null interpolation (no progress_mode) means NONE.
     */
    public void setInterpolation(String interpolation) {
        this.interpolation = interpolation == null ? InterpolationType.NONE.toString() : interpolation;
    }

    public void setFactor(float factor) {
        this.factor = factor;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }
}
