/*
 * Fragment shown in HomeActivity that inflates a fixed endorsement layout and sets up only its
 * chrome. onCreateView inflates without attaching to the container; onViewCreated then colours the
 * status bar strip through the base class and titles the toolbar from getFragmentTitle. The
 * analytics name is a fixed literal.
 */
package com.pi.reperformance.ourvalue;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.pi.reperformance.AbstractBaseFragment;
import com.pi.reperformance.R;
import com.pi.reperformance.home.HomeActivity;

/**
 * What others say of the app.
 */
public class EndorsementFragment extends AbstractBaseFragment<HomeActivity> {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_endorsement, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View statusBar = view.findViewById(R.id.vStatusBar);
        // The cast holds only while vStatusBar is a direct child of a ConstraintLayout; under any
        // other parent this line throws ClassCastException.
        setNotificationBarColor(statusBar, (ConstraintLayout.LayoutParams) statusBar.getLayoutParams());
        ((Toolbar) view.findViewById(R.id.toolbar)).setTitle(getFragmentTitle(requireContext()));
    }

    @Override
    protected String getFragmentTitle(Context context) {
        return context.getString(R.string.endorsements);
    }

    @Override
    protected String getScreenNameForAnalytics() {
        return "Endorsements";
    }
}
