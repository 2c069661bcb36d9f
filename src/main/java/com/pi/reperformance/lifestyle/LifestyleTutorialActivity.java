/*
 * Lets the user pick among four lifestyles shown as cards. Tapping a card opens
 * LifestyleDescriptionActivity for that Lifestyle while this screen stays underneath, so back
 * returns here. The OK button moves on to HomeActivity and finishes this screen. A spacer view
 * under the status bar is coloured through the base class helper setNotificationBarColor.
 */
package com.pi.reperformance.lifestyle;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.pi.reperformance.AbstractBaseAppCompatActivity;
import com.pi.reperformance.R;
import com.pi.reperformance.home.HomeActivity;
import com.pi.reperformance.models.Lifestyle;

public class LifestyleTutorialActivity extends AbstractBaseAppCompatActivity
{
	private ViewModel viewModel;

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lifestyle_tutorial);
		// Created after setContentView because its field initializers look up views in the
		// inflated layout.
		viewModel = new ViewModel();

		// The cast assumes the spacer's parent is a ConstraintLayout; any other parent makes
		// getLayoutParams return another type and the cast throws ClassCastException.
		setNotificationBarColor(viewModel.vStatusBarSpace, (ConstraintLayout.LayoutParams) viewModel.vStatusBarSpace.getLayoutParams(),
				R.color.colorPrimaryDark);

		// Each card maps to one fixed Lifestyle constant; the four listeners differ only in that
		// constant.
		viewModel.cvAction.setOnClickListener(v -> startLifestyleDescriptionActivity(Lifestyle.ACTION));
		viewModel.cvFit.setOnClickListener(v -> startLifestyleDescriptionActivity(Lifestyle.FIT));
		viewModel.cvAthlete.setOnClickListener(v -> startLifestyleDescriptionActivity(Lifestyle.ATHLETE));
		viewModel.cvElite.setOnClickListener(v -> startLifestyleDescriptionActivity(Lifestyle.ELITE));

		viewModel.btnOk.setOnClickListener(v ->
		{
			startActivity(new Intent(this, HomeActivity.class));
			// Finishing removes the tutorial from the back stack, so back from the home screen
			// does not reopen it.
			finish();
		});
	}

	private void startLifestyleDescriptionActivity(final Lifestyle lifestyle)
	{
		// The Lifestyle goes in as an extra under EXTRA_LIFESTYLE, matching the
		// getSerializableExtra cast in LifestyleDescriptionActivity.
		startActivity(new Intent(this, LifestyleDescriptionActivity.class).putExtra(LifestyleDescriptionActivity.EXTRA_LIFESTYLE, lifestyle));
	}

	@Override
	protected String getScreenNameForAnalytics()
	{
		return null;
	}

	/**
	 * Its field initializers run at construction, so it is only built in onCreate after the layout
	 * is set.
	 */
	private class ViewModel
	{
		private final View vStatusBarSpace = findViewById(R.id.alt_v_statusBar);
		private final TextView tvTitle = findViewById(R.id.alt_tv_title);
		private final TextView tvDescription = findViewById(R.id.alt_tv_description);
		private final CardView cvAction = findViewById(R.id.alt_lcv_action);
		private final CardView cvFit = findViewById(R.id.alt_lcv_fit);
		private final CardView cvAthlete = findViewById(R.id.alt_lcv_athlete);
		private final CardView cvElite = findViewById(R.id.alt_lcv_elite);
		private final AppCompatButton btnOk = findViewById(R.id.alt_btn_ok);
	}
}
