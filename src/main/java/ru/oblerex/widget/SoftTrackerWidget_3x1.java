/*
 * Answers the two SoftTrackerBaseWidget hooks with size code 3 and the soft_tracker_widget_3x1
 * constant, 2131427555.
 */
package ru.oblerex.widget;

public class SoftTrackerWidget_3x1 extends SoftTrackerBaseWidget {
    
    @Override
    protected int getSizeCode() {
        return 3;
    }

    @Override
    protected int getLayoutId() {
        return WidgetResources.LayoutResources.soft_tracker_widget_3x1;
    }
}
