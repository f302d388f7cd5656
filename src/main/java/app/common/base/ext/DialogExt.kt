/*
 * Builds a LoadingDialog for the given context without showing it.
 */
package app.common.base.ext

import android.content.Context
import app.common.base.ui.dialog.LoadingDialog

fun createLoadingDialog(context: Context): LoadingDialog = LoadingDialog(context)
