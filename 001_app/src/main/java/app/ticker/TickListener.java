/*
 * Callback contract with one begin notification, one notification per byte level, and one end
 * notification.
 */
package app.ticker;

public interface TickListener {
    void onBegin();
    void onLevel(byte level);
    void onEnd();
}
