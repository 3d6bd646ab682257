/*
 * Hosts the React Native screen and ties its root view to RotationDrawGate for the lifetime of the
 * activity.
 */
package com.renbenix

import android.content.res.Configuration
import android.os.Bundle
import android.view.ViewGroup
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.renbenix.native_modules.RotationDrawGate

class MainActivity : ReactActivity() {

  /** The root view React Native draws into, held by the rotation gate while it is bound. */
  private var root: ViewGroup? = null

  /**
   * Must match the component name registered on the JS side.
   */
  override fun getMainComponentName(): String = "main"

  /**
   * The third argument turns on the Fabric renderer.
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
      DefaultReactActivityDelegate(this, mainComponentName, true)

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Runs after super.onCreate. If the content frame's first child is absent or is not a
    // ViewGroup, root stays null and the gate is never attached.
    root = findViewById<ViewGroup>(android.R.id.content)?.getChildAt(0) as? ViewGroup
    root?.let { RotationDrawGate.attachRoot(it) }
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    RotationDrawGate.onRotate(this, newConfig)
  }

  override fun onDestroy() {
    // The reset runs before super.onDestroy, and it is given a null root when attachment never
    // happened.
    RotationDrawGate.reset(root)
    super.onDestroy()
  }
}
