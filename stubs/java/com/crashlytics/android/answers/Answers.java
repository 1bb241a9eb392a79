// Stand-in for com.crashlytics.android.answers.Answers (Fabric Answers), which no registry serves; the app only hands an instance to Fabric.with.
package com.crashlytics.android.answers;

public class Answers {
}
