/*
 * Loads a sample app.xml from the test resources and reads it with the static helpers the app uses
 * when a book is opened: the home component's properties, the items of the MainSection section and
 * the component a book starts with. CreateXMLDoc takes a file path, so the resource is first
 * copied into the app's files folder.
 */
package net.dravafen.papertrell.baselibrary;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;

import net.dravafen.papertrell.utils.DataProcessor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A book's app.xml read the way the app opens a book: start component, its properties, its items. */
@RunWith(RobolectricTestRunner.class)
public class BookXmlTest {

    @Test
    public void readsHomePropertiesAndMainSectionItems() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File appXml = new File(context.getFilesDir(), "app.xml");
        try (InputStream in = getClass().getResourceAsStream("/books/app.xml")) {
            // REPLACE_EXISTING lets the copy overwrite a file already in the files folder.
            Files.copy(in, appXml.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        PapyrusBaseLibraryActivity.CreateXMLDoc(appXml.getPath());

        ArrayList<HashMap<String, String>> home = PapyrusBaseLibraryActivity.getHomeComponentProperties(context);
        assertEquals("#336699", home.get(0).get("HeaderBackground"));
        assertEquals("My Book", home.get(0).get("HeaderText"));

        // The XPath picks the objects of the section whose name attribute is MainSection; each
        // item comes back as a map of property name to value.
        ArrayList<HashMap<String, String>> items = DataProcessor.parseProperties(
                "/sections/section[@name='MainSection']/objects", PapyrusConst.CURRENT_COMPONENT_DATA);
        assertEquals(2, items.size());
        assertEquals("Chapter 1", items.get(0).get("Caption"));
        // An item's Action holds an XPath to another component, here the one whose instanceId is
        // M1.
        assertEquals("/app/components/component[@instanceId='M1']", items.get(1).get("Action"));

        // the first item's action names the component a book without a home screen starts with
        assertEquals("FF01", PapyrusBaseLibraryActivity.getStartingComponent(context));
    }
}
