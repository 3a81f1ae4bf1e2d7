/*
 * Callback that Slider fires after its value changes through setValue, a press or a drag.
 */
package app.ui;

public interface SliderListener {
    void onValueChanged(Slider slider);
}
