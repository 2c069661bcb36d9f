/*
 * Shows one lifestyle passed in by intent. It reads a serialized Lifestyle from EXTRA_LIFESTYLE,
 * puts its title and description into text views, and decodes its background resource. That
 * background is drawn with a vignette added by BitmapExtKt.addVignette.
 */
package com.pi.reperformance.lifestyle;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.pi.general.images.BitmapExtKt;
import com.pi.reperformance.AbstractBaseAppCompatActivity;
import com.pi.reperformance.R;
import com.pi.reperformance.models.Lifestyle;

public class LifestyleDescriptionActivity extends AbstractBaseAppCompatActivity
{
	/**
	 * Callers must put a Serializable Lifestyle under this key, as LifestyleTutorialActivity does,
	 * because onCreate reads it back with getSerializableExtra.
	 */
	public static final String EXTRA_LIFESTYLE = "EXTRA_LIFESTYLE";

	private ViewModel viewModel;



	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lifestyle_description);
		// ViewModel field initializers call findViewById, so it must be created after
		// setContentView or every view field would be null.
		viewModel = new ViewModel();

		// There is no null check: without the extra, lifestyle is null and the next line throws
		// NullPointerException.
		final Lifestyle lifestyle = (Lifestyle) getIntent().getSerializableExtra(EXTRA_LIFESTYLE);

		viewModel.tvTitle.setText(lifestyle.title);
		viewModel.tvDescription.setText(lifestyle.description);
		// lifestyle.background is used as a drawable resource id.
		viewModel.ivBackground.setImageBitmap(BitmapExtKt.addVignette(BitmapFactory.decodeResource(getResources(), lifestyle.background)));
	}

	@Override
	protected String getScreenNameForAnalytics()
	{
		return null;
	}

	private class ViewModel
	{
		private final ConstraintLayout clRoot = findViewById(R.id.ald_cl_root);
		private final AppCompatTextView tvHeader = findViewById(R.id.ald_tv_header);
		private final AppCompatTextView tvTitle = findViewById(R.id.ald_tv_lifestyle_title);
		private final AppCompatTextView tvDescription = findViewById(R.id.ald_tv_lifestyle_description);
		private final ImageView ivBackground = findViewById(R.id.ald_iv_background);
	}
}
