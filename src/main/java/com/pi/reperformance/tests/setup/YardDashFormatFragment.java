/*
 * Drives the setup screen for the 40 yard dash, where the user picks a self-timed or cued format
 * and a video option before moving on to time entry. Unlike the weight setup screen, it makes no
 * network request, and the formats are fixed radio buttons. The format mapping stores the choice
 * in selectedFormat as a side effect, and showInputFragment forwards that value, the exercise and
 * the vimeo id to the yard dash input screen. onValidationChange enables or disables the next
 * button.
 */
package com.pi.reperformance.tests.setup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;

import com.jakewharton.rxbinding2.widget.RxRadioGroup;
import com.pi.reperformance.R;
import com.pi.reperformance.models.Exercise;
import com.pi.reperformance.models.TestFormat;

import io.reactivex.Observable;

public class YardDashFormatFragment extends AbstractTestFormatBaseFragment {

    private ViewModel viewModel;

    /**
     * Null until a self-timed or cued check has been mapped. An unmatched id keeps the previous
     * value.
     */
    @Nullable
    private TestFormat selectedFormat = null;

    /**
     * Only the exercise is stored, under EXTRA_TEST. The format is chosen on this screen rather
     * than passed in.
     */
    public static YardDashFormatFragment newInstance(Exercise exercise) {
        Bundle args = new Bundle();
        args.putSerializable(TestSetupActivity.EXTRA_TEST, exercise);
        YardDashFormatFragment fragment = new YardDashFormatFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_yard_dash_format, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initializeViews(view);
    }

    protected void initializeViews(View view) {
        // This inherited flag is set on every view creation, before the views are bound.
        shouldOverrideActionBar = true;
        viewModel = new ViewModel(view);

        // Only an explicit no-video choice goes to the confirmation dialog before the input
        // screen. Otherwise the recording permission check runs.
        viewModel.btnNext.setOnClickListener(view1 -> {
            if (viewModel.rbNoVideo.isChecked()) {
                showVerificationDialog((dialog, which) -> showInputFragment());
            } else {
                checkVideoRecordingPermissions();
            }
        });
    }

    @Override
    protected void showInputFragment() {
        // The base overload is called explicitly so that the fragment it receives is the yard dash
        // input screen. selectedFormat may still be null here.
        super.showInputFragment(YardDashInputFragment.newInstance(exercise, selectedFormat, vimeoId));
    }

    @Override
    protected void onValidationChange(boolean valid) {
        viewModel.btnNext.setEnabled(valid);
    }

    @Override
    protected Observable<Boolean> isTestFormatSelected() {
        // The first emission is the current checked id, which is -1 when nothing is checked, so
        // the flow starts as false. Of the ids, only the two format buttons map to true.
        return RxRadioGroup.checkedChanges(viewModel.rgFormat)
                .map(radioGroupId -> {
                    boolean result;
                    if (radioGroupId == viewModel.rbSelfTimed.getId()) {
                        selectedFormat = TestFormat.SELF_TIMED;
                        result = true;
                    } else if (radioGroupId == viewModel.rbCued.getId()) {
                        selectedFormat = TestFormat.CUED_TIMED;
                        result = true;
                    } else {
                        result = false;
                    }

                    return result;
                });
    }

    @Override
    protected Observable<Boolean> isVideoOptionSelected() {
        // Same shared helper as the other format screens, given this layout's video group and
        // buttons.
        return getVideoOptionSelectedObservable(viewModel.rgVideo, viewModel.rbNoVideo, viewModel.rbVideo);
    }

    @Override
    protected String getScreenNameForAnalytics() {
        // Unlike the weight screens, the name is fixed and does not use the exercise's analytics
        // name.
        return "Tests - 40 Yard Dash Setup";
    }

    /**
     * Holds this layout's views, looked up again on each view creation.
     */
    private class ViewModel {
        private ScrollView scrollview;
        private AppCompatTextView tvDescription;
        private RadioGroup rgFormat;
        private RadioButton rbSelfTimed;
        private RadioButton rbCued;
        private RadioGroup rgVideo;
        private RadioButton rbVideo;
        private RadioButton rbNoVideo;
        private AppCompatButton btnNext;

        public ViewModel(View rootView) {
            scrollview = rootView.findViewById(R.id.scrollview);
            tvDescription = rootView.findViewById(R.id.fydf_tv_description);
            rgFormat = rootView.findViewById(R.id.fydf_rg_formatRadioGroup);
            rbSelfTimed = rootView.findViewById(R.id.fydf_rb_self_timed);
            rbCued = rootView.findViewById(R.id.fydf_rb_cued);
            rgVideo = rootView.findViewById(R.id.fydf_rg_videoRadioGroup);
            rbVideo = rootView.findViewById(R.id.fydf_rb_video);
            rbNoVideo = rootView.findViewById(R.id.fydf_rb_no_video);
            btnNext = rootView.findViewById(R.id.ats_btn_next);
        }
    }
}
