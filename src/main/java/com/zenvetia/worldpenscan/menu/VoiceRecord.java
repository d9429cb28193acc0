/*
 * Drives a voice memo screen that records microphone audio to a temporary 3GPP file, plays back,
 * shares and deletes recordings, and copies them into VOICE_DIR under a name the user types.
 * Button handlers set up in initViews call a few start, stop and pause helpers. These keep the
 * flags mIsRecord, mIsPlay and mIsPause and the path mFilePath in step, then pass a status code to
 * updateUI, which enables, disables and re-skins the widgets. Recording and playback progress are
 * refreshed by Runnables that re-post themselves on one Handler every 100 ms until their flag or
 * the player's playing state turns false. A path still inside TMP_DIR marks an unsaved recording:
 * leaving the screen offers to save it, and onDestroy deletes the temporary files.
 */
package com.zenvetia.worldpenscan.menu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvetia.blemanager.Global;
import com.zenvetia.worldpenscan.R;
import com.zenvetia.worldpenscan.utility.Const;
import com.zenvetia.worldpenscan.utility.Utility;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class VoiceRecord extends Activity {

    private final String MP3 = ".mp3";
    private final String THREE_GPP = ".3gpp";
    private final String WAV = ".wav";
    /**
     * The screen's mode, kept in mCurrentMode, tells the finish button whether it saves a fresh
     * recording or acts on a played file.
     */
    private final int RECORD_MODE = 0;
    private final int PLAY_MODE = 1;
    /**
     * Status codes accepted by updateUI; each maps to one set of widget changes, and unknown
     * values fall to the default branch and change nothing.
     */
    private final int RECORD_STATUS_START = 0;
    private final int RECORD_STATUS_STOP = 1;
    private final int PLAYER_STATUS_START = 2;
    private final int PLAYER_STATUS_STOP = 3;
    private final int PLAYER_STATUS_READY = 4;
    private final int PLAYER_STATUS_PAUSE = 5;

    private ImageButton mRecordBtn;
    private ImageButton mPlayBtn;
    private ImageButton deleteBtn;
    private ImageButton shareBtn;
    private ImageButton mFinishBtn;
    private TextView mFileNameText;
    private TextView mTimeText;
    private SeekBar mPlayerBar;

    /**
     * Path of the current recording or loaded file, or null after a delete. A path under TMP_DIR
     * means the recording has not been saved yet.
     */
    private String mFilePath;

    /**
     * Replaced by prepareRecord before every recording and set to null by stopRecord, so it can be
     * null between recordings.
     */
    private MediaRecorder mRecorder = new MediaRecorder();
    private MediaPlayer mMPlayer = new MediaPlayer();
    /**
     * Shared by the amplitude loop and the playback loop; both post their next tick here.
     */
    private Handler mHandler = new Handler();
    private WorkTimer mTimer = new WorkTimer();
    /**
     * mIsPause is true only after pausePlay, while the player still holds its prepared source;
     * startPlay uses it to resume without preparing again.
     */
    private boolean mIsPlay = false;
    private boolean mIsPause = false;
    private boolean mIsRecord = false;

    /**
     * Set by updateUI: RECORD_STATUS_START selects RECORD_MODE, and PLAYER_STATUS_START or
     * PLAYER_STATUS_READY select PLAY_MODE.
     */
    private int mCurrentMode;

    private ImageView mMicLevel_1;
    private ImageView mMicLevel_2;
    private ImageView mMicLevel_3;
    private ImageView mMicLevel_4;

    private final String TAG = "VoiceRecord";
    // Flag for debugging
    private final boolean DEBUG = false;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu_voicerecord);
        initViews();
    }

    /**
     * Pauses playback and stops recording without refreshing the buttons, since the screen may
     * close. If mFilePath still lies in TMP_DIR, the user is asked whether to save it before
     * leaving. The save dialog has no cancel button, so dismissing it leaves the activity open.
     */
    @Override
    public void onBackPressed() {
        pausePlay();
        stopRecord(false);
        // Only a recording still under TMP_DIR triggers the prompt; saved or loaded files and a
        // null path close the screen at once.
        if (mFilePath != null && mFilePath.indexOf(Const.TMP_DIR) != -1) {
            AlertDialog.Builder mDialog = new AlertDialog.Builder(VoiceRecord.this);
            mDialog.setIcon(R.drawable.app_icon);
            mDialog.setMessage(R.string.voicerecord_file_not_save);
            mDialog.setPositiveButton(R.string.yes, new android.content.DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Answering yes opens a name dialog prefilled with the file name minus
                    // ".3gpp". For example, a temp file "x.3gpp" shows "x".
                    final AlertDialog.Builder alertDialog = new AlertDialog.Builder(VoiceRecord.this);
                    alertDialog.setIcon(R.drawable.app_icon);
                    alertDialog.setTitle(getString(R.string.save_file_name));
                    final EditText editText = new EditText(VoiceRecord.this);
                    editText.setText(getFileNameByPath(mFilePath).replaceFirst(THREE_GPP, ""));
                    alertDialog.setView(editText);
                    alertDialog.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The typed name gets THREE_GPP appended. An existing file with the
                            // same name is handed to Utility.copyFile as the target.
                            final String mSaveFilePath = Const.VOICE_DIR + editText.getText().toString() + THREE_GPP;
                            // Unlike the finish button's save, no check compares the target with
                            // the source here, because a TMP_DIR path never equals a VOICE_DIR
                            // path built from a typed name.
                            Utility.copyFile(mFilePath, mSaveFilePath);
                            mFilePath = mSaveFilePath;
                            // Calls the Activity implementation directly, because calling
                            // onBackPressed here would pause, stop and ask again.
                            VoiceRecord.super.onBackPressed();
                        }
                    });
                    alertDialog.show();
                }
            });
            mDialog.setNegativeButton(R.string.no, new android.content.DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    VoiceRecord.super.onBackPressed();
                }
            });
            mDialog.create();
            mDialog.show();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Global.mIsAppRunning is true only between onResume and onPause of this screen, for code
     * elsewhere that reads the shared flag.
     */
    protected void onResume() {
        super.onResume();
        Global.mIsAppRunning = true;

    }

    @Override
    protected void onPause() {
        super.onPause();
        Global.mIsAppRunning = false;
    }

    /**
     * Stops any recording or playback first, then frees both media objects. mRecorder is checked
     * for null because stopRecord clears it after releasing.
     */
    public void onDestroy() {
        super.onDestroy();
        stopRecordAndPlayer();
        // Deletes the temporary recordings, so an unsaved recording is lost once the activity is
        // destroyed.
        deleteTmpFile();
        mMPlayer.release();
        if (mRecorder != null) {
            mRecorder.release();
        }
        Utility.unbindDrawables(mRecordBtn);
        Utility.unbindDrawables(mPlayBtn);
        Utility.unbindDrawables(mFinishBtn);
    }

    /**
     * Looks up every widget and attaches its handler. Play, delete, share and finish start
     * disabled until a recording exists or a file is chosen from the list.
     */
    private void initViews() {
        mRecordBtn = (ImageButton) findViewById(R.id.voicerecord_record);
        mRecordBtn.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                // Starting a recording stops any playback, clears old temp files and records to a
                // new TMP_DIR path. A second tap while recording stops it and refreshes the
                // buttons.
                if (!mIsRecord) {
                    stopRecordAndPlayer();

                    try {
                        deleteTmpFile();
                        // The file name comes from Utility.getCurrentDate, so each recording gets
                        // its own temp file with a ".3gpp" suffix.
                        mFilePath = Const.TMP_DIR + Utility.getCurrentDate() + THREE_GPP;
                        prepareRecord(mFilePath);
                        startRecord();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // An IOException, including the one prepareRecord throws when the folder
                        // cannot be made, is reported to the user as a disabled microphone.
                        Toast.makeText(VoiceRecord.this, getResources().getString(R.string.mic_diable), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    stopRecord(true);
                }
            }
        });

        mPlayBtn = (ImageButton) findViewById(R.id.voicerecord_play);
        // Enabled by updateUI after recording stops (RECORD_STATUS_STOP) or after a file is picked
        // (PLAYER_STATUS_READY).
        mPlayBtn.setEnabled(false);
        mPlayBtn.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                // When the player is idle or paused, the file must still exist before startPlay.
                // While it is playing, the same button pauses.
                if (!mMPlayer.isPlaying()) {
                    if (!Utility.isFileExist(mFilePath)) {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(VoiceRecord.this);
                        dialog.setIcon(R.drawable.app_icon);
                        dialog.setMessage(R.string.file_not_exist);
                        dialog.setNegativeButton(getString(R.string.confirm), null);
                        dialog.show();
                        return;
                    }
                    try {
                        startPlay();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Resets the player so that a failed setDataSource or prepare does not
                        // leave it in a state the next attempt cannot use.
                        stopPlay();
                    }
                } else {
                    pausePlay();
                }
            }
        });

        deleteBtn = (ImageButton) findViewById(R.id.voicerecord_delete);
        deleteBtn.setEnabled(false);
        deleteBtn.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {

                AlertDialog.Builder mDialog = new AlertDialog.Builder(VoiceRecord.this);
                mDialog.setIcon(R.drawable.app_icon);
                mDialog.setTitle(R.string.voicerecord_delete_tltle);
                mDialog.setMessage(R.string.voicerecord_delete_message);
                mDialog.setPositiveButton(getString(R.string.confirm), new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stops recording and playback before deleting, so the file is not held
                        // open, then returns the widgets to their empty state.
                        stopRecordAndPlayer();
                        if (mFilePath != null && mFilePath.length() != 0) {
                            Utility.deleteFile(mFilePath);
                        }
                        mFilePath = null;
                        deleteBtn.setEnabled(false);
                        shareBtn.setEnabled(false);
                        mFinishBtn.setEnabled(false);
                        mPlayBtn.setEnabled(false);
                        mPlayerBar.setVisibility(View.GONE);
                        mTimeText.setText("00:00");
                        mFileNameText.setVisibility(View.GONE);
                    }
                });
                mDialog.setNegativeButton(getString(R.string.cancel), null);
                mDialog.show();
            }
        });

        shareBtn = (ImageButton) findViewById(R.id.voicerecord_share);
        shareBtn.setEnabled(false);
        shareBtn.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
                stopRecordAndPlayer();
                if (mFilePath != null && mFilePath.length() != 0) {
                    Utility.shareMedia(VoiceRecord.this, mFilePath);
                }
            }
        });

        ImageButton mListBtn = (ImageButton) findViewById(R.id.voicerecord_list);
        mListBtn.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                stopRecordAndPlayer();
                onShowFileList();
            }
        });

        mPlayerBar = (SeekBar) findViewById(R.id.voicerecord_seekbar);
        mPlayerBar.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Seeks only while playing. The bar's range is set to the duration, so progress is
                // in milliseconds. Returning false lets the SeekBar go on handling the touch
                // itself.
                if (mMPlayer.isPlaying()) {
                    SeekBar sb = (SeekBar) v;
                    mMPlayer.seekTo(sb.getProgress());
                }
                return false;
            }
        });

        mFinishBtn = (ImageButton) findViewById(R.id.voicerecord_finish);
        mFinishBtn.setEnabled(false);
        mFinishBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Check the available SD card space before saving.
                final double minSpace = 10;
                // The shortfall message appends the limit, so the user sees "(10MB)" after the
                // sdcard_lack_space text.
                if (Utility.getSDCardAvailSize() < minSpace) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(VoiceRecord.this);
                    dialog.setIcon(R.drawable.app_icon);
                    dialog.setMessage(getString(R.string.sdcard_lack_space) + "(" + (int) minSpace + "MB)");
                    dialog.setNegativeButton(getString(R.string.confirm), null);
                    dialog.show();
                    return;
                }
                // In PLAY_MODE the finish button shows the stop icon while playing or paused, so a
                // tap then stops playback. Only when stopped does it open the save dialog.
                if (mCurrentMode == PLAY_MODE) {
                    if (mIsPlay || mIsPause) {
                        stopPlay();
                    } else {
                        stopRecordAndPlayer();
                        // check the file if exist before saving
                        if (!Utility.isFileExist(mFilePath)) {
                            AlertDialog.Builder dialog = new AlertDialog.Builder(VoiceRecord.this);
                            dialog.setIcon(R.drawable.app_icon);
                            dialog.setMessage(R.string.file_not_exist);
                            dialog.setNegativeButton(getString(R.string.confirm), null);
                            dialog.show();
                            return;
                        }

                        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(VoiceRecord.this);
                        alertDialog.setIcon(R.drawable.app_icon);
                        alertDialog.setTitle(getString(R.string.save_file_name));
                        final EditText editText = new EditText(VoiceRecord.this);
                        editText.setText(getFileNameByPath(mFilePath).replaceFirst(THREE_GPP, ""));
                        alertDialog.setView(editText);
                        alertDialog.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                final String mSaveFilePath = Const.VOICE_DIR + editText.getText().toString() + THREE_GPP;
                                // Skips the copy when the name is unchanged. For example, a list
                                // file "memo.3gpp" is prefilled as "memo", rebuilt as VOICE_DIR +
                                // "memo.3gpp", equals mFilePath, and so is not copied onto itself.
                                if (!mFilePath.equals(mSaveFilePath)) {
                                    Utility.copyFile(mFilePath, mSaveFilePath);
                                    mFilePath = mSaveFilePath;
                                }
                                Toast.makeText(VoiceRecord.this, getResources().getString(R.string.bookmark_save_complete) + Const.VOICE_DIR, Toast.LENGTH_SHORT).show();
                            }
                        });
                        alertDialog.show();
                    }
                }
                // This branch is independent of the PLAY_MODE one, but the play branch never
                // changes mCurrentMode, so at most one of the two runs per tap.
                if (mCurrentMode == RECORD_MODE) {
                    stopRecordAndPlayer();
                    // check the file if exist before saving
                    if (!Utility.isFileExist(mFilePath)) {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(VoiceRecord.this);
                        dialog.setIcon(R.drawable.app_icon);
                        dialog.setMessage(R.string.file_not_exist);
                        dialog.setNegativeButton(getString(R.string.confirm), null);
                        dialog.show();
                        return;
                    }
                    AlertDialog.Builder mDialog = new AlertDialog.Builder(VoiceRecord.this);
                    mDialog.setIcon(R.drawable.app_icon);
                    mDialog.setTitle(getString(R.string.save_file_name));
                    final EditText editText = new EditText(VoiceRecord.this);
                    editText.setText(getFileNameByPath(mFilePath).replaceFirst(THREE_GPP, ""));
                    mDialog.setView(editText);
                    mDialog.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            final String name = editText.getText().toString();
                            final String newPath = Const.VOICE_DIR + name + THREE_GPP;
                            // After a copy, mFilePath points at the saved file, so onBackPressed
                            // no longer sees a TMP_DIR path and asks nothing.
                            if (!mFilePath.equals(newPath)) {
                                Utility.copyFile(mFilePath, newPath);
                                mFilePath = newPath;
                            }
                            mFileNameText.setVisibility(View.VISIBLE);
                            mFileNameText.setText(getFileNameByPath(mFilePath));
                        }
                    });
                    mDialog.show();
                }
            }
        });

        mMicLevel_1 = (ImageView) findViewById(R.id.voicerecord_mic_level_1);
        mMicLevel_2 = (ImageView) findViewById(R.id.voicerecord_mic_level_2);
        mMicLevel_3 = (ImageView) findViewById(R.id.voicerecord_mic_level_3);
        mMicLevel_4 = (ImageView) findViewById(R.id.voicerecord_mic_level_4);
        // Hides all four level bars before any recording has started.
        updateAmplitudeUI(0);

        mFileNameText = (TextView) findViewById(R.id.voicerecord_filename);
        mTimeText = (TextView) findViewById(R.id.voicerecord_timer);

    }

    /**
     * Maps a status code to widget changes. RECORD_STATUS_STOP and PLAYER_STATUS_PAUSE only adjust
     * buttons and leave mCurrentMode as it was.
     */
    private void updateUI(int statu) {
        switch (statu) {

            case RECORD_STATUS_START:
                mCurrentMode = RECORD_MODE;
                mRecordBtn.setImageResource(R.drawable.stop_selector);
                mPlayBtn.setEnabled(false);
                mPlayerBar.setVisibility(View.GONE);
                mFileNameText.setVisibility(View.GONE);

                mFinishBtn.setImageResource(R.drawable.voice_save_selector);
                mFinishBtn.setEnabled(true);
                break;

            case RECORD_STATUS_STOP:
                mPlayBtn.setEnabled(true);
                shareBtn.setEnabled(true);
                deleteBtn.setEnabled(true);
                mRecordBtn.setImageResource(R.drawable.record_start_selector);
                break;

            case PLAYER_STATUS_START:
                mCurrentMode = PLAY_MODE;
                mRecordBtn.setEnabled(false);
                mPlayBtn.setImageResource(R.drawable.pause_selector);

                mPlayerBar.setMax(mMPlayer.getDuration());
                mPlayerBar.setVisibility(View.VISIBLE);
                mFileNameText.setVisibility(View.VISIBLE);
                mFileNameText.setText(getFileNameByPath(mFilePath));

                mFinishBtn.setImageResource(R.drawable.stop_selector);
                mFinishBtn.setEnabled(true);
                mRecordBtn.setEnabled(false);
                break;

            case PLAYER_STATUS_STOP:
                mPlayBtn.setImageResource(R.drawable.play_selector);
                mRecordBtn.setEnabled(true);
                mPlayerBar.setProgress(0);
                mTimeText.setText("00:00");
                mFinishBtn.setImageResource(R.drawable.voice_save_selector);
                break;

            case PLAYER_STATUS_READY:

                mCurrentMode = PLAY_MODE;
                mFileNameText.setVisibility(View.VISIBLE);
                mFileNameText.setText(getFileNameByPath(mFilePath));

                mPlayBtn.setEnabled(true);
                shareBtn.setEnabled(true);
                deleteBtn.setEnabled(true);

                mFinishBtn.setImageResource(R.drawable.voice_save_selector);
                mFinishBtn.setEnabled(false);
                break;

            case PLAYER_STATUS_PAUSE:
                mPlayBtn.setImageResource(R.drawable.play_selector);
                mRecordBtn.setEnabled(true);
                break;

            default:
                break;
        }

    }

    /**
     * Returns the text after the last "/". For example, "/sdcard/voice/memo.3gpp" gives
     * "memo.3gpp", and a path without "/" is returned whole. A null path throws.
     */
    private String getFileNameByPath(String path) {
        String[] name = path.split("/");
        return name[name.length - 1];
    }

    /**
     * Removes only entries in TMP_DIR whose names contain ".3gpp" or ".wav". A missing directory
     * makes list() return null, which is treated as empty.
     */
    private void deleteTmpFile() {
        File f = new File(Const.TMP_DIR);
        String[] mList = f.list();
        if (mList == null || mList.length == 0) {
            return;
        } else {

            for (String str : mList) {
                if (str.indexOf(THREE_GPP) != -1 || str.indexOf(WAV) != -1) {
                    new File(Const.TMP_DIR + str).delete();
                }
            }
        }

    }

    /**
     * Lists the voice folder with the .3gpp/.wav filter and shows it as a picker. Picking an entry
     * stops any activity and loads the file in PLAY_MODE without starting playback.
     */
    private void onShowFileList() {// 顯示列表
        AlertDialog.Builder listDia = new AlertDialog.Builder(this);
        listDia.setIcon(R.drawable.app_icon);
        listDia.setTitle(R.string.select_file);
        // update the file list.
        File f = new File(Const.VOICE_DIR);
        String[] fs = f.list();
        ArrayList<String> list = new ArrayList<String>();
        if (fs != null) {
            for (String fileName : fs) {
                if (!new File(Const.VOICE_DIR + fileName).isDirectory()) {
                    if (fileName.indexOf(THREE_GPP) != -1 || fileName.indexOf(WAV) != -1) {
                        list.add(fileName);
                    }
                }
            }
        }

        // Only regular files whose names contain ".3gpp" or ".wav" (memos saved before recordings
        // were named for their 3GPP format) are offered. A missing or empty directory shows the
        // no_file message instead.
        if (fs != null && list.size() != 0) {
            listDia.setItems(list.toArray(new String[list.size()]), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Lists and filters the folder again, then indexes the result by the tapped
                    // position. This matches the shown items only while the folder has not changed
                    // since the dialog was built.
                    File f = new File(Const.VOICE_DIR);
                    String[] fs = f.list();
                    ArrayList<String> list = new ArrayList<String>();
                    for (String fileName : fs) {
                        if (!new File(Const.VOICE_DIR + fileName).isDirectory()) {
                            if (fileName.indexOf(THREE_GPP) != -1 || fileName.indexOf(WAV) != -1) {
                                list.add(fileName);
                            }
                        }
                    }
                    // Loading a file sets mFilePath to a VOICE_DIR path, so backing out afterwards
                    // does not ask to save.
                    mFilePath = Const.VOICE_DIR + list.get(which);
                    stopRecordAndPlayer();
                    updateUI(PLAYER_STATUS_READY);
                    dialog.dismiss();
                }
            });
            listDia.show();
        } else {
            listDia.setMessage(R.string.no_file);
            listDia.setPositiveButton(R.string.confirm, null);
            listDia.show();
        }
    }

    /**
     * Creates the parent folder if needed and builds a fresh MediaRecorder, since the previous one
     * was released by stopRecord. The setters run in the order MediaRecorder requires: source,
     * output format, encoder, output file, then prepare.
     */
    private void prepareRecord(String path) throws IllegalStateException, IOException {
        stopRecordAndPlayer();

        // new File(path).getParentFile() is non-null for the TMP_DIR paths built by the record
        // button, which always include a folder.
        File file = new File(path).getParentFile();
        if (!file.exists()) {
            if (!file.mkdirs()) {
                throw new IOException("Path to file could not be created.");
            }
        }
        this.mRecorder = new MediaRecorder();

        this.mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        this.mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        this.mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        Log.d("20170609debugLog", "a");
        this.mRecorder.setOutputFile(path);
        this.mRecorder.prepare();

    }

    /**
     * Must follow prepareRecord, because mRecorder is null after any earlier stop. Starts the
     * elapsed-time clock and the 100 ms amplitude loop, then switches the widgets to recording
     * mode.
     */
    private void startRecord() throws RuntimeException {
        stopRecordAndPlayer();
        this.mRecorder.start();
        mTimer.init();
        mIsRecord = true;
        updateAmplitudeAndTimer();
        updateUI(RECORD_STATUS_START);
        updateAmplitudeUI(0);
    }

    /**
     * Each tick reads the peak amplitude since the last call, updates the bars and the elapsed
     * time, and posts the next tick 100 ms later. The chain ends on the first tick after
     * stopRecord clears mIsRecord.
     */
    private void updateAmplitudeAndTimer() {

        if (mIsRecord) {
            int ampl = mRecorder.getMaxAmplitude();
            // Scales the amplitude down to a level. For example, 10000 / 2700 = 3 lights one bar,
            // 16200 gives 6 for two bars, 21600 gives 8 for three bars, and 27000 or more gives 10
            // or above for all four.
            updateAmplitudeUI(ampl / 2700);
            mTimer.showWorkTime();
            Runnable r = new Runnable() {
                public void run() {
                    updateAmplitudeAndTimer();
                }
            };
            mHandler.postDelayed(r, 100);
        }
    }

    /**
     * Level 0 or below shows no bars, 1 to 3 shows one, 4 to 6 two, 7 to 9 three, and 10 or more
     * all four.
     */
    private void updateAmplitudeUI(int level) {
        if (level <= 0) {
            mMicLevel_1.setVisibility(View.INVISIBLE);
            mMicLevel_2.setVisibility(View.INVISIBLE);
            mMicLevel_3.setVisibility(View.INVISIBLE);
            mMicLevel_4.setVisibility(View.INVISIBLE);
        } else if (level <= 3) {
            mMicLevel_1.setVisibility(View.VISIBLE);
            mMicLevel_2.setVisibility(View.INVISIBLE);
            mMicLevel_3.setVisibility(View.INVISIBLE);
            mMicLevel_4.setVisibility(View.INVISIBLE);
        } else if (level <= 6) {
            mMicLevel_1.setVisibility(View.VISIBLE);
            mMicLevel_2.setVisibility(View.VISIBLE);
            mMicLevel_3.setVisibility(View.INVISIBLE);
            mMicLevel_4.setVisibility(View.INVISIBLE);
        } else if (level <= 9) {
            mMicLevel_1.setVisibility(View.VISIBLE);
            mMicLevel_2.setVisibility(View.VISIBLE);
            mMicLevel_3.setVisibility(View.VISIBLE);
            mMicLevel_4.setVisibility(View.INVISIBLE);
        } else {
            mMicLevel_1.setVisibility(View.VISIBLE);
            mMicLevel_2.setVisibility(View.VISIBLE);
            mMicLevel_3.setVisibility(View.VISIBLE);
            mMicLevel_4.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing unless a recording is running. Otherwise it stops the recorder, releases it and
     * nulls the field, so the next recording must go through prepareRecord again.
     */
    private void stopRecord(boolean isUpdateUI) {
        if (this.mIsRecord) {
            mTimer.close();
            if (this.mRecorder != null) {
                this.mRecorder.stop();
                this.mRecorder.release();
                this.mRecorder = null;
                log("mRecorder release");
            }
            this.mIsRecord = false;
            if (isUpdateUI) {
                updateUI(RECORD_STATUS_STOP);
            }
        }
    }

    /**
     * Resumes a paused file or starts it from scratch. A fresh start needs the player in its idle
     * state, which the constructor or stopPlay's reset provides, before setDataSource and prepare.
     */
    private void startPlay() throws IllegalStateException, IOException {
        if (mIsRecord) {
            stopRecord(true);
            updateUI(RECORD_STATUS_STOP);
        }
        if (mIsPlay) {
            stopPlay();
            updateUI(PLAYER_STATUS_STOP);
        }
        mTimer.init();
        // A paused player keeps its prepared source; setting the source again on it would throw
        // IllegalStateException.
        if (!mIsPause) {
            mMPlayer.setDataSource(mFilePath);
            mMPlayer.prepare();
        }
        mMPlayer.start();
        // Restarts from the bar position, so a position left on the bar while paused is honoured
        // on resume.
        if (mPlayerBar.getProgress() != 0) {
            mMPlayer.seekTo(mPlayerBar.getProgress());
        }
        mIsPlay = true;
        mIsPause = false;
        updatePlayStatu();
        updateUI(PLAYER_STATUS_START);
    }

    /**
     * Polls the player every 100 ms while it plays, moving the bar and the time text. Any
     * exception from isPlaying counts as not playing. When playback ends on its own, mIsPause is
     * false and stopPlay resets the player and the widgets.
     */
    private void updatePlayStatu() {
        boolean isPlaying = false;
        try {
            isPlaying = mMPlayer.isPlaying();
        } catch (Exception e) {
        }
        if (isPlaying) {
            int time = mMPlayer.getCurrentPosition();
            mPlayerBar.setProgress(time);
            String timeFormat = null;
            // Splits milliseconds into minutes and seconds. For example, 125300 ms gives 2 and 5,
            // shown as "02:05".
            int min = (time / 60000);
            int sec = (time / 1000) % 60;
            timeFormat = String.format("%02d:%02d", min, sec);
            mTimeText.setText(timeFormat);
            Runnable r = new Runnable() {
                public void run() {
                    updatePlayStatu();
                }
            };
            mHandler.postDelayed(r, 100);
        } else {
            // After pausePlay, mIsPlay is already false, so the pausePlay call here changes
            // nothing and the loop simply ends.
            if (mIsPause) {
                pausePlay();
            } else {
                stopPlay();
            }
        }
    }

    /**
     * Only acts while playing. It keeps the prepared source and marks the player as paused, so
     * startPlay can resume it.
     */
    private void pausePlay() {
        if (mIsPlay) {
            mMPlayer.pause();
            mIsPlay = false;
            mIsPause = true;
            updateUI(PLAYER_STATUS_PAUSE);
        }
    }

    /**
     * reset returns the player to its idle state and drops the source, so the next startPlay must
     * set the data source and prepare again.
     */
    private void stopPlay() {
        mMPlayer.reset();
        mIsPlay = false;
        mIsPause = false;
        updateUI(PLAYER_STATUS_STOP);
    }

    /**
     * Ends whichever activity is running and brings the buttons back to their stopped state.
     * Handlers call it before delete, share, list and save so that no file is in use.
     */
    private void stopRecordAndPlayer() {
        if (mIsRecord) {
            stopRecord(true);
            updateUI(RECORD_STATUS_STOP);
        }
        if (mIsPlay || mIsPause) {
            stopPlay();
            updateUI(PLAYER_STATUS_STOP);
        }
    }

    /**
     * Measures recording time from a wall-clock start stamp set by init. Playback does not use it;
     * updatePlayStatu writes the time there.
     */
    class WorkTimer {
        private long startRecordTime;

        private void showWorkTime() {
            long m_nowTime;
            long m_useTime;
            SimpleDateFormat df;
            m_nowTime = System.currentTimeMillis();
            // Elapsed milliseconds are formatted as a date in UTC. For example, 75000 ms gives
            // "01:15", and since no hour field is printed, 3661000 ms shows "01:01".
            m_useTime = m_nowTime - startRecordTime;

            df = new SimpleDateFormat("mm:ss");
            // Elapsed time must not be shifted by the local time zone offset
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            mTimeText.setText(df.format(new Date(m_useTime)));
        }

        @SuppressWarnings("unused")
        private void init() {
            mTimeText.setVisibility(View.VISIBLE);
            startRecordTime = System.currentTimeMillis();
        }

        private void close() {
            // Clears the start stamp when recording stops; the amplitude loop has ended by then,
            // so nothing reads it until the next init.
            startRecordTime = 0;
        }

    }

    /**
     * The menu key stops everything and opens the file list, then falls through to the default
     * handling. The volume keys change the music stream with the system volume panel and are
     * consumed by returning true.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        if (keyCode == KeyEvent.KEYCODE_MENU) {
            stopRecordAndPlayer();
            onShowFileList();
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Writes text to the log, if debug is set to True.
     *
     * @param text
     */
    private void log(String text) {
        if (DEBUG) {
            Log.d(TAG, text);
        }
    }
}
