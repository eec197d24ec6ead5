/* Stand-in for com.chauthai.swipereveallayout.ViewBinderHelper (library not served by Maven Central): keeps the
 * open state of each bound SwipeRevealLayout by the row's id, so a recycled view shows its row's state, and with
 * openOnlyOne closes the other rows when one opens. Only the members the app calls. */
package com.chauthai.swipereveallayout;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ViewBinderHelper {
    private final Set<String> openIds = new HashSet<>();
    private final Map<String, SwipeRevealLayout> layouts = new HashMap<>();
    private boolean openOnlyOne;

    public void setOpenOnlyOne(boolean openOnlyOne) {
        this.openOnlyOne = openOnlyOne;
    }

    public void bind(final SwipeRevealLayout layout, final String id) {
        layouts.values().remove(layout);
        layouts.put(id, layout);
        layout.setListener(null);
        layout.setOpened(openIds.contains(id));
        layout.setListener((view, opened) -> {
            if (!opened) {
                openIds.remove(id);
                return;
            }
            if (openOnlyOne) {
                for (String other : new HashSet<>(openIds)) {
                    SwipeRevealLayout otherLayout = layouts.get(other);
                    openIds.remove(other);
                    if (otherLayout != null) otherLayout.close(true);
                }
            }
            openIds.add(id);
        });
    }
}
