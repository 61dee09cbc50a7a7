/*
 * Declares four input-type constants valued 1 to 4 and a callback that receives text.
 */
package com.pelronix.embedded;

interface PxInputDelegate {
    int TYPE_CLASS_TEXT = 1;
    int TYPE_CLASS_NUMBER = 2;
    int TYPE_CLASS_TEXT_PASSWORD = 3;
    int TYPE_CLASS_NUMBER_PASSWORD = 4;

    void onText(String text);
}
