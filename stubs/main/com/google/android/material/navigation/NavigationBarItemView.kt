// Stand-in for Material Components' NavigationBarItemView, which no registry here serves: a plain
// Android view, so that ApiModelHelper compiles and its calls run on the real View methods.
package com.google.android.material.navigation

import android.content.Context
import android.view.View

/**
 * A plain View, unlike the real FrameLayout, so it holds no children.
 */
open class NavigationBarItemView(context: Context) : View(context)
