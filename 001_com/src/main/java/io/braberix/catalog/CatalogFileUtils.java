package io.braberix.catalog;

import com.google.common.collect.ImmutableMultiset;

import io.airlift.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Catalog File Utils
 */
public class CatalogFileUtils
{
    private static final Logger log = Logger.get(CatalogFileUtils.class);

    /**
     * getCatalogFiles skips files whose name before ".properties" equals one of these.
     */
    private static final ImmutableMultiset<String> indigenousCatalogs = ImmutableMultiset.of("hive", "svc", "systemremote");

    private CatalogFileUtils()
    {
    }

    /**
     * get catalog Files configuration files
     *
     * @param catalogPath catalogPath
     * @return List<File> catalogPropertiesFiles
     */
    public static List<File> getCatalogFiles(String catalogPath)
    {
        File catalogDirFile = new File(catalogPath);
        // A missing path or a plain file gives an empty list, not an error.
        if (!catalogDirFile.exists() || catalogDirFile.isFile()) {
            log.debug("catalog catalogDirFile does not exist or is a catalogDirFile");
            return Collections.emptyList();
        }

        List<File> catalogPropertiesFiles = new ArrayList<>();
        File[] catalogFiles = catalogDirFile.listFiles();
        for (File file : catalogFiles) {
            String name = file.getName();
            // ignore indigenous catalogs.
            if (file.isFile() && !indigenousCatalogs.contains(name.replaceFirst("\\.properties$", "")) && name.endsWith("properties")) {
                catalogPropertiesFiles.add(file);
            }
        }
        return catalogPropertiesFiles;
    }

    /**
     * get catalog extend files configuration
     *
     * @param catalogName catalogName
     * @param catalogPath catalogPath
     * @return catalog extension files configuration
     */
    public static List<File> getCatalogExtFiles(String catalogName, String catalogPath)
    {
        File catalogDirFile = new File(catalogPath);
        if (!catalogDirFile.exists() || catalogDirFile.isFile()) {
            log.debug("catalog catalogDirFile does not exist or is a catalogDirFile");
            return Collections.emptyList();
        }
        // Extension files live in the directory catalogPath/catalogName.
        File file = new File(catalogPath + File.separator + catalogName);
        // A missing, plain-file or empty extension directory gives an empty list.
        if (!file.exists() || file.isFile() || file.listFiles().length == 0) {
            log.debug("catalog " + catalogName + " catalogExtDir does not exist or is a catalogDirFile or is empty");
            return Collections.emptyList();
        }

        // Returns every entry, including subdirectories, in unspecified order.
        return Arrays.asList(file.listFiles());
    }

    /**
     * get the md5 value of fileName
     *
     * @param file file
     * @return md5 value
     */
    public static String getFileMd5Value(File file)
    {
        // The stream is closed by try-with-resources on both success and failure.
        try (FileInputStream fis = new FileInputStream(file)) {
            // Gives 32 lowercase hex characters.
            return DigestUtils.md5Hex(fis);
        }
        catch (IOException e) {
            log.error("fail to get MD5 value..");
        }
        // Returns null when the file cannot be read, so callers must handle null.
        return null;
    }
}
