/*
 * Checks catalog file listing, per-catalog extension files and file digests in a temporary catalog
 * directory, including missing files and directories.
 */
package io.braberix.catalog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class TestCatalogFileUtils
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void testCatalogFilesExtensionFilesAndMd5()
            throws IOException
    {
        Path catalog = folder.getRoot().toPath();
        // Five files are written, yet only mysql.properties is expected back: notes.txt lacks the
        // suffix, and the hive, svc and systemremote files are left out.
        for (String name : List.of("hive.properties", "svc.properties", "systemremote.properties", "mysql.properties", "notes.txt")) {
            Files.writeString(catalog.resolve(name), "connector.name=" + name);
        }
        Files.createDirectories(catalog.resolve("mysql"));
        Files.writeString(catalog.resolve("mysql/driver.jar"), "abc");

        assertEquals(List.of("mysql.properties"), names(CatalogFileUtils.getCatalogFiles(catalog.toString())));
        // Extension files come from the subdirectory named after the catalog; hive has none, so
        // its list is empty.
        assertEquals(List.of("driver.jar"), names(CatalogFileUtils.getCatalogExtFiles("mysql", catalog.toString())));
        assertTrue(CatalogFileUtils.getCatalogExtFiles("hive", catalog.toString()).isEmpty());
        // A fixed expected digest of the three-byte file; a file that does not exist gives null.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", CatalogFileUtils.getFileMd5Value(catalog.resolve("mysql/driver.jar").toFile()));
        assertNull(CatalogFileUtils.getFileMd5Value(catalog.resolve("missing").toFile()));
        // A missing catalog directory gives an empty list.
        assertTrue(CatalogFileUtils.getCatalogFiles(catalog.resolve("missing").toString()).isEmpty());
    }

    private static List<String> names(List<File> files)
    {
        return files.stream().map(File::getName).collect(Collectors.toList());
    }
}
