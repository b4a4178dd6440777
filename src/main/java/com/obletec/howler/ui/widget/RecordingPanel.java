/*
 * A FrameLayout that inflates the recording panel layout and shows one content area inside a
 * bubble frame: photo source choice, camera preview, photo review or recording. It also hosts a
 * row of sticker buttons; a tap or an upward swipe on one plays a fly-out animation of a bitmap
 * copy, and only then reports the sticker to the StickerSelectedListener. setAudioRecorder routes
 * the recorder's progress ticks to the wave view, the progress bar and an optional forwarded
 * handler. Set the sticker folder path before setStickers, because the buttons read it when they
 * are built.
 */
package com.obletec.howler.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.obletec.howler.R;
import com.obletec.howler.service.AudioRecorder;
import com.obletec.howler.service.audio.AudioRecorderOnProgressUpdateHandler;
import com.obletec.howler.sticker.Sticker;
import com.obletec.howler.util.ScreenUtils;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RecordingPanel extends FrameLayout {

    private static final String TAG = "RecordingPanel";

    /**
     * Progress arrives as a fraction and is scaled to this maximum, so 0.25 becomes 2500 on the
     * bar.
     */
    private static final int RECORDING_PROGRESS_MAX_VALUE = 10000;

	/**
	 * Cast from child 0 of the inflated content; setMode hides and shows this frame's children.
	 */
	private FrameLayout bubbleFrameLayout;
	private WaveView waveProgressView;
    private LinearLayout selectingImageLinearLayout;
    private LinearLayout recordingLinearLayout;
    private ViewGroup recordingPanel;
	private LinearLayout stickerLinearLayout;
    private Button attachVoiceButton;
    private ViewGroup cameraPreviewContainer;
    private FrameLayout reviewPhotoFrameLayout;
    private ImageView selectedImageView;
    private ProgressBar recordingProgressBar;


    private AudioRecorder audioRecorder;
    /**
     * Starts empty. setStickers replaces the reference with the caller's list and rebuilds the
     * buttons.
     */
    private List<Sticker> stickers = new ArrayList<>();

	/**
	 * When null, a sticker tap or swipe does nothing at all, not even the animation.
	 */
	StickerSelectedListener stickerSelectedListener;
    private OnPhotoSourceSelectedListener onPhotoSourceSelectedListener;
    private String stickerFolderPath;
    private String selectedPhotoPath;

    private int maxDurationMs;
    private long currentRecordingPositionMs;
    /**
     * Optional extra listener, called on each recorder progress tick before the panel updates its
     * own views.
     */
    private AudioRecorderOnProgressUpdateHandler onProgressUpdateHandler;


    public WaveView getWaveView() {
		return waveProgressView;
	}

	public FrameLayout getBubbleFrameLayout() {
		return bubbleFrameLayout;
	}

    public Button getAttachVoiceButton() {
        return attachVoiceButton;
    }

    public void setMaxDuration(int maxDurationMs) {
        this.maxDurationMs = maxDurationMs;
    }

    public enum Mode {
        PREPARE_PHOTO,
        TAKING_PHOTO,
        REVIEW_PHOTO,
        RECORDING
    }

    /**
     * Each child of the bubble frame is first set INVISIBLE, so it keeps its layout space. Then
     * only the view tied to the requested mode is made visible.
     */
    public void setMode(Mode mode) {
        for (int i = 0;i<bubbleFrameLayout.getChildCount();i++) {
            bubbleFrameLayout.getChildAt(i).setVisibility(View.INVISIBLE);
        }
        switch (mode) {
            case PREPARE_PHOTO:
                selectingImageLinearLayout.setVisibility(VISIBLE);
                break;
            case TAKING_PHOTO:
                cameraPreviewContainer.setVisibility(VISIBLE);
                break;
            case REVIEW_PHOTO:
                reviewPhotoFrameLayout.setVisibility(VISIBLE);
                break;
            case RECORDING:
                recordingLinearLayout.setVisibility(VISIBLE);
                break;
        }
    }

    /**
     * Every constructor inflates and binds the child views immediately, so the getters and setters
     * can be used right after construction.
     */
    public RecordingPanel(Context context) {
		super(context);
        initViews();
	}

	public RecordingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
        initViews();
	}

	public RecordingPanel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        initViews();
	}

    /**
     * The buttons are rebuilt at once, using whatever stickerFolderPath holds at this moment.
     */
    public void setStickers(List<Sticker> stickers) {
        this.stickers = stickers;
        reloadStickers();
    }

    public void setStickerSelectedListener(StickerSelectedListener stickerSelectedListener) {
        this.stickerSelectedListener = stickerSelectedListener;
    }

    public void setOnPhotoSourceSelectedListener(OnPhotoSourceSelectedListener listener) {
        this.onPhotoSourceSelectedListener = listener;
    }

    public void setStickerFolderPath(String stickerFolderPath) {
        this.stickerFolderPath  = stickerFolderPath;
    }

    /**
     * Picasso loads the file asynchronously, resized to the panel's width and height dimensions
     * and centre-cropped into the review image.
     */
    public void setSelectedPhotoPath(String selectedPhotoPath) {
        this.selectedPhotoPath  = selectedPhotoPath;
        Picasso.with(getContext())
                .load(new File(selectedPhotoPath))
                .resizeDimen(R.dimen.recording_panel_width, R.dimen.recording_panel_height)
                .centerCrop()
                .into(selectedImageView);
    }

    /**
     * Installs this panel's own progress handler on the recorder; outside code that wants the
     * ticks registers through setOnProgressUpdateHandler.
     */
    public void setAudioRecorder(AudioRecorder audioRecorder) {
        this.audioRecorder = audioRecorder;
        this.audioRecorder.setOnProgressUpdateHandler(new AudioRecorderOnProgressUpdateHandler() {
            @Override
            public void onRecordProgressUpdate(float progress) {
                if (onProgressUpdateHandler!=null) {
                    onProgressUpdateHandler.onRecordProgressUpdate(progress);
                }
                // Average power is treated as decibels and converted to a linear amplitude with
                // 10^(dB/20): -20 dB gives 0.1 and 0 dB gives 1.0.
                float normalizedAmp = (float) Math.pow(10.0, audioRecorder.getAveragePower() / 20.0);
                getWaveView().updateWithAmplitude(normalizedAmp);
                // Rounding up makes any nonzero progress show at least one step; 0.00001 × 10000 =
                // 0.1 becomes 1.
                recordingProgressBar.setProgress((int) Math.ceil(progress*RECORDING_PROGRESS_MAX_VALUE));
            }
        });
        // The max duration comes from the recorder rather than from the caller.
        setMaxDuration(audioRecorder.getMaxDurationMs());
    }

    public void setOnProgressUpdateHandler(AudioRecorderOnProgressUpdateHandler handler) {
        onProgressUpdateHandler = handler;
    }

    private void initViews() {
		LayoutInflater inflater = (LayoutInflater) this.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// With attachToRoot true, inflate returns this panel itself, so rootContainer is this
		// view. Its child 0 must be a BubbleFrameLayout, or the cast below throws.
		ViewGroup rootContainer = (ViewGroup) inflater.inflate(R.layout.recording_panel, this,
				true);

        this.bubbleFrameLayout = (BubbleFrameLayout) rootContainer.getChildAt(0);
        this.recordingPanel = rootContainer.findViewById(R.id.recording_panel);
		this.waveProgressView = rootContainer.findViewById(R.id.waveView);
		this.stickerLinearLayout = rootContainer.findViewById(R.id.effect_content_linear_layout);
        this.selectingImageLinearLayout = rootContainer.findViewById(R.id.selecting_image_ll);
        this.reviewPhotoFrameLayout = rootContainer.findViewById(R.id.review_photo_fl);
        this.selectedImageView = rootContainer.findViewById(R.id.selected_image_view);
        this.recordingLinearLayout = rootContainer.findViewById(R.id.recording_ll);
        this.cameraPreviewContainer = rootContainer.findViewById(R.id.camera_preview_container);
        this.attachVoiceButton = rootContainer.findViewById(R.id.attach_voice_button);
        this.recordingProgressBar = rootContainer.findViewById(R.id.recording_progress_bar);
        // The bar maximum must match the scaling used in the progress handler.
        this.recordingProgressBar.setMax(RECORDING_PROGRESS_MAX_VALUE);

        // Both photo source buttons only report a source to the listener, if one is set; they
        // start no camera or picker here.
        Button takePhotoButton = rootContainer.findViewById(R.id.take_photo_button);
        takePhotoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onPhotoSourceSelectedListener!=null) {
                    onPhotoSourceSelectedListener.onPhotoSourceSelected(OnPhotoSourceSelectedListener.Source.CAMERA);
                }
            }
        });

        Button selectFromCameraRollButton = rootContainer.findViewById(R.id.selected_camera_roll_button);
        selectFromCameraRollButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onPhotoSourceSelectedListener != null) {
                    onPhotoSourceSelectedListener.onPhotoSourceSelected(OnPhotoSourceSelectedListener.Source.CAMERA_ROLL);
                }
            }
        });
	}

	/**
	 * Clears the row and adds one 50dp transparent ImageButton per sticker, in list order. The
	 * icon is the cached file at stickerFolderPath plus the cache name when that file exists,
	 * prefixed with "file:" so Picasso reads it as a file URI; for example "/x/" and "a.png" give
	 * "file:/x/a.png". Otherwise the sticker's own icon path is used.
	 */
	private void reloadStickers() {
		stickerLinearLayout.removeAllViews();
		for (int i = 0; i < stickers.size(); i++) {
			final Sticker sticker = stickers.get(i);
			final ImageButton imageButton = new ImageButton(getContext());
            String iconFilePath = stickerFolderPath + sticker.getCacheImageFileName();
            File iconFile = new File(iconFilePath);
            if (!iconFile.exists()) {
                iconFilePath = sticker.getIconFilePath();
            } else {
                iconFilePath = "file:"+iconFilePath;
            }
			Picasso.with(getContext()).load(iconFilePath).fit()
					.into(imageButton);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					ScreenUtils.dp2px(getContext(), 50), ScreenUtils.dp2px(
							getContext(), 50));
			imageButton.setLayoutParams(layoutParams);
			imageButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			imageButton.setBackgroundColor(getResources().getColor(
					android.R.color.transparent));
			imageButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});

			// Swiping up animates with a 150dp drop and reports stickerFling. A tap uses a 100dp
			// drop and reports stickerDidSelected. In both cases the listener is called only after
			// the animation ends.
			imageButton.setOnTouchListener(new SwipeDetect() {
				@Override
				public void onSwipeTop(MotionEvent event) {
					if (stickerSelectedListener != null) {
						performStickerSelectionAnimation(imageButton,
								event.getRawX(), 150,
								new OnAnimationCompleteHandler() {
									@Override
									public void onAnimationCompleted() {
										stickerSelectedListener
												.stickerFling(sticker);
									}
								});
					}
				}

				@Override
				public void onClick(MotionEvent event) {
					if (stickerSelectedListener != null) {
						performStickerSelectionAnimation(imageButton,
								event.getRawX(), 100,
								new OnAnimationCompleteHandler() {
									@Override
									public void onAnimationCompleted() {
										stickerSelectedListener
												.stickerDidSelected(sticker);
									}
								});
					}
				}
			});

			stickerLinearLayout.addView(imageButton);
		}

	}

	/**
	 * Records the y position at ACTION_DOWN. On MOVE or UP, if the finger has risen more than the
	 * threshold, it fires onSwipeTop once and resets the stored y, so later moves in the same
	 * gesture don't fire again. Every event is also passed to a GestureDetector whose single tap
	 * calls onClick, and that detector's result is returned.
	 */
	abstract class SwipeDetect implements View.OnTouchListener {

		/**
		 * Sentinel meaning no swipe is pending for the current gesture.
		 */
		private static final int UNSET_Y = -1;
		private final GestureDetector gestureDetector = new GestureDetector(
				new GestureListener());
		/**
		 * The threshold is in pixels, converted from 20dp; with threshold T, a press at y=100
		 * fires once a later event's y drops below 100 - T.
		 */
		private int SWIPE_THRESHOLD = ScreenUtils.dp2px(getContext(), 20);
		private float keyDownY;

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				keyDownY = event.getY();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_MOVE:
				if (keyDownY != UNSET_Y) {
					final float distanceY = keyDownY - event.getY();
					if (distanceY > SWIPE_THRESHOLD) {
						onSwipeTop(event);
						keyDownY = UNSET_Y;
					}
				}
				break;
			}

			/* Check for tap */
			return gestureDetector.onTouchEvent(event);
		}

		public abstract void onSwipeTop(MotionEvent event);

		public abstract void onClick(MotionEvent event);

		private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				SwipeDetect.this.onClick(e);
				return super.onSingleTapUp(e);
			}

		}
	}

	/**
	 * Runs after the fly-out animation ends and its temporary view has been removed.
	 */
	interface OnAnimationCompleteHandler {
		void onAnimationCompleted();
	}

	/**
	 * Copies the button's bitmap into a temporary view on recordingPanel. It slides to the
	 * horizontal centre, hops up, drops slideHeight dp and fades out, and is then removed. The
	 * button's drawable, once its icon has loaded, is a BitmapDrawable; before that, or when the
	 * load failed, the copy has no image.
	 */
	final void performStickerSelectionAnimation(final ImageButton sticker,
			float stickerX, float slideHeight,
			final OnAnimationCompleteHandler handler) {

		final ImageView editingSticker = new ImageView(getContext());
		int stickerSideLength = ScreenUtils.dp2px(getContext(), 50);
		final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				stickerSideLength, stickerSideLength);
		editingSticker.setLayoutParams(layoutParams);
		if (sticker.getDrawable() != null)
			editingSticker
					.setImageBitmap(((BitmapDrawable) sticker.getDrawable())
							.getBitmap());

		// Set position
		float stickerY = sticker.getY();
		// Starts one side length left of the touch's raw x and one side length below the button's
		// y.
		editingSticker.setX(stickerX - stickerSideLength);
		editingSticker.setY(stickerY + stickerSideLength);
		recordingPanel.addView(editingSticker);

		// Computed with integer division, so the target is the horizontal centre less half a side;
		// width 1080 and side 150 give 540 - 75 = 465.
		float toX = recordingPanel.getWidth() / 2 - stickerSideLength
				/ 2;

		ObjectAnimator transXAnimation = ObjectAnimator.ofFloat(editingSticker,
				"translationX", toX);
		transXAnimation.setDuration(300);
		transXAnimation.setInterpolator(new DecelerateInterpolator());

		// The hop height in dp is 5 + 5·|stickerX - toX|/toX, so stickers farther from the centre
		// hop higher; stickerX 930 with toX 465 gives 10dp.
		float toY = stickerY
				- ScreenUtils.dp2px(getContext(),
						Math.abs(stickerX - toX) / toX * 5 + 5);
		ObjectAnimator transYUpAnimation = ObjectAnimator.ofFloat(
				editingSticker, "translationY", toY);
		transYUpAnimation.setDuration(100);
		transYUpAnimation.setInterpolator(new DecelerateInterpolator());

		// The final y is slideHeight dp below the button's y.
		toY = stickerY + ScreenUtils.dp2px(getContext(), slideHeight);

		ObjectAnimator transYDownAnimation = ObjectAnimator.ofFloat(
				editingSticker, "translationY", toY);
		transYDownAnimation.setDuration(200);
		transYDownAnimation.setInterpolator(new AccelerateInterpolator());

		ObjectAnimator alphaAnimation = ObjectAnimator.ofFloat(editingSticker,
				"alpha", 0);
		alphaAnimation.setDuration(100);
		alphaAnimation.setStartDelay(200);

		// Sideways move (300ms), upward hop (100ms) and fade start together, with the fade delayed
		// 200ms and lasting 100ms. The 200ms drop follows the hop, so the drop, slide and fade all
		// finish at 300ms.
		AnimatorSet set = new AnimatorSet();
		set.playTogether(transXAnimation, transYUpAnimation, alphaAnimation);
		set.play(transYDownAnimation).after(transYUpAnimation);

		set.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// The temporary view is removed before the handler runs, so the listener never
				// sees the copy still on screen.
				recordingPanel.removeView(editingSticker);
				handler.onAnimationCompleted();
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});

		set.start();

	}
}
