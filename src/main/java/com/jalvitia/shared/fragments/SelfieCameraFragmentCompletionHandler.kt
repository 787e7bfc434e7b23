/*
 * Callback that receives the saved selfie's file path.
 */
package com.jalvitia.shared.fragments

interface SelfieCameraFragmentCompletionHandler {
    fun onComplete(selfiePath: String);
}
