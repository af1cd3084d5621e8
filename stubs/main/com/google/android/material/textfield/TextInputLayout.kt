// Stand-in for Material Components' TextInputLayout, which no registry here serves: a plain
// Android view, so that ApiModelHelper compiles and its calls run on the real View methods.
package com.google.android.material.textfield

import android.content.Context
import android.view.View

/**
 * A plain View, unlike the real LinearLayout, so it holds no children.
 */
open class TextInputLayout(context: Context) : View(context)
