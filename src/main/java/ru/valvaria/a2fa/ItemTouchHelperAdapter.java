package ru.valvaria.a2fa;

/**
 * An adapter whose items can be moved by dragging.
 */
public interface ItemTouchHelperAdapter {
    void onItemMove(int fromPosition, int toPosition);
}
