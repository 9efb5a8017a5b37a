/*
 * Defines shared keyboard shortcuts, pairing each letter with a Control form and a Command (meta)
 * form so a handler can match either platform's modifier, e.g. Ctrl+V and Command+V.
 */
package com.dorvevik.uploader.ui.statics;

import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;

public final class PixelKeyCombination {

    /**
     * With the modifier-list constructor, any modifier not named must be released, so this matches
     * Ctrl+V only while Shift and Alt are up; Ctrl+Shift+V does not match.
     */
    public static final KeyCombination keyCombinationControlV = new KeyCodeCombination(KeyCode.V, KeyCombination.CONTROL_DOWN);
    /**
     * META_DOWN is the Command key on macOS; as with the Control form, unnamed modifiers such as
     * Shift and Alt must be up.
     */
    public static final KeyCombination keyCombinationCommandV = new KeyCodeCombination(KeyCode.V, KeyCombination.META_DOWN);
    /**
     * The same release rule applies to the copy pair, so Ctrl+Alt+C is not matched.
     */
    public static final KeyCombination keyCombinationControlC = new KeyCodeCombination(KeyCode.C, KeyCombination.CONTROL_DOWN);
    public static final KeyCombination keyCombinationCommandC = new KeyCodeCombination(KeyCode.C, KeyCombination.META_DOWN);
    /**
     * Arguments run shift, control, alt, meta, shortcut; Shift is UP here, so this is
     * Ctrl+A, with alt, meta and shortcut allowed in any state.
     */
    public static final KeyCombination keyCombinationControlA = new KeyCodeCombination(KeyCode.A, KeyCombination.ModifierValue.UP, KeyCombination.ModifierValue.DOWN, KeyCombination.ModifierValue.ANY, KeyCombination.ModifierValue.ANY, KeyCombination.ModifierValue.ANY);
    /**
     * Shift UP and meta DOWN, so this is Command+A; control, alt and shortcut may be in
     * any state.
     */
    public static final KeyCombination keyCombinationCommandA = new KeyCodeCombination(KeyCode.A, KeyCombination.ModifierValue.UP, KeyCombination.ModifierValue.ANY, KeyCombination.ModifierValue.ANY, KeyCombination.ModifierValue.DOWN, KeyCombination.ModifierValue.ANY);
    /**
     * From here on the pairs return to the single-modifier form, so an extra Shift or Alt stops a
     * match, unlike the A pair above.
     */
    public static final KeyCombination keyCombinationControlD = new KeyCodeCombination(KeyCode.D, KeyCombination.CONTROL_DOWN);
    public static final KeyCombination keyCombinationCommandD = new KeyCodeCombination(KeyCode.D, KeyCombination.META_DOWN);
    public static final KeyCombination keyCombinationControlS = new KeyCodeCombination(KeyCode.S, KeyCombination.CONTROL_DOWN);
    public static final KeyCombination keyCombinationCommandS = new KeyCodeCombination(KeyCode.S, KeyCombination.META_DOWN);
    public static final KeyCombination keyCombinationControlE = new KeyCodeCombination(KeyCode.E, KeyCombination.CONTROL_DOWN);
    public static final KeyCombination keyCombinationCommandE = new KeyCodeCombination(KeyCode.E, KeyCombination.META_DOWN);
    public static final KeyCombination keyCombinationControlI = new KeyCodeCombination(KeyCode.I, KeyCombination.CONTROL_DOWN);
    public static final KeyCombination keyCombinationCommandI = new KeyCodeCombination(KeyCode.I, KeyCombination.META_DOWN);
    public static final KeyCombination keyCombinationControlK = new KeyCodeCombination(KeyCode.K, KeyCombination.CONTROL_DOWN);
    public static final KeyCombination keyCombinationCommandK = new KeyCodeCombination(KeyCode.K, KeyCombination.META_DOWN);
    public static final KeyCombination keyCombinationControlR = new KeyCodeCombination(KeyCode.R, KeyCombination.CONTROL_DOWN);
    public static final KeyCombination keyCombinationCommandR = new KeyCodeCombination(KeyCode.R, KeyCombination.META_DOWN);
    /**
     * The Z pair follows the same rule, so adding Shift to either chord produces no match here.
     */
    public static final KeyCombination keyCombinationControlZ = new KeyCodeCombination(KeyCode.Z, KeyCombination.CONTROL_DOWN);
    public static final KeyCombination keyCombinationCommandZ = new KeyCodeCombination(KeyCode.Z, KeyCombination.META_DOWN);


}
