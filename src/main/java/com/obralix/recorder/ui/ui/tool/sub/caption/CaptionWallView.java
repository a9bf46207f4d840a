/*
 * Concrete caption wall for text decoration items: removing any item also drops the focus, and
 * items that leave the surface are recentred.
 */
package com.obralix.recorder.ui.ui.tool.sub.caption;

import android.content.Context;

public class CaptionWallView extends CaptionWallBase<TextDecorationItem> {

    public CaptionWallView(Context context) {
        super(context);
    }

    @Override
    public void removeItem(TextDecorationItem item) {
        if (item != null) {
            items.remove(item);
            setFocused(null);
            refresh();
        }
    }

    @Override
    public boolean isClamped() {
        return true;
    }

}
