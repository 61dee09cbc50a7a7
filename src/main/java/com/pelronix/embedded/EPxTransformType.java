package com.pelronix.embedded;

/**
 * Kinds of window transform the engine asks a view for; the two ints that come with it are an
 * offset (by) or an absolute value (to).
 */
public enum EPxTransformType {
    em_transform_move_by,
    em_transform_move_to,
    em_transform_size_by,
    em_transform_size_to,
    /**
     * Scroll kinds read their two ints the same way as move and size.
     */
    em_transform_scroll_by,
    em_transform_scroll_to,
}
