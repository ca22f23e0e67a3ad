/*
 * Combines the platform input filter and text watcher with queries for validity, emptiness and
 * current text.
 */
package app.support;

import android.text.InputFilter;
import android.text.TextWatcher;

/**
 * Input filter and text watcher that can report on the state of its input.
 */
public interface InputValidator extends InputFilter, TextWatcher {

    boolean isValid();

    boolean isEmpty();

    String getText();

}
