/*
 * Shows one Exercise's background, icon, title, instruction and fact, and starts that test's
 * setup. newInstance stores the Exercise in the arguments, and onViewCreated reads it back before
 * initializeViews binds the views. The start button then hands the same Exercise to
 * TestSetupActivity and finishes the host activity. exercise must be set before getFragmentTitle
 * or getScreenNameForAnalytics run, since both dereference it.
 */
package com.pi.reperformance.tests;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.pi.reperformance.AbstractBaseFragment;
import com.pi.reperformance.R;
import com.pi.reperformance.models.Exercise;
import com.pi.reperformance.tests.setup.TestSetupActivity;

public class TestDescriptionFragment extends AbstractBaseFragment<TestActivity> {
    /**
     * Same literal as TestActivity.EXTRA_TEST. It names both this fragment's argument and the
     * extra sent to TestSetupActivity.
     */
    private static String EXTRA_TEST = "extra.Test";
    private ViewHolder viewHolder;
    private Exercise exercise;

    public static TestDescriptionFragment newInstance(Exercise exercise) {
        TestDescriptionFragment fragment = new TestDescriptionFragment();

        Bundle args = new Bundle();
        args.putSerializable(EXTRA_TEST, exercise);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_test_description, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The Exercise is read only from the arguments, so the fragment must be created through
        // newInstance.
        exercise = (Exercise) getArguments().getSerializable(EXTRA_TEST);

        initializeViews(view);
    }

    @Override
    protected String getFragmentTitle(Context context) {
        return getString(exercise.getTitleRes());
    }

    protected void initializeViews(View view) {
        viewHolder = new ViewHolder(view);

        viewHolder.ivBackground.setImageResource(exercise.getBackgroundRes());

        viewHolder.ivIcon.setImageResource(exercise.getIconLineRes());

        viewHolder.tvTitle.setText(exercise.getTitleRes());
        viewHolder.tvInstruction.setText(exercise.getInstructionRes());
        viewHolder.tvFact.setText(exercise.getFactRes());

        viewHolder.bStart.setOnClickListener(view1 -> startTest());
    }

    /**
     * FLAG_ACTIVITY_FORWARD_RESULT passes on the role of result target. TestsFragment started
     * TestActivity with startActivityForResult, so TestSetupActivity's result goes to
     * TestsFragment's REQUEST_CODE_TEST handler rather than to this finishing activity. Finishing
     * also removes the description screen from the back stack.
     */
    private void startTest() {
        Intent intent = new Intent(getParentActivity(), TestSetupActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        intent.putExtra(EXTRA_TEST, exercise);
        getParentActivity().startActivity(intent);
        getParentActivity().finish();
    }

    @Override
    protected String getScreenNameForAnalytics() {
        return "Tests - " + exercise.getAnalyticsName() + " Description";
    }

    /**
     * Looks up the layout's views once so initializeViews can bind them through fields.
     */
    private class ViewHolder {
        private final AppCompatImageView ivBackground;
        private final AppCompatImageView ivIcon;
        private final AppCompatTextView tvTitle;
        private final AppCompatTextView tvInstruction;
        private final AppCompatTextView tvFact;
        private final AppCompatButton bStart;

        public ViewHolder(View view) {
            ivBackground = view.findViewById(R.id.ftd_iv_background);
            ivIcon = view.findViewById(R.id.ftd_iv_icon);
            tvTitle = view.findViewById(R.id.ftd_tv_title);
            tvInstruction = view.findViewById(R.id.ftd_tv_instruction);
            tvFact = view.findViewById(R.id.ftd_tv_fun_fact);
            bStart = view.findViewById(R.id.ftd_b_start);
        }
    }
}
