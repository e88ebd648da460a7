// Stand-in for React Native's ViewManager, named by ReactPackage; this project has no views.
package com.facebook.react.uimanager

import android.view.View

/**
 * Has no members, unlike React Native's ViewManager, which declares abstract ones.
 */
abstract class ViewManager<T : View, C>
