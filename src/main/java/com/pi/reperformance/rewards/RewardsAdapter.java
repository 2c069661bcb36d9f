/*
 * Shows one card per reward in a RecyclerView and keeps the rows in step with new data. setRewards
 * takes the first non-empty list as it is. Later lists are compared with the current one through
 * RewardDiffCallback, and the resulting operations are sent through rewardsUpdateCallback to the
 * notify methods. updateReward replaces one reward by its ID. Card buttons call back into the
 * weakly held fragment, either to purchase or to start redemption. The fragment reads the public
 * rewards field when it saves state.
 */
package com.pi.reperformance.rewards;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListUpdateCallback;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.pi.reperformance.R;
import com.pi.reperformance.models.Reward;
import com.pi.reperformance.rewards.redemption.RedeemRewardActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class RewardsAdapter extends RecyclerView.Adapter<RewardsAdapter.RewardHolder> {

    /**
     * Null until the first setRewards call, and read directly by RewardsFragment. getItemCount and
     * hasRewards treat null the same as empty.
     */
    public List<Reward> rewards;
    /**
     * Held weakly so the adapter does not keep the fragment alive. The click handlers call get()
     * on it.
     */
    private final WeakReference<RewardsFragment> parentFragment;

    public RewardsAdapter(RewardsFragment parentFragment) {
        this.parentFragment = new WeakReference<>(parentFragment);
    }

    @Override
    public RewardHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RewardHolder(parent);
    }

    @Override
    public void onBindViewHolder(RewardHolder holder, int position) {
        holder.bindViewHolder(rewards.get(position));
    }

    @Override
    public int getItemCount() {
        // Returns 0 for both null and empty lists, so nothing is bound before data arrives.
        return hasRewards() ? rewards.size() : 0;
    }

    public boolean hasRewards() {
        return rewards != null && !rewards.isEmpty();
    }

    /**
     * Passes each DiffUtil operation on to the notify method of the same name.
     */
    private final ListUpdateCallback rewardsUpdateCallback = new ListUpdateCallback() {
        @Override
        public void onInserted(int position, int count) {
            notifyItemRangeInserted(position, count);
        }

        @Override
        public void onRemoved(int position, int count) {
            notifyItemRangeRemoved(position, count);
        }

        @Override
        public void onMoved(int fromPosition, int toPosition) {
            notifyItemMoved(fromPosition, toPosition);
        }

        @Override
        public void onChanged(int position, int count, Object payload) {
            notifyItemRangeChanged(position, count, payload);
        }
    };

    public void setRewards(List<Reward> rewards) {

        // A diff needs a current non-empty list. For example, old [A,B] and new [B,C] give "remove
        // A" and "insert C". If the new list is empty, all rows are removed, and the next call
        // takes the else branch.
        if (hasRewards()) {
            final DiffUtil.DiffResult result = DiffUtil.calculateDiff(new RewardDiffCallback(this.rewards, rewards));
            // The existing list is refilled instead of being replaced, and the caller's list is
            // not kept. It is copied before clear(), since it may be that same list. Updates are
            // dispatched only after the data matches the new list, so the positions RecyclerView
            // receives are already valid.
            final List<Reward> newRewards = new ArrayList<>(rewards);
            this.rewards.clear();
            this.rewards.addAll(newRewards);
            result.dispatchUpdatesTo(rewardsUpdateCallback);
        } else {
            // With nothing shown yet, the caller's list object itself becomes the adapter's list,
            // and all its rows are announced as inserted starting at position 0.
            this.rewards = rewards;
            notifyItemRangeInserted(0, rewards.size());
        }
    }

    /**
     * Linear search by ID that replaces only the first match. If no reward has that ID, nothing
     * changes and no notification is sent.
     */
    public void updateReward(Reward updatedReward) {
        for (int i = 0, size = rewards.size(); i < size; i++) {
            if (rewards.get(i).getRewardId().equals(updatedReward.getRewardId())) {
                rewards.set(i, updatedReward);
                notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * Inner (non-static) so the click handlers can reach parentFragment.
     */
    public final class RewardHolder extends RecyclerView.ViewHolder {


        static final int layout = R.layout.cell_reward;
        private final View vRedeem;
        private final AppCompatTextView tvGetIt;
        private final AppCompatImageView ivImage;
        private final AppCompatImageView ivLogo;
        private final AppCompatTextView tvCostCredits;
        private final AppCompatTextView tvProMembersDollarSave;
        private final AppCompatTextView tvProMembersPercentOff;
        private final AppCompatTextView tvNonMembersDollarSave;
        private final AppCompatTextView tvNonMembersPercentOff;
        private final AppCompatTextView tvDescription;

        public RewardHolder(ViewGroup parent) {
            // Inflated without attaching, because the RecyclerView attaches the row itself.
            super(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
            ivImage = itemView.findViewById(R.id.cr_iv_image);
            tvGetIt = itemView.findViewById(R.id.cr_tv_get_it_now);
            vRedeem = itemView.findViewById(R.id.cr_v_redeem);
            ivLogo = itemView.findViewById(R.id.ivLogo);
            tvCostCredits = itemView.findViewById(R.id.tvCostCredits);
            tvProMembersDollarSave = itemView.findViewById(R.id.tvProMembersDollarSave);
            tvProMembersPercentOff = itemView.findViewById(R.id.tvProMembersPercentOff);
            tvNonMembersDollarSave = itemView.findViewById(R.id.tvNonMembersDollarSave);
            tvNonMembersPercentOff = itemView.findViewById(R.id.tvNonMembersPercentOff);
            tvDescription = itemView.findViewById(R.id.tvDescription);

        }

        /**
         * Every view, listener and image is set on each bind, because recycled holders still carry
         * the previous reward's state.
         */
        public void bindViewHolder(Reward reward) {
            loadImage(reward);
            tvCostCredits.setText(reward.getCostCredits());
            tvDescription.setText(reward.getProductDescription());
            tvNonMembersDollarSave.setText(itemView.getContext()
                    .getString(R.string.dollar_value, reward.getDollarSaveNonMembers()));
            tvProMembersDollarSave.setText(itemView.getContext()
                    .getString(R.string.dollar_value, reward.getDollarSaveProMembers()));
            tvNonMembersPercentOff.setText(itemView.getContext()
                    .getString(R.string.percent_off, reward.getDiscountNonMembers()));
            tvProMembersPercentOff.setText(itemView.getContext()
                    .getString(R.string.percent_off, reward.getDiscountProMembers()));
            // Redeemable rewards get the accent background and the redeem label. All others get
            // the primary background and the "get it" label.
            itemView.setBackgroundResource(reward.getCanRedeem() ?
                    R.color.colorAccent :
                    R.color.colorPrimary);
            tvGetIt.setText(reward.getCanRedeem() ?
                    R.string.redeem :
                    R.string.rewards_get_it);
            // Redeemable rewards open the redemption screen, and the rest go to the fragment's
            // purchase confirmation.
            vRedeem.setOnClickListener(reward.getCanRedeem() ?
                    v -> redeemReward(reward) :
                    v -> purchaseReward(reward)
            );
            // Unlike the main image, the logo is requested with no empty-URL check and the view is
            // never hidden.
            Glide.with(itemView.getContext())
                    .load(reward.getLogoUrl())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(ivLogo);
        }

        private void purchaseReward(Reward reward) {
            parentFragment.get().purchaseReward(reward);
        }

        /**
         * Started from the fragment so the result comes back to RewardsFragment.onActivityResult
         * under REQUEST_CODE_SUCCESSFUL_REDEMPTION. The reward travels as a Parcelable extra under
         * the same key the result uses.
         */
        private void redeemReward(Reward reward) {
            final Intent intent = new Intent(parentFragment.get().getActivity(), RedeemRewardActivity.class);
            intent.putExtra(RewardsFragment.EXTRA_REDEEMED_REWARD, reward);
            parentFragment.get().startActivityForResult(intent, RewardsFragment.REQUEST_CODE_SUCCESSFUL_REDEMPTION);
        }

        private void loadImage(Reward reward) {
            // A null or empty URL hides the image. Otherwise the view is made visible again first,
            // since a recycled holder may have hidden it.
            if (TextUtils.isEmpty(reward.getImageUrl())) {
                ivImage.setVisibility(View.GONE);
            } else {
                ivImage.setVisibility(View.VISIBLE);
                Glide.with(itemView.getContext())
                        .load(reward.getImageUrl())
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                // The view is hidden only when Glide flags the failure as being
                                // for the first resource it was loading.
                                if (isFirstResource) {
                                    ivImage.setVisibility(View.GONE);
                                }
                                // Returning false leaves Glide's default failure handling on the
                                // target in place.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                return false;
                            }
                        })
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .apply(new RequestOptions().centerCrop())
                        .into(ivImage);
            }
        }
    }
}
