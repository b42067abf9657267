/*
 * Runs one two-player game screen. onCreate picks the two GamePlayer objects from the PLAY_MODE
 * extra, places them in a new GameModel and shows that model through a GameView. The activity then
 * serves as the Game callback for the settings, reset, exit and game-over dialogs. For classic
 * Bluetooth, setupBlueTooth builds a server or client thread, onResume starts it, and connected()
 * attaches a ConnectedThread to both players before the model starts. BLE GATT players come
 * prebuilt from static BleGattPlayers fields and are closed in onDestroy. endGame, onBackPressed
 * and onDestroy share the SoundPool and the view and null the pool after release; ad loading waits
 * on consent, and a loaded interstitial is shown when the game-over dialog closes.
 */
package rw.nzeyi.igisoro;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.welie.blessed.BluetoothCentral;
import com.welie.blessed.BluetoothPeripheral;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import rw.nzeyi.igisoro.bluetooth.ClientThread;
import rw.nzeyi.igisoro.bluetooth.ConnectedThread;
import rw.nzeyi.igisoro.bluetooth.ServerThread;
import rw.nzeyi.igisoro.model.AutoGamePlayer;
import rw.nzeyi.igisoro.model.BTLocalGamePlayer;
import rw.nzeyi.igisoro.model.BTRemoteGamePlayer;
import rw.nzeyi.igisoro.model.BleGattPlayers;
import rw.nzeyi.igisoro.model.Game;
import rw.nzeyi.igisoro.model.GameModel;
import rw.nzeyi.igisoro.model.GamePlayer;
import rw.nzeyi.igisoro.model.IGattService;
import rw.nzeyi.igisoro.model.ManualGamePlayer;
import rw.nzeyi.igisoro.view.GameView;

/**
 * Implements Game so the view can open its dialogs, and ConnectionCallBack so a classic Bluetooth
 * server or client thread can hand over its socket through connected().
 */
public class GameActivity extends Activity implements Game, ConnectedThread.ConnectionCallBack {
    /**
     * Key in the activity-private preferences for the speed seek bar; onCreate reads it with a
     * default of 80 and onStopTrackingTouch writes it.
     */
    private static final String PARAM_SPEED = "SPEED";
    /**
     * Key for the flag that decides the starting side; getNextPlayer stores it inverted after each
     * read so local games alternate.
     */
    private static final String PARAM_NEXT_PLAYER = "NEXT_PLAYER";
    /**
     * Name of an application-wide preferences file, separate from the activity-private one that
     * getPreferences opens.
     */
    private static final String PREF_NAME_PLAYER_TURN = "PREF_NAME_PLAYER_TURN";
    public static final String PARAM_PLAY_MODE = "PLAY_MODE";
    public static final String PARAM_PLAY_LEVEL = "PLAY_LEVEL";
    public static final String PARAM_PLAY_ASSISTED = "PLAY_ASSISTED";
    /**
     * Values of the PLAY_MODE extra; onCreate treats any other value like MODE_SINGLE.
     */
    public static final int MODE_SINGLE = 1;
    public static final int MODE_DOUBLE = 2;
    public static final int MODE_BLUETOOTH = 3;
    public static final int MODE_SPECTACLE = 4;
    public static final int MODE_BLE_GATT = 5;
    private static final String TAG = "igisoro";
    private GoogleMobileAdsConsentManager googleMobileAdsConsentManager;

    private GameModel model = null;

    private GameView gameView = null;

    private SoundPool clickPlayer = null;

    /**
     * Sound id returned by SoundPool.load in onCreate; -1 before that.
     */
    private int clickSound = -1;

    private int grabSound = -1;

    /**
     * Holds the ServerThread or ClientThread from setupBlueTooth; onResume starts it and onDestroy
     * interrupts it.
     */
    private Thread bluetoothInitThread = null;

    /**
     * Only isBLHost reads this, so null counts as guest. Classic Bluetooth takes it from the
     * CONNECTION_MODE extra, and BLE GATT sets it from the player type.
     */
    private String bluetoothConnectionMode = null;

    /**
     * Set only by connected(); once it is non-null, onResume may start a classic Bluetooth game.
     */
    private ConnectedThread bluetoothConnectedThread = null;

    // A flag to ensure the app only calls MobileAds.initialize() once.
    private final AtomicBoolean isMobileAdsInitializeCalled = new AtomicBoolean(false);


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "GameActivity: called onCreate");
        // Window features must be requested before the setContentView call further down, or the
        // platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Screen may not be immediately locked and keep the screen on
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        final Intent intent = getIntent();
        // Stored in the field so the dialogs, the start-side choice and onResume can branch on the
        // mode later.
        playMode = intent.getIntExtra(PARAM_PLAY_MODE, MODE_SINGLE);
        // Missing extras give the advanced computer level and no assistance.
        byte level = intent.getByteExtra(PARAM_PLAY_LEVEL, AutoGamePlayer.LEVEL_ADVANCED);
        boolean assisted = intent.getBooleanExtra(PARAM_PLAY_ASSISTED, false);
        GamePlayer player1;
        GamePlayer player2;
        switch (playMode) {
            case MODE_SINGLE:
                player1 = new ManualGamePlayer((byte) 0, assisted, level);
                player2 = new AutoGamePlayer((byte) 1, level);
                break;
            case MODE_DOUBLE:
                player1 = new ManualGamePlayer((byte) 0, assisted, level);
                player2 = new ManualGamePlayer((byte) 1, assisted, level);
                break;
            case MODE_BLUETOOTH:
                // setupBlueTooth must run first because it sets bluetoothConnectionMode, which
                // isBLHost reads for both players below; returning stops onCreate before model and
                // gameView exist.
                if (!setupBlueTooth(getIntent())) {
                    finish();
                    return;
                }
                player1 = new BTLocalGamePlayer(isBLHost(), (byte) 0, assisted, level);
                player2 = new BTRemoteGamePlayer(isBLHost(), (byte) 1);
                break;
            case MODE_BLE_GATT:
                byte playerType = intent.getByteExtra("PLAYER_TYPE", (byte) 0);
                // Only CLIENT_TYPE makes this device the GATT client and guest. Any other value,
                // including a missing extra (0), makes it the server and host.
                if (playerType == IGattService.CLIENT_TYPE) {
                    // These players are static fields filled before this screen opens, not new
                    // objects; each device puts its own local player in slot 0.
                    player1 = BleGattPlayers.localBleGattClientPlayer;
                    player2 = BleGattPlayers.remoteBleGattServerPlayer;
                    bluetoothConnectionMode = BluePair.MODE_GUEST;
                } else {
                    player1 = BleGattPlayers.localBleGattServerPlayer;
                    player2 = BleGattPlayers.remoteBleGattClientPlayer;
                    bluetoothConnectionMode = BluePair.MODE_HOST;
                }
                break;
            case MODE_SPECTACLE:
                // Both sides are computer players at the advanced level, whatever level the extras
                // gave.
                player1 = new AutoGamePlayer((byte) 0, AutoGamePlayer.LEVEL_ADVANCED);
                player2 = new AutoGamePlayer((byte) 1, AutoGamePlayer.LEVEL_ADVANCED);
                break;
            // An unknown mode builds the same pair as MODE_SINGLE.
            default:
                player1 = new ManualGamePlayer((byte) 0, assisted, level);
                player2 = new AutoGamePlayer((byte) 1, level);
        }
        model = new GameModel();
        // Activity-private preferences, holding only the speed; the turn flag lives in
        // PREF_NAME_PLAYER_TURN.
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        model.setProgress(pref.getInt(PARAM_SPEED, 80));
        model.players[0] = player1;
        model.players[1] = player2;
        // In both Bluetooth modes the host role fixes the side instead of the stored flag: a
        // classic Bluetooth host gets 0 and its guest 1, while a BLE GATT host gets 1 and its
        // guest 0.
        model.ctxt_side = getNextPlayer(this, nextPlayerDefaultIsUpperSide(), (playMode == MODE_BLUETOOTH) || (playMode == MODE_BLE_GATT));
        // Classic Bluetooth waits here: connected() or a later onResume starts the model once the
        // connection exists.
        if (playMode != MODE_BLUETOOTH)
            model.start();
        // At most one stream plays at a time, so a new sound can cut off one still playing.
        clickPlayer = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        clickSound = clickPlayer.load(this, R.raw.click, 1);
        grabSound = clickPlayer.load(this, R.raw.grab, 1);
        // The view gets the pool and both ids to play sounds itself, which is why each release of
        // the pool below is paired with gameView.end().
        gameView = new GameView(this, model, clickPlayer, clickSound, grabSound);
        setContentView(gameView);
        // Focus lets the view receive key events.
        gameView.requestFocus();

        // Log the Mobile Ads SDK version.
        Log.d(TAG, "Google Mobile Ads SDK Version: " + MobileAds.getVersion());

        // Runs with an empty completion callback before consent is known; ad loads come only from
        // initializeMobileAdsSdk, onResume and showInterstitial.
        MobileAds.initialize(this, initializationStatus -> {
        });

        googleMobileAdsConsentManager =
                GoogleMobileAdsConsentManager.getInstance(getApplicationContext());
        // The callback may run later. The check after it acts at once on consent from a previous
        // session, and initializeMobileAdsSdk's flag makes whichever of the two paths comes second
        // return early.
        googleMobileAdsConsentManager.gatherConsent(this, consentError -> {
            if (consentError != null) {
                // Consent not obtained in current session.
                Log.w(TAG, String.format("%s: %s", consentError.getErrorCode(), consentError.getMessage()));
            }

            if (googleMobileAdsConsentManager.canRequestAds()) {
                initializeMobileAdsSdk();
            }

            if (googleMobileAdsConsentManager.isPrivacyOptionsRequired()) {
                // Regenerate the options menu to include a privacy setting.
                invalidateOptionsMenu();
            }

        });

        // Attempt to load ads using consent obtained in the previous session.
        if (googleMobileAdsConsentManager.canRequestAds()) {
            initializeMobileAdsSdk();
        }

    }

    /**
     * getNextPlayer turns true into side 1 and false into side 0, so local modes default to side
     * 0.
     */
    boolean nextPlayerDefaultIsUpperSide() {
        if (playMode == MODE_BLUETOOTH) {
            return !isBLHost();
        } else if (playMode == MODE_BLE_GATT) {
            return isBLHost();
        } else
            return false;
    }

    private boolean isBLHost() {
        // Calling equals on the constant means a null mode is simply not the host.
        return BluePair.MODE_HOST.equals(bluetoothConnectionMode);
    }

    /**
     * Returns 1 or 0 and saves the inverse, so the next call flips. With changeNext false the
     * saved flag wins: a fresh install with default false returns 0 and saves true, and the next
     * call returns 1 and saves false. With changeNext true, playerNextValue always wins, yet its
     * inverse is still saved, so after a classic Bluetooth host game (false) the next local game
     * starts on side 1.
     */
    public static byte getNextPlayer(Context ctxt, boolean playerNextValue, boolean changeNext) {
        SharedPreferences pref = ctxt.getApplicationContext().getSharedPreferences(PREF_NAME_PLAYER_TURN, MODE_PRIVATE);
        boolean nextval = pref.getBoolean(PARAM_NEXT_PLAYER, playerNextValue);
        boolean send = changeNext ? playerNextValue : nextval;
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(PARAM_NEXT_PLAYER, !send);
        editor.apply();
        return (byte) (send ? 1 : 0);
    }

    /**
     * Uses the saved flag, which gives the alternating sequence.
     */
    public static byte getNextPlayer(Context ctxt, boolean playerNextValue) {
        return getNextPlayer(ctxt, playerNextValue, false);
    }

    /**
     * Package-visible and set in onCreate; the dialogs, the start-side choice and onResume read
     * it.
     */
    int playMode = MODE_SINGLE;

    /**
     * Returns false after a toast and finish() when the device has no Bluetooth adapter. Otherwise
     * it only builds the thread: the host listens without an address, the guest connects to the
     * DEVICE_ADDRESS extra, and onResume does the start.
     */
    private boolean setupBlueTooth(Intent intent) {
        // get bluetooth adapter
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
            finish();
            return false;
        }
        String address = intent.getStringExtra(BluePair.EXTRA_DEVICE_ADDRESS);
        bluetoothConnectionMode = intent.getStringExtra(BluePair.CONNECTION_MODE);
        if (isBLHost()) {
            bluetoothInitThread = new ServerThread(bluetoothAdapter, this);
        } else {
            bluetoothInitThread = new ClientThread(bluetoothAdapter, address, this);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Once a side has lost, back closes the screen directly, skipping the players' onGameExit
        // and the return to PlayMode that endGame does.
        if (model.lost((byte) 0) || model.lost((byte) 1)) {
            //release
            if (clickPlayer != null) {
                clickPlayer.release();
                clickPlayer = null;
            }
            if (gameView != null) {
                gameView.end();
            }
            finish();
            return;
        }
        showExitDialog();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // stop takes the stream ids that play() returns, not these sound ids, so every stream is
        // paused instead.
        if (clickPlayer != null) {
            clickPlayer.autoPause();
        }
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
        // Called by the sound switch in the settings dialog.
        model.soundOn = isChecked;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Every move of the bar changes the speed at once; only onStopTrackingTouch saves it.
        model.setProgress(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        model.setProgress(seekBar.getProgress());
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        model.setProgress(seekBar.getProgress());
        // The saved value becomes the starting speed in the next onCreate.
        SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
        editor.putInt(PARAM_SPEED, seekBar.getProgress());
        editor.apply();
    }

    /**
     * To show the settings dialog when the user clicks the settings button
     */
    @Override
    public void showSettingsDialog() {
        // The activity listens to both controls itself, and setCancelable(false) leaves OK and the
        // back key as the only ways to close.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.settings);
        SeekBar seekbar = dialog.findViewById(R.id.speedControl);
        seekbar.setProgress(model.progress);
        seekbar.setOnSeekBarChangeListener(this);
        SwitchCompat soundSwitch = dialog.findViewById(R.id.soundSwitch);
        soundSwitch.setChecked(model.soundOn);
        soundSwitch.setOnCheckedChangeListener(this);
        Button okbtn = dialog.findViewById(R.id.okBtn);
        okbtn.setOnClickListener((View v) -> dialog.dismiss());
        // Returning true consumes every key, so only back has any effect while the dialog is up.
        dialog.setOnKeyListener((dialogInterface, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                dialogInterface.dismiss();
            }
            return true;
        });
        dialog.show();
    }


    /**
     * Tells both players the game is over, frees the sound pool and view, then opens PlayMode and
     * finishes. Nulling clickPlayer keeps onDestroy from releasing it again.
     */
    void endGame() {
        model.players[0].onGameExit();
        model.players[1].onGameExit();
        if (clickPlayer != null) {
            clickPlayer.release();
            clickPlayer = null;
        }
        if (gameView != null) {
            gameView.end();
        }
        Intent i = new Intent(this, PlayMode.class);
        // NO_HISTORY keeps the PlayMode screen off the back stack once the user leaves it.
        i.setFlags(i.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(i);
        finish();
    }

    /**
     * To show the exit dialog when the user clicks the back button in the game screen
     * when the game is not over
     */
    public void showExitDialog() {
        // Asks for confirmation only while the game is running: Yes runs endGame and No just
        // closes. A finished game goes straight to endGame.
        if (!model.lost((byte) 0) && !model.lost((byte) 1)) { // Game is not over
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.exit);
            Button yesbtn = dialog.findViewById(R.id.yesBtn),
                    nobtn = dialog.findViewById(R.id.noBtn);
            yesbtn.setOnClickListener((View v) -> {
                dialog.dismiss();
                endGame();
            });
            nobtn.setOnClickListener((View v) -> dialog.dismiss());
            dialog.setOnKeyListener((dialogInterface, keyCode, event) -> {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialogInterface.dismiss();
                }
                return true;
            });
            dialog.show();
        } else {
            endGame();
        }

    }

    @SuppressWarnings("deprecation")
    void vibrate() {
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            VibrationEffect vibrationEffect = VibrationEffect.createOneShot(1000, VibrationEffect.DEFAULT_AMPLITUDE);
            vibrator.vibrate(vibrationEffect);
        } else {
            vibrator.vibrate(1000);
        }
    }

    /**
     * Show the game over dialog
     */
    public void showGameOver() {
        // Closing by OK or by back fires the dismiss listener, which shows a held interstitial ad
        // or starts loading one.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        // The win layout appears only in single and Bluetooth modes, and only when player 1 has
        // lost. Double and spectacle modes always show the plain layout.
        if (((playMode == MODE_SINGLE) || (playMode == MODE_BLUETOOTH) || (playMode == MODE_BLE_GATT)) && model.lost((byte) 1)) {
            dialog.setContentView(R.layout.game_over_win);
        } else {
            dialog.setContentView(R.layout.game_over);
        }
        Button closeBtn = dialog.findViewById(R.id.okBtn);
        closeBtn.setOnClickListener((View v) -> dialog.dismiss());
        dialog.setOnDismissListener(dialogInterface -> showInterstitial());
        dialog.setOnKeyListener((dialogInterface, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                dialogInterface.dismiss();
            }
            return true;
        });
        dialog.show();
        // The vibration starts as the dialog appears.
        vibrate();
    }

    /**
     * Order matters: reset sets the new start side, start runs the model, and then each player
     * resets its own state.
     */
    void resetGame() {
        // Same start-side rule as onCreate, so local games keep alternating across resets.
        model.reset(getNextPlayer(this, nextPlayerDefaultIsUpperSide(), (playMode == MODE_BLUETOOTH) || (playMode == MODE_BLE_GATT)));
        model.start();
        model.players[0].onGameReset();
        model.players[1].onGameReset();
        gameView.requestFocus();
    }

    /**
     * To show the reset dialog when the user clicks the reset button in the game screen
     */
    @Override
    public void showResetDialog() {
        // Same pattern as showExitDialog, with resetGame in place of endGame.
        if (!model.lost((byte) 0) && !model.lost((byte) 1)) { // Game is not over
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.reset);
            Button yesbtn = dialog.findViewById(R.id.yesBtn),
                    nobtn = dialog.findViewById(R.id.noBtn);
            yesbtn.setOnClickListener((View v) -> {
                dialog.dismiss();
                resetGame();
            });
            nobtn.setOnClickListener((View v) -> dialog.dismiss());
            dialog.setOnKeyListener((dialogInterface, keyCode, event) -> {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialogInterface.dismiss();
                }
                return true;
            });
            dialog.show();
        } else {
            resetGame();
        }

    }

    public GameModel getModel() {
        return model;
    }

    @Override
    public void onDestroy() {
        // The BLE players are static, so they are checked here in every mode. Each one is shut
        // down in turn: stop scanning or advertising, cancel every connection, then close.
        super.onDestroy();
        // clean BLE gatt resources
        if (BleGattPlayers.remoteBleGattServerPlayer != null) {
            BleGattPlayers.remoteBleGattServerPlayer.stopScanning();
            List<BluetoothPeripheral> cps = BleGattPlayers.remoteBleGattServerPlayer.bleCentral.getConnectedPeripherals();
            for (BluetoothPeripheral p : cps) {
                BleGattPlayers.remoteBleGattServerPlayer.bleCentral.cancelConnection(p);
            }
            BleGattPlayers.remoteBleGattServerPlayer.bleCentral.close();
        }
        if (BleGattPlayers.localBleGattServerPlayer != null) {
            BleGattPlayers.localBleGattServerPlayer.blePeripheral.stopAdvertising();
            Collection<BluetoothCentral> cps = BleGattPlayers.localBleGattServerPlayer.blePeripheral.getConnectedCentrals();
            for (BluetoothCentral p : cps) {
                BleGattPlayers.localBleGattServerPlayer.blePeripheral.cancelConnection(p);
            }
            BleGattPlayers.localBleGattServerPlayer.blePeripheral.close();
        }
        // clean bluetooth resources
        if (bluetoothConnectedThread != null)
            bluetoothConnectedThread.end();
        // A server or client thread still waiting for the peer closes its socket and ends.
        if (bluetoothInitThread != null)
            bluetoothInitThread.interrupt();
        // The screen may also be destroyed without the back key or the exit dialog.
        if (gameView != null)
            gameView.end();
        // Guarded because endGame or onBackPressed may already have released and nulled it.
        if (clickPlayer != null) {
            clickPlayer.release();
            clickPlayer = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The start is deferred to the first onResume. The thread is kept for onDestroy, and a
        // thread can only be started once, so later resumes leave it.
        if (bluetoothInitThread != null && bluetoothInitThread.getState() == Thread.State.NEW) {
            bluetoothInitThread.start();
        }
        // model is null when onCreate returned early after a failed Bluetooth setup, and the
        // consent manager is also unset then, so this guard covers both.
        if (model != null && gameView != null) {
            // Classic Bluetooth starts only once connected() has the connection.
            if (!model.lost((byte) 0) && !model.lost((byte) 1) && (playMode != MODE_BLUETOOTH || bluetoothConnectedThread != null))
                model.start();
            gameView.requestFocus();
            // Consent obtained in the previous session can be used to request ads.
            if (googleMobileAdsConsentManager.canRequestAds()) {
                Log.i(TAG, "Loading ads ...");
                // loadAd returns at once while a load runs or an ad is held.
                loadAd();
            }else {
                Log.e(TAG, "googleMobileAdsConsentManager.canRequestAds() = false: Ads not loading!");
            }
        }
    }

    @Override
    public void connected(BluetoothSocket bluetoothSocket) {
        // Registers the remote player as a subscriber of the connection thread and gives the local
        // player the connection; the casts hold because MODE_BLUETOOTH built exactly these player
        // types. Setting the field also lets later onResume calls start the model.
        bluetoothConnectedThread = new ConnectedThread(bluetoothSocket);
        bluetoothConnectedThread.addSubscriber((BTRemoteGamePlayer) model.players[1]);
        ((BTLocalGamePlayer) model.players[0]).setConnection(bluetoothConnectedThread);
        bluetoothConnectedThread.start();
        model.start();
    }


    private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
    private InterstitialAd interstitialAd;
    /**
     * True from a load request until either callback runs; together with interstitialAd it allows
     * only one ad to load or wait at a time.
     */
    private boolean adIsLoading;


    /**
     * Does nothing while a load is under way or an ad is held; the callbacks clear these fields so
     * a later call can load again.
     */
    public void loadAd() {
        // Request a new ad if one isn't already loaded.
        if (adIsLoading || interstitialAd != null) {
            return;
        }
        adIsLoading = true;
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this, AD_UNIT_ID, adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd ad) {
                // The ad is kept until shown, and the content callbacks below null it so the next
                // showInterstitial loads a fresh one.
                interstitialAd = ad;
                adIsLoading = false;
                Log.i(TAG, "onAdLoaded");
                ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Called when fullscreen content is dismissed.
                        // Make sure to set your reference to null so you don't
                        // show it a second time.
                        interstitialAd = null;
                        Log.d("TAG", "The ad was dismissed.");
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        // Called when fullscreen content failed to show.
                        // Make sure to set your reference to null so you don't
                        // show it a second time.
                        interstitialAd = null;
                        Log.d("TAG", "The ad failed to show.");
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        // Called when fullscreen content is shown.
                        Log.d("TAG", "The ad was shown.");
                    }
                });
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                Log.e(TAG, "Add failed to load: " + loadAdError.getMessage());
                // Clearing both lets the next loadAd, from onResume or showInterstitial, try
                // again.
                interstitialAd = null;
                adIsLoading = false;
            }
        });
    }


    /**
     * Called when the game-over dialog closes. It shows a held ad, or otherwise starts a load for
     * the next game over if consent allows.
     */
    private void showInterstitial() {
        // Show the ad if it's ready. Otherwise reload the ad.
        if (interstitialAd != null) {
            Log.i(TAG, "Showing ads ...");
            interstitialAd.show(this);
        } else {
            Log.w(TAG, "interstitialAd = null: no ads.");
            // Consent obtained in the previous session can be used to request ads.
            if (googleMobileAdsConsentManager.canRequestAds()) {
                Log.i(TAG, "Loading ads ...");
                loadAd();
            }else {
                Log.e(TAG, "googleMobileAdsConsentManager.canRequestAds() = false: Ads not loading!");
            }
        }
    }


    /**
     * getAndSet lets only the first caller through, whether that is the consent callback or
     * onCreate, and the SDK's completion callback then loads the first ad.
     */
    private void initializeMobileAdsSdk() {
        if (isMobileAdsInitializeCalled.getAndSet(true)) {
            return;
        }

        // Initialize the Google Mobile Ads SDK, then load an ad.
        MobileAds.initialize(this, initializationStatus -> loadAd());

    }

}
