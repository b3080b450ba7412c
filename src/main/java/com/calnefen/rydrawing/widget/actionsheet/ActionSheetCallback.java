package com.calnefen.rydrawing.widget.actionsheet;

/**
 * index is the position in the sheet's item list, -1 for cancel; data is the sheet itself.
 */
public interface ActionSheetCallback {
    void onItemClick(Object data, int index);
}
