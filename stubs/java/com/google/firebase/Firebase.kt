// Stand-in for Firebase's Kotlin entry point `Firebase`: the receiver of the product extensions
// (such as Firebase.analytics).
package com.google.firebase

/** The Firebase entry point for Kotlin extensions. */
object Firebase
