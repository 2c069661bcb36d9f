/*
 * Compares two reward lists for DiffUtil, as used by RewardsAdapter.setRewards. Two rows count as
 * the same item when their reward IDs match. They count as unchanged only when the Reward objects
 * are equal.
 */
package com.pi.reperformance.rewards;

import androidx.recyclerview.widget.DiffUtil;

import com.pi.reperformance.models.Reward;

import java.util.List;

public class RewardDiffCallback extends DiffUtil.Callback {

    private final List<Reward> oldRewardList;
    private final List<Reward> newRewardList;

    public RewardDiffCallback(List<Reward> oldRewardList, List<Reward> newRewardList) {
        this.oldRewardList = oldRewardList;
        this.newRewardList = newRewardList;
    }

    @Override
    public int getOldListSize() {
        return oldRewardList.size();
    }

    @Override
    public int getNewListSize() {
        return newRewardList.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        // Identity by ID lets an edited reward be reported as a change, not as a remove followed
        // by an insert.
        return oldRewardList.get(oldItemPosition).getRewardId().equals(newRewardList.get(newItemPosition).getRewardId());
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        return oldRewardList.get(oldItemPosition).equals(newRewardList.get(newItemPosition));
    }

    @Override
    public Object getChangePayload(int oldItemPosition, int newItemPosition) {
        // The default payload is null, so changed rows are fully rebound.
        return super.getChangePayload(oldItemPosition, newItemPosition);
    }
}
