package ru.oblerex.asteriumapp.addwizard;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.oblerex.asteriumapp.fresh.R;

/**
 * First page of the wizard. When created with showList set, it clicks btnSelectFromList on its
 * first resume, so that button's handler runs without user input.
 */
public class InitialStepFragment extends Fragment {

    /**
     * Read from the arguments in onCreate and cleared after the first automatic click.
     */
    private boolean showList = false;

    public static InitialStepFragment newInstance(boolean showList) {
        InitialStepFragment fragment = new InitialStepFragment();
        Bundle args = new Bundle();
        args.putBoolean("showList", showList);
        fragment.setArguments(args);
        return fragment;
    }

    public InitialStepFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Arguments are restored when the fragment is recreated, so the flag can come back
            // true after recreation.
            showList = getArguments().getBoolean("showList", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_addwizard_initial_step, container, false);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (showList) {
            // Cleared before the click, so later resumes, such as the return from the opened list,
            // do not click again.
            showList = false;
            getView().findViewById(R.id.btnSelectFromList).performClick();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
