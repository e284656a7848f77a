/*
 * An empty Activity subclass for the example app, with no overrides.
 */
package com.example.actuatordemo

import android.app.Activity

class MainActivity : Activity()
