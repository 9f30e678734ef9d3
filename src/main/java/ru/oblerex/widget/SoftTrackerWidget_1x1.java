/*
 * Supplies size code 1 and the soft_tracker_widget_1x1 constant (2131427553) to the two
 * SoftTrackerBaseWidget hooks it overrides.
 */
package ru.oblerex.widget;

public class SoftTrackerWidget_1x1 extends SoftTrackerBaseWidget {
    
    @Override
    protected int getSizeCode() {
        return 1;
    }

    @Override
    protected int getLayoutId() {
        return WidgetResources.LayoutResources.soft_tracker_widget_1x1;
    }
}
