/*
 * Robolectric tests that drive MainActivity through its buttons, seek bar, back key and lifecycle,
 * then check the title, seek bar, play image and the MediaPlayer it made. setUp gives every track
 * a 185000 ms duration and records each newly created player in mp, so assertions always see the
 * current player. Each test calls launch (or builds the activity itself) before any helper, since
 * the helpers read the activity field. tap and wait run the paused main looper in virtual time, so
 * progress checks depend only on how many seconds were idled.
 */
package garratix.rorikanamimi_trial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowArscAssetManager14;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Kept so lifecycle tests can pause, stop, restart and destroy the same instance that launch
     * built.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private MediaPlayer mp;     // the player that MainActivity made last

    @Before
    public void setUp() {
        // The stand-in player decodes no mp3: every track lasts 185 s.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(185000, 0));
        // Fires on every creation, so if MainActivity builds a new player per track, mp moves to
        // the newest one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mp = player);
    }

    private void launch() {
        controller = Robolectric.buildActivity(MainActivity.class);
        // setup runs create, start and resume, so the activity is visible and has loaded its first
        // track.
        activity = controller.setup().get();
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        // idleFor with zero seconds runs only the main-looper work already due, such as tasks the
        // click handler posted.
        wait(0);
    }

    private void wait(int seconds) {
        // Advances the looper clock and runs every task scheduled up to then; wait(3) is expected
        // to move the seek bar three steps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private String title() {
        return ((TextView) activity.findViewById(R.id.trackTitletextView)).getText().toString();
    }

    private SeekBar seekBar() {
        return activity.findViewById(R.id.seekBar1);
    }

    private int playImage() {
        ImageButton btn = activity.findViewById(R.id.imgbtn_play);
        // Compares by the resource id the button's drawable was created from, matched against
        // R.drawable ids.
        return shadowOf(btn.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void launchShowsFirstTrack() {
        launch();
        assertEquals("はじまりの歌", title());
        // 185000 ms from the media info provider gives a max of 185, so the seek bar counts whole
        // seconds.
        assertEquals(185, seekBar().getMax());
        assertEquals(R.drawable.btn_play, playImage());
        assertFalse(mp.isPlaying());
    }

    @Test
    public void playPausesAndResumes() {
        launch();
        tap(R.id.imgbtn_play);
        wait(3);
        assertTrue(mp.isPlaying());
        assertEquals(R.drawable.btn_stop, playImage());
        assertEquals(3, seekBar().getProgress());
        tap(R.id.imgbtn_play);
        assertFalse(mp.isPlaying());
        assertEquals(R.drawable.btn_play, playImage());
        tap(R.id.imgbtn_play);
        assertTrue(mp.isPlaying());
        assertEquals(R.drawable.btn_stop, playImage());
    }

    @Test
    public void nextWaitsWhenStoppedPlaysWhenPlayingAndWraps() {
        launch();
        tap(R.id.imgbtn_next);
        assertEquals("まひるの風", title());
        assertEquals(185, seekBar().getMax());
        assertFalse(mp.isPlaying());
        tap(R.id.imgbtn_play);
        tap(R.id.imgbtn_next);
        assertEquals("よるの帰り道", title());
        assertTrue(mp.isPlaying());
        tap(R.id.imgbtn_next);
        assertEquals("はじまりの歌", title());
    }

    @Test
    public void prevRestartsTrackOrGoesBack() {
        launch();
        tap(R.id.imgbtn_prev);                  // track 1 at 0 s: nothing
        assertEquals("はじまりの歌", title());
        tap(R.id.imgbtn_next);
        tap(R.id.imgbtn_play);
        wait(2);
        tap(R.id.imgbtn_prev);                  // playing past 1 s: back to 0 s
        assertEquals("まひるの風", title());
        // Restarting the track resets both the player position and the seek bar to zero.
        assertEquals(0, mp.getCurrentPosition());
        assertEquals(0, seekBar().getProgress());
        tap(R.id.imgbtn_play);                  // paused at 0 s: previous track
        tap(R.id.imgbtn_prev);
        assertEquals("はじまりの歌", title());
        mp.seekTo(5000);                        // paused, not at 0 s: back to 0 s
        wait(0);
        tap(R.id.imgbtn_prev);
        assertEquals(0, mp.getCurrentPosition());
    }

    @Test
    public void dragSeeksAndLoopWaitsForIt() {
        launch();
        tap(R.id.imgbtn_play);
        tap(R.id.imgbtn_play);
        tap(R.id.imgbtn_play);
        // Calls the activity's listener methods directly, as a user's drag would; during the drag
        // the 2 s wait must leave progress at 42, not overwrite it.
        activity.onStartTrackingTouch(seekBar());
        seekBar().setProgress(42);
        wait(2);
        assertEquals(42, seekBar().getProgress());
        activity.onStopTrackingTouch(seekBar());
        wait(0);
        // Releasing the drag seeks to 42 × 1000 = 42000 ms; one more second of playback then shows
        // 43.
        assertEquals(42000, mp.getCurrentPosition());
        wait(1);
        assertEquals(43, seekBar().getProgress());
    }

    @Test
    public void seekBarFollowsPlaybackWhileOnScreen() {
        launch();
        tap(R.id.imgbtn_play);
        wait(5);
        assertEquals(5, seekBar().getProgress());
        // While stopped, 3 s pass with progress frozen at 5; after resuming plus 1 s it reads 9 (5
        // + 3 + 1), so playback kept running off screen.
        controller.pause().stop();
        wait(3);
        assertEquals(5, seekBar().getProgress());
        controller.restart().resume();
        wait(1);
        assertEquals(9, seekBar().getProgress());
    }

    @Test
    public void trackEndPlaysNextButNotPastLast() {
        launch();
        tap(R.id.imgbtn_next);
        tap(R.id.imgbtn_play);
        // 186 s is past the 185 s duration, so the completion path runs and advances from the
        // second to the third track.
        wait(186);
        assertEquals("よるの帰り道", title());
        assertTrue(mp.isPlaying());
        // A second track end on the last track stops playback instead of wrapping to the first.
        wait(186);
        assertEquals("よるの帰り道", title());
        assertFalse(mp.isPlaying());
        assertEquals(R.drawable.btn_play, playImage());
        tap(R.id.imgbtn_play);                  // one tap plays the last track again
        assertTrue(mp.isPlaying());
    }

    @Test
    public void infoButtonOpensInfoScreen() {
        launch();
        tap(R.id.imgbtn_info);
        // The intent passed to startActivity is replayed to build InfoActivity and check its text.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, intent).setup().get();
        TextView text = info.findViewById(R.id.infoTextView);
        assertEquals(info.getString(R.string.info_text), text.getText().toString());
    }

    private AlertDialog backWhilePlaying() {
        launch();
        tap(R.id.imgbtn_play);
        // A full down/up pair while playing must open the dialog rather than finish.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("選択してください", shadowOf(dialog).getTitle().toString());
        assertFalse(activity.isFinishing());    // the dialog waits for the user's choice
        return dialog;
    }

    @Test
    public void backKeyFinishesOrAsks() {
        launch();
        // When nothing is playing, the back key is consumed and the activity finishes at once.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(activity.isFinishing());

        // Each backWhilePlaying call launches a fresh activity, replacing activity and mp.
        backWhilePlaying().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs whatever the dialog's click handler posted before checking the result.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());

        backWhilePlaying().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        // The negative choice moves the task to the back and leaves the player running.
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertTrue(mp.isPlaying());
    }

    @Test
    public void unreadableMp3ClosesScreen() {
        // Maps every file-descriptor data source to one key, so the registered IOException hits
        // whichever asset MainActivity opens for playback.
        DataSource.setFileDescriptorTransform((fd, offset) -> "mp3");
        ShadowMediaPlayer.addException(DataSource.toDataSource("mp3"), new IOException());
        launch();
        assertEquals("mp3ファイルの読込に失敗しました", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    /** An AssetManager that can open no asset, as when tracklist.txt is missing. */
    @Implements(AssetManager.class)
    public static class NoAssets extends ShadowArscAssetManager14 {
        @Implementation
        protected static long nativeOpenAsset(long ptr, String name, int mode) throws FileNotFoundException {
            throw new FileNotFoundException(name);
        }
    }

    @Test
    @Config(shadows = NoAssets.class)
    public void unreadableTrackListClosesScreen() {
        // Only create runs, so the failed load is observed from onCreate alone.
        activity = Robolectric.buildActivity(MainActivity.class).create().get();
        assertEquals("トラックリストファイルの読込に失敗しました", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        // A TrackList built afterwards on the same activity also reports the failure through its
        // flag.
        assertTrue(new TrackList(activity).getErrFlg());
    }

    @Test
    public void trackListGivesTimeAndNumberText() throws IOException {
        launch();
        TrackList tl = new TrackList(activity);
        // Position 65000 ms gives "01:05"; duration 185 s = 3 × 60 + 5 gives "03:05".
        mp.seekTo(65000);
        wait(0);
        assertEquals("03:05", tl.getTrackTime(mp));
        assertEquals("01:05", tl.getPlayingTime(mp));
        // Takes seconds: 6000 s is 100 minutes, shown without capping minutes to two digits.
        assertEquals("100:00", tl.transPlayTime(6000));
        // true pads to two digits ("01"), false does not ("1"); 12 already has two.
        assertEquals("01", tl.getCurrentNumString(true));
        assertEquals("1", tl.getCurrentNumString(false));
        tl.setCurrentNum(12);
        assertEquals("12", tl.getCurrentNumString(true));
    }

    @Test
    public void destroyReleasesPlayer() {
        launch();
        tap(R.id.imgbtn_play);
        controller.pause().stop().destroy();
        // Destroying the activity releases the player into the END state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
        // Both taps after destroy make the test fail if either handler throws on the released
        // player.
        tap(R.id.imgbtn_play);
        tap(R.id.imgbtn_prev);
    }
}
