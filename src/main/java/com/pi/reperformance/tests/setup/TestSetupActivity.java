/*
 * Hosts the test setup flow: it reads the chosen Exercise from the launching intent, sets the
 * toolbar as the action bar and puts the matching format fragment into content_layout. The
 * fragment is added only on first creation, because a restored activity gets its fragments back
 * from the saved state. The EXTRA_ constants are the argument keys shared by the setup fragments
 * in this package.
 */
package com.pi.reperformance.tests.setup;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;

import com.pi.reperformance.AbstractBaseAppCompatActivity;
import com.pi.reperformance.R;
import com.pi.reperformance.models.Exercise;

public class TestSetupActivity extends AbstractBaseAppCompatActivity {

    public static final String EXTRA_TEST = "extra.Test";
    public static final String EXTRA_TEST_FORMAT = "EXTRA_TEST_FORMAT";
    public static final String EXTRA_VIMEO_ID = "extra.VimeoId";

    private ViewModel viewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_test_setup);

        Exercise exercise = (Exercise) getIntent().getSerializableExtra(EXTRA_TEST);

        // ViewModel's field initializers call findViewById, so it must be built after
        // setContentView, or both fields would be null.
        viewModel = new ViewModel();

        setSupportActionBar(viewModel.toolbar);

        if (savedInstanceState == null) {
            launchTestFragment(exercise);
        }
    }

    /**
     * Launches the correct test fragment depending on the test type
     *
     * @param test test type
     */
    private void launchTestFragment(Exercise test) {
        AbstractTestFormatBaseFragment fragment;

        // Any exercise other than MILE_RUN and FOURTY_YARD_DASH, including a null extra, gets the
        // weight format screen.
        if (test == Exercise.MILE_RUN) {
            fragment = MileRunFormatFragment.newInstance(test);
        } else if (test == Exercise.FOURTY_YARD_DASH) {
            fragment = YardDashFormatFragment.newInstance(test);
        } else {
            fragment = WeightFormatFragment.newInstance(test);
        }

        // Retained, so the same fragment instance and its field values survive configuration
        // changes.
        fragment.setRetainInstance(true);
        showFragmentSlide(fragment, R.id.content_layout, false);
    }

    @Override
    protected String getScreenNameForAnalytics() {
        return null;
    }

    private class ViewModel {
        private final Toolbar toolbar = findViewById(R.id.tb_toolbar);
        private final FrameLayout flContent = findViewById(R.id.content_layout);
    }
}
