/*
 * Stand-in for the ArrayWheelAdapter of the kankan Android wheel picker library, which no registry
 * here serves with the constructor this app calls: the items a WheelView shows, and their text
 * size in sp.
 */
package kankan.wheel.widget.adapters;

import android.content.Context;

import java.util.List;

public class ArrayWheelAdapter<T> {
    private final List<T> items;
    private int textSize = 24;

    public ArrayWheelAdapter(Context context, List<T> items) {
        this.items = items;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public int getTextSize() {
        return textSize;
    }

    public int getItemsCount() {
        return items.size();
    }

    public CharSequence getItemText(int index) {
        return items.get(index).toString();
    }
}
