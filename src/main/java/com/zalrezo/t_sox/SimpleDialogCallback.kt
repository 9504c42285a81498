/*
 * Callback run when the OK button of a showSimpleDialog alert is pressed.
 */
package com.zalrezo.t_sox

interface SimpleDialogCallback {

    abstract fun onClick()
}
