/*
 * Declares a click callback that takes a tapped view and its position.
 */
package com.soldanor.brainbooster.main;

import android.view.View;

public interface GameListClickListener {
    void onClick(View view, int position);
}
