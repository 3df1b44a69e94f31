package com.g1.dcg.stage.sort;

/**
 * Where null values of a sort column go. DEFAULT takes the global setting, and where that is
 * DEFAULT too, null is the lowest value.
 */
public enum NullPrecedenceType {
    DEFAULT,
    NULLS_FIRST,
    NULLS_LAST
}
