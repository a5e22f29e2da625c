// Stand-in for Google Play Games' GamesClient: where game popups are drawn.
package com.google.android.gms.games;

import android.view.View;

public class GamesClient {
    private View popupView;

    GamesClient() {
    }

    public void setViewForPopups(View view) {
        popupView = view;
    }
}
