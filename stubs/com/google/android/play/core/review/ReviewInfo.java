// Stand-in for Play Core's in-app review info (play:core is not served).
package com.google.android.play.core.review;

public class ReviewInfo {
}
