/*
 * Lets the user pick a mile-run test format (outdoor, track or treadmill) and whether to record
 * video, then opens the result input screen. isTestFormatSelected and isVideoOptionSelected supply
 * Boolean selection streams, and onValidationChange enables or disables Next with whatever state
 * it is given. As a side effect, the format stream stores the chosen TestFormat in selectedFormat,
 * and showInputFragment later reads that field. Next either asks for confirmation when no video is
 * chosen or goes through the inherited video permission check.
 */
package com.pi.reperformance.tests.setup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;

import com.jakewharton.rxbinding2.widget.RxRadioGroup;
import com.pi.reperformance.R;
import com.pi.reperformance.models.Exercise;
import com.pi.reperformance.models.TestFormat;

import io.reactivex.Observable;

public class MileRunFormatFragment extends AbstractTestFormatBaseFragment {
    private ViewModel viewModel;

    /**
     * Set only inside the isTestFormatSelected mapping. It stays null until one of the three
     * format buttons is checked, and a null here would be passed on to the input fragment.
     */
    private TestFormat selectedFormat = null;
    private Boolean isVideoSelected = null;

    /**
     * The exercise is stored as a Serializable argument under TestSetupActivity.EXTRA_TEST, so it
     * is kept in the fragment's arguments Bundle when the fragment is recreated.
     */
    public static MileRunFormatFragment newInstance(Exercise test) {
        Bundle args = new Bundle();
        args.putSerializable(TestSetupActivity.EXTRA_TEST, test);
        MileRunFormatFragment fragment = new MileRunFormatFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mile_run_format, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initializeViews(view);
    }

    protected void initializeViews(View view) {
        shouldOverrideActionBar = true;

        viewModel = new ViewModel(view);

        // With No video checked, the input screen opens only after the user confirms the dialog.
        // Any other state, including no video choice yet, goes to the permission check.
        viewModel.btnNext.setOnClickListener(v -> {
            if (viewModel.rbNoVideo.isChecked()) {
                showVerificationDialog((dialogInterface, i) -> {
                    showInputFragment();
                });
            } else {
                checkVideoRecordingPermissions();
            }
        });
    }

    @Override
    protected void showInputFragment() {
        // Passes three values into the input fragment's arguments: the format recorded by the
        // radio-group mapping, and the inherited exercise and vimeoId.
        showInputFragment(MileRunInputFragment.newInstance(exercise, selectedFormat, vimeoId));
    }

    @Override
    protected void onValidationChange(boolean isEnabled) {
        viewModel.btnNext.setEnabled(isEnabled);
    }

    @Override
    protected Observable<Boolean> isTestFormatSelected() {
        // Each checked-id emission maps to true and records the matching TestFormat. An id that
        // matches none of the three buttons, such as the value reported when nothing is checked,
        // gives false and leaves selectedFormat at its previous value.
        return RxRadioGroup
                .checkedChanges(viewModel.rgFormat)
                .map(checkedId -> {
                    if (checkedId == viewModel.rbOutdoor.getId()) {
                        selectedFormat = TestFormat.OUTDOOR;
                        return true;
                    } else if (checkedId == viewModel.rbTrackRunning.getId()) {
                        selectedFormat = TestFormat.TRACK_RUNNING;
                        return true;
                    } else if (checkedId == viewModel.rbTreadmill.getId()) {
                        selectedFormat = TestFormat.TREADMILL;
                        return true;
                    }
                    return false;
                });
    }

    @Override
    protected Observable<Boolean> isVideoOptionSelected() {
        // Delegates to an inherited helper with the video group and its two buttons, passing the
        // no-video button before the video button.
        return getVideoOptionSelectedObservable(
                viewModel.rgVideo,
                viewModel.rbNoVideo,
                viewModel.rbVideo);
    }

    @Override
    protected String getScreenNameForAnalytics() {
        return "Tests - Mile Run Setup";
    }

    /**
     * Holds the views looked up once from the inflated layout. It needs the view returned by
     * onCreateView, which is why initializeViews builds it from onViewCreated.
     */
    private class ViewModel {
        private ScrollView scrollview;
        private AppCompatTextView tvDescription;
        private RadioGroup rgFormat;
        private RadioButton rbTrackRunning;
        private RadioButton rbOutdoor;
        private RadioButton rbTreadmill;
        private RadioGroup rgVideo;
        private RadioButton rbVideo;
        private RadioButton rbNoVideo;
        private AppCompatButton btnNext;

        public ViewModel(View view) {
            scrollview = view.findViewById(R.id.scrollview);
            tvDescription = view.findViewById(R.id.fmrf_tv_description);
            rgFormat = view.findViewById(R.id.fmrf_rg_formatRadioGroup);
            rbTrackRunning = view.findViewById(R.id.fmrf_rb_trackRunning);
            rbOutdoor = view.findViewById(R.id.fmrf_rb_outdoor);
            rbTreadmill = view.findViewById(R.id.fmrf_rb_treadmill);
            rgVideo = view.findViewById(R.id.fmrf_rg_videoRadioGroup);
            rbVideo = view.findViewById(R.id.fmrf_rb_video);
            rbNoVideo = view.findViewById(R.id.fmrf_rb_no_video);
            btnNext = view.findViewById(R.id.ats_btn_next);
        }
    }
}
