/*
 * Shows gym results as rows with a name, a vicinity and a select button. setGyms diffs each new
 * list against the current one by placeId and dispatches only the changes. A row tap hides the
 * keyboard, and the button hands the place to the owning ChooseGymActivity, reached through a weak
 * reference.
 */
package com.pi.reperformance.gym;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.MainThread;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.pi.general.KeyboardUtils;
import com.pi.general.SimpleDiffUtil;
import com.pi.reperformance.R;
import com.pi.reperformance.places.models.search.nearby.PlaceResult;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ChooseGymRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final int TYPE_PLACE_RESULT = 0;

    /**
     * Held weakly so the adapter does not keep the activity alive.
     */
    private final WeakReference<ChooseGymActivity> activity;
    private final ArrayList<PlaceResult> placeResultList;

    public ChooseGymRecyclerViewAdapter(ChooseGymActivity activity) {
        this.activity = new WeakReference<>(activity);
        this.placeResultList = getRecyclerData(new ArrayList<>());
    }

    @MainThread
    public void setGyms(List<PlaceResult> gyms) {

        // The diff reads the old items straight from placeResultList, so it must run before the
        // list is replaced. Items with the same placeId count as the same row.
        SimpleDiffUtil<PlaceResult> simpleDiffUtil = new SimpleDiffUtil.Builder<PlaceResult>()
                .setNewItems(gyms)
                .setOldItems(placeResultList)
                .setIdField(placeResult -> placeResult.placeId)
                .build();
        DiffUtil.DiffResult diffResult = simpleDiffUtil.calculateDiff();

        // Contents are swapped in place, so the final field keeps the same list object. The diff
        // is dispatched only after this, so RecyclerView sees the new items.
        placeResultList.clear();
        placeResultList.addAll(gyms);

        diffResult.dispatchUpdatesTo(this);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case TYPE_PLACE_RESULT:
                return new PlaceResultHolder(parent);
        }
        // getItemViewType only ever returns TYPE_PLACE_RESULT, so reaching this means the view
        // types are out of step.
        throw new RuntimeException("onCreateViewHolder was not setup properly");
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((PlaceResultHolder) holder).bindViewHolder(placeResultList.get(position));
    }

    /**
     * Returns a new copy, so the adapter never shares a caller's list.
     */
    private ArrayList<PlaceResult> getRecyclerData(List<PlaceResult> gymsList) {
        return new ArrayList<>(gymsList);
    }

    @Override
    public int getItemCount() {
        return placeResultList.size();
    }

    @Override
    public int getItemViewType(int position) {
        return TYPE_PLACE_RESULT;
    }

    public final class PlaceResultHolder extends RecyclerView.ViewHolder {
        static final int layout = R.layout.item_gym_option;

        private final TextView tvGymTitle;
        private final TextView tvAddress;
        private final Button btnSelect;

        public PlaceResultHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));

            tvGymTitle = itemView.findViewById(R.id.tv_gym_title);
            tvAddress = itemView.findViewById(R.id.tv_address);
            btnSelect = itemView.findViewById(R.id.btn_select);
        }

        public void bindViewHolder(PlaceResult placeResult) {
            // Listeners are reset on every bind, so a recycled row always acts on the place it
            // currently shows.
            itemView.setOnClickListener(v -> KeyboardUtils.hideKeyboard(activity.get()));

            tvGymTitle.setText(placeResult.name);
            tvAddress.setText(placeResult.vicinity);

            btnSelect.setOnClickListener(v -> activity.get().setUsersGym(placeResult));
        }
    }
}
