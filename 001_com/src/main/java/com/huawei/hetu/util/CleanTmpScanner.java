/*
 * Deletes stale .tmp files directly under /tmp that belong to the configured internal user, on a
 * schedule. The constructor reads the owner name, an on/off switch and a period in minutes from
 * HetuConfig. start either schedules cleanTmp on one daemon thread, one minute after start and
 * then every period minutes, or only logs that cleaning is off. Each run deletes an entry only
 * when it is at least one whole day old, its name ends in .tmp and its owner, read without
 * following symbolic links, equals ownerName.
 */
package com.huawei.hetu.util;

import com.google.inject.Inject;

import io.airlift.concurrent.Threads;
import io.airlift.log.Logger;
import io.braberix.utils.HetuConfig;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class CleanTmpScanner
{
    private static Logger log = Logger.get(CleanTmpScanner.class);
    private final ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor(Threads.daemonThreadsNamed("clean-tmp-scanner-%s"));
    private static int initialDelay = 1;
    private final int period;
    private static long oneday = 24 * 60 * 60 * 1000;  // 1 day, unit: ms
    private final String ownerName;
    private final boolean isCleanTmp;

    @Inject
    public CleanTmpScanner(HetuConfig hetuConfig)
    {
        this.ownerName = hetuConfig.getHetuInternalUser();
        this.isCleanTmp = hetuConfig.isCleanTmp();
        this.period = hetuConfig.getCleanTmpPeriod();
    }

    public void start()
    {
        if (isCleanTmp) {
            // The JDK's scheduleAtFixedRate rejects a period of zero or less with
            // IllegalArgumentException.
            executorService.scheduleAtFixedRate(this::cleanTmp, initialDelay, period, TimeUnit.MINUTES);
        }
        else {
            log.info("It is disabled to clean /tmp directory now.");
        }
    }

    private void cleanTmp()
    {
        String tmpHome = "/tmp";

        File tmpHomeFile = new File(tmpHome);

        if (tmpHomeFile.isDirectory()) {
            File[] tmpFileList = tmpHomeFile.listFiles();
            Date systemDate = new Date();

            if (tmpFileList != null && tmpFileList.length > 0) {
                for (File tmpFile : tmpFileList) {
                    String tmpFileName = tmpFile.getName();

                    String tmpFilePath;
                    try {
                        // Because the catch sits inside the loop, an IOException while resolving
                        // the path or reading the owner skips only that entry.
                        tmpFilePath = tmpFile.getCanonicalPath();
                        Path path = Paths.get(tmpFilePath);
                        String owner = Files.getOwner(path, LinkOption.NOFOLLOW_LINKS).getName();
                        Calendar cal = Calendar.getInstance();
                        cal.setTimeInMillis(tmpFile.lastModified());

                        // Age is measured in whole days, so an entry changed 23 hours ago is kept
                        // until a later run.
                        if (differentDaysByMillisecond(systemDate, cal.getTime()) >= 1) {
                            if (tmpFileName.endsWith(".tmp") && owner.equals(ownerName)) {
                                boolean result = tmpFile.delete();
                                log.debug("delete file %s, owner is %s, day is %s, result is %s.",
                                        tmpFileName, owner, differentDaysByMillisecond(systemDate, cal.getTime()), result);
                            }
                        }
                    }
                    catch (IOException e) {
                        log.error("error when delete file %s", e);
                    }
                }
            }
        }
    }

    private int differentDaysByMillisecond(Date systemDate, Date lastModifiedDate)
    {
        // Integer division truncates toward zero: 47 hours is 169,200,000 ms, and dividing by
        // 86,400,000 gives 1, so the file counts as one day old; 23 hours gives 0.
        return (int) ((systemDate.getTime() - lastModifiedDate.getTime()) / oneday);
    }
}
