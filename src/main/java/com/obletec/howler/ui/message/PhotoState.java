/*
 * Drives the message screen while a photo message is composed: entering shows the recording panel
 * in photo-preparation mode and waits for the user to choose the camera or the camera roll. A
 * camera capture comes back through onPhotoSaved and a gallery pick through onActivityResult, and
 * both end in displayPhotoPreview, which turns the photo button into a record button. Recording a
 * voice note is optional. Sending copies the photo into the app's photos folder and hands it, with
 * any recording, to the activity. The photo path, recording path and hasAudio flag are set along
 * this path and read on send.
 */
package com.obletec.howler.ui.message;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.obletec.howler.R;
import com.obletec.howler.service.AudioRecorder;
import com.obletec.howler.service.AudioRecorderState;
import com.obletec.howler.service.EventTracker;
import com.obletec.howler.ui.lesson.PhotoAttachAudioLesson;
import com.obletec.howler.ui.widget.CustomCameraFragment;
import com.obletec.howler.ui.widget.OnPhotoSourceSelectedListener;
import com.obletec.howler.ui.widget.PhotoButton;
import com.obletec.howler.ui.widget.RecordingPanel;
import com.obletec.howler.util.FileUtils;

import java.io.File;
import java.util.Date;

/**
 * Implements the camera fragment listener so that a captured picture flows back into this state
 * through onPhotoSaved.
 */
public class PhotoState extends RecordingPanelState implements CustomCameraFragment.CustomCameraFragmentListener {
    public static final String TAG = "PhotoState";

    private final AudioRecorder audioRecorder;
    private final Button sendButton;
    private final PhotoButton photoButton;
    @SuppressWarnings("deprecation")
    CustomCameraFragment cameraFragment;
    private ImageButton switchCameraButton;

    /**
     * First holds the generated path the camera writes to, then the path of the photo being
     * previewed, which is the file copied on send.
     */
    private String photoPath;
    private String recordingFilePath;

    /**
     * Set once recording starts; together with the recorder state it decides whether send must
     * stop the recorder first.
     */
    private boolean hasAudio;
    /**
     * Chooses the state that leaveState enters: the waiting-for-new-message state when true,
     * otherwise the normal state.
     */
    private final boolean backToWaitingNewMessageWhenFinished;
    private PhotoAttachAudioLesson photoAttachAudioLesson;
    /**
     * Folder under the app data directory that sent photos are copied into.
     */
    private final String photoFolder;
    private boolean shouldStartAttachAudioLesson = false;
    /**
     * The camera side the preview was last opened on.
     */
    private boolean useFrontCamera;

    /**
     * Request code that ties the gallery pick intent to its result in onActivityResult.
     */
    private static final int REQUEST_LOAD_IMAGE = 12345;
    /**
     * In milliseconds; if a recording still running at send time is shorter than this, no message
     * is sent.
     */
    private static final int MINIMUM_RECORDING_DURATION = 1000;

    @SuppressWarnings("ConstantConditions")
    public PhotoState(MessageActivity messageActivity, boolean backToWaitingNewMessageWhenFinished) {
        super(messageActivity);
        this.audioRecorder = messageActivity.getAudioRecorder();
        this.sendButton = messageActivity.sendButton;
        this.photoButton = messageActivity.photoButton;
        this.switchCameraButton = messageActivity.switchCameraButton;
        this.backToWaitingNewMessageWhenFinished = backToWaitingNewMessageWhenFinished;
        String dataDir = messageActivity.getApplicationInfo().dataDir;
        photoFolder = dataDir + File.separator + "photos";
        File photoFolderFile = new File(photoFolder);
        // A failure to create the folder is only logged, and construction continues.
        if (!photoFolderFile.exists() && !photoFolderFile.mkdirs()) {
            Log.e(TAG, "Create photos folder failed: " + photoFolder);
        }
        // The panel's attach voice button starts recording directly, as the photo button does in
        // its RECORD state.
        getRecordingPanel().getAttachVoiceButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startRecording();
            }
        });
    }

    @Override
    protected void onEnterState(OnStateChangeHandler onStateChangeHandler) {
        getActivity().getSendTextButton().setVisibility(View.GONE);
        getActivity().showPhotoButtonOnlyInCenter();
        photoButton.setState(PhotoButton.State.SELECTING_PHOTO_SOURCE);
        showRecordingPanel();
        sendButton.setVisibility(View.INVISIBLE);
        getRecordingPanel().setMode(RecordingPanel.Mode.PREPARE_PHOTO);
        // Camera roll opens the system picker; any other source opens the back camera.
        getRecordingPanel().setOnPhotoSourceSelectedListener((source -> {
            if (source == OnPhotoSourceSelectedListener.Source.CAMERA_ROLL) {
                selectImage();
                getActivity().sendButton.setVisibility(View.INVISIBLE);
            } else {
                takePhoto(false);
            }
        }));
        // Entering does no waiting, so completion is reported right away.
        onStateChangeHandler.onStateCompleted(this);
    }

    public void setShouldStartAttachAudioLesson(boolean shouldStartAttachAudioLesson) {
        this.shouldStartAttachAudioLesson = shouldStartAttachAudioLesson;
    }

    public void takePhoto(boolean useFrontCamera) {
        // The switch camera button is shown only when some camera faces the front.
        if (hasFrontCamera()) {
            getActivity().switchCameraButton.setVisibility(View.VISIBLE);
        }
        EventTracker.getInstance().takePhoto();
        getRecordingPanel().setMode(RecordingPanel.Mode.TAKING_PHOTO);
        photoButton.setState(PhotoButton.State.TAKE_PHOTO);
        setUpCameraFragment(useFrontCamera);
    }

    private void setUpCameraFragment(boolean useFrontCamera) {
        cameraFragment = new CustomCameraFragment();
        // A new target path is generated on each setup, so switching cameras gives the fragment a
        // fresh file path.
        photoPath = FileUtils.generatePhotoFilePath(getActivity());
        // The reference frame size is read from the bubble's current layout size; before layout
        // these values are zero.
        CustomCameraFragment.Size refPictureFrameSize = new CustomCameraFragment.Size(getRecordingPanel().getBubbleFrameLayout().getWidth(), getRecordingPanel().getBubbleFrameLayout().getHeight());
        cameraFragment.setRefPictureFrameSize(refPictureFrameSize);
        cameraFragment.setPhotoPath(photoPath);
        cameraFragment.setUseFrontCamera(useFrontCamera);
        this.useFrontCamera = useFrontCamera;
        cameraFragment.setListener(PhotoState.this);
        getActivity().getFragmentManager().beginTransaction().setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out).replace(R.id.camera_preview_container, cameraFragment).commit();
        // Taps can't be bound until the fragment's view exists, so this listener waits for a
        // layout pass in which it does. It then sets tap-to-focus, focuses once and removes
        // itself, so it runs once per setup.
        getActivity().cameraPreviewContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (cameraFragment.getView() != null) {
                    cameraFragment.getView().setOnClickListener(view -> cameraFragment.autoFocus());
                    cameraFragment.autoFocus();

                    getActivity().cameraPreviewContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
    }

    private boolean hasFrontCamera() {
        int numberOfCameras = android.hardware.Camera.getNumberOfCameras();
        // Returns true at the first front-facing camera; with no cameras, or none facing front,
        // the result is false.
        if (numberOfCameras > 0) {
            android.hardware.Camera.CameraInfo cameraInfo = new android.hardware.Camera.CameraInfo();
            for (int i = 0; i < numberOfCameras; i++) {
                android.hardware.Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    return true;
                }
            }
        } else {
            return false;
        }
        return false;
    }

    public void selectImage() {
        EventTracker.getInstance().selectPhoto();
        // The result comes back through the activity into onActivityResult with this request code.
        Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        getActivity().startActivityForResult(intent, REQUEST_LOAD_IMAGE);
    }

    @Override
    protected void onLeaveState(OnStateChangeHandler onStateChangeHandler) {
        getActivity().getSendTextButton().setVisibility(View.VISIBLE);
        // The fragment is null if the camera was never opened, as after a camera-roll pick.
        if (cameraFragment != null) {
            getActivity().getFragmentManager().beginTransaction().remove(cameraFragment).commit();
        }
        photoButton.setState(PhotoButton.State.NORMAL);
        getActivity().showRecordAndPhotoButton();
        hideRecordingPanel();
        // A recording still running is stopped with an empty callback, so nothing is sent from
        // here.
        if (audioRecorder.getState() == AudioRecorderState.Recording) {
            getActivity().audioPlayer.stop();
            audioRecorder.stop(recorder -> {
            });
        }
        // Detaches the progress handler from the shared recorder on exit.
        audioRecorder.setOnProgressUpdateHandler(null);
        onStateChangeHandler.onStateCompleted(this);
    }

    @Override
    public void onBackPressed() {
        // Back always returns to the normal state, unlike cancel, which follows
        // backToWaitingNewMessageWhenFinished.
        getActivity().goToNormalState();
    }

    @Override
    void onCancelButtonClick() {
        leaveState();
    }

    @Override
    void onSendButtonClick() {
        MessageActivity activity = getActivity();
        // Named by the current epoch milliseconds, so sends made at different milliseconds get
        // different file names.
        String sentPhotoPath = photoFolder + File.separator + new Date().getTime() + ".jpg";
        // If the copy fails, nothing is sent and the state stays as it is.
        if (activity.getFileUtils().copyImage(photoPath, sentPhotoPath)) {
            // The duration is read before the recorder is stopped and is used in both branches.
            int durationMs = audioRecorder.getCurrentPositionMs();
            if (hasAudio && audioRecorder.getState() == AudioRecorderState.Recording) {
                getActivity().audioPlayer.stop();
                audioRecorder.stop(recorder -> {
                    // Example: a 700 ms note is under the 1000 ms minimum, so no message is sent
                    // but the state is still left; a 1500 ms note sends the photo with its audio.
                    if (durationMs >= MINIMUM_RECORDING_DURATION) {
                        activity.sendPhotoMessage(sentPhotoPath, recordingFilePath, durationMs);
                    }
                    leaveState();
                });
            } else {
                // Without a running recording, the photo is sent with recordingFilePath as it
                // stands, which is null unless startRecording ran, and with the recorder's current
                // position as the duration.
                activity.sendPhotoMessage(sentPhotoPath, recordingFilePath, durationMs);
                leaveState();
            }
        }
    }

    @Override
    void onSwitchCameraButtonClick() {
        super.onSwitchCameraButtonClick();
        // A preview last opened on the back camera reopens on the front camera, and the other
        // way round.
        setUpCameraFragment(!useFrontCamera);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful pick for this request that carries data is handled; a cancelled pick
        // leaves the state unchanged.
        if (requestCode == REQUEST_LOAD_IMAGE && resultCode == Activity.RESULT_OK && data != null) {
            Uri selectedImage = data.getData();
            String[] filePathColumn = {MediaStore.Images.Media.DATA};

            // Asks the media provider for the file path column of the picked image's URI.
            Cursor cursor = getActivity().getContentResolver().query(selectedImage, filePathColumn, null, null, null);
            if (cursor == null) {
                Toast.makeText(getActivity(), R.string.cannot_save_image, Toast.LENGTH_LONG).show();
            } else {
                // The file path comes from the DATA column of the first row. Without a row, the
                // column or a path, the pick fails as without a cursor.
                boolean hasRow = cursor.moveToFirst();

                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String photoPath = hasRow && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
                cursor.close();
                if (photoPath == null) {
                    Toast.makeText(getActivity(), R.string.cannot_save_image, Toast.LENGTH_LONG).show();
                } else {
                    displayPhotoPreview(photoPath);
                }
            }
        }
    }

    public void displayPhotoPreview(String photoPath) {
        // Replaces the camera target path with the shown photo, which is the file send copies.
        this.photoPath = photoPath;
        // From here the photo button records, and once it is recording, a further press sends.
        photoButton.setState(PhotoButton.State.RECORD);
        getRecordingPanel().setMode(RecordingPanel.Mode.REVIEW_PHOTO);
        getRecordingPanel().setSelectedPhotoPath(photoPath);
        sendButton.setVisibility(View.VISIBLE);
        // Camera switching is hidden once a photo is chosen.
        switchCameraButton.setVisibility(View.GONE);
        // The lesson starts at most once per instance, and only when
        // setShouldStartAttachAudioLesson has enabled it.
        if (shouldStartAttachAudioLesson && photoAttachAudioLesson == null) {
            photoAttachAudioLesson = new PhotoAttachAudioLesson(this, getActivity().getSharedPreferences(), getActivity());
            photoAttachAudioLesson.start();
        }
    }

    @Override
    public void onPhotoButtonClicked(PhotoButton photoButton) {
        Log.d(TAG, "On photo button clicked");
        switch (photoButton.getState()) {
            case TAKE_PHOTO:
                // Both buttons stay disabled until onPhotoSaved enables them again, so a second
                // capture or a camera switch can't start while one is in progress.
                cameraFragment.takePictureAfterAutoFocus();
                photoButton.setEnabled(false);
                switchCameraButton.setEnabled(false);
                break;
            case RECORD:
                startRecording();
                break;
            case RECORDING:
                // Pressing the button while recording sends, and send stops the recorder first.
                onSendButtonClick();
                break;
            default:
                break;
        }
    }

    public void startRecording() {
        // Marks that audio exists, so send knows to stop the recorder.
        hasAudio = true;
        EventTracker.getInstance().attachAudio();
        Log.d(TAG, "Start recording");
        getRecordingPanel().setMaxDuration(audioRecorder.getMaxDurationMs());
        getRecordingPanel().setMode(RecordingPanel.Mode.RECORDING);
        photoButton.setState(PhotoButton.State.RECORDING);
        // Each recording gets a newly generated file path, which is later sent along with the
        // photo.
        recordingFilePath = FileUtils.generateRecordingFilePath(getActivity().systemServiceProvider);
        getRecordingPanel().setAudioRecorder(audioRecorder);
        audioRecorder.start(recordingFilePath);
        // When the maximum duration is reached, the activity's audio player is stopped.
        audioRecorder.setOnMaxDurationReachedHandler(recorder -> getActivity().audioPlayer.stop());
        // Progress updates are posted through the UI thread handler before the photo button's
        // position display is updated.
        getRecordingPanel().setOnProgressUpdateHandler((progress -> getActivity().getUIThreadHandler().post(() -> {
            photoButton.setCurrentPositionMs(audioRecorder.getCurrentPositionMs());
        })));
    }

    @Override
    public String toString() {
        return TAG;
    }

    private void leaveState() {
        if (backToWaitingNewMessageWhenFinished) {
            getActivity().goToWaitingMessageState();
        } else {
            getActivity().goToNormalState();
        }
    }

    @Override
    public void onPhotoSaved(String photoPath) {
        // Re-enables the buttons that were disabled when the capture was requested.
        switchCameraButton.setEnabled(true);
        photoButton.setEnabled(true);
        displayPhotoPreview(photoPath);
    }
}
