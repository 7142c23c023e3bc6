/*
 * Records audio to a file, plays it back and hands the file path to a caller through a dialog. The
 * record, stop, play and confirm buttons share OUTPUT_PATH and use the enabled state of the stop
 * button to mark a recording in progress. The wave view animates while recording or playing.
 * ConfirmHandler, OUTPUT_PATH and CONFIRM_TEXT are meant to be set before the dialog is created;
 * dismissing stops any running recording and releases the wave view.
 */
package net.talraren.homeangel;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import eclipse.Util;

import jaygoo.widget.wlv.WaveLineView;

public class AudioRecordDialog extends DialogFragment {
  Button btnRecord;
  Button btnStop;
  Button btnPlay;
  Button btnConfirm;
  WaveLineView waveLineView;
  /**
   * Gets one Message whose obj is OUTPUT_PATH when confirm is pressed; if this or the path is
   * null, nothing is sent.
   */
  public Handler ConfirmHandler;
  /**
   * When still null at the first recording, it becomes a record.aac path from
   * Util.getExternalCachePath and keeps that value for later recordings.
   */
  public String OUTPUT_PATH;
  public String CONFIRM_TEXT;
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    LayoutInflater inflater = getActivity().getLayoutInflater();
    View v = inflater.inflate(R.layout.dialog_audio_record ,null) ;
    waveLineView = (WaveLineView) v.findViewById(R.id.waveLineView);
    btnRecord = (Button)v.findViewById(R.id.btnRecord);
    btnStop = (Button)v.findViewById(R.id.btnStop);
    btnPlay = (Button)v.findViewById(R.id.btnPlay);
    btnConfirm = (Button)v.findViewById(R.id.btnConfirm);
    // CONFIRM_TEXT is read only here, so setting it after the dialog is built has no effect.
    if (CONFIRM_TEXT != null)
      btnConfirm.setText(CONFIRM_TEXT);

    // A single params object with weight 1 is shared by all four buttons, so they take equal
    // shares of the row.
    LinearLayout.LayoutParams param=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    param.weight = 1.0f;
    param.setMargins(10, 5, 10, 5);
    btnRecord.setLayoutParams(param);
    btnStop.setLayoutParams(param);
    btnPlay.setLayoutParams(param);
    btnConfirm.setLayoutParams(param);

    // At first only record and confirm work; record enables stop, and stop enables play, so play
    // is never offered before a recording has ended.
    btnStop.setEnabled(false);
    btnPlay.setEnabled(false);

    btnRecord.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        btnRecord.setEnabled(false);
        btnStop.setEnabled(true);
        waveLineView.startAnim();
        // Any earlier clip at the path is removed, so each recording starts from an empty file.
        if (OUTPUT_PATH != null && Util.fileExists(OUTPUT_PATH))
          Util.deleteFile(OUTPUT_PATH);
        if (OUTPUT_PATH == null) OUTPUT_PATH = Util.getExternalCachePath("record.aac");
        Util.startRecord(OUTPUT_PATH);
      }
    });

    btnStop.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        btnRecord.setEnabled(true);
        btnStop.setEnabled(false);
        btnPlay.setEnabled(true);
        waveLineView.stopAnim();
        Util.stopRecord(true);
      }
    });

    btnPlay.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        waveLineView.startAnim();
        // Playback reads the same OUTPUT_PATH, and the completion callback ends the animation that
        // was started just before.
        Util.playAudio(OUTPUT_PATH, new MediaPlayer.OnCompletionListener() {
          @Override
          public void onCompletion(MediaPlayer mediaPlayer) {
            waveLineView.stopAnim();
          }
        });
      }
    });

    btnConfirm.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (btnStop.isEnabled()) btnStop.performClick(); //a running recording ends before its path is handed on
        if (OUTPUT_PATH != null && ConfirmHandler != null) {
          Message m = new Message();
          m.obj = OUTPUT_PATH;
          ConfirmHandler.sendMessage(m);
        }
        AudioRecordDialog.this.dismiss();
      }
    });
    builder.setView(v);
    return builder.create();
  }
  @Override
  public void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);
    if (btnStop.isEnabled()) Util.stopRecord(true); //closed while recording
    // Runs after every dismissal, whether it comes from confirm or from closing the dialog some
    // other way.
    waveLineView.release();
  }
}
