/*
 * Connects the caption wall to TextEffect records and keeps a focus mode for it. Mode 0 means
 * nothing is focused, mode 1 means an item is focused with its top-right handle shown, and mode 2
 * means an item is focused with that handle hidden. setMode is the only place the mode field
 * changes, and it reports the change to the ModeListener when asked. Taps from the wall arrive
 * through the listener built in createView and become focus changes or removals. addItem,
 * updateItem and fillInfo copy values between items and effects, converting positions and font
 * sizes with the scale array.
 */
package com.obralix.recorder.ui.ui.tool.sub.caption;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.obralix.recorder.edit.model.TextEffect;
import com.obralix.recorder.util.FontInfo;
import com.obralix.screen.recorder.R;

public class CaptionWallManager {
    private TextDecorationItem focused;
    private CaptionWallView view;
    private int mode = 0;
    private boolean editable = true;
    /**
     * Per-axis factors from surface pixels to effect values, with index 0 horizontal and index 1
     * vertical. addItem and fillInfo read it, so it has to be set before they are called.
     */
    private float[] scale;
    private ModeListener modeListener;

    private CaptionListener listener;

    public CaptionWallManager(Context context){
        view = createView(context);
    }

    public void updateItem(TextEffect effect) {
        if (effect == null) {
            return;
        }
        TextDecorationItem item = view.findItem(effect.getClipId());
        if (item == null) {
            return;
        }
        item.setText(effect.text);
        // trackIndex is used as the text color and caption as the font, matching addItem and
        // fillInfo.
        item.setTextColor(effect.trackIndex);
        item.setFont(effect.caption);
        // The width is checked after the new text and font are applied, so an item wider than the
        // surface triggers the error. It is still kept and focused.
        if (item.width > view.getSurfaceWidth()) {
            if (listener != null)
                listener.onError(R.string.error_text_too_long);
        }
        focusItem(item,true);
    }

    public boolean isEditable() {
        return editable;
    }

    public void setScale(float[] scale) {
        this.scale = scale;
    }

    public void showItem(long itemId) {
        view.setItemVisible(itemId, true);
    }

    /**
     * Focuses a hidden item and shows it alone. An unknown id hides every item, and an item that
     * is already visible is left as it is. Focus is set on the view directly, so the mode does not
     * change and no mode event fires.
     */
    public void selectItem(long itemId){
        final TextDecorationItem item = view.findItem(itemId);
        if (item == null) {
            view.setItemsVisible(false);
        } else {
            Log.e("CaptionWall", item.toString());
            if (!item.isVisible()) {
                view.setItemsVisible(false);
                focused = item;
                view.setFocused(item);
                showItem(item.itemId);
            }
        }
    }

    public void setEditable(boolean value) {
        editable = value;
        if (!editable) {
            // Focus is dropped without notifying the mode listener.
            clearFocus(false);
        }
        view.setFocusTouchEnabled(editable);
    }

    public void setCaptionListener(CaptionListener listener) {
        this.listener = listener;
    }

    private void setMode(int value, boolean call) {
        // -1 is reported when no item is focused, and it is always reported for mode 0.
        long itemId = -1;
        switch (value) {
            case 0: {
                focused = null;
                view.setFocused(null);
                view.refresh();
                break;
            }
            case 1: {
                itemId = focused != null ? focused.getItemId() : -1;
                view.setHandlesVisible(true);
                break;
            }
            case 2: {
                itemId = focused != null ? focused.getItemId() : -1;
                view.setHandlesVisible(false);
                break;
            }
        }
        mode = value;
        if (modeListener != null && call) {
            modeListener.onModeChanged(value, itemId);
        }
    }

    public View getView() {
        return view.getView();
    }

    public void removeItem(long id) {
        // findItem returns null for an unknown id. With nothing focused the comparison is null ==
        // null, so the focus is still cleared and mode 0 is reported.
        if (view.findItem(id) == focused) {
             clearFocus(true);
        }
        view.removeItemById(id);
        if (listener != null) {
            listener.onItemRemoved(id);
        }
    }

    private boolean focusItem(TextDecorationItem item,boolean call) {
        if (item == null) {
            return false;
        } else {
            focused = item;
            view.setFocused(item);
            setMode(1,call);
        }
        return true;
    }

    private CaptionWallView createView(final Context context) {
        CaptionWallView newView = new CaptionWallView(context);
        // The wall reports taps as onActionMove. This listener maps them to focus changes and
        // removals, but only while the wall is editable.
        newView.setListener(new CaptionWallBase.CaptionWallListener<TextDecorationItem>() {
            @Override
            public void onActionMove(TextDecorationItem item, CaptionWallBase.HandleType handle) {
                StringBuilder msg = new StringBuilder();
                msg.append("actionInMove");
                if (item == null) {
                    msg.append("null");
                } else {
                    msg.append(item.toString());
                    msg.append("\n");
                    msg.append(handle.toString());
                }
                Log.e("CaptionWall", msg.toString());
                if (isEditable()) {
                    switch (handle) {
                        case None: {
                            // An empty-space tap clears focus only in mode 1. In mode 2 the
                            // focused item keeps its focus.
                            if (mode == 1) {
                                clearFocus(true);
                            }
                            break;
                        }
                        case RIGHT_TOP_HANDLE:{
                            setFocusedItem(item, true);
                            listener.onFocusChanged(focused);
                            break;
                        }
                        case LEFT_TOP_HANDLE:{
                            removeItem(item);
                            break;
                        }
                        case FOCUSED_ITEM:{
                            // Mode 0 focuses the tapped item. In mode 1, tapping another item
                            // moves the focus to it, and tapping the focused item itself drops the
                            // focus. In mode 2 the focus does not change, but onItemSelected still
                            // fires.
                            if (mode == 0) {
                                focusItem(item, true);
                            } else if (mode == 1) {
                                if (item != focused) {
                                    focusItem(item, true);
                                } else {
                                    clearFocus(true);
                                }
                            }
                            if(listener!=null){
                                listener.onItemSelected(item.getItemId());
                            }
                            break;
                        }
                    }
                } else {
                    Log.d("CaptionWall", "the caption wall is not editable!!");
                }
            }

            @Override
            public void onActionUp(TextDecorationItem item, CaptionWallBase.HandleType handle) {
                if (listener != null) {
                    listener.onItemTouched(item, handle);
                }
            }

            @Override
            public void onItemChanged(TextDecorationItem hovered, TextDecorationItem selected) {
                StringBuilder msg = new StringBuilder();
                msg.append("onChange");
                if (hovered == null) {
                    msg.append("null");
                } else {
                    msg.append(hovered.toString());
                }
                msg.append(" - ");
                if (selected == null) {
                    msg.append("null");
                } else {
                    msg.append(selected.toString());
                }
                Log.e("CaptionWall", msg.toString());
                if (!isEditable()) {
                    Log.d("CaptionWall", "the caption wall is not editable!!");
                }
            }
        });

        // The top-left handle removes its item, the top-right handle switches to mode 2, and the
        // bottom-right handle scales.
        newView.setTopLeftIcons(R.drawable.focused_decor_handle_close,
                R.drawable.focused_decor_handle_close_pressed);
        newView.setTopRightIcons(R.drawable.caption_edit_icon_normal,
                R.drawable.caption_edit_icon_clicked);
        newView.setBottomRightIcons(R.drawable.focused_decor_handle_scale,
                R.drawable.focused_decor_handle_scale_pressed);

        return newView;
    }

    public void addItem(TextEffect effect) {
        // The new item starts at the surface center, using integer halves of the current surface
        // size.
        TextDecorationItem decor = new TextDecorationItem(view.getSurfaceWidth() / 2, view.getSurfaceHeight() / 2);
        decor.setItemId(effect.clipId);
        decor.setText(effect.text);
        decor.setTextColor(effect.trackIndex);
        decor.setFont(effect.caption);
        decor.setFontSizeChecked(effect.fontSize, false);
        // The effect's font size is recomputed from the item's text size and the larger scale
        // factor. Example: a text size of 20 with scale {2, 1.5} stores 40.
        effect.fontSize = decor.getTextSize() * Math.max(scale[0], scale[1]);
        decor.setRotation(effect.alignment);
        effect.positionX = decor.getTextOrigin()[0] * scale[0];
        effect.positionY = decor.getTextOrigin()[1] * scale[1];

        view.addItem(decor);
        // Focus is set on the view only, so the mode stays as it was and no mode event fires.
        view.setFocused(decor);
        focused = decor;
        if (decor.width > view.getSurfaceWidth()) {
            if (listener != null) {
                listener.onError(R.string.error_text_too_long);
            }
        }
    }

    public void fillInfo(long itemId, TextEffect effect) {
        if (effect == null) {
            return;
        }
        TextDecorationItem item = view.findItem(itemId);
        if (item == null) {
            return;
        }
        effect.clipId = itemId;
        effect.positionX = item.getTextOrigin()[0] * scale[0];
        effect.positionY = item.getTextOrigin()[1] * scale[1];
        effect.alignment = (int) item.getRotation();
        effect.text = item.getText();
        // The text size is cut to an int before scaling, and the product is cut again. Example:
        // 20.7 becomes 20, and with scale {1.5, 1} the stored size is 30.
        effect.fontSize = (int) ((int) item.getTextSize() * Math.max(scale[0], scale[1]));
        effect.trackIndex = item.getTextColor();
        effect.caption = item.getFont();
        // Writing the info back also focuses the item and enters mode 1.
        focusItem(item,true);
    }

    public void clear() {
        view.clearItems();
    }

    public void removeItem(TextDecorationItem item) {
        if (item != null) {
            removeItem(item.getItemId());
        }
    }

    public void clearFocus(boolean call){
        setMode(0,call);
    }

    public void setFocusedItem(TextDecorationItem item, boolean call) {
        if (item != null) {
            focused = item;
            view.setFocused(focused);
            setMode(2,call);
        }
    }

    public void setFocusedColor(int color) {
        if (focused != null) {
            focused.setTextColor(color);
            view.refresh();
        }
    }

    public void setFocusedStyle(FontInfo font) {
        if (focused != null) {
            focused.setFont(font);
        }
        view.refresh();
    }

    public void setModeListener(ModeListener modeListener) {
        this.modeListener = modeListener;
    }

    public interface ModeListener {
        public void onModeChanged(int mode,long token);
    }

    public interface CaptionListener {
        public void onError(int resId);

        public void onItemRemoved(long itemId);

        public void onFocusChanged(TextDecorationItem focused);

        public void onItemTouched(TextDecorationItem item, CaptionWallBase.HandleType type);

        public void onItemSelected(long id);
    }


}
