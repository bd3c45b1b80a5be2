/*
 * Search-open click handler for PerAppActivity's SearchView; a click runs no code.
 */
package com.gartetra.Activities;

import android.view.View;

public final class SearchClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View v) {
    }
}
