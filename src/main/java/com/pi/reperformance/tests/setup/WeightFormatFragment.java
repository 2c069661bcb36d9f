/*
 * Drives the setup screen for a weight test, where the user picks one of four formats and whether
 * to record video before moving on to rep entry. When the view is created, the format choices are
 * hidden behind a spinner while recommended weights are fetched for the user's profile and this
 * exercise. When the request finishes, either way, the choices reappear, and on success each one
 * is labelled with its weight and the user's units. Mapping radio checks to booleans also stores
 * the chosen format in selectedFormat, which showInputFragment later hands to the input screen
 * along with the exercise and vimeo id.
 */
package com.pi.reperformance.tests.setup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;

import com.jakewharton.rxbinding2.widget.RxRadioGroup;
import com.pi.reperformance.R;
import com.pi.reperformance.managers.UserManager;
import com.pi.reperformance.models.Exercise;
import com.pi.reperformance.models.TestFormat;
import com.pi.reperformance.network.NetworkManager;
import com.pi.reperformance.utils.HtmlUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

public class WeightFormatFragment extends AbstractTestFormatBaseFragment {

    private ViewModel viewModel;
    /**
     * Stays null until a check of one of the four format buttons is mapped in
     * isTestFormatSelected. A check id that matches none of them leaves the previous value in
     * place, and the value is passed on as is, null included.
     */
    @Nullable
    private TestFormat selectedFormat = null;

    /**
     * Cleared in onDestroyView, so a weights request that a stop interrupts still labels the
     * formats on return.
     */
    private final CompositeDisposable onDestroyViewDisposable = new CompositeDisposable();

    /**
     * Only the exercise is put into the arguments, under EXTRA_TEST. The exercise and vimeoId
     * fields used later are inherited rather than declared here.
     */
    public static WeightFormatFragment newInstance(Exercise exercise) {
        Bundle args = new Bundle();
        args.putSerializable(TestSetupActivity.EXTRA_TEST, exercise);
        WeightFormatFragment fragment = new WeightFormatFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_weight_format, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initializeViews(view);
    }

    protected void initializeViews(View view) {
        // This inherited flag is set before the views are bound, on every view creation.
        shouldOverrideActionBar = true;
        viewModel = new ViewModel(view);
        // Only an explicit no-video choice goes through the confirmation dialog, whose positive
        // action opens the input screen. Every other state, including the video button being
        // checked, goes to the recording permission check.
        viewModel.btnNext.setOnClickListener(view1 -> {
            if (viewModel.rbNoVideo.isChecked()) {
                showVerificationDialog((dialog, which) -> showInputFragment());
            } else {
                checkVideoRecordingPermissions();
            }
        });
        // The fetch runs on every view creation, so coming back to this screen with a new view
        // requests the weights again.
        getRecommendedWeights();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // clear disposes the pending request but keeps the container usable, so the next
        // onViewCreated can add a fresh request to it.
        onDestroyViewDisposable.clear();
    }

    @Override
    protected void showInputFragment() {
        // selectedFormat is whatever the format mapping last stored, and may be null.
        showInputFragment(WeightInputFragment.newInstance(exercise, selectedFormat, vimeoId));
    }

    @Override
    protected void onValidationChange(boolean valid) {
        viewModel.btnNext.setEnabled(valid);
    }

    private void getRecommendedWeights() {
        // The format group stays hidden until the request ends, so a format can't be picked while
        // its label has no weight yet.
        viewModel.rgFormat.setVisibility(View.GONE);
        viewModel.pbLoadingWeights.setVisibility(View.VISIBLE);

        // The request runs on the io scheduler, and everything after observeOn runs on the main
        // thread, where the views can be touched. Errors go to the parent activity.
        onDestroyViewDisposable.add(NetworkManager.API.getRecommendedWeights(
                UserManager.INSTANCE.getLifestyle(),
                UserManager.INSTANCE.getGender(),
                UserManager.INSTANCE.getWeight(),
                exercise.getSerializedName(),
                UserManager.INSTANCE.getToken())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(response -> response.getData())
                .doOnEvent((weights, throwable) -> {
                    // doOnEvent fires on both success and error, so the spinner is always swapped
                    // back out. On error the buttons keep their layout text.
                    viewModel.rgFormat.setVisibility(View.VISIBLE);
                    viewModel.pbLoadingWeights.setVisibility(View.GONE);
                })
                .subscribe(
                        data -> {
                            // Each label is two lines of HTML. For example, if the stamina string
                            // is Stamina, the weight is 135 and the units are lbs, the markup is
                            // "Stamina<br />135 lbs", which renders as Stamina above "135 lbs".
                            String units = UserManager.INSTANCE.getWeightUnits();
                            viewModel.rbStamina.setText(HtmlUtils.fromHtml(getString(R.string.stamina) + "<br />" + data.getStamina() + " " + units));
                            viewModel.rbEndurance.setText(HtmlUtils.fromHtml(getString(R.string.endurance) + "<br />" + data.getEndurance() + " " + units));
                            viewModel.rbStrength.setText(HtmlUtils.fromHtml(getString(R.string.strength) + "<br />" + data.getStrength() + " " + units));
                            viewModel.rbPower.setText(HtmlUtils.fromHtml(getString(R.string.power) + "<br />" + data.getPower() + " " + units));
                        },
                        throwable -> getParentActivity().showError(throwable)
                ));
    }

    @Override
    protected Observable<Boolean> isTestFormatSelected() {
        // checkedChanges starts with the group's current id, which is -1 when nothing is checked.
        // That matches no button and maps to false, so the flow starts invalid.
        return RxRadioGroup.checkedChanges(viewModel.rgFormat)
                .map(radioGroupId -> {
                    boolean result;
                    if (radioGroupId == viewModel.rbStamina.getId()) {
                        selectedFormat = TestFormat.STAMINA;
                        result = true;
                    } else if (radioGroupId == viewModel.rbEndurance.getId()) {
                        selectedFormat = TestFormat.ENDURANCE;
                        result = true;
                    } else if (radioGroupId == viewModel.rbStrength.getId()) {
                        selectedFormat = TestFormat.STRENGTH;
                        result = true;
                    } else if (radioGroupId == viewModel.rbPower.getId()) {
                        selectedFormat = TestFormat.POWER;
                        result = true;
                    } else {
                        result = false;
                    }

                    return result;
                });
    }

    @Override
    protected Observable<Boolean> isVideoOptionSelected() {
        // The video group and its two buttons go to the shared helper, which builds the
        // video-choice observable.
        return getVideoOptionSelectedObservable(viewModel.rgVideo, viewModel.rbNoVideo, viewModel.rbVideo);
    }

    @Override
    protected String getScreenNameForAnalytics() {
        // With an analytics name of Squat, for example, the screen is reported as "Tests - Squat
        // Setup".
        return "Tests - " + exercise.getAnalyticsName() + " Setup";
    }

    /**
     * Holds the view references looked up once per inflated layout. A new instance is built in
     * every initializeViews, so references to a destroyed view are replaced.
     */
    private class ViewModel {
        private RadioGroup rgFormat;
        private RadioButton rbStamina;
        private RadioButton rbEndurance;
        private RadioButton rbStrength;
        private RadioButton rbPower;
        private ProgressBar pbLoadingWeights;
        private RadioGroup rgVideo;
        private RadioButton rbVideo;
        private RadioButton rbNoVideo;
        private AppCompatButton btnNext;

        public ViewModel(View rootView) {
            rgFormat = rootView.findViewById(R.id.fwf_rg_formatRadioGroup);
            rbStamina = rootView.findViewById(R.id.fwf_rb_stamina);
            rbEndurance = rootView.findViewById(R.id.fwf_rb_endurance);
            rbStrength = rootView.findViewById(R.id.fwf_rb_strength);
            rbPower = rootView.findViewById(R.id.fwf_rb_power);
            pbLoadingWeights = rootView.findViewById(R.id.fwf_pb_loading_weights);
            rgVideo = rootView.findViewById(R.id.fwf_rg_videoRadioGroup);
            rbVideo = rootView.findViewById(R.id.fwf_rb_video);
            rbNoVideo = rootView.findViewById(R.id.fwf_rb_no_video);
            btnNext = rootView.findViewById(R.id.ats_btn_next);
        }
    }
}
