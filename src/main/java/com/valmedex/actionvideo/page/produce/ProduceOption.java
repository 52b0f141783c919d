package com.valmedex.actionvideo.page.produce;

/**
 * A selectable produce option, with label, summary, value, default and display order.
 */
public interface ProduceOption {
    int getDisplayOrder();

    int getKey();

    int getLabelRes();

    int getSummary();

    int getValue();

    String toString();

    int getDefault();

    int indexOf(BitrateLevel defaultValue, int projectTier);
}
