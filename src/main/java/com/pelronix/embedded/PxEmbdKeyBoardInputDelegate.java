package com.pelronix.embedded;

/**
 * Set by an app through PxInputSystem.SetInputDelegate to show its own text input instead of
 * PxEditText.
 */
public interface PxEmbdKeyBoardInputDelegate {
    boolean OnActivateInput(int type, String text, String hint);

    /**
     * Pairs with OnActivateInput; implementers override this exact spelling, so keep the name.
     */
    boolean OnDeativateInput();
}
