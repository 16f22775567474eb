/*
 * Turns the lat, lon and address extras into a geo: URI, offers it through a chooser titled with
 * the address, and finishes at once.
 */
package com.ixvenor.hlc.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * 地图导航：把地点交给手机上的地图应用
 */
public class MapActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String address = getIntent().getStringExtra("address");
        String location = getIntent().getStringExtra("lat") + "," + getIntent().getStringExtra("lon");
        // With lat 30.5 and lon 114.4 this gives geo:30.5,114.4?q=30.5,114.4(label), with the
        // label URL-encoded.
        Intent map = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + location + "?q=" + location + "(" + Uri.encode(address) + ")"));
        startActivity(Intent.createChooser(map, address));
        finish();
    }
}
