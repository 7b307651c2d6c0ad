/*
 * Stand-in for the Truecaller SDK's TrueProfile (the SDK is not served): the profile of a user who
 * logged in with Truecaller. The app only names the type.
 */
package com.truecaller.android.sdk

class TrueProfile
