// Stand-in for Firebase Analytics' Kotlin extension `Firebase.analytics`: gives the process-wide
// FirebaseAnalytics instance.
package com.google.firebase.analytics

import com.google.firebase.Firebase

/** The process-wide FirebaseAnalytics instance. */
val Firebase.analytics: FirebaseAnalytics
    get() = FirebaseAnalytics.getInstance(null)
