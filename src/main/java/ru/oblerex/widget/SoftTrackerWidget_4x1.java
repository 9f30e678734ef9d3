/*
 * Overrides the two SoftTrackerBaseWidget hooks with size code 4 and the soft_tracker_widget_4x1
 * constant, 2131427556.
 */
package ru.oblerex.widget;

public class SoftTrackerWidget_4x1 extends SoftTrackerBaseWidget {
    
    @Override
    protected int getSizeCode() {
        return 4;
    }

    @Override
    protected int getLayoutId() {
        return WidgetResources.LayoutResources.soft_tracker_widget_4x1;
    }
}
