/*
 * Checks that the context starts the scheduler with exactly seven named triggers, that an absent
 * trigger key counts as disabled, and that the thread count job logs its count when run on its own
 * schedule.
 */
package com.pg.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pg.helper.constant.PCHelperConstant;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;
import org.quartz.TriggerKey;
import org.quartz.impl.matchers.GroupMatcher;

public class StartTest extends JobTestSupport {

  @Test
  public void schedulesTheSevenTriggersAndCountsThreadsOnItsTrigger() throws Exception {
    assertTrue(scheduler.isStarted());
    Set<String> triggers = scheduler.getTriggerKeys(GroupMatcher.anyTriggerGroup()).stream()
        .map(TriggerKey::getName).collect(Collectors.toSet());
    assertEquals(new HashSet<>(Arrays.asList("backupFilesDeletionTrigger",
        "blackListUserCleanerJobTrigger", "blackListUserFilesRetryTrigger",
        "blukryptDeleteExpiredSyncFilesTrigger", "checkODBFoldersCountJobTrigger",
        "checkThreadsCountTrigger", "chunkDeletionJobTrigger")), triggers);
    assertFalse(PCHelperConstant.isJobEnabled("absentTrigger"));

    // fireNow is false, so this waits for the trigger to fire the job, which shows that trigger
    // runs.
    String log = logOfRun("checkThreadsCount", false);
    assertTrue(log, log.matches("(?s).*job thread count:\\d+.*"));
  }
}
