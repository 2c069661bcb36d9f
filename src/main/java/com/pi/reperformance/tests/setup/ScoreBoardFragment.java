/*
 * Shows the result of a finished test and lets the user compare it, share the recorded video or
 * finish the flow. onViewCreated reads the exercise, format, ScoreBoard and score text from the
 * arguments, and initializeViews then fills the views from them. Compare goes through
 * openLeaderboard: a valid subscription opens the home leaderboard tab. Otherwise
 * checkConferenceMode asks the API whether conference mode is on and either opens the leaderboard
 * or starts UpgradeActivity for a result; a RESULT_OK from there runs openLeaderboard again. Done
 * closes the hosting activity with RESULT_OK.
 */
package com.pi.reperformance.tests.setup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.FileProvider;

import com.pi.general.IntentUtils;
import com.pi.reperformance.AbstractBaseFragment;
import com.pi.reperformance.R;
import com.pi.reperformance.home.HomeActivity;
import com.pi.reperformance.managers.UserManager;
import com.pi.reperformance.models.Exercise;
import com.pi.reperformance.models.ScoreBoard;
import com.pi.reperformance.models.TestFormat;
import com.pi.reperformance.network.NetworkManager;
import com.pi.reperformance.subscription.RepPurchaseManager;
import com.pi.reperformance.subscription.UpgradeActivity;
import com.pi.reperformance.utils.HtmlUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.Locale;

import org.joda.time.DateTime;

public class ScoreBoardFragment extends AbstractBaseFragment<TestSetupActivity> {
    /**
     * These argument keys are used only within this fragment; the exercise and format use the
     * shared TestSetupActivity keys.
     */
    private static final String EXTRA_SCOREBOARD = "extra_scoreboard";
    private static final String EXTRA_SCORE = "extra_score";
    /**
     * Identifies the upgrade screen's result in onActivityResult. The share chooser is started
     * with code 0, so its result falls through to super.
     */
    private static final int REQUEST_CODE_PURCHASE_SUBSCRIPTION = 1;

    private ViewModel viewModel;
    private ScoreBoard scoreboard;
    private String score;

    private Exercise exercise;
    private TestFormat testFormat;

    /**
     * Created fresh in onViewCreated and cleared in onDestroyView, so the Compare and post-upgrade
     * leaderboard checks are disposed along with the view.
     */
    private CompositeDisposable onDestroyViewDisposable;

    public static ScoreBoardFragment newInstance(Exercise test, TestFormat testFormat, ScoreBoard scoreboard, String score) {
        ScoreBoardFragment fragment = new ScoreBoardFragment();

        Bundle args = new Bundle();
        args.putParcelable(EXTRA_SCOREBOARD, scoreboard);
        args.putString(EXTRA_SCORE, score);
        args.putSerializable(TestSetupActivity.EXTRA_TEST_FORMAT, testFormat);
        args.putSerializable(TestSetupActivity.EXTRA_TEST, test);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_score_board, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Arguments are read here rather than in onCreate, so exercise stays null until the view
        // exists. getFragmentTitle and getScreenNameForAnalytics both dereference it.
        exercise = (Exercise) getArguments().getSerializable(TestSetupActivity.EXTRA_TEST);
        testFormat = (TestFormat) getArguments().getSerializable(TestSetupActivity.EXTRA_TEST_FORMAT);

        scoreboard = getArguments().getParcelable(EXTRA_SCOREBOARD);
        score = getArguments().getString(EXTRA_SCORE);

        // Must exist before initializeViews wires Compare, because its click handler adds to this
        // container.
        onDestroyViewDisposable = new CompositeDisposable();

        initializeViews(view);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only a successful upgrade reruns openLeaderboard, which checks the subscription again
        // rather than assuming it is now valid. Any other result code leaves the screen as it is.
        if (requestCode == REQUEST_CODE_PURCHASE_SUBSCRIPTION) {
            if (resultCode == Activity.RESULT_OK) {
                onDestroyViewDisposable.add(
                        openLeaderboard()
                );
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // clear() disposes any pending leaderboard checks, so their callbacks cannot start
        // activities after the view is gone.
        onDestroyViewDisposable.clear();
    }

    @Override
    protected String getFragmentTitle(Context context) {
        return context.getString(exercise.getTitleRes());
    }

    protected void initializeViews(View view) {
        viewModel = new ViewModel(view);

        // The format title is a string resource rendered as HTML, so any markup in it is shown
        // formatted.
        viewModel.tvTestFormat.setText(
                HtmlUtils.fromHtml(getString(testFormat.titleRes))
        );

        viewModel.tvDate.setText(getCurrentDate());
        viewModel.tvYourScore.setText(score);
        // Formats the rank with the default locale, which decides the digits used; rank 12 in an
        // English locale shows as 12.
        viewModel.tvCurrentRanking.setText(String.format(Locale.getDefault(), "%d", scoreboard.rank));
        viewModel.tvRankOutOf.setText(getString(R.string.rank_out_of, scoreboard.rankOutOf));
        // credits both picks the plural form and fills the placeholder. In English, 1 selects the
        // one form showing 1, and 5 selects the other form showing 5.
        viewModel.tvNumCredits.setText(
                getResources().getQuantityString(R.plurals.test_num_credits, scoreboard.credits, scoreboard.credits));
        // The record label is shown only when the scoreboard flags this score as a personal
        // record; otherwise it is removed from the layout.
        viewModel.tvPersonalRecord.setVisibility(scoreboard.isPersonalRecord ? View.VISIBLE : View.GONE);

        viewModel.btnCompare.setOnClickListener(v -> {
            onDestroyViewDisposable.add(
                    openLeaderboard()
            );
        });

        viewModel.btnDone.setOnClickListener(v -> {
            // Sets RESULT_OK as the result delivered to whatever started the setup activity, then
            // closes it.
            getParentActivity().setResult(Activity.RESULT_OK);
            getParentActivity().finish();
        });

        // Only these two exercises show the time title; for any other exercise it keeps its layout
        // default visibility.
        if (exercise == Exercise.MILE_RUN || exercise == Exercise.FOURTY_YARD_DASH) {
            viewModel.tvTimeTitle.setVisibility(View.VISIBLE);
        }

        // Uses the same files/videos/rep_test.mp4 path as shareVideo. The share controls appear
        // only if that file exists when the view is built, and are not updated if the file appears
        // later.
        File videoFolder = new File(getParentActivity().getFilesDir(), "videos");
        File videoFile = new File(videoFolder,"rep_test.mp4");

        if (videoFile.exists()) {
            viewModel.tvShare.setVisibility(View.VISIBLE);
            viewModel.ivShare.setVisibility(View.VISIBLE);
            viewModel.ivShare.setOnClickListener((v) -> {
                shareVideo();
            });
        }
    }

    private String getCurrentDate() {
        // Uses the current instant in the device's default time zone, so the date shown is when
        // the view was built.
        return new DateTime().toString("MMMM dd, yyyy");
    }

    private Disposable openLeaderboard() {
        // Returns the Disposable so callers can tie it to onDestroyViewDisposable. The
        // subscription result decides between opening the leaderboard directly and the
        // conference-mode fallback.
        return RepPurchaseManager.isSubscriptionValid(requireActivity())
                .subscribe(isSubscriptionValid -> {
                    if (isSubscriptionValid) {
                        // Opens HomeActivity on its leaderboard tab through EXTRA_TAB, the same
                        // intent that checkConferenceMode builds.
                        Intent intent = new Intent(getActivity(), HomeActivity.class);
                        intent.putExtra(HomeActivity.EXTRA_TAB, HomeActivity.BottomTabs.LEADERBOARD);
                        startActivity(intent);
                    } else {
                        checkConferenceMode();
                    }
                });
    }

    private void checkConferenceMode() {
        // Unlike the leaderboard checks, this request is held in the inherited onStopDisposable,
        // so its lifetime follows that container rather than onDestroyViewDisposable.
        onStopDisposable.add(
                NetworkManager.API.getConferenceMode()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .map(getConferenceModeResponse -> getConferenceModeResponse.data.conferenceModeOn)
                        .doOnSubscribe(disposable -> showLoading())
                        .doAfterTerminate(() -> hideLoading())
                        .subscribe(isConferenceModeOn -> {
                            // Conference mode opens the leaderboard without a subscription.
                            // Otherwise the upgrade screen opens, and its result comes back
                            // through onActivityResult.
                            if (isConferenceModeOn) {
                                Intent intent = new Intent(getActivity(), HomeActivity.class);
                                intent.putExtra(HomeActivity.EXTRA_TAB, HomeActivity.BottomTabs.LEADERBOARD);
                                startActivity(intent);
                            } else {
                                startActivityForResult(new Intent(getActivity(), UpgradeActivity.class), REQUEST_CODE_PURCHASE_SUBSCRIPTION);
                            }
                        }, e -> NetworkManager.getErrorMessage(getActivity(), e, getString(R.string.error_connection)))
        );
    }

    private void shareVideo() {
        File videoFolder = new File(getParentActivity().getFilesDir(), "videos");
        File videoFile = new File(videoFolder,"rep_test.mp4");

        // The authority must match a FileProvider declared for the app, and the file must lie in a
        // path that provider exposes; otherwise getUriForFile throws IllegalArgumentException.
        Uri videoUri = FileProvider.getUriForFile(getParentActivity(), "com.pi.reperformance.fileprovider", videoFile);

        // The share text includes the user's display name and the exercise title. Request code 0
        // has no branch in onActivityResult, so its result goes to super.
        startActivityForResult(IntentUtils.getShareVideoIntent(getContext(), videoUri,
                getString(R.string.test_share_title, UserManager.getDisplayName(), getString(exercise.getTitleRes())),
                getString(R.string.test_share_chooser)),
                0);
    }

    private void showLoading() {
        // INVISIBLE rather than GONE keeps the medal's space, so swapping it with the spinner does
        // not reflow the layout.
        viewModel.ivMedal.setVisibility(View.INVISIBLE);
        viewModel.pbLoading.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        viewModel.pbLoading.setVisibility(View.INVISIBLE);
        viewModel.ivMedal.setVisibility(View.VISIBLE);
    }

    @Override
    protected String getScreenNameForAnalytics() {
        // Built per exercise: an analytics name X gives "Tests - X Score".
        return "Tests - " + exercise.getAnalyticsName() + " Score";
    }

    /**
     * Final fields resolved once per view; a new ViewModel is built on each onViewCreated.
     */
    private class ViewModel {
        private final AppCompatTextView tvTestFormat;
        private final AppCompatTextView tvDate;
        private final AppCompatTextView tvPersonalRecord;
        private final AppCompatTextView tvYourScoreTitle;
        private final AppCompatTextView tvTimeTitle;
        private final AppCompatTextView tvYourScore;
        private final AppCompatTextView tvCurrentRankingTitle;
        private final AppCompatTextView tvRankOutOf;
        private final AppCompatTextView tvCurrentRanking;
        private final AppCompatTextView tvNumCredits;
        private final AppCompatTextView tvShare;
        private final AppCompatImageView ivShare;
        private final AppCompatButton btnCompare;
        private final AppCompatButton btnDone;
        private final AppCompatImageView ivMedal;
        private final ProgressBar pbLoading;

        public ViewModel(View view) {
            tvTestFormat = view.findViewById(R.id.fsb_tv_testFormat);
            tvDate = view.findViewById(R.id.fsb_tv_date);
            tvPersonalRecord = view.findViewById(R.id.fsb_tv_personalRecord);
            tvYourScoreTitle = view.findViewById(R.id.fsb_tv_yourScoreTitle);
            tvTimeTitle = view.findViewById(R.id.fsb_tv_timeTitle);
            tvYourScore = view.findViewById(R.id.fsb_tv_yourScore);
            tvCurrentRankingTitle = view.findViewById(R.id.fsb_tv_currentRankingTitle);
            tvRankOutOf = view.findViewById(R.id.fsb_tv_rankOutOf);
            tvCurrentRanking = view.findViewById(R.id.fsb_tv_currentRanking);
            tvNumCredits = view.findViewById(R.id.fsb_tv_num_credits);
            tvShare = view.findViewById(R.id.fsb_tv_share);
            ivShare = view.findViewById(R.id.fsb_iv_share);
            btnCompare = view.findViewById(R.id.fsb_btn_compare);
            btnDone = view.findViewById(R.id.fsb_btn_done);
            ivMedal = view.findViewById(R.id.fsb_iv_medal);
            pbLoading = view.findViewById(R.id.fsb_pb_loading);
        }
    }
}
