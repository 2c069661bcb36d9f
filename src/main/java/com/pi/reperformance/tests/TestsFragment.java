/*
 * Home tab listing six test cards and a challenges button, under a header showing the user's
 * credits. initializeViews binds each card to openTestDetails, which starts TestActivity under
 * REQUEST_CODE_TEST. When that request returns, onActivityResult deletes
 * files/videos/rep_test.mp4, the file the setup fragment records into. Each onStart refetches the
 * credits and animates the header to show either the values or an unavailable label. If the
 * profile is incomplete, the card container is emptied and a profile dialog is shown instead.
 */
package com.pi.reperformance.tests;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.pi.general.animation.AnimateViewVisibility;
import com.pi.reperformance.AbstractBaseFragment;
import com.pi.reperformance.R;
import com.pi.reperformance.challenges.ChallengesActivity;
import com.pi.reperformance.home.HomeActivity;
import com.pi.reperformance.managers.UserManager;
import com.pi.reperformance.models.Exercise;
import com.pi.reperformance.network.NetworkManager;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.Locale;

import timber.log.Timber;

public class TestsFragment extends AbstractBaseFragment<HomeActivity> {
    /**
     * Because the description screen forwards its result, the outcome of the whole setup flow
     * comes back under this code.
     */
    public static final int REQUEST_CODE_TEST = 5;

    private static final int ANIMATION_DURATION_MSEC = 500;
    private ViewModel viewModel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tests, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initializeViews(view);

        // Runs after initializeViews so viewModel exists. Removing every child of content leaves
        // no card to tap, so no test can start from this view until the profile is complete.
        if (!UserManager.isProfileComplete()) {
            viewModel.content.removeAllViews();
            getParentActivity().showProfileDialog(R.string.test_profile_warning);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Load the latest pi credits
        onStopDisposable.add(
                NetworkManager.API.getCredits(UserManager.INSTANCE.getToken())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .map(response -> response.data)
                        .subscribe(getCreditsResponse -> {
                            // Formatted with %d and no grouping flag, so 1500 credits shows as
                            // 1500, not 1,500.
                            viewModel.tvHeaderCredits.setText(String.format(Locale.getDefault(), "%d", getCreditsResponse.credits));
                            viewModel.tvHeaderDollarValue.setText(getString(R.string.dollar_value, getCreditsResponse.dollars));

                            viewModel.tvHeaderCreditsAvailable.setText(R.string.rewards_credits_available);
                            AnimateViewVisibility.animateViewVisible(viewModel.tvHeaderCredits, ANIMATION_DURATION_MSEC);
                            AnimateViewVisibility.animateViewVisible(viewModel.tvHeaderCreditsAvailable, ANIMATION_DURATION_MSEC);
                            AnimateViewVisibility.animateViewVisible(viewModel.tvHeaderDollarValue, ANIMATION_DURATION_MSEC);
                            AnimateViewVisibility.animateViewVisible(viewModel.tvHeaderDollarValueLabel, ANIMATION_DURATION_MSEC);
                        }, throwable -> {
                            // On failure the credit count and dollar value are animated gone, the
                            // dollar label is animated invisible, and the credits label switches
                            // to the unavailable text.
                            Timber.e(throwable);
                            viewModel.tvHeaderCreditsAvailable.setText(R.string.rewards_credits_unavailable);
                            AnimateViewVisibility.animateViewGone(viewModel.tvHeaderCredits, ANIMATION_DURATION_MSEC);
                            AnimateViewVisibility.animateViewVisible(viewModel.tvHeaderCreditsAvailable, ANIMATION_DURATION_MSEC);
                            AnimateViewVisibility.animateViewGone(viewModel.tvHeaderDollarValue, ANIMATION_DURATION_MSEC);
                            AnimateViewVisibility.animateViewInvisible(viewModel.tvHeaderDollarValueLabel, ANIMATION_DURATION_MSEC);
                        })
        );
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_TEST:
                // Same path AbstractTestFormatBaseFragment records into. It is deleted whenever
                // this request returns, whatever the resultCode, so no local recording outlives
                // the flow. Other request codes go to the superclass.
                File testVideoFile = new File(new File(getParentActivity().getFilesDir(), "videos"), "rep_test.mp4");
                if (testVideoFile.exists()) {
                    testVideoFile.delete();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    protected void initializeViews(View view) {
        viewModel = new ViewModel(view);

        // The cast requires vSystemBarPadding's parent to be a ConstraintLayout; with any other
        // parent it throws.
        setNotificationBarColor(viewModel.vSystemBarPadding, (ConstraintLayout.LayoutParams) viewModel.vSystemBarPadding.getLayoutParams());

        // Each card opens the same flow and differs only in the Exercise constant it passes.
        viewModel.cvMileRun.setOnClickListener(view1 -> openTestDetails(Exercise.MILE_RUN));
        viewModel.cvDash.setOnClickListener(view1 -> openTestDetails(Exercise.FOURTY_YARD_DASH));
        viewModel.cvBenchPress.setOnClickListener(view1 -> openTestDetails(Exercise.BENCH_PRESS));
        viewModel.cvDeadlift.setOnClickListener(view1 -> openTestDetails(Exercise.DEADLIFT));
        viewModel.cvSquat.setOnClickListener(view1 -> openTestDetails(Exercise.SQUAT));
        viewModel.cvMilitaryPress.setOnClickListener(view1 -> openTestDetails(Exercise.MILITARY_PRESS));
        viewModel.bChallenges.setOnClickListener(view1 -> startActivity(new Intent(getActivity(), ChallengesActivity.class)));
    }

    private void openTestDetails(Exercise exercise) {
        Intent intent = new Intent(getActivity(), TestActivity.class);
        // TestActivity reads this extra back in onCreate under the same key.
        intent.putExtra(TestActivity.EXTRA_TEST, exercise);
        startActivityForResult(intent, REQUEST_CODE_TEST);
    }

    @Override
    protected String getFragmentTitle(Context context) {
        return "";
    }

    @Override
    protected String getScreenNameForAnalytics() {
        return "Home Page - Tests";
    }

    /**
     * Holds view references only and keeps no state, despite its name.
     */
    private class ViewModel {
        private final CardView cvMileRun;
        private final CardView cvDash;
        private final CardView cvBenchPress;
        private final CardView cvDeadlift;
        private final CardView cvSquat;
        private final CardView cvMilitaryPress;
        private final Button bChallenges;
        private final View vSystemBarPadding;
        private final ConstraintLayout content;
        private final AppCompatTextView tvHeaderCredits;
        private final AppCompatTextView tvHeaderCreditsAvailable;
        private final AppCompatTextView tvHeaderDollarValue;
        private final AppCompatTextView tvHeaderDollarValueLabel;

        ViewModel(View view) {
            // init views
            vSystemBarPadding = view.findViewById(R.id.vSystemBarPadding);
            cvMileRun = view.findViewById(R.id.ft_cv_mile_run);
            cvDash = view.findViewById(R.id.ft_cv_40_yard_dash);
            cvBenchPress = view.findViewById(R.id.ft_cv_bench_press);
            cvDeadlift = view.findViewById(R.id.ft_cv_deadlift);
            cvSquat = view.findViewById(R.id.ft_cv_squat);
            cvMilitaryPress = view.findViewById(R.id.ft_cv_military_press);
            bChallenges = view.findViewById(R.id.ft_b_challenges);
            tvHeaderCredits = view.findViewById(R.id.tvCredits);
            tvHeaderCreditsAvailable = view.findViewById(R.id.tvCreditsLabel);
            tvHeaderDollarValue = view.findViewById(R.id.tvDollarValue);
            tvHeaderDollarValueLabel = view.findViewById(R.id.tvDollarValueLabel);
            content = view.findViewById(R.id.ft_cl_content);
        }
    }
}
