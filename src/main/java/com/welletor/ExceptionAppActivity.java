/*
 * Shows the stored exception list as plain rows. onCreate first makes sure a default list exists,
 * then reads the JSON string from the private "exception" preferences, copies each array entry
 * into a list and hands that list to an ArrayAdapter of the ListView.
 */
package com.welletor;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Lists the stored exception list: the processes and packages that a scan skips.
 */
public class ExceptionAppActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exception_app);

        // Must come before the read, so that a first launch finds the default names rather than no
        // stored value.
        Manager.SPreferences.defaultSharedP(this);
        SharedPreferences e = getSharedPreferences(Manager.SPreferences.SP_NAME_EXCEPTION, MODE_PRIVATE);
        String json = e.getString(Manager.SPreferences.SP_LIST_EXCEPTION, null);
        List<String> list = new ArrayList<>();
        // When the stored value is not a JSON array, the constructor throws, the trace is printed
        // and the screen shows an empty list.
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                list.add(arr.getString(i));
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        ListView listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, list));
    }
}
