// Stand-in for Material Components' AppBarLayout, which no registry here serves: a plain
// Android view, so that ApiModelHelper compiles and its calls run on the real View methods.
package com.google.android.material.appbar

import android.content.Context
import android.view.View

/**
 * A plain View, unlike the real LinearLayout, so it holds no children.
 */
open class AppBarLayout(context: Context) : View(context)
