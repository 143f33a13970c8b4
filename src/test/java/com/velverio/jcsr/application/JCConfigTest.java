/*
 * Checks that JCConfig.initConfig fills SolutionConfig's shared static values from the app's
 * config asset, and that it reports failure when that asset cannot be read.
 */
package com.velverio.jcsr.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Resources;

import com.velverio.map.solution.SolutionConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JCConfigTest {

    @Test
    public void configXmlFillsSolutionConfig() {
        JCConfig.initConfig(RuntimeEnvironment.getApplication());
        assertTrue(SolutionConfig.isInitSuc());
        // Coordinates are compared to within 1e-9, so any rounding during parsing fails the test.
        assertEquals(18.29289, SolutionConfig.getLat(), 1e-9);
        assertEquals(109.351364, SolutionConfig.getLon(), 1e-9);
        assertEquals("0899", SolutionConfig.getCityCode());
    }

    @Test
    public void aMissingConfigFails() {
        // The wrapper keeps the application for everything except assets, which come from the
        // platform's resources, where the app's config is absent.
        JCConfig.initConfig(new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public AssetManager getAssets() {
                return Resources.getSystem().getAssets();
            }
        });
        assertFalse(SolutionConfig.isInitSuc());
    }
}
