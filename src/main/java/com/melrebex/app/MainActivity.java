package com.melrebex.app;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

/**
 * MainActivity - Capacitor setup registering the app's custom plugins.
 */
public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Register BEFORE super.onCreate so the bridge discovers the plugins
        registerPlugin(StudyTimerNotificationPlugin.class);
        registerPlugin(ShareCardPlugin.class);
        registerPlugin(BackgroundGuardPlugin.class);
        super.onCreate(savedInstanceState);

        // Force the Android window system bars (Status Bar / Nav Bar) to match the app's dark theme
        Window window = getWindow();
        int statusBarColor = Color.parseColor("#050A18"); // Deep Space Base dark
        int navBarColor = Color.parseColor("#060D1A");    // Deep Space Base variant
        
        window.setStatusBarColor(statusBarColor);
        window.setNavigationBarColor(navBarColor);
        // The decor background matches the status bar, so the strips left by the inset padding
        // show the same dark color.
        window.getDecorView().setBackgroundColor(statusBarColor);

        // Light appearance off => light (white) system bar icons on the dark background
        WindowInsetsControllerCompat insetsController =
                WindowCompat.getInsetsController(window, window.getDecorView());
        // Icon appearance is skipped when no controller is returned. The bar colors above still
        // apply.
        if (insetsController != null) {
            insetsController.setAppearanceLightStatusBars(false);
            insetsController.setAppearanceLightNavigationBars(false);
        }

        // Pad the content view by the system bar and cutout insets so content
        // is not drawn under them whenever the insets change.
        View decorView = window.getDecorView();
        ViewCompat.setOnApplyWindowInsetsListener(decorView, (v, insets) -> {
            // The display cutout is included with the system bars, so content also clears a notch,
            // such as one on the side in landscape.
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            View contentView = findViewById(android.R.id.content);
            if (contentView != null) {
                contentView.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            }
            // The insets are returned unconsumed, so child views still receive them after the
            // padding is applied.
            return insets;
        });
        
        // Trigger insets listener to apply immediately
        ViewCompat.requestApplyInsets(decorView);
    }
}
