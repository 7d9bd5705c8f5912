// Stand-in for React Native's ReactActivity. The real bridge needs native libraries and a
// JavaScript engine that cannot run on the JVM, so this plain Java version keeps only what
// the project's code and its host use.
package com.facebook.react;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.react.bridge.ReactApplicationContext;

public abstract class ReactActivity extends AppCompatActivity {

    protected ReactApplicationContext getReactContext() {
        return ((ReactApplication) getApplication()).getReactNativeHost().getReactApplicationContext();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getReactContext().setCurrentActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getReactContext().setCurrentActivity(this);
        getReactContext().onHostResume();
    }

    @Override
    protected void onPause() {
        getReactContext().onHostPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        getReactContext().onHostDestroy();
        if (getReactContext().getCurrentActivity() == this) getReactContext().setCurrentActivity(null);
        super.onDestroy();
    }
}
