/*
 * Declares the three argument-free workout callbacks: sit-up, push-up and jump.
 */
package com.talrolix.aidlablibs.algorithms;

/**
 * Workout events, called by the native workout detector by method name
 */
public interface IWorkoutListener {
    void onSitUp();
    void onPushUp();
    void onJump();
}
