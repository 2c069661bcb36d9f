/*
 * Collects the rep count for a weight test and submits it as a single integer through the
 * inherited submitExercise. The arguments carry the chosen format, the exercise and the vimeo id
 * under the setup activity's keys. The reps validation drives the submit button through
 * onValidationChange. showLoading(true) shows the spinner and disables submit, and
 * showLoading(false) reverses both.
 */
package com.pi.reperformance.tests.setup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;

import com.pi.general.DebouncedOnClickListener;
import com.pi.reperformance.R;
import com.pi.reperformance.models.Exercise;
import com.pi.reperformance.models.TestFormat;
import com.pi.rxvalidation.RxValidation;

import io.reactivex.Observable;

public class WeightInputFragment extends AbstractTestInputBaseFragment {

    private ViewModel viewModel;

    /**
     * The format may be null and is stored as is. The vimeo id is a String, so it also goes in
     * with putSerializable.
     */
    public static WeightInputFragment newInstance(Exercise exercise, TestFormat selectedFormat, String vimeoId) {
        WeightInputFragment fragment = new WeightInputFragment();
        Bundle args = new Bundle();
        // The format is Serializable and may be null.
        args.putSerializable(TestSetupActivity.EXTRA_TEST_FORMAT, selectedFormat);
        args.putSerializable(TestSetupActivity.EXTRA_TEST, exercise);
        args.putSerializable(TestSetupActivity.EXTRA_VIMEO_ID, vimeoId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_weight_input, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initializeViews(view);
    }

    protected void initializeViews(View view) {
        viewModel = new ViewModel(view);
        viewModel.btnSubmit.setOnClickListener(new DebouncedOnClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                // The click is debounced, and the field text is parsed directly. This relies on
                // the validation that enables the button to ensure the text is an integer, so a
                // value of 12 submits 12.
                submitExercise(Integer.parseInt(viewModel.etReps.getEditableText().toString()));
            }
        });
    }

    @Override
    protected Observable<Boolean> setupValidationObservable() {
        // The only validated entry is the reps field, so its validity alone decides what
        // onValidationChange receives.
        return RxValidation.areAllEntriesValid(areRepsValid(viewModel.etReps));
    }

    @Override
    protected void onValidationChange(boolean valid) {
        viewModel.btnSubmit.setEnabled(valid);
    }

    @Override
    protected String getScreenNameForAnalytics() {
        return "Tests - " + exercise.getAnalyticsName() + " Input";
    }

    @Override
    void showLoading(boolean show) {
        // Submit is disabled whenever the spinner shows, so a second submission can't start from
        // the button during loading.
        viewModel.pbLoading.setVisibility(show ? View.VISIBLE : View.GONE);
        viewModel.btnSubmit.setEnabled(!show);
    }

    /**
     * Built once per inflated layout in initializeViews. It holds the reps field, the submit
     * button and the shared loading spinner.
     */
    private class ViewModel {

        private AppCompatEditText etReps;
        private AppCompatButton btnSubmit;
        private ProgressBar pbLoading;

        public ViewModel(View rootView) {
            etReps = rootView.findViewById(R.id.fwi_et_reps);
            btnSubmit = rootView.findViewById(R.id.ats_btn_submit);
            pbLoading = rootView.findViewById(R.id.ats_pb_testSetupLoading);
        }
    }
}
