/*
 * Returning true from onClose tells SearchView the close is handled, so it skips its default
 * clear-and-collapse.
 */
package com.gartetra.Activities;

import androidx.appcompat.widget.SearchView;

public final class SearchCloseListener implements SearchView.OnCloseListener {
    @Override
    public final boolean onClose() {
        return true;
    }
}
