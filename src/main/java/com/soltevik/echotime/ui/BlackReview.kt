/*
 * Pairs a draft with its detail text, and is stored by string key in BlackPhotoState.reviews.
 */
package com.soltevik.echotime.ui

data class BlackReview(val draft: String, val detail: String)
