/*
 * Hosts one test's description screen: it reads the Exercise passed under EXTRA_TEST and shows a
 * TestDescriptionFragment built from it in content_layout.
 */
package com.pi.reperformance.tests;

import android.os.Bundle;

import com.pi.reperformance.AbstractBaseAppCompatActivity;
import com.pi.reperformance.R;
import com.pi.reperformance.models.Exercise;

public class TestActivity extends AbstractBaseAppCompatActivity {
    public static final String EXTRA_TEST = "extra.Test";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);

        setStatusBarTransparent();

        Exercise exercise = (Exercise) getIntent().getSerializableExtra(EXTRA_TEST);

        // Only on a fresh start, because after recreation the existing fragment is restored, and
        // adding another would stack a duplicate.
        if (savedInstanceState == null) {
            TestDescriptionFragment fragment = TestDescriptionFragment.newInstance(exercise);
            showFragmentNoAnimation(fragment, R.id.content_layout, false);
        }
    }

    @Override
    protected String getScreenNameForAnalytics() {
        return null;
    }
}
