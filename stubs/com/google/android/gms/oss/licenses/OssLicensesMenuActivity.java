// Stand-in for Google Play services' OssLicensesMenuActivity (play-services-oss-licenses), which
// Maven Central does not serve: a screen listing the open-source libraries the app ships, read from
// the third_party_license_metadata raw resource when the build has one ("start:length name" lines).
package com.google.android.gms.oss.licenses;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class OssLicensesMenuActivity extends AppCompatActivity {

    private static String activityTitle;

    public static void setActivityTitle(String title) {
        activityTitle = title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (activityTitle != null) {
            setTitle(activityTitle);
        }
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, readLibraryNames()));
        setContentView(listView);
    }

    private List<String> readLibraryNames() {
        List<String> names = new ArrayList<>();
        int id = getResources().getIdentifier("third_party_license_metadata", "raw", getPackageName());
        if (id == 0) {
            return names;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(getResources().openRawResource(id)))) {
            String line;
            while ((line = reader.readLine()) != null) {
                int space = line.indexOf(' ');
                if (space > 0) {
                    names.add(line.substring(space + 1));
                }
            }
        } catch (Exception e) {
            names.clear();
        }
        return names;
    }
}
