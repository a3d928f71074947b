// Stand-in for MPAndroidChart 2.x (com.github.mikephil.charting.components.Legend): only switched on or off here
// (ComponentBase.setEnabled, one-letter e(boolean)).
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
