/*
 * Measures conversion speed in a dialog: pressing run lists the .json files at the root of the app
 * assets, then a SpeedTestTask converts each one in the background, times it and divides the time
 * by the file's size in MB. When the task completes without being cancelled, the sorted per-file
 * times give an estimate in seconds per MB, which is shown as minutes and seconds and saved under
 * FLOAT_TEST_CONVERT_SPEED. Closing the dialog by cancel or dismiss sends RESULT_OK to the target
 * fragment.
 */
package com.velvedex.android.jsonconverter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

public class SpeedTestDialog extends androidx.fragment.app.DialogFragment {

    /**
     * speedTask is replaced on every run; the cancel paths act on the latest one.
     */
    private SpeedTestTask speedTask;
    /**
     * Both collections are recreated by each SpeedTestTask constructor, so a rerun starts from
     * empty results.
     */
    private ArrayList<Double> speeds;
    private HashMap<String, Double> speedByFile;
    private AssetManager assets;
    private JsonConverterTask converter;
    private ArrayList<String> filePaths;
    private ProgressBar progressBar;
    private Button runButton;
    private TextView loadingText;
    private TextView timeToConvertText;
    private TextView speedDescText;
    private TextView speedDescText2;
    private TextView cancelRunText;
    private AlertDialog dialog;

    public static SpeedTestDialog newInstance() {
        return new SpeedTestDialog();
    }

   /**
    * Resets the dialog to its start state, rebuilds the file list and starts a new task; it is
    * called from the run button and from run again after a finished test.
    */
   private void startSpeedTest() {
       // update UI for conversion speed test
       speedDescText.setText(R.string.test_convert_speed_desc);
       speedDescText.setVisibility(View.VISIBLE);
       speedDescText2.setVisibility(View.GONE);
       timeToConvertText.setVisibility(View.GONE);
       progressBar.setVisibility(View.GONE);
       loadingText.setVisibility(View.GONE);
       cancelRunText.setVisibility(View.GONE);

       // get list of files to test in assets folder
       try {
           filePaths = new ArrayList<String>(Arrays.asList(assets.list("")));
       } catch (IOException e) {
           e.printStackTrace();
       }

       // remove non json files from list
       for (int i = filePaths.size()-1; i >= 0; i--){
           String extension = "";
           int dotIndex = filePaths.get(i).lastIndexOf('.');
           int separatorIndex = Math.max(filePaths.get(i).lastIndexOf('/'), filePaths.get(i).lastIndexOf('\\'));
           // A dot only counts if it comes after the last separator: "data.json" gives "json",
           // while "v1.2/readme" gives an empty extension and is dropped. The match is
           // case-sensitive, so "DATA.JSON" is dropped too.
           if (dotIndex > separatorIndex){
               extension = filePaths.get(i).substring(dotIndex+1);
           }

           if (!extension.equals("json")){
               filePaths.remove(filePaths.get(i));
           }
       }

       for (String file : filePaths){
           Log.d("DialogTestConvert", "file: " + file);
       }

       // start speed test
       speedTask = new SpeedTestTask(1);
       speedTask.execute();
       progressBar.setVisibility(View.VISIBLE);
       loadingText.setVisibility(View.VISIBLE);
       runButton.setText(R.string.cancel);
       runButton.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               // After cancel, the task's loop stops at its next isCancelled check.
               speedTask.cancel(true);
               dialog.dismiss();
           }
       });
   }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Back or a touch outside closes the dialog, so a running test stops with it.
        if (speedTask != null) {
            speedTask.cancel(true);
        }
        // Both onCancel and onDismiss report RESULT_OK with no data to the target fragment, so the
        // dialog must be shown with a target fragment set.
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
    }

    @SuppressLint("RestrictedApi")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Inflated without a parent because the AlertDialog attaches the view itself through
        // setView.
        @SuppressLint("InflateParams") final View view = inflater.inflate(R.layout.dialog_test_convert_speed, null);

        runButton = view.findViewById(R.id.button_run_convert_speed_test);
        runButton.setText(R.string.run_test);
        progressBar = view.findViewById(R.id.progress_test_time_json);
        loadingText = view.findViewById(R.id.text_loading);
        speedDescText = view.findViewById(R.id.text_conversion_speed_desc);
        speedDescText2 = view.findViewById(R.id.text_conversion_speed_desc2);
        timeToConvertText = view.findViewById(R.id.text_time_to_convert);
        cancelRunText = view.findViewById(R.id.button_cancel_run_test);

        // update UI for conversion speed test
        speedDescText.setText(R.string.test_convert_speed_desc);
        speedDescText.setVisibility(View.VISIBLE);
        speedDescText2.setVisibility(View.GONE);
        timeToConvertText.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        loadingText.setVisibility(View.GONE);

        converter = new JsonConverterTask();
        assets = getActivity().getAssets();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
        .setView(view);
        dialog = builder.create();
        // Touching outside closes the dialog, which goes through onCancel.
        dialog.setCanceledOnTouchOutside(true);

        runButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSpeedTest();
            }
        });

        cancelRunText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               dialog.dismiss();
            }
        });

        return dialog;
    }

    /**
     * Runs the timed conversions off the UI thread and updates the dialog from onPostExecute.
     */
    class SpeedTestTask extends AsyncTask<Void, Void, Void> {

        private int mode;
        public SpeedTestTask(int mode) {
            this.mode = mode;
            speeds = new ArrayList<>();
            speedByFile = new HashMap<>();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            double time;
            // Converted output goes under "JSON Converter/tmp" in external storage.
            String outFolder = Environment.getExternalStorageDirectory() + File.separator + "JSON Converter" + File.separator + "tmp";

            for (int i = 0; i < filePaths.size(); i++){

                // checked first, as a cancelled test's dialog may already be gone
                if (isCancelled()){
                    break;
                }

                // update conversion progress
                final int index = i;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Progress shows the share of files started; with 20 files, index 3 gives
                        // 15, and the last file starts at 95, so the bar never reaches 100.
                        progressBar.setProgress((int) (((double) index / (double) filePaths.size()) * 100));
                    }
                });

                Log.d("DialogTestConvert", "i: " + i);
                InputStream in;
                // Timing covers opening and converting the asset; an IOException or
                // IllegalArgumentException is only printed, and the time up to the failure is
                // still recorded.
                long start = System.nanoTime();
                try {
                    in = assets.open(filePaths.get(i));
                    converter.convertJson("", mode, outFolder, in);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e){
                    e.printStackTrace();
                }
                double end = System.nanoTime();
                // Nanoseconds to seconds: 2,500,000,000 ns gives 2.5 s.
                time = (end - start) / 1000000000.0;

                AssetFileDescriptor asset = null;
                try {
                    Log.d("DialogTestConvert", "filesToTest: " + filePaths.get(i) + " " + i);
                    asset = assets.openFd(filePaths.get(i));
                    long size = asset.getLength();
                    // Bytes to MB: a 2,097,152-byte file is 2.0 MB, so 2.5 s gives 1.25 s per MB.
                    double sizeMB = size / 1024.0 / 1024.0;
                    Log.d("DialogTestConvert", "time: " + Double.toString(end));
                    Log.d("DialogTestConvert", Double.toString(sizeMB));

                    // Only positive times enter speeds, while speedByFile keeps every file, keyed
                    // by the part of its name after the last slash.
                    if (time > 0) {
                        speeds.add(time / sizeMB);
                    }

                    String fileName = filePaths.get(i);
                    fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
                    speedByFile.put(fileName, time / sizeMB);
                } catch (IOException e) {
                    Log.e("DialogTestConvert", e.toString());
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            if (!isCancelled()){
                Collections.sort(speeds);
                // The sorted list needs at least 15 entries for get(14); index 4 is the
                // fifth-smallest value and index 14 the fifteenth.
                double fourthPercentileSpeed = speeds.get(4);
                double lowestSpeed = speeds.get(14);

                // The estimate is the fifteenth value plus 1.5 times its gap above the fifth; with
                // 2.0 and 3.0 it is 3.0 + 1.5 = 4.5 s per MB.
                double margin = (lowestSpeed - fourthPercentileSpeed)*1.5;
                double aveSpeed = lowestSpeed + margin;
                Log.d("DialogTestConvert", "ave. speed: " + Double.toString(aveSpeed));
                // aveSpeed is split as seconds: 125.7 gives 2 minutes and 5 seconds, shown as "2m
                // 5s", while 4.5 gives 0 minutes and shows "4s".
                int minutes = (int) ((aveSpeed % 3600) / 60);
                int seconds = (int) (aveSpeed % 60);
                String time = "";

                if (minutes > 0) {
                    time = Integer.toString(minutes) + "m " + Integer.toString(seconds) + "s";
                } else {
                    time = Integer.toString(seconds) + "s";
                }

                // update UI
                speedDescText.setText(R.string.test_convert_speed_desc_2);
                speedDescText.setVisibility(View.VISIBLE);
                speedDescText2.setVisibility(View.VISIBLE);
                timeToConvertText.setVisibility(View.VISIBLE);
                timeToConvertText.setText(time);
                progressBar.setVisibility(View.GONE);
                loadingText.setVisibility(View.GONE);
                cancelRunText.setVisibility(View.VISIBLE);
                // After a run, the main button closes the dialog and the secondary text starts
                // another run.
                runButton.setText(R.string.done);
                runButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                cancelRunText.setText(R.string.run_again);
                cancelRunText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startSpeedTest();
                    }
                });

                // The estimate is stored as a float and read back only to log it.
                Preferences.putFloat("FLOAT_TEST_CONVERT_SPEED", getActivity(), (float) aveSpeed);
                float speedFloat = Preferences.getFloat("FLOAT_TEST_CONVERT_SPEED", getActivity());
                Log.d("DialogTestConvert", "speedFloat: " + Float.toString(speedFloat));
            }
        }
    }
}
