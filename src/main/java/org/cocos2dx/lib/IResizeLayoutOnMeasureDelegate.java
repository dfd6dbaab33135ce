package org.cocos2dx.lib;

/**
 * Delegate interface for resizing layout on measure
 */
public interface IResizeLayoutOnMeasureDelegate {
    /**
     * Apply resizing to the layout
     */
    void apply();
}
