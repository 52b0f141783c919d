package com.torletro.cesar.render;

/**
 * The shapes a renderer draws, for callers that lay them out (titles, aspect scaling).
 */
public interface ShapeContainer {
    void addShape(GLShape shape);

    int shapeCount();

    GLShape shapeAt(int index);
}
