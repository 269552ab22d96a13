/*
 * Callers must check the result's type before using it, since this one method carries every kind
 * of outcome.
 */
package com.galvivan.basecomponents;

/**
 * Completion callback. The result may be a Boolean, a String, an exception or any other object,
 * depending on the caller.
 */
public interface GDOnCompletionHandler {
    void onCompletion(Object result);
}
