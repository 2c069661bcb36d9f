/*
 * Drives the rewards tab of HomeActivity against a ReplacementServer account. Each test signs in,
 * completes a profile and submits bench-press results through openRewards, then taps rows of the
 * reward list and checks labels, dialogs and the account's credit and reward records. The home and
 * account fields are set by openRewards, so text(int) and any check on account need it to run
 * first.
 */
package com.pi.reperformance.rewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.vending.billing.Billing;
import com.pi.reperformance.AppTest;
import com.pi.reperformance.R;
import com.pi.reperformance.home.HomeActivity;
import com.pi.reperformance.managers.UserManager;
import com.pi.reperformance.models.Reward;
import com.pi.reperformance.rewards.redemption.RedeemRewardActivity;
import com.pi.reperformance.stubs.ReplacementServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class RewardsTest extends AppTest {
    /**
     * Set by openRewards and read by text(int), so tests must open the rewards tab before reading
     * screen text.
     */
    private HomeActivity home;
    /**
     * The signed-in server account, where tests read creditsSpent and the rewards map after a
     * purchase or redemption.
     */
    private ReplacementServer.Account account;

    /**
     * The reps are submitted before HomeActivity is built, so the credits they earn are on the
     * account when the tab loads. The wait for three items holds the test until the reward list
     * has reached the adapter; row(list, 0) is only usable after that.
     */
    private RecyclerView openRewards(int... benchPressReps) {
        account = signIn();
        completeProfile();
        submitBenchPress(benchPressReps);
        home = Robolectric.buildActivity(HomeActivity.class,
                new Intent(context, HomeActivity.class).putExtra(HomeActivity.EXTRA_TAB, HomeActivity.BottomTabs.REWARDS)).setup().get();
        RecyclerView list = home.findViewById(R.id.fr_rv_recycler);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        return list;
    }

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    /**
     * Reads a TextView inside one list row, not the whole screen, because every row holds views
     * with the same ids.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Taps "Get it" on the first reward (the 50 credit box) and confirms. */
    private void buyFirst(RecyclerView list) {
        row(list, 0).findViewById(R.id.cr_v_redeem).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // button1 is the dialog's positive button, which confirms the purchase.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
    }

    @Test
    public void rewardsListShowsCreditsAndEachRewardToBuy() {
        RecyclerView list = openRewards(20, 20);
        // The balance fills in after the tab loads, so the test waits for any text before
        // comparing it.
        waitFor(() -> text(R.id.tvCredits).length() > 0);
        assertEquals("71", text(R.id.tvCredits));
        // 71 credits are shown as $7.10, which is ten cents a credit.
        assertEquals("$7.10", text(R.id.tvDollarValue));
        View first = row(list, 0);
        assertEquals("A box of twelve protein bars", text(first, R.id.tvDescription));
        assertEquals("50 credits", text(first, R.id.tvCostCredits));
        assertEquals("$4.50", text(first, R.id.tvNonMembersDollarSave));
        assertEquals("40% off", text(first, R.id.tvProMembersPercentOff));
        assertEquals(home.getString(R.string.rewards_get_it), text(first, R.id.cr_tv_get_it_now));
    }

    @Test
    public void buyingARewardSpendsItsCreditsAndMakesItRedeemable() {
        RecyclerView list = openRewards(20, 20);
        buyFirst(list);
        // After a purchase the row's label turns from the buy text to the redeem text.
        waitFor(() -> text(row(list, 0), R.id.cr_tv_get_it_now).equals(home.getString(R.string.redeem)));
        waitFor(() -> text(R.id.tvCredits).equals("21"));
        // Buying the 50-credit box out of 71 leaves 21. The account records the reward as false
        // (bought, not yet redeemed); redeeming it turns the value true.
        assertEquals(Boolean.FALSE, account.rewards.get("protein-bar-box"));
    }

    @Test
    public void buyingWithTooFewCreditsIsRefusedAndNothingIsSpent() {
        // A single 20-rep result leaves the balance below the 50-credit price. The purchase is
        // refused before anything is spent or any reward is recorded.
        RecyclerView list = openRewards(20);
        buyFirst(list);
        assertEquals("You need 50 credits for this reward.", dialogMessage());
        assertEquals(0, account.creditsSpent);
        assertTrue(account.rewards.isEmpty());
    }

    @Test
    public void aProMemberPaysTheProPrice() {
        // Set before openRewards so that the screen loads for a subscriber. The same 50-credit box
        // then costs 35 credits.
        Billing.setSubscribed(true);
        RecyclerView list = openRewards(20);
        buyFirst(list);
        waitFor(() -> account.creditsSpent == 35);
    }

    @Test
    public void redeemingShowsTheCouponAndReturnsTheRedeemedReward() throws Exception {
        RecyclerView list = openRewards(20, 20);
        buyFirst(list);
        waitFor(() -> text(row(list, 0), R.id.cr_tv_get_it_now).equals(home.getString(R.string.redeem)));
        row(list, 0).findViewById(R.id.cr_v_redeem).performClick();
        // The redeem tap starts RedeemRewardActivity for a result, so its intent is taken from the
        // home screen's pending started activities.
        Intent redeem = shadowOf(home).getNextStartedActivityForResult().intent;
        RedeemRewardActivity screen = AppTest.<RedeemRewardActivity>launch(redeem).get();
        assertEquals("Coupon code: REP-BARS-12", ((TextView) screen.findViewById(R.id.tvRedeemCoupon)).getText().toString());
        screen.findViewById(R.id.bRedeem).performClick();
        waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The returned reward carries canRedeem false. The server's record turns true, marking the
        // reward as used.
        Reward redeemed = shadowOf(screen).getResultIntent().getParcelableExtra(RewardsFragment.EXTRA_REDEEMED_REWARD);
        assertFalse(redeemed.getCanRedeem());
        assertEquals(Boolean.TRUE, account.rewards.get("protein-bar-box"));
        // The result is handed back by hand, as the system would deliver it. The home screen must
        // then put the row back to its buy label.
        shadowOf(home).receiveResult(redeem, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        waitFor(() -> text(row(list, 0), R.id.cr_tv_get_it_now).equals(home.getString(R.string.rewards_get_it)));
    }
}
