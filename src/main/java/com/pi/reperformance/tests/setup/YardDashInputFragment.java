/*
 * Collects a 40 yard dash time as seconds and milliseconds and submits it through the inherited
 * three-argument submitExercise. The arguments carry the chosen format, the exercise and the vimeo
 * id. Both fields must pass validation before onValidationChange enables submit. showLoading
 * toggles the spinner and keeps submit disabled while it is shown.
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
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.pi.general.DebouncedOnClickListener;
import com.pi.general.EditTextExtKt;
import com.pi.reperformance.R;
import com.pi.reperformance.models.Exercise;
import com.pi.reperformance.models.TestFormat;
import com.pi.rxvalidation.RxValidation;

import io.reactivex.Observable;

public class YardDashInputFragment extends AbstractTestInputBaseFragment {

    private ViewModel viewModel;

    /**
     * Same argument keys as the weight input screen. The format may be null and is stored
     * unchanged.
     */
    public static YardDashInputFragment newInstance(Exercise exercise, TestFormat selectedFormat, String vimeoId) {
        YardDashInputFragment fragment = new YardDashInputFragment();
        Bundle args = new Bundle();
        args.putSerializable(TestSetupActivity.EXTRA_TEST_FORMAT, selectedFormat);
        args.putSerializable(TestSetupActivity.EXTRA_TEST, exercise);
        args.putSerializable(TestSetupActivity.EXTRA_VIMEO_ID, vimeoId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_yard_dash_input, container, false);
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
                // The debounced listener calls the private no-argument submitExercise, which reads
                // both fields.
                submitExercise();
            }
        });
    }

    /**
     * Both fields are read as text through EditTextExtKt.getString and parsed as integers. For
     * example, 4 and 085 become submitExercise(0, 4, 85). Parsing relies on the validation that
     * enables submit to ensure both fields hold integers.
     */
    private void submitExercise() {
        super.submitExercise(0,
                Integer.parseInt(EditTextExtKt.getString(viewModel.etSeconds)),
                Integer.parseInt(EditTextExtKt.getString(viewModel.etMilliseconds)));
    }

    @Override
    protected Observable<Boolean> setupValidationObservable() {
        // Valid only when the seconds and milliseconds entries are both valid. Either one failing
        // disables submit.
        return RxValidation.areAllEntriesValid(
                areSecondsValid(viewModel.etSeconds),
                areMillisecondsValid(viewModel.etMilliseconds));
    }

    @Override
    protected void onValidationChange(boolean valid) {
        viewModel.btnSubmit.setEnabled(valid);
    }

    @Override
    void showLoading(boolean show) {
        // Submit stays disabled while the spinner is visible. It is re-enabled only by
        // showLoading(false) or by a later validation change.
        viewModel.pbLoading.setVisibility(show ? View.VISIBLE : View.GONE);
        viewModel.btnSubmit.setEnabled(!show);
    }

    @Override
    protected String getScreenNameForAnalytics() {
        return "Tests - 40 Yard Dash Input";
    }

    /**
     * The view fields are assigned once in the constructor, and all but pbLoading are final.
     */
    private final class ViewModel {

        ViewModel(View rootView) {
            tvDescription = rootView.findViewById(R.id.fydi_tv_description);
            constraintLayout = rootView.findViewById(R.id.constraintLayout);
            etSeconds = rootView.findViewById(R.id.fydi_et_seconds);
            tvSeconds = rootView.findViewById(R.id.fydi_tv_seconds);
            etMilliseconds = rootView.findViewById(R.id.fydi_et_milliseconds);
            tvMilliseconds = rootView.findViewById(R.id.fydi_tv_milliseconds);
            btnSubmit = rootView.findViewById(R.id.ats_btn_submit);
            pbLoading = rootView.findViewById(R.id.ats_pb_testSetupLoading);
        }

        private final AppCompatTextView tvDescription;
        private final ConstraintLayout constraintLayout;
        private final AppCompatEditText etSeconds;
        private final AppCompatTextView tvSeconds;
        private final AppCompatEditText etMilliseconds;
        private final AppCompatTextView tvMilliseconds;
        private final AppCompatButton btnSubmit;
        private ProgressBar pbLoading;
    }
}
