package com.valmedex.actionvideo;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.ExpandableListView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.torletro.cesar.effects.Effect;
import com.torletro.service.VideoConverterService;
import com.valmedex.actionvideo.fcm.FcmFirebaseMessagingService;
import com.valmedex.actionvideo.network.NetworkManager;
import com.valmedex.actionvideo.page.StorageLocation;
import com.valmedex.actionvideo.page.produce.ProduceActivity;
import com.valmedex.actionvideo.timeline.MediaClip;
import com.valmedex.actionvideo.timeline.Timeline;
import com.valmedex.actionvideo.util.BillingManager;
import com.valmedex.actionvideo.widget.RewardedAdDialog;
import com.valmedex.actionvideo.widget.TitleTextInputDialog;
import com.valmedex.actionvideo.timeline.FileClip;
import com.valmedex.actionvideo.timeline.MediaClip2;
import com.valmedex.actionvideo.timeline.SpeedSegment;
import com.valmedex.actionvideo.timeline.TextOverlay;
import com.valmedex.actionvideo.timeline.TimelineClip;
import com.valmedex.actionvideo.network.api.StatusTask;
import com.valmedex.actionvideo.page.editor.EditorActivity;
import com.valmedex.actionvideo.page.launcher.LauncherActivity;
import com.valmedex.actionvideo.page.notice.NoticeActivity;
import com.valmedex.actionvideo.page.splash.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.IntFunction;
import java.util.function.Supplier;

import slow.actionvideo.slowmotion.R;
import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command, not a test: it does the host's part under Robolectric. It launches
 * SplashActivity as the home screen's launcher would (with -DfromNotification=true as a tapped
 * notification would, ending on the notices), lets its tasks finish and follows it to the home page.
 * From there it walks as a user would: edit, the picker over the clips that the run puts in the
 * media store, sorting, a preview, picking one for the editor; in the editor it plays the clip,
 * applies each panel (trim, colour, audio with a song, a title, a speed segment) and plays the
 * result, then produces it (1080p asks for the upgrade, which ends unpaid; 720p with the
 * watermark) and opens "My videos"; then settings, the feedback form, its preview and Send. The
 * host cannot decode or draw video, so the preview is a blank rectangle: the walk prints where the
 * player and seek bar are, what each Apply changed and the produced file. It writes a screenshot of each screen to target/screens/ and prints which
 * page is open. The app talks to the stand-in server (stubs/standin), started here with a few
 * notices; the media store stand-in is registered as TestMediaStore does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp", shadows = {StartExample.PictureReader.class, MediaShadows.Scanner.class,
        MediaShadows.SurfaceInputCodec.class, MediaShadows.Gpu.class, MediaShadows.Egl.class, MediaShadows.EglTime.class})
public class StartExample {
    private static final File SCREENS = new File("target/screens");
    private static StandInServer server;
    private static TestMediaStore store;
    private static int step;

    /**
     * The stand-in server of this run, started once, with the app pointed at it: NetworkManager
     * reads the address when it loads, or, when a page loaded it earlier, is set to it as init does.
     */
    public static synchronized StandInServer server() throws IOException {
        if (server == null) {
            server = new StandInServer(0, null);
            System.setProperty("actionvideo.init_domain", server.url());
            System.setProperty("actionvideo.feedback.url", server.url() + "/feedback");
            NetworkManager.setUriDomain(server.url(), server.url());
        }
        return server;
    }

    /**
     * Runs the main looper until the network queue is done with the tasks that pages of earlier
     * tests in this JVM left in it. Robolectric drops the main looper's messages when a test
     * ends, so a task that finished just then never hands on to the next one and the queue
     * stands still (only under the test host): then it is handed on here.
     */
    public static void drainNetwork() throws Exception {
        drainNetwork(NetworkManager.getInstance());
    }

    public static void drainNetwork(NetworkManager net) throws Exception {
        Field state = NetworkManager.class.getDeclaredField("state");
        Field executor = NetworkManager.class.getDeclaredField("executor");
        Method runNext = NetworkManager.class.getDeclaredMethod("runNext");
        state.setAccessible(true);
        executor.setAccessible(true);
        runNext.setAccessible(true);
        ThreadPoolExecutor worker = (ThreadPoolExecutor) executor.get(net);
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; ) {
            long done = worker.getCompletedTaskCount();
            boolean idle = worker.getActiveCount() == 0 && worker.getQueue().isEmpty();
            waitFor(() -> false, 0);
            if (state.getInt(net) == NetworkManager.State.IDLE) {
                return;
            } else if (idle && worker.getActiveCount() == 0 && worker.getQueue().isEmpty() && worker.getCompletedTaskCount() == done) {
                runNext.invoke(net);
            }
        }
    }

    /** Forgets the notice status that StatusTask keeps for the process, as a restart of the app does. */
    public static void forgetStatus() throws Exception {
        Field cached = StatusTask.class.getDeclaredField("cachedStatus");
        cached.setAccessible(true);
        cached.set(null, null);
    }

    /** The platform's own getBitmap: Robolectric's answers a blank 100x100 picture instead. */
    @Implements(MediaStore.Images.Media.class)
    public static class PictureReader {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    @Test
    public void start() throws Exception {
        for (int i = 1; i <= 3; i++) {
            server().addNotice("Notice " + i, "What notice " + i + " tells.", "Rate us",
                    "market://details?id=slow.actionvideo.slowmotion");
        }
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (Boolean.getBoolean("fromNotification")) {
            intent.putExtra("INTENT_FROM_NOTIFICATION", true);
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // This host has no video encoder, so the app's test transcodes (EncodeCapabilityDetector)
        // fail here: the run stands for a device on which they passed for 720p and 1080p.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("support720encode", true).putBoolean("support1080encode", true).commit();
        Activity splash = show(Robolectric.buildActivity(SplashActivity.class, intent).setup().get(), "start-up tasks");
        Activity home = nextPage(splash, 5000);
        waitFor(() -> false, 1000);
        show(home, home instanceof NoticeActivity ? "opened from the notification" : "banner, buttons, notice badge");
        if (home instanceof LauncherActivity) {
            EditorActivity editor = pickAClip(home);
            editPanels(editor);
            addTitle(editor);
            speed(editor);
            produce(editor, home);
            sendFeedback(home);
            pushMessage();
        }
    }

    /** Issue 5: edit opens the picker on the clips of res/raw, copied to the device's DCIM/Clips. */
    private static EditorActivity pickAClip(Activity home) throws Exception {
        store = TestMediaStore.install(); // the device's decoders, and its encoders:
        MediaShadows.encoder("OMX.test.avc.encoder", MediaFormat.createVideoFormat(TestMediaStore.VIDEO, 1920, 1088));
        MediaShadows.encoder("OMX.test.aac.encoder", MediaFormat.createAudioFormat(TestMediaStore.AUDIO, 48000, 2));
        File clips = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Clips");
        clips.mkdirs();
        // The clips of res/raw (H.264, 1 s each) and one of 6 s that the user shot, whose bytes are a
        // stand-in: what the decoders read from each is seeded (MediaShadows.seedClip).
        String[] names = {"fhd60.mp4", "testfhd.mp4", "testuhd.mp4", "ride.mp4"};
        int[][] sizes = {{1920, 1080, 1}, {1920, 1080, 1}, {3840, 2160, 1}, {1280, 720, 6}};
        MediaShadows.playback();
        for (int i = 0; i < names.length; i++) {
            File clip = new File(clips, names[i]);
            if (i < 3) {
                Files.copy(Paths.get("src/main/res/raw", names[i]), clip.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } else {
                Files.write(clip.toPath(), new byte[8000]);
            }
            clip.setLastModified(System.currentTimeMillis() - 60000L * i); // taken a minute apart
            MediaShadows.seedClip(clip.getPath(), sizes[i][0], sizes[i][1], 30, sizes[i][2] * 1000000L, (short) 1000);
            TestMediaStore.metadata(clip, sizes[i][0], sizes[i][1], sizes[i][2] * 1000L);
        }
        store.addFolder(clips);

        tap(home.findViewById(R.id.launcherEditButton));
        allow(home);
        Activity picker = nextPage(home, 1000);
        RecyclerView list = picker.findViewById(R.id.RecyclerViewMedia);
        waitFor(() -> list.getChildCount() == 1, 5000);
        show(picker, "the folders");
        tap(list.getChildAt(0));
        waitFor(() -> list.getChildCount() == names.length, 5000);
        show(picker, "the clips of DCIM/Clips, newest first");
        shadowOf(picker).clickMenuItem(R.id.mediaPickerMenuSort);
        View sort = shadowOf(picker.getApplication()).getLatestPopupWindow().getContentView();
        tap(sort.findViewById(R.id.by_file_size));
        show(picker, "sort options: by file size");
        shadowOf(picker.getApplication()).getLatestPopupWindow().dismiss(); // a tap outside it
        waitFor(() -> false, 1000);
        show(picker, "the clips, largest first");

        IntFunction<View> row = position -> list.findViewHolderForAdapterPosition(position).itemView;
        tap(row.apply(0));
        System.out.println("refused: " + ShadowToast.getTextOfLatestToast());
        tap(row.apply(1)); // selects
        tap(row.apply(1).findViewById(R.id.mediaItemPlay));
        waitFor(() -> false, 1500);
        show(picker, "preview in the corner");
        tap(row.apply(1)); // picks
        EditorActivity editor = (EditorActivity) nextPage(picker, 1000);
        show(editor, "picked: " + editor.getIntent().getParcelableExtra("editor.picked_media_item"));
        play(editor, "the picked clip");
        return editor;
    }

    /** Plays the editor's preview to its end, printing where the player and the seek bar are. */
    private static void play(EditorActivity editor, String what) throws Exception {
        SeekBar bar = editor.findViewById(R.id.mainPanelMovieSeekBar);
        Supplier<String> at = () -> String.format("player at %.2f s of %.2f s", editor.getCurrentPosition() / 1e6,
                editor.getDuration() / 1e6) + (bar == null || !bar.isShown() ? "" : ", seek bar at " + bar.getProgress() + "/" + bar.getMax());
        // The user plays once the preview shows the movie that the last change prepared.
        AtomicBoolean preparing = ReflectionHelpers.getField(ReflectionHelpers.getField(editor, "player"), "busy");
        waitFor(() -> !preparing.get(), 10000);
        if (bar != null && editor.getCurrentPosition() >= editor.getDuration()) {
            touch(bar, 0f); // back to the start
        }
        tap(((ViewSwitcher) editor.findViewById(R.id.editorPlayPauseSwitcher)).getCurrentView());
        waitFor(() -> editor.getCurrentPosition() > editor.getDuration() / 2, 30000);
        System.out.println("playing " + what + ": " + at.get());
        waitFor(() -> !editor.isPlaying(), 30000);
        show(editor, what + " played: " + at.get());
    }

    /** Issue 13: each panel opens from the main panel; its Apply changes the project, and the preview plays the change. */
    private static void editPanels(EditorActivity editor) throws Exception {
        panel(editor, R.id.mainPanelTrimButton, "trim");
        View strip = editor.findViewById(R.id.trimPanelClipArea);
        touch(strip, 1 / 6f);
        tap(editor.findViewById(R.id.trimPanelMarkInButton));
        touch(strip, 5 / 6f);
        tap(editor.findViewById(R.id.trimPanelMarkOutButton));
        show(editor, "trim: marked in at 1 s, out at 5 s");
        apply(editor);
        MediaClip2 clip = (MediaClip2) editor.getProject().getClip(0, 0).clip;
        System.out.printf("trim applied: the clip plays from %.2f s to %.2f s of its %.2f s%n",
                clip.inTimeUs / 1e6, clip.outTimeUs / 1e6, clip.originalDurationUs / 1e6);
        play(editor, "the trimmed clip");

        panel(editor, R.id.mainPanelCaButton, "colour adjust");
        touch(editor.findViewById(R.id.colorAdjustPanelBrightnessSeekBar), 0.8f);
        touch(editor.findViewById(R.id.colorAdjustPanelSaturationSeekBar), 0.2f);
        show(editor, "colour adjust: brighter, less saturated");
        apply(editor);
        StringBuilder values = new StringBuilder("colour adjust applied: the clip's ColorAdj has");
        Effect adjust = ((MediaClip2) editor.getProject().getClip(0, 0).clip).colorAdjustment.effect;
        for (String name : new String[]{"Brightness", "Contrast", "Saturation"}) {
            values.append(' ').append(name).append('=').append(Array.get(ReflectionHelpers.getField(
                    adjust.getParameter("IDS_Co_Param_" + name + "_Name"), "value"), 0));
        }
        System.out.println(values);
        play(editor, "the adjusted clip");

        // The user has a song on the device, 8 s long, whose sound the decoders read as seeded.
        File song = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "song.m4a");
        song.getParentFile().mkdirs();
        Files.write(song.toPath(), new byte[3000]);
        MediaShadows.seedClip(song.getPath(), 0, 0, 0, 8000000L, (short) 3000);
        TestMediaStore.metadata(song, 0, 0, 8000);
        store.addFolder(song.getParentFile());
        panel(editor, R.id.mainPanelAudioButton, "audio");
        press(editor.findViewById(R.id.audioPanelBackgroundMusicSwitch));
        Activity music = nextPage(editor, 1000);
        RecyclerView songs = music.findViewById(R.id.RecyclerViewMedia);
        waitFor(() -> songs.getChildCount() > 0, 5000);
        show(music, "the music picker: the folders");
        tap(songs.getChildAt(0));
        waitFor(() -> songs.getChildAt(0).findViewById(R.id.mediaItemMain) != null, 5000);
        tap(songs.getChildAt(0).findViewById(R.id.mediaItemMain));
        show(music, "the music picker, the song selected with its trim");
        tap(songs.getChildAt(0).findViewById(R.id.mediaPickerAudioAddButton));
        shadowOf(editor).receiveResult(music.getIntent(), shadowOf(music).getResultCode(), shadowOf(music).getResultIntent());
        press(editor.findViewById(R.id.audioPanelFadeInSwitch));
        press(editor.findViewById(R.id.audioPanelFadeOutSwitch));
        show(editor, "audio: the song, faded in and out");
        apply(editor);
        TimelineClip bgm = editor.getProject().getClip(2, 0);
        System.out.printf("audio applied: track 2 plays %s from 0 to %.2f s, fades %.2f s in and %.2f s out%n",
                ((FileClip) bgm.clip).filePath, bgm.endUs / 1e6, bgm.fadeInDurationUs / 1e6, bgm.fadeOutDurationUs / 1e6);
        play(editor, "the clip with the song");
    }

    /**
     * Issue 14: a title added at the play head, its text edited through a tap on its box in the
     * preview; the preview plays it.
     */
    private static void addTitle(EditorActivity editor) throws Exception {
        touch(editor.findViewById(R.id.mainPanelMovieSeekBar), 0f); // the title goes at the play head: the start
        panel(editor, R.id.mainPanelTitleButton, "title");
        RecyclerView library = editor.findViewById(R.id.titleLibraryRecyclerView);
        tap(library.getChildAt(1)); // the plain title
        show(editor, "a title added at the play head");
        // The added title is selected: its box shows over the preview. A tap on the box's content opens the text input.
        View content = editor.findViewById(R.id.resizeable_title_view).findViewById(R.id.view_auto_resize);
        int[] at = new int[2];
        content.getLocationInWindow(at);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(0, 0, action, at[0] + content.getWidth() / 2f, at[1] + content.getHeight() / 2f, 0);
            editor.getWindow().getDecorView().dispatchTouchEvent(event);
            event.recycle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        View input = ((DialogFragment) editor.getFragmentManager().findFragmentByTag(TitleTextInputDialog.class.getName())).getView();
        ((TextView) input.findViewById(R.id.titleControllerInputText)).setText("My ride");
        show(editor, "the title's text typed in");
        tap(input.findViewById(R.id.titleControllerTextConfirm));
        apply(editor);
        TimelineClip unit = editor.getProject().getClip(1, 0);
        System.out.printf("title applied: track 1 shows \"%s\" from %.2f s to %.2f s%n",
                ((TextOverlay) unit.clip).text, unit.beginUs / 1e6, unit.endUs / 1e6);
        play(editor, "the clip with its title");
    }

    /** Issue 15: a slow-motion segment played twice, the second time reversed; the preview plays it. */
    private static void speed(EditorActivity editor) throws Exception {
        // The system binds the app's converter service (declared in the manifest) when the panel asks.
        VideoConverterService converter = Robolectric.buildService(VideoConverterService.class).create().get();
        shadowOf(editor.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(editor, VideoConverterService.class), converter.onBind(null));
        panel(editor, R.id.mainPanelAxButton, "speed");
        // A device's decoder gives the reverse whole frames (NV12) to draw into the encoder's surface,
        // and its AAC encoder (made by type) takes the decoded sound.
        MediaClip2 clip = editor.getCurrentClip();
        ShadowMediaCodec.addDecoder(TestMediaStore.VIDEO, new ShadowMediaCodec.CodecConfig(MediaShadows.VIDEO_SAMPLE,
                clip.getWidth() * clip.getHeight() * 3 / 2, (in, out) -> out.put(in).position(out.limit())));
        ShadowMediaCodec.addEncoder(TestMediaStore.AUDIO, new ShadowMediaCodec.CodecConfig(MediaShadows.AUDIO_SAMPLE,
                MediaShadows.AUDIO_SAMPLE, (in, out) -> out.put(in)));
        tap(editor.findViewById(R.id.actionPanelAddButton));
        tap(((RadioGroup) editor.findViewById(R.id.actionPanelSpeedGroup)).getChildAt(1)); // 0.5x
        tap(((RadioGroup) editor.findViewById(R.id.actionPanelPlaysGroup)).getChildAt(1)); // two plays
        tap(editor.findViewById(R.id.actionPanelReplaySwitch)); // the replay reversed
        SpeedSegment edited = editor.getCurrentClip().timeShifts.get(0);
        waitFor(() -> edited.reverseVideoPath != null || !edited.replayWithReverse, 30000); // the converter's reverse
        ShadowMediaCodec.addDecoder(TestMediaStore.VIDEO, new ShadowMediaCodec.CodecConfig(MediaShadows.VIDEO_SAMPLE,
                MediaShadows.VIDEO_SAMPLE, (in, out) -> out.put(in))); // the player's again (MediaShadows.playback)
        if (edited.reverseVideoPath != null) { // what the decoders read from the reversed file (the muxer's is a stand-in)
            MediaShadows.seedClip(edited.reverseVideoPath, clip.getWidth(), clip.getHeight(), 30, edited.outTimeUs - edited.inTimeUs, (short) 1000);
        }
        show(editor, "speed: a segment at half speed, replayed reversed" + (edited.replayWithReverse ? ""
                : " (refused: " + ShadowToast.getTextOfLatestToast() + ")"));
        apply(editor);
        SpeedSegment segment = ((MediaClip2) editor.getProject().getClip(0, 0).clip).timeShifts.get(0);
        System.out.printf("speed applied: %.2f s to %.2f s at %sx, %d plays, replayed reversed: %s (%s), the movie %.2f s%n",
                segment.inTimeUs / 1e6, segment.outTimeUs / 1e6, segment.speed, segment.plays,
                segment.replayWithReverse, segment.reverseVideoPath, editor.getDuration() / 1e6);
        play(editor, "the clip with its speed segment");
    }

    /**
     * Issues 16 and 12: the Produce menu; 1080p without the upgrade asks for the purchase, which
     * ends unpaid; the export at 720p with the watermark; then "My videos" lists the file.
     */
    private static void produce(EditorActivity editor, Activity home) throws Exception {
        File folder = StorageLocation.PRIMARY_EXTERNAL_STORAGE.getDirectory();
        ShadowStatFs.registerStats(folder, 1 << 20, 1 << 20, 1 << 20); // 4 GiB free
        shadowOf(editor).clickMenuItem(R.id.editorMenuProduce);
        ProduceActivity page = (ProduceActivity) show(nextPage(editor, 1000), "the export page");
        tap(page.findViewById(R.id.produce_profile_1080p));
        tap(page.findViewById(R.id.btn_export_to_gallery));
        View offer = ((DialogFragment) page.getFragmentManager().findFragmentByTag("InAppPurchaseDialog")).getView();
        show(page, "1080p: the upgrade offer");
        tap(offer.findViewById(R.id.purchaseBtn));
        System.out.println("the purchase ended " + (BillingManager.isUpgraded() ? "paid" : "unpaid"));
        tap(offer.findViewById(R.id.refuseTextView));
        View ad = ((DialogFragment) page.getFragmentManager().findFragmentByTag(RewardedAdDialog.TAG)).getView();
        show(page, "the rewarded ad offer");
        tap(ad.findViewById(R.id.refuseTextView));
        tap(page.findViewById(R.id.produce_profile_720p));
        tap(page.findViewById(R.id.btn_export_to_gallery));
        waitFor(() -> !ReflectionHelpers.<Map<?, ?>>getField(page, "producedResults").isEmpty() || alertMessage() != null, 300000);
        File movie = ReflectionHelpers.getField(page, "outputFile");
        Timeline project = ReflectionHelpers.getField(page, "movieProject");
        System.out.printf("the project produced: the title \"%s\", the speed segment at %sx, watermark %s%n",
                ((TextOverlay) project.getClip(1, 0).clip).text, ((MediaClip2) project.getClip(0, 0).clip).timeShifts.get(0).speed,
                ((MediaClip) project.getClip(4, 0).clip).getPath());
        show(page, "produced: " + movie + " (" + movie.length() + " bytes)"
                + (alertMessage() == null ? "" : ", " + alertMessage().replace('\n', ' ')));

        page.onBackPressed();
        tap(home.findViewById(R.id.launcherVideosButton));
        Activity launcher = home;
        Activity videos = nextPage(launcher, 1000);
        waitFor(() -> false, 2000);
        show(videos, "My videos");
    }

    /** Opens a panel from the main panel's button, closing the help that it shows the first time. */
    private static void panel(EditorActivity editor, int button, String what) throws Exception {
        tap(editor.findViewById(button));
        Dialog help = ShadowDialog.getLatestDialog();
        show(editor, what + " panel" + (help != null && help.isShowing() ? ", with its help" : ""));
        if (help != null && help.isShowing()) {
            help.dismiss();
        }
    }

    /** The panel's Apply in the toolbar. */
    private static void apply(Activity editor) throws InterruptedException {
        shadowOf(editor).clickMenuItem(R.id.editorMenuApply);
        waitFor(() -> false, 600);
    }

    /** A user's touch on a view, at a fraction of its inner width. */
    static void touch(View view, float fraction) {
        float x = view.getPaddingLeft() + fraction * (view.getWidth() - view.getPaddingLeft() - view.getPaddingRight());
        float y = view.getHeight() / 2f;
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /** A user's press on a switch that acts on its touch. */
    static void press(View view) {
        touch(view, 0.5f);
    }

    /** Issue 7: settings, the feedback form with a picture from the gallery, its preview, Send. */
    private static void sendFeedback(Activity home) throws Exception {
        tap(home.findViewById(R.id.launcherSettingButton));
        Activity notices = nextPage(home, 1000);
        ExpandableListView list = notices.findViewById(R.id.noticeExpandableListView);
        waitFor(() -> list.getChildCount() > 0, 5000);
        show(notices, "the settings button shows the new notices first");
        notices.onBackPressed();
        Activity settings = show(nextPage(notices, 1000), "settings");
        tap(settings.findViewById(R.id.settingSendFeedback));
        Activity edit = nextPage(settings, 1000);
        ((TextView) edit.findViewById(R.id.feedback_content)).setText("The preview stops at 99%");
        ((TextView) edit.findViewById(R.id.feedback_email)).setText("user@example.com");
        // The user takes a screenshot, which the gallery then offers.
        File shot = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Screenshots/form.png");
        screenshot(edit, shot);
        store.addFolder(shot.getParentFile());
        tap(edit.findViewById(R.id.feedback_add_image));
        Intent gallery = shadowOf(edit).getNextStartedActivity();
        shadowOf(edit).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(store.find("images", shot.getPath())));
        waitFor(() -> false, 500);
        show(edit, "the form, filled in");
        shadowOf(edit).clickMenuItem(R.id.feedbackMenuOk);
        Activity preview = show(nextPage(edit, 1000), "the feedback to send");
        shadowOf(preview).clickMenuItem(R.id.feedbackMenuSend);
        waitFor(() -> alertMessage() != null, 10000);
        show(preview, "sent: " + alertMessage().replace('\n', ' '));
        StringBuilder held = new StringBuilder("the stand-in server holds:");
        for (StandInServer.Part part : server.feedbacks.get(server.feedbacks.size() - 1)) {
            held.append(' ').append(part.name).append(part.fileName == null ? "=\"" + part.text() + '"'
                    : "=" + part.fileName + " (" + part.data.length + " bytes)");
        }
        System.out.println(held);
    }

    /** Issue 4: a push message posts a notification; tapping it opens the splash, and so the notices. */
    private static void pushMessage() throws Exception {
        Intent message = new Intent().putExtra("Title", "New notice").putExtra("Msg", "Version 2 is out")
                .putExtra("TickerText", "New notice");
        Robolectric.buildService(FcmFirebaseMessagingService.class, message).create().startCommand(0, 1);
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        System.out.println("notification posted: " + notification.extras.getString(Notification.EXTRA_TITLE)
                + ": " + notification.extras.getString(Notification.EXTRA_TEXT));
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        Activity splash = show(Robolectric.buildActivity(SplashActivity.class, tapped).setup().get(), "opened from the notification");
        show(nextPage(splash, 5000), "the notices");
    }

    /** A user's tap: a click, then the time a user takes before the next one. */
    static void tap(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /** The user allows the permissions that the page asked for at the system's prompt. */
    static void allow(Activity page) {
        ShadowActivity.PermissionsRequest asked = shadowOf(page).getLastRequestedPermission();
        shadowOf(page).getNextStartedActivity(); // the prompt
        shadowOf(page.getApplication()).grantPermissions(asked.requestedPermissions);
        int[] granted = new int[asked.requestedPermissions.length]; // all PERMISSION_GRANTED
        page.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
    }

    /** Writes a screenshot of the screen to target/screens and prints which page is open. */
    static Activity show(Activity page, String what) throws IOException {
        File shot = new File(SCREENS, ++step + "-" + page.getClass().getSimpleName() + ".png");
        screenshot(page, shot);
        System.out.println("page open: " + page.getClass().getName() + " (" + what + "), screenshot " + shot);
        return page;
    }


    /** Runs the main looper until the page starts another activity, then creates that one. */
    public static Activity nextPage(Activity page, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Intent next = shadowOf(page).getNextStartedActivity();
            if (next != null) {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                ActivityController<? extends Activity> started = Robolectric.buildActivity(type, next);
                // It joins the page's task, unless it starts a new one.
                shadowOf(started.get()).setIsTaskRoot((next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
                return started.setup().get();
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /** Runs the main looper until the condition holds (then a little longer) or the time is up. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    /** The message of the latest dialog that widget.AlertDialogs showed, or null. */
    public static String alertMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : dialog.findViewById(R.id.dialog_message);
        return message == null ? null : message.getText().toString();
    }

    /**
     * The page with its popups and dialogs over it, each where the window manager puts it. Drawn as
     * two frames half a second apart, so that what starts on the first frame (a cross-fade) is done.
     */
    static void screenshot(Activity page, File file) throws IOException {
        file.getParentFile().mkdirs();
        View root = page.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Rect screen = new Rect(0, 0, root.getWidth(), root.getHeight()), at = new Rect();
        for (int frame = 0; frame < 2; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500 * frame));
            for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
                Context owner = window.getContext();
                while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
                    owner = ((ContextWrapper) owner).getBaseContext();
                }
                if (window == root || owner == page && window.isShown()) {
                    WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
                    Gravity.apply(params.gravity, window.getWidth(), window.getHeight(), screen, params.x, params.y, at);
                    Gravity.applyDisplay(0, screen, at); // kept on the screen
                    canvas.save();
                    canvas.translate(window == root ? 0 : at.left, window == root ? 0 : at.top);
                    window.draw(canvas);
                    canvas.restore();
                }
            }
        }
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
