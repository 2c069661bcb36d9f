/*
 * Base for the screen where the user picks a test format and video option, records a video,
 * confirms it and uploads it before entering a result. The path runs from
 * checkVideoRecordingPermissions, through a permission request if needed, to beginVideoRecording
 * and then onActivityResult. From there it goes to showValidationConfirmationDialog and
 * uploadVideo, which stores vimeoId and calls the subclass's showInputFragment. videoUri and
 * vimeoId survive recreation through the saved state, and checkVideoRecordingPermissions uses them
 * to skip steps already done. Subclasses supply the two observables that setupValidationObservable
 * combines.
 */
package com.pi.reperformance.tests.setup;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.commonsware.cwac.cam2.AbstractCameraActivity;
import com.commonsware.cwac.cam2.ChronoType;
import com.commonsware.cwac.cam2.VideoRecorderActivity;
import com.jakewharton.rxbinding2.widget.RxRadioGroup;
import com.pi.general.PermissionRequester;
import com.pi.general.SimpleDialogFragment;
import com.pi.reperformance.AbstractBaseFragment;
import com.pi.reperformance.R;
import com.pi.reperformance.models.Exercise;
import com.pi.reperformance.vimeo.LocalVideo;
import com.pi.reperformance.vimeo.Vimeo;
import com.pi.rxvalidation.RxValidation;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractTestFormatBaseFragment extends AbstractBaseFragment<TestSetupActivity> {
    private static final String EXTRA_VIDEO_URI = "extra.VideoUrl";
    private static final String EXTRA_VIMEO_ID = "extra.VimeoId";
    private static final int REQUEST_CODE_VIDEO = 2;
    /**
     * Camera and microphone for the recording, plus external storage write access; hasPermissions
     * checks all three.
     */
    private static final String[] RECORDING_PERMISSIONS = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Fixed path in internal storage that TestsFragment deletes when the flow returns.
     */
    protected File videoFile;
    protected Exercise exercise;
    protected PermissionRequester recordingPermissionRequester;
    protected Uri videoUri;
    protected String vimeoId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //init and hold video file
        videoFile = new File(new File(getParentActivity().getFilesDir(), "videos"), "rep_test.mp4");
        if (savedInstanceState == null) {
            initVideoFile();
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        exercise = (Exercise) getArguments().getSerializable(TestSetupActivity.EXTRA_TEST);

        //set up permissions
        recordingPermissionRequester = new PermissionRequester(this, RECORDING_PERMISSIONS, true);

        // Restores progress so checkVideoRecordingPermissions can resume at confirmation or input
        // instead of recording again.
        if (savedInstanceState != null) {
            videoUri = savedInstanceState.getParcelable(EXTRA_VIDEO_URI);
            vimeoId = savedInstanceState.getString(EXTRA_VIMEO_ID);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_VIDEO:
                if (resultCode == Activity.RESULT_OK) {
                    // Needs both a returned uri and the file on disk; RESULT_OK without either
                    // shows the error toast. Cancelled or failed recordings are ignored without a
                    // message.
                    if (data != null && data.getData() != null && videoFile.exists()) {
                        videoUri = data.getData();
                        // user validate recording
                        showValidationConfirmationDialog();
                    } else {
                        Toast.makeText(getContext(), R.string.test_recording_error, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable(EXTRA_VIDEO_URI, videoUri);
        outState.putString(EXTRA_VIMEO_ID, vimeoId);
        super.onSaveInstanceState(outState);
    }

    /**
     * Deletes a leftover recording from an earlier run, or otherwise creates the videos directory
     * so the recorder has somewhere to write. An existing file implies its directory already
     * exists.
     */
    private void initVideoFile() {
        if (videoFile.exists()) {
            videoFile.delete();
        } else {
            videoFile.getParentFile().mkdirs();
        }
    }

    @Override
    protected String getFragmentTitle(Context context) {
        return context.getString(exercise.getTitleRes());
    }

    @Override
    protected Observable<Boolean> setupValidationObservable() {
        return RxValidation.areAllEntriesValid(
                isTestFormatSelected(),
                isVideoOptionSelected()
        );
    }

    protected Observable<Boolean> getVideoOptionSelectedObservable(RadioGroup rgHostedOptions, RadioButton rbCamera, RadioButton rbUpload) {
        // Emits true when the camera or upload button is checked. Any other id, including -1 when
        // nothing is checked, gives false.
        return RxRadioGroup.checkedChanges(rgHostedOptions)
                .map(id -> id == rbCamera.getId() || id == rbUpload.getId());
    }

    protected void showInputFragment(AbstractTestInputBaseFragment fragment) {
        getParentActivity().showFragmentSlide(fragment, R.id.content_layout, true);
    }

    protected void showVerificationDialog(DialogInterface.OnClickListener onClickPositive) {
        SimpleDialogFragment testVerificationDialog = SimpleDialogFragment.newInstance(true, true);
        testVerificationDialog.getDialogBuilder(getContext())
                .setTitle(R.string.verification)
                .setMessage(R.string.test_verification_notification)
                .setPositiveButton(android.R.string.ok, onClickPositive);
        testVerificationDialog.show(getFragmentManager(), "VERIFICATION");
    }

    protected void showValidationConfirmationDialog() {
        // No deletes the recording, so the next checkVideoRecordingPermissions fails the file
        // check and records afresh even though videoUri is still set.
        SimpleDialogFragment confirmationDialog = SimpleDialogFragment.newInstance(true, false);
        confirmationDialog.getDialogBuilder(getContext())
                .setMessage(R.string.test_validation_message)
                .setPositiveButton(R.string.yes, (dialog, which) -> uploadVideo())
                .setNegativeButton(R.string.no, (dialog, which) -> videoFile.delete());
        confirmationDialog.show(getFragmentManager(), "VIDEO_CONFIRMATION");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Recording starts only when this request was granted; a denial leaves the user on the
        // screen with nothing started.
        if (recordingPermissionRequester.isOnRequestPermissionResultGranted(requestCode, grantResults)) {
            beginVideoRecording();
        }
    }

    abstract protected Observable<Boolean> isTestFormatSelected();
    abstract protected Observable<Boolean> isVideoOptionSelected();
    abstract protected void showInputFragment();

    protected void checkVideoRecordingPermissions() {
        // Order matters: an uploaded video goes straight to input, a recorded but unconfirmed file
        // reopens confirmation, and otherwise recording starts after permissions are checked.
        if (vimeoId != null) {
            showInputFragment();
        } else if (videoUri != null && videoFile.exists()) {
            showValidationConfirmationDialog();
        } else if (recordingPermissionRequester.hasPermissions()) {
            beginVideoRecording();
        } else {
            recordingPermissionRequester.requestPermissions();
        }
    }

    protected void beginVideoRecording() {
        // Records into videoFile at low quality with a count-up timer; the result arrives in
        // onActivityResult under REQUEST_CODE_VIDEO.
        startActivityForResult(new VideoRecorderActivity.IntentBuilder(getContext())
                .to(videoFile)
                .quality(AbstractCameraActivity.Quality.LOW)
                .chronoType(ChronoType.COUNT_UP)
                .build(), REQUEST_CODE_VIDEO);
    }

    protected void uploadVideo() {
        ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setTitle(R.string.test_upload_dialog_title);
        progressDialog.setMessage(getString(R.string.test_upload_dialog_message, getString(exercise.getTitleRes())));
        progressDialog.setIndeterminate(false);
        progressDialog.setProgress(0);
        // The dialog itself is handed to Vimeo.uploadVideos below.
        progressDialog.setMax(1);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // The dialog cannot be cancelled, so the user cannot dismiss it mid-upload. It closes only
        // through doFinally below, when the upload ends or a stop disposes it.
        progressDialog.setCancelable(false);
        progressDialog.show();

        List<LocalVideo> localVideoList = new ArrayList<>();
        // A single-element list, since the upload call takes a list.
        localVideoList.add(new LocalVideo(videoUri));

        onStopDisposable.add(
                Vimeo.uploadVideos(getContext(), localVideoList, progressDialog)
                        .observeOn(AndroidSchedulers.mainThread())
                        .doFinally(progressDialog::cancel)
                        .subscribe(upload -> {
                            // With no id, vimeoId stays null, so the next tap reopens the
                            // confirmation and uploads the still-present file again.
                            upload.getVimeoId().ifPresentOrElse(vId -> {
                                vimeoId = vId;
                                showInputFragment();
                            }, () -> Toast.makeText(getContext(), R.string.test_upload_id_error, Toast.LENGTH_SHORT).show());
                        }, throwable -> {
                            getParentActivity().showError(throwable);
                        })
        );
    }
}
