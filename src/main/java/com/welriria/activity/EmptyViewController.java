package com.welriria.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The target of the app's notifications: brings the main screen back to the front and closes.
 */
public class EmptyViewController extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, TabViewController.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }
}
