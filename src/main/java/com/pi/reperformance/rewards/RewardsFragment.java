/*
 * The home screen's rewards tab. It shows the reward list, a header with credits, dollar value and
 * an upgrade prompt, and it handles purchases and redemption results. The list, adapter and
 * pull-to-refresh are set up only if the profile was complete when the view was created. Rewards
 * are fetched into the adapter in these cases: on resume when the list is empty, on
 * pull-to-refresh, after a redemption result, and after restoring saved state. Each Rx
 * subscription is added to onStopDisposable from the base fragment. Network work runs on the io
 * scheduler, and the results are applied on the main thread.
 */
package com.pi.reperformance.rewards;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pi.general.SimpleDialogFragment;
import com.pi.general.animation.AnimateViewVisibility;
import com.pi.reperformance.AbstractBaseFragment;
import com.pi.reperformance.R;
import com.pi.reperformance.home.HomeActivity;
import com.pi.reperformance.managers.UserManager;
import com.pi.reperformance.models.Reward;
import com.pi.reperformance.network.NetworkManager;
import com.pi.reperformance.network.models.requests.PurchaseRewardRequest;
import com.pi.reperformance.subscription.RepPurchaseManager;
import com.pi.reperformance.subscription.UpgradeActivity;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Locale;

import timber.log.Timber;

public class RewardsFragment extends AbstractBaseFragment<HomeActivity> {

    /**
     * Bundle key for the reward list saved in onSaveInstanceState.
     */
    private static final String EXTRA_REWARDS = "extra.Rewards";
    private static final int ANIMATION_DURATION_MSEC = 500;

    /**
     * Request codes that onActivityResult uses to tell results apart. The adapter also uses the
     * redemption code when it starts RedeemRewardActivity.
     */
    public static final int REQUEST_CODE_SUCCESSFUL_REDEMPTION = 1;
    public static final int REQUEST_CODE_PURCHASE_SUBSCRIPTION = 2;

    private RewardsAdapter adapter;
    private ViewHolder viewHolder;
    /**
     * Extra key shared by the redemption request intent and its result intent.
     */
    public static final String EXTRA_REDEEMED_REWARD = "extra.Reward";

    /**
     * Looks up every view once per created view, so the handlers below can use the fields
     * directly.
     */
    static class ViewHolder {
        private final Toolbar toolbar;
        private final View vSystemBarPadding;
        private final SwipeRefreshLayout refreshView;
        private final RecyclerView rvList;
        private final ProgressBar pbLoading;

        private final AppCompatButton bHeaderUpgrade;
        private final AppCompatTextView tvHeaderUpgradeDisclaimer;
        private final AppCompatTextView tvHeaderCredits;
        private final AppCompatTextView tvHeaderCreditsAvailable;
        private final AppCompatTextView tvHeaderDollarValue;
        private final AppCompatTextView tvHeaderDollarValueLabel;

        private ViewHolder(View view) {
            toolbar = view.findViewById(R.id.toolbar);
            vSystemBarPadding = view.findViewById(R.id.fr_v_statusBar);
            refreshView = view.findViewById(R.id.fr_srl_refresh);
            rvList = view.findViewById(R.id.fr_rv_recycler);
            pbLoading = view.findViewById(R.id.fr_pb_loading);

            bHeaderUpgrade = view.findViewById(R.id.hr_b_upgrade);
            tvHeaderUpgradeDisclaimer = view.findViewById(R.id.hr_tv_upgrade_message);
            tvHeaderCredits = view.findViewById(R.id.tvCredits);
            tvHeaderCreditsAvailable = view.findViewById(R.id.tvCreditsLabel);
            tvHeaderDollarValue = view.findViewById(R.id.tvDollarValue);
            tvHeaderDollarValueLabel = view.findViewById(R.id.tvDollarValueLabel);
        }

        private void showLoading() {
            AnimateViewVisibility.animateViewVisible(pbLoading);
        }

        /**
         * Also stops the swipe spinner, so one call ends loading whether it began with the
         * progress bar or with a pull-to-refresh.
         */
        private void hideLoading() {
            AnimateViewVisibility.animateViewGone(pbLoading);
            refreshView.setRefreshing(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_rewards, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must run before the restore below, because that restore needs the adapter created here.
        initializeViews(view);

        // The saved list is shown at once and then reloaded, so the screen has content while fresh
        // data is fetched.
        if (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_REWARDS)) {
            adapter.setRewards(savedInstanceState.getParcelableArrayList(EXTRA_REWARDS));
            loadRewards();
        }

        if (!UserManager.isProfileComplete()) {
            getParentActivity().showProfileDialog(R.string.rewards_profile_warning);
        }

        // The header is fetched again each time the view is created.
        updateAccountInfo();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A returned reward updates its card at once. A full reload with the spinner follows
        // whatever the result code, including a cancel.
        if (requestCode == REQUEST_CODE_SUCCESSFUL_REDEMPTION) {
            if (resultCode == Activity.RESULT_OK && data.hasExtra(EXTRA_REDEEMED_REWARD)) {
                updateReward((Reward) data.getParcelableExtra(EXTRA_REDEEMED_REWARD));
            }
            viewHolder.showLoading();
            loadRewards();
        } else if (requestCode == REQUEST_CODE_PURCHASE_SUBSCRIPTION) {
            // Only a completed upgrade refreshes the header, which hides the upgrade prompt once
            // the subscription is valid.
            if (resultCode == Activity.RESULT_OK) {
                updateAccountInfo();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Loads only when the list is empty, so coming back to a filled screen does not refetch.
        // Pull-to-refresh covers later reloads. Without an adapter (the profile was incomplete
        // when the view was made) there is no list to fill.
        if (UserManager.isProfileComplete() && adapter != null && !adapter.hasRewards()) {
            viewHolder.showLoading();
            loadRewards();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // putParcelableArrayList needs an ArrayList, so any other list type is not saved. In that
        // case onResume fetches again because the list starts empty.
        if (adapter != null && adapter.hasRewards() && adapter.rewards instanceof ArrayList) {
            outState.putParcelableArrayList(EXTRA_REWARDS, (ArrayList<? extends Parcelable>) adapter.rewards);
        }
        super.onSaveInstanceState(outState);
    }

    protected void initializeViews(View view) {
        viewHolder = new ViewHolder(view);
        setNotificationBarColor(viewHolder.vSystemBarPadding, (ConstraintLayout.LayoutParams) viewHolder.vSystemBarPadding.getLayoutParams());
        viewHolder.toolbar.setTitle(getFragmentTitle(getContext()));
        // Without a complete profile, the list gets no adapter and pull-to-refresh gets no
        // listener.
        if (UserManager.isProfileComplete()) {
            viewHolder.refreshView.setOnRefreshListener(() -> {
                viewHolder.refreshView.setRefreshing(true);
                loadRewards();
            });

            viewHolder.rvList.setLayoutManager(new LinearLayoutManager(getParentActivity()));
            adapter = new RewardsAdapter(this);
            viewHolder.rvList.setAdapter(adapter);
        }
    }

    /**
     * doOnEvent runs on both success and error, so the loading indicators are always cleared. The
     * response is then unwrapped to its reward list, which goes to adapter.setRewards, and errors
     * are shown by the parent activity.
     */
    private void loadRewards() {
        onStopDisposable.add(NetworkManager.API.getRewards(UserManager.INSTANCE.getToken())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnEvent((rewardsResponse, throwable) -> viewHolder.hideLoading())
                .map(rewardsResponse -> rewardsResponse.data.rewards)
                .subscribe(rewards -> adapter.setRewards(rewards),
                        error -> getParentActivity().showError(error)));
    }

    /**
     * Asks for confirmation first; only the OK button goes on to submitPurchase.
     */
    protected void purchaseReward(Reward reward) {
        SimpleDialogFragment dialogFragment = SimpleDialogFragment.newInstance(true, true);
        dialogFragment.getDialogBuilder(requireContext())
                .setTitle(R.string.purchase)
                .setCancelable(true)
                .setMessage(R.string.rewards_purchase_disclaimer)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> submitPurchase(reward));
        dialogFragment.show(requireFragmentManager(), "PURCHASE_CONFIRMATION");
    }

    private void submitPurchase(Reward reward) {
        viewHolder.showLoading();
        // The subscription check comes first because its result is sent with the purchase request.
        // The request then runs on the io scheduler, and the reply is handled on the main thread.
        onStopDisposable.add(RepPurchaseManager.isSubscriptionValid(requireActivity())
                .observeOn(Schedulers.io())
                .flatMap(isSubscriptionValid -> NetworkManager.API.purchaseRewards(new PurchaseRewardRequest(reward.getRewardId(),
                        isSubscriptionValid,
                        UserManager.INSTANCE.getToken()
                )))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnEvent((rewardResponse, throwable) -> viewHolder.hideLoading())
                .map(rewardResponse -> rewardResponse.data.reward)
                .subscribe(updatedReward -> {
                    // The header is refreshed because the purchase changes the credit balance. The
                    // returned reward then replaces its card by ID.
                    updateAccountInfo();
                    updateReward(updatedReward);
                }, error -> getParentActivity().showError(error)));
    }

    private void updateAccountInfo() {

        // Two independent requests: this one shows or hides the upgrade prompt, and the credits
        // request below fills the header.
        onStopDisposable.add(RepPurchaseManager.isSubscriptionValid(requireActivity())
                .subscribe(isSubscriptionValid -> {
                    if (isSubscriptionValid) {
                        viewHolder.tvHeaderUpgradeDisclaimer.setVisibility(View.GONE);
                        viewHolder.bHeaderUpgrade.setVisibility(View.GONE);
                    } else {
                        viewHolder.tvHeaderUpgradeDisclaimer.setVisibility(View.VISIBLE);
                        viewHolder.bHeaderUpgrade.setVisibility(View.VISIBLE);
                        viewHolder.bHeaderUpgrade.setOnClickListener(v -> {
                            startActivityForResult(new Intent(getActivity(), UpgradeActivity.class), REQUEST_CODE_PURCHASE_SUBSCRIPTION);
                        });
                    }
                }));

        onStopDisposable.add(NetworkManager.API.getCredits(UserManager.INSTANCE.getToken())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(getCreditsResponse -> getCreditsResponse.data)
                .subscribe(getCreditsData -> {

                    // %d needs an integral credits value and formats it in the device locale.
                    viewHolder.tvHeaderCredits.setText(String.format(Locale.getDefault(), "%d", getCreditsData.credits));
                    viewHolder.tvHeaderDollarValue.setText(getString(R.string.dollar_value, getCreditsData.dollars));
                    viewHolder.tvHeaderCreditsAvailable.setText(R.string.rewards_credits_available);

                    AnimateViewVisibility.animateViewVisible(viewHolder.tvHeaderCredits, ANIMATION_DURATION_MSEC);
                    AnimateViewVisibility.animateViewVisible(viewHolder.tvHeaderCreditsAvailable, ANIMATION_DURATION_MSEC);
                    AnimateViewVisibility.animateViewVisible(viewHolder.tvHeaderDollarValue, ANIMATION_DURATION_MSEC);
                    AnimateViewVisibility.animateViewVisible(viewHolder.tvHeaderDollarValueLabel, ANIMATION_DURATION_MSEC);
                }, error -> {
                    Timber.e(error);
                    viewHolder.tvHeaderCreditsAvailable.setText(R.string.rewards_credits_unavailable);

                    AnimateViewVisibility.animateViewGone(viewHolder.tvHeaderCredits, ANIMATION_DURATION_MSEC);
                    AnimateViewVisibility.animateViewVisible(viewHolder.tvHeaderCreditsAvailable, ANIMATION_DURATION_MSEC);
                    AnimateViewVisibility.animateViewGone(viewHolder.tvHeaderDollarValue, ANIMATION_DURATION_MSEC);
                    AnimateViewVisibility.animateViewInvisible(viewHolder.tvHeaderDollarValueLabel, ANIMATION_DURATION_MSEC);
                }));
    }

    /**
     * Delegates to the adapter, which matches the reward by ID.
     */
    private void updateReward(Reward reward) {
        adapter.updateReward(reward);
    }

    @Override
    protected String getFragmentTitle(Context context) {
        return getString(R.string.rewards_title);
    }

    @Override
    protected String getScreenNameForAnalytics() {
        // Fixed screen name reported to analytics.
        return "Home Page - Rewards";
    }
}
