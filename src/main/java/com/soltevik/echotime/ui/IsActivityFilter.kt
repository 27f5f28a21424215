/*
 * A singleton predicate that returns true only for an Activity instance, and false for null or
 * anything else.
 */
package com.soltevik.echotime.ui

import android.app.Activity

private object IsActivityFilter : (Any?) -> Boolean {
    override fun invoke(context: Any?): Boolean = context is Activity
}
