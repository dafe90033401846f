/*
 * After every test, clears two static fields by reflection so the next test starts without the
 * receivers or caches of earlier ones: the LocalBroadcastManager singleton and AudioCacheService's
 * cacheRegistry. beforeTest and prepareTest have nothing to do.
 */
package com.miritix.charlottedipanda;

import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.TestLifecycleApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * The app under Robolectric (robolectric.properties names it). After each test it drops the state
 * that outlives a test in static fields: the support library's LocalBroadcastManager, which would
 * keep delivering to the screens of earlier tests, and the registered cache maps.
 */
public class TestAudioApplication extends AudioApplication implements TestLifecycleApplication {

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        try {
            // Both fields are static, so set is given a null target; the next getInstance call
            // builds a fresh manager without the old receivers.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
            Field registry = AudioCacheService.class.getDeclaredField("cacheRegistry");
            registry.setAccessible(true);
            registry.set(null, null);
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field becomes an AssertionError, so the run fails instead of
            // carrying state into later tests.
            throw new AssertionError(e);
        }
    }
}
