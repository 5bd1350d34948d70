/*
 * Seeds tables and folders, fires the cleanup jobs, and checks exactly which rows, chunk files and
 * uploaded copies survive. The expiry tests put one revision past a 30 day policy and one inside
 * it, then check every table that refers to the old revision.
 */
package com.pg.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.DateUtils;
import org.junit.Test;

public class CleanupJobsTest extends JobTestSupport {

  private static final long DAY = 24L * 60 * 60 * 1000;

  /**
   * Forty days back, past the 30 day policy used below.
   */
  private static final long OLD = System.currentTimeMillis() - 40 * DAY;

  /**
   * Two days back, inside every positive policy.
   */
  private static final long RECENT = System.currentTimeMillis() - 2 * DAY;

  /**
   * Chunk folder of device dev1 inside cloud1's sync folder.
   */
  private static final String CHUNKS = SYNC + "dev1/chunk/";

  /**
   * Uploaded copies of dev1's chunks on the drive, under the gateway folder.
   */
  private static final String UPLOADED = ODB + "gateway/dev1/";

  private List<Long> ids(String sql) {
    return jdbc.queryForList(sql, Long.class);
  }

  @Test
  public void backupFilesDeletionRemovesFilesMarkedDeleted() throws Exception {
    File deleted = write("target/it/backup/1", "a");
    File kept = write("target/it/backup/2", "b");
    // Only row 1 is marked deleted, so only its file and its row go.
    jdbc.update("insert into backup_file values (1, 1, ?, true), (2, 1, ?, false)",
        deleted.getPath(), kept.getPath());

    fire("backupFilesDeletionJob");

    assertFalse(deleted.exists());
    assertTrue(kept.exists());
    assertEquals(Arrays.asList(2L), ids("select id from backup_file"));
  }

  @Test
  public void expiredSyncFilesJobDeletesExpiredRevisionEverywhere() throws Exception {
    jdbc.update("insert into users values (1, 'carol', 'month')");
    jdbc.update("insert into sync_policy values (1, 'month', 30)");
    jdbc.update("insert into consolidated_image values (10, '/home/carol', 'old.txt'),"
        + " (11, '/home/carol', 'new.txt')");
    jdbc.update("insert into file_revision values (100, 1, 'carol', 10, 500, ?),"
        + " (101, 1, 'carol', 11, 70, ?)", OLD, RECENT);
    // Revision 100 owns chunks c1 and c2; 101 owns c3, which must survive.
    jdbc.update("insert into file_info values (100, 'dev1', 'old.txt', 'carol', 1, 'c1,c2'),"
        + " (101, 'dev1', 'new.txt', 'carol', 2, 'c3')");
    jdbc.update("insert into shared_file values ('/home/carol', 'old.txt', 'carol')");
    jdbc.update("insert into temp_backup values (1, 100), (1, 101)");
    jdbc.update("insert into user_sync_overview values ('carol', 1000)");
    jdbc.update("insert into sync_overview values (2000)");
    // The daily row's key is the midnight 30 days back; after the run it is reduced by the old
    // revision's 500.
    jdbc.update("insert into daily_sync_overview values (1, ?, 900)",
        DateUtils.truncate(new Date(System.currentTimeMillis() - 30 * DAY), Calendar.DATE).getTime());
    // c1_1 and c1_2 are copies of c1; the asserts below show they shift down to c1 and c1_1 when
    // c1 is removed.
    for (String chunk : Arrays.asList("c1", "c1_1", "c1_2", "c2", "c3")) {
      write(CHUNKS + chunk, chunk);
    }
    write(UPLOADED + "c1", "c1");
    write(UPLOADED + "c2", "c2");
    write(UPLOADED + "c3", "c3");
    // A loose file directly in the sync folder's chunk folder is swept only when it is older than
    // the cutoff.
    File oldSwept = write(SYNC + "chunk/old", "old");
    oldSwept.setLastModified(OLD);
    File recentSwept = write(SYNC + "chunk/recent", "recent");

    fire("blukryptDeleteExpiredSyncFilesJob");

    assertEquals("c1_1", read(CHUNKS + "c1"));
    assertEquals("c1_2", read(CHUNKS + "c1_1"));
    assertFalse(new File(CHUNKS + "c1_2").exists());
    assertFalse(new File(CHUNKS + "c2").exists());
    assertTrue(new File(CHUNKS + "c3").exists());
    assertFalse(new File(UPLOADED + "c1").exists());
    assertFalse(new File(UPLOADED + "c2").exists());
    assertTrue(new File(UPLOADED + "c3").exists());
    assertFalse(oldSwept.exists());
    assertTrue(recentSwept.exists());
    assertEquals(Arrays.asList(101L), ids("select revision_id from file_info"));
    assertEquals(Arrays.asList(101L), ids("select id from file_revision"));
    assertEquals(Arrays.asList(11L), ids("select id from consolidated_image"));
    assertEquals(Arrays.asList(101L), ids("select revision_id from temp_backup"));
    assertEquals(0, ids("select 1 from shared_file").size());
    // Each size falls by 500, the old revision's size: 1000 to 500, 2000 to 1500, 900 to 400.
    assertEquals(Arrays.asList(500L), ids("select size from user_sync_overview"));
    assertEquals(Arrays.asList(1500L), ids("select size from sync_overview"));
    assertEquals(Arrays.asList(400L), ids("select cast(size as bigint) from daily_sync_overview"));
  }

  @Test
  public void expiredSyncFilesJobFollowsPoliciesAndDeletesRevisionWithoutSyncEntry()
      throws Exception {
    // Four policy cases: 30 days, a zero day policy, no policy name, and a name with no policy
    // row.
    jdbc.update("insert into users values (1, 'carol', 'month'), (1, 'dave', 'never'),"
        + " (1, 'erin', null), (1, 'fred', 'unknown')");
    jdbc.update("insert into sync_policy values (1, 'month', 30), (1, 'never', 0)");
    jdbc.update("insert into consolidated_image values (10, '/home', 'shared.txt'),"
        + " (20, '/home', 'dave.txt'), (30, '/home', 'erin.txt'), (40, '/home', 'fred.txt')");
    // Revisions 100 and 101 share image 10; only 100 is old under carol's policy, and it has no
    // file_info row.
    jdbc.update("insert into file_revision values (100, 1, 'carol', 10, 5, ?),"
        + " (101, 1, 'carol', 10, 5, ?), (200, 1, 'dave', 20, 5, ?), (300, 1, 'erin', 30, 5, ?),"
        + " (400, 1, 'fred', 40, 5, ?)", OLD, RECENT, OLD, OLD, OLD);

    fire("blukryptDeleteExpiredSyncFilesJob");

    // Only 100 is deleted: zero days, a null name and an unknown name all keep old revisions.
    assertEquals(Arrays.asList(101L, 200L, 300L, 400L), 
        ids("select id from file_revision order by id"));
    // Image 10 stays because revision 101 still refers to it.
    assertEquals(Arrays.asList(10L, 20L, 30L, 40L), 
        ids("select id from consolidated_image order by id"));
  }

  @Test
  public void chunkDeletionKeepsListedChunksAndTheirCopies() throws Exception {
    // Chunks a and b are listed for dev1; c and its copy c_1 are not.
    jdbc.update("insert into file_info values (1, 'dev1', 'a.txt', 'carol', 1, 'a,b')");
    for (String chunk : Arrays.asList("a", "a_1", "b", "c", "c_1")) {
      write(CHUNKS + chunk, chunk);
    }

    fire("chunkDeletionJob");

    String[] kept = new File(CHUNKS).list();
    Arrays.sort(kept);
    // a_1 survives as a copy of the listed a, while c and c_1 are removed.
    assertEquals(Arrays.asList("a", "a_1", "b"), Arrays.asList(kept));
  }
}
