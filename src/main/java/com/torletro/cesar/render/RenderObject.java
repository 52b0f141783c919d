package com.torletro.cesar.render;

/**
 * The root type of the renderer classes named by an effect's foreign_class (Effect.rendererClass).
 */
public abstract class RenderObject {
}
