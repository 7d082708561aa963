/*
 * Lists the running processes, lets the user pick some to kill, and shows the share of memory they
 * use on a rotating needle. Each onResume reads total and free memory, snaps the needle to zero
 * and starts LoadData. LoadData works in the background: it drops processes on the saved exception
 * list and this app's own process, measures the PSS of each remaining one, and posts rows into
 * appsList on the main thread. The running sum auxMemoryAcum is shared by the loaders, the row
 * checkboxes, the per-row dialog and CleanData, and every needle move turns it into an angle
 * through posRule. CleanData kills the ticked rows and swaps the start panel for the finish panel.
 */
package com.welletor;

import android.app.ActivityManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Debug;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.welletor.Models.InfoAppOnRam;
import com.welletor.adapters.AdapterRam;
import com.welletor.helpers.TypefaceSpan;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class RamActivity extends ActionBarActivity implements AdapterView.OnItemClickListener {

    /**
     * Rows backing adapterRam; the loaders fill it on the main thread, and onItemClick and
     * cleanListView remove from it.
     */
    List<InfoAppOnRam> appsList = null;
    AdapterRam adapterRam = null;
    /**
     * Process records kept from the last load so CleanData can find a row's pid and package list
     * by process name; LoadData replaces the whole list once its background scan is done.
     */
    List<ActivityManager.RunningAppProcessInfo> listRunningAppProcessInfo = null;
    private ImageView imageFinish;
    private ImageView imageView = null;
    /**
     * Shows auxMemoryAcum in MB and is refreshed after each measured process and each checkbox
     * change.
     */
    TextView memoryConcurrent = null;

    /**
     * Total minus free memory, set in onResume and lowered on kills; the code here reads it only
     * in log lines.
     */
    private long memoryOff = 0;
    private long memoryTotal = 0;
    private long memoryFree = 0;
    /**
     * Running sum of the PSS values of listed rows. It is reset to zero in onResume, raised per
     * row by the loaders, moved by the checkboxes and lowered by kills, and the needle angle is
     * derived from it.
     */
    long auxMemoryAcum = 0;
    /**
     * The ignore-list menu entry, null until onCreateOptionsMenu runs; it stays hidden until a
     * load succeeds.
     */
    private MenuItem item = null;
    Button buttonFreeMemory = null;
    RelativeLayout relativeLayoutInit = null;
    RelativeLayout relativeLayoutFinish = null;
    private TextView memoryFreeAndTotal = null;
    private ListView listView = null;
    private AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested before setContentView so the indeterminate spinner shown during loading is
        // available in the action bar.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_ram);
        listView = (ListView) findViewById(R.id.list);
        imageView = (ImageView) findViewById(R.id.aguja);
        imageFinish = (ImageView) findViewById(R.id.image_finish);
        memoryConcurrent = (TextView) findViewById(R.id.memory_concurrent);
        memoryFreeAndTotal = (TextView) findViewById(R.id.memory_on_off);
        TextView textAvailable = (TextView) findViewById(R.id.text_avalible);

        relativeLayoutInit = (RelativeLayout) findViewById(R.id.init);
        relativeLayoutFinish = (RelativeLayout) findViewById(R.id.finish);

        TextView textFinish = (TextView) findViewById(R.id.text_finish);
        TextView head = (TextView) findViewById(R.id.text_size);

        buttonFreeMemory = (Button) findViewById(R.id.button1);
        // Starts CleanData and disables the button so a second tap cannot launch another run;
        // onResume enables it again.
        buttonFreeMemory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new CleanData().execute();
                buttonFreeMemory.setEnabled(false);
            }
        });

        Manager.Style.roboto(RamActivity.this, textFinish, head, memoryConcurrent, memoryFreeAndTotal, textAvailable);

        // The same list instance is handed to the adapter below, so whatever is added to or
        // cleared from appsList is what the list view shows after notifyDataSetChanged.
        appsList = new LinkedList<InfoAppOnRam>();
        listView.setOnItemClickListener(this);
        listRunningAppProcessInfo = new LinkedList<ActivityManager.RunningAppProcessInfo>();


        adapterRam = new AdapterRam(this, 0, appsList);
        listView.setAdapter(adapterRam);
        customActionBar();
        loadAdView();
    }

    /**
     * Empties the rows in place, keeping the list shared with the adapter, and redraws the view.
     */
    public void cleanListView() {
        appsList.clear();
        adapterRam.notifyDataSetChanged();
    }

    /**
     * Loads a banner ad; the view is made visible only once an ad has loaded, so a failed load
     * leaves it as the layout set it.
     */
    private void loadAdView() {
        mAdView = (AdView) findViewById(R.id.adView);
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                mAdView.setVisibility(View.VISIBLE);
            }
        });
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mAdView.loadAd(adRequest);


    }

    /**
     * fromDegrees is the angle the needle currently rests at and toDegrees is the target of the
     * next move; each animation starts at fromDegrees and then stores toDegrees there, so the next
     * one continues from the same place.
     */
    private float fromDegrees;
    private float toDegrees;

    /**
     * Resets the screen to its start state on every return: the button is hidden but enabled, the
     * menu entry is hidden, the start panel is shown and the sum is zeroed. It then measures
     * memory and reloads the list.
     */
    @Override
    protected void onResume() {
        super.onResume();
        buttonFreeMemory.setVisibility(View.GONE);
        buttonFreeMemory.setEnabled(true);

        if (item != null) {
            item.setVisible(false);
        }

        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(mi);

        relativeLayoutFinish.setVisibility(View.INVISIBLE);
        relativeLayoutInit.setVisibility(View.VISIBLE);

        auxMemoryAcum = 0;
        // If reading fails, memoryTotal and memoryFree keep whatever they held before, which is
        // zero on the first resume.
        try {
            memoryTotal = Manager.AccessMemory.getMemoryTotal();
            memoryFree = Manager.AccessMemory.getMemoryFree();
        } catch (IOException e) {
            e.printStackTrace();
        }

        memoryOff = memoryTotal - memoryFree;
        // Both figures are divided by 1024 for the label, e.g. 1572864 free of 3145728 shows "1536
        // MB / 3072 MB".
        memoryFreeAndTotal.setText(memoryFree / 1024 + " MB" + " / " + memoryTotal / 1024 + " MB");

        // A 1 ms rotation from 0 to 0 snaps the needle back to rest before the new load animates
        // it.
        fromDegrees = 0;
        toDegrees = 0;
        Animation anim = createAnimationRotate(1, fromDegrees, toDegrees);
        anim.reset();
        imageView.startAnimation(anim);
        fromDegrees = toDegrees;
        new LoadData().execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // Hidden right after inflating; only a successful load's onPostExecute shows it. onResume
        // hides it as well when the menu already exists.
        item = menu.findItem(R.id.ignore_list);
        if (item != null) {
            item.setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Builds a rotation about the view's own centre (0.5, 0.5 relative to itself) at a linear
     * pace. fillAfter is set on both the set and the inner rotation so the image keeps the end
     * angle after the animation finishes, and the next animation can start from fromDegrees
     * without a jump.
     */
    private static Animation createAnimationRotate(long duration, float begin, float end) {
        AnimationSet animSet = new AnimationSet(false);
        animSet.setFillAfter(true);

        Animation anim = new RotateAnimation(begin, end, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setStartOffset(0);
        anim.setDuration(duration);
        anim.setInterpolator(new LinearInterpolator());
        anim.setFillAfter(true);
        animSet.addAnimation(anim);
        return animSet;
    }

    /**
     * Sets the action bar icon, a title drawn in Roboto Light through a TypefaceSpan over the
     * whole text, and the up arrow handled in onOptionsItemSelected.
     */
    public void customActionBar() {

        ActionBar actionbar = getSupportActionBar();
        actionbar.setIcon(R.drawable.ram_bar);
        SpannableString s = new SpannableString("Ram Optimizer");
        s.setSpan(new TypefaceSpan(this, "Roboto-Light.ttf"), 0, s.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        actionbar.setTitle(s);
        actionbar.setDisplayUseLogoEnabled(true);
        actionbar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // Up goes back with onBackPressed and then opens MainActivity explicitly.
            case android.R.id.home:
                onBackPressed();
                startActivity(new Intent(this, MainActivity.class));
                break;
            case R.id.ignore_list:
                startActivity(new Intent(this, ExceptionAppActivity.class));
                break;
            default:
                // Any other item falls to the superclass, whose answer is returned.
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Runs the same scan as LoadData, but it writes straight into listRunningAppProcessInfo
     * instead of a local list, and on success it re-enables the button instead of sliding it in.
     */
    private class LoadProcess extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {

            // Runs on the main thread: it shows the spinner and empties the rows and the process
            // list before the background scan refills them.
            RamActivity.this.setSupportProgressBarIndeterminateVisibility(true);
            appsList.clear();
            listRunningAppProcessInfo.clear();
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // Reads the exception list, a JSON array of process names. If nothing is stored, the
            // defaults are written first and read again; malformed JSON makes the task return
            // false, and onPostExecute then only hides the spinner.
            SharedPreferences e = getSharedPreferences(Manager.SPreferences.SP_NAME_EXCEPTION, MODE_PRIVATE);
            String json = e.getString(Manager.SPreferences.SP_LIST_EXCEPTION, null);
            ArrayList<String> list = new ArrayList<>();

            if (json == null) {
                Manager.SPreferences.defaultSharedP(RamActivity.this);
                json = e.getString(Manager.SPreferences.SP_LIST_EXCEPTION, null);
            }

            JSONArray arr;
            try {
                arr = new JSONArray(json);
                for (int i = 0; i < arr.length(); i++) {
                    list.add(arr.getString(i));
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
                return false;
            }

            Log.i("TAG", "@@@--> app: Data");

            final ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> appsOnRam = manager.getRunningAppProcesses();
            if (appsOnRam == null) {
                return false;
            } else {
                for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : appsOnRam) {
                    // indexOf returning -1 means the name is not on the exception list; this app's
                    // own process is skipped as well.
                    if (list.indexOf(runningAppProcessInfo.processName) == -1) {
                        if (!runningAppProcessInfo.processName.equals(getPackageName())) {
                            listRunningAppProcessInfo.add(runningAppProcessInfo);
                        }
                    }
                }
                Log.i("TAG", "@@@--> app: Data");

                final PackageManager packageManager = getPackageManager(); //para obtener icono
                for (int i = 0; i < listRunningAppProcessInfo.size(); i++) {
                    int pid[] = new int[]{listRunningAppProcessInfo.get(i).pid};
                    // One pid is passed per call, so memInfo[0] is this process's entry.
                    Debug.MemoryInfo[] memInfo = manager.getProcessMemoryInfo(pid); // retorna debug del proceso

                    if (memInfo != null && memInfo.length > 0) {
                        ApplicationInfo applicationInfo = null;
                        String packName = listRunningAppProcessInfo.get(i).processName;
                        Drawable iconDraw = null;
                        try {
                            applicationInfo = packageManager.getApplicationInfo(packName, PackageManager.GET_META_DATA);
                        } catch (PackageManager.NameNotFoundException e1) {
                        }
                        // A process name that is not an installed package gets no ApplicationInfo
                        // and is only logged; it adds no row and nothing to the sum.
                        if (applicationInfo == null) {
                            Log.d("@@@-->Executed services", packName);
                        } else {
                            final String packLabel = (String) packageManager.getApplicationLabel(applicationInfo);
                            try {
                                iconDraw = packageManager.getApplicationIcon(packName);
                            } catch (PackageManager.NameNotFoundException e1) {
                                Log.d("@@@-->Executed services", "No icon");
                            }
                            Log.d("@@@-->Executed app", packLabel + " - " + packName);

                            // Locked on the activity because the checkbox listeners change the
                            // same sum on the main thread.
                            synchronized (RamActivity.this) {
                                auxMemoryAcum += memInfo[0].getTotalPss();
                            }

                            final InfoAppOnRam infoAppOnRam = new InfoAppOnRam(packName, packLabel, iconDraw, memInfo[0].getTotalPss(), pid[0]);
                            // Ticking the checkbox adds this row's size to the sum and unticking
                            // subtracts it, and state is kept in step so CleanData and the dialog
                            // know which rows are selected.
                            infoAppOnRam.setClick(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    CheckBox checkBox = (CheckBox) v;
                                    if (checkBox.isChecked()) {
                                        synchronized (RamActivity.this) {
                                            auxMemoryAcum += infoAppOnRam.getSize();
                                        }
                                        infoAppOnRam.state = true;
                                    } else {
                                        synchronized (RamActivity.this) {
                                            auxMemoryAcum -= infoAppOnRam.getSize();
                                        }
                                        infoAppOnRam.state = false;
                                    }

                                    memoryConcurrent.setText(auxMemoryAcum / 1024 + " MB");
                                }
                            });

                            // Rows are added on the main thread because appsList backs the
                            // adapter; each add also builds a new adapter and sets it on the list.
                            RamActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    //actualizo lista
                                    appsList.add(infoAppOnRam);
                                    adapterRam = new AdapterRam(RamActivity.this, 0, appsList);
                                    listView.setAdapter(adapterRam);
                                }
                            });
                        }
                        // Refreshes the MB label after every process that returned memory data,
                        // including ones that added no row.
                        RamActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                memoryConcurrent.setText(auxMemoryAcum / 1024 + " MB");
                            }
                        });
                    }
                }
                Log.i("TAG", "@@@--> app: Data2");
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            if (result) {
                adapterRam.notifyDataSetChanged();

                Log.d("TAG", "@@@Espacio ocupado " + memoryOff);
                Log.d("TAG", "@@@Espacio ocupado Aux " + auxMemoryAcum);
                Log.d("TAG", "@@@Espacio maximo " + memoryTotal);

                // Re-enables the button a clean run disabled. The needle and the menu entry update
                // only on success, while the spinner is hidden either way.
                buttonFreeMemory.setEnabled(true);

                // the used percentage is mapped onto the 253-degree range of the needle
                toDegrees = (posRule(auxMemoryAcum, memoryTotal) * 253f) / 100f;

                Animation anim = createAnimationRotate(1000, fromDegrees, toDegrees);
                anim.reset();
                imageView.startAnimation(anim);

                fromDegrees = toDegrees;
                if (item != null) {
                    item.setVisible(true);
                }
            }
            RamActivity.this.setSupportProgressBarIndeterminateVisibility(false);
        }
    }

    /**
     * Loads the list shown on each resume. It gathers matching processes in localList and
     * publishes that list to listRunningAppProcessInfo only after the whole scan is done.
     */
    private class LoadData extends AsyncTask<Void, Void, Boolean> {
        private List<ActivityManager.RunningAppProcessInfo> localList;

        @Override
        protected void onPreExecute() {

            RamActivity.this.setSupportProgressBarIndeterminateVisibility(true);
            appsList.clear();
            listRunningAppProcessInfo.clear();
            // A fresh list per run, so a list published by an earlier run is never appended to.
            localList = new ArrayList<>();
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // Same exception-list handling as LoadProcess: missing prefs are filled with defaults
            // and re-read, and bad JSON ends the task with false.
            SharedPreferences e = getSharedPreferences(Manager.SPreferences.SP_NAME_EXCEPTION, MODE_PRIVATE);
            String json = e.getString(Manager.SPreferences.SP_LIST_EXCEPTION, null);
            ArrayList<String> list = new ArrayList<>();

            if (json == null) {
                Manager.SPreferences.defaultSharedP(RamActivity.this);
                json = e.getString(Manager.SPreferences.SP_LIST_EXCEPTION, null);
            }

            JSONArray arr;
            try {
                arr = new JSONArray(json);
                for (int i = 0; i < arr.length(); i++) {
                    list.add(arr.getString(i));
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
                return false;
            }

            Log.i("TAG", "@@@--> app: Data");

            final ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> appsOnRam = manager.getRunningAppProcesses();
            if (appsOnRam == null) {
                return false;
            } else {
                for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : appsOnRam) {
                    if (list.indexOf(runningAppProcessInfo.processName) == -1) {
                        if (!runningAppProcessInfo.processName.equals(getPackageName())) {
                            localList.add(runningAppProcessInfo);
                        }
                    }
                }
                Log.i("TAG", "@@@--> app: Data");

                final PackageManager packageManager = getPackageManager(); //para obtener icono
                for (int i = 0; i < localList.size(); i++) {
                    // Each candidate is measured one at a time; a null or empty result skips it
                    // entirely.
                    int pid[] = new int[]{localList.get(i).pid};
                    Debug.MemoryInfo[] memInfo = manager.getProcessMemoryInfo(pid); // retorna debug del proceso

                    if (memInfo != null && memInfo.length > 0) {
                        ApplicationInfo applicationInfo = null;
                        String packName = localList.get(i).processName;
                        Drawable iconDraw = null;
                        try {
                            applicationInfo = packageManager.getApplicationInfo(packName, PackageManager.GET_META_DATA);
                        } catch (PackageManager.NameNotFoundException e1) {
                        }
                        if (applicationInfo == null) {
                            Log.d("@@@-->Executed services", packName);
                        } else {
                            final String packLabel = (String) packageManager.getApplicationLabel(applicationInfo);
                            try {
                                iconDraw = packageManager.getApplicationIcon(packName);
                            } catch (PackageManager.NameNotFoundException e1) {
                                Log.d("@@@-->Executed services", "No icon");
                            }
                            Log.d("@@@-->Executed app", packLabel + " - " + packName);

                            // Locked because the checkbox listeners update the same sum from the
                            // main thread.
                            synchronized (RamActivity.this) {
                                auxMemoryAcum += memInfo[0].getTotalPss();
                            }

                            final InfoAppOnRam infoAppOnRam = new InfoAppOnRam(packName, packLabel, iconDraw, memInfo[0].getTotalPss(), pid[0]);
                            // Keeps state and the sum in step with the checkbox, and the label
                            // updates at once.
                            infoAppOnRam.setClick(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    CheckBox checkBox = (CheckBox) v;
                                    if (checkBox.isChecked()) {
                                        synchronized (RamActivity.this) {
                                            auxMemoryAcum += infoAppOnRam.getSize();
                                        }
                                        infoAppOnRam.state = true;
                                    } else {
                                        synchronized (RamActivity.this) {
                                            auxMemoryAcum -= infoAppOnRam.getSize();
                                        }
                                        infoAppOnRam.state = false;
                                    }

                                    memoryConcurrent.setText(auxMemoryAcum / 1024 + " MB");
                                }
                            });


                            // Posted before the task finishes, so these row adds sit ahead of
                            // onPostExecute in the main thread's queue.
                            RamActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    //actualizo lista
                                    appsList.add(infoAppOnRam);
                                    adapterRam = new AdapterRam(RamActivity.this, 0, appsList);
                                    listView.setAdapter(adapterRam);
                                }
                            });
                        }
                        RamActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                memoryConcurrent.setText(auxMemoryAcum / 1024 + " MB");
                            }
                        });
                    }
                }
                // Published only on this success path; a JSON error or a null process list returns
                // earlier and leaves the field as onPreExecute cleared it.
                listRunningAppProcessInfo = localList;
                Log.i("TAG", "@@@--> app: Data2");
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            if (result) {
                adapterRam.notifyDataSetChanged();

                Log.d("TAG", "@@@Espacio ocupado " + memoryOff);
                Log.d("TAG", "@@@Espacio ocupado Aux " + auxMemoryAcum);
                Log.d("TAG", "@@@Espacio maximo " + memoryTotal);

                // Slides the free-memory button up into view, since onResume hid it.
                Animation anim1 = AnimationUtils.loadAnimation(RamActivity.this,
                        R.anim.abc_slide_in_bottom);
                anim1.reset();
                buttonFreeMemory.startAnimation(anim1);
                buttonFreeMemory.setVisibility(View.VISIBLE);

                // the used percentage is mapped onto the 253-degree range of the needle
                toDegrees = (posRule(auxMemoryAcum, memoryTotal) * 253f) / 100f;

                // With a sum of 512000 and a total of 2048000, posRule gives 25, so toDegrees is
                // 25 * 253 / 100 = 63.25, reached from the previous angle over one second.
                Animation anim = createAnimationRotate(1000, fromDegrees, toDegrees);
                anim.reset();
                imageView.startAnimation(anim);

                fromDegrees = toDegrees;
                if (item != null) {
                    item.setVisible(true);
                }
            }
            RamActivity.this.setSupportProgressBarIndeterminateVisibility(false);
        }
    }

    /**
     * Asks whether to free the tapped row. The dialog's three buttons map to acept (kill this
     * package), cancel (nothing) and add (put it on the exception list), and all three use the
     * position captured at tap time.
     */
    @Override
    public void onItemClick(final AdapterView<?> parent, View view, final int position, long id) {
        final String msg = "Do you want to free RAM memory used by process " + appsList.get(position).getAppName() + "?";
        View.OnClickListener acept = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                // Asks the system to stop the package's background processes, then updates the
                // figures and removes the row without waiting for any result.
                manager.killBackgroundProcesses(appsList.get(position).getPackageName());
                // Takes this row's size off the total, unless unticking already did, and turns the
                // needle to the new share.
                if (appsList.get(position).state) {
                    synchronized (RamActivity.this) {
                        auxMemoryAcum -= appsList.get(position).getSize();
                    }
                }
                // The row's size is multiplied by 1024 before it is taken off memoryOff.
                memoryOff -= appsList.get(position).getSize() * 1024;
                appsList.remove(position);
                adapterRam.notifyDataSetChanged();
                // the used percentage is mapped onto the 253-degree range of the needle
                toDegrees = (posRule(auxMemoryAcum, memoryTotal) * 253f) / 100f;

                Animation anim = createAnimationRotate(1000, fromDegrees, toDegrees);
                anim.reset();
                imageView.startAnimation(anim);
                fromDegrees = toDegrees;
            }
        };
        View.OnClickListener cancel = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        };
        View.OnClickListener add = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The preferences read, edit and commit run on a separate thread; only the row
                // removal is posted back, because appsList backs the adapter.
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Manager.SPreferences.defaultSharedP(RamActivity.this);
                        SharedPreferences e = getSharedPreferences(Manager.SPreferences.SP_NAME_EXCEPTION, MODE_PRIVATE);
                        String json = e.getString(Manager.SPreferences.SP_LIST_EXCEPTION, null);

                        if (json == null) {
                            Manager.SPreferences.defaultSharedP(RamActivity.this);
                            json = e.getString(Manager.SPreferences.SP_LIST_EXCEPTION, null);
                        }

                        JSONArray arr;
                        try {
                            arr = new JSONArray(json);
                            // Appends the package name to the stored array so the next load skips
                            // it; a name already in the array is appended again.
                            arr.put(appsList.get(position).getPackageName());

                            SharedPreferences.Editor editor = e.edit();
                            editor.putString(Manager.SPreferences.SP_LIST_EXCEPTION, arr.toString());
                            // commit writes before returning, and here it runs on the worker
                            // thread rather than the main thread.
                            editor.commit();

                            RamActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    //actualizo lista
                                    appsList.remove(position);
                                    adapterRam.notifyDataSetChanged();
                                }
                            });

                        } catch (JSONException e1) {
                            // On a JSON error nothing is saved and the row stays.
                            e1.printStackTrace();
                        }
                    }
                });
                t.start();

            }
        };

        Manager.Dialog.showDialogConfirmation(RamActivity.this, "Confirm", msg, acept, cancel, add);

    }

    /**
     * Returns value as a percentage of maxValue. The long division truncates before the float
     * conversion, e.g. 3000 of 7000 gives 300000 / 7000 = 42, not 42.86.
     */
    private float posRule(long value, long maxValue) {
        return (value * 100) / maxValue;
    }

    /**
     * Kills every ticked row in the background, then on the main thread clears the list, moves the
     * needle and switches to the finish panel.
     */
    class CleanData extends AsyncTask<Void, Void, Void> {

        /**
         * Collects the names of released apps; if it is still empty afterwards, no row was ticked.
         */
        final StringBuilder s = new StringBuilder();

        @Override
        protected Void doInBackground(Void... voids) {
            Log.d("TAG", "@@@--> value: " + memoryOff);

            int size = appsList.size();

            for (int i = 0; i < size; i++) {
                // Only rows whose state was set by the checkbox are released.
                if (appsList.get(i).state) {
                    s.append(appsList.get(i).getAppName() + "\n");
                    ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

                    // appsList skips processes without application info, so look the process up by name
                    ActivityManager.RunningAppProcessInfo appProcessInfo = null;
                    for (ActivityManager.RunningAppProcessInfo processInfo : listRunningAppProcessInfo) {
                        if (processInfo.processName.equals(appsList.get(i).getPackageName())) {
                            appProcessInfo = processInfo;
                            break;
                        }
                    }

                    if (appProcessInfo != null) {
                        // Each package hosted in the process is asked to stop before the pid
                        // itself is killed. A row with no matching process record still has its
                        // size taken off the totals.
                        for (int j = 0; j < appProcessInfo.pkgList.length; j++) {
                            manager.killBackgroundProcesses(appProcessInfo.pkgList[j]);
                        }
                        android.os.Process.killProcess(appProcessInfo.pid);
                    }
                    // Takes the released row's size off the running sum, and the same size times
                    // 1024 off memoryOff.
                    auxMemoryAcum -= appsList.get(i).getSize();
                    memoryOff -= appsList.get(i).getSize() * 1024L;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            // The rows are cleared and the needle moved over 800 ms only if something was
            // released; the menu and panel changes below run in both cases.
            if (s.length() != 0) {
                s.append("--> App released");
                cleanListView();

                Log.i("TAG", "@@@--> app: " + s.toString());

                // the used percentage is mapped onto the 253-degree range of the needle
                toDegrees = (posRule(auxMemoryAcum, memoryTotal) * 253f) / 100f;

                Animation anim = createAnimationRotate(800, fromDegrees, toDegrees);
                anim.reset();
                imageView.startAnimation(anim);

                fromDegrees = toDegrees;
            }

            if (item != null) {
                item.setVisible(false);
            }

            // Fades the start panel out and hides it, then fades the finish panel in; when that
            // fade ends, imageFinish plays its own animation.
            Animation fadeOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.out_transparent);

            relativeLayoutInit.startAnimation(fadeOut);
            relativeLayoutInit.setVisibility(View.GONE);


            final Animation fadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.in_transparent);
            fadeIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    Animation anim2 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.animation);
                    imageFinish.startAnimation(anim2);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            relativeLayoutFinish.startAnimation(fadeIn);

            relativeLayoutFinish.setVisibility(View.VISIBLE);
        }
    }


}
