/*
 * Runs one full-screen interactive streamed ad. It reads the ad response from the central
 * controller, builds a player for separate video, audio and control streams on a background
 * thread, and hands the views and the handler to a pluggable UI flow. The player, the UI flow and
 * the timers all report back by posting Messages to one handler, and dispatchMessage routes each
 * message by numeric range to connection, playback, report or UI handling. Those handlers drive
 * analytics, the UI flow and the exit paths. The player cannot get its surface until the texture
 * view has one, so the streaming thread blocks on a latch that the surface listener releases.
 * onDestroy reports the recorded exit code and play time.
 */
package com.vm5.adplay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.vm5.adplay.core.AdplayCentralController;
import com.vm5.adplay.core.ResourceManager;
import com.vm5.adplay.player.Adplayer;
import com.vm5.adplay.player.DefaultRenderBuilder;
import com.vm5.adplay.player.ReportInfo;
import com.vm5.ui.AdplayView;
import com.vm5.ui.StandardUiFlow;
import com.vm5.ui.UiAction;
import com.vm5.ui.UiFlow;
import com.vm5.utils.AdLog;
import com.vm5.utils.Analytics;
import com.vm5.utils.Utils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class AdplayActivity extends Activity
{
    private static final String TAG = "AdplayActivity";

    /**
     * Decor view size, recorded by onFullScreen; both still zero means the UI flow has not been
     * built yet.
     */
    private int screenWidth = 0;
    private int screenHeight = 0;
    /**
     * Requested orientation from the ad response; it also decides which screen side scales the
     * bottom padding of the player view.
     */
    private int orientation = Configuration.ORIENTATION_PORTRAIT;

    private Context context; // the context

    /**
     * Seconds of play, counted by the play timer on an executor thread; passed to closeAd and to
     * the play clock events.
     */
    private int playTime = 0; // the game time
    private int introTime = 0; // intro time, time from intro until start button is clicked.

    /**
     * Set by the first onStop so its teardown runs at most once; moveToStore also checks it and
     * does nothing after teardown.
     */
    private boolean isStopped = false; // indicate if the game is stopped

    /**
     * Set by the store and close paths; if it is still unknown at destroy time, notifyClosed sends
     * the system-out close event.
     */
    private int exitCode = Constants.CLOSE_TYPE_UNKNOWN; // the exit code

    /**
     * Created along with the activity, so it posts to the thread that builds the activity; all
     * player, UI flow and timer messages arrive here.
     */
    private ActivityHandler handler = new ActivityHandler(this);

    /**
     * Created in onCreate and shut down in onDestroy; it runs both the intro timer and the play
     * timer.
     */
    private ScheduledThreadPoolExecutor executor = null;
    private ScheduledFuture<?> playTimer = null;
    private ScheduledFuture<?> introTimer = null;

    /**
     * Wall-clock time of the last intro tick, used to line up the first play tick with the same
     * one-second phase.
     */
    private long lastTickTime = 0;

    /**
     * Counted down once, when the surface texture becomes available; the streaming thread waits on
     * it before giving the Surface to the player.
     */
    private CountDownLatch surfaceReadyLatch = new CountDownLatch(1);

    /**
     * Set by whichever store or exit UI message arrives first, so only one of the two leaving
     * paths ever runs.
     */
    private boolean isLeaving = false; // if we are leaving
    /**
     * Set by startPlaying; it selects intro or play clock events, blocks a second start and makes
     * a late intro check do nothing.
     */
    private boolean isPlaying = false; // if we enter playing state
    /**
     * Makes handleDisconnect act only on the first error; every later error is only logged.
     */
    private boolean disconnectHandled = false; // if we are disconnected

    /**
     * Limit in seconds; once playTime exceeds it, the play timer starts posting message 2006.
     */
    private int timeLimit; // time limit

    private Adplayer adplayer; // player

    private ResourceManager resourceManager; // the resource manager
    private AdplayCentralController centralController; // the central controller
    private Analytics analytics; // the analytics

    private AdplayView adplayerView; // the game view
    /**
     * Installed on the AdplayView; it publishes the Surface and forwards each frame update to the
     * player.
     */
    TextureView.SurfaceTextureListener surfaceTextureListener;

    private SurfaceTexture surfaceTexture;
    private Surface surface;

    private UiFlow uiFlow;

    private boolean engineeringMode = false;
    private TextView engineerView = null; // shows streaming statistics

    /**
     * The surface listener is built here because it needs the enclosing instance to store the
     * Surface and to reach the player.
     */
    public AdplayActivity()
    {
        super();
        surfaceTextureListener = new TextureView.SurfaceTextureListener()
        {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
            {
                AdLog.d(TAG, "onSurfaceTextureAvailable: width = " + width + ", height = " + height);
                surfaceTexture = surface;
                AdplayActivity.this.surface = new Surface(surfaceTexture);
                // Releases the streaming thread waiting in startStreaming; it must follow the
                // assignment above so that the thread sees the new Surface.
                surfaceReadyLatch.countDown();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height)
            {
                AdLog.d(TAG, "onSurfaceTextureSizeChanged: width = " + width + ", height = " + height);
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
            {
                AdLog.d(TAG, "onSurfaceTextureDestroyed");
                // Returning true tells the TextureView that the texture will not be rendered to
                // again and that the view releases it; only the wrapping Surface is released here.
                AdplayActivity.this.surface.release();
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface)
            {
                // The player is null until the streaming thread has built it, so frames arriving
                // before then are not forwarded.
                if (adplayer != null)
                {
                    adplayer.onFrameUpdated();
                }
            }
        };
    }

    /**
     * Called when the activity is first created
     */

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        AdLog.d("AdplayActivity onCreate enter");

        // Without extras the activity finishes before any controller, executor or player exists,
        // which is why notifyClosed and onDestroy check for null.
        Bundle extras = getIntent().getExtras();
        if (extras == null)
        {
            AdLog.e(TAG, "intent with null extras. Don't load anything");
            finish();
            return;
        }

        context = this;

        // The controller comes from the shared manager and supplies the ad response, resources and
        // analytics used for the whole session.
        centralController = (AdplayCentralController) AdplayManager.getInstance().getObject(AdplayCentralController.class.getName(), this);
        resourceManager = centralController.getResourceManager();

        timeLimit = centralController.getAdResponse().getTimeLimit();

        orientation = centralController.getAdResponse().getOrientation();
        engineeringMode = centralController.isEngineeringMode();
        analytics = centralController.getAnalytics();

        // Any orientation value other than landscape locks the screen to portrait.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        else
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Add resource for background
        resourceManager.buildResourceFromFile(context,resourceManager.getFilePath("apk_bg.jpg", 4, centralController.getAdId()),
                -100);

        // Must run before setContentView, which happens later in startUiFlow, because
        // requestWindowFeature is rejected once content has been set.
        setupFullscreen();

        // Started before the executor is created; the streaming thread only builds the player and
        // waits for the surface, so it needs no timers.
        startStreaming();

        // The intro timer and the play timer are scheduled here and are cancelled through their
        // futures.
        executor = new ScheduledThreadPoolExecutor(5);

        AdLog.d("AdplayActivity onCreate leave");


    }

    /**
     * Sets the fullscreen window flag and removes the title, then adds system UI flags by API
     * level: hide navigation from 14, fullscreen from 16 and sticky immersive from 19. The
     * visibility listener installed at the end is what triggers onFullScreen, and through it the
     * UI flow.
     */
    @SuppressLint("NewApi")
    private void setupFullscreen()
    {
        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);


        // Starts from the decor view's current flags so that bits already set are kept.
        int flags = window.getDecorView().getSystemUiVisibility();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            flags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }

        window.getDecorView().setSystemUiVisibility(flags);

        // Every system UI visibility change calls onFullScreen, but only a call made while both
        // recorded sizes are zero builds the UI.
        window.getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
        {
            @Override
            public void onSystemUiVisibilityChange(int visibility)
            {
                onFullScreen();
            }
        });

    }

    private void onFullScreen()
    {
        // Acts only while both recorded sizes are zero, so later changes are ignored once a
        // nonzero size is stored; if the decor view still measures 0 by 0, the next change tries
        // again.
        if (screenWidth == 0 && screenHeight == 0)
        {
            Window window = getWindow();
            screenWidth = window.getDecorView().getWidth();
            screenHeight = window.getDecorView().getHeight();

            AdLog.d("onFullScreen: " + window.getDecorView().getWidth() + ", " + window.getDecorView().getHeight());

            analytics.setScreenSize(screenWidth, screenHeight);

            // Init ui flow
            startUiFlow(centralController.getUiFlowClassName());

        }
    }

    /**
     * Creates the player view and the optional engineer view, then builds the UI flow by
     * reflection from the class name, falling back to StandardUiFlow when that fails. The flow is
     * then wired to the controller, the views and the session id and set as the content. The ad is
     * reported as shown, the flow is started, and the intro timer begins.
     */
    private void startUiFlow(String uiFlowName)
    {
        // create the adplay view
        createAdplayerView();
        createEngineerView();

        Object uiFlowObj = null;

        try
        {
            Class<?> uiFlowClass = Class.forName(uiFlowName);
            Constructor<?>[] ctors = uiFlowClass.getConstructors();
            // Only the first public constructor is tried, so a custom flow must take these five
            // arguments in this order; an empty constructor array throws here and the last catch
            // takes it.
            uiFlowObj = ctors[0].newInstance(
                    context, screenWidth, screenHeight, orientation, handler);
        }
        catch(ClassNotFoundException e)
        {
            AdLog.i("initUiFlow: ClassNotFoundException");
        }
        catch (IllegalAccessException e)
        {
            AdLog.i("initUiFlow: IllegalAccessException");
        }
        catch (IllegalArgumentException e)
        {
            AdLog.i("initUiFlow: IllegalArgumentException");
        }
        catch (InvocationTargetException e)
        {
            AdLog.i("initUiFlow: InvocationTargetException");
        }
        catch (Exception e)
        {
            AdLog.i("initUiFlow: Exception");
        }

        if (uiFlowObj == null)
        {
            AdLog.i("initUiFlow: use standard ui flow");
            uiFlow = new StandardUiFlow(context, screenWidth, screenHeight, orientation, handler);
        }
        else
        {
            AdLog.i("initUiFlow: use " + uiFlowName);
            uiFlow = (UiFlow) uiFlowObj;
        }

        uiFlow.setCentralController(centralController);
        uiFlow.setAdplayerView(adplayerView);
        uiFlow.setEngineerView(engineerView);
        uiFlow.setSessionId(analytics.getSessionId());

        // setup returns the root view; the window flags set in setupFullscreen must already be in
        // place before this call.
        setContentView(uiFlow.setup());

        analytics.sendStateEvent(Analytics.STATE_SHOWN);
        centralController.shownAd();

        uiFlow.start();

        // The intro timer counts seconds from this point until startPlaying replaces it with the
        // play timer.
        startIntroTimer();
    }

    /**
     * Builds the player on a new thread from the ad response's video, audio and control stream
     * URLs and the VM's video size. The thread then blocks until the surface exists, and only
     * after that sets the surface, prepares and starts the player. The player's input renderer
     * becomes the view's touch listener only after start, so touches before then reach no player.
     */
    private void startStreaming()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                String videoBaseUrl = centralController.getAdResponse().getVideoStream();
                String audioBaseUrl = centralController.getAdResponse().getAudioStream();
                String controlBaseUrl = centralController.getAdResponse().getCtrlStream();

                int width = centralController.getAdResponse().getVmWidth();
                int height = centralController.getAdResponse().getVmHeight();

                DefaultRenderBuilder builder = new DefaultRenderBuilder(videoBaseUrl, audioBaseUrl, controlBaseUrl,
                        createVideoFormat(width, height), createAudioFormat(Constants.DEFAULT_AUDIO_SAMPLE_RATE));

                adplayer = Adplayer.Factory.newInstance(context, builder, handler);

                try
                {
                    // Blocks until onSurfaceTextureAvailable counts the latch down; setSurface
                    // below needs that Surface.
                    surfaceReadyLatch.await();
                }
                catch (InterruptedException e)
                {

                }

                adplayer.setSurface(surface);

                adplayer.prepare();

                adplayer.start();

                // The cast requires the player's input renderer to implement View.OnTouchListener.
                adplayerView.setOnTouchListener((View.OnTouchListener) adplayer.getInputTrackRenderer());
            }
        }).start();
    }

    /**
     * Shows the poor network UI and logs the state; hidePoorNetwork undoes only the UI part and
     * sends no analytics event.
     */
    private void showPoorNetwork()
    {
        AdLog.d(TAG, "showPoorNetwork");
        uiFlow.performUIAction(UiAction.UI_ACTION_POORNET_START);

        analytics.sendStateEvent(Analytics.STATE_POOR_NETWORK);
    }

    private void hidePoorNetwork()
    {
        AdLog.d(TAG, "hidePoorNetwork");
        uiFlow.performUIAction(UiAction.UI_ACTION_POORNET_END);
    }

    /**
     * Called only from handleDisconnect, which stops the stream right afterwards, so this screen
     * has no matching hide.
     */
    private void showBadNetwork()
    {
        AdLog.d(TAG, "showBadNetwork");
        uiFlow.performUIAction(UiAction.UI_ACTION_BADNET_START);
    }

    /**
     * Scales a base padding of 4 by the screen width in landscape or the screen height otherwise,
     * divided by 1280 and rounded. A landscape screen 1920 wide gives round(6.0) = 6, and a
     * portrait screen 2560 high gives 8.
     */
    private void createAdplayerView()
    {
        // Calculate the padding size for virtual navigation bar

        int bottomHeight = 4;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            bottomHeight = (int) Math.round((screenWidth / 1280.0) * 4.0);
        } else
        {
            bottomHeight = (int) Math.round((screenHeight / 1280.0) * 4.0);
        }

        adplayerView = new AdplayView(context, screenWidth, screenHeight, orientation, bottomHeight);
        adplayerView.setSurfaceTextureListener(surfaceTextureListener);
        adplayerView.setContentDescription(Constants.TAG_GAME_VIEW);
    }

    /**
     * Switches the UI to playing, turns the player's audio on, replaces the intro timer with the
     * play timer and logs the playing state. isPlaying is set last, so report info arriving from
     * then on counts as play time.
     */
    private void startPlaying()
    {
        uiFlow.performUIAction(UiAction.UI_ACTION_START_PLAYING);

        adplayer.setAudioPlaying(true);

        startPlayTimer();

        analytics.sendStateEvent(Analytics.STATE_PLAYING);

        isPlaying = true;
    }

    /**
     * Only the intro click code sends an event; any other code is ignored.
     */
    private void onIntroClicked(int code)
    {
        switch (code)
        {
            case UiAction.MSG_UI_INTRO_CLICK:
                analytics.sendTouchEvent(Analytics.STATE_INTRO_CLICK);
                break;
            default:
                break;
        }
    }


    /**
     * Leaves the ad and opens the tracking link.
     */
    private void moveToStore(int code)
    {
        // Does nothing once onStop has run, because the stream and timers are already stopped and
        // the activity is finishing.
        if (isStopped) return;

        stopPlayTimer();

        stopStreaming();

        sendStoreEvent(code);

        // Recorded before finishing so that onDestroy reports a store close.
        exitCode = Constants.CLOSE_TYPE_TOSTORE;

        String url = centralController.getADNTrackingURL();
        // An empty URL only finishes. A URL starting with http, which includes https, or with
        // market is opened. Null or any other text falls to the last branch, which also just
        // finishes.
        if (url != null && url.equals(""))
        {
            // Empty link: don't move to store, just leave this game.
            AdLog.d(TAG, "Move to vendor-site.example, finish it.");
            finish();
        }
        else if (url != null && (url.startsWith("http") || url.startsWith("market")))
        {
            // The rewritten link is tried first, and the unmodified URL is the fallback if no
            // activity handles the rewritten one.
            String newLink = Utils.replaceGooglePlayLink(url);

            AdLog.d(TAG, "mMarketLink = " + url + ", newLink = " + newLink);

            try
            {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(newLink));
                // NEW_TASK with CLEAR_TOP opens the target in its own task; the activity finishes
                // whichever attempt succeeded, even when both fail.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } catch (ActivityNotFoundException anfe)
            {
                // Fall back to the original link.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                try
                {
                    startActivity(intent);
                } catch (ActivityNotFoundException e)
                {
                    // No app opens either link: the ad is left all the same.
                }
            }

            finish();

        } else
        {
            AdLog.d(TAG, "Move to some bad link, finish it.");
            finish();
        }
    }

    /**
     * Records the close event and exit code, then runs onStop's teardown directly, which stops the
     * stream and timers and finishes; the isStopped flag keeps the later lifecycle onStop from
     * repeating that teardown.
     */
    private void moveToExit(int code)
    {
        AdLog.d(TAG, "moveToExit: " + code);

        sendCloseEvent(code);

        onStop();

    }

    /**************************************************************************
     * Analytics functions
     *************************************************************************/
    private void sendStoreEvent(int code)
    {
        // Maps each UI store reason to a store event: user clicks use sendToStoreEvent and the two
        // automatic cases use sendAutoToStoreEvent; an unknown code sends nothing.
        switch (code)
        {
            case UiAction.TOSTORE_TYPE_ROOT:
                analytics.sendToStoreEvent(Analytics.TOSTORE_TOP_STORE);
                break;
            case UiAction.TOSTORE_TYPE_END_CLICK:
                analytics.sendToStoreEvent(Analytics.TOSTORE_END_B_STORE);
                break;
            case UiAction.TOSTORE_TYPE_INTROEXCEPTION_CLICK:
                analytics.sendToStoreEvent(Analytics.TOSTORE_BAD_CONNECTION_B_STORE);
                break;
            case UiAction.TOSTORE_TYPE_EXCEPTION_CLICK:
                analytics.sendToStoreEvent(Analytics.TOSTORE_B_BADNET);
                break;
            case UiAction.TOSTORE_TYPE_END_AUTO:
                analytics.sendAutoToStoreEvent(Analytics.TOSTORE_AUTO_END);
                break;
            case UiAction.TOSTORE_TYPE_INTRO_AUTO:
                analytics.sendAutoToStoreEvent(Analytics.TOSTORE_EXPIRE_AUTO);
                break;

            default :
                break;
        }
    }

    private void sendCloseEvent(int code)
    {
        // Sends the close event and sets exitCode together. The automatic end case sets the
        // trial-end code without an event, and an unknown code leaves exitCode as it was.
        switch (code)
        {
            case UiAction.EXIT_TYPE_ROOT:
                analytics.sendCloseEvent(Analytics.CLOSE_TOP_EXIT);
                exitCode = Constants.CLOSE_TYPE_BUTTON;
                break;
            case UiAction.EXIT_TYPE_INTRO_EXIT:
                analytics.sendCloseEvent(Analytics.CLOSE_EXIT_BTN_CLICK);
                exitCode = Constants.CLOSE_TYPE_BUTTON;
                break;
            case UiAction.EXIT_TYPE_BACK_KEY:
                analytics.sendCloseEvent(Analytics.CLOSE_SYSTEM_BACK);
                exitCode = Constants.CLOSE_TYPE_BACKKEY;
                break;
            case UiAction.EXIT_TYPE_END_AUTO:
                exitCode = Constants.CLOSE_TYPE_TRIAL_END;
                break;
            default:
                break ;
        }
    }

    private void logAdnEvent(Message msg)
    {
        // Whenever the controller flags a bad countdown, that state is sent with the countdown in
        // milliseconds, before and independent of the arg1 sub-type. The intro exit sub-type only
        // logs.
        if (centralController.isBadCountDown())
        {
            JSONObject badObj = new JSONObject();
            try
            {
                badObj.put("bad_countdown", centralController.getBadCountDownMs());
            } catch (JSONException e)
            {
                AdLog.d(TAG, "");
            }

            analytics.sendStateEvent(Analytics.STATE_BAD_COUNTDOWN,  badObj);
        }

        switch (msg.arg1)
        {
            case UiAction.CUSTOMER_SPECIFIC_AUTO_START:
                AdLog.d(TAG, "ADN Log Auto Start");
                analytics.sendStateEvent(Analytics.STATE_AUTO_START);
                break;
            case UiAction.CUSTOMER_SPECIFIC_INTRO_PLAY:
                AdLog.d(TAG, "ADN Log intro Start");
                analytics.sendStateEvent(Analytics.STATE_START_BTN_CLICK);
                break;
            case UiAction.CUSTOMER_SPECIFIC_INTRO_EXIT:
                AdLog.d(TAG, "ADN Log intro Exit");
                break;
            default:
                AdLog.d(TAG, "ADN incorrect msg");
                break;
        }
    }

    /***************************************************************************
     * Timer functions
     **************************************************************************/
    private void startIntroTimer()
    {
        AdLog.d(TAG, "startIntroTimer");
        // Ticks at once and then 1000 ms after each run ends. Each tick records its time in
        // lastTickTime before incrementing introTime, so the first play tick can be lined up with
        // it.
        introTimer = executor.scheduleWithFixedDelay(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    AdLog.d(TAG, "mIntroTime = " + introTime);
                    lastTickTime = System.currentTimeMillis();
                    introTime++;
                }
                catch (Exception e)
                {
                    AdLog.d(TAG, "catch mIntroTimer exception: " + e);
                    e.printStackTrace();
                }
            }
        }, 0, 1000, TimeUnit.MILLISECONDS);

    }

    /**
     * Stops the intro timer and schedules the play timer so its first tick lands one second after
     * the last intro tick: if that tick was 300 ms ago, initDelay is 700. A delay of zero or less,
     * as when more than a second has passed, runs the first tick at once.
     */
    private void startPlayTimer()
    {
        AdLog.d(TAG, "startTimer: " + timeLimit);

        stopIntroTimer();

        long initDelay = 1000 - (System.currentTimeMillis() - lastTickTime);
        AdLog.d(TAG, "initDelay = " + initDelay);

        playTimer = executor.scheduleWithFixedDelay(new Runnable()
        {
            @Override
            public void run()
            {
                AdLog.d(TAG, "mTrialTime = " + playTime);
                playTime ++;
                // With timeLimit 30 the 31st tick posts 2006; the timer keeps running, so 2006 is
                // posted again every second until the timer is stopped.
                if (playTime > timeLimit)
                {
                    handler.sendEmptyMessage(2006);
                }
            }
        }, initDelay, 1000, TimeUnit.MILLISECONDS);

    }

    /**
     * Also stops the intro timer, so one call clears both. cancel(true) interrupts a tick that is
     * running, and the field is cleared so that a repeat call does nothing.
     */
    private void stopPlayTimer()
    {
        stopIntroTimer();

        if (playTimer != null)
        {
            playTimer.cancel(true);
            playTimer = null;

            AdLog.d(TAG, "stopTimer cancel mPlayTimer");
        }
    }

    private void stopIntroTimer()
    {
        if (introTimer != null)
        {
            introTimer.cancel(true);
            introTimer = null;

            AdLog.d(TAG, "stopIntroTimer cancel mIntroTimer");
        }
    }

    /***************************************************************************
     * Functions
     **************************************************************************/
    /**
     * Will be called when timer is done.
     */
    private void onPlayEnd()
    {
        // The timers and the stream are stopped before the end card is shown, and the controller
        // is told the ad finished last.
        stopPlayTimer();

        stopStreaming();

        analytics.sendStateEvent(Analytics.STATE_PLAYEND);

        uiFlow.performUIAction(UiAction.UI_ACTION_ENDCARD_START);

        centralController.finishAd();
    }


    /**
     * Only an unknown code sends the system-out close event here; the other codes get whatever
     * event their own paths sent. Both null checks cover an activity that finished in onCreate
     * before these fields were assigned.
     */
    private void notifyClosed(int code)
    {
        if (code == Constants.CLOSE_TYPE_UNKNOWN && analytics != null)
        {
            // Close analytics
            analytics.sendCloseEvent(Analytics.CLOSE_SYSTEM_OUT);
        }

        if (centralController != null)
        {
            centralController.closeAd(code, playTime);
        }
    }

    /**
     * Ignored until a UI flow exists and while the flow disables the back key. Otherwise it
     * records the back-key close, stops the timers and streaming, and lets the default handling
     * finish the activity.
     */
    @Override
    public void onBackPressed()
    {
        AdLog.d(TAG, "onBackPressed");
        if (uiFlow == null) return;

        if (uiFlow.isBackKeyEnabled())
        {
            sendCloseEvent(UiAction.EXIT_TYPE_BACK_KEY);
            stopPlayTimer();
            stopStreaming();
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy()
    {
        // The close is reported with exitCode and playTime before the controller reference is
        // dropped below, because notifyClosed needs the controller.
        AdLog.d(TAG, "onDestroy");

        // We are closed.
        notifyClosed(exitCode);

        if (uiFlow != null)
        {
            uiFlow.release();
            uiFlow = null;
        }

        if (resourceManager != null)
        {
            resourceManager.release();
        }
        resourceManager = null;

        centralController = null;

        // shutdownNow cancels any timer still scheduled; the executor is null if onCreate returned
        // early.
        if (executor != null)
        {
            executor.shutdownNow();
        }

        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        AdLog.d(TAG, "onResume");
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        AdLog.d(TAG, "onPause");

    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart()
    {
        AdLog.d(TAG, "onStart");
        super.onStart();
    }

    /**
     * The first call removes pending intro, play, store and intro-detect messages so none of them
     * act after teardown, then stops streaming and the timers and finishes, so leaving the
     * foreground ends the ad. super.onStop runs on every call.
     */
    @Override
    protected void onStop()
    {
        if (!isStopped)
        {
            isStopped = true;

            AdLog.d(TAG, "onStop");
            handler.removeMessages(UiAction.MSG_UI_INTRO_START);
            handler.removeMessages(UiAction.MSG_UI_PLAY_START);
            handler.removeMessages(UiAction.MSG_UI_TOSTORE);
            handler.removeMessages(UiAction.MSG_UI_INTRO_DETECT);

            stopStreaming();

            stopPlayTimer();

            finish();
        }

        super.onStop();
    }

    /**
     * Reached from each exit path and may run several times; the null check covers calls made
     * before the streaming thread has created the player.
     */
    private void stopStreaming()
    {
        AdLog.d("stopStreaming");

        if (adplayer != null)
        {
            adplayer.stop();
            adplayer.release();

        }
    }

    /**
     * H.264 video at the VM size from the ad response.
     */
    private MediaFormat createVideoFormat(int width, int height)
    {
        return MediaFormat.createVideoFormat("video/avc", width, height);
    }

    /**
     * Builds an AAC LC audio format with the default channel count at the given sample rate;
     * KEY_IS_ADTS set to 1 tells the decoder that each input buffer carries an ADTS header.
     */
    private MediaFormat createAudioFormat(int sampleRate)
    {
        AdLog.d(TAG, "initAACAudioFormat");

        MediaFormat audioFormat = MediaFormat.createAudioFormat("audio/mp4a-latm", sampleRate, Constants.DEFAULT_AUDIO_CHANNEL);
        audioFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
        audioFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, Constants.DEFAULT_AUDIO_CHANNEL);
        audioFormat.setString(MediaFormat.KEY_MIME, "audio/mp4a-latm");
        audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        if (sampleRate == Constants.AUDIO_SAMPLE_RATE_44100)
        {
            audioFormat.setByteBuffer("", ByteBuffer.wrap(new byte[]{}));
        }
        else
        {
            audioFormat.setByteBuffer("", ByteBuffer.wrap(new byte[]{}));
        }
        audioFormat.setInteger(MediaFormat.KEY_IS_ADTS, 1);
        return audioFormat;
    }


    /**
     * Guards against a repeated play start message, which would otherwise schedule a second play
     * timer and send the playing event again.
     */
    private void tryStartPlaying()
    {
        if (isPlaying)
        {
            AdLog.d(TAG, "tryToStartPlaying twice?");
        } else
        {
            startPlaying();
        }
    }

    /**
     * Passes only when the player is ready, qualified and rendering. Not rendering reports 1304,
     * and not ready or not qualified reports 1305; both end the session through handleDisconnect.
     * The check is skipped once playing has started.
     */
    private void checkIntroDetect()
    {
        if (isPlaying)
        {
            AdLog.d(TAG, "Wrong intro detect time?");
            return;
        }

        if (adplayer.isReady() && adplayer.isQualified())
        {
            if (adplayer.isRendering())
            {
                AdLog.d(TAG, "performIntroDetect passed");

                analytics.sendStateEvent(Analytics.STATE_INTRO_DETECT_PASS);

                uiFlow.performUIAction(UiAction.UI_ACTION_INTRO_DETECT_PASS);
            } else
            {
                AdLog.d(TAG, "Not rendering");
                reportError(1304);
            }
        } else
        {
            AdLog.d(TAG, "Adplayer is not ready or not qualified");
            reportError(1305);
        }
    }

    private void reportError(int errType)
    {
        handleDisconnect(errType, null);
    }

    /**
     * Acts once per activity. The first error sends its analytics: stream errors carry the
     * message's JSON data, codec and network errors carry none, and intro errors become bad
     * connection events. Any code, even one not listed, then shows the bad network UI and stops
     * the timers and streaming.
     */
    private void handleDisconnect(int msgWhat, Object data)
    {
        if (disconnectHandled)
        {
            AdLog.d(TAG, "onHandleDisconnect: ignore " + msgWhat);
            return;
        }

        disconnectHandled = true;

        switch (msgWhat)
        {
            // Handle playing situation
            case 1003:
                // data must be a JSONObject or null, or this cast throws.
                analytics.sendGameTerminateEvent(Analytics.STATE_ERROR_VIDEO, (JSONObject) data);
                break;

            case 1009:
                analytics.sendGameTerminateEvent(Analytics.STATE_ERROR_AUDIO, (JSONObject) data);
                break;

            case 1015:
                analytics.sendGameTerminateEvent(Analytics.STATE_ERROR_CTRL, (JSONObject) data);
                break;
            case 1201:
                analytics.sendGameTerminateEvent(Analytics.STATE_VIDEO_CODEC_ERROR, null);
                break;

            case 1203:
                analytics.sendGameTerminateEvent(Analytics.STATE_AUDIO_CODEC_ERROR, null);
                break;

            case 1303:
               analytics.sendGameTerminateEvent(Analytics.STATE_BADNET, null);
                break;

            // Handle Intro detect
            case 1304:
                analytics.sendBadConnectionEvent(Analytics.STATE_INTRO_BAD_RENDER);
                break;

            case 1305:
                analytics.sendBadConnectionEvent(Analytics.STATE_INTRO_BADNET);
                break;

            default:
                break;
        }

        showBadNetwork();
        stopPlayTimer();
        stopStreaming();
    }

    /**
     * Progress codes for each stream's socket connection, first receipt and first frame become
     * state events. 1003, 1009 and 1015, which handleDisconnect maps to video, audio and control
     * errors, end the session.
     */
    private void handleConnectionMessage(Message msg)
    {
        switch (msg.what)
        {
            case 1000:
                analytics.sendStateEvent(Analytics.STATE_CONNECT_VIDEO_WS);
                break;

            case 1001:
                analytics.sendStateEvent(Analytics.STATE_GET_VIDEO);
                break;

            case 1002:
                analytics.sendStateEvent(Analytics.STATE_FIRST_VIDEO);
                break;

            case 1006:
                analytics.sendStateEvent(Analytics.STATE_CONNECT_AUDIO_WS);
                break;

            case 1007:
                analytics.sendStateEvent(Analytics.STATE_GET_AUDIO);
                break;

            case 1008:
                analytics.sendStateEvent(Analytics.STATE_FIRST_AUDIO);
                break;

            case 1012:
                analytics.sendStateEvent(Analytics.STATE_CONNECT_CTRL_WS);
                break;

            case 1013:
                analytics.sendStateEvent(Analytics.STATE_GET_CTRL);
                break;

            case 1003:
            case 1009:
            case 1015:
                handleDisconnect(msg.what, msg.obj);
                break;

            default:
                break;
        }
    }

    /**
     * 1201 and 1203, the video and audio codec errors in handleDisconnect, end the session; 1205
     * logs a touch during play.
     */
    private void handlePlaybackMessage(Message msg)
    {
        switch (msg.what)
        {
            case 1201:
            case 1203:
                reportError(msg.what);
                break;

            case 1205:
                analytics.sendTouchEvent(Analytics.STATE_PLAYING_CLICK);
                break;

            default:
                break;
        }
    }

    /**
     * 1301 carries a ReportInfo in obj, and 1303 ends the session as bad network. 1302 shows the
     * poor network UI when arg1 is 1 and hides it for any other value. Other codes in this range
     * are ignored.
     */
    private void handleReportMessage(Message msg)
    {
        switch (msg.what)
        {
            case 1301:
                handleReportInfo((ReportInfo)msg.obj);
                break;

            case 1303:
                reportError(msg.what);
                break;

            case 1302:
                if (msg.arg1 == 1)
                {
                    showPoorNetwork();
                }
                else
                {
                    hidePoorNetwork();
                }
                break;
        }
    }

    /**
     * Store and exit share isLeaving, so whichever arrives first runs and the other is dropped. A
     * play start first tells the controller of the intro click, then tries to start.
     */
    private void handleUiMessage(Message msg)
    {
        switch (msg.what)
        {
            case UiAction.MSG_UI_INTRO_START:
                uiFlow.performUIAction(UiAction.UI_ACTION_INTRO_START);
                break;

            case UiAction.MSG_UI_INTRO_CLICK:
                onIntroClicked(UiAction.MSG_UI_INTRO_CLICK);
                break;

            case UiAction.MSG_UI_PLAY_START:
                centralController.ADNIntroClicked();
                tryStartPlaying();
                break;

            case UiAction.MSG_UI_FINISH:
                AdLog.d(TAG, "Received MSG_UI_FINISH");
                onPlayEnd();
                break;

            case UiAction.MSG_UI_TOSTORE:
                AdLog.d(TAG, "MSG_UI_TOSTORE: mIsLeaving = " + isLeaving);
                if (!isLeaving)
                {
                    isLeaving = true;
                    moveToStore(msg.arg1);
                }
                break;

            case UiAction.MSG_UI_EXIT:
                AdLog.d(TAG, "MSG_UI_EXIT: mIsLeaving = " + isLeaving);
                if (!isLeaving)
                {
                    isLeaving = true;
                    moveToExit(msg.arg1);
                }
                break;

            case UiAction.MSG_UI_INTRO_DETECT:
                checkIntroDetect();
                break;

            case UiAction.MSG_UI_INTRO_START_BTN_CLICK:
                analytics.sendStateEvent(Analytics.STATE_START_BTN_CLICK);
                break;

            case UiAction.MSG_UI_CUSTOME:
                logAdnEvent(msg);
                break;

            default:
                break;
        }
    }

    private void ignoreMessage(Message msg)
    {

    }
    /**
     * Routes by range: below 300 ignored, 300 to 1099 connection, 1100 to 1299 playback, 1300 to
     * 1399 report, and 1400 up to but not including MSG_UI_MAX UI; anything higher is dropped. For
     * example, 1302 goes to handleReportMessage.
     */
    private void dispatchMessage(Message msg)
    {
        // Dispatch message by code range

        if (msg.what < 300)
        {
            ignoreMessage(msg);
        }
        else if (msg.what < 1100)
        {
            handleConnectionMessage(msg);
        }
        else if (msg.what < 1300)
        {
            handlePlaybackMessage(msg);
        }
        else if (msg.what < 1400)
        {
            handleReportMessage(msg);
        }
        else if (msg.what < UiAction.MSG_UI_MAX)
        {
            handleUiMessage(msg);
        }
    }

    /**
     * Create the engineer view
     */
    private void createEngineerView()
    {
        // Without engineering mode engineerView stays null, and the UI flow receives null.
        if (engineeringMode)
        {
            engineerView = new TextView(context);
            engineerView.setTextSize(11);
            engineerView.setGravity(Gravity.CENTER);

            engineerView.setBackgroundColor(Constants.COLOR_TRANS_GRAY);
            engineerView.setTextColor(Constants.COLOR_BG_WHITE);
        }
    }

    /**
     * Each report is sent as an intro clock event with introTime before play, or as a play clock
     * event with playTime after it starts. In engineering mode the report is also shown as text.
     */
    private void handleReportInfo(ReportInfo report)
    {
        if (report == null) return;

        if (!isPlaying)
        {
            analytics.sendIntroTimeClockEvent(introTime, report.toJson());
        }
        else
        {
            analytics.sendPlayTimeClockEvent(playTime, report.toJson());
        }

        if (engineeringMode && engineerView != null)
        {
            String sInfo = "Latency: " + report.getLatency() + ""
                    + report.getWps() + "\t Fps: " + report.getFps()
                    + "" + (report.getVbs()/1000) + ""
                    + (report.getAbs()/1000) + "";

        engineerView.setText(sInfo);
        }
    }

    /**
     * Holds the activity weakly so that queued messages do not keep a destroyed activity alive;
     * once it has been collected, messages are dropped.
     */
    private static class ActivityHandler extends Handler
    {
        private final WeakReference<AdplayActivity> activityRef;

        public ActivityHandler(AdplayActivity act)
        {
            activityRef = new WeakReference<>(act);
        }

        @Override
        public void handleMessage(Message msg)
        {
            AdplayActivity act = activityRef.get();
            if (act != null)
            {
                act.dispatchMessage(msg);
            }
        }
    }

}
