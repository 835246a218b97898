package com.teltavex.configurator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.afollestad.materialdialogs.DialogAction;

import org.junit.Test;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class BuildsTest extends AppTest {

    void seedBuild(String id, String url, int approved) {
        Map<String, Object> build = new HashMap<>();
        build.put("image", "file:///none.png");
        build.put("approved", approved);
        build.put("rating", "4.5");
        build.put("size", "1");
        build.put("author", "Tester");
        build.put("id", id);
        build.put("updated", "2026/12/01");
        build.put("downloads", 41);
        build.put("url", url);
        build.put("name", "Build " + id);
        db().child("builds").child(id).setValue(build);
    }

    @Test
    public void quickSetupInstallsTheFirstBuildIntoKodi() throws Exception {
        seedBuild("b1", serve("build.zip", zip("userdata/guisettings.xml", "<settings/>")), 1);
        MainActivity main = startMain();
        ConfiguratorMenuFragment configurator = page(main, 0, ConfiguratorMenuFragment.class);
        tapCard(configurator.getView(), 1);
        press(DialogAction.POSITIVE);
        final File installed = new File(AppState.kodiHomeDir, "userdata/guisettings.xml");
        waitFor(() -> installed.exists());
        assertEquals("Build b1", Prefs.getString(main, "cur"));
        assertEquals(1, Prefs.getInt(main, "install_counter"));
        assertEquals(42L, read("builds/b1/downloads"));
    }
}
