/*
 * A dialog fragment records audio to a file and plays it back, all through one floating button
 * whose taps move a string state from INIT to RECORD to STOP, and then between PLAY and PAUSE.
 * Playback completion returns the state to STOP. A java.util.Timer fires once a second on its own
 * thread; each tick hops to the UI thread and advances either the recording counter or the
 * playback counter, depending on STATE. The positive button stops a recording that is still
 * running and passes OUTPUT_PATH to the registered listener. The title, message and button setters
 * only take effect if they are called before onCreateDialog runs.
 */
package eclipse.v4;

import android.animation.Animator;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import eclipse.R;
import eclipse.Util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class RecordDialog extends DialogFragment {	
    public static interface ClickListener {
        void OnClickListener(String path);
    }
	/**
	 * Holds one of INIT, RECORD, STOP, PLAY or PAUSE, compared with equals. The click handler
	 * branches on all five values, while the timer tick only acts on RECORD and PLAY.
	 */
	private String STATE = "INIT";
    private String _strTitle;
    private String _strMessage;
    private String _strPositiveButtonText;
    private ClickListener _clickListener;
    private TextView _timerView;
    private FloatingActionButton _recordButton;
    MediaPlayer mediaPlayer;
    /**
     * When this is still null at the first record tap, it gets a timestamped .aac name in the
     * external cache directory. A path given through setOutputPath is used as is.
     */
    public String OUTPUT_PATH;
	/**
	 * Seconds counted while recording. It is reset on stop and whenever the dialog is built.
	 */
	private int recorderSecondsElapsed;
	/**
	 * Seconds counted during playback. It restarts at 0 each time playback starts from STOP, but
	 * not on resume.
	 */
	private int playerSecondsElapsed;
	private Timer _timer;
	/**
	 * Recording limit in seconds, where 0 means no limit. With 30, the 30th RECORD tick makes
	 * recorderSecondsElapsed equal 30, and performClick then runs the RECORD branch, which stops
	 * the recording.
	 */
	public int MAX_DURATION = 0;
	
	public String TEXT_TITLE = "錄製聲音";
	public String TEXT_CLOSE = "關閉";
	
	/**
	 * Splits a second count into zero-padded fields. For 3725, hours is 1, minutes is 125/60 = 2
	 * and seconds is 5, which gives "01:02:05". Hours above 99 simply print with more digits.
	 */
	public String formatSeconds(int seconds) {
	    int hours = seconds / 3600;
	    int minutes = (seconds % 3600) / 60;
	    int secs = seconds % 60;
		return getTwoDecimalsValue(hours)+":"+getTwoDecimalsValue(minutes)+":"+getTwoDecimalsValue(secs);
	}	
	/**
	 * Only 0 through 9 get a leading zero, so 7 gives "07", 123 stays "123" and -5 stays "-5".
	 */
	public String getTwoDecimalsValue(int value) {
		if (value >= 0 && value <= 9) {
			return "0" + value;
		} else {
			return value + "";
		}
	}
    /**
     * Stores the title in the arguments bundle under the key "title". Setting the dialog's title
     * itself goes through setTitle.
     */
    public static RecordDialog newInstance(String title) {
        RecordDialog frag = new RecordDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Keeps the soft keyboard hidden for the dialog window when the fragment's view is
        // created.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);        
        return super.onCreateView(inflater, container, savedInstanceState);
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder alertDialogBuilder;
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        View promptView = layoutInflater.inflate(R.layout.record_dialog, null);
        String strMessage = _strMessage;
        // Without a setMessage call, the timer text starts with a default prompt until the first
        // tick or stop replaces it.
        if (_strMessage == null) {
        	strMessage = "點擊按鈕開始錄音";
        }
        _timerView = ((TextView) promptView.findViewById(R.id._txtTimer));
        _timerView.setText(strMessage);
        _recordButton = ((FloatingActionButton) promptView.findViewById(R.id.btnRecord));
        _recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	scaleAnimation();
            	if (STATE.equals("INIT")) {
            		_recordButton.setImageResource(R.drawable.ic_stop);
            		STATE = "RECORD";
            		if (OUTPUT_PATH == null) {
            			// The file name comes from the local time to the second, so recordings
            			// started in different seconds get distinct names.
            			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());            	        
            			OUTPUT_PATH = getActivity().getExternalCacheDir().getAbsolutePath() + "/" + timeStamp + ".aac";	            	            	
            		}
            		// The timer starts before recording; its first tick comes one second later and
            		// lands after STATE is already RECORD, so it counts toward the elapsed time.
            		startTimer();
                    Util.startRecord(OUTPUT_PATH);  
            	} else if (STATE.equals("RECORD")) {
            		// A failure to stop is only printed, so the UI still moves to STOP and the
            		// timer is cancelled.
            		try {
                        Util.stopRecord(true);            		
					} catch (Exception e) {				
						e.printStackTrace();
					}
					_recordButton.setImageResource(R.drawable.ic_play);	
					STATE = "STOP";
					stopTimer();
					// Clears the display and the recording counter so that playback begins from
					// 00:00:00.
					_timerView.setText("00:00:00");
					recorderSecondsElapsed = 0;
            	} else if (STATE.equals("STOP")) {
            		// The STOP, PLAY and PAUSE taps cycle playback: start from the beginning,
            		// pause, then resume.
            		startMediaPlayer();
            	} else if (STATE.equals("PLAY")) {
            		pauseMediaPlayer();
            	} else if (STATE.equals("PAUSE")) {
            		resumeMediaPlayer();
            	}
            }
        });
        alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(promptView);
        String title = _strPositiveButtonText;
        // Without a label from setPositiveButton, TEXT_CLOSE is used.
        if (title == null) {
        	title = TEXT_CLOSE;
        }
        alertDialogBuilder.setPositiveButton(title,new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                	// A recording still in progress is stopped before the listener runs. If
                	// stopping throws, stopTimer is skipped because it sits after stopRecord
                	// inside the try.
                	if (STATE.equals("RECORD")) {
                		try {
                            Util.stopRecord(true);   
                            stopTimer();
        				} catch (Exception e) {				
        					e.printStackTrace();
        				}
                	}
                	// _clickListener is only set by setPositiveButton. Without that call, the
                	// button only closes the dialog.
                	if (_clickListener != null) _clickListener.OnClickListener(OUTPUT_PATH);
                }
            });
        title = _strTitle;
        if (title == null) {
        	title = TEXT_TITLE;
        }
        alertDialogBuilder.setTitle(title);
        // Both counters are reset each time the dialog is built.
        recorderSecondsElapsed = 0;
        playerSecondsElapsed = 0;
        AlertDialog dialog = alertDialogBuilder.create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);        
        return dialog;
    }    
    public void setTitle(String strTitle) {
		_strTitle = strTitle;
	}
	public void setMessage(String strMessage) {
		_strMessage = strMessage;
	}
	/**
	 * The label and the listener are set together, so passing a null listener leaves a button that
	 * only closes the dialog.
	 */
	public void setPositiveButton(String strPositiveButtonText, ClickListener clickListener) {
		_strPositiveButtonText = strPositiveButtonText;
		_clickListener = clickListener;
	}	
	public void setOutputPath(String path) {
		OUTPUT_PATH = path;
	}
	public String getOutputPath() {
		return OUTPUT_PATH;
	}
	/**
	 * Switches to PLAY and starts the timer before asking Util for a player. The completion
	 * callback calls stopMediaPlayer, which brings the button back to the play icon.
	 */
	private void startMediaPlayer() {
		_recordButton.setImageResource(R.drawable.ic_pause);
		STATE = "PLAY";
		playerSecondsElapsed = 0;
		startTimer();
		mediaPlayer = Util.playAudio(OUTPUT_PATH,new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				stopMediaPlayer();
			}
		});						
	}	
	/**
	 * Playback is paused or resumed with the icon and STATE, and the counter stops or starts
	 * advancing with STATE. The player is null when playAudio could not play the file.
	 */
	private void resumeMediaPlayer() {
		_recordButton.setImageResource(R.drawable.ic_pause);	
		STATE = "PLAY";
		if (mediaPlayer != null) mediaPlayer.start();
	}	
	private void pauseMediaPlayer() {
		_recordButton.setImageResource(R.drawable.ic_play);	
		STATE = "PAUSE";
		if (mediaPlayer != null) mediaPlayer.pause();
	}	
	/**
	 * Stops, resets and releases the player, then returns to STOP. When no player exists, nothing
	 * happens, so onDestroy can call this unconditionally.
	 */
	private void stopMediaPlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
			_recordButton.setImageResource(R.drawable.ic_play);	
			STATE = "STOP";
			_timerView.setText("00:00:00");
			stopTimer();
		}
	}
	private void startTimer() {
		// Cancels any earlier timer first, so at most one timer is ticking. The first tick comes
		// after 1000 ms, and later ones follow every 1000 ms.
		stopTimer();
		_timer = new Timer();
		_timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				updateTimer();
			}
		}, 1000, 1000);
	}	
	private void stopTimer() {
		// The field is nulled after cancel, so repeated calls do nothing.
		if (_timer != null) {
			_timer.cancel();
			_timer.purge();
			_timer = null;
		}
	}	
	private void updateTimer() {
		// Runs on the timer thread. A tick that arrives after the fragment has left its activity
		// is dropped instead of touching views.
		if (getActivity() == null) return;
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (STATE.equals("RECORD")) {
					recorderSecondsElapsed++;
					_timerView.setText(formatSeconds(recorderSecondsElapsed));
					// This test uses ==, so the automatic stop fires on the exact tick where the
					// count reaches MAX_DURATION.
					if (MAX_DURATION != 0 && recorderSecondsElapsed == MAX_DURATION) {
	                    _recordButton.performClick();     					
					}
				} else if (STATE.equals("PLAY")) {
					playerSecondsElapsed++;
					_timerView.setText(formatSeconds(playerSecondsElapsed));
				}
			}
		});
	}
	private void scaleAnimation() {
		Interpolator interpolator = AnimationUtils.loadInterpolator(getActivity(), android.R.interpolator.fast_out_slow_in);
		// Grows the button to 1.1x. When that ends, the listener is cleared before the shrink back
		// to 1.0x; otherwise the shrink's own end event would call this listener again and restart
		// the cycle.
		_recordButton.animate().scaleX(1.1f).scaleY(1.1f).setInterpolator(interpolator).setListener(new Animator.AnimatorListener() {
	            @Override
	            public void onAnimationEnd(Animator animation) {
	                // Shrink back to the normal size of the FAB
	            	_recordButton.animate().setListener(null).scaleX(1.0f).scaleY(1.0f).start();
	            }
	            @Override
	            public void onAnimationCancel(Animator animation) {
	            }
	            @Override
	            public void onAnimationRepeat(Animator animation) {
	            }
				@Override
				public void onAnimationStart(Animator animation) {
				}
	    });
	}
	/**
	 * The dialog is dismissed whenever the fragment pauses, so it does not survive leaving the
	 * screen; onDestroy then lets go of the recorder, player and timer.
	 */
	@Override
    public void onPause() {
        super.onPause();
        dismiss();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Only a recording still in progress is stopped; the player and timer are then released
		// whatever the state.
		if (STATE.equals("RECORD")) Util.stopRecord(true);
		stopMediaPlayer();
		stopTimer();
	}
}
