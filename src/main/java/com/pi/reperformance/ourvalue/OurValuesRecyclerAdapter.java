/*
 * Supplies a RecyclerView with a fixed list of rows: an endorsements action row, five expandable
 * headers and a closing dashed divider. getItemViewType maps each row's item class to a ValueType
 * ordinal, onCreateViewHolder turns that ordinal into the matching holder, and onBindViewHolder
 * casts the row's item to the type that holder expects. Tapping a header inserts or removes its
 * body row directly after it in the shared data list, notifies the adapter of that one position,
 * and scrolls the fragment's list. The fragment is held only weakly and is dereferenced when a row
 * is tapped.
 */
package com.pi.reperformance.ourvalue;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pi.reperformance.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

class OurValuesRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Click handlers call get() on this and use the result directly, so they rely on the fragment
     * still being reachable when a row is tapped.
     */
    private final WeakReference<OurValueFragment> weakReference;
    /**
     * Current rows in display order; header taps change it in place, so indexes here are the
     * adapter positions.
     */
    private ArrayList<ListItem> data;

    /**
     * The ordinals of these constants are the view type ints that getItemViewType returns and
     * onCreateViewHolder receives.
     */
    private enum ValueType {
        HEADER, CHILD, ACTION_HEADER, DASHED_DIVIDER
    }

    OurValuesRecyclerAdapter(OurValueFragment fragment) {
        weakReference = new WeakReference<>(fragment);
        // Every header starts collapsed, so no ChildItem is in the list until a header is tapped.
        data = getRecyclerData();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == ValueType.HEADER.ordinal()) {
            return new ListHeaderViewHolder(parent);
        } else if (viewType == ValueType.CHILD.ordinal()) {
            return new ChildItemViewHolder(parent);
        } else if (viewType == ValueType.ACTION_HEADER.ordinal()) {
            return new ActionHeaderViewHolder(parent);
        } else if (viewType == ValueType.DASHED_DIVIDER.ordinal()) {
            return new DashedDividerViewHolder(parent);
        } else {
            // Reached only when a view type int matches no ValueType ordinal.
            throw new IllegalStateException("onCreateViewHolder was not setup properly");
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The holder type was chosen from this same item's class by getItemViewType, so the casts
        // below match; a HeaderItem, for example, always gets a ListHeaderViewHolder.
        final ListItem item = data.get(position);

        if (holder instanceof ListHeaderViewHolder) {
            ((ListHeaderViewHolder) holder).bindViewHolder((HeaderItem) item);
        } else if (holder instanceof ChildItemViewHolder) {
            ((ChildItemViewHolder) holder).bindViewHolder((ChildItem) item);
        } else if (holder instanceof ActionHeaderViewHolder) {
            ((ActionHeaderViewHolder) holder).bindViewHolder((ActionHeaderItem) item);
        } else if (holder instanceof DashedDividerViewHolder) {
            ((DashedDividerViewHolder) holder).bindViewHolder();
        } else {
            throw new IllegalStateException("onBindViewHolder was not setup properly");
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Dispatch is by runtime class; a plain ListItem that is none of these subclasses falls
        // through to the exception.
        if (data.get(position) instanceof HeaderItem) {
            return ValueType.HEADER.ordinal();
        } else if (data.get(position) instanceof ChildItem) {
            return ValueType.CHILD.ordinal();
        } else if (data.get(position) instanceof ActionHeaderItem) {
            return ValueType.ACTION_HEADER.ordinal();
        } else if (data.get(position) instanceof DashedDividerItem) {
            return ValueType.DASHED_DIVIDER.ordinal();
        } else {
            throw new IllegalStateException("Setup RecyclerView incorrectly, and type was not resolved in getItemViewType.");
        }
    }

    /**
     * The endorsements row's listener opens EndorsementFragment through the fragment's parent
     * activity, targeting R.id.content_layout with true as the last argument.
     */
    private ArrayList<ListItem> getRecyclerData() {
        // Copied into a new ArrayList because Arrays.asList is fixed-size, while
        // expandOrHideChildren adds and removes rows.
        return new ArrayList<>(Arrays.asList(
                new ActionHeaderItem(R.string.endorsements,
                        v -> weakReference.get().getParentActivity().showFragmentSlide(new EndorsementFragment(), R.id.content_layout, true)),
                new HeaderItem(R.string.fov_list_leaders_header, R.string.fov_list_leaders_body),
                new HeaderItem(R.string.fov_list_makes_us_special_header, R.string.fov_list_makes_us_special_body),
                new HeaderItem(R.string.fov_list_philosophy_header, R.string.fov_list_philosophy_body),
                new HeaderItem(R.string.fov_list_how_to_use_header, R.string.fov_list_how_to_use_body),
                new HeaderItem(R.string.fov_list_subscription_header, R.string.fov_list_subscription_body),
                new DashedDividerItem()
        ));
    }

    /**
     * Base row; text holds a string resource id, or 0 for a row that shows no text.
     */
    private class ListItem {
        final int text;

        ListItem(int text) {
            this.text = text;
        }

    }

    private class HeaderItem extends ListItem {
        /**
         * Whether childItem is currently in data; changed only by expandOrHideChildren and read on
         * bind to restore the arrow angle.
         */
        Boolean childrenShown = false;
        /**
         * Created once per header, and ListItem does not override equals, so data.remove matches
         * this exact instance.
         */
        final ChildItem childItem;

        HeaderItem(int title, int body) {
            super(title);
            this.childItem = new ChildItem(body);
        }
    }

    private class ChildItem extends ListItem {
        ChildItem(int text) {
            super(text);
        }
    }

    private class ActionHeaderItem extends ListItem {
        private final View.OnClickListener action;

        ActionHeaderItem(int text, View.OnClickListener action) {
            super(text);
            this.action = action;
        }
    }

    private class DashedDividerItem extends ListItem {
        DashedDividerItem() {
            // Passes 0 because the divider row binds no text.
            super(0);
        }
    }

    private final class ListHeaderViewHolder extends RecyclerView.ViewHolder {
        /**
         * Arrow rotation for an expanded header; 0 is the collapsed angle.
         */
        private static final float ROTATION_INVERT = -180;
        private static final int layout = R.layout.item_our_values_header;

        private AppCompatTextView tvHeaderTitle;
        private AppCompatImageView ivExpandToggle;

        private ListHeaderViewHolder(@NonNull ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
            tvHeaderTitle = itemView.findViewById(R.id.ov_tv_header);
            ivExpandToggle = itemView.findViewById(R.id.ov_iv_toggle);
        }

        private void bindViewHolder(final HeaderItem item) {
            tvHeaderTitle.setText(item.text);
            // Reset on each bind because a recycled holder may have shown another header.
            ivExpandToggle.setImageResource(R.drawable.ic_down_arrow);
            // Set without animation so a recycled holder shows the right state at once; only taps
            // animate the arrow.
            ivExpandToggle.setRotation(item.childrenShown ? ROTATION_INVERT : 0);

            // Replaced on each bind so a recycled holder toggles the header it now shows.
            itemView.setOnClickListener(v -> expandOrHideChildren(item));
        }

        private void expandOrHideChildren(HeaderItem item) {
            // Position is looked up at tap time because earlier expansions shift rows; if the
            // header at index 1 is expanded, its body sits at 2 and the next header moves from 2
            // to 3.
            int currentPosition = data.indexOf(item);
            if (item.childrenShown) {
                // The body always sits directly after its header, so the removed position is
                // currentPosition + 1.
                data.remove(item.childItem);
                notifyItemRemoved(currentPosition + 1);
                // After collapsing the list scrolls to the header, after expanding to the newly
                // shown body row.
                weakReference.get().viewHolder.recyclerView.scrollToPosition(currentPosition);

                ViewCompat.animate(ivExpandToggle).withLayer().rotation(0);
            } else {
                data.add(currentPosition + 1, item.childItem);
                notifyItemInserted(currentPosition + 1);
                weakReference.get().viewHolder.recyclerView.scrollToPosition(currentPosition + 1);

                ViewCompat.animate(ivExpandToggle).withLayer().rotation(ROTATION_INVERT);
            }
            // Flipped after the list change so each branch above reads the state it is leaving.
            item.childrenShown = !item.childrenShown;
        }
    }

    private final class ChildItemViewHolder extends RecyclerView.ViewHolder {
        private static final int layout = R.layout.item_our_values_child;

        private AppCompatTextView tvItemTitle;

        private ChildItemViewHolder(@NonNull ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
            tvItemTitle = itemView.findViewById(R.id.iov_tv_content);
        }

        void bindViewHolder(final ChildItem item) {
            tvItemTitle.setText(item.text);
        }
    }

    /**
     * Reuses the header layout, but its tap runs the item's action instead of expanding rows.
     */
    private final class ActionHeaderViewHolder extends RecyclerView.ViewHolder {
        private static final int layout = R.layout.item_our_values_header;
        /**
         * Fixed rotation applied on every bind; unlike the expandable header, this row has no
         * toggled state.
         */
        private static final float ROTATION_RIGHT = -90f;

        private final View vDivider;
        private AppCompatTextView tvHeaderTitle;
        private AppCompatImageView ivExpandToggle;

        private ActionHeaderViewHolder(@NonNull ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
            tvHeaderTitle = itemView.findViewById(R.id.ov_tv_header);
            ivExpandToggle = itemView.findViewById(R.id.ov_iv_toggle);
            vDivider = itemView.findViewById(R.id.vDivider);
        }

        private void bindViewHolder(ActionHeaderItem item) {
            tvHeaderTitle.setText(item.text);
            ivExpandToggle.setRotation(ROTATION_RIGHT);

            itemView.setOnClickListener(item.action);

            // Hidden on every bind; ListHeaderViewHolder never touches vDivider, so those rows
            // keep the layout's own visibility.
            vDivider.setVisibility(View.GONE);
        }
    }

    private final class DashedDividerViewHolder extends RecyclerView.ViewHolder {
        private static final int layout = R.layout.item_dashed_divider;

        private DashedDividerViewHolder(@NonNull ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
        }

        /**
         * Nothing to bind; the divider row's look comes entirely from its layout.
         */
        private void bindViewHolder() {

        }
    }
}
