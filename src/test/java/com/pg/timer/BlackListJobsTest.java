/*
 * Runs the black list and drive check jobs through the scheduler and checks which files moved and
 * what report was written.
 */
package com.pg.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class BlackListJobsTest extends JobTestSupport {

  private static final String HOLD = SYNC + "blackList/";

  private static final String REPORT = "/opt/app/reports/odbCheck.log";

  @Test
  public void cleanerRestoresAllFilesOfUsersNoLongerBlackListed() throws Exception {
    // bob stays black listed, so only alice's held files should come back.
    jdbc.update("insert into black_list_user values (1, 'bob')");
    write(HOLD + "alice/a1", "a1");
    write(HOLD + "alice/a2", "a2");
    write(HOLD + "bob/b1", "b1");

    fire("blackListUserCleanerJob");

    assertEquals("a1", read(SYNC + "alice/a1"));
    assertEquals("a2", read(SYNC + "alice/a2"));
    assertFalse(new File(HOLD + "alice").exists());
    assertTrue(new File(HOLD + "bob/b1").exists());
    // bob's held file stays and no user folder is made for him.
    assertFalse(new File(SYNC + "bob").exists());
  }

  @Test
  public void retryRestoresOneFileOfEveryHeldUser() throws Exception {
    jdbc.update("insert into black_list_user values (1, 'bob')");
    // Written out of order: restoring a1 and not a2 shows the held files are picked by sorted
    // name.
    write(HOLD + "alice/a2", "a2");
    write(HOLD + "alice/a1", "a1");
    write(HOLD + "bob/b1", "b1");
    // An empty hold gives nothing to restore and makes no user folder.
    new File(HOLD + "carol").mkdirs();

    fire("blackListUserFilesRetryJob");

    assertEquals("a1", read(SYNC + "alice/a1"));
    assertTrue(new File(HOLD + "alice/a2").exists());
    // The retry ignores the black list: bob's only file is restored and his emptied hold is
    // removed.
    assertEquals("b1", read(SYNC + "bob/b1"));
    assertFalse(new File(HOLD + "bob").exists());
    assertFalse(new File(SYNC + "carol").exists());
  }

  @Test
  public void odbCheckReportsFoldersOverTheLimit() throws Exception {
    new File(REPORT).getParentFile().mkdirs();
    write(ODB + "gateway/dev1/c1", "c1");
    write(ODB + "gateway/dev1/c2", "c2");

    // Two files are not reported and three are, so the limit in the test settings is two.
    fire("checkODBFoldersCountJob");
    assertTrue(read(REPORT).matches(
        "File created on .*\nNo folders found with files over the limit\n"));

    write(ODB + "gateway/dev1/c3", "c3");
    fire("checkODBFoldersCountJob");
    // The whole file must match, so the report is rewritten on each run rather than appended to.
    assertTrue(read(REPORT).matches("File created on .*\n" + ODB + "gateway/dev1 : 3\n"));

    // With no cloud row the cloud lookup throws, and the job logs the message instead of failing
    // the run.
    jdbc.update("delete from cloud");
    String log = logOfRun("checkODBFoldersCountJob", true);
    assertTrue(log, log.contains("CheckODBFoldersCountJob - Exception :Incorrect result size"));
  }
}
