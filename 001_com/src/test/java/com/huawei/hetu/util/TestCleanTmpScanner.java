/*
 * Checks with two real servers that the /tmp cleaner removes only the configured internal user's
 * two-day-old .tmp file, and not within the first 50 seconds. It needs root to hand test files to
 * two dedicated system users and back-dates their modification times to build each case. The files
 * that must stay are checked after the deletion plus ten seconds.
 */
package com.huawei.hetu.util;

import com.huawei.hetu.sqlengine.server.ServerProcess;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.UserPrincipal;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import static com.huawei.hetu.sqlengine.server.ServerProcess.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

public class TestCleanTmpScanner
{
    private static final String CLEANED_USER = "tmpcleantest";
    private static final String OTHER_USER = "tmpkeeptest";

    /**
     * One server cleans for CLEANED_USER; beside it one with cleaning off has OTHER_USER as internal user.
     */
    @Test(timeout = 240_000)
    public void testDeletesOnlyInternalUsersOldTmpFilesAfterOneMinute()
            throws Exception
    {
        // Skipped unless running as root, since giving a file to another owner needs it.
        assumeTrue("chown needs root", "root".equals(System.getProperty("user.name")));
        UserPrincipal cleaned = dedicatedUser(CLEANED_USER);
        UserPrincipal other = dedicatedUser(OTHER_USER);

        // nanoTime makes the names unique per run; createFile fails if a name already exists.
        String prefix = "/tmp/clean-tmp-test-" + System.nanoTime();
        // Only this file is expected to go: it ends in .tmp, belongs to the cleaned user and is
        // two days old.
        Path oldTmp = file(prefix + "-old.tmp", cleaned, 2);
        Path newTmp = file(prefix + "-new.tmp", cleaned, 0);
        Path oldTxt = file(prefix + "-old.txt", cleaned, 2);
        Path otherTmp = file(prefix + "-other.tmp", other, 2);
        long startedAt = System.nanoTime();
        try (ServerProcess on = new ServerProcess(config(true, CLEANED_USER), Map.of());
                ServerProcess off = new ServerProcess(config(false, OTHER_USER), Map.of())) {
            assertTrue(on.output(), on.isStarted());
            assertTrue(off.output(), off.isStarted());
            assertTrue(off.output(), off.output().contains("It is disabled to clean /tmp directory now."));

            // Sleeps until 50 seconds after startedAt; Math.max keeps the delay at zero if startup
            // took longer, as a negative sleep throws.
            Thread.sleep(Math.max(0, TimeUnit.SECONDS.toMillis(50) - TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startedAt)));
            assertTrue("deleted before a minute had passed", Files.exists(oldTmp));
            // Polls every half second until the file is gone or 100 seconds have passed since
            // startedAt.
            while (Files.exists(oldTmp) && System.nanoTime() - startedAt < TimeUnit.SECONDS.toNanos(100)) {
                Thread.sleep(500);
            }
            assertFalse(Files.exists(oldTmp));
            // Ten more seconds give the cleaner another chance to remove the files that must stay.
            Thread.sleep(10_000);
            assertTrue(Files.exists(newTmp));
            assertTrue(Files.exists(oldTxt));
            assertTrue(Files.exists(otherTmp));
        }
        finally {
            // Removes whatever test files remain, whether or not assertions failed.
            for (Path path : List.of(oldTmp, newTmp, oldTxt, otherTmp)) {
                Files.deleteIfExists(path);
            }
        }
    }

    private static Map<String, String> config(boolean clean, String user)
    {
        return Map.of("clean-tmp.enabled", String.valueOf(clean), "clean-tmp.period", "1", "internal-user", user);
    }

    private static UserPrincipal dedicatedUser(String name)
            throws Exception
    {
        // Creates the user only when id cannot find it, so reruns reuse it.
        run(Map.of(), "sh", "-c", "id -u " + name + " >/dev/null 2>&1 || useradd --system --no-create-home --shell /usr/sbin/nologin " + name);
        // The user must own nothing directly under /tmp, so only the files made here can be
        // cleaned for it.
        assertEquals(name + " must own nothing in /tmp", "", run(Map.of(), "find", "/tmp", "-maxdepth", "1", "-user", name));
        return FileSystems.getDefault().getUserPrincipalLookupService().lookupPrincipalByName(name);
    }

    private static Path file(String name, UserPrincipal owner, int daysOld)
            throws IOException
    {
        Path path = Files.createFile(Paths.get(name));
        Files.setOwner(path, owner);
        // Back-dates the modification time by daysOld whole days; 0 keeps the current time.
        Files.setLastModifiedTime(path, FileTime.fromMillis(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(daysOld)));
        return path;
    }
}
