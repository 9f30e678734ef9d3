/*
 * Fills the two SoftTrackerBaseWidget hooks with size code 2 and the soft_tracker_widget_2x1
 * constant, 2131427554.
 */
package ru.oblerex.widget;

public class SoftTrackerWidget_2x1 extends SoftTrackerBaseWidget {
    
    @Override
    protected int getSizeCode() {
        return 2;
    }

    @Override
    protected int getLayoutId() {
        return WidgetResources.LayoutResources.soft_tracker_widget_2x1;
    }
}
