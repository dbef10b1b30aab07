/*
 * Hosts one RootPrefs fragment across the whole content area and holds no logic of its own.
 */
package com.solvefen.remotemanagement

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Adds the fragment on first creation only; after recreation the fragment manager restores
        // it.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(android.R.id.content, RootPrefs()).commit()
        }
    }
}
