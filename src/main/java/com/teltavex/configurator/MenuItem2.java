/*
 * Carries the data for one menu card: a drawable resource id, a color string that MenuAdapter
 * parses with Color.parseColor, an HTML label and the Intent handed back on click. Fields are set
 * only in the constructor.
 */
package com.teltavex.configurator;

import android.content.Intent;

public class MenuItem2 {

    private int iconRes;
    private String colorHex;
    private String label;
    private Intent intent;

    public MenuItem2(int iconRes, String colorHex, String label, Intent i) {
        this.iconRes = iconRes;
        this.colorHex = colorHex;
        this.label = label;
        this.intent = i;
    }

    public int getIconRes() {
        return iconRes;
    }

    public String getColorHex() {
        return colorHex;
    }

    public String getLabel() {
        return label;
    }

    public Intent getIntent() {
        return intent;
    }

}
