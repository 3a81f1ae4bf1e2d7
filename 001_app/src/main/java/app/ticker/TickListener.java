package app.ticker;

public interface TickListener {
    void onBegin();
    /**
     * A byte only holds -128 to 127, so wider slider values must be narrowed.
     */
    void onStep(byte sliderValue);
    void onEnd();
}
