/*
 * Records audio to a file, plays it back and hands the file path to a caller through a Handler.
 * Record removes any earlier file at OUTPUT_PATH, or picks a cache path when none is set, then
 * starts recording through Util. Stop ends the recording and enables Play. Play runs the file
 * while the timer counts, and Confirm posts the path and closes the dialog. The buttons' enabled
 * states act as the state: an enabled Stop button means a recording is live, and both Confirm and
 * onDismiss rely on that.
 */
package eclipse.v4;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import eclipse.R;
import eclipse.Util;
import eclipse.widget.TimerTextView;

/**
 * Android - Audio Record
 */
public class AudioRecordDialog extends DialogFragment {
    Button btnRecord,btnStop,btnPlay,btnConfirm;
    TimerTextView timerTextView;
    /**
     * When OUTPUT_PATH is null, Record fills it with a cache path and later recordings reuse it; a
     * non-null CONFIRM_TEXT replaces the Confirm button's label.
     */
    public String OUTPUT_PATH,CONFIRM_TEXT;
    /**
     * Receives one Message whose obj is the OUTPUT_PATH string.
     */
    public Handler ConfirmHandler;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_audio_record, null);
        timerTextView=(TimerTextView)dialogView.findViewById(R.id.timerTextView);
        btnRecord=(Button)dialogView.findViewById(R.id.btnRecord);
        btnStop=(Button)dialogView.findViewById(R.id.btnStop);
        btnPlay=(Button)dialogView.findViewById(R.id.btnPlay);
        btnConfirm=(Button)dialogView.findViewById(R.id.btnConfirm);
        if(CONFIRM_TEXT!=null) btnConfirm.setText(CONFIRM_TEXT);

        // One params object is shared by all four buttons, giving each weight 1 and 10/5 pixel
        // margins.
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.weight = 1.0f;
        params.setMargins(10,5,10,5);
        btnRecord.setLayoutParams(params);
        btnStop.setLayoutParams(params);
        btnPlay.setLayoutParams(params);
        btnConfirm.setLayoutParams(params);

        // At first only Record and Confirm work; Stop and Play need a recording to exist.
        btnStop.setEnabled(false);
        btnPlay.setEnabled(false);

        btnRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stop is enabled before recording starts, because its enabled state is what marks
                // a live recording.
                btnRecord.setEnabled(false);
                btnStop.setEnabled(true);
                timerTextView.startTimer();

                // An existing file at the path is deleted so the new recording starts fresh.
                if(OUTPUT_PATH!=null) if(Util.fileExists(OUTPUT_PATH)) Util.deleteFile(OUTPUT_PATH);
                if(OUTPUT_PATH==null)OUTPUT_PATH=Util.getExternalCachePath("record.aac");

                Util.startRecord(OUTPUT_PATH);
            }
        });
        btnStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stopping re-enables Record and unlocks Play; Record stays usable so the user can
                // take the recording again.
                btnRecord.setEnabled(true);
                btnStop.setEnabled(false);
                btnPlay.setEnabled(true);
                timerTextView.stopTimer();
                Util.stopRecord(true);
            }
        });
        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The timer runs for the length of playback and stops in the completion callback.
                timerTextView.startTimer();
                Util.playAudio(OUTPUT_PATH, new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        timerTextView.stopTimer();
                    }
                });
            }
        });
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A recording still running is stopped first, so the posted path is a finished
                // file. The path is posted as msg.obj only when both a path and a handler exist;
                // the dialog closes either way.
                if(btnStop.isEnabled()) btnStop.performClick();
                if(OUTPUT_PATH!=null&&ConfirmHandler!=null){
                    Message msg=new Message();
                    msg.obj=OUTPUT_PATH;
                    ConfirmHandler.sendMessage(msg);
                }
                dismiss();
            }
        });
        builder.setView(dialogView);
        return builder.create();
    }
    @Override
    public void onDismiss(final DialogInterface dialog) {
        // Closing by back or an outside touch while recording stops the recording too.
        if(btnStop.isEnabled()) btnStop.performClick();
        super.onDismiss(dialog);
    }
}
