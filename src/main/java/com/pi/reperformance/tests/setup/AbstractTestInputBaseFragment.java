/*
 * Base for the screens where the user types a test result; it supplies text validators and the
 * submit path. onViewCreated reads the exercise, test format and vimeo id from the arguments. The
 * validators turn an edit text's text changes into Boolean streams. submitExercise posts the score
 * with those three values and the user's token, and on success slides in a ScoreBoardFragment.
 * Subclasses implement showLoading, which brackets the request.
 */
package com.pi.reperformance.tests.setup;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

import com.pi.general.KeyboardUtils;
import com.pi.reperformance.AbstractBaseFragment;
import com.pi.reperformance.R;
import com.pi.reperformance.managers.UserManager;
import com.pi.reperformance.models.Exercise;
import com.pi.reperformance.models.TestFormat;
import com.pi.reperformance.network.NetworkManager;
import com.pi.reperformance.network.models.requests.PostSubmitExerciseRequest;
import com.pi.rxvalidation.RxValidation;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.math.BigInteger;
import java.util.concurrent.TimeUnit;

public abstract class AbstractTestInputBaseFragment extends AbstractBaseFragment<TestSetupActivity> {
    protected Exercise exercise;

    protected TestFormat testFormat;
    protected String vimeoId;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        shouldOverrideActionBar = true;

        // These keys must match what the format fragment puts in the arguments.
        exercise = (Exercise) getArguments().getSerializable(TestSetupActivity.EXTRA_TEST);
        testFormat = (TestFormat) getArguments().getSerializable(TestSetupActivity.EXTRA_TEST_FORMAT);
        vimeoId = getArguments().getString(TestSetupActivity.EXTRA_VIMEO_ID);
    }

    @Override
    protected String getFragmentTitle(Context context) {
        return getString(exercise.getTitleRes());
    }

    abstract void showLoading(boolean show);

    protected Observable<Boolean> areMillisecondsValid(AppCompatEditText editText) {
        // Accepts exactly two characters read as hundredths, so "05" and "99" pass while "5" and
        // "100" fail. "-5" also has two characters and is rejected only by the non-negative test.
        // Unlike the other validators, this one sets or clears an error on the field.
        return RxValidation.getTextChangesAsString(editText)
                .map(millis -> {
                    Boolean valid = false;
                    if (isStringAnInt(millis) && millis.length() == 2) {
                        int milliseconds = Integer.parseInt(millis);
                        valid = milliseconds >= 0 && milliseconds < TimeUnit.SECONDS.toMillis(1);
                    }
                    return valid;
                })
                .doOnNext(valid -> editText.setError(valid ? null : getString(R.string.milliseconds_error)));
    }

    protected Observable<Boolean> areSecondsValid(AppCompatEditText editText) {
        // Accepts whole seconds from 0 to 59; "60" fails.
        return RxValidation.getTextChangesAsString(editText)
                .map(seconds -> {
                    Boolean valid = false;
                    if (isStringAnInt(seconds)) {
                        int second = Integer.parseInt(seconds);
                        valid = second >= 0 && second < TimeUnit.MINUTES.toSeconds(1);
                    }
                    return valid;
                });
    }

    protected Observable<Boolean> areMinutesValid(AppCompatEditText editText) {
        return RxValidation.getTextChangesAsString(editText)
                .map(minutes -> {
                    Boolean valid = false;
                    if (isStringAnInt(minutes)) {
                        // Minutes and reps accept any non-negative value.
                        valid = Integer.parseInt(minutes) >= 0;
                    }
                    return valid;
                });
    }

    protected Observable<Boolean> areRepsValid(AppCompatEditText editText) {
        return RxValidation.getTextChangesAsString(editText)
                .map(reps -> {
                    Boolean valid = false;
                    if (isStringAnInt(reps)) {
                        valid = Integer.parseInt(reps) >= 0;
                    }
                    return valid;
                });
    }

    /**
     * An optional minus sign followed by digits, of a value that fits an int; an empty field does
     * not match, so it is invalid.
     */
    private boolean isStringAnInt(String value) {
        // bitLength below 32 keeps the value in int range: 2147483647 has bitLength 31 and passes,
        // 2147483648 has 32 and fails. As a result, the parseInt calls in the validators stay
        // within range.
        return value.matches("^-?\\d+$") && new BigInteger(value).bitLength() < Integer.SIZE;
    }

    protected void submitExercise(int minutes, int seconds, int milliseconds) {
        // The milliseconds field holds hundredths, hence the times ten: 1 min, 5 s and 25 give
        // 60000 + 5000 + 250 = 65250 ms.
        long resultScore = TimeUnit.MINUTES.toMillis(minutes) + TimeUnit.SECONDS.toMillis(seconds) + milliseconds * 10;
        submitExercise(resultScore);
    }

    protected void submitExercise(long resultScore) {
        // showLoading(true) runs on subscribe and showLoading(false) runs when the request ends
        // either way. Errors go to the activity's showError.
        onStopDisposable.add(
                NetworkManager.API.submitExercise(new PostSubmitExerciseRequest(
                        exercise,
                        testFormat,
                        resultScore,
                        vimeoId,
                        UserManager.INSTANCE.getToken()))
                        .subscribeOn(Schedulers.io())
                        .map(response -> response.data)
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe(disposable -> showLoading(true))
                        .doFinally(() -> showLoading(false))
                        .subscribe(scoreBoard -> {
                            // The submitted score is shown through exercise.formatScore, alongside
                            // the returned scoreboard; the keyboard is hidden before the slide.
                            ScoreBoardFragment scoreBoardFragment = ScoreBoardFragment.newInstance(
                                    exercise,
                                    testFormat,
                                    scoreBoard,
                                    exercise.formatScore(resultScore));
                            KeyboardUtils.hideKeyboard(getParentActivity());
                            getParentActivity().showFragmentSlide(scoreBoardFragment, R.id.content_layout, false);
                        }, throwable -> {
                            getParentActivity().showError(throwable);
                        }));
    }
}
