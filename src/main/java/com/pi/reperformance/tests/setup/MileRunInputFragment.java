/*
 * Collects a mile-run time as minutes, seconds and milliseconds and submits it. The exercise,
 * chosen format and video id arrive as fragment arguments set by newInstance.
 * setupValidationObservable joins one check per field into a single Boolean stream, and
 * onValidationChange turns each value into the submit button's enabled state. showLoading shows
 * the progress bar and disables submit while loading is true. Pressing submit parses the three
 * fields as integers and hands them to the inherited submitExercise.
 */
package com.pi.reperformance.tests.setup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.pi.general.DebouncedOnClickListener;
import com.pi.general.EditTextExtKt;
import com.pi.reperformance.R;
import com.pi.reperformance.models.Exercise;
import com.pi.reperformance.models.TestFormat;
import com.pi.rxvalidation.RxValidation;

import io.reactivex.Observable;

public class MileRunInputFragment extends AbstractTestInputBaseFragment {
    private ViewModel viewModel;

    public static MileRunInputFragment newInstance(Exercise test, TestFormat testFormat, String vimeoId) {
        MileRunInputFragment fragment = new MileRunInputFragment();

        Bundle args = new Bundle();
        // The format and vimeo id are stored as Serializable values, and a null vimeoId is stored
        // as a null entry under EXTRA_VIMEO_ID. All three keys are the shared constants of
        // TestSetupActivity.
        args.putSerializable(TestSetupActivity.EXTRA_TEST_FORMAT, testFormat);
        args.putSerializable(TestSetupActivity.EXTRA_TEST, test);
        args.putSerializable(TestSetupActivity.EXTRA_VIMEO_ID, vimeoId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mile_run_input, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initializeViews(view);
    }

    protected void initializeViews(View view) {
        viewModel = new ViewModel(view);

        // Clicks go through DebouncedOnClickListener, and only its onDebouncedClick reaches
        // submitExercise.
        viewModel.btnSubmit.setOnClickListener(new DebouncedOnClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                submitExercise();
            }
        });
    }

    private void submitExercise() {
        // Integer.parseInt throws NumberFormatException on an empty or non-numeric string, so this
        // relies on submit being enabled only after the three field checks pass. For entries 7, 32
        // and 450 the call becomes submitExercise(7, 32, 450).
        submitExercise(Integer.parseInt(EditTextExtKt.getString(viewModel.etMinutes)),
                Integer.parseInt(EditTextExtKt.getString(viewModel.etSeconds)),
                Integer.parseInt(EditTextExtKt.getString(viewModel.etMilliseconds)));
    }

    @Override
    protected Observable<Boolean> setupValidationObservable() {
        // The fields are checked in the same order that submitExercise parses them: minutes,
        // seconds, milliseconds.
        return RxValidation.areAllEntriesValid(
                areMinutesValid(viewModel.etMinutes),
                areSecondsValid(viewModel.etSeconds),
                areMillisecondsValid(viewModel.etMilliseconds)
        );
    }

    @Override
    protected void onValidationChange(boolean isEnabled) {
        viewModel.btnSubmit.setEnabled(isEnabled);
    }

    @Override
    void showLoading(boolean isLoading) {
        // GONE rather than INVISIBLE, so the progress bar takes no layout space while hidden.
        viewModel.pbLoading.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        // Disabling submit while loading keeps a second tap from starting another submission while
        // the first is still shown as loading.
        viewModel.btnSubmit.setEnabled(!isLoading);
    }

    @Override
    protected String getScreenNameForAnalytics() {
        return "Tests - Mile Run Input";
    }

    /**
     * Resolves each view once after inflation. The submit and loading views use the shared ats_
     * ids, while the rest use fmri_ ids.
     */
    private class ViewModel {
        private AppCompatTextView tvDescription;
        private ConstraintLayout constraintLayout;
        private AppCompatEditText etMinutes;
        private AppCompatTextView tvMinutes;
        private AppCompatEditText etSeconds;
        private AppCompatTextView tvSeconds;
        private AppCompatEditText etMilliseconds;
        private AppCompatTextView tvMilliseconds;
        private AppCompatTextView tvAverageHeartrate;
        private AppCompatTextView tvOptionalHeartrateLabel;
        private AppCompatButton btnSubmit;
        private ProgressBar pbLoading;

        public ViewModel(View view) {
            tvDescription = view.findViewById(R.id.fmri_tv_description);
            constraintLayout = view.findViewById(R.id.constraintLayout);
            etMinutes = view.findViewById(R.id.fmri_et_minutes);
            tvMinutes = view.findViewById(R.id.fmri_tv_minutes);
            etSeconds = view.findViewById(R.id.fmri_et_seconds);
            tvSeconds = view.findViewById(R.id.fmri_tv_seconds);
            etMilliseconds = view.findViewById(R.id.fmri_et_milliseconds);
            tvMilliseconds = view.findViewById(R.id.fmri_tv_milliseconds);
            tvAverageHeartrate = view.findViewById(R.id.fmri_tv_averageHeartrate);
            tvOptionalHeartrateLabel = view.findViewById(R.id.fmri_tv_optionalHeartrateLabel);
            btnSubmit = view.findViewById(R.id.ats_btn_submit);
            pbLoading = view.findViewById(R.id.ats_pb_loading);
        }
    }
}
