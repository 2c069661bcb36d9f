/*
 * Login screen over a looping background video, switching between three ViewState layouts by
 * animating view visibility. Each show/hide method first sets viewState, then animates, and only
 * when the animation completes rebinds btnLogin's click listener. As a result, that one button in
 * turn reveals the inputs, logs in, or submits a password reset. Email/password login and Facebook
 * login both end in onLoginSuccess, which stores the user and opens the lifestyle tutorial. View
 * state, video position and field text are saved to the bundle. After a restore, view setup is
 * deferred to onResume through a BehaviorSubject. Subscriptions are collected in
 * getOnStopDisposable.
 */
package com.pi.reperformance.login;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.facebook.Profile;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.pi.general.SimpleDialogFragment;
import com.pi.reperformance.R;
import com.pi.reperformance.lifestyle.LifestyleTutorialActivity;
import com.pi.reperformance.managers.FacebookManager;
import com.pi.reperformance.managers.UserManager;
import com.pi.reperformance.network.NetworkManager;
import com.pi.reperformance.network.WarnUserException;
import com.pi.reperformance.network.models.requests.ForgotPasswordRequest;
import com.pi.reperformance.network.models.requests.PostFacebookLoginRequest;
import com.pi.reperformance.network.models.requests.PostLoginRequest;
import com.pi.reperformance.network.models.responses.ForgotPasswordResponse;
import com.pi.reperformance.network.models.responses.PostLoginResponse;
import com.pi.reperformance.register.RegisterActivity;
import com.pi.reperformance.views.FacebookLoginActivity;
import com.pi.rx.RxManagedAnimation;
import com.pi.rxvalidation.RxValidation;
import com.yqritc.scalablevideoview.ScalableVideoView;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class LoginActivity extends FacebookLoginActivity
{
	private static final String STATE_SEEK_POSITION = "STATE_SEEK_POSITION";
	private static final String STATE_VIEW = "STATE_VIEW";
	private static final String DATA_EMAIL = "DATA_EMAIL";
	private static final String DATA_PASSWORD = "DATA_PASSWORD";

	private ViewHolder viewHolder;

	/**
	 * Video position in milliseconds to resume from; 0 on a fresh start, otherwise the value
	 * restored from STATE_SEEK_POSITION.
	 */
	private int seekPosition = 0;
	/**
	 * Stays null until the video view's prepare callback hands over a player, so every use checks
	 * for null first.
	 */
	private MediaPlayer mediaPlayer;

	/**
	 * Starts false; onRestoreInstanceState pushes true. Because a BehaviorSubject replays its
	 * latest value to each new subscriber, every subscription made in onResume after a restore
	 * sees true and runs initializeViews.
	 */
	private BehaviorSubject<Boolean> shouldInitializeViewAfterRestoreState = BehaviorSubject.createDefault(false);

	/**
	 * Saved by ordinal, so the order of ViewState constants is part of the saved-state format.
	 */
	private ViewState viewState;

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		viewHolder = new ViewHolder(findViewById(R.id.al_cl_root));
		setStatusBarTransparent();

		// On a restore, viewState is not set here; onRestoreInstanceState sets it later, before
		// onResume, and initializeViews is triggered from there instead.
		if(savedInstanceState == null)
		{
			viewState = ViewState.LANDING;
			initializeViews();
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		seekPosition = savedInstanceState.getInt(STATE_SEEK_POSITION, 0);
		// An ordinal lookup: a missing key gives 0, which is LANDING. Reordering the enum would
		// map old saved values to other states.
		viewState = ViewState.values()[savedInstanceState.getInt(STATE_VIEW, 0)];

		viewHolder.etUsername.setText(savedInstanceState.getString(DATA_EMAIL, ""));
		viewHolder.etPassword.setText(savedInstanceState.getString(DATA_PASSWORD, ""));
		shouldInitializeViewAfterRestoreState.onNext(true);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// The filter drops the initial false, so a fresh start, already initialized in onCreate,
		// is not initialized a second time. Results are delivered on the main thread because
		// initializeViews touches views.
		getOnStopDisposable().add(shouldInitializeViewAfterRestoreState.subscribeOn(Schedulers.io())
				.filter(result -> result)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(v -> initializeViews(), Timber::e));
		// Runs on every resume, since onPause stops a playing player.
		setupBackgroundVideo();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		if(mediaPlayer != null && mediaPlayer.isPlaying())
		{
			mediaPlayer.stop();
		}
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Read back into seekPosition on restore and used as the start point in
		// setupBackgroundVideo.
		outState.putInt(STATE_SEEK_POSITION, viewHolder.svvBackground.getCurrentPosition());
		outState.putInt(STATE_VIEW, viewState.ordinal());
		outState.putString(DATA_EMAIL, viewHolder.etUsername.getText().toString());
		outState.putString(DATA_PASSWORD, viewHolder.etPassword.getText().toString());
	}

	@Override
	public void onBackPressed()
	{
		// Back steps one state backwards: forgot password to login, login to landing. Only in
		// LANDING does the activity handle back normally.
		switch(viewState)
		{
			case FORGOT_PASSWORD:
				hideForgotPasswordInputs();
				break;
			case LOGIN:
				showLoginSignupButtons();
				break;
			default:
				super.onBackPressed();
		}
	}

	private void initializeViews()
	{
		// The buttons other than btnLogin get fixed listeners here; btnLogin is bound only when
		// each state's animation finishes.
		viewHolder.btnCreateAccount.setOnClickListener(v -> startActivity(new Intent(LoginActivity.this, RegisterActivity.class)));
		viewHolder.btnForgotPassword.setOnClickListener(v -> showForgotPasswordInputs());

		// Registers the Facebook button with the base class's login flow;
		// handleSuccessfulFacebookLogin is this class's handler for a successful result.
		registerFacebookButtonCallback(viewHolder.btnFacebookLogin, FacebookManager.FACEBOOK_PERMISSIONS);

		switch(viewState)
		{
			case LANDING:
				showLoginSignupButtons();
				break;
			case LOGIN:
				showLoginInputs();
				break;
			case FORGOT_PASSWORD:

				// Restoring FORGOT_PASSWORD rebuilds the layout in two steps. Create-account is
				// hidden, then the username field is shown. After that, showForgotPasswordInputs
				// hides the remaining login inputs and rebinds btnLogin.
				RxManagedAnimation.Coordinator //
						.animate(new RxManagedAnimation(viewHolder.btnCreateAccount).setVisibility(View.GONE).build())
						.andThen(RxManagedAnimation.Coordinator //
								.animateTogether( //
										new RxManagedAnimation(viewHolder.tilUsername).setVisibility(View.VISIBLE).build() //
								)) //
						.subscribe(this::showForgotPasswordInputs, Throwable::printStackTrace); //

				break;
		}
	}

	private void showLoginSignupButtons()
	{
		// The state is set before the animation starts, so a back press during the animation
		// already acts on the new state.
		viewState = ViewState.LANDING;

		// Hides all login inputs, then shows create-account. Once both animations complete,
		// btnLogin only reveals the login inputs.
		getOnStopDisposable().add(RxManagedAnimation.Coordinator //
				.animateTogether( //
						new RxManagedAnimation(viewHolder.tilPassword).setVisibility(View.GONE).build(), //
						new RxManagedAnimation(viewHolder.tilUsername).setVisibility(View.GONE).build(), //
						new RxManagedAnimation(viewHolder.tvFacebookHeader).setVisibility(View.GONE).build(), //
						new RxManagedAnimation(viewHolder.btnFacebookLogin).setVisibility(View.GONE).build(), //
						new RxManagedAnimation(viewHolder.btnForgotPassword).setVisibility(View.GONE).build() //
				) //
				.andThen(RxManagedAnimation.Coordinator //
						.animate(new RxManagedAnimation(viewHolder.btnCreateAccount).setVisibility(View.VISIBLE).build()) //
				) //
				.subscribe(() -> viewHolder.btnLogin.setOnClickListener(v -> showLoginInputs()), Timber::e));
	}

	private void showLoginInputs()
	{
		viewState = ViewState.LOGIN;

		// The reverse of showLoginSignupButtons. After the inputs appear, btnLogin performs the
		// login.
		getOnStopDisposable().add(RxManagedAnimation.Coordinator //
				.animate(new RxManagedAnimation(viewHolder.btnCreateAccount).setVisibility(View.GONE).build()) //
				.andThen(RxManagedAnimation.Coordinator //
						.animateTogether( //
								new RxManagedAnimation(viewHolder.tilPassword).setVisibility(View.VISIBLE).build(), //
								new RxManagedAnimation(viewHolder.tilUsername).setVisibility(View.VISIBLE).build(), //
								new RxManagedAnimation(viewHolder.tvFacebookHeader).setVisibility(View.VISIBLE).build(), //
								new RxManagedAnimation(viewHolder.btnFacebookLogin).setVisibility(View.VISIBLE).build(), //
								new RxManagedAnimation(viewHolder.btnForgotPassword).setVisibility(View.VISIBLE).build() //
						) //
				) //
				.subscribe(() -> viewHolder.btnLogin.setOnClickListener(v -> performLogin()), Timber::e));
	}

	private Disposable performLogin()
	{
		setProgressVisibility(View.VISIBLE);
		// The validity streams emit on every text change; take(1) keeps only the first combined
		// result, so one click runs at most one login. If either field is empty, a
		// WarnUserException carrying the message goes to showError and no request is sent.
		// Otherwise the request response is unwrapped to its ResponseData. doOnTerminate hides the
		// progress on both success and error.
		return RxValidation.areAllEntriesValid(isFieldFilled(viewHolder.etUsername), isFieldFilled(viewHolder.etPassword)).take(1) //
				.subscribeOn(AndroidSchedulers.mainThread()) //
				.flatMap(
						areAllEntriesFilled -> areAllEntriesFilled ? Observable.just(true) : Observable.error(new WarnUserException(getString(R.string.al_username_password_error)))) //
				.flatMap(allEntriesFilled -> login()) //
				.map(loginResponse -> loginResponse.response) //
				.observeOn(AndroidSchedulers.mainThread()) //
				.doOnTerminate(() -> setProgressVisibility(View.GONE)) //
				.subscribe(this::onLoginSuccess, this::showError); //
	}

	/**
	 * Perform requested network call to login.
	 *
	 * @return Observable emitting {@link PostLoginResponse} data.
	 */
	private Observable<PostLoginResponse> login()
	{
		// Both fields are read when login() is called, that is, after validation passes. The
		// request is subscribed on the io scheduler and converted to an Observable so it can be
		// chained with flatMap.
		return NetworkManager.API //
				.login(new PostLoginRequest(viewHolder.etUsername.getText().toString(), viewHolder.etPassword.getText().toString())) //
				.subscribeOn(Schedulers.io()) //
				.toObservable(); //
	}


	private void showForgotPasswordInputs()
	{
		// Only the username field stays visible; its text is sent as the address for the password
		// reset.
		viewState = ViewState.FORGOT_PASSWORD;

		getOnStopDisposable().add(RxManagedAnimation.Coordinator //
				.animateTogether( //
						new RxManagedAnimation(viewHolder.tilPassword).setVisibility(View.GONE).build(),
						new RxManagedAnimation(viewHolder.tvFacebookHeader).setVisibility(View.GONE).build(),
						new RxManagedAnimation(viewHolder.btnFacebookLogin).setVisibility(View.GONE).build(),
						new RxManagedAnimation(viewHolder.btnForgotPassword).setVisibility(View.GONE).build() //
				) //
				.subscribe(() ->
				{
					viewHolder.btnLogin.setOnClickListener(v -> forgotPassword());
					// The label changes to submit here; hideForgotPasswordInputs sets it back to
					// the login text.
					viewHolder.btnLogin.setText(R.string.al_submit);
				}, Throwable::printStackTrace)); //
	}

	private void hideForgotPasswordInputs()
	{
		viewState = ViewState.LOGIN;

		// Also clears any progress overlay still showing, for example when back is pressed while a
		// reset request is running.
		setProgressVisibility(View.GONE);
		getOnStopDisposable().add(RxManagedAnimation.Coordinator //
				.animateTogether( //
						new RxManagedAnimation(viewHolder.tilPassword).setVisibility(View.VISIBLE).build(),
						new RxManagedAnimation(viewHolder.tvFacebookHeader).setVisibility(View.VISIBLE).build(),
						new RxManagedAnimation(viewHolder.btnFacebookLogin).setVisibility(View.VISIBLE).build(),
						new RxManagedAnimation(viewHolder.btnForgotPassword).setVisibility(View.VISIBLE).build() //
				) //
				.subscribe(() ->
				{
					viewHolder.btnLogin.setOnClickListener(v -> performLogin());
					viewHolder.btnLogin.setText(R.string.al_login);
				}, Throwable::printStackTrace)); //
	}

	private Disposable forgotPassword()
	{
		setProgressVisibility(View.VISIBLE);
		// Same validation pattern as performLogin, but only the username must be non-empty. On
		// success, the response message is shown in a dialog.
		return RxValidation.areAllEntriesValid(isFieldFilled(viewHolder.etUsername)).take(1) //
				.subscribeOn(AndroidSchedulers.mainThread()) //
				.flatMap(v -> v ? Observable.just(true) : Observable.error(new WarnUserException(getString(R.string.al_email_error)))) //
				.flatMap(b -> resetPassword())
				.observeOn(AndroidSchedulers.mainThread())
				.doOnTerminate(() -> setProgressVisibility(View.GONE)) //
				.subscribe(forgotPasswordResponse -> showForgotPasswordSuccessMessage(forgotPasswordResponse.message), this::showError);
	}

	private Observable<ForgotPasswordResponse> resetPassword()
	{
		return NetworkManager.API //
				.resetPassword(new ForgotPasswordRequest(viewHolder.etUsername.getText().toString())) //
				.subscribeOn(Schedulers.io()) //
				.toObservable(); //
	}

	/**
	 * @param loginResult Result object containing the user data.
	 */
	@Override
	public void handleSuccessfulFacebookLogin(final LoginResult loginResult, final Profile profile)
	{
		// The Facebook user id and access token are sent to the app's own login endpoint, which
		// returns the same ResponseData as the email login.
		final String facebookId = loginResult.getAccessToken().getUserId();
		final String facebookAccessToken = loginResult.getAccessToken().getToken();

		setProgressVisibility(View.VISIBLE);
		getOnStopDisposable().add(NetworkManager.API //
				.login(new PostFacebookLoginRequest(facebookId, facebookAccessToken)) //
				.subscribeOn(Schedulers.io()) //
				.map(loginResponse -> loginResponse.response) //
				.observeOn(AndroidSchedulers.mainThread()) //
				.doOnEvent((loginResponseData, throwable) -> setProgressVisibility(View.GONE)) //
				.subscribe(this::onLoginSuccess, this::showError)); //
	}

	/**
	 * @param loginData Data of the user who successfully logged in.
	 */
	private void onLoginSuccess(final PostLoginResponse.ResponseData loginData)
	{
		// Only the token, user id and names come from the response; every other argument is passed
		// as null.
		UserManager.INSTANCE.updateUser(loginData.token, null, loginData.userId, loginData.firstName, loginData.lastName, null, null, null);
		openLifestyleTutorial();
	}

	/**
	 * @param visibility Visibility applied to both the overlay and the progress bar.
	 */
	private void setProgressVisibility(final int visibility)
	{
		viewHolder.vOverlay.setVisibility(visibility);
		viewHolder.pbProgress.setVisibility(visibility);
	}

	/**
	 * @return Observable emitting whether the field's text is non-empty on every change.
	 */
	private Observable<Boolean> isFieldFilled(final EditText editText)
	{
		// Any non-empty text counts as filled, including whitespace only.
		return RxValidation.getTextChangesAsString(editText) //
				.map(text -> !text.isEmpty()); //
	}

	/**
	 * The video, if it was prepared, is stopped before leaving, since this activity finishes right
	 * after.
	 */
	private void openLifestyleTutorial()
	{
		if(mediaPlayer != null)
		{
			mediaPlayer.stop();
		}
		startActivity(new Intent(this, LifestyleTutorialActivity.class));
		// Finishing removes the login screen, so back from the tutorial does not return to it.
		finish();
	}

	private void setupBackgroundVideo()
	{
		try
		{
			// setRawData can throw IOException, which the outer catch only prints; in that case
			// the video is not set up.
			viewHolder.svvBackground.setRawData(R.raw.reperformance_login);
			try
			{
				// Preparation waits 500 ms and then runs on the main thread. The prepare callback
				// keeps the player, loops it and seeks to the saved position modulo the duration.
				// For example, 25000 ms in a 10000 ms video seeks to 5000.
				getOnStopDisposable().add(Observable.timer(500, TimeUnit.MILLISECONDS) //
						.take(1) //
						.subscribeOn(Schedulers.io()) //
						.observeOn(AndroidSchedulers.mainThread()) //
						.subscribe(v -> viewHolder.svvBackground.prepare(mediaPlayer ->
						{
							this.mediaPlayer = mediaPlayer;
							mediaPlayer.setLooping(true);
							mediaPlayer.seekTo(seekPosition % mediaPlayer.getDuration());
							mediaPlayer.start();
						}), Timber::e));
			}
			catch(final IllegalStateException e)
			{
				// On IllegalStateException the whole setup, setRawData included, is retried after
				// one second. Each further failure schedules another retry.
				getOnStopDisposable().add(Observable.timer(1, TimeUnit.SECONDS) //
						.subscribeOn(Schedulers.io()) //
						.observeOn(AndroidSchedulers.mainThread()) //
						.subscribe(v -> setupBackgroundVideo(), Timber::e));
			}
		}
		catch(final IOException e)
		{
			e.printStackTrace();
		}
	}

	private void showForgotPasswordSuccessMessage(final String message)
	{
		final SimpleDialogFragment dialogFragment = new SimpleDialogFragment();

		dialogFragment.getDialogBuilder(this) //
				.setMessage(message) //
				.setPositiveButton(android.R.string.ok, (dialogInterface, which) -> hideForgotPasswordInputs());

		dialogFragment.show(getSupportFragmentManager(), "FORGOT_PASSWORD_DIALOG");
	}

	@Override
	protected String getScreenNameForAnalytics()
	{
		return "Login";
	}

	/**
	 * Holds the views looked up once from the root layout passed to the constructor; its fields
	 * are package-private and read directly by the activity.
	 */
	public static class ViewHolder
	{
		ScalableVideoView svvBackground;

		TextInputEditText etUsername;
		TextInputLayout tilUsername;
		TextInputEditText etPassword;
		TextInputLayout tilPassword;
		AppCompatButton btnCreateAccount;
		AppCompatButton btnLogin;
		AppCompatButton btnForgotPassword;

		AppCompatTextView tvFacebookHeader;
		LoginButton btnFacebookLogin;

		View vOverlay;
		ProgressBar pbProgress;

		ConstraintLayout clRoot;

		ViewHolder(final View view)
		{
			svvBackground = view.findViewById(R.id.al_svv_background);
			etUsername = view.findViewById(R.id.al_acet_username);
			tilUsername = view.findViewById(R.id.al_til_username);
			etPassword = view.findViewById(R.id.al_acet_password);
			tilPassword = view.findViewById(R.id.al_til_password);
			btnCreateAccount = view.findViewById(R.id.al_btn_create_account);
			btnLogin = view.findViewById(R.id.al_btn_login);
			btnForgotPassword = view.findViewById(R.id.al_btn_forgotPassword);

			tvFacebookHeader = view.findViewById(R.id.ar_tv_facebook_header);
			btnFacebookLogin = view.findViewById(R.id.al_b_facebook_login);

			vOverlay = view.findViewById(R.id.al_v_overlay);
			pbProgress = view.findViewById(R.id.al_pb_progress);

			clRoot = view.findViewById(R.id.al_cl_root);
		}
	}

	/**
	 * Persisted by ordinal in onSaveInstanceState, so adding or reordering constants changes how
	 * saved bundles are read back.
	 */
	public enum ViewState
	{
		LANDING,
		LOGIN,
		FORGOT_PASSWORD
	}
}
