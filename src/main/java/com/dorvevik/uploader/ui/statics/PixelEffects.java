/*
 * Provides shared drop shadows that use a three-pass box blur and black at varying opacity. After
 * the blur type and color, the arguments run radius, spread, x offset and y offset.
 */
package com.dorvevik.uploader.ui.statics;

import javafx.scene.effect.BlurType;
import javafx.scene.effect.DropShadow;
import javafx.scene.paint.Color;

public final class PixelEffects {


    public static final DropShadow dropShadowToolTip = new DropShadow(BlurType.THREE_PASS_BOX, Color.rgb(0, 0, 0, 0.4), 20, 0, 0, 0);
    public static final DropShadow dropShadowMessage = new DropShadow(BlurType.THREE_PASS_BOX, Color.rgb(0, 0, 0, 0.3), 20, 0, 0, 0);
    public static final DropShadow dropShadowTopPane = new DropShadow(BlurType.THREE_PASS_BOX, Color.rgb(0, 0, 0, 0.2), 20, 0, 0, 0);
    /**
     * A small radius with a y offset of 2 gives a tight shadow just under the node; the selected
     * variant below shifts it 2 left and 1 down instead.
     */
    public static final DropShadow dropShadow = new DropShadow(BlurType.THREE_PASS_BOX, Color.rgb(0, 0, 0, 0.3), 1.5, 0, 0, 2);
    public static final DropShadow dropShadowSelected = new DropShadow(BlurType.THREE_PASS_BOX, Color.rgb(0, 0, 0, 0.3), 1.5, 0, -2, 1);
    public static final DropShadow dropShadowListView = new DropShadow(BlurType.THREE_PASS_BOX, Color.rgb(0, 0, 0, 0.1), 20, 0, 0, 10);
    public static final DropShadow dropShadowSettings = new DropShadow(BlurType.THREE_PASS_BOX, Color.rgb(0, 0, 0, 0.3), 20, 0, 0, 10);

}
