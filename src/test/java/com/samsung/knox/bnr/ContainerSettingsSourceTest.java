/*
 * Backs up the container settings, clears the settings app's shared properties, restores, and
 * expects them to equal a copy taken beforehand.
 */
package com.samsung.knox.bnr;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Properties;

import standin.device.ContainerSettingsApp;

/** The container's settings go up and come back through its settings app's requests. */
@RunWith(RobolectricTestRunner.class)
public class ContainerSettingsSourceTest extends SourceTestBase {
    @Test
    public void settingsComeBack() throws Exception {
        // A clone, because SETTINGS itself is cleared below and then refilled in place.
        Properties settings = (Properties) ContainerSettingsApp.SETTINGS.clone();
        Screens.backUp("KNOX_SETTINGS");
        ContainerSettingsApp.SETTINGS.clear();
        Screens.restore("KNOX_SETTINGS");
        assertEquals(settings, ContainerSettingsApp.SETTINGS);
    }
}
