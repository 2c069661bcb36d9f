/*
 * Fragment in HomeActivity that lists the app's values in a vertical RecyclerView. onCreateView
 * inflates the layout; onViewCreated looks its views up once into a ViewHolder, colours the status
 * bar strip, titles the toolbar, and attaches an OurValuesRecyclerAdapter that is given this
 * fragment and supplies the rows.
 */
package com.pi.reperformance.ourvalue;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pi.reperformance.AbstractBaseFragment;
import com.pi.reperformance.R;
import com.pi.reperformance.home.HomeActivity;

/**
 * What the app stands for: the endorsements, then a header per value that opens its text.
 */
public class OurValueFragment extends AbstractBaseFragment<HomeActivity> {
    /**
     * Null until onViewCreated, which replaces it each time the view is recreated, so it refers
     * only to the current view's widgets.
     */
    ViewHolder viewHolder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_our_value, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewHolder = new ViewHolder(view);
        // The status bar strip must stay a direct child of a ConstraintLayout, or this cast
        // throws.
        setNotificationBarColor(viewHolder.statusBar, (ConstraintLayout.LayoutParams) viewHolder.statusBar.getLayoutParams());
        viewHolder.toolbar.setTitle(getFragmentTitle(requireContext()));
        // Without a layout manager the RecyclerView lays out no rows at all, so this has to be set
        // for the adapter's rows to appear.
        viewHolder.recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        viewHolder.recyclerView.setAdapter(new OurValuesRecyclerAdapter(this));
    }

    @Override
    protected String getFragmentTitle(Context context) {
        return context.getString(R.string.our_value);
    }

    @Override
    protected String getScreenNameForAnalytics() {
        return "Our Value";
    }

    /**
     * Looks each view up once so later code needs no findViewById; an id absent from the layout
     * leaves that field null.
     */
    static final class ViewHolder {
        final View statusBar;
        final Toolbar toolbar;
        final RecyclerView recyclerView;

        ViewHolder(View view) {
            statusBar = view.findViewById(R.id.vStatusBar);
            toolbar = view.findViewById(R.id.toolbar);
            recyclerView = view.findViewById(R.id.rvOurValue);
        }
    }
}
