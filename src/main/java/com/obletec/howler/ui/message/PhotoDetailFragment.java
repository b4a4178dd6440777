/*
 * Shows a swipeable viewer of photo messages with the sender's name, avatar, date and an optional
 * audio control laid over it. onCreate reads the starting message from the arguments.
 * onActivityCreated loads the photo messages for the same recipient, hands them to the inner pager
 * adapter, wires the listeners and jumps to the starting page. Scrolling keeps the overlay in step
 * with the page nearest the centre, but currentMessage changes only when the pager comes to rest,
 * and the settled page is then told it has focus. Taps, playback, image loads and full-screen
 * changes are forwarded to the host activity's current state, so the host must be a
 * MessageActivity.
 */
package com.obletec.howler.ui.message;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.inject.Inject;
import com.obletec.howler.R;
import com.obletec.howler.auth.Session;
import com.obletec.howler.message.Message;
import com.obletec.howler.message.MessageManager;
import com.obletec.howler.message.PhotoMessage;
import com.obletec.howler.ui.widget.PlayButtonIcon;
import com.obletec.howler.util.FileUtils;
import com.obletec.howler.util.ScreenUtils;
import com.obletec.howler.util.TimeUtils;
import com.squareup.picasso.Picasso;

import java.util.List;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

public class PhotoDetailFragment extends RoboFragment implements PhotoDetailPageFragment.OnImageLoadedHandler {

    public static final String TAG = "PhotoDetailFragment";
    /**
     * Argument key: newInstance stores the starting message under it and onCreate reads it back.
     */
    public static final String MESSAGE = "message";

    @Inject
    MessageManager messageManager;

    @Inject
    Session session;
    @InjectView(R.id.image_view_pager)
    ViewPager imageViewPager;
    @InjectView(R.id.message_date_text_view)
    TextView messageDateTextView;
    @InjectView(R.id.sender_avatar_image_view)
    ImageView senderAvatarImageView;
    @InjectView(R.id.sender_name_text_view)
    TextView senderNameTextView;
    @InjectView(R.id.play_button)
    FrameLayout playButton;
    @InjectView(R.id.message_progress_bar)
    ProgressBar messageProgressBar;
    @InjectView(R.id.message_duration_text_view)
    TextView messageDurationView;
    @InjectView(R.id.play_button_icon)
    PlayButtonIcon playButtonIcon;
    @InjectView(R.id.done_button)
    ImageButton doneButton;
    @InjectView(R.id.control_bg)
    View controlBackgroundView;
    @InjectView(R.id.info_layout)
    View infoLayout;
    /**
     * The message that playback and onImageLoaded act on. It is set from the arguments, when the
     * pager settles, or through setCurrentMessage.
     */
    private PhotoMessage currentMessage;
    private boolean isFullScreen = false;
    private ImagePageAdapter imagePageAdapter;

    public PhotoDetailFragment() {
    }

    /**
     * Use this rather than the bare constructor, because onCreate reads the message from the
     * arguments set here.
     */
    public static PhotoDetailFragment newInstance(PhotoMessage message) {
        PhotoDetailFragment fragment = new PhotoDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(MESSAGE, message);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentMessage = (PhotoMessage) getArguments().getSerializable(MESSAGE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_photo_detail, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The order of this list becomes the page order. setCurrentMessage later finds the
        // starting page in it with indexOf, so the match depends on Message.equals.
        List<Message> photoMessageList = messageManager.getMessages(currentMessage.getTo(), null, "photo");

        // Passing the manager that holds this fragment, not a child manager, puts the page
        // fragments beside this fragment, which is why onDetach removes them from the activity's
        // manager.
        imagePageAdapter = new ImagePageAdapter(getFragmentManager(), photoMessageList);
        imageViewPager.setAdapter(imagePageAdapter);
        imageViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Picks the page covering more of the screen. For example, position 2 with offset
                // 0.6 rounds to 3, so the overlay switches to the next message once a swipe passes
                // halfway. This runs on every scroll frame.
                int finalPosition = Math.round(position + positionOffset);
                Message newMessage = imagePageAdapter.getMessage(finalPosition);
                updateMessageDetail((PhotoMessage) newMessage);
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                ActivityState currentState = getMessageActivityCurrentState();
                switch (state) {
                    case ViewPager.SCROLL_STATE_SETTLING:
                        break;
                    case ViewPager.SCROLL_STATE_DRAGGING:
                        currentState.onImageViewPagerDragging();
                        break;
                    case ViewPager.SCROLL_STATE_IDLE:
                        // currentMessage is committed only here, once scrolling has stopped, so
                        // play clicks and image-load checks refer to the settled page and not a
                        // half-shown one.
                        int position = imageViewPager.getCurrentItem();
                        currentMessage = (PhotoMessage) imagePageAdapter.getMessage(position);
                        Log.d(TAG, "Focus to position " + position + " message " + currentMessage.getEntityId());
                        // The page is looked up in the adapter's own registry, which
                        // instantiateItem fills, because FragmentStatePagerAdapter offers no
                        // lookup by position.
                        PhotoDetailPageFragment pageFragment = imagePageAdapter.getRegisteredFragment(position);
                        pageFragment.onFocus();
                        break;
                }
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        // The touch listener feeds every event to the detector but returns false, so the pager
        // still receives and handles swipes itself.
        final GestureDetector tapGestureDetector = new GestureDetector(getActivity(), new ViewPagerTapGestureListener());
        imageViewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                tapGestureDetector.onTouchEvent(event);
                return false;
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // During a drag the overlay may already show a neighbour, but playback targets
                // currentMessage, which changes only when the pager settles.
                MessageActivity messageActivity = (MessageActivity) getActivity();
                messageActivity.getCurrentState().onPlayButtonClick(currentMessage);
            }
        });

        // Jumps to the starting page without animation and fills the overlay for it. The adapter
        // must exist before this call.
        setCurrentMessage(currentMessage, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Remove the page fragments left in the activity's fragment manager
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        // This can run after the activity has saved its state, where commit() would throw
        // IllegalStateException. commitAllowingStateLoss avoids that.
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        List<Fragment> fragmentList = fragmentManager.getFragments();
        for (Fragment fragment : fragmentList) {
            if (fragment instanceof PhotoDetailPageFragment) {
                fragmentTransaction.remove(fragment);
            }
        }
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Needs the adapter created in onActivityCreated. The page index comes from indexOfMessage,
     * which is -1 for a message not in the list.
     */
    public void setCurrentMessage(PhotoMessage message, boolean smoothScroll) {
        currentMessage = message;
        int currentIndex = imagePageAdapter.indexOfMessage(message);
        imageViewPager.setCurrentItem(currentIndex, smoothScroll);
        updateMessageDetail(message);
    }

    private void updateMessageDetail(PhotoMessage message) {
        String url = FileUtils.generateSmallPhoto(message.getSenderUser().getAvatarURL());
        // Adds the session's access token to the small avatar URL as a query parameter, giving
        // "<url>?access_token=<token>".
        String senderAvatarUrl = String.format("%s?access_token=%s", url, session.getAccessToken());
        senderNameTextView.setText(message.getSenderUser().getName());
        messageDateTextView.setText(TimeUtils.timeStampToDateFormat(message.getCreatedTime()));
        Picasso.with(getActivity()).load(senderAvatarUrl).fit().placeholder(R.drawable.default_photo).into(senderAvatarImageView);

        // With audio, the progress bar's maximum is the duration in milliseconds, so
        // updateMessageProgress can scale a fraction into it.
        if (message.hasAudio()) {
            messageDurationView.setVisibility(View.VISIBLE);
            messageDurationView.setText(TimeUtils.milliSecondsToDurationTimeFormat(message.getDuration().longValue()));
            playButton.setVisibility(View.VISIBLE);
            messageProgressBar.setVisibility(View.VISIBLE);
            messageProgressBar.setMax(message.getDuration().intValue());
        } else {
            messageDurationView.setVisibility(View.GONE);
            messageProgressBar.setVisibility(View.GONE);
            // INVISIBLE keeps the play button's space in the layout, while the duration text and
            // progress bar collapse with GONE.
            playButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onImageLoaded(PhotoMessage message) {
        // The pager also loads neighbouring pages. Loads for messages other than the current one
        // are ignored, so only the visible image reaches the activity state.
        if (currentMessage.equals(message)) {
            Log.d(TAG, "Image " + message.getEntityId() + " loaded");
            ActivityState currentState = getMessageActivityCurrentState();
            currentState.onImageLoaded(message);
        }
    }

    private ActivityState getMessageActivityCurrentState() {
        MessageActivity messageActivity = (MessageActivity) getActivity();
        return messageActivity.getCurrentState();
    }

    /**
     * progress is a fraction of the playback. For example, a maximum of 5000 with 0.25 sets 1250.
     * The null check skips calls made before the views are injected.
     */
    public void updateMessageProgress(float progress) {
        if (messageProgressBar != null) {
            messageProgressBar.setProgress((int) (messageProgressBar.getMax() * progress));
        }
    }

    /**
     * Hiding slides the info block, the play button and the done button down by 200dp, staggered
     * by 0, 50 and 100 ms, while the backdrop fades out. Showing returns them to translation 0 and
     * alpha 1. The animations run asynchronously, so the flag flips at once, and the activity
     * state is notified in both directions.
     */
    public void setFullScreen(boolean isFullScreen) {
        if (isFullScreen) {
            controlBackgroundView.animate().alpha(0).setDuration(300);
            float offsetY = ScreenUtils.dp2px(getActivity(), 200);
            infoLayout.animate()
                    .translationY(offsetY)
                    .setInterpolator(new DecelerateInterpolator())
                    .setDuration(300);
            playButton.animate()
                    .translationY(offsetY)
                    .setInterpolator(new DecelerateInterpolator())
                    .setDuration(300)
                    .setStartDelay(50);
            doneButton.animate()
                    .translationY(offsetY)
                    .setInterpolator(new DecelerateInterpolator())
                    .setDuration(300)
                    .setStartDelay(100);
            this.isFullScreen = true;
        } else {
            controlBackgroundView.animate().alpha(1).setDuration(300);
            infoLayout.animate()
                    .translationY(0)
                    .setInterpolator(new DecelerateInterpolator())
                    .setDuration(300);
            playButton.animate()
                    .translationY(0)
                    .setInterpolator(new DecelerateInterpolator())
                    .setDuration(300)
                    .setStartDelay(50);
            doneButton.animate()
                    .translationY(0)
                    .setInterpolator(new DecelerateInterpolator())
                    .setDuration(300)
                    .setStartDelay(100);
            this.isFullScreen = false;
        }
        getMessageActivityCurrentState().onImageViewerToggleFullScreen();
    }

    /**
     * Each tap on the pager comes through here, so repeated taps alternate between hiding and
     * showing the controls.
     */
    public void toggleFullScreen() {
        setFullScreen(!isFullScreen);
    }

    public void setControlState(boolean isPlaying) {
        playButtonIcon.doAnimate(!isPlaying);
    }

    /**
     * Returning true has no effect on dispatch, because the pager's touch listener ignores the
     * detector's result.
     */
    private class ViewPagerTapGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            toggleFullScreen();
            return true;
        }
    }

    /**
     * Pages a fixed list of messages. FragmentStatePagerAdapter destroys and recreates page
     * fragments as they leave and enter range, so it keeps a position-to-fragment map of the pages
     * currently alive.
     */
    private class ImagePageAdapter extends FragmentStatePagerAdapter {

        private final List<Message> messageList;
        private final SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

        public ImagePageAdapter(FragmentManager fm, List<Message> messageList) {
            super(fm);
            this.messageList = messageList;
        }

        @Override
        public Fragment getItem(int position) {
            // Each newly built page reports image loads back to this fragment, which filters them
            // against currentMessage.
            PhotoDetailPageFragment fragment = PhotoDetailPageFragment.newInstance(messageList.get(position));
            fragment.setOnImageLoadedHandler(PhotoDetailFragment.this);
            return fragment;
        }

        @Override
        public int getCount() {
            return messageList.size();
        }

        /**
         * Returns -1 when the message is absent, using the message's equals method.
         */
        public int indexOfMessage(Message message) {
            return messageList.indexOf(message);
        }

        public Message getMessage(int position) {
            return messageList.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            // The fragment is recorded after super creates or restores it. destroyItem removes the
            // entry before super runs, so the map holds only live pages.
            registeredFragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        /**
         * Returns null for a position whose page is not currently alive.
         */
        public PhotoDetailPageFragment getRegisteredFragment(int position) {
            return (PhotoDetailPageFragment) registeredFragments.get(position);
        }
    }

}
