package com.zenvetia.tipsmanager.enumlib;

/**
 * Shape of the hole BackgroundView cuts around a target.
 */
public enum FocusRegionType {
    CIRCLE,
    ROUND_RECT,
    RECTANGLE
}
