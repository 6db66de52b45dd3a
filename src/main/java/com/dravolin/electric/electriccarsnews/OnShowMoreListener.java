/*
 * Callback a feed adapter fires when its more button is pressed.
 */
package com.dravolin.electric.electriccarsnews;

public interface OnShowMoreListener {
    void onShowMore();
}
