package com.alvelix.plugin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SystemJobsTest extends PluginTestBase {

    @Test
    public void valuesFromTheManifest() {
        assertEquals("https://play.google.com/store/apps/details?id=com.alvelix.plugin", plugin.invoke(772, ""));
        assertEquals("support@alvelix.example", plugin.invoke(774, "PRODUCT_EMAIL"));
        assertEquals("1", plugin.invoke(775, ""));
    }
}
